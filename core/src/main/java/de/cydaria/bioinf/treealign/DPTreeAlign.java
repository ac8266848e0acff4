package de.cydaria.bioinf.treealign;

import de.cydaria.bioinf.graphUtils.tree.TreeAdapter;
import de.cydaria.bioinf.treealign.scoring.Scoring;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Aligns two rooted, unordered trees by dynamic programming over pairs of vertices, bottom-up.
 * The roots are aligned with each other; every other vertex is aligned with a vertex of the
 * other tree, with a gap, or joined over. An aligned pair keeps ancestry, and disjoint subtrees
 * are aligned into disjoint subtrees. A vertex aligned with a gap passes its children up, which
 * may then align below the parent's partner. A join aligns a path of several edges with a path
 * of one edge (or, if both sides may join, with a path of several edges); the vertices inside a
 * path are joined over, their other subtrees aligned with gaps.
 * <p>
 * For vertices x and y: subtree(x, y) is the best alignment of the subtree of x with the subtree
 * of y, forest(x, y) the best alignment of the children's subtrees of x with those of y. Either
 * x and y (or the ends of two joined paths starting at x and y) are aligned, and their forests
 * below; or one of them is a gap and the other subtree aligns with one of its children's
 * subtrees. Two forests align either by a maximum-weight matching of the children's subtrees
 * (unmatched ones are gaps), or one forest aligns with the forest below one child of the other
 * side, that child being a gap.
 */
public abstract class DPTreeAlign<T> implements TreeAlignmentAlgorithm<T> {
    private static final byte PAIR = 0, LEFT_GAP = 1, RIGHT_GAP = 2, MATCHING = 3;

    private final Scoring<T> scoring;
    private final boolean joinBothSides;
    private final Tree<T> left, right;
    private double[][] subtree, forest;
    // the option taken for each pair: its kind and its arguments (path indices or a child)
    private byte[][] subtreeKind, forestKind;
    private int[][] subtreeArgLeft, subtreeArgRight, forestArg;
    private double score;

    /**
     * @param maxPathEdges  the most edges one path of a join may have (1: no joins)
     * @param joinBothSides whether both paths of a join may have several edges
     */
    protected DPTreeAlign(Scoring<T> scoring, int maxPathEdges, boolean joinBothSides, T rootLeft, T rootRight, TreeAdapter<T> adapter) {
        if (maxPathEdges < 1) throw new IllegalArgumentException("a path has at least one edge: " + maxPathEdges);
        this.scoring = scoring;
        this.joinBothSides = joinBothSides;
        this.left = new Tree<>(rootLeft, adapter, scoring, maxPathEdges);
        this.right = new Tree<>(rootRight, adapter, scoring, maxPathEdges);
    }

    @Override
    public double compute() {
        if (subtree != null) return score;
        final int n = left.size(), m = right.size();
        subtree = new double[n][m];
        forest = new double[n][m];
        subtreeKind = new byte[n][m];
        forestKind = new byte[n][m];
        subtreeArgLeft = new int[n][m];
        subtreeArgRight = new int[n][m];
        forestArg = new int[n][m];
        // vertices are numbered parents first, so going backwards visits children first
        for (int x = n - 1; x >= 0; --x) {
            for (int y = m - 1; y >= 0; --y) {
                computeForest(x, y);
                if (x > 0 && y > 0) computeSubtree(x, y);
            }
        }
        score = scoring.scoreRoots(left.vertex(0), right.vertex(0)) + forest[0][0];
        return score;
    }

    @Override
    public void backtrace(AlignmentTreeBacktrace<T> backtrace) {
        compute();
        backtrace.enter(left.vertex(0), right.vertex(0));
        backtraceForest(0, 0, backtrace);
        backtrace.leave();
    }

    private void computeSubtree(int x, int y) {
        double best = Double.NEGATIVE_INFINITY;
        final List<int[]> leftPaths = left.paths.get(x), rightPaths = right.paths.get(y);
        for (int p = 0; p < leftPaths.size(); ++p) {
            final int[] lp = leftPaths.get(p);
            for (int q = 0; q < rightPaths.size(); ++q) {
                final int[] rp = rightPaths.get(q);
                if (lp.length > 1 && rp.length > 1 && !joinBothSides) continue;
                final double s = (lp.length == 1 && rp.length == 1 ? scoring.match(left.vertex(x), right.vertex(y))
                        : scoring.join(left.vertices(lp), right.vertices(rp)))
                        + forest[lp[lp.length - 1]][rp[rp.length - 1]] + left.joinedOver(lp) + right.joinedOver(rp);
                if (s > best) {
                    best = s;
                    subtreeKind[x][y] = PAIR;
                    subtreeArgLeft[x][y] = p;
                    subtreeArgRight[x][y] = q;
                }
            }
        }
        for (int c : left.children[x]) {
            final double s = left.deleteTree[x] - left.deleteTree[c] + subtree[c][y];
            if (s > best) {
                best = s;
                subtreeKind[x][y] = LEFT_GAP;
                subtreeArgLeft[x][y] = c;
            }
        }
        for (int c : right.children[y]) {
            final double s = right.deleteTree[y] - right.deleteTree[c] + subtree[x][c];
            if (s > best) {
                best = s;
                subtreeKind[x][y] = RIGHT_GAP;
                subtreeArgRight[x][y] = c;
            }
        }
        subtree[x][y] = best;
    }

    private void computeForest(int x, int y) {
        final int[] lc = left.children[x], rc = right.children[y];
        final double[][] gains = gains(x, y);
        final int[] matched = maxWeightMatching(gains);
        double best = left.deleteForest[x] + right.deleteForest[y];
        for (int i = 0; i < lc.length; ++i) if (matched[i] >= 0) best += gains[i][matched[i]];
        forestKind[x][y] = MATCHING;
        for (int c : lc) {
            final double s = left.deleteForest[x] - left.deleteForest[c] + forest[c][y];
            if (s > best) {
                best = s;
                forestKind[x][y] = LEFT_GAP;
                forestArg[x][y] = c;
            }
        }
        for (int c : rc) {
            final double s = right.deleteForest[y] - right.deleteForest[c] + forest[x][c];
            if (s > best) {
                best = s;
                forestKind[x][y] = RIGHT_GAP;
                forestArg[x][y] = c;
            }
        }
        forest[x][y] = best;
    }

    /**
     * what aligning the i-th child subtree of x with the j-th of y gains over two gapped subtrees
     */
    private double[][] gains(int x, int y) {
        final int[] lc = left.children[x], rc = right.children[y];
        final double[][] gains = new double[lc.length][rc.length];
        for (int i = 0; i < lc.length; ++i) {
            for (int j = 0; j < rc.length; ++j) {
                gains[i][j] = subtree[lc[i]][rc[j]] - left.deleteTree[lc[i]] - right.deleteTree[rc[j]];
            }
        }
        return gains;
    }

    private void backtraceSubtree(int x, int y, AlignmentTreeBacktrace<T> backtrace) {
        switch (subtreeKind[x][y]) {
            case PAIR: {
                final int[] lp = left.paths.get(x).get(subtreeArgLeft[x][y]), rp = right.paths.get(y).get(subtreeArgRight[x][y]);
                for (int i = 0; i + 1 < lp.length; ++i) {
                    backtrace.enter(left.vertex(lp[i]), null);
                    for (int c : left.children[lp[i]]) if (c != lp[i + 1]) backtrace.deleteLeft(left.vertex(c));
                }
                for (int i = 0; i + 1 < rp.length; ++i) {
                    backtrace.enter(null, right.vertex(rp[i]));
                    for (int c : right.children[rp[i]]) if (c != rp[i + 1]) backtrace.deleteRight(right.vertex(c));
                }
                final int a = lp[lp.length - 1], b = rp[rp.length - 1];
                backtrace.enter(left.vertex(a), right.vertex(b));
                backtraceForest(a, b, backtrace);
                for (int i = 0; i < lp.length + rp.length - 1; ++i) backtrace.leave();
                break;
            }
            case LEFT_GAP: {
                final int kept = subtreeArgLeft[x][y];
                backtrace.enter(left.vertex(x), null);
                for (int c : left.children[x]) if (c != kept) backtrace.deleteLeft(left.vertex(c));
                backtraceSubtree(kept, y, backtrace);
                backtrace.leave();
                break;
            }
            default: {
                final int kept = subtreeArgRight[x][y];
                backtrace.enter(null, right.vertex(y));
                for (int c : right.children[y]) if (c != kept) backtrace.deleteRight(right.vertex(c));
                backtraceSubtree(x, kept, backtrace);
                backtrace.leave();
            }
        }
    }

    private void backtraceForest(int x, int y, AlignmentTreeBacktrace<T> backtrace) {
        final int[] lc = left.children[x], rc = right.children[y];
        switch (forestKind[x][y]) {
            case MATCHING: {
                final int[] matched = maxWeightMatching(gains(x, y));
                final boolean[] used = new boolean[rc.length];
                for (int i = 0; i < lc.length; ++i) {
                    if (matched[i] >= 0) {
                        used[matched[i]] = true;
                        backtraceSubtree(lc[i], rc[matched[i]], backtrace);
                    } else {
                        backtrace.deleteLeft(left.vertex(lc[i]));
                    }
                }
                for (int j = 0; j < rc.length; ++j) if (!used[j]) backtrace.deleteRight(right.vertex(rc[j]));
                break;
            }
            case LEFT_GAP: {
                final int kept = forestArg[x][y];
                for (int c : lc) if (c != kept) backtrace.deleteLeft(left.vertex(c));
                backtrace.enter(left.vertex(kept), null);
                backtraceForest(kept, y, backtrace);
                backtrace.leave();
                break;
            }
            default: {
                final int kept = forestArg[x][y];
                for (int c : rc) if (c != kept) backtrace.deleteRight(right.vertex(c));
                backtrace.enter(null, right.vertex(kept));
                backtraceForest(x, kept, backtrace);
                backtrace.leave();
            }
        }
    }

    /**
     * A maximum-weight matching of rows and columns (Hungarian method); pairs of weight 0 or less
     * stay unmatched. Returns the column of each row, -1 for none.
     */
    static int[] maxWeightMatching(double[][] weights) {
        final int rows = weights.length, cols = rows == 0 ? 0 : weights[0].length;
        final int[] result = new int[rows];
        Arrays.fill(result, -1);
        if (rows == 0 || cols == 0) return result;
        // the method assigns every row of an n x m cost matrix with n <= m
        final boolean transposed = rows > cols;
        final int n = Math.min(rows, cols), m = Math.max(rows, cols);
        final double[][] cost = new double[n + 1][m + 1];
        for (int i = 0; i < rows; ++i) {
            for (int j = 0; j < cols; ++j) {
                final double c = -Math.max(0d, weights[i][j]);
                if (transposed) cost[j + 1][i + 1] = c;
                else cost[i + 1][j + 1] = c;
            }
        }
        final double[] u = new double[n + 1], v = new double[m + 1], minv = new double[m + 1];
        final int[] owner = new int[m + 1], way = new int[m + 1];
        final boolean[] used = new boolean[m + 1];
        for (int i = 1; i <= n; ++i) {
            owner[0] = i;
            int j0 = 0;
            Arrays.fill(minv, Double.POSITIVE_INFINITY);
            Arrays.fill(used, false);
            do {
                used[j0] = true;
                final int i0 = owner[j0];
                double delta = Double.POSITIVE_INFINITY;
                int j1 = 0;
                for (int j = 1; j <= m; ++j) {
                    if (used[j]) continue;
                    final double cur = cost[i0][j] - u[i0] - v[j];
                    if (cur < minv[j]) {
                        minv[j] = cur;
                        way[j] = j0;
                    }
                    if (minv[j] < delta) {
                        delta = minv[j];
                        j1 = j;
                    }
                }
                for (int j = 0; j <= m; ++j) {
                    if (used[j]) {
                        u[owner[j]] += delta;
                        v[j] -= delta;
                    } else {
                        minv[j] -= delta;
                    }
                }
                j0 = j1;
            } while (owner[j0] != 0);
            do {
                final int j1 = way[j0];
                owner[j0] = owner[j1];
                j0 = j1;
            } while (j0 != 0);
        }
        for (int j = 1; j <= m; ++j) {
            if (owner[j] == 0) continue;
            final int row = transposed ? j - 1 : owner[j] - 1, col = transposed ? owner[j] - 1 : j - 1;
            if (weights[row][col] > 0) result[row] = col;
        }
        return result;
    }

    /**
     * One tree, its vertices numbered parents first (the root is 0), with the scores of gapping
     * each subtree and forest and the downward paths starting at each vertex.
     */
    private static final class Tree<T> {
        final List<T> vertices = new ArrayList<>();
        final int[][] children;
        // deleteTree: the vertex and all below it are gaps; deleteForest: all below it are gaps
        final double[] deleteTree, deleteForest;
        // paths.get(x): the paths of 1 .. maxPathEdges edges down from x, as vertex numbers
        final List<List<int[]>> paths = new ArrayList<>();

        Tree(T root, TreeAdapter<T> adapter, Scoring<T> scoring, int maxPathEdges) {
            final Map<T, Integer> number = new IdentityHashMap<>();
            final Deque<T> stack = new ArrayDeque<>();
            stack.push(root);
            while (!stack.isEmpty()) {
                final T v = stack.pop();
                number.put(v, vertices.size());
                vertices.add(v);
                for (T c : adapter.getChildrenOf(v)) stack.push(c);
            }
            final int n = vertices.size();
            children = new int[n][];
            for (int x = 0; x < n; ++x) {
                children[x] = adapter.getChildrenOf(vertices.get(x)).stream().mapToInt(number::get).toArray();
            }
            deleteTree = new double[n];
            deleteForest = new double[n];
            for (int x = n - 1; x >= 0; --x) {
                for (int c : children[x]) deleteForest[x] += deleteTree[c];
                deleteTree[x] = (x == 0 ? 0 : scoring.gap(vertices.get(x))) + deleteForest[x];
            }
            for (int x = 0; x < n; ++x) {
                final List<int[]> list = new ArrayList<>();
                addPaths(new int[]{x}, maxPathEdges, list);
                paths.add(list);
            }
        }

        private void addPaths(int[] path, int maxPathEdges, List<int[]> list) {
            list.add(path);
            if (path.length == maxPathEdges) return;
            for (int c : children[path[path.length - 1]]) {
                final int[] longer = Arrays.copyOf(path, path.length + 1);
                longer[path.length] = c;
                addPaths(longer, maxPathEdges, list);
            }
        }

        int size() {
            return vertices.size();
        }

        T vertex(int x) {
            return vertices.get(x);
        }

        List<T> vertices(int[] path) {
            final List<T> list = new ArrayList<>(path.length);
            for (int x : path) list.add(vertices.get(x));
            return list;
        }

        /**
         * the gaps of the subtrees hanging off the vertices a path joins over
         */
        double joinedOver(int[] path) {
            double s = 0d;
            for (int i = 0; i + 1 < path.length; ++i) s += deleteForest[path[i]] - deleteTree[path[i + 1]];
            return s;
        }
    }
}
