package de.cydaria.bioinf.ChemistryBase.ms.ft;

import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;

/**
 * An edge of a fragmentation graph or tree: the neutral loss from the source fragment to the
 * target fragment, with its weight (score).
 */
public class Loss {
    private final Fragment source, target;
    private final MolecularFormula formula;
    private double weight;

    Loss(Fragment source, Fragment target, MolecularFormula formula, double weight) {
        this.source = source;
        this.target = target;
        this.formula = formula;
        this.weight = weight;
    }

    public Fragment getSource() {
        return source;
    }

    public Fragment getTarget() {
        return target;
    }

    public MolecularFormula getFormula() {
        return formula;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    @Override
    public String toString() {
        return source.getFormula() + " -> " + target.getFormula() + " (-" + formula + ")";
    }
}
