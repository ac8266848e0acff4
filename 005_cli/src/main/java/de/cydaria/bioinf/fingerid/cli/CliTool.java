/*
 * Subcommand contract: a name, a description and a run method taking the tool set, configuration
 * and reporter.
 */
package de.cydaria.bioinf.fingerid.cli;

import java.io.IOException;

public interface CliTool {

    void run(ToolSet workspace, Configuration c, Reporter rep) throws IOException;

    String getName();

    String getDescription();

}
