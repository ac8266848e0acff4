/*
 * Stand-in for the SPLASH spectral hash library (edu.ucdavis.fiehnlab.spectra.hash.core), which no
 * public registry serves. Written from the callers in this project.
 */
package edu.ucdavis.fiehnlab.spectra.hash.core.types;

/**
 * Kind of spectrum; its identifier is the digit after "splash" in the hash.
 */
public enum SpectraType {
    MS('1');

    private final char identifier;

    SpectraType(char identifier) {
        this.identifier = identifier;
    }

    public char getIdentifier() {
        return identifier;
    }
}
