/*
 * Checks deterministic Tanimoto on fingerprints given as index lists, and probabilistic Tanimoto
 * on a predicted fingerprint. The probabilistic expectation and standard deviation are compared
 * with a brute-force sum over every outcome of the uncertain bits. All fingerprints share the
 * 55-bit OpenBabel version, so any two of them can be compared.
 */
package de.cydaria.bioinf.ChemistryBase.fp;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class TanimotoTest {

    private static final CdkFingerprintVersion V = new CdkFingerprintVersion(CdkFingerprintVersion.USED_FINGERPRINTS.OPENBABEL);

    /**
     * Builds a fingerprint from the listed bit indices, each narrowed to a short.
     */
    private static ArrayFingerprint fp(int... bits) {
        final short[] s = new short[bits.length];
        for (int k = 0; k < bits.length; ++k) s[k] = (short) bits[k];
        return new ArrayFingerprint(V, s);
    }

    @Test
    void deterministicTanimoto() {
        // {1,2,3} and {2,3,4} share 2 bits out of a union of 4.
        assertEquals(2d / 4d, fp(1, 2, 3).tanimoto(fp(2, 3, 4)), 1e-12);
        assertEquals(1d, Tanimoto.tanimoto(fp(7), fp(7)), 1e-12);
        // Two empty fingerprints give 0 rather than NaN.
        assertEquals(0d, fp().tanimoto(fp()), 1e-12);
        // 55 bits: 1 agreement on set bits, 2 disagreements, 52 agreements on unset bits
        assertEquals(53 - 2, fp(1, 2).plusMinusdotProduct(fp(2, 3)), 1e-12);
    }

    @Test
    void probabilisticTanimotoIsTheExpectationOverAllDrawnFingerprints() {
        final double[] probs = new double[V.size()];
        probs[0] = 0.9;
        probs[1] = 0.3;
        probs[2] = 0.6;
        probs[3] = 0.2;
        final ProbabilityFingerprint predicted = new ProbabilityFingerprint(V, probs);
        // Truth bit 4 has probability 0 in the prediction, so it is never drawn and never counts
        // toward the intersection.
        final Fingerprint truth = fp(0, 1, 4);
        // brute force over the 2^4 outcomes of the uncertain bits
        double mean = 0, second = 0;
        // Each of the 16 outcomes is a bitmask of which of bits 0 to 3 are drawn, and its
        // probability is the product of the per-bit terms. For example, outcome 5 (bits 0 and 2)
        // has probability 0.9 * 0.7 * 0.6 * 0.8.
        for (int outcome = 0; outcome < 16; ++outcome) {
            double p = 1;
            int setCount = 0;
            final short[] drawn = new short[Integer.bitCount(outcome)];
            for (int b = 0; b < 4; ++b) {
                final boolean set = (outcome & (1 << b)) != 0;
                p *= set ? probs[b] : 1 - probs[b];
                if (set) drawn[setCount++] = (short) b;
            }
            final double t = new ArrayFingerprint(V, drawn).tanimoto(truth);
            mean += p * t;
            second += p * t * t;
        }
        final Tanimoto.ProbabilisticTanimoto pt = Tanimoto.probabilisticTanimoto(predicted, truth);
        assertEquals(mean, pt.expectationValue(), 1e-12);
        // The standard deviation comes from the variance E[t^2] - E[t]^2.
        assertEquals(Math.sqrt(second - mean * mean), pt.standardDeviation(), 1e-12);
        // Swapping the arguments must give the same expectation.
        assertEquals(pt.expectationValue(), Tanimoto.probabilisticTanimoto(truth, predicted).expectationValue(), 0);
        // with certain bits it is the ordinary Tanimoto without spread
        final Tanimoto.ProbabilisticTanimoto certain = Tanimoto.probabilisticTanimoto(fp(1, 2, 3).asProbabilistic(), fp(2, 3, 4));
        assertEquals(0.5, certain.expectationValue(), 1e-12);
        // The tolerance is looser here because a variance that is zero up to rounding still has a
        // square root well above 1e-12.
        assertEquals(0d, certain.standardDeviation(), 1e-7);
        // the fixed-length form divides the expected intersection by the expected union
        assertEquals((0.9 + 0.3) / (3 + 0.6 + 0.2), Tanimoto.probabilisticTanimotoFixedLength(predicted, truth).expectationValue(), 1e-12);
        // An empty truth gives an expectation of 0.
        assertEquals(0d, Tanimoto.probabilisticTanimoto(predicted, fp()).expectationValue());
    }
}
