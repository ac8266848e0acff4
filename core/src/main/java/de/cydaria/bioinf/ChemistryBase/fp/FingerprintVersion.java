package de.cydaria.bioinf.ChemistryBase.fp;

/**
 * The layout of a fingerprint: how many bits it has and what each bit means. Indices passed to
 * and returned from a version are absolute, i.e. indices of the unmasked layout; a plain version
 * has relative index = absolute index.
 */
public abstract class FingerprintVersion {

    /**
     * number of bits in a fingerprint of this version
     */
    public abstract int size();

    /**
     * the property of the bit with the given absolute index
     */
    public abstract MolecularProperty getMolecularProperty(int index);

    /**
     * true if fingerprints of both versions have the same bits at the same positions
     */
    public abstract boolean compatible(FingerprintVersion fv);

    public int getAbsoluteIndexOf(int relativeIndex) {
        return relativeIndex;
    }

    /**
     * the position of the absolute index within fingerprints of this version, or -1 if the
     * version has no such bit
     */
    public int getRelativeIndexOf(int absoluteIndex) {
        return hasProperty(absoluteIndex) ? absoluteIndex : -1;
    }

    public boolean hasProperty(int absoluteIndex) {
        return absoluteIndex >= 0 && absoluteIndex < size();
    }
}
