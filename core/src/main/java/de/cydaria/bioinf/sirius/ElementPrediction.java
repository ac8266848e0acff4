package de.cydaria.bioinf.sirius;

import de.cydaria.bioinf.ChemistryBase.chem.FormulaConstraints;
import de.cydaria.bioinf.ChemistryBase.chem.PeriodicTable;
import de.cydaria.bioinf.ChemistryBase.ms.utils.SimpleSpectrum;

/**
 * Predicts from the isotope pattern of the precursor which elements its formula may contain: the
 * default constraints, plus chlorine when the M+2 peak is at least a quarter of the monoisotopic
 * one and bromine when it is about as high (chlorine and bromine have heavy isotopes two Dalton
 * up that no other common element shows so strongly).
 */
public class ElementPrediction {
    private final FormulaConstraints defaultConstraints;

    public ElementPrediction(FormulaConstraints defaultConstraints) {
        this.defaultConstraints = defaultConstraints;
    }

    /**
     * the constraints, or null without a pattern of at least two peaks
     */
    public FormulaConstraints predictConstraints(SimpleSpectrum pattern) {
        if (pattern == null || pattern.size() < 2) return null;
        final double mPlus2 = pattern.size() > 2 ? pattern.getIntensityAt(2) / pattern.getIntensityAt(0) : 0d;
        final PeriodicTable table = PeriodicTable.getInstance();
        FormulaConstraints constraints = new FormulaConstraints(defaultConstraints);
        if (mPlus2 >= 0.25) constraints = constraints.getExtendedConstraints(table.getByName("Cl"));
        if (mPlus2 >= 0.8) constraints = constraints.getExtendedConstraints(table.getByName("Br"));
        return constraints;
    }
}
