package de.cydaria.bioinf.sirius.ui;

import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYDataset;
import org.jfree.ui.RectangleEdge;

/**
 * Renders a mass spectrum or isotope pattern: each peak is a shape at its mass and abundance,
 * standing on a vertical line from the bottom of the plot (a stick spectrum) when lines are on.
 */
public class IsotopePatternLineAndShapeRenderer extends XYLineAndShapeRenderer {

    private static final long serialVersionUID = 1L;

    private final boolean sticks;

    /** @param lines whether each peak is drawn as a stick under its shape */
    public IsotopePatternLineAndShapeRenderer(boolean lines) {
        super(false, true);
        this.sticks = lines;
    }

    @Override
    public void drawItem(Graphics2D g2, XYItemRendererState state, Rectangle2D dataArea, PlotRenderingInfo info,
            XYPlot plot, ValueAxis domainAxis, ValueAxis rangeAxis, XYDataset dataset, int series, int item,
            CrosshairState crosshairState, int pass) {
        if (sticks && isLinePass(pass) && getItemVisible(series, item)) {
            double x = dataset.getXValue(series, item);
            double y = dataset.getYValue(series, item);
            if (!Double.isNaN(x) && !Double.isNaN(y)) {
                RectangleEdge xEdge = plot.getDomainAxisEdge();
                RectangleEdge yEdge = plot.getRangeAxisEdge();
                double tx = domainAxis.valueToJava2D(x, dataArea, xEdge);
                double ty = rangeAxis.valueToJava2D(y, dataArea, yEdge);
                double base = rangeAxis.valueToJava2D(rangeAxis.getLowerBound(), dataArea, yEdge);
                g2.setPaint(getItemPaint(series, item));
                g2.setStroke(getItemStroke(series, item));
                if (plot.getOrientation() == PlotOrientation.VERTICAL) {
                    g2.draw(new Line2D.Double(tx, base, tx, ty));
                } else {
                    g2.draw(new Line2D.Double(base, tx, ty, tx));
                }
            }
        }
        super.drawItem(g2, state, dataArea, info, plot, domainAxis, rangeAxis, dataset, series, item, crosshairState, pass);
    }
}
