/*
 * Balanced k-means variant that scores a point against a cluster by its mean distance to the
 * cluster's members instead of to a centroid, starting from labels set beforehand or from a random
 * balanced labelling.
 */
package de.cydaria.bioinf.clustering.balanced_k_means;

import net.sf.javaml.distance.DistanceMeasure;

public class NoCentroidBanlancedKmeans extends BalancedKMeans{
    int clusterDist = -1;

    public NoCentroidBanlancedKmeans(int k, DistanceMeasure scorer) {
        super(k, scorer);
    }

    public NoCentroidBanlancedKmeans(int k) {
        super(k);
    }

    @Override
    protected double[][] createInitialCostMatrix() {
        if (getClustering()!=null)
            return createCostMatrix(getClustering());
        else {
            setClustering(getRandomClustering());
            return createCostMatrix(getClustering());
        }
    }

    @Override
    protected double[][] createCostMatrix(int[] clusters) {
        return CostMatrixer.costMatrixFromMeanDistances(getPoints(), clusters, getScorer(), k);
    }

}
