/*
 * Stand-in for the Java-ML library (net.sf.javaml), which no package registry serves.
 * Only the members this project calls, written from its callers.
 */
package net.sf.javaml.clustering;

import net.sf.javaml.core.Dataset;

public interface Clusterer {
    Dataset[] cluster(Dataset data);
}
