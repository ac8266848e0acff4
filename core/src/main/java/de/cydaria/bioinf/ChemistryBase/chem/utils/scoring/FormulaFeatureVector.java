package de.cydaria.bioinf.ChemistryBase.chem.utils.scoring;

import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;

/**
 * Numeric features of a molecular formula that tell how plausible it is as the formula of a
 * (biological) compound: mass, RDBE and the element ratios to carbon.
 */
public class FormulaFeatureVector {

    // elements whose ratio to carbon is a feature, with the largest ratio common in compounds
    // of natural origin (H/C in 0.2..3.1, heteroatoms below these ratios)
    static final String[] HETERO = {"N", "O", "P", "S", "F", "Cl", "Br", "I", "B", "Si", "Se"};
    static final double[] COMMON_MAX_RATIO = {1.3, 1.2, 0.3, 0.8, 1.5, 0.8, 0.8, 0.5, 0.2, 0.5, 0.2};
    static final double HC_MIN = 0.2, HC_MAX = 3.1;

    private final MolecularFormula formula;

    public FormulaFeatureVector(MolecularFormula formula) {
        this.formula = formula;
    }

    private double carbons() {
        return Math.max(1, formula.numberOfCarbons());
    }

    /**
     * mass / 1000, RDBE / carbons, H/C, then the ratio of each heteroatom to carbon
     */
    public double[] getAlternativeFeatures() {
        final double c = carbons();
        final double[] f = new double[3 + HETERO.length];
        f[0] = formula.getMass() / 1000d;
        f[1] = formula.rdbe() / c;
        f[2] = formula.numberOfHydrogens() / c;
        for (int i = 0; i < HETERO.length; ++i) f[3 + i] = formula.numberOf(HETERO[i]) / c;
        return f;
    }

    /**
     * for H/C and each heteroatom ratio how usual it is, in [0,1]: 1 within the common range,
     * falling towards 0 the further the ratio lies beyond it
     */
    public double[] distributions() {
        final double[] f = getAlternativeFeatures();
        final double[] d = new double[1 + HETERO.length];
        final double hc = f[2];
        d[0] = hc < HC_MIN ? hc / HC_MIN : (hc > HC_MAX ? HC_MAX / hc : 1d);
        for (int i = 0; i < HETERO.length; ++i) {
            final double r = f[3 + i];
            d[1 + i] = r <= COMMON_MAX_RATIO[i] ? 1d : COMMON_MAX_RATIO[i] / r;
        }
        return d;
    }
}
