package de.cydaria.bioinf.ChemistryBase.fp;

import gnu.trove.list.array.TShortArrayList;

import java.util.Arrays;
import java.util.BitSet;

/**
 * A selection of the bits of another version. Fingerprints of a masked version keep the absolute
 * indices of the underlying version; their arrays (booleans, probabilities) hold only the enabled
 * bits, in ascending absolute order.
 */
public class MaskedFingerprintVersion extends FingerprintVersion {

    private final FingerprintVersion innerVersion;
    private final int[] allowedIndizes;
    private final int[] relativeIndizes;

    protected MaskedFingerprintVersion(FingerprintVersion innerVersion, BitSet enabled) {
        if (innerVersion instanceof MaskedFingerprintVersion) {
            // a mask of a mask is a mask of the underlying version
            final MaskedFingerprintVersion m = (MaskedFingerprintVersion) innerVersion;
            final BitSet both = new BitSet();
            for (int i : m.allowedIndizes) if (enabled.get(i)) both.set(i);
            innerVersion = m.innerVersion;
            enabled = both;
        }
        this.innerVersion = innerVersion;
        this.allowedIndizes = enabled.get(0, innerVersion.size()).stream().toArray();
        this.relativeIndizes = new int[innerVersion.size()];
        Arrays.fill(relativeIndizes, -1);
        for (int k = 0; k < allowedIndizes.length; ++k) relativeIndizes[allowedIndizes[k]] = k;
    }

    public static Builder buildMaskFor(FingerprintVersion version) {
        return new Builder(version);
    }

    public static class Builder {
        private final FingerprintVersion version;
        private final BitSet enabled;

        private Builder(FingerprintVersion version) {
            this.version = version;
            this.enabled = new BitSet(version.size());
            // a builder starts with the bits of the given version
            for (int k = 0; k < version.size(); ++k) enabled.set(version.getAbsoluteIndexOf(k));
        }

        public Builder disableAll() {
            enabled.clear();
            return this;
        }

        public Builder enableAll() {
            for (int k = 0; k < version.size(); ++k) enabled.set(version.getAbsoluteIndexOf(k));
            return this;
        }

        public Builder enable(int absoluteIndex) {
            check(absoluteIndex);
            enabled.set(absoluteIndex);
            return this;
        }

        /**
         * enables the absolute indices from (inclusive) to (exclusive)
         */
        public Builder enable(int from, int to) {
            for (int i = from; i < to; ++i) enable(i);
            return this;
        }

        public Builder disable(int absoluteIndex) {
            check(absoluteIndex);
            enabled.clear(absoluteIndex);
            return this;
        }

        public MaskedFingerprintVersion toMask() {
            return new MaskedFingerprintVersion(version, enabled);
        }

        private void check(int absoluteIndex) {
            final FingerprintVersion inner = version instanceof MaskedFingerprintVersion ? ((MaskedFingerprintVersion) version).innerVersion : version;
            if (absoluteIndex < 0 || absoluteIndex >= inner.size())
                throw new IndexOutOfBoundsException("index " + absoluteIndex + " is not in " + inner);
        }
    }

    /**
     * the version this mask selects from
     */
    public FingerprintVersion getMaskedFingerprintVersion() {
        return innerVersion;
    }

    /**
     * absolute indices of the enabled bits, ascending
     */
    public int[] allowedIndizes() {
        return allowedIndizes.clone();
    }

    @Override
    public int size() {
        return allowedIndizes.length;
    }

    @Override
    public int getAbsoluteIndexOf(int relativeIndex) {
        return allowedIndizes[relativeIndex];
    }

    @Override
    public int getRelativeIndexOf(int absoluteIndex) {
        if (absoluteIndex < 0 || absoluteIndex >= relativeIndizes.length) return -1;
        return relativeIndizes[absoluteIndex];
    }

    @Override
    public boolean hasProperty(int absoluteIndex) {
        return getRelativeIndexOf(absoluteIndex) >= 0;
    }

    @Override
    public MolecularProperty getMolecularProperty(int absoluteIndex) {
        return innerVersion.getMolecularProperty(absoluteIndex);
    }

    @Override
    public boolean compatible(FingerprintVersion fv) {
        if (fv == this) return true;
        if (!(fv instanceof MaskedFingerprintVersion)) return false;
        final MaskedFingerprintVersion m = (MaskedFingerprintVersion) fv;
        return innerVersion.compatible(m.innerVersion) && Arrays.equals(allowedIndizes, m.allowedIndizes);
    }

    /**
     * the bits enabled in both masks
     */
    public MaskedFingerprintVersion getIntersection(MaskedFingerprintVersion other) {
        if (!innerVersion.compatible(other.innerVersion))
            throw new IllegalArgumentException("masks of different fingerprint versions");
        final BitSet both = new BitSet();
        for (int i : allowedIndizes) if (other.hasProperty(i)) both.set(i);
        return new MaskedFingerprintVersion(innerVersion, both);
    }

    /**
     * the bits of the underlying version this mask disables
     */
    public MaskedFingerprintVersion invert() {
        final BitSet rest = new BitSet();
        rest.set(0, innerVersion.size());
        for (int i : allowedIndizes) rest.clear(i);
        return new MaskedFingerprintVersion(innerVersion, rest);
    }

    /**
     * keeps the enabled bits of a fingerprint of the underlying version (or of any version with
     * the same absolute indices); the result has the type of the argument
     */
    public Fingerprint mask(Fingerprint fp) {
        if (fp instanceof BooleanFingerprint) return mask(fp.toIndizesArray()).asBooleans();
        return mask(fp.toIndizesArray());
    }

    public ProbabilityFingerprint mask(ProbabilityFingerprint fp) {
        final double[] probs = new double[allowedIndizes.length];
        final FingerprintVersion v = fp.getFingerprintVersion();
        for (int k = 0; k < allowedIndizes.length; ++k) {
            final int rel = v.getRelativeIndexOf(allowedIndizes[k]);
            if (rel < 0) throw new IllegalArgumentException("fingerprint has no bit " + allowedIndizes[k]);
            probs[k] = fp.getProbability(allowedIndizes[k]);
        }
        return new ProbabilityFingerprint(this, probs);
    }

    /**
     * @param fingerprint one value per bit of the underlying version
     */
    public BooleanFingerprint mask(boolean[] fingerprint) {
        checkLength(fingerprint.length);
        final boolean[] bits = new boolean[allowedIndizes.length];
        for (int k = 0; k < bits.length; ++k) bits[k] = fingerprint[allowedIndizes[k]];
        return new BooleanFingerprint(this, bits);
    }

    /**
     * @param probabilities one value per bit of the underlying version
     */
    public ProbabilityFingerprint mask(double[] probabilities) {
        checkLength(probabilities.length);
        final double[] probs = new double[allowedIndizes.length];
        for (int k = 0; k < probs.length; ++k) probs[k] = probabilities[allowedIndizes[k]];
        return new ProbabilityFingerprint(this, probs);
    }

    /**
     * @param absoluteIndizes the set bits; bits this mask disables are dropped
     */
    public ArrayFingerprint mask(short[] absoluteIndizes) {
        final TShortArrayList kept = new TShortArrayList(absoluteIndizes.length);
        for (short i : absoluteIndizes) if (hasProperty(i)) kept.add(i);
        return new ArrayFingerprint(this, kept.toArray());
    }

    private void checkLength(int n) {
        if (n != innerVersion.size())
            throw new IllegalArgumentException("expected " + innerVersion.size() + " values but got " + n);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MaskedFingerprintVersion && compatible((MaskedFingerprintVersion) o);
    }

    @Override
    public int hashCode() {
        return 31 * innerVersion.hashCode() + Arrays.hashCode(allowedIndizes);
    }

    @Override
    public String toString() {
        return "MaskedFingerprintVersion(" + allowedIndizes.length + " of " + innerVersion + ")";
    }
}
