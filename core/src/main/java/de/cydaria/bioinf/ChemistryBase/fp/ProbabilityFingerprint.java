/*
 * Stores a predicted fingerprint as one probability per relative position of its version and turns
 * it into deterministic forms by rounding at 0.5. Absolute indices are mapped to array positions
 * through the version, so a masked version's array holds only its enabled bits. getPerformance
 * pairs the rounded prediction with a true fingerprint and counts the confusion matrix.
 */
package de.cydaria.bioinf.ChemistryBase.fp;

/**
 * A predicted fingerprint: one probability per bit of its version (relative positions).
 */
public class ProbabilityFingerprint extends AbstractFingerprint {

    protected final double[] probabilities;

    public ProbabilityFingerprint(FingerprintVersion fingerprintVersion, double[] probabilities) {
        super(fingerprintVersion);
        if (probabilities.length != fingerprintVersion.size())
            throw new IllegalArgumentException("expected " + fingerprintVersion.size() + " probabilities but got " + probabilities.length);
        // The array is copied on the way in, and toProbabilityArray copies on the way out, so
        // outside code cannot change the stored probabilities.
        this.probabilities = probabilities.clone();
    }

    /**
     * a copy of the probabilities, one per bit of the version
     */
    public double[] toProbabilityArray() {
        return probabilities.clone();
    }

    @Override
    public double getProbability(int absoluteIndex) {
        final int rel = fingerprintVersion.getRelativeIndexOf(absoluteIndex);
        // Asking for a bit the version lacks throws, while isSet returns false for the same index.
        if (rel < 0) throw new IndexOutOfBoundsException("index " + absoluteIndex + " is not part of " + fingerprintVersion);
        return probabilities[rel];
    }

    @Override
    public boolean isSet(int absoluteIndex) {
        final int rel = fingerprintVersion.getRelativeIndexOf(absoluteIndex);
        // The threshold is inclusive: a probability of exactly 0.5 counts as set, as in
        // cardinality and asDeterministic.
        return rel >= 0 && probabilities[rel] >= 0.5;
    }

    @Override
    public int cardinality() {
        int n = 0;
        for (double p : probabilities) if (p >= 0.5) ++n;
        return n;
    }

    @Override
    public BooleanFingerprint asDeterministic() {
        final boolean[] bits = new boolean[probabilities.length];
        for (int k = 0; k < bits.length; ++k) bits[k] = probabilities[k] >= 0.5;
        return new BooleanFingerprint(fingerprintVersion, bits);
    }

    /**
     * the confusion matrix of the rounded prediction against the true fingerprint
     */
    public PredictionPerformance getPerformance(Fingerprint truth) {
        // Relabeling is turned off so that the rates always describe the positive class, even when
        // most true bits are set; the pseudo count stays 0.
        final PredictionPerformance.Modify m = new PredictionPerformance().withRelabelingAllowed(false).modify();
        // The left side is this prediction and the right side is the truth, so update receives
        // (truth, predicted) in that order.
        for (FPIter2 pair : foreachPair(truth)) m.update(pair.isRightSet(), pair.isLeftSet());
        return m.done();
    }

    @Override
    public String toTabSeparatedString() {
        final StringBuilder b = new StringBuilder(probabilities.length * 8);
        for (int k = 0; k < probabilities.length; ++k) {
            if (k > 0) b.append('\t');
            b.append(probabilities[k]);
        }
        return b.toString();
    }

    @Override
    public String toString() {
        return toTabSeparatedString();
    }
}
