package de.cydaria.bioinf.FragmentationTreeConstruction.ftheuristics;

import de.cydaria.bioinf.ChemistryBase.ms.ft.FGraph;
import de.cydaria.bioinf.ChemistryBase.ms.ft.Fragment;
import de.cydaria.bioinf.ChemistryBase.ms.ft.Loss;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

/**
 * Top-down descent: the fragments of the tree are expanded in the order they joined, starting at
 * the candidate; expanding a fragment hangs below it every free fragment it has a loss to, the
 * heaviest loss first.
 */
public class TopDownHeuristic extends AbstractHeuristic {

    public TopDownHeuristic(FGraph graph) {
        super(graph);
    }

    @Override
    protected void grow() {
        final Queue<Fragment> queue = new ArrayDeque<>();
        queue.add(root);
        while (!queue.isEmpty()) {
            final List<Loss> losses = new ArrayList<>(queue.poll().getOutgoingEdges());
            losses.sort((a, b) -> Double.compare(b.getWeight(), a.getWeight()));
            for (Loss l : losses) {
                if (!isFree(l.getTarget())) continue;
                attach(l);
                queue.add(l.getTarget());
            }
        }
    }
}
