/*
 * Draws each peak of a peak-shape spectrum as its own polyline through that peak's mass and
 * intensity arrays, with no line joining neighbouring peaks.
 */
package de.cydaria.bioinf.polymer.graph.components.trace;

import de.cydaria.bioinf.polymer.PeakShapeSpectrum;

import java.awt.Color;
import java.awt.Graphics;

public class PeakShapeSpectrumTrace extends SpectrumTrace<PeakShapeSpectrum> {

    public PeakShapeSpectrumTrace(PeakShapeSpectrum spectrum, Color color, String label) {
        super(spectrum, color, label);
    }

    @Override
    public double getMinX() {
        // The x extent runs from the first mass of the first peak to the last mass of the last
        // peak, so peaks and their masses are taken as sorted ascending.
        return spectrum.getPeakMasses(0)[0];
    }

    @Override
    public double getMaxX() {
        double[] masses = spectrum.getPeakMasses(spectrum.size() - 1);
        return masses[masses.length - 1];
    }

    @Override
    protected void paintSpectrum(Graphics g, int from, int to) {
        for(int i = from; i < to; i++) {
            double[] masses = spectrum.getPeakMasses(i);
            double[] ints = spectrum.getPeakIntensities(i);

            int xLast = plotArea.translateX(masses[0]);
            int yLast = plotArea.translateY(ints[0]);
            // A peak with a single point draws no segment.
            for(int j = 1; j < masses.length; j++) {
                int x = plotArea.translateX(masses[j]);
                int y = plotArea.translateY(ints[j]);
                g.drawLine(xLast, yLast, x, y);

                xLast = x;
                yLast = y;
            }
        }
    }
}
