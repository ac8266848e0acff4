/*
 * Contract for computing k cluster representatives from the points and their cluster labels.
 */
package de.cydaria.bioinf.clustering.distance;

import java.util.List;

import net.sf.javaml.core.Dataset;
import net.sf.javaml.core.Instance;

public interface Centroider {
    public List<Instance> clalculateCentroids(Dataset points, int[] clusters, int k);
}
