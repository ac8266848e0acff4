/*
 * Lays out a spectrum chart from three child components: a y-axis strip 40 px wide on the left, an
 * x-axis strip 30 px tall along the bottom, and a plot area in the rest. These bounds are
 * recomputed whenever the component is resized. Each public mutator delegates to the plot area
 * and, when that reports a change, queues a repaint of all three children. Pan and range selection
 * are switched off against each other. paintSnapshot draws the three child buffers into one
 * Graphics2D at their own offsets.
 */
package de.cydaria.bioinf.polymer.graph;

import de.cydaria.bioinf.polymer.graph.components.Axis;
import de.cydaria.bioinf.polymer.graph.components.PlotArea;
import de.cydaria.bioinf.polymer.graph.components.trace.Annotation;
import de.cydaria.bioinf.polymer.graph.components.trace.Trace;

import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.AffineTransform;
import java.util.List;

public class SpectrumGraph extends Graph {
	private static final int X_AXIS_HEIGHT = 30;
	private static final int Y_AXIS_WIDTH = 40;

	private PlotArea plotArea;
	private Axis xAxis;
	private Axis yAxis;
	private Dimension oldDim;

	public SpectrumGraph(int width, int height) {
		// Default scales run from 0 to 1000 on x and from 0 to 1 on y, with 10 and 5 requested
		// ticks.
		this(width, height, 1000, 1, "m/z", "relative intensity");
	}

	public SpectrumGraph(int width, int height, int xRange, int yRange, String labelX, String labelY) {
		setPreferredSize(new Dimension(width, height));
		setSize(width, height);

		// Example for 600x400: the x axis gets (40, 370, 559, 30), the y axis (0, 0, 40, 370) and
		// the plot area (40, 0, 559, 370).
		xAxis = new Axis(new Rectangle(Y_AXIS_WIDTH, height - X_AXIS_HEIGHT, width - Y_AXIS_WIDTH - 1, X_AXIS_HEIGHT), 0,
				xRange, 10, Axis.Orientation.HORIZONTAL, labelX);

		yAxis = new Axis(new Rectangle(0, 0, Y_AXIS_WIDTH, height - X_AXIS_HEIGHT), 0, yRange, 5,
				Axis.Orientation.VERTICAL, labelY);

		plotArea = new PlotArea(new Rectangle(Y_AXIS_WIDTH, 0, width - Y_AXIS_WIDTH - 1, height - X_AXIS_HEIGHT), xAxis);

		add(plotArea);
		add(xAxis);
		add(yAxis);

		// After setSize this holds the constructor's width and height, so the first resize event
		// with the same size changes nothing.
		oldDim = getSize();

		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				Dimension dim = e.getComponent().getSize();
				// Resize events that leave the size unchanged skip the relayout and repaint.
				if (dim.width != oldDim.width || dim.height != oldDim.height) {
					xAxis.setBounds(Y_AXIS_WIDTH, dim.height - X_AXIS_HEIGHT, dim.width - Y_AXIS_WIDTH - 1,
							X_AXIS_HEIGHT);
					yAxis.setBounds(0, 0, Y_AXIS_WIDTH, dim.height - X_AXIS_HEIGHT);
					plotArea.setBounds(Y_AXIS_WIDTH, 0, dim.width - Y_AXIS_WIDTH - 1, dim.height - X_AXIS_HEIGHT);

					oldDim = dim;
					repaint();
				}
			}
		});
	}

	public void addAnnotations(int id, List<Annotation> annotations) {
		if (plotArea.addAnnotations(id, annotations)) {
			// The repaint is requested through the event queue so that callers need not be on the
			// event dispatch thread. All three children are repainted because the plot area's
			// changes can move the axes' scales.
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					xAxis.repaint();
					yAxis.repaint();
					plotArea.repaint();
				}
			});
		}
	}

	public void setAnnotationsVisible(int id, boolean visible) {
		if (plotArea.setAnnotationsVisible(id, visible)) {
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					xAxis.repaint();
					yAxis.repaint();
					plotArea.repaint();
				}
			});
		}
	}

	public void addTrace(int id, Trace trace) {
		plotArea.addTrace(id, trace);
		// Unlike the other mutators, this one repaints unconditionally, because the plot area's
		// addTrace returns no change flag here.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				xAxis.repaint();
				yAxis.repaint();
				plotArea.repaint();
			}
		});
	}

	public void removeTrace(int id) {
		if (plotArea.removeTrace(id)) {
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					xAxis.repaint();
					yAxis.repaint();
					plotArea.repaint();
				}
			});
		}
	}

	public void setTraceVisible(int id, boolean visible) {
		if (plotArea.setTraceVisible(id, visible)) {
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					xAxis.repaint();
					yAxis.repaint();
					plotArea.repaint();
				}
			});
		}
	}

	public void autoScale() {
		if (plotArea.autoScale()) {
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					xAxis.repaint();
					yAxis.repaint();
					plotArea.repaint();
				}
			});
		}
	}

	public void zoomIn() {
		if (plotArea.zoomIn()) {
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					xAxis.repaint();
					yAxis.repaint();
					plotArea.repaint();
				}
			});
		}
	}

	public void zoomOut() {
		if (plotArea.zoomOut()) {
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					xAxis.repaint();
					yAxis.repaint();
					plotArea.repaint();
				}
			});
		}
	}

	public void setPanEnabled(boolean enabled) {
		// Turning pan on first turns range selection off, so the two modes are never left enabled
		// together by these methods.
		if (enabled) {
			plotArea.setRangeSelectEnabled(false);
		}
		plotArea.setPanEnabled(enabled);
	}

	public void setRangeSelectEnabled(boolean enabled) {
		if (enabled) {
			plotArea.setPanEnabled(false);
		}
		plotArea.setRangeSelectEnabled(enabled);
	}

	@Override
	protected void paintSnapshot(Graphics2D g, Rectangle clip) {
		// The y axis is drawn without translation because its bounds start at (0, 0). The saved
		// transform is restored before the x-axis translation so that the plot area's offset is
		// not added to it.
		AffineTransform orig = g.getTransform();
		yAxis.paintBuffer(g, clip);
		g.translate(plotArea.getX(), plotArea.getY());
		plotArea.paintBuffer(g, clip);
		g.setTransform(orig);
		g.translate(xAxis.getX(), xAxis.getY());
		xAxis.paintBuffer(g, clip);
	}

	@Override
	protected Dimension getBoundingBox() {
		// The snapshot size is plot width plus y-axis width by plot height plus x-axis height,
		// e.g. 559+40 by 370+30.
		return new Dimension(plotArea.getWidth() + yAxis.getWidth(), plotArea.getHeight() + xAxis.getHeight());
	}
}
