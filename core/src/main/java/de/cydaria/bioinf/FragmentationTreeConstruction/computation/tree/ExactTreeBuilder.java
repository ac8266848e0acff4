package de.cydaria.bioinf.FragmentationTreeConstruction.computation.tree;

import de.cydaria.bioinf.ChemistryBase.ms.ft.FGraph;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FTree;
import de.cydaria.bioinf.ChemistryBase.ms.ft.Fragment;
import de.cydaria.bioinf.ChemistryBase.ms.ft.Loss;
import de.cydaria.bioinf.FragmentationTreeConstruction.ftheuristics.AbstractHeuristic;
import de.cydaria.bioinf.FragmentationTreeConstruction.ftheuristics.CriticalPathInsertionHeuristic;
import de.cydaria.bioinf.FragmentationTreeConstruction.ftheuristics.CriticalPathInsertionHeuristic2;
import de.cydaria.bioinf.FragmentationTreeConstruction.ftheuristics.ExtendedCriticalPathHeuristic;
import de.cydaria.bioinf.FragmentationTreeConstruction.ftheuristics.FastInsertionHeuristic;
import de.cydaria.bioinf.FragmentationTreeConstruction.ftheuristics.GreedyHeuristic;
import de.cydaria.bioinf.FragmentationTreeConstruction.ftheuristics.PrimStarHeuristic;
import de.cydaria.bioinf.FragmentationTreeConstruction.ftheuristics.TopDownHeuristic;
import de.cydaria.bioinf.FragmentationTreeConstruction.model.ProcessedInput;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;

/**
 * Computes the maximum colourful subtree exactly, by dynamic programming over colour sets: W(v, S)
 * is the heaviest subtree below fragment v whose other fragments use colours of S only, each at
 * most once. A fragment's table covers only the colours that occur below it (without its own).
 * W(v, S) is the best of: the empty subtree (0); a single child u of a colour c in S, with
 * w(v, u) + W(u, S without c); two subtrees of v on the colours of S split in two. The tree is
 * the best candidate r by w(root, r) + W(r, all colours below r).
 * <p>
 * Graphs where some fragment has more than {@value #MAX_COLORS} colours below it, or whose tables
 * would exceed {@value #MAX_TABLE_ENTRIES} entries, are solved by the best of the heuristics of
 * package ftheuristics instead; their result is not marked optimal. The processed input is not
 * read. With more than one thread, the fragments of equal height (longest path to a leaf) fill
 * their tables in parallel.
 */
public class ExactTreeBuilder implements TreeBuilder {

    static final int MAX_COLORS = 14;
    static final long MAX_TABLE_ENTRIES = 1L << 24;

    @Override
    public FluentInterface computeTree() {
        return new Job();
    }

    private static class Job extends AbstractTreeBuilderJob {
        @Override
        protected Result compute(ProcessedInput input, FGraph graph) {
            if (graph.getRoot().outDegree() == 0) return new Result(null, true);
            final Tables tables = Tables.of(graph);
            return tables == null ? new Result(bestHeuristicTree(graph), false) : new Result(tables.solve(threads), true);
        }
    }

    private static FTree bestHeuristicTree(FGraph graph) {
        final AbstractHeuristic[] heuristics = {new ExtendedCriticalPathHeuristic(graph), new CriticalPathInsertionHeuristic2(graph),
                new CriticalPathInsertionHeuristic(graph), new FastInsertionHeuristic(graph), new GreedyHeuristic(graph),
                new PrimStarHeuristic(graph), new TopDownHeuristic(graph)};
        FTree best = null;
        for (AbstractHeuristic h : heuristics) {
            final FTree tree = h.solve();
            if (best == null || tree.getTreeWeight() > best.getTreeWeight()) best = tree;
        }
        return best;
    }

    /**
     * The tables W(v, S): a colour set S is a bit mask over the colours below v ({@code below[v]})
     * in the order of their numbers.
     */
    private static final class Tables {
        private final FGraph graph;
        private final int[] colorBit;
        private final int[] below;
        private final double[][] best;

        private Tables(FGraph graph, int[] colorBit, int[] below) {
            this.graph = graph;
            this.colorBit = colorBit;
            this.below = below;
            this.best = new double[graph.numberOfVertices()][];
        }

        /**
         * the tables to fill, or null if the graph is too large for them
         */
        static Tables of(FGraph graph) {
            final int n = graph.numberOfVertices();
            final Map<Integer, Integer> indexOfColor = new HashMap<>();
            final int[] colorBit = new int[n];
            for (int id = 1; id < n; ++id) {
                final int c = indexOfColor.computeIfAbsent(graph.getFragmentAt(id).getColor(), x -> indexOfColor.size());
                if (c >= Integer.SIZE - 1) return null;
                colorBit[id] = 1 << c;
            }
            final int[] below = new int[n];
            long entries = 0;
            for (int id = n - 1; id > 0; --id) {
                int mask = 0;
                for (Loss l : graph.getFragmentAt(id).getOutgoingEdges()) {
                    final int child = l.getTarget().getVertexId();
                    mask |= colorBit[child] | below[child];
                }
                below[id] = mask & ~colorBit[id];
                final int d = Integer.bitCount(below[id]);
                entries += 1L << d;
                if (d > MAX_COLORS || entries > MAX_TABLE_ENTRIES) return null;
            }
            return new Tables(graph, colorBit, below);
        }

        FTree solve(int threads) {
            if (threads <= 1) {
                for (int id = best.length - 1; id > 0; --id) fill(id);
            } else {
                fillInParallel(threads);
            }
            Loss candidate = null;
            double score = Double.NEGATIVE_INFINITY;
            for (Loss l : graph.getRoot().getOutgoingEdges()) {
                final double[] w = best[l.getTarget().getVertexId()];
                if (l.getWeight() + w[w.length - 1] > score) {
                    score = l.getWeight() + w[w.length - 1];
                    candidate = l;
                }
            }
            final List<Loss> losses = new ArrayList<>();
            final int r = candidate.getTarget().getVertexId();
            backtrack(r, best[r].length - 1, losses);
            return AbstractHeuristic.buildTree(candidate, losses);
        }

        private void fillInParallel(int threads) {
            final int n = best.length;
            final int[] height = new int[n];
            int maxHeight = 0;
            for (int id = n - 1; id > 0; --id) {
                for (Loss l : graph.getFragmentAt(id).getOutgoingEdges()) {
                    height[id] = Math.max(height[id], height[l.getTarget().getVertexId()] + 1);
                }
                maxHeight = Math.max(maxHeight, height[id]);
            }
            final List<List<Integer>> levels = new ArrayList<>();
            for (int h = 0; h <= maxHeight; ++h) levels.add(new ArrayList<>());
            for (int id = 1; id < n; ++id) levels.get(height[id]).add(id);
            final ForkJoinPool pool = new ForkJoinPool(threads);
            try {
                for (List<Integer> level : levels) pool.submit(() -> level.parallelStream().forEach(this::fill)).get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("Interrupted while computing the tree", e);
            } catch (ExecutionException e) {
                throw new IllegalStateException(e.getCause());
            } finally {
                pool.shutdown();
            }
        }

        /**
         * Fills the table of fragment id; the tables of its children must be filled.
         */
        private void fill(int id) {
            final int mask = below[id];
            final int d = Integer.bitCount(mask);
            final double[] w = new double[1 << d];
            final int[] childSet = new int[1 << d];
            final int[] childBit = new int[d];
            for (Loss l : graph.getFragmentAt(id).getOutgoingEdges()) {
                final int u = l.getTarget().getVertexId();
                if ((mask & colorBit[u]) == 0) continue;
                final int position = Integer.bitCount(mask & (colorBit[u] - 1));
                int p = 0;
                for (int m = mask; m != 0; m &= m - 1, ++p) {
                    final int bit = m & -m;
                    childBit[p] = (below[u] & bit) == 0 ? 0 : 1 << Integer.bitCount(below[u] & (bit - 1));
                }
                final double[] wu = best[u];
                for (int s = 1; s < w.length; ++s) {
                    childSet[s] = childSet[s & (s - 1)] | childBit[Integer.numberOfTrailingZeros(s)];
                    if ((s >> position & 1) != 0) w[s] = Math.max(w[s], l.getWeight() + wu[childSet[s]]);
                }
            }
            for (int s = 3; s < w.length; ++s) {
                final int low = s & -s, rest = s ^ low;
                if (rest == 0) continue;
                double value = w[s];
                for (int sub = (rest - 1) & rest; ; sub = (sub - 1) & rest) {
                    value = Math.max(value, w[low | sub] + w[rest ^ sub]);
                    if (sub == 0) break;
                }
                w[s] = value;
            }
            best[id] = w;
        }

        /**
         * Adds the losses of the best subtree below fragment id on the colour set s (parents
         * before children).
         */
        private void backtrack(int id, int s, List<Loss> losses) {
            final double[] w = best[id];
            if (w[s] <= 0) return;
            final int colors = expand(s, below[id]);
            for (Loss l : graph.getFragmentAt(id).getOutgoingEdges()) {
                final int u = l.getTarget().getVertexId();
                if ((colors & colorBit[u]) == 0) continue;
                final int su = compress(colors & below[u], below[u]);
                if (l.getWeight() + best[u][su] == w[s]) {
                    losses.add(l);
                    backtrack(u, su, losses);
                    return;
                }
            }
            final int low = s & -s, rest = s ^ low;
            for (int sub = (rest - 1) & rest; rest != 0; sub = (sub - 1) & rest) {
                if (w[low | sub] + w[rest ^ sub] == w[s]) {
                    backtrack(id, low | sub, losses);
                    backtrack(id, rest ^ sub, losses);
                    return;
                }
                if (sub == 0) break;
            }
            throw new IllegalStateException("No choice explains the value of fragment " + graph.getFragmentAt(id));
        }

        private static int expand(int s, int mask) {
            int colors = 0;
            for (int m = mask; m != 0; m &= m - 1, s >>= 1) if ((s & 1) != 0) colors |= m & -m;
            return colors;
        }

        private static int compress(int colors, int mask) {
            int s = 0, bit = 1;
            for (int m = mask; m != 0; m &= m - 1, bit <<= 1) if ((colors & m & -m) != 0) s |= bit;
            return s;
        }
    }
}
