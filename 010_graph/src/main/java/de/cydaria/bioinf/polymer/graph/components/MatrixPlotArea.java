/*
 * Shows a two-dimensional grid of values as a color image, with grid lines taken from the two
 * axes' ticks. setMatrix or setSurface loads the values and sets the axis ranges and labels; every
 * paint rebuilds the image, scales it to the component and draws the grid over it. Cell (i, j)
 * becomes one pixel, with i along x and j along y counting upward.
 */
package de.cydaria.bioinf.polymer.graph.components;

import de.cydaria.bioinf.polymer.Matrix;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Stroke;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;

public class MatrixPlotArea extends Canvas {

	private BufferedImage bufferImage;
	private double[][] matrix;
	private Axis xAxis, yAxis;
	private double minX = 0, minY = 0, maxX = 0, maxY = 0;
	private double zmax = 1, zmin = 0;
	private int sizeX, sizeY;


	public MatrixPlotArea(Rectangle bounds, Axis xAxis, Axis yAxis) {
		setBounds(bounds);
		this.xAxis = xAxis;
		this.yAxis = yAxis;
		sizeX = 100; sizeY = 100;
		// A resize repaints, which rebuilds the scaled image for the new size.
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				repaint();
			}
		});
	}


	public boolean isPainted() {
		return matrix != null;
	}

	public void setMatrix(Matrix matrix) {
		if (matrix != null) {
			this.matrix = matrix.getMatrix();
			// Uses a square extent of the larger dimension minus one, with both axes running from
			// 0 to it; cells outside the matrix stay white when painted. The matrix needs at least
			// one row.
			sizeX = Math.max(this.matrix.length - 1, this.matrix[0].length - 1);
			sizeY = sizeX;
			maxX = sizeX; maxY = sizeX;
			xAxis.setRange(0, sizeX);
			yAxis.setRange(0, sizeY);
			xAxis.setLabel(matrix.getA().toString());
			yAxis.setLabel(matrix.getB().toString());
		} else this.matrix = null;
	}

	public void setSurface(String labelX, String labelY, double[] x, double[] y, double[][] z, double zmin, double zmax) {
		// Only the first and last entries of x and y set the axis ranges; z values are normalized
		// between zmin and zmax when painted.
		this.matrix = z; this.sizeX = z.length; this.sizeY = z[0].length;
		minX = x[0]; minY = y[0];
		maxX = x[x.length-1]; maxY = y[y.length-1];
		xAxis.setRange(minX, maxX);
		yAxis.setRange(minY, maxY);
		xAxis.setLabel(labelX); yAxis.setLabel(labelY);
		this.zmin = zmin;
		this.zmax = zmax;
	}

	private void paintMatrix() {
		if (bufferImage != null) bufferImage.flush();
		if (matrix != null) {
			{
				BufferedImage img = (BufferedImage)createImage(sizeX, sizeY);
				Graphics g = img.getGraphics();
				g.setColor(Color.WHITE);
				g.fillRect(0, 0, sizeX, sizeY);
				// Rows are flipped so j = 0 lands at the bottom; each value is scaled by (v -
				// zmin) / (zmax - zmin) before coloring, e.g. zmin 0, zmax 10 and value 2.5 give
				// 0.25.
				for (int i=0; i < sizeX; ++i) {
					for (int j=0; j < sizeY; ++j) {
						// render pixel
						if (i < matrix.length && j < matrix[i].length) img.setRGB(i, sizeY-j-1, ColorSpectrum.getColor((matrix[i][j]-zmin) / (zmax-zmin)));
					}
				}

				{
					AffineTransform transform = new AffineTransform();
					// Stretches the one-pixel-per-cell image to the component, e.g. 100 by 100
					// cells into 400 by 300 pixels scales by 4 and 3.
					transform.scale((double)getWidth()/sizeX, (double)getHeight()/sizeY);
					AffineTransformOp op = new AffineTransformOp(transform, AffineTransformOp.TYPE_BICUBIC);
					bufferImage = op.createCompatibleDestImage(img, img.getColorModel());
					op.filter(img, bufferImage);
				}

				img.flush();
			}
		} else {
			// Without values a blank transparent image of component size is used, so the grid can
			// still be drawn.
			bufferImage = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
		}
		System.gc();
	}

	private void paintGrid() {
		Graphics2D g = (Graphics2D)bufferImage.getGraphics();
		double[] xticks = xAxis.getTicks();
		double[] yticks = yAxis.getTicks();
		Stroke orig = g.getStroke();
		g.setStroke(PlotArea.GRID_STROKE);
		g.setColor(Color.LIGHT_GRAY);
		for (double tick : xticks) {
			// A tick at the minimum is skipped because it falls on the edge.
			if (tick > minX) {
				int x = (int)Math.round((tick - minX) / (maxX-minX)*(getWidth()-1));
				g.drawLine(x, 0, x, getHeight());
			}
		}
		for (double tick : yticks) {
			if (tick > minY) {
				// Flipped so minY is at the bottom, matching the image.
				int y = getHeight()-1-(int)Math.round((tick - minY)/(maxY-minY)*(getHeight()-1));
				g.drawLine(0, y, getWidth(), y);
			}
		}
		g.setStroke(orig);
	}

	@Override
	public void paint(Graphics g) {
		// The grid draws into the image paintMatrix just made, so this order is required.
		paintMatrix();
		paintGrid();
		g.drawImage(bufferImage, 0, 0, this);
	}
}
