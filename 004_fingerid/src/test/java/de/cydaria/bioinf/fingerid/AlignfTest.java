/*
 * Checks the kernel-weighting classes ALIGNF and ALIGNFTEST on eight small compounds.
 * fingerprints() builds their fingerprints from BITS, and kernels() turns those fingerprints and
 * the two feature tables into three kernel matrices, the first of them computed from the
 * fingerprints themselves. Each test builds a solver from the matrices and fresh fingerprints,
 * calls run() before reading getWeights() and getALIGNFMatrix(), and checks the combined matrix
 * entry by entry against the weighted sum.
 */
package de.cydaria.bioinf.fingerid;

import de.cydaria.bioinf.ChemistryBase.fp.ArrayFingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.CdkFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.Fingerprint;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * ALIGNF and ALIGNFTEST with the stand-in QP solver, on three kernels: the fingerprints' own
 * target kernel and two Gram matrices of unrelated features.
 */
class AlignfTest {

    /**
     * Set bit indices of the eight compounds, one row each; the number of rows fixes n in both
     * tests.
     */
    private static final short[][] BITS = {{0, 1, 2}, {1, 2}, {3, 4}, {0, 3, 4, 5}, {2, 5}, {0, 1}, {1, 3, 5}, {4}};
    /**
     * Row i is the feature vector of compound i; kernels() takes plain dot products of these rows,
     * e.g. entry (0,1) of kernel 1 is 1*0.5 + 0*1 = 0.5.
     */
    private static final double[][] FEATURES_A = {{1, 0}, {0.5, 1}, {2, 1}, {0, 2}, {1, 1}, {2, 0}, {0.3, 0.1}, {1.5, 0.5}};
    private static final double[][] FEATURES_B = {{3, 1}, {1, 1}, {0, 2}, {2, 2}, {1, 0}, {0, 0.5}, {2, 1}, {1, 3}};

    private static Fingerprint[] fingerprints() {
        final CdkFingerprintVersion version = new CdkFingerprintVersion(CdkFingerprintVersion.USED_FINGERPRINTS.OPENBABEL);
        final Fingerprint[] fps = new Fingerprint[BITS.length];
        for (int i = 0; i < fps.length; ++i) fps[i] = new ArrayFingerprint(version, BITS[i]);
        return fps;
    }

    /**
     * rows x columns kernels: target, Gram of FEATURES_A, Gram of FEATURES_B
     */
    private static double[][][] kernels(int rows, int columns) {
        final Fingerprint[] fps = fingerprints();
        // Only the top-left rows x columns block is filled, so kernels(n, trainSize) gives a row
        // for every compound but columns for the training compounds only.
        final double[][][] kernels = new double[3][rows][columns];
        for (int i = 0; i < rows; ++i) {
            for (int j = 0; j < columns; ++j) {
                // Kernel 0 comes from the same fingerprints the solver is given, which is why the
                // second test expects it to take the whole weight.
                kernels[0][i][j] = fps[i].plusMinusdotProduct(fps[j]);
                kernels[1][i][j] = FEATURES_A[i][0] * FEATURES_A[j][0] + FEATURES_A[i][1] * FEATURES_A[j][1];
                kernels[2][i][j] = FEATURES_B[i][0] * FEATURES_B[j][0] + FEATURES_B[i][1] * FEATURES_B[j][1];
            }
        }
        return kernels;
    }

    @Test
    void alignftestWeightsCombineTrainAndTestRows() {
        final int n = BITS.length, trainSize = 6;
        final double[][][] kernels = kernels(n, trainSize);
        // self-kernel values of the two test compounds
        final double[][] norms = new double[3][n - trainSize];
        // The last n - trainSize compounds form the test set; their self values are read from the
        // diagonal of the full square kernels, e.g. norms[k][1] = full[k][7][7].
        final double[][][] full = kernels(n, n);
        for (int k = 0; k < 3; ++k)
            for (int t = 0; t < n - trainSize; ++t) norms[k][t] = full[k][trainSize + t][trainSize + t];
        final ALIGNFTEST alignf = new ALIGNFTEST(kernels, fingerprints(), norms);
        // bounding the target kernel's solver value leaves room for the other kernels
        alignf.setUpperbound(0, 0.001);
        alignf.run();
        final double[] w = alignf.getWeights();
        // Held to 0.001, kernel 0 must end below 0.1 while each feature kernel gets more than 0.1;
        // the message prints the weights if this fails.
        assertTrue(w[0] < 0.1 && w[1] > 0.1 && w[2] > 0.1, java.util.Arrays.toString(w));
        double sum = 0d;
        for (double x : w) {
            assertTrue(x >= 0);
            sum += x;
        }
        // The weights are non-negative and sum to 1 within 1e-9.
        assertEquals(1d, sum, 1e-9);
        // the kernels now hold their centered values; test rows are kept, columns are the training set
        final double[][] combined = alignf.getALIGNFMatrix();
        // The combined matrix keeps the 8 x 6 shape of its inputs: n rows, trainSize columns.
        assertEquals(n, combined.length);
        assertEquals(trainSize, combined[0].length);
        for (int i = 0; i < n; ++i)
            for (int j = 0; j < trainSize; ++j)
                assertEquals(w[0] * kernels[0][i][j] + w[1] * kernels[1][i][j] + w[2] * kernels[2][i][j], combined[i][j], 1e-12);
    }

    @Test
    void alignfFavoursTheKernelEqualToTheTarget() {
        final int n = BITS.length;
        final double[][][] kernels = kernels(n, n);
        final ALIGNF alignf = new ALIGNF(kernels, fingerprints());
        alignf.run();
        final double[] w = alignf.getWeights();
        // Kernel 0 matches the target, so its weight is 1 within 1e-6.
        assertEquals(1d, w[0], 1e-6);
        final double[][] combined = alignf.getALIGNFMatrix();
        for (int i = 0; i < n; ++i)
            for (int j = 0; j < n; ++j) assertEquals(w[0] * kernels[0][i][j] + w[1] * kernels[1][i][j] + w[2] * kernels[2][i][j], combined[i][j], 1e-12);

        // a lower bound forces an unaligned kernel in
        final ALIGNF bounded = new ALIGNF(kernels(n, n), fingerprints());
        // The bound on kernel 2 is enough to lift its weight above 0.1.
        bounded.setLowerbound(2, 1d);
        bounded.run();
        assertTrue(bounded.getWeights()[2] > 0.1, java.util.Arrays.toString(bounded.getWeights()));
    }
}
