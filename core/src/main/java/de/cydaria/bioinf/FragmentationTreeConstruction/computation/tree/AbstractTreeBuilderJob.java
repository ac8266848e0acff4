package de.cydaria.bioinf.FragmentationTreeConstruction.computation.tree;

import de.cydaria.bioinf.ChemistryBase.ms.ft.FGraph;
import de.cydaria.bioinf.FragmentationTreeConstruction.model.ProcessedInput;

/**
 * What the jobs of the tree builders share: the number of threads and the lower bound, which
 * turns a tree below it into no tree.
 */
public abstract class AbstractTreeBuilderJob implements TreeBuilder.FluentInterface {

    protected int threads = 1;
    private double lowerbound = Double.NEGATIVE_INFINITY;

    /**
     * the tree of the graph regardless of the lower bound, or no tree if the graph has none
     */
    protected abstract TreeBuilder.Result compute(ProcessedInput input, FGraph graph);

    @Override
    public TreeBuilder.FluentInterface withMultithreading(int threads) {
        this.threads = threads;
        return this;
    }

    @Override
    public TreeBuilder.FluentInterface withLowerbound(double lowerbound) {
        this.lowerbound = lowerbound;
        return this;
    }

    @Override
    public TreeBuilder.Result solve(ProcessedInput input, FGraph graph) {
        final TreeBuilder.Result result = compute(input, graph);
        if (result.tree != null && result.tree.getTreeWeight() < lowerbound) return new TreeBuilder.Result(null, result.isOptimal);
        return result;
    }
}
