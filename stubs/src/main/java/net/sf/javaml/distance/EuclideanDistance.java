/*
 * Stand-in for the Java-ML library (net.sf.javaml), which no package registry serves.
 * Only the members this project calls, written from its callers.
 */
package net.sf.javaml.distance;

import net.sf.javaml.core.Instance;

public class EuclideanDistance extends AbstractDistance {
    @Override
    public double measure(Instance x, Instance y) {
        double sum = 0;
        for (int i = Math.max(x.noAttributes(), y.noAttributes()) - 1; i >= 0; --i) {
            final double d = x.value(i) - y.value(i);
            sum += d * d;
        }
        return Math.sqrt(sum);
    }
}
