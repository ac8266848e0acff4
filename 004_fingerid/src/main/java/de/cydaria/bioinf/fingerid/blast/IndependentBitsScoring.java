package de.cydaria.bioinf.fingerid.blast;

import de.cydaria.bioinf.ChemistryBase.fp.Fingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.ProbabilityFingerprint;

/**
 * A sum over the bits of the prediction: log q_i for a candidate with bit i, log(1 - q_i) for one
 * without, where q_i (strictly between 0 and 1) is what the subclass makes of the Platt
 * probability p_i.
 */
abstract class IndependentBitsScoring implements FingerblastScoring {

    private final int size;
    private double[] logP, logNotP;

    IndependentBitsScoring(int size) {
        this.size = size;
    }

    /**
     * the probability that bit k is set, given its Platt probability
     */
    abstract double probabilityOfSetBit(int k, double platt);

    @Override
    public void prepare(ProbabilityFingerprint fingerprint) {
        final double[] p = fingerprint.toProbabilityArray();
        CandidateBits.checkLength(size, p.length);
        logP = new double[p.length];
        logNotP = new double[p.length];
        for (int k = 0; k < p.length; ++k) {
            final double q = probabilityOfSetBit(k, p[k]);
            logP[k] = Math.log(q);
            logNotP[k] = Math.log(1d - q);
        }
    }

    @Override
    public double score(ProbabilityFingerprint fingerprint, Fingerprint candidate) {
        if (logP == null) throw new IllegalStateException("prepare the scoring with the predicted fingerprint first");
        final boolean[] bits = CandidateBits.align(fingerprint.getFingerprintVersion(), candidate);
        double score = 0d;
        for (int k = 0; k < bits.length; ++k) score += bits[k] ? logP[k] : logNotP[k];
        return score;
    }
}
