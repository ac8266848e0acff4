package de.cydaria.bioinf.fingerid;

/**
 * What a trained model keeps of one kernel: its name, its weight in the combined kernel, the
 * centring learned on the training kernel matrix and the training compounds' self-kernels
 * (normalizations).
 */
public class KernelMatrix {
    final String kernelName;
    final KernelCentering kernelCentering;
    final double[] normalizations;
    final double weight;

    public KernelMatrix(String kernelName, KernelCentering kernelCentering, double[] normalizations, double weight) {
        this.kernelName = kernelName;
        this.kernelCentering = kernelCentering;
        this.normalizations = normalizations;
        this.weight = weight;
    }

    /**
     * learns the normalizations and the centring from the raw training kernel matrix, in the order
     * of {@link NormalizationType#ENABLED_NORMALIZATION_TYPE}; the matrix is not changed
     */
    public KernelMatrix(String kernelName, double[][] trainKernel, double weight) {
        this(kernelName, new KernelCentering(NormalizationType.ENABLED_NORMALIZATION_TYPE.isNormalizingBeforeCentering() ? MatrixUtils.normalized(trainKernel) : trainKernel,
                NormalizationType.ENABLED_NORMALIZATION_TYPE.isNormalizingAfterCentering()), diagonal(trainKernel), weight);
    }

    private static double[] diagonal(double[][] matrix) {
        final double[] diagonal = new double[matrix.length];
        for (int i = 0; i < diagonal.length; ++i) diagonal[i] = matrix[i][i];
        return diagonal;
    }

    public String getKernelName() {
        return kernelName;
    }

    public KernelCentering getKernelCentering() {
        return kernelCentering;
    }

    public double[] getNormalizations() {
        return normalizations;
    }

    public double getWeight() {
        return weight;
    }
}
