package de.cydaria.bioinf.fingerid.kernels;

import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FTree;
import de.cydaria.bioinf.ChemistryBase.ms.ft.Fragment;
import de.cydaria.bioinf.fingerid.utils.FormulaWeighter;

import java.util.Set;

/**
 * Node-based tree kernel: the number of pairs of fragments (nodes, the roots included) with equal
 * formulas of two trees.
 */
public class NB extends LB {

    @Override
    public String getName() {
        return "NB";
    }

    @Override
    protected FormulaWeighter features(FTree tree, Set<MolecularFormula> space) {
        final FormulaWeighter vector = new FormulaWeighter();
        for (Fragment f : tree) vector.increment(f.getFormula());
        return vector;
    }
}
