/*
 * Centers fingerprint data by subtracting per-fingerprint means that the constructor learns once
 * from a reference matrix. Optionally, each sample is then divided by its Euclidean length after
 * centering. The fingerprintsInRows flag sets the layout: when set, rows are fingerprints and
 * columns are samples; otherwise rows are samples. apply then works on the reference matrix or on
 * new data in the same layout.
 */
package de.cydaria.bioinf.fingerid;

public class FingerprintCentering {
    private final boolean standardize;
    private final boolean fingerprintsInRows;
    /**
     * Mean per fingerprint, taken from row means or column means depending on the layout.
     */
    private final double[] fpMeans;

    public FingerprintCentering(double[][] Ky, boolean fingerprintsInRows, boolean standardize) {
        this.standardize = standardize;
        this.fingerprintsInRows = fingerprintsInRows;
        fpMeans = fingerprintsInRows ? rowMeans(Ky) : colMeans(Ky);
    }

    /**
     * Expects a sample whose i-th entry is fingerprint i. Row (1,0) with means (0.5,0.5) becomes
     * (0.5,-0.5), or (0.7071,-0.7071) when standardized. A row equal to the means has length 0 and
     * becomes NaN.
     */
    public void apply(double[] row) {
        double sum = 0d;
        for (int i=0; i < row.length; ++i) {
            row[i] -= fpMeans[i];
            sum += (row[i]*row[i]);
        }
        if (!standardize) return;
        sum = Math.sqrt(sum);
        for (int i=0; i < row.length; ++i)
            row[i] /= sum;
    }

    public void apply(double[][] Ky) {
        if (fingerprintsInRows) {
            // Samples are columns here, so each sample's squared length is summed per column while
            // each row is centered.
            double[] sampleNorms = new double[Ky[0].length];
            // center rows:
            for (int i=0; i < Ky.length; ++i) {
                for (int j=0; j < Ky[i].length; ++j) {
                    Ky[i][j] -= fpMeans[i];
                    final double val = Ky[i][j];
                    sampleNorms[j] += (val*val);
                }
            }
            if (!standardize) return;
            for (int i=0; i < sampleNorms.length; ++i)
                sampleNorms[i] = Math.sqrt(sampleNorms[i]);
            for (int i=0; i < Ky.length; ++i) {
                for (int j=0; j < Ky[i].length; ++j) {
                    Ky[i][j] /= sampleNorms[j];
                }
            }
        } else {
            for (double[] row : Ky) apply(row);
        }
    }

    private double[] colMeans(double[][] matrix) {
        double[] means = new double[matrix[0].length];
        for (int i=0; i < matrix.length; ++i) {
            for (int j=0; j < matrix[i].length; ++j) {
                means[j] += matrix[i][j];
            }
        }
        for (int j=0; j < means.length; ++j) {
            means[j] /= (double)matrix.length;
        }
        return means;
    }

    private double[] rowMeans(double[][] matrix) {
        double[] means = new double[matrix.length];
        for (int i=0; i < matrix.length; ++i) {
            for (int j=0; j < matrix[i].length; ++j) {
                means[i] += matrix[i][j];
            }
            means[i] /= (double)matrix[i].length;
        }
        return means;
    }
}
