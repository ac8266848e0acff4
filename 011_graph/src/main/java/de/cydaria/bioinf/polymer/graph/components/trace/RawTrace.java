/*
 * Draws a raw spectrum as one connected polyline through consecutive m/z and intensity points in
 * the given index range.
 */
package de.cydaria.bioinf.polymer.graph.components.trace;

import de.cydaria.bioinf.polymer.Spectrum;

import java.awt.Color;
import java.awt.Graphics;

public class RawTrace extends SpectrumTrace<Spectrum> {

    public RawTrace(Spectrum spectrum, Color color, String label) {
        super(spectrum, color, label);
    }

    @Override
    protected void paintSpectrum(Graphics g, int from, int to) {
        // The point at from only seeds the first segment; a range holding fewer than two points
        // draws nothing.
        int xLast = plotArea.translateX(spectrum.getMz(from));
        int yLast = plotArea.translateY(spectrum.getIntensity(from));
        for(int i = from+1; i < to; i++) {
            int x = plotArea.translateX(spectrum.getMz(i));
            int y = plotArea.translateY(spectrum.getIntensity(i));
            g.drawLine(xLast, yLast, x, y);

            xLast = x;
            yLast = y;
        }
    }

}
