package de.cydaria.bioinf.fingerid.utils;

import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;

import gnu.trove.map.hash.TObjectDoubleHashMap;

import java.util.Collection;

/**
 * A weight per molecular formula; formulas without a weight weigh 0.
 */
public class FormulaWeighter {
    private final TObjectDoubleHashMap<MolecularFormula> weights = new TObjectDoubleHashMap<>();

    /**
     * adds 1 to the weight of the formula
     */
    public void increment(MolecularFormula formula) {
        weights.adjustOrPutValue(formula, 1d, 1d);
    }

    public void set(MolecularFormula formula, double weight) {
        weights.put(formula, weight);
    }

    public double get(MolecularFormula formula) {
        return weights.get(formula);
    }

    /**
     * the formulas that have a weight
     */
    public Collection<MolecularFormula> getFormulas() {
        return weights.keySet();
    }
}
