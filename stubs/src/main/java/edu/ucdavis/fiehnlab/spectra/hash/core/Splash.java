/*
 * Stand-in for the SPLASH spectral hash library (edu.ucdavis.fiehnlab.spectra.hash.core), which no
 * public registry serves. Written from the callers in this project and the published description
 * of the SPLASH hash.
 */
package edu.ucdavis.fiehnlab.spectra.hash.core;

/**
 * Computes the spectral hash of a spectrum.
 */
public interface Splash {
    String splashIt(Spectrum spectrum);
}
