package de.cydaria.bioinf.chemdb;

import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;

/**
 * A formula of the database that explains an ion mass.
 */
public class FormulaCandidate {
    private final MolecularFormula formula;

    public FormulaCandidate(MolecularFormula formula) {
        this.formula = formula;
    }

    public MolecularFormula getFormula() {
        return formula;
    }

    @Override
    public String toString() {
        return formula.toString();
    }
}
