/*
 * Checks OpenBabelFingerprinter, which gets 55 FP3 bits for a structure by running the obabel
 * program. The checks cover known bit sets, an empty result, the error raised when the program
 * cannot run, and the parsing of the hex words it prints.
 */
package de.cydaria.bioinf.fingerid.fingerprints;

import org.junit.jupiter.api.Test;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

import java.util.BitSet;

import static org.junit.jupiter.api.Assertions.*;

class OpenBabelFingerprinterTest {

    private static IAtomContainer mol(String smiles) throws CDKException {
        return new SmilesParser(SilentChemObjectBuilder.getInstance()).parseSmiles(smiles);
    }

    @Test
    void fp3BitsComputedByObabel() throws CDKException {
        final OpenBabelFingerprinter ob = new OpenBabelFingerprinter();
        assertEquals(55, ob.getSize());
        // acetic acid: aldehyde or ketone pattern (2), hydroxy (26), alcohol (27), heteroatom (45),
        // HBD (47), carboxylic acid (49); as "obabel -ismi -ofpt -xfFP3 -xh" prints 0002a000 0c000004
        assertEquals(BitSet.valueOf(new long[]{(1L << 2) | (1L << 26) | (1L << 27) | (1L << 45) | (1L << 47) | (1L << 49)}),
                ob.getBitFingerprint(mol("CC(=O)O")).asBitSet());
        // ammonium: cation (0), the bit of the lowest word
        assertTrue(ob.getBitFingerprint(mol("[NH4+]")).get(0));
        // Ethane matches none of the patterns and sets no bits.
        assertEquals(0, ob.getBitFingerprint(mol("CC")).cardinality());
        // A missing program surfaces as a CDKException rather than as an empty fingerprint.
        final CDKException e = assertThrows(CDKException.class, () -> new OpenBabelFingerprinter("/nonexistent/obabel").getBitFingerprint(mol("C")));
        assertTrue(e.getMessage().contains("cannot run OpenBabel"));
    }

    @Test
    void parsesHexWordsHighestFirst() throws CDKException {
        // The last word holds bits 0 to 31 and the word before it bits 32 to 63: 00000002 gives
        // bit 1, and 00400000 gives bit 22 + 32 = 54.
        final BitSet bits = OpenBabelFingerprinter.parseHex(">x   2 bits set \n00400000 00000002 \n");
        assertEquals(BitSet.valueOf(new long[]{(1L << 1) | (1L << 54)}), bits);
        assertThrows(CDKException.class, () -> OpenBabelFingerprinter.parseHex(""));
        // This word pair sets bit 55, one past the 55 bits, and parsing throws.
        assertThrows(CDKException.class, () -> OpenBabelFingerprinter.parseHex(">x\n00800000 00000000\n"));
    }
}
