package de.cydaria.bioinf.fingerid;

/**
 * Centring of a kernel in feature space on the mean of the training compounds, optionally
 * followed by normalisation. With n training compounds, column means a and grand mean m, a
 * training entry becomes kij - ai - aj + m; a row r of a query against the training compounds
 * becomes rj - mean(r) - aj + m, and the query's self-kernel kqq - 2 mean(r) + m. Normalising
 * divides by the square root of both centred self-kernels.
 */
public class KernelCentering {
    final double average;
    final double[] averages;
    final double[] diagonal;

    /**
     * learns the centring from the (symmetric) training kernel matrix, which is not changed
     */
    public KernelCentering(double[][] trainKernel, boolean normalizeAfterCentering) {
        final int n = trainKernel.length;
        this.averages = new double[n];
        for (double[] row : trainKernel) {
            for (int j = 0; j < n; ++j) averages[j] += row[j];
        }
        double sum = 0d;
        for (int j = 0; j < n; ++j) {
            averages[j] /= n;
            sum += averages[j];
        }
        this.average = sum / n;
        if (normalizeAfterCentering) {
            this.diagonal = new double[n];
            for (int i = 0; i < n; ++i) diagonal[i] = trainKernel[i][i] - 2 * averages[i] + average;
        } else {
            this.diagonal = null;
        }
    }

    /**
     * @param average  the mean of the training kernel matrix
     * @param averages the mean of each of its columns
     * @param diagonal its diagonal after centring, null for no normalisation after centring
     */
    public KernelCentering(double average, double[] averages, double[] diagonal) {
        this.average = average;
        this.averages = averages;
        this.diagonal = diagonal;
    }

    public double getMatrixAverage() {
        return average;
    }

    public double[] getColumnAverages() {
        return averages;
    }

    public double[] getMainDiagonalAfterCentering() {
        return diagonal;
    }

    /**
     * the same centring without normalisation afterwards
     */
    public KernelCentering withoutNormalizing() {
        return new KernelCentering(average, averages, null);
    }

    /**
     * centres (and normalises) the training kernel matrix in place
     */
    public void applyToTrainMatrix(double[][] trainKernel) {
        for (int i = 0; i < trainKernel.length; ++i) {
            final double[] row = trainKernel[i];
            for (int j = 0; j < row.length; ++j) {
                row[j] += average - averages[i] - averages[j];
                if (diagonal != null) row[j] /= Math.sqrt(diagonal[i] * diagonal[j]);
            }
        }
    }

    /**
     * centres (and normalises) rows of test compounds against the training compounds in place
     *
     * @param testSelfNorms each test compound's kernel with itself; may be null if the centring
     *                      does not normalise
     */
    public void applyToKernelMatrix(double[][] testRows, double[] testSelfNorms) {
        if (diagonal != null && testSelfNorms == null)
            throw new IllegalArgumentException("normalising after centring needs the test compounds' self-kernels");
        for (int i = 0; i < testRows.length; ++i) applyToKernelRow(testRows[i], testSelfNorms == null ? 0d : testSelfNorms[i]);
    }

    /**
     * centres (and normalises) the row of a query against the training compounds in place
     *
     * @param queryNorm the query's kernel with itself
     */
    public void applyToKernelRow(double[] row, double queryNorm) {
        double mean = 0d;
        for (double v : row) mean += v;
        mean /= row.length;
        for (int j = 0; j < row.length; ++j) row[j] += average - mean - averages[j];
        if (diagonal != null) {
            final double centeredNorm = queryNorm - 2 * mean + average;
            for (int j = 0; j < row.length; ++j) row[j] /= Math.sqrt(centeredNorm * diagonal[j]);
        }
    }
}
