/*
 * Stand-in for the SPLASH spectral hash library (edu.ucdavis.fiehnlab.spectra.hash.core), which no
 * public registry serves. Written from the callers in this project.
 */
package edu.ucdavis.fiehnlab.spectra.hash.core.types;

/**
 * One peak: m/z and intensity.
 */
public class Ion {
    private final double mass;
    private final double intensity;

    public Ion(double mass, double intensity) {
        this.mass = mass;
        this.intensity = intensity;
    }

    public double getMass() {
        return mass;
    }

    public double getIntensity() {
        return intensity;
    }

    @Override
    public String toString() {
        return mass + ":" + intensity;
    }
}
