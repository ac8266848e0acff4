/*
 * Checks the ECFP fingerprinter against its own per-bit details. It also checks a
 * SphericalFingerprint built from chosen atom spheres, whose bits mark which of those spheres a
 * parsed structure contains.
 */
package de.cydaria.bioinf.fingerid.fingerprints;

import org.junit.jupiter.api.Test;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.fingerprint.CircularFingerprinter;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

import java.util.BitSet;
import java.util.HashSet;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class CircularFingerprintersTest {

    private static IAtomContainer mol(String smiles) throws CDKException {
        return new SmilesParser(SilentChemObjectBuilder.getInstance()).parseSmiles(smiles);
    }

    @Test
    void ecfpDetailsNameTheSetBits() throws CDKException {
        final ECFPFingerprinter ecfp = new ECFPFingerprinter();
        final BitSet bits = ecfp.getBitFingerprint(mol("CCO")).asBitSet();
        final BitSet fromDetails = new BitSet();
        // The hashCode of each detail is the index of the bit it sets.
        for (CircularFingerprinter.FP fp : ecfp.getFingerprintDetails()) fromDetails.set(fp.hashCode);
        assertEquals(bits, fromDetails);
        assertEquals(bits.cardinality(), ecfp.getRelevantFingerprintDetails().length);
    }

    @Test
    void spheresOfAStructureGiveItsBits() throws CDKException {
        // Radius 1 on ethanol gives one sphere per heavy atom, three in all.
        final List<SphericalFingerprint.Sphere> ethanol = SphericalFingerprint.generateAllSpheresFrom(mol("CCO"), 1);
        assertEquals(3, ethanol.size());
        final SphericalFingerprint.Sphere aroundC1 = ethanol.get(1);
        // The text form of a sphere parses back to an equal sphere.
        assertEquals(aroundC1, SphericalFingerprint.Sphere.fromString(aroundC1.toString()));
        // the sphere of the middle carbon of ethanol is the whole molecule; it does not occur in propane
        final SphericalFingerprint.Sphere other = SphericalFingerprint.generateAllSpheresFrom(mol("CCC"), 2).get(0);
        final SphericalFingerprint sfp = new SphericalFingerprint(new SphericalFingerprint.Sphere[]{aroundC1, other});
        // getRadius lists the radius of each sphere in the order the spheres were given.
        assertArrayEquals(new int[]{1, 2}, sfp.getRadius());
        // Bit k stands for the k-th sphere: OCC, which is ethanol written backwards, sets only bit
        // 0 (value 1), and propane sets only bit 1 (value 2).
        assertEquals(BitSet.valueOf(new long[]{1}), sfp.getBitFingerprint(mol("OCC")).asBitSet());
        assertEquals(BitSet.valueOf(new long[]{2}), sfp.getBitFingerprint(mol("CCC")).asBitSet());
        // propanol: CC, CCC, CCO and CO
        assertEquals(4, new HashSet<>(SphericalFingerprint.generateAllSpheresFrom(mol("CCCO"), 1)).size());
    }
}
