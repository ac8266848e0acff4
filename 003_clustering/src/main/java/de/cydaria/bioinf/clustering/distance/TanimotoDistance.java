/*
 * Turns Tanimoto similarity into a distance by subtracting it from the similarity's minimum value,
 * so more similar instances score lower, and reuses the coefficient's majority-vote centroids.
 */
package de.cydaria.bioinf.clustering.distance;

import java.util.List;

import net.sf.javaml.core.Dataset;
import net.sf.javaml.core.Instance;
import net.sf.javaml.distance.AbstractDistance;

public class TanimotoDistance extends AbstractDistance implements Centroider {

    private final TanimotoKoefficient t = new TanimotoKoefficient();

    @Override
    public double measure(Instance instance, Instance instance1) {
        return t.getMinValue() - t.measure(instance, instance1);
    }


    @Override
    public List<Instance> clalculateCentroids(Dataset points, int[] clusters, int k) {
        return t.clalculateCentroids(points, clusters, k);
    }
}
