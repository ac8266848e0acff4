package de.cydaria.bioinf.ChemistryBase.fp;

import java.util.Locale;

/**
 * Tanimoto similarity |A and B| / |A or B| of two fingerprints, and its expectation when one of
 * them is predicted: every predicted bit is an independent Bernoulli variable with its probability.
 */
public class Tanimoto {

    private Tanimoto() {
    }

    /**
     * 0 if neither fingerprint has a set bit
     */
    public static double tanimoto(Fingerprint left, Fingerprint right) {
        final int common = numberOfCommonBits(left, right);
        final int union = left.cardinality() + right.cardinality() - common;
        return union == 0 ? 0d : ((double) common) / union;
    }

    public static int numberOfCommonBits(Fingerprint left, Fingerprint right) {
        if (!left.getFingerprintVersion().compatible(right.getFingerprintVersion()))
            throw new IllegalArgumentException("fingerprints of different versions: " + left.getFingerprintVersion() + " and " + right.getFingerprintVersion());
        final short[] a = left.toIndizesArray(), b = right.toIndizesArray();
        int i = 0, j = 0, common = 0;
        while (i < a.length && j < b.length) {
            if (a[i] == b[j]) {
                ++common;
                ++i;
                ++j;
            } else if (a[i] < b[j]) ++i;
            else ++j;
        }
        return common;
    }

    public static ProbabilisticTanimoto probabilisticTanimoto(Fingerprint truth, ProbabilityFingerprint predicted) {
        return probabilisticTanimoto(predicted, truth);
    }

    /**
     * the exact mean and standard deviation of the Tanimoto between the fixed fingerprint and a
     * fingerprint drawn from the predicted probabilities
     */
    public static ProbabilisticTanimoto probabilisticTanimoto(ProbabilityFingerprint predicted, Fingerprint truth) {
        final Split s = new Split(predicted, truth);
        if (s.a == 0) return new ProbabilisticTanimoto(0d, 0d);
        // T = X / (a + Y) with X (predicted bits among the set bits of truth) and Y (predicted bits
        // among the unset ones) independent, so E[T^k] = E[X^k] * E[(a+Y)^-k]
        final double[] py = distribution(s.probsUnset, s.nUnset);
        double inv = 0d, inv2 = 0d;
        for (int y = 0; y < py.length; ++y) {
            final double d = s.a + y;
            inv += py[y] / d;
            inv2 += py[y] / (d * d);
        }
        final double ex2 = s.varX + s.meanX * s.meanX;
        final double mean = s.meanX * inv;
        final double variance = Math.max(0d, ex2 * inv2 - mean * mean);
        return new ProbabilisticTanimoto(mean, Math.sqrt(variance));
    }

    public static ProbabilisticTanimoto probabilisticTanimotoFixedLength(Fingerprint truth, ProbabilityFingerprint predicted) {
        return probabilisticTanimotoFixedLength(predicted, truth);
    }

    /**
     * approximation that takes the size of the union as fixed at its expectation
     */
    public static ProbabilisticTanimoto probabilisticTanimotoFixedLength(ProbabilityFingerprint predicted, Fingerprint truth) {
        final Split s = new Split(predicted, truth);
        final double union = s.a + s.meanY;
        if (union == 0) return new ProbabilisticTanimoto(0d, 0d);
        return new ProbabilisticTanimoto(s.meanX / union, Math.sqrt(s.varX) / union);
    }

    /**
     * mean and standard deviation of a probabilistic Tanimoto
     */
    public static class ProbabilisticTanimoto {
        private final double expectation, standardDeviation;

        public ProbabilisticTanimoto(double expectation, double standardDeviation) {
            this.expectation = expectation;
            this.standardDeviation = standardDeviation;
        }

        public double expectationValue() {
            return expectation;
        }

        public double standardDeviation() {
            return standardDeviation;
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "%.4f +- %.4f", expectation, standardDeviation);
        }
    }

    private static class Split {
        int a;
        double meanX, varX, meanY;
        final double[] probsUnset;
        int nUnset;

        Split(ProbabilityFingerprint predicted, Fingerprint truth) {
            probsUnset = new double[predicted.getFingerprintVersion().size()];
            for (FPIter2 pair : predicted.foreachPair(truth)) {
                final double p = pair.getLeftProbability();
                if (pair.isRightSet()) {
                    ++a;
                    meanX += p;
                    varX += p * (1 - p);
                } else {
                    meanY += p;
                    probsUnset[nUnset++] = p;
                }
            }
        }
    }

    /**
     * the distribution of the number of successes of independent Bernoulli variables; the upper
     * tail below 1e-16 is dropped
     */
    private static double[] distribution(double[] probs, int n) {
        double[] dist = new double[n + 1];
        dist[0] = 1d;
        int max = 0;
        for (int k = 0; k < n; ++k) {
            final double p = probs[k];
            if (p <= 0) continue;
            for (int j = max + 1; j > 0; --j) dist[j] = dist[j] * (1 - p) + dist[j - 1] * p;
            dist[0] *= (1 - p);
            ++max;
            while (max > 0 && dist[max] < 1e-16) dist[max--] = 0d;
        }
        return java.util.Arrays.copyOf(dist, max + 1);
    }
}
