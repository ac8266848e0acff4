/*
 * Checks MolecularFormula parsing of plain, condensed, grouped, dotted, multiplied and negative
 * notations, its masses and RDBE, its arithmetic, Hill formatting and element checks, and
 * FormulaConstraints parsing and bounds.
 */
package de.cydaria.bioinf.ChemistryBase.chem;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class MolecularFormulaTest {

    @Test
    void parsesFormulaNotationsAndComputesMonoisotopicMass() {
        final MolecularFormula glucose = MolecularFormula.parse("C6H12O6");
        assertEquals(180.063388, glucose.getMass(), 1e-5);
        assertEquals(180, glucose.getIntMass());
        // Condensed notation sums repeated elements: CH3COOH gives C2H4O2.
        assertEquals(MolecularFormula.parse("C2H4O2"), MolecularFormula.parse("CH3COOH"));
        assertEquals(MolecularFormula.parse("C3H6O"), MolecularFormula.parse("(CH3)2CO"));
        // A dot adds the parts: C2H6O plus H2O is C2H8O2.
        assertEquals(MolecularFormula.parse("C2H8O2"), MolecularFormula.parse("C2H6O.H2O"));
        // A leading number multiplies what follows.
        assertEquals(MolecularFormula.parse("H4O2"), MolecularFormula.parse("2H2O"));
        assertEquals(-1, MolecularFormula.parse("H-1").numberOfHydrogens());
        assertEquals(34.968853, MolecularFormula.parse("Cl").getMass(), 1e-6);
        // RDBE of C6H6 is 6 - 6/2 + 1 = 4.
        assertEquals(4d, MolecularFormula.parse("C6H6").rdbe(), 1e-12);
    }

    @Test
    void rejectsMalformedFormulas() {
        // Each string must fail: unbalanced brackets, unknown or lowercase symbols, a dangling
        // minus, a doubled dot, or no element.
        for (String bad : new String[]{"C6H12O6)", "(C6", "Xx2", "c6h6", "C-", "C6..H6", "12"}) {
            assertThrows(IllegalArgumentException.class, () -> MolecularFormula.parse(bad), bad);
        }
    }

    @Test
    void arithmeticAndHillNotation() {
        final MolecularFormula water = MolecularFormula.parse("H2O");
        final MolecularFormula glucose = MolecularFormula.parse("C6H12O6");
        assertEquals("C6H10O5", glucose.subtract(water).formatByHill());
        // Two glucose minus one water: C12H24O12 - H2O = C12H22O11.
        assertEquals(MolecularFormula.parse("C12H22O11"), glucose.multiply(2).subtract(water));
        assertEquals(glucose, glucose.add(water).subtract(water));
        assertTrue(glucose.isSubtractable(water));
        assertFalse(water.isSubtractable(glucose));
        assertTrue(water.subtract(water).isEmpty());
        assertEquals(MolecularFormula.emptyFormula(), water.subtract(water));
        // without carbon all elements are alphabetical; with carbon C and H come first
        assertEquals("ClH", MolecularFormula.parse("HCl").formatByHill());
        // BrCH2CH2OH sums to C2H5BrO; after C and H the rest follow alphabetically.
        assertEquals("C2H5BrO", MolecularFormula.parse("BrCH2CH2OH").formatByHill());
        // ordered by mass
        assertTrue(water.compareTo(glucose) < 0);
        final PeriodicTable T = PeriodicTable.getInstance();
        assertArrayEquals(new Element[]{T.getByName("H"), T.getByName("C"), T.getByName("O")}, glucose.elementArray());
        assertTrue(MolecularFormula.parse("C6H5Br").isCHNOPSBBrClFI());
        assertFalse(MolecularFormula.parse("C6H5Na").isCHNOPSBBrClFI());
    }

    @Test
    void formulaConstraintsBoundElements() {
        final PeriodicTable T = PeriodicTable.getInstance();
        // The bracket caps phosphorus at 2; elements not listed are not allowed.
        final FormulaConstraints fc = new FormulaConstraints("CHNOP[2]FI");
        assertEquals(2, fc.getUpperbound(T.getByName("P")));
        assertTrue(fc.isSatisfied(MolecularFormula.parse("C6H15O4P")));
        // Three phosphorus atoms exceed the cap of 2.
        assertTrue(fc.isViolated(MolecularFormula.parse("C6H15O8P3")));
        assertTrue(fc.isViolated(MolecularFormula.parse("C6H5Cl")));
        final FormulaConstraints extended = fc.getExtendedConstraints(T.getByName("Cl"));
        assertTrue(extended.isSatisfied(MolecularFormula.parse("C6H5Cl")));
        // toString gives a string that parses back to an equal constraint set.
        assertEquals(fc, new FormulaConstraints(fc.toString()));
        // An unclosed bracket is rejected.
        assertThrows(IllegalArgumentException.class, () -> new FormulaConstraints("CHNOP[2"));
    }
}
