package de.cydaria.bioinf.ChemistryBase.ms;

import de.cydaria.bioinf.ChemistryBase.chem.FormulaConstraints;

/**
 * Measurement settings of an analysis that can be changed: the allowed mass deviation and the
 * formula constraints. The copy constructor copies both, so changing the copy leaves the given
 * profile (e.g. an analyzer's default profile) as it is.
 */
public class MutableMeasurementProfile {
    private Deviation allowedMassDeviation;
    private FormulaConstraints formulaConstraints;

    public MutableMeasurementProfile() {
    }

    public MutableMeasurementProfile(MutableMeasurementProfile profile) {
        this.allowedMassDeviation = profile.getAllowedMassDeviation();
        this.formulaConstraints = profile.getFormulaConstraints() == null ? null : new FormulaConstraints(profile.getFormulaConstraints());
    }

    public Deviation getAllowedMassDeviation() {
        return allowedMassDeviation;
    }

    public void setAllowedMassDeviation(Deviation allowedMassDeviation) {
        this.allowedMassDeviation = allowedMassDeviation;
    }

    public FormulaConstraints getFormulaConstraints() {
        return formulaConstraints;
    }

    public void setFormulaConstraints(FormulaConstraints formulaConstraints) {
        this.formulaConstraints = formulaConstraints;
    }
}
