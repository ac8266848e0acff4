package de.cydaria.bioinf.FragmentationTreeConstruction.computation.tree;

import de.cydaria.bioinf.ChemistryBase.ms.ft.FGraph;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FTree;
import de.cydaria.bioinf.FragmentationTreeConstruction.model.ProcessedInput;

/**
 * Computes a fragmentation tree from a fragmentation graph: the colourful subtree of maximum
 * weight below the graph's pseudo root (at most one fragment of each colour, i.e. of each peak).
 * <p>
 * What a builder is given: the graph's root (vertex 0) is a pseudo root with the empty formula;
 * its losses lead to the candidate formulas of the precursor. Every edge u -&gt; v has
 * u.getVertexId() &lt; v.getVertexId() (vertices are in topological order). The weight of a
 * loss is everything that taking it adds to the tree's score (loss and target fragment).
 * What it returns: an {@link FTree} whose root is the chosen child of the pseudo root, with the
 * formulas, colours and loss weights of the graph, and whose tree weight is the sum of the
 * weights of the chosen losses including the one from the pseudo root.
 */
public interface TreeBuilder {

    FluentInterface computeTree();

    interface FluentInterface {

        FluentInterface withMultithreading(int threads);

        /**
         * no tree is wanted whose weight lies below the bound
         */
        FluentInterface withLowerbound(double lowerbound);

        Result solve(ProcessedInput input, FGraph graph);
    }

    class Result {
        /**
         * the tree, or null if there is none above the lower bound
         */
        public final FTree tree;
        public final boolean isOptimal;

        public Result(FTree tree, boolean isOptimal) {
            this.tree = tree;
            this.isOptimal = isOptimal;
        }
    }
}
