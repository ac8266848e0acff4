/*
 * Checks feature fingerprinters on toluene and cyclohexane. The checks cover SMARTS matching, one
 * query tool switched to a new pattern, trimming of highlighting SMARTS, and whether a single bond
 * splits a molecule into two given formulas.
 */
package de.cydaria.bioinf.fingerid.gui;

import org.junit.jupiter.api.Test;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

import static org.junit.jupiter.api.Assertions.*;

class FeatureFingerprinterTest {

    private static IAtomContainer mol(String smiles) throws CDKException {
        return new SmilesParser(SilentChemObjectBuilder.getInstance()).parseSmiles(smiles);
    }

    @Test
    void smartsAndBondBreakFeatures() throws CDKException {
        final IAtomContainer toluene = mol("Cc1ccccc1"), cyclohexane = mol("C1CCCCC1");
        assertTrue(new SmartsFingerprinter("c[CH3]").matches(toluene));
        assertFalse(new SmartsFingerprinter("c[CH3]").matches(cyclohexane));
        // An unclosed ring bond in the SMARTS is rejected when the fingerprinter is built.
        assertThrows(IllegalArgumentException.class, () -> new SmartsFingerprinter("c1ccc"));
        // the query tool switches patterns on the same structures
        final FasterSmartsQueryTool q = new FasterSmartsQueryTool("[R]", SilentChemObjectBuilder.getInstance());
        assertTrue(q.matches(cyclohexane));
        q.setSmarts("a");
        assertFalse(q.matches(cyclohexane));
        assertTrue(q.matches(toluene));
        // The surrounding spaces are removed.
        assertArrayEquals(new String[]{"a"}, new FingerprinterTool(" a ").getHighlightingSmarts());
        // toluene splits into phenyl and methyl at its only acyclic bond; ring bonds never split
        assertTrue(new BondBreakFormulaEnvironmentFingerprinter("CH3", "C6H5").matches(toluene));
        // CH2 plus C6H6 adds up to toluene's C7H8, yet no single bond produces that split.
        assertFalse(new BondBreakFormulaEnvironmentFingerprinter("CH2", "C6H6").matches(toluene));
        // Every bond of cyclohexane is a ring bond, so no split into two halves is found.
        assertFalse(new BondBreakFormulaEnvironmentFingerprinter("C3H6", "C3H6").matches(cyclohexane));
    }
}
