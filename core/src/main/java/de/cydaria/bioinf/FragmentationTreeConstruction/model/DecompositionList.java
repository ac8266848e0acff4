/*
 * Wraps the decompositions of one peak and regroups their candidate formulas by ionization.
 */
package de.cydaria.bioinf.FragmentationTreeConstruction.model;

import de.cydaria.bioinf.ChemistryBase.chem.Ionization;
import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The decompositions of a peak, e.g. the candidate formulas of the parent peak.
 */
public class DecompositionList {
    private final List<Decomposition> decompositions;

    public DecompositionList(List<Decomposition> decompositions) {
        // The list is stored as given, not copied, so later changes by its owner show through the
        // read-only view that getDecompositions returns.
        this.decompositions = decompositions;
    }

    public List<Decomposition> getDecompositions() {
        return Collections.unmodifiableList(decompositions);
    }

    public Map<Ionization, List<MolecularFormula>> getFormulasPerIonMode() {
        final Map<Ionization, List<MolecularFormula>> map = new LinkedHashMap<>();
        // Ions keep the order of their first decomposition, formulas keep list order and
        // duplicates stay; an empty list gives an empty map.
        for (Decomposition d : decompositions) map.computeIfAbsent(d.getIon(), k -> new ArrayList<>()).add(d.getCandidate());
        return map;
    }
}
