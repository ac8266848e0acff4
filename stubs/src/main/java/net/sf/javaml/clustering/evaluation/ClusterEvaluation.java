/*
 * Stand-in for the Java-ML library (net.sf.javaml), which no package registry serves.
 * Only the members this project calls, written from its callers.
 */
package net.sf.javaml.clustering.evaluation;

import net.sf.javaml.core.Dataset;

public interface ClusterEvaluation {
    double score(Dataset[] clusters);

    /** True when the second score is better than the first. */
    boolean compareScore(double score1, double score2);
}
