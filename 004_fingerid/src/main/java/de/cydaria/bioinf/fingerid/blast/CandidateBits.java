package de.cydaria.bioinf.fingerid.blast;

import de.cydaria.bioinf.ChemistryBase.fp.Fingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.FingerprintVersion;

/**
 * The bits of a candidate at the positions of a predicted fingerprint's version.
 */
final class CandidateBits {

    private CandidateBits() {
    }

    /**
     * one value per bit of the version: whether the candidate has the bit with that absolute index
     */
    static boolean[] align(FingerprintVersion version, Fingerprint candidate) {
        if (candidate.getFingerprintVersion().compatible(version)) return candidate.toBooleanArray();
        final boolean[] bits = new boolean[version.size()];
        for (int k = 0; k < bits.length; ++k) bits[k] = candidate.isSet(version.getAbsoluteIndexOf(k));
        return bits;
    }

    static void checkLength(int expected, int actual) {
        if (expected != actual)
            throw new IllegalArgumentException("statistics for " + expected + " bits but the fingerprint has " + actual);
    }
}
