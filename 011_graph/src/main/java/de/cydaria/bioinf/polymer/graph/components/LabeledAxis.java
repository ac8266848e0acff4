/*
 * A horizontal axis whose ticks are caller-supplied text labels at equal spacing instead of
 * computed numeric values. When no labels are set, it draws only the axis line and title.
 */
package de.cydaria.bioinf.polymer.graph.components;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;

public class LabeledAxis extends Axis {
	protected String[] tickLabels;

	public LabeledAxis(Rectangle bounds, String label) {
		// With range 0..1 and one requested tick, the spacing in setRange becomes infinite and no
		// numeric ticks are stored. The overridden paintTicks does not use them.
		super(bounds, 0, 1, 1, Axis.Orientation.HORIZONTAL, label);
	}

	public void setTickLabels(String[] tickLabels) {
		this.tickLabels = tickLabels;
	}

	public void clearTickLabels() {
		this.tickLabels = null;
	}

	@Override
	protected void paintTicks(Graphics2D g) {
		g.setColor(Color.BLACK);
		if (tickLabels != null && tickLabels.length > 0) {
			// n labels divide the width into n+1 equal slots using integer division. For example,
			// width 500 with 4 labels puts ticks at 100, 200, 300 and 400.
			final int width = getWidth() / (tickLabels.length + 1);

			double lastLabel = -1;
			for (int i = 0; i < tickLabels.length; i++) {
				final int position = (i + 1) * width;
				g.drawLine(position, 0, position, 5);

				TextLayout layout = new TextLayout(tickLabels[i], FONT_TICKS, g.getFontRenderContext());
				Rectangle2D bounds = layout.getBounds();
				double x = Math.min(Math.max(position - 0.5 * bounds.getWidth(), 0), getWidth() - bounds.getWidth() - 1);
				double y = Math.min(bounds.getHeight() + 6, getHeight());
				if (x > lastLabel) {
					layout.draw(g, (float) x, (float) y);
					lastLabel = x + bounds.getWidth();
				}
			}
		}
	}
}
