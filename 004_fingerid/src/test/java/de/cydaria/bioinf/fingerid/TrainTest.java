/*
 * Trains one kernel classifier per property from a precomputed linear kernel over twelve points
 * lying off both axes, so each property has positive and negative examples. Train takes the
 * compound keys, the label matrix and the kernel, and it needs C candidates and a fold assignment
 * before startTraining or startCrossvalidation runs. The predictors are checked on their own
 * training rows, per fold and in their Platt probabilities. The fold grouping by structure and the
 * sigmoid fit are checked separately.
 */
package de.cydaria.bioinf.fingerid;

import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import org.junit.jupiter.api.Test;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

class TrainTest {

    // two features per compound; property 0 is "x > 0", property 1 is "y > 0"
    private static final double[][] X = {
            {2, -1}, {1.5, 1}, {1, 2}, {-1, 1}, {-2, -1}, {-1.5, -2},
            {1, -2}, {-1, -1.5}, {2.5, 2}, {-2, 2}, {1.2, -1.2}, {-1.1, 0.9}
    };

    private static InChI[] compounds() {
        final InChI[] inchis = new InChI[X.length];
        // The first key block differs for each i, so every compound forms its own structure.
        for (int i = 0; i < X.length; ++i)
            inchis[i] = new InChI(String.format("KEY%011d-UHFFFAOYSA-N", i), null);
        return inchis;
    }

    private static boolean[][] labels() {
        final boolean[][] y = new boolean[X.length][2];
        for (int i = 0; i < X.length; ++i) {
            y[i][0] = X[i][0] > 0;
            y[i][1] = X[i][1] > 0;
        }
        return y;
    }

    private static double[][] linearKernel() {
        final double[][] K = new double[X.length][X.length];
        // K[i][j] is the dot product of points i and j, so row K[i] holds compound i against all
        // training compounds, which is the input predict takes.
        for (int i = 0; i < X.length; ++i)
            for (int j = 0; j < X.length; ++j) K[i][j] = X[i][0] * X[j][0] + X[i][1] * X[j][1];
        return K;
    }

    @Test
    void trainedModelsPredictTheTrainingLabels() {
        final boolean[][] y = labels();
        final double[][] K = linearKernel();
        final Train train = new Train(compounds(), y, K);
        // These are two candidate values of C with one growth mode; the ParameterC chosen per
        // property ends up in result.parameterCs.
        train.setCSelections(new double[]{0.5, 8}, new ParameterC.GROW[]{ParameterC.GROW.CONSTANT});
        train.sequentialCrossvalidation(3);
        final TrainResult result = train.startTraining();
        assertEquals(2, result.predictors.length);
        for (int p = 0; p < 2; ++p) {
            assertEquals(p, result.predictors[p].getRealIndex());
            assertSame(result.parameterCs[p], result.predictors[p].getParameterC());
            // cross-validated statistics cover every compound once
            assertEquals(X.length, result.predictors[p].getPerformance().getTp() + result.predictors[p].getPerformance().getFp()
                    + result.predictors[p].getPerformance().getTn() + result.predictors[p].getPerformance().getFn());
            for (int i = 0; i < X.length; ++i) {
                assertEquals(y[i][p], result.predictors[p].predict(K[i]), "compound " + i + " property " + p);
                // The Platt probability must fall on the same side of 0.5 as the label.
                assertEquals(y[i][p], result.predictors[p].estimateProbability(K[i]) > 0.5, "Platt of compound " + i);
            }
        }
    }

    @Test
    void doubledClassWeightsKeepBothClasses() {
        final boolean[][] y = labels();
        final double[][] K = linearKernel();
        final Train train = new Train(compounds(), y, K);
        train.setCSelections(new ParameterC[]{new ParameterC(8, ParameterC.GROW.DOUBLED)});
        train.sequentialCrossvalidation(3);
        final TrainResult result = train.startTraining();
        for (int p = 0; p < 2; ++p)
            for (int i = 0; i < X.length; ++i)
                assertEquals(y[i][p], result.predictors[p].predict(K[i]), "compound " + i + " property " + p);
    }

    @Test
    void crossvalidationPredictsEachFoldWithModelsOfTheOthers() {
        final boolean[][] y = labels();
        final Train train = new Train(compounds(), y, linearKernel());
        train.setCSelections(new ParameterC[]{new ParameterC(8)});
        // Only property 1 is cross-validated, so index 0 of predictions and
        // fingerprintPerformances refers to property 1.
        train.restrictToFingerprints(new int[]{1});
        train.sequentialCrossvalidation(3);
        final AtomicInteger calls = new AtomicInteger();
        // The callback runs once per fold, with the left-out compounds as testSet and a single
        // model for the single property.
        final CrossvalidationResult result = train.startCrossvalidation((trainSet, models, performances, testSet, truth, predicted) -> {
            calls.incrementAndGet();
            assertEquals(X.length, trainSet.length + testSet.length);
            assertEquals(1, models.length);
            assertEquals(testSet.length, predicted.length);
        });
        assertEquals(3, calls.get());
        assertArrayEquals(new int[]{1}, result.fingerprints);
        for (int i = 0; i < X.length; ++i) assertEquals(y[i][1], result.predictions[0][i], "compound " + i);
        assertEquals(1d, result.fingerprintPerformances[0].getAccuracy(), 1e-9);
    }

    @Test
    void compoundsOfOneStructureShareAFold() {
        final InChI[] inchis = compounds();
        // compounds 0 and 1 differ only in stereochemistry (same first key block)
        inchis[1] = new InChI(inchis[0].key2D() + "-OTHERSTEREO-N", null);
        final Train train = new Train(inchis, labels(), linearKernel());
        train.sequentialCrossvalidation(3);
        final int[] folds = train.getCrossvalidationFolds();
        assertEquals(folds[0], folds[1]);
        // Worked example: compounds 0 and 1 form structure 0, and each compound i above 1 forms
        // structure i-1. Structure j goes to fold j mod 3, so compound 5 gets fold 4 mod 3 = 1.
        assertArrayEquals(new int[]{0, 0, 1, 2, 0, 1, 2, 0, 1, 2, 0, 1}, folds);
        // The randomized split must also keep the shared structure in one fold.
        train.randomizedCrossValidation(7, 3);
        assertEquals(train.getCrossvalidationFolds()[0], train.getCrossvalidationFolds()[1]);
    }

    @Test
    void sigmoidProbabilitiesAreOrderedLikeTheDecisionValues() {
        final double[] values = {-2.5, -1.2, -0.8, -0.3, 0.2, 0.4, 0.9, 1.5, 2.2, -0.1};
        final double[] signs = {-1, -1, -1, 1, -1, 1, 1, 1, 1, -1};
        final double[] ab = new double[2];
        // Fits the sigmoid parameters A and B from ten decision values and their ±1 labels, and
        // writes them into ab[0] and ab[1].
        Train.sigmoid_train(values.length, values, signs, ab);
        assertTrue(ab[0] < 0, "A must be negative: larger values, higher probability");
        final double[] sorted = values.clone();
        java.util.Arrays.sort(sorted);
        for (int k = 1; k < sorted.length; ++k)
            assertTrue(Predictor.sigmoid_predict(sorted[k], ab[0], ab[1]) > Predictor.sigmoid_predict(sorted[k - 1], ab[0], ab[1]));
        assertTrue(Predictor.sigmoid_predict(-2.5, ab[0], ab[1]) < 0.2);
        assertTrue(Predictor.sigmoid_predict(2.2, ab[0], ab[1]) > 0.8);
    }
}
