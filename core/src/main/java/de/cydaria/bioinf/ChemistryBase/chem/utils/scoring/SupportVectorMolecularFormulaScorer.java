package de.cydaria.bioinf.ChemistryBase.chem.utils.scoring;

import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;

/**
 * A linear prior on formulas: starting from a positive bias, each element ratio that leaves its
 * common range (see {@link FormulaFeatureVector#distributions()}) and a negative RDBE lower the
 * decision value. Positive values mark plausible formulas.
 */
public class SupportVectorMolecularFormulaScorer {

    private static final double BIAS = 1d;
    private static final double RATIO_WEIGHT = 4d;
    private static final double RDBE_WEIGHT = 0.5d;

    public SupportVectorMolecularFormulaScorer() {
    }

    public static double getDecisionValue(MolecularFormula formula) {
        double value = BIAS;
        for (double d : new FormulaFeatureVector(formula).distributions()) value -= RATIO_WEIGHT * (1d - d);
        final double rdbe = formula.rdbe();
        if (rdbe < 0) value += RDBE_WEIGHT * rdbe;
        return value;
    }

    public double score(MolecularFormula formula) {
        return getDecisionValue(formula);
    }
}
