package de.cydaria.bioinf.fingerid;

import de.cydaria.bioinf.ChemistryBase.ms.ft.FTree;
import de.cydaria.bioinf.ChemistryBase.ms.utils.SimpleSpectrum;

/**
 * A kernel on the fragmentation trees of two compounds.
 *
 * @param <P> what {@link #prepare} computes once for the training compounds
 */
public interface TreeKernel<P> extends Kernel {

    /**
     * the data of the training compounds (trees, spectra and precursor m/z, all in one order) that
     * rows and norms are computed with
     */
    P prepare(FTree[] trees, SimpleSpectrum[] spectra, double[] precursors, KernelRequirements requirements);

    /**
     * writes the kernel values of the query compound against the training trees from (inclusive)
     * to (exclusive) into target[from..to)
     */
    void computeRow(FTree[] trees, FTree tree, SimpleSpectrum spectrum, double precursor, double[] target, int from, int to, P prepared);

    /**
     * the kernel value of the query compound with itself
     */
    double computeNorm(FTree tree, SimpleSpectrum spectrum, double precursor, P prepared);
}
