package de.cydaria.bioinf.fingerid;

import de.cydaria.bioinf.ChemistryBase.ms.ft.FTree;
import de.cydaria.bioinf.ChemistryBase.ms.utils.SimpleSpectrum;

/**
 * A kernel on the MS/MS spectra of two compounds (with their precursor m/z).
 *
 * @param <P> what {@link #prepare} computes once for the training compounds
 */
public interface MsKernel<P> extends Kernel {

    /**
     * the data of the training compounds (trees, spectra and precursor m/z, all in one order) that
     * rows and norms are computed with
     */
    P prepare(FTree[] trees, SimpleSpectrum[] spectra, double[] precursors, KernelRequirements requirements);

    /**
     * writes the kernel values of the query spectrum against the training spectra from
     * (inclusive) to (exclusive) into target[from..to)
     */
    void computeRow(SimpleSpectrum spectrum, double precursor, SimpleSpectrum[] spectra, double[] precursors, double[] target, int from, int to, P prepared);

    /**
     * the kernel value of the query spectrum with itself
     */
    double computeNorm(SimpleSpectrum spectrum, double precursor, P prepared);
}
