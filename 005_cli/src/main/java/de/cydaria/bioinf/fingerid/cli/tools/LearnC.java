/*
 * Learns parameter C values for the fingerprint positions that have none stored yet. Positions
 * whose C file already exists are disabled in the mask, and each compound's fingerprint is reduced
 * to the remaining positions. A sequential cross-validation is then run over the kernel matrix,
 * and each learned value is written to its position's file, so a repeated run only handles
 * unfinished positions.
 */
package de.cydaria.bioinf.fingerid.cli.tools;

import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.fingerid.KernelToNumpyConverter;
import de.cydaria.bioinf.fingerid.Mask;
import de.cydaria.bioinf.fingerid.ParameterC;
import de.cydaria.bioinf.fingerid.Train;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.Compound;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

public class LearnC implements CliTool {
    @Override
    public void run(ToolSet tools, Configuration config, Reporter reporter) {
        try {
            // get data
            List<Compound> compounds = config.getCompounds();
            boolean[][] fingerprints = new boolean[compounds.size()][];
            double[][] kernel = new KernelToNumpyConverter().readFromFile(config.getMKL());
            Mask mask = config.getMask();

            // Disables every position whose C file exists, so that only unlearned positions remain
            // in the mask.
            for (int f : mask.usedIndizes()) {
                if (config.cfile(f).exists()) {
                    mask.disableFingerprint(f);
                }
            }
            // Taken after disabling; if no position is left, nothing is trained.
            final int[] indizes = mask.usedIndizes();
            if (indizes.length==0) {
                reporter.report(this,"All C values are already learned");
                return;
            }

            InChI[] inchis = new InChI[compounds.size()];
            for (int k=0; k < compounds.size(); ++k) {
                // Each fingerprint is reduced by the mask to the remaining positions, in compound
                // order.
                fingerprints[k] = mask.apply(config.getFingerprintArray(compounds.get(k)));
                inchis[k] = compounds.get(k).getInchi();
            }
            reporter.report(this,"Start crossvalidation to train parameter C");
            Train train = new Train(inchis,fingerprints,kernel);
            train.setCSelections(config.getCSelection());
            // Cross-validation runs before learnC is asked for the values.
            train.sequentialCrossvalidation(config.getCrossvalidationFold());
            // store C values
            ParameterC[] cs = train.learnC();
            // cs[f] belongs to the f-th remaining position, and indizes maps it back to the
            // absolute index: with remaining positions [3, 7], cs[0] goes to cfile(3) and cs[1] to
            // cfile(7).
            for (int f=0; f < indizes.length; ++f) {
                final int findex = indizes[f];
                Files.write(config.cfile(findex).toPath(), Collections.singletonList(cs[f].toString()), config.getCharset());
            }

        } catch (IOException | JSONException e) {
            // Failures are rethrown unchecked and stop the tool; C files written by earlier runs
            // remain and are skipped the next time.
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getName() {
        return "learn-c";
    }

    @Override
    public String getDescription() {
        return "learn parameter c for crossvalidation and training";
    }
}
