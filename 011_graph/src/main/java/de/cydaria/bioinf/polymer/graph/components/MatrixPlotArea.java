/*
 * Renders a 2D value grid as a heat map. Each cell becomes one pixel whose colour comes from
 * ColorSpectrum.getColor applied to the value normalised to zmin..zmax. The small image is scaled
 * bicubically to the canvas size, and grid lines are drawn at the axes' tick positions. setMatrix
 * (square size, z range 0..1) and setSurface (explicit coordinates and z range) both also set the
 * axes' ranges and labels. The image is rebuilt on every paint, and a resize triggers a repaint.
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

	private Axis xAxis;
	private Axis yAxis;

	private int sizeX;
	private int sizeY;

	private double minX = 0;
	private double minY = 0;

	private double maxX = 0;
	private double maxY = 0;

	private double zmax = 1;
	private double zmin = 0;

	public MatrixPlotArea(Rectangle bounds, Axis xAxis, Axis yAxis) {
		setBounds(bounds);

		this.xAxis = xAxis;
		this.yAxis = yAxis;

		sizeX = 100;
		sizeY = 100;
		this.addComponentListener(new ComponentAdapter() {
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

			// The size is the larger of rows-1 and columns-1, used for both dimensions. For
			// example, an 11x11 matrix gives axes from 0 to 10. The first row must exist, since
			// its length is read.
			sizeX = Math.max(this.matrix.length - 1, this.matrix[0].length - 1);
			sizeY = sizeX;

			minX = 0;
			minY = 0;
			maxX = sizeX;
			maxY = sizeX;
			zmin = 0;
			zmax = 1;

			xAxis.setRange(0, sizeX);
			yAxis.setRange(0, sizeY);

			xAxis.setLabel(matrix.getA() != null ? matrix.getA().toString() : "A");
			yAxis.setLabel(matrix.getB() != null ? matrix.getB().toString() : "B");
		} else {
			this.matrix = null;
		}
	}

	public void setSurface(String labelX, String labelY, double[] x, double[] y, double[][] z, double zmin, double zmax) {
		matrix = z;
		// The dimensions come from z. Only the first and last entries of x and y are used, as the
		// axis bounds.
		sizeX = z.length;
		sizeY = z[0].length;

		minX = x[0];
		minY = y[0];

		maxX = x[x.length - 1];
		maxY = y[y.length - 1];

		xAxis.setRange(minX, maxX);
		yAxis.setRange(minY, maxY);

		xAxis.setLabel(labelX);
		yAxis.setLabel(labelY);

		this.zmin = zmin;
		this.zmax = zmax;
	}

	private void paintMatrix() {
		if (bufferImage != null) {
			bufferImage.flush();
		}

		if (matrix != null) {
			// Not Component.createImage: it gives null while the component is not displayable
			// (headless, or a snapshot before the window is shown).
			BufferedImage img = new BufferedImage(this.sizeX, this.sizeY, BufferedImage.TYPE_INT_RGB);
			Graphics g = img.getGraphics();

			g.setColor(Color.WHITE);
			g.fillRect(0, 0, sizeX, sizeY);

			for (int i = 0; i < sizeX; i++) {
				for (int j = 0; j < sizeY; j++) {
					if (i < matrix.length && j < matrix[i].length) {
						// i is the x column, and j is flipped so that j = 0 is the bottom pixel
						// row. A value equal to zmin maps to 0 and zmax to 1. Cells beyond a short
						// row stay white.
						img.setRGB(i, sizeY - j - 1, ColorSpectrum.getColor((matrix[i][j] - zmin) / (zmax - zmin)));
					}
				}
			}

			AffineTransform transform = new AffineTransform();
			// Example: a 10x10 image on a 400x300 canvas is scaled by 40 horizontally and 30
			// vertically.
			transform.scale((double) getWidth() / sizeX, (double) getHeight() / sizeY);
			AffineTransformOp op = new AffineTransformOp(transform, AffineTransformOp.TYPE_BICUBIC);
			bufferImage = op.createCompatibleDestImage(img, img.getColorModel());
			op.filter(img, bufferImage);
			img.flush();
		} else {
			// Without data, a transparent canvas-sized image still gives paintGrid something to
			// draw on.
			bufferImage = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_ARGB);
		}
		System.gc();
	}

	private void paintGrid() {
		Graphics2D g = (Graphics2D) bufferImage.getGraphics();

		double[] xticks = xAxis.getTicks();
		double[] yticks = yAxis.getTicks();

		Stroke orig = g.getStroke();

		g.setStroke(PlotArea.GRID_STROKE);
		g.setColor(Color.LIGHT_GRAY);
		for (double tick : xticks) {
			// Ticks at or below the minimum are skipped, so no line is drawn on the left edge.
			if (tick > minX) {
				int x = (int) Math.round((tick - minX) / (maxX - minX) * (getWidth() - 1));
				g.drawLine(x, 0, x, getHeight());
			}
		}

		for (double tick : yticks) {
			if (tick > minY) {
				// The vertical position is flipped in the same way as the vertical axis, with minY
				// at the bottom row.
				int y = getHeight() - (int) Math.round((tick - minY) / (maxY - minY) * (getHeight() - 1)) - 1;
				g.drawLine(0, y, getWidth(), y);
			}
		}

		g.setStroke(orig);
	}

	@Override
	public void paint(Graphics g) {
		// paintMatrix replaces bufferImage first, and the grid is then drawn onto the new image
		// before it is copied to the screen.
		paintMatrix();
		paintGrid();
		g.drawImage(bufferImage, 0, 0, this);
	}
}
