/*
 * Holds the outcome of a cross-validation: overall and per-fingerprint performance, plus
 * per-compound predictions, Platt-scaled values and decision values.
 */
package de.cydaria.bioinf.fingerid;

import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.fp.PredictionPerformance;

public final class CrossvalidationResult {

    /**
     * Callback through which the caller can receive partial results during a run, with compounds,
     * predictors, performances, ground truth and predictions.
     */
    public static interface IntermediateResult {
        public void run(InChI[] compounds, Predictor[] predictionFunctions, PredictionPerformance[] performances, InChI[] evaluatedCompounds, boolean[][] groundTruth, double[][] predictions);
    }

    public final PredictionPerformance overallPerformance;
    public final PredictionPerformance[] fingerprintPerformances;
    public final int[] fingerprints;
    public final InChI[] compounds;
    public final boolean[][] predictions;
    public final double[][] plattPredictions, decisionValues;

    /**
     * Package-private, so only code in this package creates results; the arrays are stored as
     * given, not copied.
     */
    CrossvalidationResult(PredictionPerformance overallPerformance, PredictionPerformance[] fingerprintPerformances, int[] fingerprints, InChI[] compounds, boolean[][] predictions, double[][] plattPredictions, double[][] decisionValues) {
        this.overallPerformance = overallPerformance;
        this.fingerprintPerformances = fingerprintPerformances;
        this.fingerprints = fingerprints;
        this.compounds = compounds;
        this.predictions = predictions;
        this.plattPredictions = plattPredictions;
        this.decisionValues = decisionValues;
    }
}
