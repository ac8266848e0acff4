package de.cydaria.bioinf.fingerid.kernels;

import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FTree;
import de.cydaria.bioinf.ChemistryBase.ms.ft.Fragment;
import de.cydaria.bioinf.fingerid.KernelRequirements;
import de.cydaria.bioinf.fingerid.utils.FormulaWeighter;

import java.util.Set;

/**
 * Unfragmented-subformula tree kernel: compares how far down two trees the fragment formulas of
 * the training trees stay whole, i.e. the dot product of {@link #getVector} of both trees over the
 * fragment formulas of the training trees, with depth {@link #DEPTH}.
 */
public class UFS extends LB {
    private static final int DEPTH = 3;

    @Override
    public String getName() {
        return "UFS";
    }

    /**
     * For each formula g of the given subformulas that the root contains: the depth (number of
     * losses below the root) of the deepest fragment that still contains g, at most depth, divided
     * by depth. As every fragment is contained in its parent, g is whole on the whole path down to
     * that fragment. Formulas that do not stay whole below the root get no weight.
     */
    public static FormulaWeighter getVector(Set<MolecularFormula> subformulas, FTree tree, int depth) {
        final int[] depths = new int[tree.numberOfVertices()];
        for (Fragment f : tree) {
            if (!f.isRoot()) depths[f.getVertexId()] = depths[f.getParent().getVertexId()] + 1;
        }
        final MolecularFormula root = tree.getRoot().getFormula();
        final FormulaWeighter vector = new FormulaWeighter();
        for (MolecularFormula g : subformulas) {
            if (!root.isSubtractable(g)) continue;
            int deepest = 0;
            for (Fragment f : tree) {
                if (depths[f.getVertexId()] > deepest && f.getFormula().isSubtractable(g)) deepest = depths[f.getVertexId()];
            }
            if (deepest > 0) vector.set(g, Math.min(deepest, depth) / (double) depth);
        }
        return vector;
    }

    @Override
    protected Set<MolecularFormula> featureSpace(FTree[] trees, KernelRequirements requirements) {
        return (requirements != null ? requirements : new KernelRequirements(trees, null, null)).getFragmentFormulas();
    }

    @Override
    protected FormulaWeighter features(FTree tree, Set<MolecularFormula> space) {
        return getVector(space, tree, DEPTH);
    }
}
