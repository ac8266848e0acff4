/*
 * Stand-in for the Java-ML library (net.sf.javaml), which no package registry serves.
 * Only the members this project calls, written from its callers.
 */
package net.sf.javaml.core;

import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;

/**
 * Stores only the attributes whose value differs from the default value.
 */
public class SparseInstance extends AbstractInstance {
    private final TreeMap<Integer, Double> data = new TreeMap<>();
    private final double defaultValue;
    private int noAttributes;

    public SparseInstance(int noAttributes, double defaultValue) {
        this.noAttributes = noAttributes;
        this.defaultValue = defaultValue;
    }

    public SparseInstance(int noAttributes) {
        this(noAttributes, 0d);
    }

    public SparseInstance(double[] values, double defaultValue) {
        this(values.length, defaultValue);
        for (int i = 0; i < values.length; ++i) put(i, values[i]);
    }

    public SparseInstance(double[] values) {
        this(values, 0d);
    }

    @Override
    public Double get(Object key) {
        final Double v = data.get(key);
        return v == null ? defaultValue : v;
    }

    @Override
    public double value(int i) {
        return get(i);
    }

    @Override
    public Double put(Integer key, Double value) {
        final Double old = get(key);
        if (value == defaultValue) data.remove(key);
        else data.put(key, value);
        noAttributes = Math.max(noAttributes, key + 1);
        return old;
    }

    @Override
    public Double remove(Object key) {
        return data.remove(key);
    }

    @Override
    public int noAttributes() {
        return noAttributes;
    }

    @Override
    public SortedSet<Integer> keySet() {
        return data.navigableKeySet();
    }

    @Override
    public Set<Map.Entry<Integer, Double>> entrySet() {
        return data.entrySet();
    }

    @Override
    public Instance copy() {
        final SparseInstance c = new SparseInstance(noAttributes, defaultValue);
        c.data.putAll(data);
        return c;
    }

    @Override
    public void removeAttribute(int i) {
        data.remove(i);
        final TreeMap<Integer, Double> tail = new TreeMap<>(data.tailMap(i));
        tail.keySet().forEach(data::remove);
        tail.forEach((k, v) -> data.put(k - 1, v));
        --noAttributes;
    }
}
