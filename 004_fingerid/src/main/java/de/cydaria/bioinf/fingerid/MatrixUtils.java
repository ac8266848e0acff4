package de.cydaria.bioinf.fingerid;

/**
 * Operations on kernel matrices (double[rows][columns]). Methods named apply... and normalize
 * change their first argument; the others return a new matrix.
 */
public final class MatrixUtils {
    private MatrixUtils() {
    }

    /**
     * normalises a square kernel matrix in place: kij / sqrt(kii * kjj)
     */
    public static void normalize(double[][] matrix) {
        final double[] diagonal = new double[matrix.length];
        for (int i = 0; i < matrix.length; ++i) diagonal[i] = matrix[i][i];
        for (int i = 0; i < matrix.length; ++i) {
            for (int j = 0; j < matrix[i].length; ++j) matrix[i][j] = Kernels.norm(matrix[i][j], diagonal[i], diagonal[j]);
        }
    }

    public static double[][] normalized(double[][] matrix) {
        final double[][] copy = clone(matrix);
        normalize(copy);
        return copy;
    }

    /**
     * normalises the row of a query against the training compounds in place:
     * row[i] / sqrt(queryNorm * trainNorms[i])
     */
    public static void normalizeTest(double[] row, double queryNorm, double[] trainNorms) {
        for (int i = 0; i < row.length; ++i) row[i] = Kernels.norm(row[i], queryNorm, trainNorms[i]);
    }

    /**
     * the Gaussian kernel on the feature-space distances of a square kernel matrix:
     * exp(-gamma * (kii + kjj - 2 kij))
     */
    public static double[][] rbf(double[][] matrix, double gamma) {
        final double[][] rbf = new double[matrix.length][matrix.length];
        for (int i = 0; i < matrix.length; ++i) {
            for (int j = 0; j < matrix.length; ++j) rbf[i][j] = Math.exp(-gamma * (matrix[i][i] + matrix[j][j] - 2 * matrix[i][j]));
        }
        return rbf;
    }

    public static double[][] clone(double[][] matrix) {
        final double[][] copy = new double[matrix.length][];
        for (int i = 0; i < matrix.length; ++i) copy[i] = matrix[i].clone();
        return copy;
    }

    public static double[][] scale(double[][] matrix, double factor) {
        final double[][] copy = clone(matrix);
        applyScale(copy, factor);
        return copy;
    }

    public static void applyScale(double[][] matrix, double factor) {
        for (double[] row : matrix) {
            for (int j = 0; j < row.length; ++j) row[j] *= factor;
        }
    }

    /**
     * a += b, in place (as {@link #applySum})
     */
    public static void sum(double[][] a, double[][] b) {
        applySum(a, b);
    }

    /**
     * a += b, in place
     */
    public static void applySum(double[][] a, double[][] b) {
        applyWeightedSum(a, b, 1d);
    }

    /**
     * a += weight * b, in place
     */
    public static void applyWeightedSum(double[][] a, double[][] b, double weight) {
        for (int i = 0; i < a.length; ++i) {
            for (int j = 0; j < a[i].length; ++j) a[i][j] += weight * b[i][j];
        }
    }

    /**
     * the rows and columns of the given indices (e.g. the training compounds of a fold)
     */
    public static double[][] selectGrid(double[][] matrix, int[] indices) {
        return selectSubmatrix(matrix, indices, indices);
    }

    /**
     * the entries of the given indices
     */
    public static double[] selectGrid(double[] vector, int[] indices) {
        final double[] selected = new double[indices.length];
        for (int i = 0; i < indices.length; ++i) selected[i] = vector[indices[i]];
        return selected;
    }

    /**
     * the given rows (e.g. test compounds), restricted to the given columns (e.g. training
     * compounds)
     */
    public static double[][] selectSubmatrix(double[][] matrix, int[] rows, int[] columns) {
        final double[][] selected = new double[rows.length][];
        for (int i = 0; i < rows.length; ++i) selected[i] = selectGrid(matrix[rows[i]], columns);
        return selected;
    }

    /**
     * the diagonal entries of the given indices (their self-kernels)
     */
    public static double[] selectDiagonal(double[][] matrix, int[] indices) {
        final double[] diagonal = new double[indices.length];
        for (int i = 0; i < indices.length; ++i) diagonal[i] = matrix[indices[i]][indices[i]];
        return diagonal;
    }
}
