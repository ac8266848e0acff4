/*
 * Holds a fixed set of formulas, copied at construction so that later changes to the given set do
 * not affect it.
 */
package de.cydaria.bioinf.FragmentationTreeConstruction.model;

import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Experiment annotation: the only (neutral) formulas the precursor may have.
 */
public class Whiteset {
    private final Set<MolecularFormula> formulas;

    public Whiteset(Set<MolecularFormula> formulas) {
        // Duplicates collapse in the copy, and a null argument throws NullPointerException.
        this.formulas = Collections.unmodifiableSet(new HashSet<>(formulas));
    }

    public Set<MolecularFormula> getFormulas() {
        return formulas;
    }
}
