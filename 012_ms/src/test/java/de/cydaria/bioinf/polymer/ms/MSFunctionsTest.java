/*
 * Checks MSFunctions' copolymer model. simMS1 gives a matrix over A and B unit counts that sums to
 * 1, and simMS1Array gives the same values flattened row by row. The analytic Jacobian and
 * gradients with respect to each step's A probability must agree with central finite differences.
 */
package de.cydaria.bioinf.polymer.ms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class MSFunctionsTest {
    private static final double[] PROB_A = {0.3, 0.5, 0.2, 0.4};
    private static final double GAP = 0.1;
    private static final int SIZE = 5;

    @Test
    void copolymerProfileIsAProbabilityDistribution() {
        final double[][] sim = MSFunctions.simMS1(PROB_A, GAP, SIZE, SIZE);
        assertEquals(1d, Arrays.stream(sim).flatMapToDouble(Arrays::stream).sum(), 1e-12);
        // after one step: gap stays, pA moves down, pB moves right
        final double[][] one = MSFunctions.simMS1(new double[]{0.3}, 0.2, 2, 2);
        // One step with pA 0.3 and gap 0.2: [0][0] keeps 0.2, [1][0] gets 0.3, and [0][1] gets 1 -
        // 0.2 - 0.3 = 0.5.
        assertArrayEquals(new double[]{0.2, 0.5}, one[0], 1e-12);
        assertArrayEquals(new double[]{0.3, 0}, one[1], 1e-12);
        assertArrayEquals(MSFunctions.simMS1Array(PROB_A, GAP, SIZE, SIZE), Arrays.stream(sim).flatMapToDouble(Arrays::stream).toArray(), 1e-12);
    }

    @Test
    void jacobianMatchesFiniteDifferences() {
        // Central difference: each derivative is (f(p + h) - f(p - h)) / 2h, with an error of
        // order h squared.
        final double h = 1e-6;
        // Rows are flattened matrix cells and columns are the step probabilities, as indexed
        // [cell][k] below.
        final double[][] numerical = MSFunctions.jacobianNumerical(PROB_A, GAP, SIZE, SIZE);
        final double[][] analytic = MSFunctions.jacobianPQ(PROB_A, GAP, SIZE, SIZE);
        double largest = 0;
        for (int k = 0; k < PROB_A.length; ++k) {
            final double[] up = PROB_A.clone(), down = PROB_A.clone();
            up[k] += h;
            down[k] -= h;
            final double[] a = MSFunctions.simMS1Array(up, GAP, SIZE, SIZE), b = MSFunctions.simMS1Array(down, GAP, SIZE, SIZE);
            for (int cell = 0; cell < a.length; ++cell) {
                final double expected = (a[cell] - b[cell]) / (2 * h);
                largest = Math.max(largest, Math.abs(expected));
                assertEquals(expected, numerical[cell][k], 1e-6, "cell " + cell + ", variable " + k);
                assertEquals(expected, analytic[cell][k], 1e-6, "cell " + cell + ", variable " + k);
            }
        }
        // At least one derivative must exceed 0.1, so the comparison cannot pass on values that
        // are all near zero.
        assertTrue(largest > 0.1);
    }

    @Test
    void gradientsAgreeWithTheNumericalOne() {
        final double[] target = MSFunctions.simMS1Array(new double[]{0.25, 0.45, 0.3, 0.35}, GAP, SIZE, SIZE);
        // The target comes from other A probabilities, so the gradient at PROB_A is not zero, as
        // the next line checks.
        final double[] numerical = MSFunctions.gradientNumerical(PROB_A.clone(), GAP, target, SIZE, SIZE);
        assertTrue(Arrays.stream(numerical).anyMatch(g -> Math.abs(g) > 1e-3));
        assertArrayEquals(numerical, MSFunctions.gradientNaive(PROB_A, GAP, target, SIZE, SIZE), 1e-6);
        assertArrayEquals(numerical, MSFunctions.gradientPQ(PROB_A, GAP, target, SIZE, SIZE), 1e-6);
        assertArrayEquals(numerical, MSFunctions.gradientLast(PROB_A, GAP, target, SIZE, SIZE), 1e-6);
    }
}
