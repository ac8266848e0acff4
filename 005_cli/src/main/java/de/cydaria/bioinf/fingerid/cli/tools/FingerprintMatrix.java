/*
 * Writes the configured mask applied to each configured compound's fingerprint to
 * fingerprints.matrix in the working directory, one row per compound, as tab-separated 1 and 0
 * characters.
 */
package de.cydaria.bioinf.fingerid.cli.tools;

import de.cydaria.bioinf.ChemistryBase.utils.FileUtils;
import de.cydaria.bioinf.fingerid.Mask;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.Compound;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;

public class FingerprintMatrix implements CliTool {
    @Override
    public void run(ToolSet tools, Configuration config, Reporter reporter) throws IOException {
        final Mask m = config.getMask();
        try (final BufferedWriter bw = FileUtils.getWriter(new File("fingerprints.matrix"))) {
            for (Compound c : config.getCompounds()) {
                // Masking the boolean array keeps column k the same masked bit in every row.
                final boolean[] ary = m.apply(config.getFingerprint(c).toBooleanArray());
                // The first bit has no leading tab, so the mask must keep at least one bit; bits
                // true, false, true give the row 1, tab, 0, tab, 1.
                bw.write(ary[0] ? '1' : '0');
                for (int k=1; k < ary.length; ++k) {
                    bw.write('\t');
                    bw.write(ary[k] ? '1' : '0');
                }
                bw.newLine();
            }
        }
    }

    @Override
    public String getName() {
        return "fpmatrix";
    }

    @Override
    public String getDescription() {
        return "writes an 1/0 matrix of all fingerprints";
    }
}
