package de.cydaria.bioinf.fingerid.utils;

import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;

import java.util.Collection;
import java.util.HashMap;

/**
 * Counts how often molecular formulas occur.
 */
public class FormulaCounter {

    private final HashMap<MolecularFormula, Integer> counts = new HashMap<>();

    public void increment(MolecularFormula formula) {
        counts.merge(formula, 1, Integer::sum);
    }

    /**
     * forgets the formulas counted fewer than minCount times
     */
    public void threshold(int minCount) {
        counts.values().removeIf(c -> c < minCount);
    }

    public Collection<MolecularFormula> getFormulas() {
        return counts.keySet();
    }

    /**
     * the count of the formula, 0 if it was never counted
     */
    public int get(MolecularFormula formula) {
        return counts.getOrDefault(formula, 0);
    }
}
