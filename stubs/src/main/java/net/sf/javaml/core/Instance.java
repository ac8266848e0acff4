/*
 * Stand-in for the Java-ML library (net.sf.javaml), which no package registry serves.
 * Only the members this project calls, written from its callers.
 */
package net.sf.javaml.core;

import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

/**
 * A data point: a map from attribute index to value. Attributes that are not stored hold the
 * instance's default value.
 */
public interface Instance extends Map<Integer, Double> {

    /** The value of attribute i (the default value when it is not stored). */
    double value(int i);

    /** The number of attributes of the point, stored or not. */
    int noAttributes();

    /** The indices of the stored attributes, ascending. */
    @Override
    SortedSet<Integer> keySet();

    Instance copy();

    /** Removes attribute i; the attributes after it move one index down. */
    void removeAttribute(int i);

    void removeAttributes(Set<Integer> indices);

    /** A new instance holding the attribute-wise sum of this one and the given one. */
    Instance add(Instance other);
}
