/*
 * Draws a vertical bar chart with a labelled x axis along the bottom, a numeric y axis on the left
 * and a buffered plot area filling the rest. plotBars stores the values as fractions of maxYValue
 * and queues repaints on the event thread. The inner plot area reads those shared values and
 * colours whenever it paints. A resize listener recomputes all three bounds from the new size, and
 * paintSnapshot replays the same three buffers into an export graphics for Graph.snapShot.
 */
package de.cydaria.bioinf.polymer.graph;

import de.cydaria.bioinf.polymer.graph.components.Axis;
import de.cydaria.bioinf.polymer.graph.components.BufferedCanvas;
import de.cydaria.bioinf.polymer.graph.components.LabeledAxis;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.AffineTransform;

public class BarGraph extends Graph {

	private static final int X_AXIS_HEIGHT = 30;
	private static final int Y_AXIS_WIDTH = 40;
	public static final int MAX_BAR_WIDTH = 80;
	
	private BarPlotArea plotArea;
	private LabeledAxis xAxis;
	private Axis yAxis;
	private Dimension oldDim;
	private double[] values;
	private Color[] colors;
	
	private class BarPlotArea extends BufferedCanvas {
		
		public BarPlotArea(Rectangle bounds) {
			super(bounds);
		}
		
		@Override
		public void paintBuffer(Graphics2D g, Rectangle clip) {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			if ( values != null && values.length > 0 ) {
				// The plot width is split into values.length+1 equal steps and bar i is centred on
				// step i+1, which leaves half a step of margin at each end. With 400 px and 3
				// values the centres are 100, 200 and 300, and the 80 px bars span 60–140, 160–240
				// and 260–340. Bar width is capped at MAX_BAR_WIDTH and never drops below 2 px.
				int width = getWidth()/(values.length+1);
				int barWidth = Math.max(Math.min(MAX_BAR_WIDTH,width),2);
				int height = getHeight();
				Color orig = g.getColor();
				
				for ( int i = 0; i < values.length; i++ ) {
					// Indexes past the end of the colour array reuse the last colour, so a single
					// colour paints every bar.
					g.setColor(colors[Math.min(i, colors.length-1)]);
					// Values are already fractions of maxYValue, so 1.0 fills the full plot
					// height, and bars grow up from the bottom edge.
					int h = (int)(values[i]*height);
					g.fillRect((i+1)*width-barWidth/2, height-h, barWidth, h);
				}
				
				g.setColor(orig);
			}
		}
	}
	
	public BarGraph(int width, int height, String labelY) {
		Dimension dim = new Dimension(width,height);
		setPreferredSize(dim);
		setSize(width,height);
		
		xAxis = new LabeledAxis(new Rectangle(Y_AXIS_WIDTH,height-X_AXIS_HEIGHT,width-Y_AXIS_WIDTH-1,X_AXIS_HEIGHT), "");
		yAxis = new Axis(new Rectangle(0,0,Y_AXIS_WIDTH,height-X_AXIS_HEIGHT),
				0d,100d,5,Axis.Orientation.VERTICAL,labelY);
		plotArea = new BarPlotArea(new Rectangle(Y_AXIS_WIDTH,0,width-Y_AXIS_WIDTH-1,height-X_AXIS_HEIGHT));
		add(plotArea);
		add(xAxis);
		add(yAxis);
		oldDim = getSize();
		
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				Dimension dim = e.getComponent().getSize();
				
				// The layout is redone only when the size differs from the last one handled.
				if ( dim.width != oldDim.width || dim.height != oldDim.height ) {
					xAxis.setBounds(Y_AXIS_WIDTH,dim.height-X_AXIS_HEIGHT,dim.width-Y_AXIS_WIDTH-1,X_AXIS_HEIGHT);
					yAxis.setBounds(0,0,Y_AXIS_WIDTH,dim.height-X_AXIS_HEIGHT);
					plotArea.setBounds(Y_AXIS_WIDTH,0,dim.width-Y_AXIS_WIDTH-1,dim.height-X_AXIS_HEIGHT);
					oldDim = dim;
					repaint();
				}
			}
		});
	}
	
	public void plotBars(String[] labelX, double[] values, double maxYValue, Color... colors) {
		yAxis.setRange(0, maxYValue);
		xAxis.setTickLabels(labelX);
		this.values = new double[values.length];
		// Dividing by maxYValue here lets the plot area map values straight onto its pixel height.
		for ( int i = 0; i < values.length; i++ ) this.values[i] = values[i]/maxYValue;
		if ( colors == null || colors.length == 0 ) this.colors = new Color[] { Color.BLUE }; else this.colors = colors;
		
		EventQueue.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				plotArea.repaint();
				xAxis.repaint();
				yAxis.repaint();
			}
		});
	}

	@Override
	protected void paintSnapshot(Graphics2D g, Rectangle clip) {
		AffineTransform orig = g.getTransform();
		// The y axis sits at the container origin and is drawn untranslated. The plot area and x
		// axis are shifted to their own positions, with the transform restored between them.
		yAxis.paintBuffer(g, clip);
		g.translate(plotArea.getX(), plotArea.getY());
		plotArea.paintBuffer(g, clip);
		g.setTransform(orig);
		g.translate(xAxis.getX()+1,xAxis.getY());
		xAxis.paintBuffer(g, clip);
	}

	@Override
	protected Dimension getBoundingBox() {
		// The width is the plot width plus the axis width, which is one pixel less than the
		// component.
		return new Dimension(plotArea.getWidth()+yAxis.getWidth(),plotArea.getHeight()+xAxis.getHeight());
	}
	
	public void clear() {
		xAxis.clearTickLabels();
		// With values null the plot area paints nothing.
		values = null;
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				plotArea.repaint();
				xAxis.repaint();
				yAxis.repaint();
			}
		});
	}
	
}
