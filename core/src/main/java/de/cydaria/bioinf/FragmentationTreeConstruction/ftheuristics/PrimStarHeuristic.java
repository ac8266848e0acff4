package de.cydaria.bioinf.FragmentationTreeConstruction.ftheuristics;

import de.cydaria.bioinf.ChemistryBase.ms.ft.FGraph;
import de.cydaria.bioinf.ChemistryBase.ms.ft.Fragment;
import de.cydaria.bioinf.ChemistryBase.ms.ft.Loss;

import java.util.Comparator;
import java.util.PriorityQueue;

/**
 * Prim-like growth from the candidate with a look-ahead: of all losses from the tree to free
 * fragments, the one with the highest weight plus the heaviest (positive) loss out of its target
 * is added next, until no free fragment can be reached.
 */
public class PrimStarHeuristic extends AbstractHeuristic {

    private final double[] lookAhead;

    public PrimStarHeuristic(FGraph graph) {
        super(graph);
        this.lookAhead = new double[graph.numberOfVertices()];
        for (Loss l : graph.losses()) {
            final int s = l.getSource().getVertexId();
            lookAhead[s] = Math.max(lookAhead[s], l.getWeight());
        }
    }

    @Override
    protected void grow() {
        final PriorityQueue<Loss> queue = new PriorityQueue<>(Comparator.comparingDouble(
                (Loss l) -> l.getWeight() + lookAhead[l.getTarget().getVertexId()]).reversed());
        queue.addAll(root.getOutgoingEdges());
        while (!queue.isEmpty()) {
            final Loss l = queue.poll();
            final Fragment f = l.getTarget();
            if (!isFree(f)) continue;
            attach(l);
            queue.addAll(f.getOutgoingEdges());
        }
    }
}
