/*
 * Stand-in for the ProteomeCommons IO library (org.proteomecommons.io), which no registry
 * serves: only the members 014_sirius calls, written from its callers.
 */
package org.proteomecommons.io;

/** Reads one peak list from its source. */
public interface PeakListReader {
    PeakList getPeakList() throws CheckedIOException;
}
