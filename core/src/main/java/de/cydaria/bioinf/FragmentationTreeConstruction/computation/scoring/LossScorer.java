/*
 * One method maps a loss and its processed input to a double score for loss scorers to implement.
 */
package de.cydaria.bioinf.FragmentationTreeConstruction.computation.scoring;

import de.cydaria.bioinf.ChemistryBase.ms.ft.Loss;
import de.cydaria.bioinf.FragmentationTreeConstruction.model.ProcessedInput;

/**
 * Scores a loss between two fragments.
 */
public interface LossScorer {

    double score(Loss loss, ProcessedInput input);
}
