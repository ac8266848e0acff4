/*
 * Builds the square cost matrices that BalancedKMeans gives to the assignment solver, with one row
 * per point and one column per slot, where column j belongs to cluster j % k.
 */
package de.cydaria.bioinf.clustering.balanced_k_means;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.IntStream;

import net.sf.javaml.core.Dataset;
import net.sf.javaml.core.Instance;
import net.sf.javaml.distance.DistanceMeasure;

public class CostMatrixer {
    /**
     * Column j gets the distance to centroid j % k, so each point needs only k measurements; with
     * k = 2 and 5 points a row reads d0, d1, d0, d1, d0.
     */
    public static double[][] costMatrixFromArithmeticCentroids(Dataset points, List<Instance> centroids, DistanceMeasure scorer) {
        final int k = centroids.size();
        return points.parallelStream().map(point -> {
            final double[] dist = new double[points.size()];
            for (int centroidIdx = 0; centroidIdx < k; ++centroidIdx) {
                double score = scorer.measure(point, centroids.get(centroidIdx));
                for (int j = centroidIdx; j < dist.length; j += k) {
                    dist[j] = score;
                }
            }
            return dist;
        }).toArray(double[][]::new);
    }

    /**
     * Scores a point against a cluster by its mean distance to the cluster's current members
     * instead of to a centroid.
     */
    public static double[][] costMatrixFromMeanDistances(Dataset points, int[] clusters, DistanceMeasure scorer, int k) {
        System.out.println("waht??");
        double[][] r = points.stream().parallel().map(point -> {
            final double[] dist = new double[points.size()];
            IntStream.range(0, k).forEach(clusterIdx -> {
                AtomicInteger clusterSize = new AtomicInteger(0);
                // Java evaluates the left operand of a division first, so the stream has counted
                // every member before clusterSize.get() runs; an empty cluster gives 0.0 / 0,
                // which is NaN.
                double score = IntStream.range(0, clusters.length)
                        .filter(idx->clusters[idx]==clusterIdx)
                        .mapToObj(cIdx->points.get(cIdx))
                        .mapToDouble(point2 -> {clusterSize.incrementAndGet();return scorer.measure(point, point2);}).sum() / clusterSize.get();

                for (int j = clusterIdx; j < dist.length; j += k) {
                    dist[j] = score;
                }
            });
            return dist;
        }).toArray(double[][]::new);
        return r;
    }
}
