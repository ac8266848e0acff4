package de.cydaria.bioinf.fingerid;

/**
 * A kernel between compounds, known by its name (the name of its matrix file and of its entry in a
 * trained model). The kinds that {@link Kernels} computes are {@link TreeKernel}, {@link MsKernel}
 * and {@link HighorderKernel}.
 */
public interface Kernel {

    String getName();
}
