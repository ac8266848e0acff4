/*
 * Holds a fixed set of common neutral fragment formulas, each worth 0.5, and returns that bonus
 * when a decomposition's formula equals one of them, otherwise 0.
 */
package de.cydaria.bioinf.FragmentationTreeConstruction.computation.scoring;

import de.cydaria.bioinf.ChemistryBase.chem.Ionization;
import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.FragmentationTreeConstruction.model.ProcessedInput;
import de.cydaria.bioinf.FragmentationTreeConstruction.model.ProcessedPeak;

import java.util.HashMap;
import java.util.Map;

/**
 * A bonus for fragments that small molecules often show (aromatic rings and their usual
 * neighbours), as neutral formulas of the measured fragment.
 */
public class CommonFragmentsScore implements DecompositionScorer {
    private static final String[] COMMON = {"C6H6", "C7H6", "C6H6O", "C6H7N", "C7H8", "C5H5N", "C4H4N2"};
    private final Map<MolecularFormula, Double> commonFragments = new HashMap<>();

    public CommonFragmentsScore() {
        for (String f : COMMON) commonFragments.put(MolecularFormula.parse(f), 0.5);
    }

    /**
     * Returns the live map rather than a copy, so changes made through it alter later scores.
     */
    public Map<MolecularFormula, Double> getCommonFragments() {
        return commonFragments;
    }

    @Override
    public double score(MolecularFormula formula, Ionization ion, ProcessedPeak peak, ProcessedInput input) {
        // Ion, peak and input are not read; matching relies only on formula equality.
        return commonFragments.getOrDefault(formula, 0d);
    }
}
