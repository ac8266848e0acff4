package de.cydaria.bioinf.fingerid.cli.tools;

import de.cydaria.bioinf.fingerid.cli.Configuration;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * The tree of {@link PropertyTreeByCovariance}, with the mutual information of the two
 * properties' predictions (platt value above 0.5) within each cell of their reference labels as
 * the rating, summed weighted with the cell sizes: properties whose predictions err together
 * are joined. Writes the same "u->v;" tree, by default to mutualInformation.tree.
 */
public class PropertyTreeByMutualInfo extends PropertyTreeByCovariance {

    @Override
    protected double rating(double[] platts1, boolean[] binary1, double[] platts2, boolean[] binary2) {
        // counts[cell][p1][p2], each seeded with one pseudo count as the covariance cells are
        final double[][][] counts = new double[4][2][2];
        for (double[][] cell : counts) for (double[] row : cell) java.util.Arrays.fill(row, 1d);
        for (int k = 0; k < binary1.length; k++) {
            final int cell = (binary1[k] ? 0 : 2) + (binary2[k] ? 0 : 1);
            ++counts[cell][platts1[k] > 0.5 ? 1 : 0][platts2[k] > 0.5 ? 1 : 0];
        }
        double sum = 0d;
        for (double[][] cell : counts) {
            final double n = cell[0][0] + cell[0][1] + cell[1][0] + cell[1][1];
            double mutualInformation = 0d;
            for (int a = 0; a < 2; ++a) {
                for (int b = 0; b < 2; ++b) {
                    final double p = cell[a][b] / n, pa = (cell[a][0] + cell[a][1]) / n, pb = (cell[0][b] + cell[1][b]) / n;
                    mutualInformation += p * Math.log(p / (pa * pb));
                }
            }
            sum += mutualInformation * n;
        }
        return sum;
    }

    @Override
    protected Path defaultOutputFile(Configuration config) {
        return Paths.get("mutualInformation.tree");
    }

    @Override
    public String getName() {
        return "mutualinfo-tree";
    }

    @Override
    public String getDescription() {
        return "computes a tree representing the dependencies between molecular properties, using the mutual information of their predictions";
    }
}
