package de.cydaria.bioinf.FragmentationTreeConstruction.ftheuristics;

import de.cydaria.bioinf.ChemistryBase.ms.ft.FGraph;
import de.cydaria.bioinf.ChemistryBase.ms.ft.Fragment;
import de.cydaria.bioinf.ChemistryBase.ms.ft.Loss;

/**
 * One pass over the colours in the order in which they first appear in the graph (from the
 * precursor downwards): of the fragments of a colour that have a loss from the tree, the one that
 * adds most (its heaviest loss from the tree plus what it gains by adopting tree fragments) is
 * inserted.
 */
public class FastInsertionHeuristic extends AbstractHeuristic {

    public FastInsertionHeuristic(FGraph graph) {
        super(graph);
    }

    @Override
    protected void grow() {
        for (int c = 0; c < numberOfColors(); ++c) {
            Loss best = null;
            double bestGain = Double.NEGATIVE_INFINITY;
            for (Fragment f : fragmentsOfColor(c)) {
                if (!isFree(f)) continue;
                final Loss in = heaviestLossFromTree(f, null);
                if (in == null) continue;
                final double gain = in.getWeight() + adoptionGain(f);
                if (gain > bestGain) {
                    bestGain = gain;
                    best = in;
                }
            }
            if (best != null) insert(best);
        }
    }
}
