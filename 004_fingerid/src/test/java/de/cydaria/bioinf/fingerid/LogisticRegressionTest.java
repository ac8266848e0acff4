/*
 * Trains LogisticRegression on eight samples with two labels of value +1 or -1 each, then checks
 * that every predicted decision value has the sign of its label and that the weight matrix has one
 * row per input column. The same object is then retrained with a different argument to train, and
 * one weight is compared before and after.
 */
package de.cydaria.bioinf.fingerid;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LogisticRegressionTest {

    @Test
    void separableLabelsGetDecisionValuesOfTheirSign() {
        // features x, y and a constant bias column; label 0 is x + y > 1, label 1 is x < y
        final double[][] X = {{0.6, 0, 1}, {2, 0.5, 1}, {0.2, 1.8, 1}, {0, 0.6, 1}, {1.5, 2.5, 1}, {1.6, 0.1, 1}, {0.3, 0, 1}, {2.2, 2.6, 1}};
        final double[][] Y = new double[X.length][2];
        for (int i = 0; i < X.length; ++i) {
            // Labels are +1 or -1; e.g. sample 0 at (0.6, 0) gets -1 for both, since 0.6 is not
            // above 1 and 0.6 is not below 0.
            Y[i][0] = X[i][0] + X[i][1] > 1 ? 1 : -1;
            Y[i][1] = X[i][0] < X[i][1] ? 1 : -1;
        }
        final LogisticRegression regression = new LogisticRegression(X, Y);
        regression.train(100);
        final double[][] predicted = regression.predict(X);
        for (int i = 0; i < X.length; ++i)
            for (int j = 0; j < 2; ++j) assertTrue(predicted[i][j] * Y[i][j] > 0, "sample " + i + " label " + j);
        // W has one row per column of X, the constant column included.
        assertEquals(3, regression.getW().length);
        // a weaker fit (stronger regularization) gives smaller weights
        final double strong = Math.abs(regression.getW()[0][1]);
        regression.train(0.01);
        assertTrue(Math.abs(regression.getW()[0][1]) < strong);
    }
}
