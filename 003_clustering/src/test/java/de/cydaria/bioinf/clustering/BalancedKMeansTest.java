/*
 * Checks balanced k-means, both the centroid variant and the no-centroid variant, on points built
 * so that members of a group lie near each other and far from the other groups. It also checks the
 * Hungarian assignment and the Tanimoto centroid directly. A result passes when each group shares
 * one cluster, the groups get distinct clusters and all cluster sizes are equal.
 */
package de.cydaria.bioinf.clustering;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import de.cydaria.bioinf.clustering.balanced_k_means.BalancedKMeans;
import de.cydaria.bioinf.clustering.balanced_k_means.HungarianAlgorithm;
import de.cydaria.bioinf.clustering.balanced_k_means.NoCentroidBanlancedKmeans;
import de.cydaria.bioinf.clustering.distance.MoecularProtertyDistance;
import de.cydaria.bioinf.clustering.distance.TanimotoDistance;
import de.cydaria.bioinf.clustering.distance.TanimotoKoefficient;
import net.sf.javaml.core.Dataset;
import net.sf.javaml.core.DefaultDataset;
import net.sf.javaml.core.Instance;
import net.sf.javaml.core.SparseInstance;
import org.junit.jupiter.api.Test;

class BalancedKMeansTest {

    /** Three groups of four fingerprints; group g sets bits 6g..6g+3 and one of bits 6g+4, 6g+5. */
    private static Dataset fingerprints() {
        final Dataset points = new DefaultDataset();
        for (int g = 0; g < 3; ++g) {
            for (int m = 0; m < 4; ++m) {
                final double[] bits = new double[18];
                for (int b = 0; b < 4; ++b) bits[6 * g + b] = 1;
                // m % 2 sets bit 6g+4 for even members and bit 6g+5 for odd ones. So in group 0,
                // members 0 and 2 are identical (Tanimoto 1), while members 0 and 1 share 4 of 6
                // set bits (Tanimoto 4/6). Different groups share no bits.
                bits[6 * g + 4 + m % 2] = 1;
                points.add(new SparseInstance(bits, 0d));
            }
        }
        return points;
    }

    /**
     * Expects groupSize consecutive points per group: each member must carry the label of its
     * group's first point, and those labels must be distinct, one per group.
     */
    private static void assertGroupsKept(int[] clustering, int groups, int groupSize) {
        final Set<Integer> used = new HashSet<>();
        for (int g = 0; g < groups; ++g) {
            final int c = clustering[g * groupSize];
            for (int m = 1; m < groupSize; ++m) assertEquals(c, clustering[g * groupSize + m], Arrays.toString(clustering));
            used.add(c);
        }
        assertEquals(groups, used.size(), Arrays.toString(clustering));
    }

    @Test
    void tanimotoBalancedKMeansKeepsNearFingerprintsTogether() {
        final BalancedKMeans means = new BalancedKMeans(3, new TanimotoDistance());
        means.setMaxIt(20);
        means.setPoints(fingerprints());
        // one member of each group starts in the wrong cluster
        means.setClustering(new int[]{0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 0});
        // The misplaced points are 3, 7 and 11; each cluster still starts with four points, so the
        // sizes are already balanced and only the grouping is wrong.
        means.run();
        assertGroupsKept(means.getClustering(), 3, 4);
        for (Dataset cluster : means.getClusters()) assertEquals(4, cluster.size());
    }

    @Test
    void clusterTakesTheGivenDataset() {
        final BalancedKMeans means = new BalancedKMeans(3, new TanimotoDistance());
        means.setMaxIt(20);
        final Dataset[] clusters = means.cluster(fingerprints());
        // No starting clustering is given here, so only the count and sizes of the clusters are
        // checked.
        assertEquals(3, clusters.length);
        for (Dataset cluster : clusters) assertEquals(4, cluster.size());
    }

    @Test
    void noCentroidKMeansWithPropertyDistanceBalancesAndGroupsEqualPoints() {
        // k = 2: three copies of a sparse print and three copies of a dense one
        final Dataset points = new DefaultDataset();
        for (int i = 0; i < 3; ++i) points.add(new SparseInstance(new double[]{1, 0, 0, 0}, 0d));
        for (int i = 0; i < 3; ++i) points.add(new SparseInstance(new double[]{0, 1, 1, 1}, 0d));
        final MoecularProtertyDistance distance = new MoecularProtertyDistance();
        distance.setAbsFreq(new SparseInstance(new double[]{3, 3, 3, 3}));
        distance.setOccs(new SparseInstance(new double[]{1, 1, 1, 1}));
        distance.setK(2);
        // The cluster count is the k that was set on the distance.
        final NoCentroidBanlancedKmeans means = new NoCentroidBanlancedKmeans(distance.getK(), distance);
        means.setMaxIt(20);
        means.setPoints(points);
        means.run();
        final int[] clustering = means.getClustering();
        final int[] sizes = new int[2];
        for (int c : clustering) sizes[c]++;
        assertArrayEquals(new int[]{3, 3}, sizes);
        assertGroupsKept(clustering, 2, 3);
    }

    @Test
    void hungarianFindsTheMinimumCostAssignment() {
        final double[][] cost = {{4, 1, 3}, {2, 0, 5}, {3, 2, 2}};
        // Rows 0, 1 and 2 take columns 1, 0 and 2, for a total of 1 + 2 + 2 = 5, below the
        // diagonal's 4 + 0 + 2 = 6.
        assertArrayEquals(new int[]{1, 0, 2}, new HungarianAlgorithm(cost).execute());
        // execute must leave the cost matrix as it was; row 0 is checked as the sample.
        assertArrayEquals(new double[]{4, 1, 3}, cost[0]);
    }

    @Test
    void tanimotoCentroidHasEveryAttributeEvenWithFewPoints() {
        final Dataset points = new DefaultDataset();
        points.add(new SparseInstance(new double[]{1, 0, 0, 0, 1}, 0d));
        points.add(new SparseInstance(new double[]{1, 0, 0, 1, 1}, 0d));
        // Both points go into cluster 0 of a single cluster. They share bits 0 and 4, which the
        // centroid must carry, and point 0 must lie at distance 0 from it.
        final Instance centroid = new TanimotoKoefficient().clalculateCentroids(points, new int[]{0, 0}, 1).get(0);
        assertEquals(1, centroid.value(0));
        assertEquals(1, centroid.value(4));
        assertEquals(0, new TanimotoDistance().measure(points.get(0), centroid), 1e-12);
    }
}
