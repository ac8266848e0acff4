package de.cydaria.bioinf.ChemistryBase.ms;

/**
 * A spectrum whose peaks can be added, changed and removed.
 */
public interface MutableSpectrum<T extends Peak> extends Spectrum<T> {

    void addPeak(T peak);

    void addPeak(double mz, double intensity);

    void setPeakAt(int index, T peak);

    void setMzAt(int index, double mass);

    void setIntensityAt(int index, double intensity);

    Peak removePeakAt(int index);

    void swap(int index1, int index2);
}
