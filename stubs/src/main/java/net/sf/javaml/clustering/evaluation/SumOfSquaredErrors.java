/*
 * Stand-in for the Java-ML library (net.sf.javaml), which no package registry serves.
 * Only the members this project calls, written from its callers.
 */
package net.sf.javaml.clustering.evaluation;

import net.sf.javaml.core.Dataset;
import net.sf.javaml.core.Instance;
import net.sf.javaml.core.SparseInstance;
import net.sf.javaml.distance.DistanceMeasure;

/** Sum over all clusters of the squared distance of each member to the cluster's mean. */
public class SumOfSquaredErrors implements ClusterEvaluation {
    private final DistanceMeasure dm;

    public SumOfSquaredErrors(DistanceMeasure dm) {
        this.dm = dm;
    }

    @Override
    public double score(Dataset[] clusters) {
        double sum = 0;
        for (Dataset cluster : clusters) {
            if (cluster.isEmpty()) continue;
            int n = 0;
            for (Instance i : cluster) n = Math.max(n, i.noAttributes());
            final double[] mean = new double[n];
            for (Instance i : cluster)
                for (int j = 0; j < n; ++j) mean[j] += i.value(j) / cluster.size();
            final Instance centroid = new SparseInstance(mean);
            for (Instance i : cluster) {
                final double d = dm.measure(i, centroid);
                sum += d * d;
            }
        }
        return sum;
    }

    @Override
    public boolean compareScore(double score1, double score2) {
        return score2 < score1;
    }
}
