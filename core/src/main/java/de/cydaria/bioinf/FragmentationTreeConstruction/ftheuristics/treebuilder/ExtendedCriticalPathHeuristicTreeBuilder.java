package de.cydaria.bioinf.FragmentationTreeConstruction.ftheuristics.treebuilder;

import de.cydaria.bioinf.ChemistryBase.ms.ft.FGraph;
import de.cydaria.bioinf.FragmentationTreeConstruction.computation.tree.AbstractTreeBuilderJob;
import de.cydaria.bioinf.FragmentationTreeConstruction.computation.tree.TreeBuilder;
import de.cydaria.bioinf.FragmentationTreeConstruction.ftheuristics.ExtendedCriticalPathHeuristic;
import de.cydaria.bioinf.FragmentationTreeConstruction.model.ProcessedInput;

/**
 * A tree builder that needs no exact solving: the tree of {@link ExtendedCriticalPathHeuristic},
 * never marked optimal. It runs in the calling thread (the number of threads is ignored) and does
 * not read the processed input.
 */
public class ExtendedCriticalPathHeuristicTreeBuilder implements TreeBuilder {

    @Override
    public FluentInterface computeTree() {
        return new AbstractTreeBuilderJob() {
            @Override
            protected Result compute(ProcessedInput input, FGraph graph) {
                return new Result(graph.getRoot().outDegree() == 0 ? null : new ExtendedCriticalPathHeuristic(graph).solve(), false);
            }
        };
    }
}
