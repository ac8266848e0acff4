/*
 * Draws a vertical color bar for the spectrum the plots use, with six value labels from max at the
 * top to min at the bottom. The constructor builds a 100-row bar once; each paint scales it to the
 * component height, adds the frame, ticks and labels, and draws the result offset from the top.
 */
package de.cydaria.bioinf.polymer.graph.components;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;

public class PlotLegend extends Canvas {

    private BufferedImage bufferImage0;
    private BufferedImage bufferImage;
    private int position;
    private double min = 0, max = 1;

    public PlotLegend(Rectangle bounds) {
        setBounds(bounds);
        // 35 pixels wide: the first 6 columns hold the color bar and the rest leaves room for tick
        // labels; row 0 is the top, so value 0 goes at the bottom.
        bufferImage0 = new BufferedImage(35, 100, BufferedImage.TYPE_INT_ARGB);
        double frac = 1d / 100;
        for (int j=0; j < 100; ++j) {
            int rgb = ColorSpectrum.getColor(0.01 * j);
            for (int i=0; i < 6; ++i) bufferImage0.setRGB(i, 100-j-1, rgb);
        }
    }

    public void setRange(double min, double max) {
        this.min = min;
        this.max = max;
    }

    private void paint() {
        AffineTransform transform = new AffineTransform();
		// Only the height is scaled, to three quarters of the component: for height 400 the 100
		// rows become 300.
		transform.scale(1, 0.0075*getHeight());
		AffineTransformOp op = new AffineTransformOp(transform, AffineTransformOp.TYPE_BICUBIC);
		bufferImage = op.createCompatibleDestImage(bufferImage0, bufferImage0.getColorModel());
		op.filter(bufferImage0, bufferImage);

        // A top offset of one eighth, e.g. 50 for height 400, leaves the scaled bar centered
        // vertically.
        position = (int)(0.125*getHeight());

        Graphics2D g = (Graphics2D)bufferImage.getGraphics();
        g.setColor(Color.BLACK);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_GASP);
        g.drawRect(0, 0, 6, bufferImage.getHeight()-1);
        // Six ticks at fifths of the bar; with min 0 and max 1 they read 1, 0.8, 0.6, 0.4, 0.2 and
        // 0.
        double h1 = 0.2d * (bufferImage.getHeight()-1);
        double range = max-min;
        for (int i=0; i < 6; ++i) {
            int pos = (int)(i*h1);
            g.drawLine(6, pos, 10, pos);
            String text = String.format("%.1f", max-(0.2*i)*range);
            if (text.endsWith(".0") || text.endsWith(",0")) text = text.substring(0, text.length()-2);
            TextLayout layout = new TextLayout(text, Axis.FONT_TICKS, g.getFontRenderContext());
            Rectangle2D layoutBounds = layout.getBounds();
            // Centers the label on its tick but keeps it inside the image.
            double y = Math.max( Math.min(bufferImage.getHeight(), pos+0.5*layoutBounds.getHeight()), layoutBounds.getHeight());
            layout.draw(g, 12, (float)y);
        }
    }

    @Override
    public void paint(Graphics g) {
        // Rebuilds the whole image on every paint, so it follows the current size and range.
        paint();
        g.drawImage(bufferImage, 5, position, this);
    }

}
