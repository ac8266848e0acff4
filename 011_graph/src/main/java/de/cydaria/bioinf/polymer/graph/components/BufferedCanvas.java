/*
 * An AWT canvas with double buffering: paint clears an off-screen image, lets the subclass draw
 * into it through paintBuffer, and then copies the image to the screen. The image is reallocated
 * only when the painted size changes. update is overridden to call paint directly instead of
 * clearing the component first.
 */
package de.cydaria.bioinf.polymer.graph.components;

import java.awt.Canvas;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;

public abstract class BufferedCanvas extends Canvas {
	private class PaintBuffer {
		private Canvas parent;
		private int bufferWidth;
		private int bufferHeigth;
		private Image bufferImage;
		private Graphics2D bufferGraphics;

		private PaintBuffer(Canvas parent) {
			this.parent = parent;
			this.bufferHeigth = parent.getHeight();
			this.bufferWidth = parent.getWidth();
		}

		public void reset(int width, int height) {
			// The image is rebuilt only when it is missing or the size differs; otherwise the same
			// image is reused. In both cases it is filled with the background colour so nothing
			// from the previous frame remains.
			if (bufferImage == null || bufferGraphics == null || bufferWidth != width || bufferHeigth != height) {
				bufferWidth = width;
				bufferHeigth = height;
				reset0();
			}
			bufferGraphics.setColor(parent.getBackground());
			bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeigth);
		}

		private void reset0() {
			if (bufferGraphics != null) {
				bufferGraphics.dispose();
				bufferGraphics = null;
			}
			if (bufferImage != null) {
				bufferImage.flush();
				bufferImage = null;
			}
			System.gc();
			System.gc();
			bufferImage = createImage(bufferWidth, bufferHeigth);
			bufferGraphics = (Graphics2D) bufferImage.getGraphics();
		}

		public void paint(Graphics g) {
			// Clipping to the buffer size keeps the copy inside the area that was painted.
			g.clipRect(0, 0, bufferWidth, bufferHeigth);
			g.drawImage(bufferImage, 0, 0, parent);
		}

		public Graphics2D getBufferGraphics() {
			return bufferGraphics;
		}
	}

	private PaintBuffer paintBuffer;

	public BufferedCanvas(Rectangle bounds) {
		setBounds(bounds);
		this.paintBuffer = new PaintBuffer(this);
	}

	public void paint(Graphics g) {
		// Setting the clip to the whole component makes the buffer cover the full canvas, whatever
		// region AWT asked to repaint.
		g.setClip(0, 0, getWidth(), getHeight());
		Rectangle clip = g.getClipBounds();

		// If the canvas itself has zero width or height, the fallback is also empty and nothing is
		// painted.
		if (clip.width <= 0 || clip.height <= 0) {
			clip = new Rectangle(0, 0, getWidth(), getHeight());
		}

		if (clip.width > 0 && clip.height > 0) {
			paintBuffer.reset(clip.width, clip.height);
			Graphics2D g2d = paintBuffer.getBufferGraphics();
			paintBuffer(g2d, clip);
			paintBuffer.paint(g);
		}
	}

	public void update(Graphics g) {
		paint(g);
	}

	public abstract void paintBuffer(Graphics2D g, Rectangle clip);
}
