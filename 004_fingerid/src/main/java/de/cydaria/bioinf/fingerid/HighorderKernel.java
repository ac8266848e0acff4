package de.cydaria.bioinf.fingerid;

/**
 * A kernel computed from the values of another kernel, not from the compounds themselves.
 */
public interface HighorderKernel extends Kernel {

    Kernel underlyingKernel();

    /**
     * turns a row of the underlying kernel (query against training compounds) into this kernel's
     * row, for the entries from (inclusive) to (exclusive)
     *
     * @param underlyingTrainNorms the underlying kernel of each training compound with itself
     * @param queryNorm            the underlying kernel of the query with itself
     */
    void computeRow(double[] underlyingTrainNorms, double queryNorm, double[] rowIn, int from, int to, double[] target);

    /**
     * this kernel of the query with itself, from the underlying one
     */
    double computeNorm(double underlyingQueryNorm);
}
