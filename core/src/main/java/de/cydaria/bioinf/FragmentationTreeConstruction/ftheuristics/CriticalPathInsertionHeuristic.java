package de.cydaria.bioinf.FragmentationTreeConstruction.ftheuristics;

import de.cydaria.bioinf.ChemistryBase.ms.ft.FGraph;
import de.cydaria.bioinf.ChemistryBase.ms.ft.Fragment;
import de.cydaria.bioinf.ChemistryBase.ms.ft.Loss;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;

/**
 * Inserts critical paths: as long as there is a path of positive weight that starts at the tree
 * and runs through free fragments only, the heaviest such path joins the tree (up to the first
 * fragment whose colour the path has already used).
 */
public class CriticalPathInsertionHeuristic extends AbstractHeuristic {

    public CriticalPathInsertionHeuristic(FGraph graph) {
        super(graph);
    }

    @Override
    protected void grow() {
        insertCriticalPaths();
    }

    /**
     * what a fragment adds to a path through it besides the path's losses
     */
    protected double bonus(Fragment f) {
        return 0d;
    }

    /**
     * adds the next loss of a critical path to the tree
     */
    protected void add(Loss loss) {
        attach(loss);
    }

    protected final void insertCriticalPaths() {
        final int n = graph.numberOfVertices();
        final double[] best = new double[n];
        final Loss[] via = new Loss[n];
        while (true) {
            Arrays.fill(best, Double.NEGATIVE_INFINITY);
            Fragment end = null;
            for (int id = root.getVertexId() + 1; id < n; ++id) {
                final Fragment f = graph.getFragmentAt(id);
                if (!isFree(f)) continue;
                for (Loss l : f.getIncomingEdges()) {
                    final Fragment s = l.getSource();
                    final double before = inTree(s) ? 0d : best[s.getVertexId()];
                    if (before + l.getWeight() > best[id]) {
                        best[id] = before + l.getWeight();
                        via[id] = l;
                    }
                }
                if (best[id] == Double.NEGATIVE_INFINITY) continue;
                best[id] += bonus(f);
                if (best[id] > 0 && (end == null || best[id] > best[end.getVertexId()])) end = f;
            }
            if (end == null) return;
            final Deque<Loss> path = new ArrayDeque<>();
            for (Fragment f = end; !inTree(f); f = via[f.getVertexId()].getSource()) path.push(via[f.getVertexId()]);
            for (Loss l : path) {
                if (!isFree(l.getTarget())) break;
                add(l);
            }
        }
    }
}
