package de.cydaria.bioinf.FragmentationTreeConstruction.ftheuristics;

import de.cydaria.bioinf.ChemistryBase.ms.ft.FGraph;
import de.cydaria.bioinf.ChemistryBase.ms.ft.Fragment;
import de.cydaria.bioinf.ChemistryBase.ms.ft.Loss;

/**
 * Critical path insertion with adoption ({@link CriticalPathInsertionHeuristic2}), followed by
 * rounds of re-insertion: in each round every fragment of the tree is swapped for another
 * explanation of its peak where that makes the tree heavier, the tree is pruned and critical
 * paths are inserted again into the colours that became free. At the end, if asked, every
 * fragment is hung below the fragment of the tree it has the heaviest loss from.
 */
public class ExtendedCriticalPathHeuristic extends CriticalPathInsertionHeuristic2 {

    private final boolean rehangAtTheEnd;
    private final int rounds;

    /**
     * with the final re-hanging and one round of re-insertion
     */
    public ExtendedCriticalPathHeuristic(FGraph graph) {
        this(graph, true, 1);
    }

    /**
     * @param rehangAtTheEnd hang every fragment below its heaviest parent in the tree at the end
     * @param rounds         rounds of re-insertion after the first tree is grown (0 for none)
     */
    public ExtendedCriticalPathHeuristic(FGraph graph, boolean rehangAtTheEnd, int rounds) {
        super(graph);
        this.rehangAtTheEnd = rehangAtTheEnd;
        this.rounds = rounds;
    }

    @Override
    protected void grow() {
        insertCriticalPaths();
        for (int round = 0; round < rounds; ++round) {
            rehangAll();
            for (int id = root.getVertexId() + 1; id < graph.numberOfVertices(); ++id) {
                final Fragment f = graph.getFragmentAt(id);
                if (incomingLoss(f) != null) swapForBestExplanation(f);
            }
            prune();
            insertCriticalPaths();
        }
        if (rehangAtTheEnd) rehangAll();
    }

    /**
     * Replaces the fragment by the other fragment of its colour that makes the tree heaviest, if
     * any makes it heavier. Expects every fragment to hang below its heaviest parent in the tree.
     */
    private void swapForBestExplanation(Fragment f) {
        Fragment best = null;
        double bestGain = 0d;
        for (Fragment other : fragmentsOfColor(color(f))) {
            if (other == f) continue;
            final double gain = swapGain(f, other);
            if (gain > bestGain) {
                bestGain = gain;
                best = other;
            }
        }
        if (best == null) return;
        final Loss parent = heaviestLossFromTree(best, f);
        detach(f);
        attach(parent);
        rehangAll();
    }

    /**
     * what the tree gains if the fragment leaves it and the other joins; minus infinity if a
     * fragment would be left without a parent
     */
    private double swapGain(Fragment f, Fragment other) {
        final Loss parent = heaviestLossFromTree(other, f);
        if (parent == null) return Double.NEGATIVE_INFINITY;
        double gain = parent.getWeight() - incomingLoss(f).getWeight();
        for (Loss l : f.getOutgoingEdges()) {
            final Fragment child = l.getTarget();
            if (incomingLoss(child) != l) continue;
            Loss alternative = heaviestLossFromTree(child, f);
            for (Loss m : other.getOutgoingEdges()) {
                if (m.getTarget() == child && (alternative == null || m.getWeight() > alternative.getWeight())) alternative = m;
            }
            if (alternative == null) return Double.NEGATIVE_INFINITY;
            gain += alternative.getWeight() - l.getWeight();
        }
        for (Loss m : other.getOutgoingEdges()) {
            final Loss current = incomingLoss(m.getTarget());
            if (current != null && m.getTarget() != f && current.getSource() != f && m.getWeight() > current.getWeight()) gain += m.getWeight() - current.getWeight();
        }
        return gain;
    }
}
