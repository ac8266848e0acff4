/*
 * Checks the bit layout of CDK fingerprint versions, which join fixed-size blocks of fingerprint
 * types, and of masked versions, which keep a subset of a version's absolute bit indices. The
 * layout tests work out block offsets as running sums of block sizes and check that the block
 * order does not depend on the order given to the constructor. A version must survive a round trip
 * through its bitset identifier. Boolean, array and probability fingerprints are masked, and the
 * results must keep their absolute indices and their kind of fingerprint.
 */
package de.cydaria.bioinf.ChemistryBase.fp;

import de.cydaria.bioinf.ChemistryBase.fp.CdkFingerprintVersion.USED_FINGERPRINTS;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class FingerprintVersionTest {

    @Test
    void defaultLayoutConcatenatesTheBlocksInOrder() {
        final CdkFingerprintVersion v = CdkFingerprintVersion.getDefault();
        // The block sizes in order are 55, 307, 166, 881 and 4860, which add up to 6269 bits.
        assertEquals(55 + 307 + 166 + 881 + 4860, v.size());
        // The offsets are running sums of the sizes of the earlier blocks: 0, 55, 55+307=362,
        // 362+166=528, 528+881=1409.
        assertEquals(0, v.getOffsetFor(USED_FINGERPRINTS.OPENBABEL));
        assertEquals(55, v.getOffsetFor(USED_FINGERPRINTS.SUBSTRUCTURE));
        assertEquals(362, v.getOffsetFor(USED_FINGERPRINTS.MACCS));
        assertEquals(528, v.getOffsetFor(USED_FINGERPRINTS.PUBCHEM));
        assertEquals(1409, v.getOffsetFor(USED_FINGERPRINTS.KLEKOTA_ROTH));
        // ECFP is not part of the default version, so asking for its offset throws.
        assertThrows(IllegalArgumentException.class, () -> v.getOffsetFor(USED_FINGERPRINTS.ECFP));
        // withECFP appends a block of 1024 bits after the default blocks.
        assertEquals(v.size() + 1024, CdkFingerprintVersion.withECFP().size());
        // substructure bits carry their SMARTS, ECFP bits their (folded) hash
        assertTrue(v.getMolecularProperty(55) instanceof SubstructureProperty);
        // Klekota-Roth bits are substructure properties too.
        assertTrue(v.getMolecularProperty(1409) instanceof SubstructureProperty);
        // The ECFP block starts at the default size, so bit 3 of that block reports hash 3.
        assertEquals(3, ((ExtendedConnectivityProperty) CdkFingerprintVersion.withECFP().getMolecularProperty(v.size() + 3)).getHash());
        // blocks are in the canonical order whatever order they are given in
        final CdkFingerprintVersion pm = new CdkFingerprintVersion(USED_FINGERPRINTS.PUBCHEM, USED_FINGERPRINTS.MACCS);
        // Although PubChem is given first, MACCS still gets offset 0 and PubChem starts after
        // MACCS's 166 bits.
        assertEquals(0, pm.getOffsetFor(USED_FINGERPRINTS.MACCS));
        assertEquals(166, pm.getOffsetFor(USED_FINGERPRINTS.PUBCHEM));
        // The argument here is a block position. The second block is PubChem, while bit 1 would
        // lie in MACCS.
        assertEquals(USED_FINGERPRINTS.PUBCHEM, pm.getFingerprintTypeAt(1));
        // Compatibility ignores the order given to the constructor. A version that lacks one of
        // the blocks is not compatible.
        assertTrue(pm.compatible(new CdkFingerprintVersion(USED_FINGERPRINTS.MACCS, USED_FINGERPRINTS.PUBCHEM)));
        assertFalse(pm.compatible(new CdkFingerprintVersion(USED_FINGERPRINTS.MACCS)));
        // The same type given twice is rejected.
        assertThrows(IllegalArgumentException.class, () -> new CdkFingerprintVersion(USED_FINGERPRINTS.MACCS, USED_FINGERPRINTS.MACCS));
    }

    @Test
    void bitsetIdentifierRoundTrips() {
        final CdkFingerprintVersion v = CdkFingerprintVersion.getDefault();
        // getDefault and the identifier lookup return the same instance, hence assertSame rather
        // than assertEquals.
        assertSame(v, CdkFingerprintVersion.getFromBitsetIdentifier(v.getBitsetIdentifier()));
        // A MACCS-only identifier rebuilds a version with MACCS's 166 bits.
        final CdkFingerprintVersion maccs = CdkFingerprintVersion.getFromBitsetIdentifier(new CdkFingerprintVersion(USED_FINGERPRINTS.MACCS).getBitsetIdentifier());
        assertEquals(166, maccs.size());
        // Neither 0 nor a single bit at position 40 is accepted as an identifier.
        assertThrows(IllegalArgumentException.class, () -> CdkFingerprintVersion.getFromBitsetIdentifier(0));
        assertThrows(IllegalArgumentException.class, () -> CdkFingerprintVersion.getFromBitsetIdentifier(1L << 40));
    }

    @Test
    void maskKeepsAbsoluteIndicesAndSelectsBits() {
        // MACCS takes bits 0 to 165 and PubChem starts at 166.
        final CdkFingerprintVersion v = new CdkFingerprintVersion(USED_FINGERPRINTS.MACCS, USED_FINGERPRINTS.PUBCHEM);
        // After disableAll, only the three enabled bits stay in the mask: bit 3 in MACCS, and bits
        // 170 and 200 in PubChem.
        final MaskedFingerprintVersion mask = MaskedFingerprintVersion.buildMaskFor(v).disableAll().enable(3).enable(170).enable(200).toMask();
        assertArrayEquals(new int[]{3, 170, 200}, mask.allowedIndizes());
        assertEquals(3, mask.size());
        // Relative position 1 maps to absolute bit 170, and absolute bit 200 maps to relative
        // position 2.
        assertEquals(170, mask.getAbsoluteIndexOf(1));
        assertEquals(2, mask.getRelativeIndexOf(200));
        // A bit that is not in the mask has relative index -1.
        assertEquals(-1, mask.getRelativeIndexOf(4));
        // An out-of-range bit fails as soon as it is enabled, before toMask is called.
        assertThrows(IndexOutOfBoundsException.class, () -> MaskedFingerprintVersion.buildMaskFor(v).enable(v.size()));

        // every mask overload keeps the enabled bits and the fingerprint type
        final boolean[] full = new boolean[v.size()];
        // Bit 4 is set but not in the mask, so it has to disappear from the result.
        full[3] = full[4] = full[200] = true;
        final BooleanFingerprint b = mask.mask(full);
        // The boolean form has one entry per allowed bit (3, 170, 200), so the result is true,
        // false, true.
        assertArrayEquals(new boolean[]{true, false, true}, b.toBooleanArray());
        // The index form keeps absolute bit numbers, not relative positions.
        assertArrayEquals(new short[]{3, 200}, b.toIndizesArray());
        final Fingerprint fromArray = mask.mask(new BooleanFingerprint(v, full).asArray());
        assertTrue(fromArray instanceof ArrayFingerprint);
        // Masking keeps the array kind of the input, yet the result equals the boolean result.
        assertEquals(b, fromArray);
        assertTrue(mask.mask(new BooleanFingerprint(v, full)) instanceof BooleanFingerprint);
        final double[] probs = new double[v.size()];
        probs[170] = 0.25;
        final ProbabilityFingerprint p = mask.mask(probs);
        // The probability at absolute bit 170 lands at relative position 1.
        assertArrayEquals(new double[]{0, 0.25, 0}, p.toProbabilityArray());
        assertEquals(0.25, p.getProbability(170));
        final int[] seen = new int[3];
        int k = 0;
        // Iteration gives the absolute index of each allowed bit, including the bits whose
        // probability is 0.
        for (FPIter it : p) seen[k++] = it.getIndex();
        assertArrayEquals(new int[]{3, 170, 200}, seen);
        // masking a masked fingerprint again, with a coarser mask
        final MaskedFingerprintVersion coarse = MaskedFingerprintVersion.buildMaskFor(v).disableAll().enable(200).toMask();
        // A coarser mask built on v can be applied to a fingerprint that was already masked; only
        // bit 200 survives, with probability 0.
        assertArrayEquals(new double[]{0}, coarse.mask(p).toProbabilityArray());
        assertArrayEquals(new short[]{200}, coarse.mask(b).toIndizesArray());

        // intersection, inversion and the mask of a mask
        final MaskedFingerprintVersion maccs = v.getMaskFor(USED_FINGERPRINTS.MACCS);
        // MACCS covers bits 0 to 165, so only bit 3 is in both masks.
        assertArrayEquals(new int[]{3}, mask.getIntersection(maccs).allowedIndizes());
        // Inversion enables every bit of v except the three.
        assertEquals(v.size() - 3, mask.invert().size());
        // A builder started from a mask begins with that mask's enabled bits, so disabling 170 and
        // 200 leaves only bit 3.
        assertArrayEquals(new int[]{3}, MaskedFingerprintVersion.buildMaskFor(mask).disable(170).disable(200).toMask().allowedIndizes());
        // A mask of a mask still refers to the unmasked version v.
        assertSame(v, MaskedFingerprintVersion.buildMaskFor(mask).toMask().getMaskedFingerprintVersion());
        // fingerprints of different versions are not comparable
        assertThrows(IllegalArgumentException.class, () -> b.tanimoto(new BooleanFingerprint(v, full)));
    }
}
