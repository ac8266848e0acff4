package de.cydaria.bioinf.FragmentationTreeConstruction.computation.scoring;

import de.cydaria.bioinf.FragmentationTreeConstruction.model.ProcessedInput;
import de.cydaria.bioinf.FragmentationTreeConstruction.model.ProcessedPeak;

/**
 * Losses of a few tens of Dalton are likely, very small and very large ones less so: the log
 * density of a log-normal distribution of the loss mass, shifted so that a loss of exp(logMean)
 * (30 Da by default) scores 0.
 */
public class LossSizeScorer implements PeakPairScorer {
    private final double logMean, logSd;

    public LossSizeScorer() {
        this(Math.log(30d), 1d);
    }

    public LossSizeScorer(double logMean, double logSd) {
        this.logMean = logMean;
        this.logSd = logSd;
    }

    @Override
    public double score(ProcessedPeak parent, ProcessedPeak child, ProcessedInput input) {
        final double lossMass = parent.getMz() - child.getMz();
        if (lossMass <= 0) return Double.NEGATIVE_INFINITY;
        final double z = (Math.log(lossMass) - logMean) / logSd;
        return -0.5 * z * z;
    }
}
