/*
 * Stand-in for the SPLASH spectral hash library (edu.ucdavis.fiehnlab.spectra.hash.core), which no
 * public registry serves. Written from the callers in this project.
 */
package edu.ucdavis.fiehnlab.spectra.hash.core.types;

import edu.ucdavis.fiehnlab.spectra.hash.core.Spectrum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of ions of one spectrum type.
 */
public class SpectrumImpl implements Spectrum {
    private final List<Ion> ions;
    private final SpectraType type;

    public SpectrumImpl(List<Ion> ions, SpectraType type) {
        this.ions = Collections.unmodifiableList(new ArrayList<>(ions));
        this.type = type;
    }

    @Override
    public List<Ion> getIons() {
        return ions;
    }

    @Override
    public SpectraType getType() {
        return type;
    }
}
