package de.cydaria.bioinf.FragmentationTreeConstruction.computation.scoring;

import de.cydaria.bioinf.FragmentationTreeConstruction.model.ProcessedInput;
import de.cydaria.bioinf.FragmentationTreeConstruction.model.ProcessedPeak;

/**
 * Scores a peak; every fragment explaining the peak gets the score.
 */
public interface PeakScorer {

    double score(ProcessedPeak peak, ProcessedInput input);
}
