/*
 * Stand-in for the Java-ML library (net.sf.javaml), which no package registry serves.
 * Only the members this project calls, written from its callers.
 */
package net.sf.javaml.core;

import java.util.List;

public interface Dataset extends List<Instance> {
    Instance instance(int index);
}
