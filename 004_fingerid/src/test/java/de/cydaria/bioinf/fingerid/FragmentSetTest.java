/*
 * Checks FragmentSet: its fixed list of small formulas holds 55 distinct entries, and
 * findFragmentsInTrees counts, for each listed formula, how many fragments of the given trees
 * contain it.
 */
package de.cydaria.bioinf.fingerid;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FTree;

import java.util.Map;
import java.util.stream.StreamSupport;

import org.junit.jupiter.api.Test;

class FragmentSetTest {

    @Test
    void findsTheSmallCompositionsContainedInFragments() {
        assertEquals(55, StreamSupport.stream(FragmentSet.getMatchingFormulas().spliterator(), false).distinct().count());
        final FTree tree = new FTree(MolecularFormula.parse("C2H6O"));
        tree.addFragment(tree.getRoot(), MolecularFormula.parse("CH4"));
        // C lies in both fragments, C2H6O and CH4, hence 2; C2, CO and C2O fit only the root, and
        // no formula with H is counted.
        assertEquals(Map.of(MolecularFormula.parse("C"), 2, MolecularFormula.parse("O"), 1, MolecularFormula.parse("C2"), 1,
                MolecularFormula.parse("CO"), 1, MolecularFormula.parse("C2O"), 1), FragmentSet.findFragmentsInTrees(new FTree[]{tree}));
    }
}
