/*
 * Prints each configured compound as one tab-separated line of name, 2D InChI key and 2D InChI, in
 * the order the configuration returns them. An IOException while loading the compounds is printed,
 * and nothing is listed.
 */
package de.cydaria.bioinf.fingerid.cli.tools;

import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.Compound;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;

import java.io.IOException;

public class ListCompounds implements CliTool {
    @Override
    public void run(ToolSet tools, Configuration config, Reporter reporter) {
        try {
            for (Compound c : config.getCompounds()) {
                System.out.println(c.getName() + "\t" + c.getInchi().key2D() + "\t" + c.getInchi().in2D);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getName() {
        return "list-compounds";
    }

    @Override
    public String getDescription() {
        return "outputs all used training compounds in the same order as they are used in the kernel matrices";
    }
}
