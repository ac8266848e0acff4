/*
 * Holds the deterministic side of the fingerprint types: parsing from 0/1 and comma strings,
 * converting between index, boolean and probability forms, and comparing two fingerprints.
 * Subclasses supply only the set bits as ascending absolute indices (toIndizesArray) and as
 * booleans over relative positions (toBooleanArray); every other method here is built from those
 * two arrays. Comparisons (tanimoto, plusMinusdotProduct, equals) accept only fingerprints whose
 * versions are compatible, so that the same index means the same bit.
 */
package de.cydaria.bioinf.ChemistryBase.fp;

import gnu.trove.list.array.TShortArrayList;

/**
 * A deterministic (binary) fingerprint.
 */
public abstract class Fingerprint extends AbstractFingerprint {

    protected Fingerprint(FingerprintVersion fingerprintVersion) {
        super(fingerprintVersion);
    }

    /**
     * @param oneZero one character '1' or '0' per bit of the version
     */
    public static BooleanFingerprint fromOneZeroString(FingerprintVersion version, String oneZero) {
        // The string must have exactly one character per bit of the version, so a masked version
        // expects only its enabled bits, in relative order.
        if (oneZero.length() != version.size())
            throw new IllegalArgumentException("expected " + version.size() + " bits but got " + oneZero.length());
        final boolean[] bits = new boolean[oneZero.length()];
        for (int k = 0; k < bits.length; ++k) {
            final char c = oneZero.charAt(k);
            // Any other character, including whitespace, is rejected with its position.
            if (c != '0' && c != '1') throw new IllegalArgumentException("not a 0/1 string: '" + c + "' at " + k);
            bits[k] = c == '1';
        }
        return new BooleanFingerprint(version, bits);
    }

    /**
     * a fingerprint of the default CDK version ({@link CdkFingerprintVersion#getDefault()})
     *
     * @param indizes the absolute indices of the set bits, separated by commas
     */
    public static ArrayFingerprint fromCommaSeparatedString(String indizes) {
        return fromCommaSeparatedString(CdkFingerprintVersion.getDefault(), indizes);
    }

    /**
     * @param indizes the absolute indices of the set bits, separated by commas
     */
    public static ArrayFingerprint fromCommaSeparatedString(FingerprintVersion version, String indizes) {
        final TShortArrayList list = new TShortArrayList();
        // Empty or blank pieces are skipped, so "" gives no set bits and "3, ,7" gives 3 and 7;
        // indices are kept in the order given, and a non-number or a value above 32767 makes
        // Short.parseShort throw.
        for (String s : indizes.split(",")) {
            s = s.trim();
            if (!s.isEmpty()) list.add(Short.parseShort(s));
        }
        return new ArrayFingerprint(version, list.toArray());
    }

    /**
     * absolute indices of the set bits, ascending
     */
    public abstract short[] toIndizesArray();

    /**
     * one value per bit of the version (relative positions)
     */
    public abstract boolean[] toBooleanArray();

    public ArrayFingerprint asArray() {
        return new ArrayFingerprint(fingerprintVersion, toIndizesArray());
    }

    public BooleanFingerprint asBooleans() {
        return new BooleanFingerprint(fingerprintVersion, toBooleanArray());
    }

    public ProbabilityFingerprint asProbabilistic() {
        // Each bit becomes a certain probability: set gives 1.0, unset gives 0.0.
        final boolean[] bits = toBooleanArray();
        final double[] probs = new double[bits.length];
        for (int k = 0; k < bits.length; ++k) probs[k] = bits[k] ? 1d : 0d;
        return new ProbabilityFingerprint(fingerprintVersion, probs);
    }

    @Override
    public Fingerprint asDeterministic() {
        return this;
    }

    @Override
    public int cardinality() {
        // The index array is built again on every call, so cardinality costs as much as
        // toIndizesArray.
        return toIndizesArray().length;
    }

    @Override
    public double getProbability(int absoluteIndex) {
        return isSet(absoluteIndex) ? 1d : 0d;
    }

    /**
     * |A and B| / |A or B|; 0 if neither has a set bit
     */
    public double tanimoto(Fingerprint other) {
        return Tanimoto.tanimoto(this, other);
    }

    /**
     * number of bits on which both agree minus number of bits on which they differ
     */
    public double plusMinusdotProduct(Fingerprint other) {
        checkCompatible(other);
        final int n = fingerprintVersion.size();
        // |A| + |B| - 2|A and B| counts the bits set in exactly one. Example: 10 bits, |A| = 3,
        // |B| = 4, 2 common gives differ = 3, agree = 7, result 7 - 3 = 4.
        final int differ = cardinality() + other.cardinality() - 2 * Tanimoto.numberOfCommonBits(this, other);
        return (n - differ) - differ;
    }

    public String toOneZeroString() {
        final boolean[] bits = toBooleanArray();
        final StringBuilder b = new StringBuilder(bits.length);
        for (boolean x : bits) b.append(x ? '1' : '0');
        return b.toString();
    }

    public String toCommaSeparatedString() {
        final StringBuilder b = new StringBuilder();
        for (short i : toIndizesArray()) {
            if (b.length() > 0) b.append(',');
            b.append(i);
        }
        return b.toString();
    }

    @Override
    public String toTabSeparatedString() {
        final boolean[] bits = toBooleanArray();
        final StringBuilder b = new StringBuilder(bits.length * 2);
        for (int k = 0; k < bits.length; ++k) {
            // Tab-separated output puts one 0/1 value per bit with no trailing tab, unlike
            // toOneZeroString, which has no separators.
            if (k > 0) b.append('\t');
            b.append(bits[k] ? '1' : '0');
        }
        return b.toString();
    }

    protected void checkCompatible(AbstractFingerprint other) {
        if (!fingerprintVersion.compatible(other.getFingerprintVersion()))
            throw new IllegalArgumentException("fingerprints of different versions: " + fingerprintVersion + " and " + other.getFingerprintVersion());
    }

    @Override
    public boolean equals(Object o) {
        // Only the set indices and version compatibility are compared, so fingerprints of
        // different subclasses with the same bits are equal.
        if (!(o instanceof Fingerprint)) return false;
        final Fingerprint f = (Fingerprint) o;
        return fingerprintVersion.compatible(f.fingerprintVersion) && java.util.Arrays.equals(toIndizesArray(), f.toIndizesArray());
    }

    @Override
    public int hashCode() {
        // Only the indices are hashed, which matches equals: fingerprints that are equal have
        // equal index arrays.
        return java.util.Arrays.hashCode(toIndizesArray());
    }

    @Override
    public String toString() {
        return toCommaSeparatedString();
    }
}
