package de.cydaria.bioinf.fingerid;

/**
 * A kernel combined from other kernels; their matrices are computed along with it.
 */
public interface PolynomialKernel extends Kernel {

    Kernel[] getComponents();
}
