/*
 * Finds a minimum-cost assignment by adding one row at a time, each time growing a shortest
 * augmenting path over the reduced costs cost − u[row] − v[col]. The matching and the potentials u
 * and v carry over from row to row, so rows matched earlier keep a column, though later rows may
 * move them to another.
 */
package de.cydaria.bioinf.clustering.balanced_k_means;

import java.util.Arrays;

/**
 * Minimum-cost perfect matching on a square cost matrix (Kuhn-Munkres with row and column
 * potentials, O(n^3)). Rows are points, columns are slots. The cost matrix is not changed.
 */
public class HungarianAlgorithm {
    private final double[][] cost;

    public HungarianAlgorithm(double[][] cost) {
        this.cost = cost;
    }

    /**
     * Returns the column assigned to each row.
     */
    public int[] execute() {
        final int n = cost.length;
        // potentials and matching are 1-based; index 0 is the virtual start column
        final double[] u = new double[n + 1], v = new double[n + 1];
        final int[] rowOfColumn = new int[n + 1], way = new int[n + 1];
        final double[] minv = new double[n + 1];
        final boolean[] used = new boolean[n + 1];
        for (int row = 1; row <= n; ++row) {
            // Parking the new row on virtual column 0 gives the search its start; a rowOfColumn
            // entry of 0 marks a free column.
            rowOfColumn[0] = row;
            int col0 = 0;
            Arrays.fill(minv, Double.POSITIVE_INFINITY);
            Arrays.fill(used, false);
            do {
                used[col0] = true;
                final int row0 = rowOfColumn[col0];
                double delta = Double.POSITIVE_INFINITY;
                int col1 = 0;
                for (int col = 1; col <= n; ++col) {
                    if (used[col]) continue;
                    final double reduced = cost[row0 - 1][col - 1] - u[row0] - v[col];
                    if (reduced < minv[col]) {
                        minv[col] = reduced;
                        way[col] = col0;
                    }
                    // delta is the least slack among unvisited columns, and col1 is the column
                    // reaching it, which becomes the next step of the path.
                    if (minv[col] < delta) {
                        delta = minv[col];
                        col1 = col;
                    }
                }
                // Shifting by delta keeps all reduced costs non-negative and makes col1's reduced
                // cost zero; unvisited slacks drop by the same amount.
                for (int col = 0; col <= n; ++col) {
                    if (used[col]) {
                        u[rowOfColumn[col]] += delta;
                        v[col] -= delta;
                    } else {
                        minv[col] -= delta;
                    }
                }
                col0 = col1;
            } while (rowOfColumn[col0] != 0);
            // Following the way links back to column 0 moves each row on the path one column
            // forward, so the matching grows by one row.
            do {
                final int col1 = way[col0];
                rowOfColumn[col0] = rowOfColumn[col1];
                col0 = col1;
            } while (col0 != 0);
        }
        final int[] assignment = new int[n];
        // Turns the column-to-row matching into row-to-column, back in 0-based indices.
        for (int col = 1; col <= n; ++col) assignment[rowOfColumn[col] - 1] = col - 1;
        return assignment;
    }
}
