/*
 * Stand-in for the ProteomeCommons IO library (org.proteomecommons.io), which no registry
 * serves: only the members 014_sirius calls, written from its callers.
 */
package org.proteomecommons.io;

/** A list of peaks as read from a file. */
public interface PeakList {
    Peak[] getPeaks();
}
