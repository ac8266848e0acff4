/*
 * Stand-in for the SPLASH spectral hash library (edu.ucdavis.fiehnlab.spectra.hash.core), which no
 * public registry serves. Written from the callers in this project and the published description
 * of the SPLASH hash.
 */
package edu.ucdavis.fiehnlab.spectra.hash.core;

/**
 * Hands out the current SPLASH version.
 */
public final class SplashFactory {
    private SplashFactory() {
    }

    public static Splash create() {
        return new SplashVersion1();
    }
}
