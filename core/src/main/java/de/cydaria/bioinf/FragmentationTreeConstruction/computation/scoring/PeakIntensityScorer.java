package de.cydaria.bioinf.FragmentationTreeConstruction.computation.scoring;

import de.cydaria.bioinf.FragmentationTreeConstruction.model.ProcessedInput;
import de.cydaria.bioinf.FragmentationTreeConstruction.model.ProcessedPeak;

/**
 * Intense peaks are more worth explaining than weak ones: the log of the peak's relative
 * intensity over the noise level (0 at the noise level).
 */
public class PeakIntensityScorer implements PeakScorer {
    private final double noiseLevel;

    public PeakIntensityScorer(double noiseLevel) {
        this.noiseLevel = noiseLevel;
    }

    @Override
    public double score(ProcessedPeak peak, ProcessedInput input) {
        if (peak.isSynthetic()) return 0d;
        return Math.log(Math.max(peak.getRelativeIntensity(), noiseLevel) / noiseLevel);
    }
}
