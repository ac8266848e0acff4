/*
 * Base for spectrum traces: the x extent is the first and last m/z, and the clip is turned into an
 * index range that subclasses paint.
 */
package de.cydaria.bioinf.polymer.graph.components.trace;

import de.cydaria.bioinf.polymer.Spectrum;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

public abstract class SpectrumTrace<T extends Spectrum> extends Trace {

    protected T spectrum;

    protected SpectrumTrace(T spectrum, Color color, String label) {
        super(color, label);
        this.spectrum = spectrum;
    }

    @Override
    public double getMinX() {
        return spectrum.getMz(0);
    }

    @Override
    public double getMaxX() {
        return spectrum.getMz(spectrum.size() - 1);
    }

    @Override
    protected void paintTrace(Graphics g, Rectangle clip) {
        g.setColor(color);

        // One extra point is taken beyond each edge so that segments crossing the clip border are
        // drawn; to is exclusive, hence +2. Nearest indices 10 and 20 give from 9 and to 22.
        int from = Math.max(spectrum.findNearestIndex(plotArea.translateX(clip.x)) - 1, 0);
        int to = Math.min(spectrum.findNearestIndex(plotArea.translateX(clip.x + clip.width)) + 2, spectrum.size());

        paintSpectrum(g, from, to);
    }

    protected abstract void paintSpectrum(Graphics g, int from, int to);
}
