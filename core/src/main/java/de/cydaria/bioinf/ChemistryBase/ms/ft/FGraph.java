package de.cydaria.bioinf.ChemistryBase.ms.ft;

import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;

/**
 * A fragmentation graph: every explanation of every peak is a fragment, coloured by its peak;
 * a loss joins two fragments when the target's formula is a sub-formula of the source's. The
 * root is a pseudo root with the empty formula whose outgoing losses lead to the candidate
 * formulas of the precursor. Trees are subtrees with at most one fragment of each colour.
 */
public class FGraph extends AbstractFragmentationGraph {

    public FGraph() {
        newFragment(MolecularFormula.emptyFormula(), -1);
    }

    @Override
    public Fragment getRoot() {
        return fragments.get(0);
    }

    public Fragment addFragment(MolecularFormula formula, int color) {
        return newFragment(formula, color);
    }

    /**
     * Adds the loss from source to target; from the pseudo root the loss has the empty formula.
     */
    public Loss addLoss(Fragment source, Fragment target, double weight) {
        final MolecularFormula formula = source == getRoot() ? MolecularFormula.emptyFormula() : source.getFormula().subtract(target.getFormula());
        return newLoss(source, target, formula, weight);
    }
}
