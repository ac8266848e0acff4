package de.cydaria.bioinf.fingerid;

import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FTree;
import de.cydaria.bioinf.ChemistryBase.ms.ft.Fragment;
import de.cydaria.bioinf.ChemistryBase.ms.utils.SimpleSpectrum;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * The training compounds that several kernels are prepared for, and what those kernels share:
 * the formulas of all fragments of the training trees, computed once.
 */
public class KernelRequirements {
    private final FTree[] trees;
    private Set<MolecularFormula> fragmentFormulas;

    /**
     * the training compounds' trees, spectra and precursor m/z, all in one order (the shared data
     * needs the trees only)
     */
    public KernelRequirements(FTree[] trees, SimpleSpectrum[] spectra, double[] precursors) {
        this.trees = trees;
    }

    /**
     * the formulas of all fragments (the roots included) of the training trees
     */
    public synchronized Set<MolecularFormula> getFragmentFormulas() {
        if (fragmentFormulas == null) {
            final Set<MolecularFormula> formulas = new HashSet<>();
            for (FTree tree : trees) {
                for (Fragment f : tree) formulas.add(f.getFormula());
            }
            fragmentFormulas = Collections.unmodifiableSet(formulas);
        }
        return fragmentFormulas;
    }
}
