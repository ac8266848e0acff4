/*
 * Lays out a square matrix plot with a horizontal axis below it, a vertical axis to its left and a
 * colour legend to its right, and keeps that layout when the component is resized. Data goes to
 * the plot area through plotMatrix or plotSurface, and repaints of all four parts are then queued
 * on the AWT event thread. paintSnapshot draws the same four parts into one Graphics2D, and
 * getBoundingBox reports their combined extent.
 */
package de.cydaria.bioinf.polymer.graph;

import de.cydaria.bioinf.polymer.Matrix;
import de.cydaria.bioinf.polymer.graph.components.Axis;
import de.cydaria.bioinf.polymer.graph.components.MatrixPlotArea;
import de.cydaria.bioinf.polymer.graph.components.PlotLegend;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.AffineTransform;

public class MatrixGraph extends Graph {

    private static final int X_AXIS_HEIGHT = 30;
    private static final int Y_AXIS_WIDTH = 40;

    private MatrixPlotArea plotArea;
    private Axis xAxis, yAxis;
    private PlotLegend legend;

    public MatrixGraph(final int width, final int height) {
        this(width, height, 10, "A", "B");
    }

    /**
     * Labels and tick count go to both axes, whose value range is fixed at 0 to 100 here.
     */
    public MatrixGraph(final int width, final int height, int tickNum, final String labelX, final String labelY) {
        final Dimension dim = new Dimension(width, height);
        setPreferredSize(dim);
        setMinimumSize(dim);
        setSize(width,height);
        // horizontal space is shared by the y axis and the legend, both Y_AXIS_WIDTH wide
        int size = Math.min(width-2*Y_AXIS_WIDTH-1,height-X_AXIS_HEIGHT-1);
        // The side of the plot square is size. For a 300 by 200 graph, size is min(300-80-1,
        // 200-30-1) = 169, so the x axis sits at (40,169) and the legend starts at x = 40+169+1 =
        // 210.
        xAxis = new Axis(new Rectangle(Y_AXIS_WIDTH, size, size, X_AXIS_HEIGHT), 0.0, 100.0, tickNum, Axis.Orientation.HORIZONTAL, labelX);
        yAxis = new Axis(new Rectangle(0, 0, Y_AXIS_WIDTH, size), 0.0, 100.0, tickNum, Axis.Orientation.VERTICAL, labelY);
        plotArea  = new MatrixPlotArea(new Rectangle(Y_AXIS_WIDTH, 0, size, size), xAxis, yAxis);
        legend = new PlotLegend(new Rectangle(Y_AXIS_WIDTH+size+1,0,Y_AXIS_WIDTH,size));
        add(plotArea);
        add(xAxis);
        add(yAxis);
        add(legend);
        // Repeats the constructor's layout arithmetic for the new size, so both places must change
        // together.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                final Dimension dim = e.getComponent().getSize();
                final int size = Math.min(dim.width-2*Y_AXIS_WIDTH-1,dim.height-X_AXIS_HEIGHT-1);
                xAxis.setBounds(Y_AXIS_WIDTH, size, size, X_AXIS_HEIGHT);
                yAxis.setBounds(0, 0, Y_AXIS_WIDTH, size);
                legend.setBounds(Y_AXIS_WIDTH+size+1,0,Y_AXIS_WIDTH,size);
                plotArea.setBounds(Y_AXIS_WIDTH, 0, size, size);
                repaint();
            }
        });
    }

    /**
     * Sets the data right away, but the repaints run later on the event thread, so this can be
     * called from any thread.
     */
    public void plotMatrix(Matrix matrix) {
        plotArea.setMatrix(matrix);
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                plotArea.repaint();
                xAxis.repaint();
                yAxis.repaint();
                legend.repaint();
            }
        });
    }

    /**
     * The z range goes to both the plot area and the legend so that their colour scales match.
     */
    public void plotSurface(String labelX, String labelY, double[] x, double[] y, double[][] z, double zmin, double zmax) {
        plotArea.setSurface(labelX, labelY, x, y,z,zmin, zmax);
        legend.setRange(zmin,zmax);
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                plotArea.repaint();
                xAxis.repaint();
                yAxis.repaint();
                legend.repaint();
            }
        });
    }

    /**
     * Does nothing unless the plot area reports it has painted, and then repaints only the plot
     * area.
     */
    public void clear() {
        if (plotArea.isPainted()) {
            plotArea.setMatrix(null);
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    plotArea.repaint();
                }
            });
        }
    }

    @Override
    protected void paintSnapshot(Graphics2D g, Rectangle clip) {
        // Each component paints in its own coordinates, so the transform is moved to that
        // component's origin and then reset to orig. The y axis needs no move because it sits at
        // (0,0), and the transform is left shifted after the x axis.
        AffineTransform orig = g.getTransform();
        g.translate(plotArea.getX(), plotArea.getY());
        plotArea.paint(g);
        g.setTransform(orig);
        g.translate(legend.getX(), legend.getY());
        legend.paint(g);
        g.setTransform(orig);
        yAxis.paintBuffer(g, clip);
        g.translate(xAxis.getX(), xAxis.getY());
        xAxis.paintBuffer(g, clip);
    }

    /**
     * Width is the y axis, plot and legend side by side; height is the plot above the x axis.
     */
    @Override
    protected Dimension getBoundingBox() {
        return new Dimension(plotArea.getWidth()+yAxis.getWidth()+legend.getWidth(), plotArea.getHeight()+xAxis.getHeight());
    }

}
