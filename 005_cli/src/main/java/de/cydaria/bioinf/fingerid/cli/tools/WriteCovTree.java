/*
 * Loads the fingerid prediction from the configured file and builds the covariance scoring method
 * for it from the configuration. It then writes the tree with covariances to
 * "treeWithCovariance.tree" in the working directory. A failure while loading the prediction or
 * writing the tree is printed and not rethrown.
 */
package de.cydaria.bioinf.fingerid.cli.tools;

import de.cydaria.bioinf.fingerid.Prediction;
import de.cydaria.bioinf.fingerid.blast.CovarianceScoring;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;

import java.io.IOException;
import java.nio.file.Paths;

public class WriteCovTree implements CliTool {
    @Override
    public void run(ToolSet tools, Configuration config, Reporter reporter) {
        try {
            final Prediction csiFingerid = Prediction.loadFromFile(config.fingeridFile());
            try {
                CovarianceScoring scoringMethod = config.getCovarianceScoringMethod(csiFingerid);
                scoringMethod.writeTreeWithCovToFile(Paths.get("treeWithCovariance.tree"));
            } finally {
                // The prediction is shut down once writing the tree file has finished or failed.
                csiFingerid.shutdown();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getName() {
        return "writeCovTree";
    }

    @Override
    public String getDescription() {
        return "writes the covariance tree in the necessary format to directly generate CovarianceScoring";
    }
}
