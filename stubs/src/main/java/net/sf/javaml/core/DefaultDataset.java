/*
 * Stand-in for the Java-ML library (net.sf.javaml), which no package registry serves.
 * Only the members this project calls, written from its callers.
 */
package net.sf.javaml.core;

import java.util.ArrayList;
import java.util.Collection;

public class DefaultDataset extends ArrayList<Instance> implements Dataset {
    public DefaultDataset() {
    }

    public DefaultDataset(Collection<Instance> instances) {
        super(instances);
    }

    @Override
    public Instance instance(int index) {
        return get(index);
    }
}
