/*
 * Draws one horizontal or vertical axis into the off-screen buffer supplied by BufferedCanvas: the
 * axis line, tick marks with numeric labels, and a title. setRange chooses a round tick spacing
 * (1, 2 or 5 times a power of ten) for roughly tickNum ticks and stores only the tick values
 * inside the range. paintTicks maps those values to pixels with the same from/to. Tick labels that
 * would overlap the previously drawn label are skipped.
 */
package de.cydaria.bioinf.polymer.graph.components;

import gnu.trove.list.TDoubleList;
import gnu.trove.list.array.TDoubleArrayList;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

public class Axis extends BufferedCanvas {
	public static enum Orientation {
		HORIZONTAL, VERTICAL;
	}

	protected static final Font FONT_LABEL = new Font("SansSerif", Font.BOLD, 12);

	public static final Font FONT_TICKS = new Font("SansSerif", Font.PLAIN, 10);

	protected double from;
	protected double to;

	protected Orientation orientation;
	protected String label;
	protected Rectangle2D labelBounds;

	protected int tickNum;
	protected TDoubleList ticks = new TDoubleArrayList();
	private int tickDecimals = 1;

	public Axis(Rectangle bounds, double from, double to, int tickNum, Orientation orientation, String label) {
		super(bounds);
		this.tickNum = tickNum;
		setRange(from, to);
		this.orientation = orientation;
		this.label = label;
	}

	public double[] getTicks() {
		return ticks.toArray();
	}

	/**
	 * The value must be positive, since its log10 sets the exponent. Example: 1000 gives exponent
	 * 3 and fraction 1, so 1000. With round set, 111.1 gives fraction 1.111, so 100.
	 */
	protected static double niceNumber(double value, boolean round) {
		double exponent;
		double fraction;
		double niceFraction;

		exponent = Math.floor(Math.log10(value));
		fraction = value / Math.pow(10, exponent);

		if (round) {
			if (fraction < 1.5)
				niceFraction = 1;
			else if (fraction < 3)
				niceFraction = 2;
			else if (fraction < 7)
				niceFraction = 5;
			else
				niceFraction = 10;
		} else {
			if (fraction <= 1)
				niceFraction = 1;
			else if (fraction <= 2)
				niceFraction = 2;
			else if (fraction <= 5)
				niceFraction = 5;
			else
				niceFraction = 10;
		}

		return niceFraction * Math.pow(10, exponent);
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setRange(double from, double to) {
		this.from = from;
		this.to = to;

		double axisWidth = to - from;

		double tick = 0;
		double start = 0, end = 0;

		if (axisWidth > 0) {
			double niceRange = niceNumber(axisWidth, false);
			// Trace for 0..1000 with 10 ticks: niceRange is 1000, and 1000/9 = 111.1 rounds to
			// 100, giving ticks 0, 100, …, 1000. For 0..1 with 5 ticks: 1/4 = 0.25 rounds to 0.2.
			tick = niceNumber(niceRange / (tickNum - 1), true);
			// The decimal count follows the spacing: 0.2 gives 1, 0.05 gives ceil(1.30) = 2, and
			// 100 gives -2, which is raised to 1.
			tickDecimals = Math.max(1, (int) Math.ceil(-Math.log10(tick)));
			start = Math.floor(from / tick) * tick;
			end = Math.ceil(to / tick) * tick;
		}
		ticks.clear();

		// an empty range has no tick spacing and therefore no ticks
		if (tick > 0) {
			double t;
			// Each tick is computed as a multiple of the spacing from start rather than by
			// repeated addition.
			for (int i = 0; (t = i * tick + start) <= end; i++) {
				// Ticks outside the range are dropped. For 3..97 with spacing 10, start is 0 and
				// end is 100, but only 10 to 90 are kept.
				if (from <= t && t <= to) {
					ticks.add(t);
				}
			}
		}

	}

	@Override
	public void paintBuffer(Graphics2D g, Rectangle clip) {
		paintAxis(g);
		paintTicks(g);
		paintLabels(g);
	}

	protected void paintAxis(Graphics2D g) {
		g.setColor(Color.BLACK);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_GASP);

		if (orientation == Orientation.VERTICAL) {
			g.drawLine(getWidth() - 1, 0, getWidth() - 1, getHeight());
		} else {
			g.drawLine(0, 0, getWidth(), 0);
		}
	}

	protected void paintTicks(Graphics2D g) {
		g.setColor(Color.BLACK);
		final double range = to - from;

		if (orientation == Orientation.VERTICAL) {
			double lastLabel = getHeight() + 1;
			for (int i = 0; i < ticks.size(); i++) {
				double tick = ticks.get(i);
				// The value from maps to the bottom row (height - 1), and to maps to row 0.
				int position = getHeight() - (int) Math.round((tick - from) / range * (getHeight() - 1)) - 1;
				g.drawLine(getWidth() - 1, position, getWidth() - 5, position);
				String text = String.format("%." + tickDecimals + "f", tick);
				// String.format uses the default locale, so a comma separator is also handled. A
				// value such as 100.0 is printed as "100".
				if (text.endsWith(".0") || text.endsWith(",0")) {
					text = text.substring(0, text.length() - 2);
				}

				TextLayout layout = new TextLayout(text, FONT_TICKS, g.getFontRenderContext());
				Rectangle2D bounds = layout.getBounds();
				double x = getWidth() - bounds.getWidth() - 7;
				// The baseline is centred on the tick and clamped so the label stays inside the
				// strip.
				double y = Math.max(Math.min(position + 0.5 * bounds.getHeight(), getHeight() - 1), bounds.getHeight() + 1);
				// Ticks ascend from bottom to top, and lastLabel holds the top of the previous
				// drawn label. A label is drawn only if it lies fully above that.
				if (y < lastLabel) {
					layout.draw(g, (float) x, (float) y);
					lastLabel = y - bounds.getHeight();
				}
			}
		} else {
			double lastLabel = -1;
			for (int i = 0; i < ticks.size(); i++) {
				double tick = ticks.get(i);
				int position = (int) Math.round((tick - from) / range * (getWidth() - 1));
				g.drawLine(position, 0, position, 5);
				String text = String.format("%." + tickDecimals + "f", tick);
				if (text.endsWith(".0") || text.endsWith(",0")) {
					text = text.substring(0, text.length() - 2);
				}

				TextLayout layout = new TextLayout(text, FONT_TICKS, g.getFontRenderContext());
				Rectangle2D bounds = layout.getBounds();
				// The label is centred on the tick but clamped to [0, width - labelWidth - 1]. It
				// is drawn only if it starts right of the previous label's right edge.
				double x = Math.min(Math.max(position - 0.5 * bounds.getWidth(), 0), getWidth() - bounds.getWidth() - 1);
				double y = Math.min(bounds.getHeight() + 6, getHeight());
				if (x > lastLabel) {
					layout.draw(g, (float) x, (float) y);
					lastLabel = x + bounds.getWidth();
				}
			}
		}
	}

	protected void paintLabels(Graphics2D g) {
		if (label != null && label.length() > 0) {
			g.setColor(Color.BLACK);
			g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_GASP);

			TextLayout layout = new TextLayout(label, FONT_LABEL, g.getFontRenderContext());
			labelBounds = layout.getBounds();

			// For the vertical title, width and height are swapped in labelBounds. Under the -90°
			// rotation, drawing at (-x, y) lands at device (y, x): the baseline sits at text
			// height + 2 from the left, and the text is centred vertically, reading upward.
			if (orientation == Orientation.VERTICAL) {
				double x = 0.5 * getHeight() + 0.5 * labelBounds.getWidth();
				double y = labelBounds.getHeight() + 2;
				labelBounds = new Rectangle2D.Double(x, y, labelBounds.getHeight(), labelBounds.getWidth());
			} else {
				double x = 0.5 * getWidth() - 0.5 * labelBounds.getWidth();
				// The horizontal title is centred, with its baseline 2 px above the bottom of the
				// strip.
				double y = getHeight() - 2;
				labelBounds = new Rectangle2D.Double(x, y, labelBounds.getWidth(), labelBounds.getHeight());
			}

			if (orientation == Orientation.VERTICAL) {
				AffineTransform orig = g.getTransform();
				g.rotate(-0.5 * Math.PI);
				layout.draw(g, (float)(-labelBounds.getX()), (float)(labelBounds.getY()));
				g.setTransform(orig);
			} else {
				layout.draw(g, (float)(labelBounds.getX()), (float)(labelBounds.getY()));
			}
		}
	}
}
