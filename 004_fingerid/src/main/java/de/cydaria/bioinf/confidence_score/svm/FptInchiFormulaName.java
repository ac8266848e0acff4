package de.cydaria.bioinf.confidence_score.svm;

import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.fp.ProbabilityFingerprint;

/**
 * A query for confidence training: its predicted fingerprint, the InChI key of its structure, its
 * formula and its name (of its spectrum and tree files).
 */
public class FptInchiFormulaName {

    private final ProbabilityFingerprint fpt;
    private final String inchikey;
    private final MolecularFormula formula;
    public final String name;

    public FptInchiFormulaName(ProbabilityFingerprint fpt, String inchikey, MolecularFormula formula, String name) {
        this.fpt = fpt;
        this.inchikey = inchikey;
        this.formula = formula;
        this.name = name;
    }

    public ProbabilityFingerprint getFpt() {
        return fpt;
    }

    public String getInchikey() {
        return inchikey;
    }

    public MolecularFormula getFormula() {
        return formula;
    }

    public String getName() {
        return name;
    }
}
