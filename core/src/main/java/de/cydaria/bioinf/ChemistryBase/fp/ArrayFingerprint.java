/*
 * Stores a fingerprint sparsely as the absolute indices of its set bits, checked and sorted once
 * in the constructor. The sorted order lets isSet answer by binary search, and toBooleanArray maps
 * each index back to its relative position in the version.
 */
package de.cydaria.bioinf.ChemistryBase.fp;

import java.util.Arrays;

/**
 * A sparse fingerprint: the sorted absolute indices of its set bits.
 */
public class ArrayFingerprint extends Fingerprint {

    /**
     * Ascending, free of duplicates, and every entry is a property of the version.
     */
    protected final short[] indizes;

    /**
     * @param indizes absolute indices of the set bits (any order; sorted here)
     */
    public ArrayFingerprint(FingerprintVersion fingerprintVersion, short[] indizes) {
        super(fingerprintVersion);
        // The clone keeps the caller's array from being sorted in place.
        this.indizes = indizes.clone();
        Arrays.sort(this.indizes);
        for (int k = 0; k < this.indizes.length; ++k) {
            if (!fingerprintVersion.hasProperty(this.indizes[k]))
                throw new IllegalArgumentException("index " + this.indizes[k] + " is not part of " + fingerprintVersion);
            // Sorting puts equal indices next to each other, so {5,3,5} becomes {3,5,5} and the
            // neighbour check catches the repeat.
            if (k > 0 && this.indizes[k] == this.indizes[k - 1])
                throw new IllegalArgumentException("index " + this.indizes[k] + " is given twice");
        }
    }

    @Override
    public short[] toIndizesArray() {
        return indizes.clone();
    }

    @Override
    public boolean[] toBooleanArray() {
        final boolean[] bits = new boolean[fingerprintVersion.size()];
        for (short i : indizes) bits[fingerprintVersion.getRelativeIndexOf(i)] = true;
        return bits;
    }

    @Override
    public ArrayFingerprint asArray() {
        return this;
    }

    @Override
    public int cardinality() {
        return indizes.length;
    }

    @Override
    public boolean isSet(int absoluteIndex) {
        // The bound check keeps the short cast from wrapping: 32768 would otherwise become -32768.
        return absoluteIndex <= Short.MAX_VALUE && Arrays.binarySearch(indizes, (short) absoluteIndex) >= 0;
    }
}
