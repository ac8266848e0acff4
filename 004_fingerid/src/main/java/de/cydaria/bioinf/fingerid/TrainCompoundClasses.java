package de.cydaria.bioinf.fingerid;

import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;

/**
 * Feature helpers shared by the compound-class trainers (TrainCompoundClassesLinear and
 * TrainCompoundClassesKernel).
 */
public class TrainCompoundClasses {

    private static final String[] HETEROATOMS = {"N", "O", "P", "S"};
    private static final String[] HALOGENS = {"F", "Cl", "Br", "I"};

    /**
     * the indices of the set bits of a fingerprint that are among the used indices, ascending
     */
    public static short[] transformFingerprintToIntegerArray(int[] usedIndizes, boolean[] fp) {
        final boolean[] used = new boolean[fp.length];
        for (int index : usedIndizes) if (index < fp.length) used[index] = true;
        int n = 0;
        for (int i = 0; i < fp.length; ++i) if (fp[i] && used[i]) ++n;
        final short[] indizes = new short[n];
        for (int i = 0, j = 0; i < fp.length; ++i) if (fp[i] && used[i]) indizes[j++] = (short) i;
        return indizes;
    }

    /**
     * Eight features of the formula, the same number for every formula: the ratios H/C, N/C, O/C,
     * P/C, S/C and halogens/C, the ring double bond equivalent per carbon (at least 0), and the mass
     * in kDa. Ratios take at least one carbon, so C0 formulas give the plain counts. Example: C8H10N4O2
     * gives 1.25, 0.5, 0.25, 0, 0, 0, 0.75, 0.194.
     */
    public static double[] getAdditionalFingerprintsFor(MolecularFormula formula) {
        final double carbons = Math.max(1, formula.numberOfCarbons());
        final double[] features = new double[8];
        features[0] = formula.numberOfHydrogens() / carbons;
        for (int i = 0; i < HETEROATOMS.length; ++i) features[1 + i] = formula.numberOf(HETEROATOMS[i]) / carbons;
        int halogens = 0;
        for (String halogen : HALOGENS) halogens += formula.numberOf(halogen);
        features[5] = halogens / carbons;
        features[6] = Math.max(0d, formula.rdbe()) / carbons;
        features[7] = formula.getMass() / 1000d;
        return features;
    }
}
