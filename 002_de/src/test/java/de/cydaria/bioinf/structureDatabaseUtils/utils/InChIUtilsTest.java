/*
 * Checks InChIUtils on fixed inputs. It covers charges summed from SMILES bracket atoms and from
 * the /q and /p layers, formulas with implicit hydrogens, detection of multi-component and
 * isotope-labelled InChIs, and conversion of a non-standard InChI to the standard InChI and key.
 */
package de.cydaria.bioinf.structureDatabaseUtils.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;

import org.junit.jupiter.api.Test;

class InChIUtilsTest {
    /**
     * This InChI has two components. /q;+1 sums to +1 and /p-1 gives -1, so the net charge is 0.
     */
    private static final InChI SODIUM_ACETATE = new InChI(null, "InChI=1S/C2H4O2.Na/c1-2(3)4;/h1H3,(H,3,4);/q;+1/p-1");

    @Test
    void chargesFromSmilesAndFromTheChargeAndProtonLayers() throws Exception {
        // [Ca++] counts 2 through its repeated sign and [O-] counts -1, giving 1.
        assertEquals(1, InChIUtils.getFormalChargeFromSmiles("[Ca++].CC(=O)[O-]"));
        assertEquals(3, InChIUtils.getFormalChargeFromSmiles("[Fe+3]"));
        assertEquals(-2, InChIUtils.getFormalChargeFromSmiles("[O-]S(=O)(=O)[O-]"));
        // The bond '-' lies outside any bracket, so it adds no charge.
        assertEquals(0, InChIUtils.getFormalChargeFromSmiles("C-C(=O)O"));
        assertEquals(1, InChIUtils.getQCharge(SODIUM_ACETATE));
        assertEquals(-1, InChIUtils.getPCharge(SODIUM_ACETATE));
        assertEquals(0, InChIUtils.getFormalChargeFromInChI(SODIUM_ACETATE));
        assertEquals(1, InChIUtils.getFormalChargeFromInChI(new InChI(null, "InChI=1S/C4H12N/c1-5(2,3)4/h1-4H3/q+1")));
        assertEquals(MolecularFormula.parse("H4N"), InChIUtils.formulaFromSmiles("[NH4+]"));
    }

    @Test
    void componentsIsotopesAndStandardInchis() {
        assertFalse(InChIUtils.isConnected(SODIUM_ACETATE.in3D));
        // The leading count 2 in 2ClH marks repeated components, so this is not one connected
        // structure.
        assertFalse(InChIUtils.isConnected("InChI=1S/2ClH/h2*1H"));
        assertTrue(InChIUtils.isConnected("InChI=1S/C2H6O/c1-2-3/h3H,2H2,1H3"));
        assertTrue(InChIUtils.hasIsotopes("InChI=1S/CH4/h1H4/i1+1"));
        final InChI standard = InChIUtils.getStandardInchi(new InChI(null, "InChI=1/C2H6O/c1-2-3/h3H,2H2,1H3"));
        assertEquals("InChI=1S/C2H6O/c1-2-3/h3H,2H2,1H3", standard.in3D);
        assertEquals("LFQSCWFLJHTTHZ-UHFFFAOYSA-N", standard.key);
        assertEquals("LFQSCWFLJHTTHZ-UHFFFAOYSA-N", InChIUtils.inchi2inchiKey(standard.in3D));
        assertTrue(InChIUtils.isInchiKey(standard.key));
        assertFalse(InChIUtils.isInchiKey("LFQSCWFLJHTTHZ"));
    }
}
