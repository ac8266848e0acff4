package de.cydaria.bioinf.fingerid.utils;

import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;

import java.util.Collection;
import java.util.HashMap;

/**
 * A weight per molecular formula.
 */
public class FormulaWeighter {

    private final HashMap<MolecularFormula, Double> weights = new HashMap<>();

    /**
     * adds 1 to the weight of the formula
     */
    public void increment(MolecularFormula formula) {
        weights.merge(formula, 1d, Double::sum);
    }

    public void set(MolecularFormula formula, double weight) {
        weights.put(formula, weight);
    }

    /**
     * the weight of the formula, 0 if it has none
     */
    public double get(MolecularFormula formula) {
        return weights.getOrDefault(formula, 0d);
    }

    public Collection<MolecularFormula> getFormulas() {
        return weights.keySet();
    }
}
