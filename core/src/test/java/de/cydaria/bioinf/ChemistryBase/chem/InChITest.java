/*
 * Checks InChI: the 2D key is the key's first block, the 2D string drops the stereo and isotope
 * layers, and the formula comes from the formula layer, corrected by the proton layer and summed
 * over dot-separated parts.
 */
package de.cydaria.bioinf.ChemistryBase.chem;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class InChITest {

    @Test
    void keysLayersAndFormula() {
        // L-alanine
        final InChI alanine = new InChI("QNAYBMKLOCPYGJ-REOHCLBHSA-N", "InChI=1S/C3H7NO2/c1-2(4)3(5)6/h2H,4H2,1H3,(H,5,6)/t2-/m0/s1");
        assertEquals("QNAYBMKLOCPYGJ", alanine.key2D());
        assertEquals("InChI=1S/C3H7NO2/c1-2(4)3(5)6/h2H,4H2,1H3,(H,5,6)", alanine.in2D);
        assertEquals(MolecularFormula.parse("C3H7NO2"), alanine.extractFormula());
        // isotope layer is cut as well
        assertEquals("InChI=1S/CH4/h1H4", InChI.inchi2d("InChI=1S/CH4/h1H4/i1+1"));
        // acetate: the /p layer removes a proton
        assertEquals(MolecularFormula.parse("C2H3O2"), new InChI(null, "InChI=1S/C2H4O2/c1-2(3)4/h1H3,(H,3,4)/p-1").extractFormula());
        // disconnected parts are summed
        assertEquals(MolecularFormula.parse("C2H3NaO2"), new InChI(null, "InChI=1S/C2H4O2.Na/c1-2(3)4;/h1H3,(H,3,4);/q;+1/p-1").extractFormula());
        // Without a key, key2D gives null.
        assertNull(new InChI(null, "InChI=1S/CH4/h1H4").key2D());
    }
}
