/*
 * Stand-in for the ProteomeCommons IO library (org.proteomecommons.io), which no registry
 * serves: only the members 014_sirius calls, written from its callers.
 */
package org.proteomecommons.io;

/** One peak of a peak list: m/z and intensity. */
public interface Peak {
    double getMassOverCharge();

    double getIntensity();
}
