package de.cydaria.bioinf.ChemistryBase.ms;

/**
 * A list of peaks, accessed by index.
 */
public interface Spectrum<T extends Peak> extends Iterable<T> {

    double getMzAt(int index);

    double getIntensityAt(int index);

    T getPeakAt(int index);

    int size();

    default boolean isEmpty() {
        return size() == 0;
    }
}
