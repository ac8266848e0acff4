/*
 * Stand-in for the Java-ML library (net.sf.javaml), which no package registry serves.
 * Only the members this project calls, written from its callers.
 */
package net.sf.javaml.distance;

/**
 * A similarity in [0, 1], larger is closer. getMinValue() is 1, the value of identical points, so
 * that getMinValue() - measure(x, y) is a distance.
 */
public abstract class AbstractSimilarity implements DistanceMeasure {
    @Override
    public boolean compare(double x, double y) {
        return x > y;
    }

    @Override
    public double getMinValue() {
        return 1;
    }

    @Override
    public double getMaxValue() {
        return 0;
    }
}
