/*
 * Paints through a copy of the Graphics, disposed after, so the gradient paint set here does not
 * stay on the Graphics the component uses next; the one-pixel bottom inset leaves room for the
 * line.
 */
package de.cydaria.bioinf.commons.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;

/**
 * A one-pixel line under the component that fades from the shadow colour to the background.
 */
public class GradientLineBorder extends AbstractBorder {

    private static final long serialVersionUID = 1L;

    public GradientLineBorder() {
    }

    @Override
    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        Color start = UIManager.getColor("controlShadow");
        if (start == null) {
            start = Color.GRAY;
        }
        Color end = c.getBackground() != null ? c.getBackground() : Color.WHITE;
        Graphics2D g2 = (Graphics2D) g.create();
        // Both points have y 0, so the colour changes only along x: start at the left edge x, end
        // at x + width.
        g2.setPaint(new GradientPaint(x, 0, start, x + width, 0, end));
        g2.fillRect(x, y + height - 1, width, 1);
        g2.dispose();
    }

    @Override
    public Insets getBorderInsets(Component c) {
        return new Insets(0, 0, 1, 0);
    }
}
