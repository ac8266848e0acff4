package de.cydaria.bioinf.fingerid;

import de.cydaria.bioinf.ChemistryBase.chem.Element;
import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.chem.PeriodicTable;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FTree;
import de.cydaria.bioinf.ChemistryBase.ms.ft.Fragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The element compositions of small substructures looked for in fragment formulas: every
 * hydrogen-free formula of one to three atoms of C, N, O, P and S (55 formulas).
 */
public class FragmentSet {

    private static final String[] ELEMENTS = {"C", "N", "O", "P", "S"};
    private static final int MAX_ATOMS = 3;
    private static final List<MolecularFormula> FORMULAS = Collections.unmodifiableList(compositions());

    private FragmentSet() {
    }

    public static Iterable<MolecularFormula> getMatchingFormulas() {
        return FORMULAS;
    }

    /**
     * the formulas of the set contained in some fragment of the trees, each with the number of
     * fragments that contain it
     */
    public static Map<MolecularFormula, Integer> findFragmentsInTrees(FTree[] trees) {
        final Map<MolecularFormula, Integer> found = new HashMap<>();
        for (FTree tree : trees)
            for (Fragment f : tree)
                for (MolecularFormula g : FORMULAS)
                    if (f.getFormula().isSubtractable(g)) found.merge(g, 1, Integer::sum);
        return found;
    }

    private static List<MolecularFormula> compositions() {
        final PeriodicTable table = PeriodicTable.getInstance();
        final List<MolecularFormula> formulas = new ArrayList<>();
        addCompositions(table, new int[ELEMENTS.length], 0, 0, formulas);
        return formulas;
    }

    /**
     * adds every composition that extends counts with elements from index first on
     */
    private static void addCompositions(PeriodicTable table, int[] counts, int first, int atoms, List<MolecularFormula> formulas) {
        if (atoms > 0) {
            final Map<Element, Integer> map = new HashMap<>();
            for (int e = 0; e < counts.length; ++e) if (counts[e] > 0) map.put(table.getByName(ELEMENTS[e]), counts[e]);
            formulas.add(MolecularFormula.fromElementMap(map));
        }
        if (atoms == MAX_ATOMS) return;
        for (int e = first; e < counts.length; ++e) {
            ++counts[e];
            addCompositions(table, counts, e, atoms + 1, formulas);
            --counts[e];
        }
    }
}
