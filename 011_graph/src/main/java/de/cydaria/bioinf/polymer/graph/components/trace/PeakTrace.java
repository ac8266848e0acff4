/*
 * Draws a stick plot, where each point becomes a vertical line from its intensity down to zero
 * intensity.
 */
package de.cydaria.bioinf.polymer.graph.components.trace;

import de.cydaria.bioinf.polymer.Spectrum;

import java.awt.Color;
import java.awt.Graphics;

public class PeakTrace extends SpectrumTrace<Spectrum> {

    public PeakTrace(Spectrum spectrum, Color color, String label) {
        super(spectrum, color, label);
    }

    @Override
    protected void paintSpectrum(Graphics g, int from, int to) {
        // The baseline pixel is the same for every stick, so it is computed once.
        int zero = plotArea.translateY(0.0);
        for(int i = from; i < to; i++) {
            int x = plotArea.translateX(spectrum.getMz(i));
            int y = plotArea.translateY(spectrum.getIntensity(i));
            g.drawLine(x, y, x, zero);
        }
    }
}
