package de.cydaria.bioinf.fingerid;

/**
 * Receives each kernel matrix that {@link Kernels} has computed.
 */
public interface KernelApplication {

    void run(Kernel kernel, double[][] matrix);
}
