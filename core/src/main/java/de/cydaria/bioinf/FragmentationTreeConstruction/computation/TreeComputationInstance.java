/*
 * Preprocesses the experiment once, then builds a graph and a tree for each candidate
 * decomposition. Once the list is full, the weight of the worst tree kept so far is passed on as
 * the lower bound. The list stays sorted heaviest first and is cut back to numberOfResultsToKeep
 * after each insertion.
 */
package de.cydaria.bioinf.FragmentationTreeConstruction.computation;

import de.cydaria.bioinf.ChemistryBase.ms.Ms2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FTree;
import de.cydaria.bioinf.FragmentationTreeConstruction.model.Decomposition;
import de.cydaria.bioinf.FragmentationTreeConstruction.model.DecompositionList;
import de.cydaria.bioinf.FragmentationTreeConstruction.model.ProcessedInput;
import de.cydaria.bioinf.jjobs.BasicJJob;

import java.util.ArrayList;
import java.util.List;

/**
 * The trees of all candidate formulas of one experiment, as a job: preprocesses the experiment
 * and keeps the best trees (the given number of them), best first.
 */
public class TreeComputationInstance extends BasicJJob<List<FTree>> {
    private final FragmentationPatternAnalysis analyzer;
    private final Ms2Experiment experiment;
    private final int numberOfResultsToKeep;
    private ProcessedInput input;

    public TreeComputationInstance(FragmentationPatternAnalysis analyzer, Ms2Experiment experiment, int numberOfResultsToKeep) {
        this.analyzer = analyzer;
        this.experiment = experiment;
        this.numberOfResultsToKeep = numberOfResultsToKeep;
    }

    /**
     * the preprocessed experiment (computed once)
     */
    public synchronized ProcessedInput precompute() {
        // Because this is synchronized, concurrent callers share one preprocessing run and get the
        // same input.
        if (input == null) input = analyzer.preprocessing(experiment);
        return input;
    }

    @Override
    protected List<FTree> compute() {
        final ProcessedInput pinput = precompute();
        final List<FTree> trees = new ArrayList<>();
        // A synthetic parent peak with only one merged peak gives an empty list, and no graph is
        // built.
        if (pinput.getParentPeak().isSynthetic() && pinput.getMergedPeaks().size() == 1) return trees;
        for (Decomposition d : pinput.getAnnotationOrThrow(DecompositionList.class).getDecompositions()) {
            // For example, keeping 3 with weights 10, 8 and 5 gives a lower bound of 5; while
            // fewer than 3 are kept, any tree counts.
            final double lowerbound = trees.size() < numberOfResultsToKeep ? Double.NEGATIVE_INFINITY : trees.get(trees.size() - 1).getTreeWeight();
            final FTree tree = analyzer.computeTree(analyzer.buildGraph(pinput, d), lowerbound, false);
            if (tree == null) continue;
            trees.add(tree);
            trees.sort((a, b) -> Double.compare(b.getTreeWeight(), a.getTreeWeight()));
            // Only one tree is added per step, so removing the last entry restores the limit.
            if (trees.size() > numberOfResultsToKeep) trees.remove(trees.size() - 1);
        }
        return trees;
    }
}
