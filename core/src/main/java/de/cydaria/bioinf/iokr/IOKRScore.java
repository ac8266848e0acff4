package de.cydaria.bioinf.iokr;

import de.cydaria.bioinf.ChemistryBase.fp.ArrayFingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.Fingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.Tanimoto;

/**
 * The scoring step of an IOKR model. The output kernel on fingerprints is the Gaussian kernel
 * k(y, y') = exp(-gamma * d(y, y')) of the number d of bits in which they differ, centred in the
 * feature space of the training fingerprints y_1..y_n:
 * kc(y, y_j) = k(y, y_j) - m(y) - rowMean_j + M, with m(y) the mean of k(y, y_1..y_n), rowMean_j the
 * mean of row j of the training output kernel and M the mean of the row means. A candidate's
 * score is the cosine-like sum_j h_j kc(y, y_j) / sqrt(kc(y, y)), where h is the predicted
 * output-kernel vector and kc(y, y) = 1 - 2 m(y) + M its centred self-kernel.
 */
public class IOKRScore {

    private final ArrayFingerprint[] trainFps;
    private final double[] rowMean;
    private final double gamma;
    private final double meanOfRowMeans;

    /**
     * @param trainFps the training fingerprints, of the version the candidates come in
     * @param rowMean  per training compound the mean of its row of the output kernel
     */
    public IOKRScore(ArrayFingerprint[] trainFps, double[] rowMean, double gamma) {
        if (trainFps.length != rowMean.length)
            throw new IllegalArgumentException(trainFps.length + " training fingerprints but " + rowMean.length + " row means");
        this.trainFps = trainFps;
        this.rowMean = rowMean;
        this.gamma = gamma;
        double sum = 0d;
        for (double m : rowMean) sum += m;
        this.meanOfRowMeans = rowMean.length == 0 ? 0d : sum / rowMean.length;
    }

    /**
     * @param outKernel the output-kernel vector of {@link IOKRPredict#predict}
     */
    public double computeScore(Fingerprint candidate, double[] outKernel) {
        if (outKernel.length != trainFps.length)
            throw new IllegalArgumentException("output kernel of length " + outKernel.length + " for " + trainFps.length + " training compounds");
        final double[] k = new double[trainFps.length];
        double mean = 0d;
        for (int j = 0; j < k.length; ++j) {
            final int differing = candidate.cardinality() + trainFps[j].cardinality() - 2 * Tanimoto.numberOfCommonBits(candidate, trainFps[j]);
            k[j] = Math.exp(-gamma * differing);
            mean += k[j];
        }
        mean /= k.length;
        double score = 0d;
        for (int j = 0; j < k.length; ++j) score += outKernel[j] * (k[j] - mean - rowMean[j] + meanOfRowMeans);
        final double self = 1d - 2d * mean + meanOfRowMeans;
        return self <= 0 ? 0d : score / Math.sqrt(self);
    }

    public double getGamma() {
        return gamma;
    }

    public double[] getRowMean() {
        return rowMean;
    }
}
