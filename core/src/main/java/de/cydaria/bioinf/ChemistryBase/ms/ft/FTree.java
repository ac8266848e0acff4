package de.cydaria.bioinf.ChemistryBase.ms.ft;

import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.graphUtils.tree.TreeAdapter;

import java.util.List;

/**
 * A fragmentation tree: the root is the formula of the precursor, every other fragment hangs
 * below its parent by one loss. The tree weight is the sum of the weights of its losses (as set
 * by whoever built it). Fragments are kept in the order they were added, so parents come before
 * their children.
 */
public class FTree extends AbstractFragmentationGraph {
    private double treeWeight;

    public FTree(MolecularFormula rootFormula) {
        newFragment(rootFormula, 0);
    }

    /**
     * A copy of the tree with its weight and all annotations.
     */
    public FTree(FTree tree) {
        newFragment(tree.getRoot().getFormula(), tree.getRoot().getColor());
        for (Loss l : tree.losses) {
            final Fragment child = newFragment(l.getTarget().getFormula(), l.getTarget().getColor());
            newLoss(fragments.get(l.getSource().getVertexId()), child, l.getFormula(), l.getWeight());
        }
        this.treeWeight = tree.treeWeight;
        copyAnnotations(tree);
    }

    @Override
    public Fragment getRoot() {
        return fragments.get(0);
    }

    /**
     * Adds a fragment below the given parent; the loss is the difference of both formulas.
     */
    public Fragment addFragment(Fragment parent, MolecularFormula formula) {
        return addFragment(parent, formula, parent.getFormula().subtract(formula));
    }

    public Fragment addFragment(Fragment parent, MolecularFormula formula, MolecularFormula lossFormula) {
        final Fragment child = newFragment(formula, 0);
        newLoss(parent, child, lossFormula, 0d);
        return child;
    }

    public double getTreeWeight() {
        return treeWeight;
    }

    public void setTreeWeight(double treeWeight) {
        this.treeWeight = treeWeight;
    }

    /**
     * Children of any fragment (of this or another tree).
     */
    public TreeAdapter<Fragment> treeAdapter() {
        return new TreeAdapter<Fragment>() {
            @Override
            public int getDegreeOf(Fragment vertex) {
                return vertex.outDegree();
            }

            @Override
            public List<Fragment> getChildrenOf(Fragment vertex) {
                return vertex.getChildren();
            }
        };
    }

    @Override
    public String toString() {
        return "FTree(" + getRoot().getFormula() + ", " + numberOfVertices() + " fragments, weight " + treeWeight + ")";
    }
}
