/*
 * Stand-in for the Java-ML library (net.sf.javaml), which no package registry serves.
 * Only the members this project calls, written from its callers.
 */
package net.sf.javaml.distance;

import net.sf.javaml.core.Instance;

public interface DistanceMeasure {
    double measure(Instance x, Instance y);

    /** True when the first value is the better (closer or more similar) one. */
    boolean compare(double x, double y);

    double getMinValue();

    double getMaxValue();
}
