/*
 * Checks that decomposing the mass 180.0634 over the C, H, N and O alphabet yields only formulas
 * inside the ppm window. It also checks that per-element bounds narrow the result the same way
 * whether they are given as an Interval map to decomposeToFormulas or as a FormulaConstraints
 * string to formulaIterator. The alphabet and the glucose formula are static constants built once
 * from the periodic table singleton.
 */
package de.cydaria.bioinf.MassDecomposer.Chemistry;

import de.cydaria.bioinf.ChemistryBase.chem.ChemicalAlphabet;
import de.cydaria.bioinf.ChemistryBase.chem.Element;
import de.cydaria.bioinf.ChemistryBase.chem.FormulaConstraints;
import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.chem.PeriodicTable;
import de.cydaria.bioinf.ChemistryBase.ms.Deviation;
import de.cydaria.bioinf.MassDecomposer.Interval;
import org.junit.jupiter.api.Test;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class MassToFormulaDecomposerTest {

    private static final PeriodicTable T = PeriodicTable.getInstance();
    private static final ChemicalAlphabet CHNO = new ChemicalAlphabet(T.getAllByName("C", "H", "N", "O"));
    private static final MolecularFormula GLUCOSE = MolecularFormula.parse("C6H12O6");

    @Test
    void decomposesIntoFormulasWithinTheWindow() {
        // A null bounds map leaves every element of the alphabet at its default range.
        final List<MolecularFormula> formulas = new MassToFormulaDecomposer(CHNO).decomposeToFormulas(180.0634, new Deviation(5), null);
        assertTrue(formulas.contains(GLUCOSE));
        for (MolecularFormula f : formulas) {
            // The tolerance 180.0634 * 5e-6, about 0.0009, is the 5 ppm window that Deviation(5)
            // is expected to allow.
            assertEquals(180.0634, f.getMass(), 180.0634 * 5e-6, f.toString());
            assertTrue(f.isAllPositiveOrZero() && !f.isEmpty(), f.toString());
        }
    }

    @Test
    void boundsOfTheMapAreRespected() {
        final Map<Element, Interval> bounds = CHNO.toMap();
        // Capping oxygen at 5 rules out glucose (O6), and exactly one formula is expected to
        // remain, so comparing lists also pins that there are no duplicates.
        bounds.put(T.getByName("O"), new Interval(0, 5));
        assertEquals(List.of(MolecularFormula.parse("C5H6N7O")), new MassToFormulaDecomposer(CHNO).decomposeToFormulas(180.0634, new Deviation(5), bounds));
    }

    @Test
    void iteratorFollowsTheConstraints() {
        final MassToFormulaDecomposer decomposer = new MassToFormulaDecomposer(CHNO);
        final Map<Element, Interval> bounds = CHNO.toMap();
        bounds.put(T.getByName("N"), new Interval(1, 3));
        bounds.put(T.getByName("O"), new Interval(0, 5));
        final Set<MolecularFormula> fromIterator = new HashSet<>();
        // Deviation(20) widens the window to about 0.0036, and the string's N[1-3] and O[5] must
        // express the same limits as the map built above for the two results to match.
        decomposer.formulaIterator(180.0634, new Deviation(20), new FormulaConstraints("CHN[1-3]O[5]")).forEachRemaining(fromIterator::add);
        assertEquals(Set.of(MolecularFormula.parse("C9H10NO3"), MolecularFormula.parse("C4H10N3O5")), fromIterator);
        // Comparing as sets ignores any difference in order between the iterator and the list.
        assertEquals(fromIterator, new HashSet<>(decomposer.decomposeToFormulas(180.0634, new Deviation(20), bounds)));
        // S lies outside the alphabet, so no formula reaches its lower bound
        assertFalse(decomposer.formulaIterator(180.0634, new Deviation(20), new FormulaConstraints("CHNOS[1-2]")).hasNext());
    }
}
