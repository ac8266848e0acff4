/*
 * Draws one plot axis, horizontal or vertical, with tick marks, numeric tick labels and a title
 * label. setRange picks evenly spaced round tick values inside the range and stores them, and
 * paintBuffer draws the axis line and ticks from that list before the title. Other components read
 * the same list through getTicks, so their grid lines match the axis. The constructor stores
 * tickNum before calling setRange because the step computation divides by it.
 */
package de.cydaria.bioinf.polymer.graph.components;

import gnu.trove.list.TDoubleList;
import gnu.trove.list.array.TDoubleArrayList;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

public class Axis extends BufferedCanvas {

    private final static Font FONT_LABEL = new Font("SansSerif", Font.BOLD, 12);
    public final static Font FONT_TICKS = new Font("SansSerif", Font.PLAIN, 10);

    public enum Orientation {HORIZONTAL, VERTICAL}

    private double from, to;
    private Orientation orientation;
    /**
     * Tick values in ascending order, all within [from, to]; rebuilt on each setRange call.
     */
    private TDoubleList ticks = new TDoubleArrayList();
    private Rectangle2D labelBounds;
    /**
     * Requested tick count; it only guides the step size, so the actual number of ticks can
     * differ.
     */
    private int tickNum;

    public Axis(Rectangle bounds, double from, double to, int tickNum, Orientation orientation, String label) {
        super(bounds);
        this.tickNum = tickNum;
        setRange(from, to);
        this.orientation = orientation;
        this.label = label;
    }

    public double[] getTicks() {
        return ticks.toArray();
    }

    // rounds x to 1, 2, 5 or 10 times a power of ten
    private static double niceNumber(double x, boolean roundFlag) {
        // With roundFlag the leading fraction is rounded to the nearest nice value; without it, it
        // is raised to the next nice value at or above, so for positive x the result is never
        // below x. Example: x = 37 gives expv 1 and f 3.7, which becomes 5 either way (result 50);
        // x = 12.5 gives f 1.25, rounded down to 1 (result 10).
        double nf;
        double expv = Math.floor(Math.log10(x));
        double f = x / Math.pow(10, expv);

        if (roundFlag)
            if (f < 1.5) nf = 1.0;
            else if (f < 3.0) nf = 2.0;
            else if (f < 7.0) nf = 5.0;
            else nf = 10.0;
        else if (f <= 1.0) nf = 1.0;
        else if (f <= 2.0) nf = 2.0;
        else if (f <= 5.0) nf = 5.0;
        else nf = 10.0;

        return nf * Math.pow(10.0, expv);
    }

    private String label;

    public void setLabel(String label) {
        this.label = label;
    }

    public void setRange(double from, double to) {
        this.from = from;
        this.to = to;

        // Ticks are only computed for a positive range; for an empty or reversed range step stays
        // 0, the loop below never runs and the tick list ends up empty.
        final double rng = to - from;
        double step = 0, startTick = 0, endTick = 0;
        if (rng > 0) {
            double x;
            x = niceNumber(rng, false);
            // The range is first widened to a nice span, then split into tickNum-1 intervals and
            // the interval rounded. Example: from 0 to 37 with tickNum 5 gives span 50, 50/4 =
            // 12.5 rounded to step 10, startTick 0 and endTick 40.
            step = niceNumber(x / (tickNum - 1), true);
            startTick = Math.floor(from / step) * step;
            endTick = Math.ceil(to / step) * step;
        }

        ticks.clear();
        double t;
        // Candidates run from startTick to endTick, which may lie outside the range; only those
        // inside [from, to] are kept, so the example above yields 0, 10, 20 and 30.
        for (int i = 0; step > 0 && (t = i * step + startTick) <= endTick; i++) {
            if (from <= t && t <= to) ticks.add(t);
        }
    }

    @Override
    public void paintBuffer(Graphics2D g, Rectangle clip) {
        paintAxis(g);
        paintLabels(g);
    }

    private void paintAxis(Graphics2D g) {
        g.setColor(Color.BLACK);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_GASP);
        final double range = to - from;
        if (orientation == Orientation.VERTICAL) {
            g.drawLine(getWidth() - 1, 0, getWidth() - 1, getHeight());
            double lastLabel = getHeight() + 1;
            for (int i = 0; i < ticks.size(); i++) {
                final double tick = ticks.get(i);
                // Counts rows from the bottom: a tick at from lands on row height-1, a tick at to
                // on row 0.
                final int position = getHeight() - (int) Math.round(((tick - from)) / range * (getHeight() - 1)) - 1;
                g.drawLine(getWidth()-1, position, getWidth()-5, position);
                String text = String.format("%.1f", tick);
                // Drops a trailing zero decimal under either decimal separator the locale uses, so
                // 20.0 prints as 20.
                if (text.endsWith(".0") || text.endsWith(",0")) text = text.substring(0, text.length() - 2);
                TextLayout layout = new TextLayout(text, FONT_TICKS, g.getFontRenderContext());
                Rectangle2D bounds = layout.getBounds();
                double x = (getWidth() - bounds.getWidth() - 7);
                // The baseline is centered on the tick but clamped so the label stays inside the
                // component.
                double y = Math.max(Math.min(position+0.5*bounds.getHeight(), getHeight()-1), bounds.getHeight()+1);
                // lastLabel is the top of the last drawn label; ticks go upward, so a label whose
                // baseline is not above it would overlap and is skipped.
                if (y < lastLabel) {
                    layout.draw(g, (float) x, (float) y);
                    lastLabel = y - bounds.getHeight();
                }
            }
        } else {
            g.drawLine(0, 0, getWidth(), 0);
            double lastLabel = -1;
            for (int i = 0; i < ticks.size(); i++) {
                final double tick = ticks.get(i);
                final int position = (int) Math.round(((tick - from)) / range * (getWidth() - 1));
                g.drawLine(position, 0, position, 5);
                String text = String.format("%.1f", tick);
                if (text.endsWith(".0") || text.endsWith(",0")) text = text.substring(0, text.length() - 2);
                TextLayout layout = new TextLayout(text, FONT_TICKS, g.getFontRenderContext());
                Rectangle2D b = layout.getBounds();
                // Centers the label under its tick, clamped to the left and right edges.
                double x = Math.min(Math.max(position - 0.5 * b.getWidth(), 0), getWidth() - b.getWidth() - 1);
                double y = Math.min(b.getHeight() + 6, getHeight());
                // Skips a label that would start at or before the right end of the previously
                // drawn one.
                if (x > lastLabel) {
                    layout.draw(g, (float) x, (float) y);
                    lastLabel = x + b.getWidth();
                }
            }
        }
    }

    private void paintLabels(Graphics2D g) {
        g.setColor(Color.BLACK);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_GASP);
        TextLayout layout = new TextLayout(label, FONT_LABEL, g.getFontRenderContext());
        labelBounds = layout.getBounds();
        if (orientation == Orientation.VERTICAL) {
            // The vertical title is drawn rotated a quarter turn counterclockwise, where the
            // rotated point (-x, y) lands at screen (y, x); the baseline therefore starts just
            // right of the left edge and the upward-running text is centered on half the height.
            final double x = 0.5 * getHeight() + 0.5 * labelBounds.getWidth();
            final double y = labelBounds.getHeight() + 2;
            // Width and height are swapped to describe the rotated text.
            labelBounds = new Rectangle2D.Double(x, y, labelBounds.getHeight(), labelBounds.getWidth());
        } else {
            final double x = 0.5 * getWidth() - 0.5 * labelBounds.getWidth();
            final double y = getHeight() - 2;
            labelBounds = new Rectangle2D.Double(x, y, labelBounds.getWidth(), labelBounds.getHeight());
        }

        if (orientation == Orientation.VERTICAL) {
            final AffineTransform orig = g.getTransform();
            g.rotate(-0.5 * Math.PI);
            layout.draw(g, (float) -labelBounds.getX(), (float) labelBounds.getY());
            // Restores the transform so later drawing is not rotated.
            g.setTransform(orig);
        } else {
            layout.draw(g, (float) labelBounds.getX(), (float) labelBounds.getY());
        }
    }
}
