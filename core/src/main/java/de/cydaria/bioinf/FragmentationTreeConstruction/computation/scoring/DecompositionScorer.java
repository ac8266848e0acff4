package de.cydaria.bioinf.FragmentationTreeConstruction.computation.scoring;

import de.cydaria.bioinf.ChemistryBase.chem.Ionization;
import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.FragmentationTreeConstruction.model.ProcessedInput;
import de.cydaria.bioinf.FragmentationTreeConstruction.model.ProcessedPeak;

/**
 * Scores a formula explaining a peak (a fragment, or the precursor's candidate formula).
 */
public interface DecompositionScorer {

    double score(MolecularFormula formula, Ionization ion, ProcessedPeak peak, ProcessedInput input);
}
