/*
 * Stand-in for the SPLASH spectral hash library (edu.ucdavis.fiehnlab.spectra.hash.core), which no
 * public registry serves. Written from the callers in this project and the published description
 * of the SPLASH hash.
 */
package edu.ucdavis.fiehnlab.spectra.hash.core;

import edu.ucdavis.fiehnlab.spectra.hash.core.types.Ion;
import edu.ucdavis.fiehnlab.spectra.hash.core.types.SpectraType;

import java.util.List;

/**
 * A spectrum that can be hashed: its ions and its kind.
 */
public interface Spectrum {
    List<Ion> getIons();

    SpectraType getType();
}
