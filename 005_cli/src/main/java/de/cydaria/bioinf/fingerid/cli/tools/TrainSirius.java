/*
 * Looks up three scorers in the Sirius MS2 analyzer from the configuration, searching each scorer
 * list by class: the common-loss edge scorer among the loss scorers, the common-fragments score
 * among the decomposition scorers, and the loss-size scorer among the peak-pair scorers. The tool
 * registers under the name "train-sirius".
 */
package de.cydaria.bioinf.fingerid.cli.tools;

import de.cydaria.bioinf.FragmentationTreeConstruction.computation.FragmentationPatternAnalysis;
import de.cydaria.bioinf.FragmentationTreeConstruction.computation.scoring.CommonFragmentsScore;
import de.cydaria.bioinf.FragmentationTreeConstruction.computation.scoring.CommonLossEdgeScorer;
import de.cydaria.bioinf.FragmentationTreeConstruction.computation.scoring.LossSizeScorer;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;
import de.cydaria.bioinf.sirius.Sirius;

import java.io.IOException;

public class TrainSirius implements CliTool {
    @Override
    public void run(ToolSet tools, Configuration config, Reporter reporter) throws IOException {
        final Sirius sirius = config.getSirius();
        final CommonLossEdgeScorer commonLossScorer = FragmentationPatternAnalysis.getByClassName(CommonLossEdgeScorer.class, sirius.getMs2Analyzer().getLossScorers());
        final CommonFragmentsScore commonFragmentScorer = FragmentationPatternAnalysis.getByClassName(CommonFragmentsScore.class, sirius.getMs2Analyzer().getDecompositionScorers());
        final LossSizeScorer lossSizeScorer = FragmentationPatternAnalysis.getByClassName(LossSizeScorer.class, sirius.getMs2Analyzer().getPeakPairScorers());

    }

    @Override
    public String getName() {
        return "train-sirius";
    }

    @Override
    public String getDescription() {
        return "learn common losses and fragments";
    }
}
