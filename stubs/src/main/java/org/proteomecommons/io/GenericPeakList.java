/*
 * Stand-in for the ProteomeCommons IO library (org.proteomecommons.io), which no registry
 * serves: only the members 014_sirius calls, written from its callers.
 */
package org.proteomecommons.io;

/** A peak list holding its peaks in an array. */
public class GenericPeakList implements PeakList {
    private Peak[] peaks;

    public GenericPeakList() {
        this(new Peak[0]);
    }

    public GenericPeakList(Peak[] peaks) {
        this.peaks = peaks;
    }

    public Peak[] getPeaks() {
        return peaks;
    }

    public void setPeaks(Peak[] peaks) {
        this.peaks = peaks;
    }
}
