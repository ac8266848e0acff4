package de.cydaria.bioinf.fingerid.blast;

import de.cydaria.bioinf.ChemistryBase.fp.PredictionPerformance;

/**
 * The log of the product of the Platt probabilities: a candidate with bit i set gets log q_i,
 * without it log(1 - q_i), where q_i = (p_i + a_i) / (1 + 2 a_i) is the Platt probability p_i with
 * a Laplace pseudo count a_i = 1 / (tp + fp + tn + fn) of bit i (1 if there are no counts), so that
 * no bit gives log 0.
 */
public class ProbabilityEstimateScoring extends IndependentBitsScoring {

    private final double[] alpha;

    /**
     * @param performances one per bit of the predicted fingerprints
     */
    public ProbabilityEstimateScoring(PredictionPerformance[] performances) {
        super(performances.length);
        this.alpha = new double[performances.length];
        for (int k = 0; k < alpha.length; ++k) {
            final PredictionPerformance p = performances[k];
            alpha[k] = 1d / Math.max(1d, p.getTp() + p.getFp() + p.getTn() + p.getFn());
        }
    }

    /**
     * the Platt probability with a pseudo count alpha: (p + alpha) / (1 + 2 alpha)
     */
    static double laplace(double probability, double alpha) {
        return (probability + alpha) / (1d + 2d * alpha);
    }

    @Override
    double probabilityOfSetBit(int k, double platt) {
        return laplace(platt, alpha[k]);
    }
}
