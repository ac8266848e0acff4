/*
 * Stores one boolean per bit of the version, addressed by relative position. Absolute indices are
 * converted through the version on the way out (toIndizesArray) and on the way in (isSet).
 */
package de.cydaria.bioinf.ChemistryBase.fp;

import gnu.trove.list.array.TShortArrayList;

/**
 * A dense fingerprint: one boolean per bit of its version (relative positions).
 */
public class BooleanFingerprint extends Fingerprint {

    protected final boolean[] bits;

    public BooleanFingerprint(FingerprintVersion fingerprintVersion, boolean[] bits) {
        super(fingerprintVersion);
        // Each position must map to exactly one bit of the version.
        if (bits.length != fingerprintVersion.size())
            throw new IllegalArgumentException("expected " + fingerprintVersion.size() + " bits but got " + bits.length);
        this.bits = bits.clone();
    }

    public static BooleanFingerprint fromOneZeroString(FingerprintVersion version, String oneZero) {
        return Fingerprint.fromOneZeroString(version, oneZero);
    }

    @Override
    public short[] toIndizesArray() {
        final TShortArrayList list = new TShortArrayList();
        // Walking the relative positions in order and converting each set one gives the absolute
        // indices in the version's order.
        for (int k = 0; k < bits.length; ++k)
            if (bits[k]) list.add((short) fingerprintVersion.getAbsoluteIndexOf(k));
        return list.toArray();
    }

    @Override
    public boolean[] toBooleanArray() {
        return bits.clone();
    }

    @Override
    public BooleanFingerprint asBooleans() {
        return this;
    }

    @Override
    public int cardinality() {
        int n = 0;
        for (boolean b : bits) if (b) ++n;
        return n;
    }

    @Override
    public boolean isSet(int absoluteIndex) {
        final int rel = fingerprintVersion.getRelativeIndexOf(absoluteIndex);
        // A negative relative index means the bit is not part of this version, so it reads as
        // unset instead of failing on the array.
        return rel >= 0 && bits[rel];
    }
}
