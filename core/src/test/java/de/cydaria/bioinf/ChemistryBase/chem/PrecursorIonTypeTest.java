/*
 * Checks how precursor ion types are read from names, written back in one canonical form, and used
 * to convert between neutral masses or formulas and the measured ion. Each case starts from a name
 * passed to getPrecursorIonType. The shared glucose formula supplies the neutral mass, about
 * 180.0634, from which the expected m/z values are worked out. The last two tests check that the
 * periodic table's lookups by name and by mass return null where the parser would fail or nothing
 * matches.
 */
package de.cydaria.bioinf.ChemistryBase.chem;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class PrecursorIonTypeTest {

    /**
     * Its monoisotopic mass is the base of the expected m/z values in the mass tests.
     */
    private static final MolecularFormula GLUCOSE = MolecularFormula.parse("C6H12O6");

    @Test
    void precursorMassOfCommonIonTypes() {
        final double m = GLUCOSE.getMass();
        // 180.0634 plus a proton (about 1.0073) gives 181.0707; the 1e-4 tolerance covers the
        // rounding of the expected values.
        assertEquals(181.0707, PrecursorIonType.getPrecursorIonType("[M+H]+").neutralMassToPrecursorMass(m), 1e-4);
        // Sodium adds about 22.9892 instead of a proton.
        assertEquals(203.0526, PrecursorIonType.getPrecursorIonType("[M+Na]+").neutralMassToPrecursorMass(m), 1e-4);
        // The negative ion is the neutral mass minus a proton: 180.0634 - 1.0073 = 179.0561.
        assertEquals(179.0561, PrecursorIonType.getPrecursorIonType("[M-H]-").neutralMassToPrecursorMass(m), 1e-4);
        // NH4+ adds about 18.0338.
        assertEquals(198.0972, PrecursorIonType.getPrecursorIonType("[M+NH4]+").neutralMassToPrecursorMass(m), 1e-4);
        // The water loss is applied with the protonation: 181.0707 - 18.0106 = 163.0601.
        assertEquals(163.0601, PrecursorIonType.getPrecursorIonType("[M+H-H2O]+").neutralMassToPrecursorMass(m), 1e-4);
        final PrecursorIonType h = PrecursorIonType.getPrecursorIonType("[M+H]+");
        // Converting to the ion mass and back must return the neutral mass almost exactly, far
        // tighter than the other checks.
        assertEquals(m, h.precursorMassToNeutralMass(h.neutralMassToPrecursorMass(m)), 1e-9);
    }

    @Test
    void namesAreReadInSeveralFormsAndWrittenCanonically() {
        final PrecursorIonType nh4 = PrecursorIonType.getPrecursorIonType("[M+NH4]+");
        // [M+NH4]+ is read as a protonation plus an NH3 adduct, so its ionization equals that of
        // [M+H]+.
        assertEquals(MolecularFormula.parse("NH3"), nh4.getAdduct());
        assertEquals(PrecursorIonType.getPrecursorIonType("[M+H]+").getIonization(), nh4.getIonization());
        // Spaces and writing NH4 as NH3 + H still give an equal type.
        assertEquals(nh4, PrecursorIonType.getPrecursorIonType("[M + NH3 + H]+"));
        assertEquals("[M+NH4]+", PrecursorIonType.getPrecursorIonType("[M+NH3+H]+").toString());
        // Brackets and the charge sign may be left out of the input; the output always has them.
        assertEquals("[M+H]+", PrecursorIonType.getPrecursorIonType("M+H").toString());
        // The canonical form puts the protonation before the in-source loss, whatever order was
        // given.
        assertEquals("[M+H-H2O]+", PrecursorIonType.getPrecursorIonType("[M-H2O+H]+").toString());
        assertEquals("[M+H]+", nh4.withoutAdduct().toString());
        assertEquals(-1, PrecursorIonType.getPrecursorIonType("[M+Cl]-").getCharge());
        // The adduct is added to the neutral formula: C6H12O5 + H2O = C6H14O6.
        assertEquals(MolecularFormula.parse("C6H14O6"), PrecursorIonType.getPrecursorIonType("[M+H2O+H]+").neutralMoleculeToMeasuredNeutralMolecule(MolecularFormula.parse("C6H12O5")));
        // The reverse direction undoes the in-source loss: C6H10O5 + H2O = C6H12O6.
        assertEquals(MolecularFormula.parse("C6H12O6"), PrecursorIonType.getPrecursorIonType("[M+H-H2O]+").measuredNeutralMoleculeToNeutralMolecule(MolecularFormula.parse("C6H10O5")));
        final PrecursorIonType unknown = PrecursorIonType.unknown(1);
        assertTrue(unknown.isIonizationUnknown());
        // The name of an unknown type with charge 1 must parse back to an equal type.
        assertEquals(unknown, PrecursorIonType.getPrecursorIonType(unknown.toString()));
        // [M+Na]+ has no adduct or loss, so the type rebuilt from its ionization alone equals it.
        assertEquals(PrecursorIonType.getPrecursorIonType("[M+Na]+"), PrecursorIonType.getPrecursorIonType(PrecursorIonType.getPrecursorIonType("[M+Na]+").getIonization()));
    }

    @Test
    void unreadableNames() {
        // Each string is broken in a different way: an unknown molecule symbol, an unknown
        // element, a charge that does not fit a single proton, an unclosed bracket, and no M at
        // all. The string is also the failure message.
        for (String bad : new String[]{"[X+H]+", "[M+Hx]+", "[M+H]2+", "[M+H", "H+"}) {
            assertThrows(IllegalArgumentException.class, () -> PrecursorIonType.getPrecursorIonType(bad), bad);
            // The name lookup returns null instead of throwing for the same strings.
            assertNull(PeriodicTable.getInstance().ionByName(bad), bad);
        }
    }

    @Test
    void ionByMassFindsTheClosestKnownIonOfTheCharge() {
        final PeriodicTable T = PeriodicTable.getInstance();
        final double sodiumMz = 203.0526;
        // 203.0526 - 180.0634 = 22.9892 is the mass of a sodium cation, which lies within 0.003 of
        // [M+Na]+ at charge +1.
        assertEquals("[M+Na]+", T.ionByMass(sodiumMz - GLUCOSE.getMass(), 0.003, 1).toString());
        // The same mass difference finds no known ion at charge -1.
        assertNull(T.ionByMass(sodiumMz - GLUCOSE.getMass(), 0.003, -1));
        // No known positive ion lies within 0.003 of 5.0.
        assertNull(T.ionByMass(5.0, 0.003, 1));
    }
}
