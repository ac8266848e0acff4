package de.cydaria.bioinf.FragmentationTreeConstruction.model;

import de.cydaria.bioinf.ChemistryBase.algorithm.Scored;
import de.cydaria.bioinf.ChemistryBase.chem.Ionization;
import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;

/**
 * A formula explaining a peak (the measured neutral molecule), with its ionization and the score
 * of the decomposition scorers.
 */
public class Decomposition extends Scored<MolecularFormula> {
    private final Ionization ion;

    public Decomposition(MolecularFormula formula, Ionization ion, double score) {
        super(formula, score);
        this.ion = ion;
    }

    public Ionization getIon() {
        return ion;
    }
}
