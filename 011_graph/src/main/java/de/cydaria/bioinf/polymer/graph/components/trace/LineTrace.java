/*
 * Draws a polyline through given x/y points by building a linear interpolant and sampling it in
 * 100 steps across the part of the clip that lies within the data.
 */
package de.cydaria.bioinf.polymer.graph.components.trace;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

import org.apache.commons.math3.analysis.interpolation.LinearInterpolator;
import org.apache.commons.math3.analysis.polynomials.PolynomialSplineFunction;

public class LineTrace extends Trace {

    private PolynomialSplineFunction function;
    private double[] knots;

    public LineTrace(double[] x, double[] y, Color color, String label) {
        super(color, label);
        // Commons Math requires x strictly increasing, x and y of equal length and at least two
        // points, and throws otherwise.
        function = new LinearInterpolator().interpolate(x, y);
        knots = function.getKnots();
    }

    @Override
    public double getMinX() {
        return knots[0];
    }

    @Override
    public double getMaxX() {
        return knots[knots.length - 1];
    }

    @Override
    protected void paintTrace(Graphics g, Rectangle clip) {
        g.setColor(color);

        // Clamping to the first and last knot keeps value() inside the interpolant's domain, where
        // it would otherwise throw.
        double from = Math.max(plotArea.translateX(clip.x), knots[0]);
        double to = Math.min(plotArea.translateX(clip.x + clip.width), knots[knots.length - 1]);
        // A clip lying wholly left or right of the data makes from exceed to, so nothing is drawn.
        if (from > to) {
            return;
        }
        double size = (to - from) / 100.;
        int xLast = plotArea.translateX(from);
        int yLast = plotArea.translateY(function.value(from));

        double step;
        for (int i = 1; (step = from + i * size) < to; i++) {
            int x = plotArea.translateX(step);
            int y = plotArea.translateY(function.value(step));
            g.drawLine(xLast, yLast, x, y);

            xLast = x;
            yLast = y;
        }

        g.drawLine(xLast, yLast, plotArea.translateX(to), plotArea.translateY(function.value(to)));
    }
}
