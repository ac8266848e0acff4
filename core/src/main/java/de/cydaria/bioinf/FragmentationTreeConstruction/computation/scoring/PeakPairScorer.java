package de.cydaria.bioinf.FragmentationTreeConstruction.computation.scoring;

import de.cydaria.bioinf.FragmentationTreeConstruction.model.ProcessedInput;
import de.cydaria.bioinf.FragmentationTreeConstruction.model.ProcessedPeak;

/**
 * Scores that a peak is a fragment of a heavier peak; every loss between fragments of the two
 * peaks gets the score.
 */
public interface PeakPairScorer {

    double score(ProcessedPeak parent, ProcessedPeak child, ProcessedInput input);
}
