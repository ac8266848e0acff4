/*
 * Checks KernelCentering and KernelMatrix against kernels computed directly from small explicit
 * feature vectors, where centring subtracts the training mean from each vector and normalising
 * divides by vector lengths. The first test applies a normalising centering to its own training
 * matrix and to test rows with their self values, then a non-normalising copy to raw test rows;
 * the second rebuilds one training row as a query and compares.
 */
package de.cydaria.bioinf.fingerid;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class KernelCenteringTest {
    // explicit feature vectors: the linear kernel of these is centred on the training mean
    private static final double[][] TRAIN = {{1, 0, 2}, {0, 3, 1}, {2, 2, 0}, {1, 1, 1}};
    private static final double[][] TEST = {{0, 1, 4}, {3, 0, 1}};

    @Test
    void centresTrainingMatrixAndTestRowsOnTheTrainingMeanInFeatureSpace() {
        final double[] mean = new double[3];
        // Per-dimension mean over the four training vectors, e.g. mean[0] = (1 + 0 + 2 + 1) / 4 =
        // 1.
        for (double[] x : TRAIN) for (int d = 0; d < 3; ++d) mean[d] += x[d] / TRAIN.length;
        // testRows holds the raw test-by-train dot products and is changed in place below, so a
        // raw copy is kept first.
        final double[][] K = dots(TRAIN, TRAIN), testRows = dots(TEST, TRAIN), rawTestRows = MatrixUtils.clone(testRows);
        // Self dot products of the test vectors, needed to normalise their rows, e.g. 0 + 1 + 16 =
        // 17 for TEST[0].
        final double[] testNorms = {dot(TEST[0], TEST[0]), dot(TEST[1], TEST[1])};

        // true turns normalisation on, so the expected values below are cosines of centred
        // vectors.
        final KernelCentering centering = new KernelCentering(K, true);
        centering.applyToTrainMatrix(K);
        centering.applyToKernelMatrix(testRows, testNorms);
        assertMatrixEquals(cosines(minus(TRAIN, mean), minus(TRAIN, mean)), K);
        assertMatrixEquals(cosines(minus(TEST, mean), minus(TRAIN, mean)), testRows);

        // withoutNormalizing gives a centering that accepts null norms and yields plain centred
        // dot products.
        centering.withoutNormalizing().applyToKernelMatrix(rawTestRows, null);
        assertMatrixEquals(dots(minus(TEST, mean), minus(TRAIN, mean)), rawTestRows);
        // The normalising centering still needs test norms and rejects null.
        assertThrows(IllegalArgumentException.class, () -> centering.applyToKernelMatrix(rawTestRows, null));
    }

    @Test
    void kernelMatrixTreatsAQueryRowAsItsTrainingRowWhenNormalisingAndCentring() {
        final double[][] raw = dots(TRAIN, TRAIN), copy = MatrixUtils.clone(raw);
        final KernelMatrix km = new KernelMatrix("linear", raw, 1d);
        // KernelMatrix must leave the array it is given unchanged.
        assertMatrixEquals(copy, raw);
        // the training matrix as the enabled normalisation type prepares it
        final double[][] train = MatrixUtils.normalized(raw);
        new KernelCentering(train, true).applyToTrainMatrix(train);
        // a query identical to training compound 2, as Prediction prepares its row
        final double[] row = raw[2].clone();
        MatrixUtils.normalizeTest(row, raw[2][2], km.getNormalizations());
        // After normalisation the row's self value is 1, which is why 1 is passed as its norm.
        km.getKernelCentering().applyToKernelRow(row, 1d);
        assertArrayEquals(train[2], row, 1e-12);
    }

    private static double dot(double[] a, double[] b) {
        double s = 0;
        for (int d = 0; d < a.length; ++d) s += a[d] * b[d];
        return s;
    }

    private static double[][] dots(double[][] xs, double[][] ys) {
        final double[][] K = new double[xs.length][ys.length];
        for (int i = 0; i < xs.length; ++i) for (int j = 0; j < ys.length; ++j) K[i][j] = dot(xs[i], ys[j]);
        return K;
    }

    private static double[][] cosines(double[][] xs, double[][] ys) {
        final double[][] K = dots(xs, ys);
        for (int i = 0; i < xs.length; ++i) for (int j = 0; j < ys.length; ++j) K[i][j] /= Math.sqrt(dot(xs[i], xs[i]) * dot(ys[j], ys[j]));
        return K;
    }

    private static double[][] minus(double[][] xs, double[] mean) {
        final double[][] ys = new double[xs.length][mean.length];
        for (int i = 0; i < xs.length; ++i) for (int d = 0; d < mean.length; ++d) ys[i][d] = xs[i][d] - mean[d];
        return ys;
    }

    private static void assertMatrixEquals(double[][] expected, double[][] actual) {
        for (int i = 0; i < expected.length; ++i) assertArrayEquals(expected[i], actual[i], 1e-12);
    }
}
