/*
 * Holds what every plotted trace shares: color, label, visibility flags, the plot area that maps
 * data to pixels, and optional annotations. paint switches on antialiasing, lets the subclass draw
 * through paintTrace, then draws the annotations when they are set and shown. The plot area must
 * be set before painting, because subclasses translate coordinates through it.
 */
package de.cydaria.bioinf.polymer.graph.components.trace;

import de.cydaria.bioinf.polymer.graph.components.PlotArea;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.util.List;

public abstract class Trace {
    protected String label;
    protected Color color;
    protected boolean visible = true;
    protected boolean annotationsVisible = false;
    protected PlotArea plotArea;

    private List<Annotation> annotations;

    protected Trace(Color color, String label) {
        this.color = color;
        this.label = label;
    }

    public Color getColor() {
        return color;
    }

    public String getLabel() {
        return label;
    }

    public abstract double getMinX();
    public abstract double getMaxX();

    /**
     * Replaces any earlier list and keeps the given list itself. Each annotation gets the current
     * plot area, and a later setPlotArea call refreshes it if it was still null.
     */
    public void addAnnotations(List<Annotation> annotations) {
        for(Annotation annotation : annotations) {
            annotation.setPlotArea(plotArea);
        }
        this.annotations = annotations;
    }

    public void setAnnotationsVisible(boolean visible) {
        this.annotationsVisible = visible;
    }

    public boolean isAnnotationsVisible() {
        return this.annotationsVisible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setPlotArea(PlotArea plotArea) {
        this.plotArea = plotArea;
        if(annotations != null) {
            for(Annotation annotation : annotations) {
                annotation.setPlotArea(plotArea);
            }
        }
    }

    /**
     * The visible flag is not checked here; it is only stored for callers.
     */
    public void paint(Graphics g, Rectangle clip) {
        ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

        paintTrace(g, clip);

        if(annotationsVisible && annotations != null) {
            for(Annotation annotation : annotations) {
                annotation.paintAnnotation(g, clip);
            }
        }
    }

    protected abstract void paintTrace(Graphics g, Rectangle clip);
}
