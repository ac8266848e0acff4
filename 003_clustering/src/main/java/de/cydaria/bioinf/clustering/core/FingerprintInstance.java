/*
 * Instance that holds no data: it reports zero attributes and an empty map, reads every value as
 * 0, answers lookups and key tests with null or false, and ignores writes and removals.
 */
package de.cydaria.bioinf.clustering.core;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import net.sf.javaml.core.AbstractInstance;
import net.sf.javaml.core.Instance;

public class FingerprintInstance  extends AbstractInstance implements Instance{
    @Override
    public int noAttributes() {
        return 0;
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public boolean containsKey(Object key) {
        return false;
    }

    @Override
    public boolean containsValue(Object value) {
        return false;
    }

    @Override
    public Double get(Object key) {
        return null;
    }

    /**
     * Stores nothing and returns null, so a value written here cannot be read back.
     */
    @Override
    public Double put(Integer integer, Double aDouble) {
        return null;
    }

    @Override
    public Double remove(Object key) {
        return null;
    }

    @Override
    public void putAll(Map<? extends Integer, ? extends Double> m) {

    }

    @Override
    public void clear() {

    }

    @Override
    public double value(int i) {
        return 0;
    }

    @Override
    public SortedSet<Integer> keySet() {
        // keySet, values and entrySet return null rather than empty collections, so callers that
        // iterate them must test for null first.
        return null;
    }

    @Override
    public Collection<Double> values() {
        return null;
    }

    @Override
    public Set<Entry<Integer, Double>> entrySet() {
        return null;
    }

    @Override
    public void removeAttribute(int i) {

    }

    @Override
    public Instance copy() {
        // Returns null, not a new instance.
        return null;
    }

    @Override
    public void removeAttributes(Set<Integer> set) {

    }
}
