/*
 * Fitting computes per-feature means and deviations once, and scale then applies them to each
 * vector of the same length. The two arrays round-trip through JSON, so a loaded scaler scales
 * exactly as the fitted one did.
 */
package de.cydaria.bioinf.ConfidenceScore;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Standardises feature vectors: each feature minus its mean over the training vectors, divided by
 * its standard deviation there (by 1 for a feature that was constant).
 */
public class Scaler {

    private final double[] mean, deviation;

    /**
     * fitted to the training vectors
     */
    public Scaler(double[][] features) {
        if (features.length == 0) throw new IllegalArgumentException("no feature vectors to fit a scaler to");
        // The feature count comes from the first vector, so every training vector must have that
        // length.
        final int n = features[0].length;
        mean = new double[n];
        deviation = new double[n];
        // Each value is divided by the count as it is added, so the sum is already the mean.
        for (double[] vector : features) for (int k = 0; k < n; ++k) mean[k] += vector[k] / features.length;
        // This is the population variance, divided by the count rather than count minus one: for
        // values 1 and 3 the mean is 2 and the variance (1 + 1) / 2 = 1.
        for (double[] vector : features) for (int k = 0; k < n; ++k) deviation[k] += (vector[k] - mean[k]) * (vector[k] - mean[k]) / features.length;
        // A feature with zero variance gets a divisor of 1, so it scales to 0 instead of dividing
        // by zero.
        for (int k = 0; k < n; ++k) deviation[k] = deviation[k] > 0 ? Math.sqrt(deviation[k]) : 1d;
    }

    private Scaler(double[] mean, double[] deviation) {
        this.mean = mean;
        this.deviation = deviation;
    }

    public double[] scale(double[] features) {
        if (features.length != mean.length)
            throw new IllegalArgumentException("expected " + mean.length + " features but got " + features.length);
        final double[] scaled = new double[features.length];
        for (int k = 0; k < scaled.length; ++k) scaled[k] = (features[k] - mean[k]) / deviation[k];
        return scaled;
    }

    public JSONObject toJSON() {
        return new JSONObject().put("mean", new JSONArray(mean)).put("deviation", new JSONArray(deviation));
    }

    public static Scaler fromJSON(JSONObject json) {
        return new Scaler(doubles(json.getJSONArray("mean")), doubles(json.getJSONArray("deviation")));
    }

    /**
     * QueryPredictor also uses this to read each row of its statistics.
     */
    static double[] doubles(JSONArray array) {
        final double[] values = new double[array.length()];
        for (int k = 0; k < values.length; ++k) values[k] = array.getDouble(k);
        return values;
    }
}
