package de.cydaria.bioinf.polymer.graph.components.trace;

import de.cydaria.bioinf.polymer.graph.components.PlotArea;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * Text label at a data point of a trace (x in data units, y as fraction of the height like
 * intensities), drawn centred above a short marker line.
 */
public class Annotation {

    private static final Font FONT = new Font("SansSerif", Font.PLAIN, 10);

    protected double x;
    protected double y;
    protected String text;
    protected PlotArea plotArea;

    public Annotation(double x, double y, String text) {
        this.x = x;
        this.y = y;
        this.text = text;
    }

    public void setPlotArea(PlotArea plotArea) {
        this.plotArea = plotArea;
    }

    public void paintAnnotation(Graphics g, Rectangle clip) {
        if (plotArea == null) {
            return;
        }
        int px = plotArea.translateX(x);
        // Points scrolled out of the visible range are skipped.
        if (px < clip.x || px > clip.x + clip.width) {
            return;
        }
        int py = plotArea.translateY(y);
        g.setColor(Color.BLACK);
        g.drawLine(px, py - 2, px, py - 6);
        g.setFont(FONT);
        FontMetrics metrics = g.getFontMetrics();
        // A point at the top edge keeps its text inside the plot.
        g.drawString(text, px - metrics.stringWidth(text) / 2, Math.max(py - 8, metrics.getAscent()));
    }
}
