/*
 * Keeps peaks in two parallel arrays that can be longer than the part in use; size marks the valid
 * prefix, every accessor checks against size rather than the array length, and adding grows both
 * arrays together.
 */
package de.cydaria.bioinf.ChemistryBase.ms.utils;

import de.cydaria.bioinf.ChemistryBase.ms.MutableSpectrum;
import de.cydaria.bioinf.ChemistryBase.ms.Peak;
import de.cydaria.bioinf.ChemistryBase.ms.Spectrum;

import java.util.Arrays;

/**
 * A growable spectrum; peaks keep the order in which they were added.
 */
public class SimpleMutableSpectrum extends AbstractSpectrum<Peak> implements MutableSpectrum<Peak> {
    protected double[] masses;
    protected double[] intensities;
    protected int size;

    public SimpleMutableSpectrum() {
        this(16);
    }

    public SimpleMutableSpectrum(int capacity) {
        // A capacity of 0 or less still gives arrays of length 1.
        this.masses = new double[Math.max(capacity, 1)];
        this.intensities = new double[masses.length];
        this.size = 0;
    }

    public SimpleMutableSpectrum(Spectrum<? extends Peak> spectrum) {
        // The copy keeps the source's order and is full, so the next add grows it.
        this.masses = SimpleSpectrum.massesOf(spectrum);
        this.intensities = SimpleSpectrum.intensitiesOf(spectrum);
        this.size = masses.length;
    }

    @Override
    public double getMzAt(int index) {
        checkIndex(index);
        return masses[index];
    }

    @Override
    public double getIntensityAt(int index) {
        checkIndex(index);
        return intensities[index];
    }

    @Override
    public Peak getPeakAt(int index) {
        checkIndex(index);
        return new Peak(masses[index], intensities[index]);
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public void addPeak(Peak peak) {
        addPeak(peak.getMass(), peak.getIntensity());
    }

    @Override
    public void addPeak(double mz, double intensity) {
        if (size == masses.length) {
            // Doubling keeps adds cheap on average; from a length of 1 it grows to 4, then 8, then
            // 16.
            final int capacity = Math.max(4, masses.length * 2);
            masses = Arrays.copyOf(masses, capacity);
            intensities = Arrays.copyOf(intensities, capacity);
        }
        masses[size] = mz;
        intensities[size] = intensity;
        ++size;
    }

    @Override
    public void setPeakAt(int index, Peak peak) {
        checkIndex(index);
        masses[index] = peak.getMass();
        intensities[index] = peak.getIntensity();
    }

    @Override
    public void setMzAt(int index, double mass) {
        checkIndex(index);
        masses[index] = mass;
    }

    @Override
    public void setIntensityAt(int index, double intensity) {
        checkIndex(index);
        intensities[index] = intensity;
    }

    @Override
    public Peak removePeakAt(int index) {
        // getPeakAt checks the index before anything moves; removing index 2 of 5 peaks shifts the
        // 2 peaks at 3 and 4 one slot left, and the leftover value past the new size lies outside
        // the checked range.
        final Peak removed = getPeakAt(index);
        System.arraycopy(masses, index + 1, masses, index, size - index - 1);
        System.arraycopy(intensities, index + 1, intensities, index, size - index - 1);
        --size;
        return removed;
    }

    @Override
    public void swap(int index1, int index2) {
        checkIndex(index1);
        checkIndex(index2);
        // Both values of index1 are saved before they are overwritten; swapping an index with
        // itself leaves it unchanged.
        final double m = masses[index1], in = intensities[index1];
        masses[index1] = masses[index2];
        intensities[index1] = intensities[index2];
        masses[index2] = m;
        intensities[index2] = in;
    }

    private void checkIndex(int index) {
        if (index < 0 || index >= size) throw new IndexOutOfBoundsException(index + " of " + size + " peaks");
    }
}
