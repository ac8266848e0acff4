/*
 * Plots a continuous function by sampling it over the x range the clip rectangle covers, joining
 * the samples with straight segments.
 */
package de.cydaria.bioinf.polymer.graph.components.trace;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

import org.apache.commons.math3.analysis.UnivariateFunction;

public class FunctionTrace extends Trace {

    private UnivariateFunction function;

    public FunctionTrace(UnivariateFunction function, Color color, String label) {
        super(color, label);
        this.function = function;
    }

    /**
     * An infinite minimum and a negative infinite maximum give this trace no x extent, so a min or
     * max taken together with other extents keeps theirs.
     */
    @Override
    public double getMinX() {
        return Double.POSITIVE_INFINITY;
    }

    @Override
    public double getMaxX() {
        return Double.NEGATIVE_INFINITY;
    }

    @Override
    protected void paintTrace(Graphics g, Rectangle clip) {
        g.setColor(color);
        double from = plotArea.translateX(clip.x);
        double to = plotArea.translateX(clip.x + clip.width);
        // The clip's data range is cut into 100 equal steps; for example, x from 0 to 10 gives
        // steps of 0.1.
        double size = (to - from) / 100.;
        int xLast = plotArea.translateX(from);
        int yLast = plotArea.translateY(function.value(from));

        double step;
        for(int i = 1; (step = from + i * size) < to; i++) {
            int x = plotArea.translateX(step);
            int y = plotArea.translateY(function.value(step));
            g.drawLine(xLast, yLast, x, y);

            xLast = x;
            yLast = y;
        }

        // The loop stops short of to, so this segment ends the curve exactly at the clip's right
        // edge.
        g.drawLine(xLast, yLast, plotArea.translateX(to), plotArea.translateY(function.value(to)));
    }
}
