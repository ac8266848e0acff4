package de.cydaria.bioinf.FragmentationTreeConstruction.ftheuristics;

import de.cydaria.bioinf.ChemistryBase.ms.ft.FGraph;
import de.cydaria.bioinf.ChemistryBase.ms.ft.Fragment;
import de.cydaria.bioinf.ChemistryBase.ms.ft.Loss;

import java.util.BitSet;

/**
 * Greedy by loss weight: the losses are taken heaviest first into a forest, each one if its
 * target has no parent yet and the colours of the two trees it joins are disjoint. The tree is
 * the part of the forest below the candidate.
 */
public class GreedyHeuristic extends AbstractHeuristic {

    public GreedyHeuristic(FGraph graph) {
        super(graph);
    }

    @Override
    protected void grow() {
        final int n = graph.numberOfVertices();
        final int[] top = new int[n];
        final BitSet[] colors = new BitSet[n];
        final Loss[] chosen = new Loss[n];
        for (int id = 1; id < n; ++id) {
            top[id] = id;
            colors[id] = new BitSet();
            colors[id].set(color(graph.getFragmentAt(id)));
        }
        for (Loss l : lossesByWeight()) {
            final Fragment target = l.getTarget();
            if (target == root || chosen[target.getVertexId()] != null || excluded(l.getSource()) || excluded(target)) continue;
            final int t = topOf(top, l.getSource().getVertexId());
            if (colors[t].intersects(colors[target.getVertexId()])) continue;
            colors[t].or(colors[target.getVertexId()]);
            top[target.getVertexId()] = t;
            chosen[target.getVertexId()] = l;
        }
        final int r = root.getVertexId();
        for (int id = r + 1; id < n; ++id) {
            if (chosen[id] != null && topOf(top, id) == r) attach(chosen[id]);
        }
    }

    /**
     * fragments of the candidate's colour other than the candidate can never be in its tree
     */
    private boolean excluded(Fragment f) {
        return f != root && color(f) == color(root);
    }

    private static int topOf(int[] top, int id) {
        while (top[id] != id) {
            top[id] = top[top[id]];
            id = top[id];
        }
        return id;
    }
}
