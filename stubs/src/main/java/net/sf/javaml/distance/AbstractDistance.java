/*
 * Stand-in for the Java-ML library (net.sf.javaml), which no package registry serves.
 * Only the members this project calls, written from its callers.
 */
package net.sf.javaml.distance;

/** A distance: 0 for equal points, smaller is closer. */
public abstract class AbstractDistance implements DistanceMeasure {
    @Override
    public boolean compare(double x, double y) {
        return x < y;
    }

    @Override
    public double getMinValue() {
        return 0;
    }

    @Override
    public double getMaxValue() {
        return Double.POSITIVE_INFINITY;
    }
}
