/*
 * Builds a copy sorted by ascending m/z in arrays of its own, so the caller's arrays or source
 * spectrum are not shared, and equality compares those sorted contents.
 */
package de.cydaria.bioinf.ChemistryBase.ms.utils;

import de.cydaria.bioinf.ChemistryBase.ms.Peak;
import de.cydaria.bioinf.ChemistryBase.ms.Spectrum;

import java.util.Arrays;

/**
 * Immutable copy of a spectrum, its peaks sorted by ascending m/z.
 */
public class SimpleSpectrum extends ArrayWrapperSpectrum {

    public SimpleSpectrum(double[] masses, double[] intensities) {
        // The superclass checks that the new arrays, sized like the inputs, have equal lengths
        // before any sorting.
        super(new double[masses.length], new double[intensities.length]);
        // Sorting an index permutation keeps each intensity with its mass; masses {300, 100, 200}
        // give order {1, 2, 0}. The object sort is stable, so equal masses keep input order.
        final Integer[] order = new Integer[masses.length];
        for (int i = 0; i < order.length; ++i) order[i] = i;
        Arrays.sort(order, (a, b) -> Double.compare(masses[a], masses[b]));
        for (int i = 0; i < order.length; ++i) {
            this.masses[i] = masses[order[i]];
            this.intensities[i] = intensities[order[i]];
        }
    }

    public SimpleSpectrum(Spectrum<? extends Peak> spectrum) {
        this(massesOf(spectrum), intensitiesOf(spectrum));
    }

    /**
     * Copies values in the spectrum's own index order into fresh arrays.
     */
    static double[] massesOf(Spectrum<?> spectrum) {
        final double[] xs = new double[spectrum.size()];
        for (int i = 0; i < xs.length; ++i) xs[i] = spectrum.getMzAt(i);
        return xs;
    }

    static double[] intensitiesOf(Spectrum<?> spectrum) {
        final double[] xs = new double[spectrum.size()];
        for (int i = 0; i < xs.length; ++i) xs[i] = spectrum.getIntensityAt(i);
        return xs;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SimpleSpectrum)) return false;
        final SimpleSpectrum that = (SimpleSpectrum) o;
        return Arrays.equals(masses, that.masses) && Arrays.equals(intensities, that.intensities);
    }

    @Override
    public int hashCode() {
        return 31 * Arrays.hashCode(masses) + Arrays.hashCode(intensities);
    }
}
