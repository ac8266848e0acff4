/*
 * Stand-in for the Java-ML library (net.sf.javaml), which no package registry serves.
 * Only the members this project calls, written from its callers.
 */
package net.sf.javaml.core;

import java.util.AbstractMap;
import java.util.Set;
import java.util.SortedSet;

public abstract class AbstractInstance extends AbstractMap<Integer, Double> implements Instance {

    @Override
    public abstract SortedSet<Integer> keySet();

    @Override
    public Instance add(Instance other) {
        final double[] sum = new double[Math.max(noAttributes(), other.noAttributes())];
        for (int i = 0; i < sum.length; ++i) sum[i] = value(i) + other.value(i);
        return new SparseInstance(sum);
    }

    @Override
    public void removeAttributes(Set<Integer> indices) {
        indices.stream().sorted((a, b) -> Integer.compare(b, a)).forEach(this::removeAttribute);
    }
}
