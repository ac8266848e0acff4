package de.cydaria.bioinf.confidence_score_train;

import de.cydaria.bioinf.ConfidenceScore.Predictor;
import de.cydaria.bioinf.ConfidenceScore.Scaler;
import de.cydaria.bioinf.confidence_score.svm.TrainedSVM;

import java.util.Locale;

/**
 * Trains linear confidence SVMs (with Platt's sigmoid) on standardised feature vectors labelled +1
 * (top hit right) and -1 (wrong).
 */
public class TrainConfidenceScore {

    private static final double[] C_RANGE = {0.001, 0.01, 0.1, 1, 10, 100};
    private static final double DEFAULT_C = 1d;
    private static final int FOLDS = 5;

    public TrainConfidenceScore() {
    }

    /**
     * Picks C by five-fold cross-validation (vector i in fold i mod 5; ties go to the smaller C),
     * printing each C's share of rightly classified held-out vectors, and trains with it on all
     * vectors. The features are named f0, f1, ...
     */
    public TrainedSVM trainLinearSVMWithCV(double[][] features, double[] labels) {
        if (features.length < FOLDS) throw new IllegalArgumentException("cross-validation needs at least " + FOLDS + " feature vectors");
        double bestC = C_RANGE[0], bestAccuracy = -1d;
        for (double c : C_RANGE) {
            int right = 0;
            for (int fold = 0; fold < FOLDS; ++fold) {
                final int held = (features.length - fold + FOLDS - 1) / FOLDS;
                final double[][] x = new double[features.length - held][];
                final double[] y = new double[x.length];
                for (int i = 0, j = 0; i < features.length; ++i) {
                    if (i % FOLDS == fold) continue;
                    x[j] = features[i];
                    y[j++] = labels[i];
                }
                final Scaler scaler = new Scaler(x);
                final Predictor predictor = Predictor.train(scaled(scaler, x), y, false, c);
                for (int i = fold; i < features.length; i += FOLDS) {
                    if (predictor.predict(scaler.scale(features[i])) == labels[i] > 0) ++right;
                }
            }
            final double accuracy = ((double) right) / features.length;
            System.out.println("C = " + c + ": " + String.format(Locale.US, "%.4f", accuracy) + " of the held-out vectors classified right");
            if (accuracy > bestAccuracy) {
                bestAccuracy = accuracy;
                bestC = c;
            }
        }
        final String[] names = new String[features[0].length];
        for (int k = 0; k < names.length; ++k) names[k] = "f" + k;
        return train(features, labels, names, bestC);
    }

    /**
     * trains with C = 1 on all vectors
     */
    public TrainedSVM trainLinearSVMNoEval(double[][] features, double[] labels, String[] featureNames) {
        return train(features, labels, featureNames, DEFAULT_C);
    }

    private static TrainedSVM train(double[][] features, double[] labels, String[] featureNames, double c) {
        final Scaler scaler = new Scaler(features);
        return new TrainedSVM(featureNames, scaler, Predictor.train(scaled(scaler, features), labels, false, c));
    }

    private static double[][] scaled(Scaler scaler, double[][] features) {
        final double[][] x = new double[features.length][];
        for (int i = 0; i < x.length; ++i) x[i] = scaler.scale(features[i]);
        return x;
    }
}
