/*
 * Public-field description of one MS query, holding a parent mass, ionization names, a ppm
 * tolerance, an optional formula, an element restriction and spectra.
 */
package de.cydaria.bioinf.fingeriddb;

import java.util.ArrayList;
import java.util.List;

public class MsInput {

    public double parentMass;
    public String[] ionizations;
    public double maxPPM;
    /**
     * Starts as an empty list so that readMsInput can append spectra directly.
     */
    public List<FingerSpectrum> spectra = new ArrayList<>();
    public String molecularFormula;
    public ElementRestriction allowedElements;

}
