/*
 * Shows a matrix or a sampled surface as a square plot, with axes on the left and bottom and a
 * legend on the right. The plot area is built with references to both axes and receives the data;
 * plotSurface also passes the z range to the legend. The layout is recomputed on every resize.
 * paintSnapshot draws all four parts into an export graphics for Graph.snapShot.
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
	private Axis xAxis;
	private Axis yAxis;	
	private PlotLegend legend;
	
	public MatrixGraph(int width, int height) {
		this(width, height, 10, "A", "B");
	}
	
	public MatrixGraph(int width, int height, int tickNum, String labelX, String labelY) {
		Dimension dim = new Dimension(width,height);
		setPreferredSize(dim);
		setMinimumSize(dim);
		setSize(width,height);
		
		// The plot is kept square. Its side is the smaller of the width minus two 40-pixel strips
		// (y axis and legend) and the height minus the x-axis strip and one pixel; for 400 x 300
		// that is min(319, 269) = 269.
		int size = Math.min(width-Y_AXIS_WIDTH*2-1, height-X_AXIS_HEIGHT-1);
		xAxis = new Axis(new Rectangle(Y_AXIS_WIDTH,size,size,X_AXIS_HEIGHT),
				0d,100d,tickNum,Axis.Orientation.HORIZONTAL,labelX);
		yAxis = new Axis(new Rectangle(0,0,Y_AXIS_WIDTH,size),
				0d,100d,tickNum,Axis.Orientation.VERTICAL,labelY);
		plotArea = new MatrixPlotArea(new Rectangle(Y_AXIS_WIDTH,0,size,size),xAxis,yAxis);
		// The legend starts one pixel to the right of the square and is as tall as it, while the x
		// axis sits directly below the square.
		legend = new PlotLegend(new Rectangle(Y_AXIS_WIDTH+size+1,0,Y_AXIS_WIDTH,size));
		
		add(plotArea);
		add(xAxis);
		add(yAxis);
		add(legend);
		
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				Dimension dim = e.getComponent().getSize();
				// No size comparison is made here, so every resize event triggers a relayout and a
				// repaint.
				int size = Math.min(dim.width-Y_AXIS_WIDTH*2-1, dim.height-X_AXIS_HEIGHT-1);
				xAxis.setBounds(Y_AXIS_WIDTH,size,size,X_AXIS_HEIGHT);
				yAxis.setBounds(0,0,Y_AXIS_WIDTH,size);
				legend.setBounds(Y_AXIS_WIDTH+size+1,0,Y_AXIS_WIDTH,size);
				plotArea.setBounds(Y_AXIS_WIDTH,0,size,size);
				repaint();
			}
		});
	}
	
	public void plotMatrix(Matrix matrix) {
		this.plotArea.setMatrix(matrix);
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
	
	public void plotSurface(String labelX, String labelY, double[] x, double[] y, double[][] z, double zmin, double zmax) {
		this.plotArea.setSurface(labelX,labelY,x,y,z,zmin,zmax);
		// The legend gets the same zmin and zmax that the plot area receives, so both use one
		// scale.
		legend.setRange(zmin, zmax);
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

	@Override
	protected void paintSnapshot(Graphics2D g, Rectangle clip) {		
		AffineTransform orig = g.getTransform();
		g.translate(plotArea.getX(), plotArea.getY());
		// The plot area and legend are drawn through paint and the axes through paintBuffer. Each
		// part is shifted to its own position, with the transform restored in between.
		plotArea.paint(g);
		g.setTransform(orig);
		g.translate(legend.getX(), legend.getY());
		legend.paint(g);
		g.setTransform(orig);
		yAxis.paintBuffer(g, clip);
		g.translate(xAxis.getX(), xAxis.getY());
		xAxis.paintBuffer(g, clip);
	}

	@Override
	protected Dimension getBoundingBox() {
		// The width adds the y axis, the square and the legend, and leaves out the one-pixel gap
		// before the legend.
		return new Dimension(plotArea.getWidth()+yAxis.getWidth()+legend.getWidth(),plotArea.getHeight()+xAxis.getHeight());
	}
	
	public void clear() {
		// Nothing happens unless the plot area reports isPainted. Then only its matrix is set to
		// null and only the plot area is repainted, so the axes and legend keep their content.
		if ( plotArea.isPainted() ) {
			plotArea.setMatrix(null);
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					plotArea.repaint();
				}
			});
		}
	}
	
}
