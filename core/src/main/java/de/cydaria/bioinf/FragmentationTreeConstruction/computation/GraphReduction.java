/*
 * Counts each fragment's outgoing and incoming losses, then repeatedly strips losses of negative
 * weight into fragments that have no children left. A fragment is dropped once its last incoming
 * loss goes, and the remaining fragments and losses are copied into a new graph along with the old
 * annotations and peak annotations. The input graph is left unchanged, and arrays indexed by
 * vertex id and loss number carry the state between passes.
 */
package de.cydaria.bioinf.FragmentationTreeConstruction.computation;

import de.cydaria.bioinf.ChemistryBase.ms.ft.FGraph;
import de.cydaria.bioinf.ChemistryBase.ms.ft.Fragment;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FragmentAnnotation;
import de.cydaria.bioinf.ChemistryBase.ms.ft.Loss;
import de.cydaria.bioinf.FragmentationTreeConstruction.model.ProcessedPeak;

import java.util.Map;

/**
 * Makes a fragmentation graph smaller without changing its best tree: a loss into a fragment
 * without children is only worth taking if its weight is positive, so such losses of negative
 * weight go, and with them fragments that no loss reaches any more; repeated until nothing
 * changes.
 */
public class GraphReduction {

    public FGraph reduce(FGraph graph) {
        final int n = graph.numberOfVertices();
        final boolean[] keptLoss = new boolean[graph.numberOfEdges()];
        final boolean[] keptFragment = new boolean[n];
        final int[] children = new int[n], parents = new int[n];
        java.util.Arrays.fill(keptLoss, true);
        java.util.Arrays.fill(keptFragment, true);
        for (Loss l : graph.losses()) {
            ++children[l.getSource().getVertexId()];
            ++parents[l.getTarget().getVertexId()];
        }
        // The identity map gives each loss a number in the order graph.losses() yields them, and
        // that number indexes keptLoss.
        final Map<Loss, Integer> lossIndex = new java.util.IdentityHashMap<>();
        for (Loss l : graph.losses()) lossIndex.put(l, lossIndex.size());
        boolean changed = true;
        while (changed) {
            changed = false;
            // Vertex 0, the root, is never removed. Higher ids come first, so a source with a
            // smaller id whose last child has just gone is checked in the same pass; otherwise the
            // next pass reaches it.
            for (int v = n - 1; v > 0; --v) {
                if (!keptFragment[v] || children[v] > 0) continue;
                for (Loss l : graph.getFragmentAt(v).getIncomingEdges()) {
                    final int i = lossIndex.get(l);
                    if (keptLoss[i] && l.getWeight() < 0) {
                        keptLoss[i] = false;
                        --parents[v];
                        --children[l.getSource().getVertexId()];
                        changed = true;
                    }
                }
                // For example, a leaf with incoming weights -2 and -1 loses both, its parent count
                // falls from 2 to 0 and it is dropped; with -2 and 3 it keeps one parent and
                // stays.
                if (parents[v] == 0) keptFragment[v] = false;
            }
        }
        final FGraph reduced = new FGraph();
        reduced.copyAnnotationsFrom(graph);
        final FragmentAnnotation<ProcessedPeak> peaks = graph.getFragmentAnnotationOrNull(ProcessedPeak.class);
        final Fragment[] copies = new Fragment[n];
        copies[0] = reduced.getRoot();
        for (int v = 1; v < n; ++v) {
            if (!keptFragment[v]) continue;
            final Fragment f = graph.getFragmentAt(v);
            copies[v] = reduced.addFragment(f.getFormula(), f.getColor());
            if (peaks != null) reduced.getOrCreateFragmentAnnotation(ProcessedPeak.class).set(copies[v], peaks.get(f));
        }
        for (Loss l : graph.losses()) {
            if (keptLoss[lossIndex.get(l)] && copies[l.getSource().getVertexId()] != null && copies[l.getTarget().getVertexId()] != null)
                reduced.addLoss(copies[l.getSource().getVertexId()], copies[l.getTarget().getVertexId()], l.getWeight());
        }
        return reduced;
    }
}
