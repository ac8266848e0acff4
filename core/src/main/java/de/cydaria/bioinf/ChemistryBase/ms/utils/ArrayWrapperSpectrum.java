/*
 * Shows two parallel arrays as a spectrum, index i pairing masses[i] with intensities[i]; the
 * arrays are kept as given, so later writes to them show through.
 */
package de.cydaria.bioinf.ChemistryBase.ms.utils;

import de.cydaria.bioinf.ChemistryBase.ms.Peak;

/**
 * A spectrum view on two given arrays (m/z, intensity) without copying them.
 */
public class ArrayWrapperSpectrum extends AbstractSpectrum<Peak> {
    protected final double[] masses;
    protected final double[] intensities;

    public ArrayWrapperSpectrum(double[] masses, double[] intensities) {
        // Equal lengths keep every index valid in both arrays, since size() reads only masses.
        if (masses.length != intensities.length)
            throw new IllegalArgumentException("size of masses and intensities differ: " + masses.length + " vs " + intensities.length);
        this.masses = masses;
        this.intensities = intensities;
    }

    @Override
    public double getMzAt(int index) {
        return masses[index];
    }

    @Override
    public double getIntensityAt(int index) {
        return intensities[index];
    }

    @Override
    public Peak getPeakAt(int index) {
        return new Peak(masses[index], intensities[index]);
    }

    @Override
    public int size() {
        return masses.length;
    }
}
