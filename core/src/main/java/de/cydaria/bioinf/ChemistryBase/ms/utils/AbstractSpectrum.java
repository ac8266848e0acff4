/*
 * Gives every subclass an iterator and a one-line-per-peak text form built only from size,
 * getPeakAt, getMzAt and getIntensityAt, so a subclass needs to supply just those accessors.
 */
package de.cydaria.bioinf.ChemistryBase.ms.utils;

import de.cydaria.bioinf.ChemistryBase.ms.Peak;
import de.cydaria.bioinf.ChemistryBase.ms.Spectrum;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iteration and text form shared by the spectrum classes.
 */
public abstract class AbstractSpectrum<T extends Peak> implements Spectrum<T> {

    @Override
    public Iterator<T> iterator() {
        return new Iterator<T>() {
            private int index = 0;

            @Override
            public boolean hasNext() {
                // size() is read again on each call, so peaks added to a mutable spectrum while
                // iterating are still visited.
                return index < size();
            }

            @Override
            public T next() {
                // Throws past the end instead of passing an out-of-range index to the subclass.
                if (!hasNext()) throw new NoSuchElementException();
                return getPeakAt(index++);
            }
        };
    }

    /**
     * One "mz intensity" line per peak.
     */
    @Override
    public String toString() {
        final StringBuilder buf = new StringBuilder();
        for (int i = 0; i < size(); ++i) {
            buf.append(getMzAt(i)).append(' ').append(getIntensityAt(i)).append('\n');
        }
        return buf.toString();
    }
}
