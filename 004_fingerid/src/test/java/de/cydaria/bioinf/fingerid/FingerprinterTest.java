/*
 * Checks Fingerprinter, which turns SMILES or InChI strings into CDK molecules and those into
 * fingerprints laid out by a CdkFingerprintVersion. Structures pass through convertSmiles2Mol or
 * the computeFingerprintFrom* methods; computeFingerprints gives one BitSet per fingerprint block,
 * and fingerprintsToBooleans joins them into the flat boolean array a version's fingerprint holds.
 * FormulaBits is tested against that flat layout: it fills in, or masks out, the PubChem bits it
 * can set from a molecular formula alone.
 */
package de.cydaria.bioinf.fingerid;

import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.fp.CdkFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.CdkFingerprintVersion.USED_FINGERPRINTS;
import de.cydaria.bioinf.ChemistryBase.fp.Fingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.MaskedFingerprintVersion;
import org.junit.jupiter.api.Test;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.exception.InvalidSmilesException;

import java.util.BitSet;

import static org.junit.jupiter.api.Assertions.*;

class FingerprinterTest {

    /**
     * The two SMILES differ only where caffeine has n(C) and theobromine [nH], so their
     * fingerprints are close but not identical.
     */
    static final String CAFFEINE = "Cn1cnc2c1c(=O)n(C)c(=O)n2C";
    static final String THEOBROMINE = "Cn1cnc2c1c(=O)[nH]c(=O)n2C";

    @Test
    void caffeineAndTheobromineFromSmiles() throws CDKException {
        final Fingerprinter fingerprinter = Fingerprinter.getFor(CdkFingerprintVersion.getDefault());
        final Fingerprint caffeine = fingerprinter.computeFingerprintFromSMILES(CAFFEINE);
        final Fingerprint theobromine = fingerprinter.computeFingerprintFromSMILES(THEOBROMINE);
        // The boolean array has one entry per bit of the default version, 6269 in all, set or not.
        assertEquals(6269, caffeine.toBooleanArray().length);
        final double t = caffeine.tanimoto(theobromine);
        // Strictly below 1, so the one-group difference must change at least one bit.
        assertTrue(t > 0.8 && t < 1, "Tanimoto " + t);
        // the same structure from Kekulé SMILES and from its InChI gives the same bits
        assertEquals(caffeine, fingerprinter.computeFingerprintFromSMILES("CN1C=NC2=C1C(=O)N(C)C(=O)N2C"));
        assertEquals(caffeine, fingerprinter.computeFingerprintFromInChI("InChI=1S/C8H10N4O2/c1-10-4-9-6-5(10)7(13)12(3)8(14)11(6)2/h4H,1-3H3"));
        // FP3: aryl, heteroatom and ring
        assertArrayEquals(new short[]{44, 45, 48}, CdkFingerprintVersion.getDefault().getMaskFor(USED_FINGERPRINTS.OPENBABEL).mask(caffeine).toIndizesArray());
    }

    @Test
    void invalidStructuresAreRejected() throws CDKException {
        final Fingerprinter fingerprinter = Fingerprinter.getFor(CdkFingerprintVersion.getDefault());
        // The ring bond 1 and the branch are both left open, so the SMILES cannot be parsed.
        assertThrows(InvalidSmilesException.class, () -> fingerprinter.computeFingerprintFromSMILES("C1CC(C"));
        assertThrows(CDKException.class, () -> fingerprinter.computeFingerprintFromInChI("InChI=1S/nonsense"));
        // An unknown block name throws instead of giving a fingerprinter.
        assertThrows(CDKException.class, () -> Fingerprinter.getFingerprinterByName("fp2"));
    }

    @Test
    void blocksFollowTheVersionAndTheMask() throws CDKException {
        // blocks in the order of the list, found by name as the configuration names them
        final Fingerprinter byName = new Fingerprinter(java.util.Arrays.asList(
                Fingerprinter.getFingerprinterByName("Maccs"), Fingerprinter.getFingerprinterByName("pubchem")));
        // The version names PUBCHEM first, yet its fingerprint must equal the MACCS-then-PubChem
        // booleans below, so the bit layout does not follow the order of these arguments.
        final CdkFingerprintVersion pm = new CdkFingerprintVersion(USED_FINGERPRINTS.PUBCHEM, USED_FINGERPRINTS.MACCS);
        final BitSet[] bits = byName.computeFingerprints(byName.convertSmiles2Mol(CAFFEINE));
        final boolean[] all = byName.fingerprintsToBooleans(bits);
        // MACCS's 166 bits come first and PubChem's 881 follow, in the order of the list.
        assertEquals(166 + 881, all.length);
        // Each PubChem bit i reappears at index 166 + i of the flat array.
        for (int i = 0; i < 881; ++i) assertEquals(bits[1].get(i), all[166 + i]);
        assertEquals(new de.cydaria.bioinf.ChemistryBase.fp.BooleanFingerprint(pm, all), Fingerprinter.getFor(pm).computeFingerprintFromSMILES(CAFFEINE));
        // a masked version gives masked fingerprints
        final MaskedFingerprintVersion pubchem = pm.getMaskFor(USED_FINGERPRINTS.PUBCHEM);
        final Fingerprint masked = Fingerprinter.getFor(pubchem).computeFingerprintFromSMILES(CAFFEINE);
        assertSame(pubchem, masked.getFingerprintVersion());
        // The masked fingerprint keeps exactly the PubChem block, so its set-bit count equals that
        // block's BitSet cardinality.
        assertEquals(bits[1].cardinality(), masked.cardinality());
    }

    @Test
    void formulaBitsAreTheElementCountsOfPubchem() throws CDKException {
        final Fingerprinter fingerprinter = Fingerprinter.getFor(CdkFingerprintVersion.getDefault());
        // Reference bits from the full structure, in the default version's flat layout.
        final boolean[] truth = fingerprinter.fingerprintsToBooleans(fingerprinter.computeFingerprints(fingerprinter.convertSmiles2Mol(CAFFEINE)));
        final double[] restored = new double[truth.length];
        // Only the formula is given; restoreFingerprints writes 1 or 0 into the array at the
        // fingerprinter's indices.
        new FormulaBits().restoreFingerprints(fingerprinter, restored, MolecularFormula.parse("C8H10N4O2"));
        final int offset = CdkFingerprintVersion.getDefault().getOffsetFor(USED_FINGERPRINTS.PUBCHEM);
        int set = 0;
        for (int i = 0; i < truth.length; ++i) {
            // Formula bits are the first PUBCHEM_FORMULA_BITS indices of the PubChem block;
            // outside them restored must stay 0, inside them it must match the truth.
            final boolean formulaBit = i >= offset && i < offset + FormulaBits.PUBCHEM_FORMULA_BITS;
            assertEquals(formulaBit && truth[i] ? 1d : 0d, restored[i], "bit " + i);
            if (formulaBit && truth[i]) ++set;
        }
        // Guards against an all-zero match: caffeine's formula must set more than five of these
        // bits.
        assertTrue(set > 5);
        final Mask mask = new Mask(truth.length);
        // Removing the formula bits leaves every other index in use; the block's first index
        // becomes unused, the index right after the formula bits stays used.
        new FormulaBits().removeFingerprintBitsFrom(fingerprinter, mask);
        assertEquals(truth.length - FormulaBits.PUBCHEM_FORMULA_BITS, mask.usedIndizes().length);
        assertFalse(mask.isUsed(offset));
        assertTrue(mask.isUsed(offset + FormulaBits.PUBCHEM_FORMULA_BITS));
    }
}
