package de.cydaria.bioinf.fingerid.blast;

import de.cydaria.bioinf.ChemistryBase.fp.PredictionPerformance;

/**
 * The log-likelihood of a candidate's bits given the predicted Platt probabilities, each bit
 * trusted as far as its predictor was right in cross-validation.
 * <p>
 * Bit i is read as: with probability 1 - a_i its predictor is informative and the bit is set with
 * the Platt probability p_i; otherwise it is a coin flip. So the bit is set with
 * q_i = (1 - a_i) p_i + a_i / 2, and a candidate gets log q_i for a set bit and log(1 - q_i) for
 * an unset one. The unreliability a_i = min(1, 2 e_i) comes from the balanced error rate
 * e_i = (fn/(tp+fn) + fp/(fp+tn)) / 2 of the bit's statistics (each rate with one pseudo count
 * per cell: (fn+1)/(tp+fn+2) and (fp+1)/(fp+tn+2)): a predictor no better than guessing
 * (e_i = 1/2) adds the same to every candidate, a perfect one gives a_i close to 0.
 */
public class CSIFingerIdScoring extends IndependentBitsScoring {

    private final double[] alpha;

    /**
     * @param performances one per bit of the predicted fingerprints
     */
    public CSIFingerIdScoring(PredictionPerformance[] performances) {
        super(checked(performances).length);
        this.alpha = new double[performances.length];
        for (int k = 0; k < alpha.length; ++k) alpha[k] = unreliability(performances[k]);
    }

    private static PredictionPerformance[] checked(PredictionPerformance[] performances) {
        if (performances == null) throw new IllegalArgumentException("no prediction performances given");
        return performances;
    }

    /**
     * min(1, 2 e) with e the balanced error rate (with pseudo counts) of the statistics
     */
    static double unreliability(PredictionPerformance p) {
        final double falseNegativeRate = (p.getFn() + 1d) / (p.getTp() + p.getFn() + 2d);
        final double falsePositiveRate = (p.getFp() + 1d) / (p.getFp() + p.getTn() + 2d);
        return Math.min(1d, falseNegativeRate + falsePositiveRate);
    }

    @Override
    double probabilityOfSetBit(int k, double platt) {
        return (1d - alpha[k]) * platt + alpha[k] / 2d;
    }
}
