package de.cydaria.bioinf.iokr;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

/**
 * The prediction step of an IOKR model: the MKL-weighted sum of a query's kernel rows (one value
 * per training compound) times the symmetric n x n model matrix C, which gives the output-kernel
 * vector (one coefficient per training compound).
 */
public class IOKRPredict {

    private final double[] triangularC;
    private final double[] mklWeights;
    private final int n;

    /**
     * @param triangularC the lower triangle of C row by row: C(0,0), C(1,0), C(1,1), C(2,0), ...
     *                    (n(n+1)/2 values)
     * @param mklWeights  one weight per kernel
     */
    public IOKRPredict(double[] triangularC, double[] mklWeights) {
        final int n = (int) Math.round((Math.sqrt(8d * triangularC.length + 1) - 1) / 2);
        if (n * (n + 1L) / 2 != triangularC.length)
            throw new IllegalArgumentException(triangularC.length + " values are not the triangle of a square matrix");
        this.n = n;
        this.triangularC = triangularC;
        this.mklWeights = mklWeights;
    }

    /**
     * @param kernelRows per kernel (in the order of the weights) the query's kernel values
     *                   against the training compounds
     */
    public double[] predict(double[][] kernelRows) {
        if (kernelRows.length != mklWeights.length)
            throw new IllegalArgumentException(kernelRows.length + " kernel rows for " + mklWeights.length + " weights");
        final double[] combined = new double[n];
        for (int k = 0; k < kernelRows.length; ++k) {
            if (kernelRows[k].length != n)
                throw new IllegalArgumentException("kernel row of length " + kernelRows[k].length + " for " + n + " training compounds");
            for (int j = 0; j < n; ++j) combined[j] += mklWeights[k] * kernelRows[k][j];
        }
        final double[] out = new double[n];
        int pos = 0;
        for (int i = 0; i < n; ++i) {
            for (int j = 0; j < i; ++j) {
                final double c = triangularC[pos++];
                out[i] += c * combined[j];
                out[j] += c * combined[i];
            }
            out[i] += triangularC[pos++] * combined[i];
        }
        return out;
    }

    /**
     * the lower triangle of C as given to the constructor
     */
    public double[] getModel() {
        return triangularC;
    }

    public double[] getMklWeights() {
        return mklWeights;
    }

    /**
     * the one value of a file of {@link #readBinaryVector}
     */
    public static double readBinaryScalar(File file) throws IOException {
        return readBinaryVector(1, file)[0];
    }

    /**
     * reads a file of exactly n doubles, 8 bytes each in little-endian order and nothing else
     * (as numpy's tofile writes float64 on common machines)
     */
    public static double[] readBinaryVector(int n, File file) throws IOException {
        final byte[] bytes = Files.readAllBytes(file.toPath());
        if (bytes.length != 8L * n)
            throw new IOException(file + " has " + bytes.length + " bytes, expected " + n + " doubles");
        final double[] values = new double[n];
        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asDoubleBuffer().get(values);
        return values;
    }
}
