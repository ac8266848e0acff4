package de.cydaria.bioinf.fingerid;

import de.cydaria.bioinf.ChemistryBase.fp.Fingerprint;

import gurobi.GRBException;

import java.util.Arrays;
import java.util.stream.IntStream;

/**
 * Combines square kernel matrices over the same compounds into one (ALIGNF): every kernel is
 * normalized and centered in place, in the order of
 * {@link NormalizationType#ENABLED_NORMALIZATION_TYPE} that prediction applies, and the weights
 * minimize w'Mw - 2a'w within their bounds, where M holds the Frobenius products of the kernels
 * and a their products with the centered target kernel of the fingerprints (agreeing minus
 * differing bits). This maximizes the alignment of the combined kernel with the target. The
 * bounds apply to the solution before it is scaled so that the weights sum to 1.
 */
public final class ALIGNF {

    private final double[][][] kernelMatrices;
    private final Fingerprint[] fingerprints;
    private final double[] lowerbounds, upperbounds;
    private double[] weights;

    public ALIGNF(double[][][] kernelMatrices, Fingerprint[] fingerprints) {
        final int n = fingerprints.length;
        for (double[][] kernel : kernelMatrices) {
            if (kernel.length != n) throw new IllegalArgumentException("kernel with " + kernel.length + " rows for " + n + " fingerprints");
            for (double[] row : kernel)
                if (row.length != n) throw new IllegalArgumentException("kernel matrix is not " + n + " x " + n);
        }
        this.kernelMatrices = kernelMatrices;
        this.fingerprints = fingerprints;
        this.lowerbounds = new double[kernelMatrices.length];
        this.upperbounds = new double[kernelMatrices.length];
        Arrays.fill(upperbounds, Double.POSITIVE_INFINITY);
    }

    /**
     * the same upper bound for all kernels
     */
    public void setUpperbound(double up) {
        Arrays.fill(upperbounds, up);
    }

    public void setUpperbound(int k, double up) {
        upperbounds[k] = up;
    }

    public void setLowerbound(int k, double lo) {
        lowerbounds[k] = lo;
    }

    public double[] getLowerbounds() {
        return lowerbounds.clone();
    }

    public double[] getUpperbounds() {
        return upperbounds.clone();
    }

    /**
     * The kernels are always prepared in the enabled normalization order, so the type (stored
     * but unused by ALIGNFTEST as well) changes nothing.
     */
    public void setMatrixType(int matrixType) {
    }

    /**
     * Normalizes and centers the kernels (in place), builds the centered target kernel and solves
     * the quadratic program.
     */
    public void run() {
        final int K = kernelMatrices.length, n = fingerprints.length;
        final NormalizationType type = NormalizationType.ENABLED_NORMALIZATION_TYPE;
        IntStream.range(0, K).parallel().forEach(k -> {
            if (type.isNormalizingBeforeCentering()) MatrixUtils.normalize(kernelMatrices[k]);
            new KernelCentering(kernelMatrices[k], type.isNormalizingAfterCentering()).applyToTrainMatrix(kernelMatrices[k]);
        });
        final double[][] target = new double[n][n];
        IntStream.range(0, n).parallel().forEach(i -> {
            for (int j = 0; j < n; ++j) target[i][j] = fingerprints[i].plusMinusdotProduct(fingerprints[j]);
        });
        new KernelCentering(target, true).applyToTrainMatrix(target);
        final double[][] M = new double[K][K];
        final double[] a = new double[K];
        IntStream.range(0, K).parallel().forEach(k -> {
            a[k] = ALIGNFTEST.frobeniusProduct(kernelMatrices[k], target);
            for (int l = k; l < K; ++l) M[k][l] = ALIGNFTEST.frobeniusProduct(kernelMatrices[k], kernelMatrices[l]);
        });
        for (int k = 0; k < K; ++k)
            for (int l = 0; l < k; ++l) M[k][l] = M[l][k];
        try {
            final double[] solution = ALIGNFTEST.formulateQuadraticProgramming(M, a, lowerbounds, upperbounds);
            double sum = 0d;
            for (double w : solution) sum += w;
            for (int k = 0; k < K; ++k) solution[k] /= sum;
            weights = solution;
        } catch (GRBException e) {
            throw new IllegalStateException("ALIGNF's quadratic program could not be solved", e);
        }
    }

    /**
     * the weighted sum of the normalized and centered kernels
     */
    public double[][] getALIGNFMatrix() {
        final double[] w = getWeights();
        final int n = fingerprints.length;
        final double[][] alignf = new double[n][n];
        IntStream.range(0, n).parallel().forEach(i -> {
            for (int k = 0; k < w.length; ++k)
                for (int j = 0; j < n; ++j) alignf[i][j] += w[k] * kernelMatrices[k][i][j];
        });
        return alignf;
    }

    public double[] getWeights() {
        if (weights == null) throw new IllegalStateException("First call #run to start the ALIGNF computation!");
        return weights.clone();
    }
}
