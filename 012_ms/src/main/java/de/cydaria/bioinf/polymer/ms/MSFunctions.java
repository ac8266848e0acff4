/*
 * Builds a sizeA-by-sizeB matrix by putting all weight at cell (0,0) and then applying one step
 * per entry of probA. Each step keeps a gap share of every cell, moves a pA share to the next row
 * and moves the rest (1 - gap - pA) to the next column. Weight pushed past the last row or column
 * is dropped. Nested-array, cubic (one layer per step) and flat row-major versions compute the
 * same values, and backward undoes one step. The rest differentiates the result with respect to
 * each pA, for the squared error against a target (gradient methods) or for every cell (jacobian
 * methods), either by finite differences, by running derive between prefix and suffix steps
 * (Naive), by convolving prefix and suffix results (PQ), or by undoing the step from the final
 * matrix (Last).
 */
package de.cydaria.bioinf.polymer.ms;

import java.util.Arrays;

import org.apache.commons.math3.analysis.UnivariateFunction;
import org.apache.commons.math3.analysis.UnivariateVectorFunction;
import org.apache.commons.math3.analysis.differentiation.DerivativeStructure;
import org.apache.commons.math3.analysis.differentiation.FiniteDifferencesDifferentiator;
import org.ejml.data.DenseMatrix64F;

public class MSFunctions {

    /**
     * Shared finite-difference differentiator for gradientNumerical and jacobianNumerical; it
     * samples each function at 10 points spaced 0.01 apart around the evaluation point.
     */
    private static FiniteDifferencesDifferentiator DIFF_NUMERICAL = new FiniteDifferencesDifferentiator(10, 0.01);

    /**
     * Create a matrix with similarity scores for a spectrum which can be represented by a set of units.
     * The matrix will have a size of (sizeA x sizeB)
     */
    public static double[][] simMS1(double[] probA, double gap, int sizeA, int sizeB) {
        // Java zero-fills the matrix, so only the origin carries weight before the first step;
        // sizeA and sizeB must be at least 1.
        double[][] sim = new double[sizeA][sizeB];
        sim[0][0] = 1;
        return forward(sim, probA, gap);
    }

    /**
     * Carry out the computation step once for every probability in probA
     */
    public static double[][] forward(double[][] matrix, double[] probA, double gap) {
        // Steps run in probA order; an empty probA returns the matrix unchanged.
        for (int t = 1; t < probA.length + 1 ; t++) {
            matrix = forward(matrix, probA[t-1], gap);
        }
        return matrix;
    }

    /**
     * Carry out a single computation step, running from the highest indices down to the lowest
     */
    public static double[][] forward(double[][] matrix, double pA, double gap) {
        // The three shares gap, pA and pB sum to 1, so weight is lost only at the borders. Example
        // on a 2x2 grid with gap 0.2 and pA 0.3 (so pB 0.5): from 1 at the origin, one step gives
        // [[0.2,0.5],[0.3,0]] and a second gives [[0.04,0.2],[0.12,0.3]], a total of 0.66, because
        // weight leaving row 1 or column 1 falls off the grid.
        final double pB = 1 - gap - pA;
        // The update is in place, so cells are visited from the highest indices down, and each
        // cell reads its upper and left neighbours before they are overwritten in this step. The
        // interior goes first because it reads row 0 and column 0, which are updated afterwards.
        // The origin is last because both edges read it.
        for (int i=matrix.length-1; i > 0; i--) {
            for (int j=matrix[i].length-1; j > 0; j--) {
                matrix[i][j] *= gap;
                matrix[i][j] += pA * matrix[i-1][j];
                matrix[i][j] += pB * matrix[i][j-1];
            }
        }
        // Column 0 has no left neighbour, so it only receives the pA share from the row above.
        for (int i=matrix.length-1; i > 0; i--) {
            matrix[i][0] *= gap;
            matrix[i][0] += pA * matrix[i-1][0];
        }
        // Row 0 has no upper neighbour, so it only receives the pB share from its left.
        for (int j=matrix[0].length-1; j > 0; j--) {
            matrix[0][j] *= gap;
            matrix[0][j] += pB * matrix[0][j-1];
        }
        matrix[0][0] *= gap;
        return matrix;
    }

    /**
     * Inverse of the above forward algorithms
     */
    public static double[][] backward(double[][] matrix, double pA, double gap) {
        // Undoes one forward step with the same pA and gap by solving for the old values; gap must
        // be nonzero because f = 1/gap.
        final double pB = 1 - gap - pA;
        final double f = 1d/gap;
        // The order is the reverse of forward: lowest indices first, so each neighbour read here
        // has already been restored to its pre-step value. The origin comes first, then the edges,
        // then the interior, which depends on the restored edges.
        matrix[0][0] *= f;
        for (int i=1; i < matrix.length; i++) {
            matrix[i][0] -= pA*matrix[i-1][0];
            matrix[i][0] *= f;
        }
        for (int j=1; j < matrix[0].length; j++) {
            matrix[0][j] -= pB*matrix[0][j-1];
            matrix[0][j] *= f;
        }
        for (int i=1; i < matrix.length; i++) {
            for (int j=1; j < matrix[i].length; j++) {
                matrix[i][j] -= pA*matrix[i-1][j];
                matrix[i][j] -= pB*matrix[i][j-1];
                // Then divide by gap
                matrix[i][j] *= f;
            }
        }
        return matrix;
    }

    /**
     * Make a normal similarity matrix but keep the results of every run along the dimension t
     */
    public static double[][][] simMS1Cubic(double[] probA, double gap, int sizeA, int sizeB) {
        // Layer t holds the matrix after the first t steps, so layer 0 is the start and layer n
        // equals the result of simMS1. Each layer reads only the previous one, so the loop order
        // within a layer does not matter, unlike the in-place forward.
        final int n = probA.length;
        double[][][] matrix = new double[n+1][sizeA][sizeB];
        matrix[0][0][0] = 1;
        for (int t=1; t < n+1; t++) {
            final double pA = probA[t-1];
            final double pB = 1 - gap - pA;
            for (int i=1; i < sizeA; i++) {
                for (int j=1; j < sizeB; j++) {
                    matrix[t][i][j] = gap * matrix[t-1][i][j];
                    matrix[t][i][j] += pA * matrix[t-1][i-1][j];
                    matrix[t][i][j] += pB * matrix[t-1][i][j-1];
                }
            }
            for (int i=1; i < sizeA; i++) {
                matrix[t][i][0] = gap * matrix[t-1][i][0];
                matrix[t][i][0] += pA * matrix[t-1][i-1][0];
            }
            for (int j=1; j < sizeB; j++) {
                matrix[t][0][j] = gap * matrix[t-1][0][j];
                matrix[t][0][j] += pB * matrix[t-1][0][j-1];
            }
            matrix[t][0][0] = gap * matrix[t-1][0][0];
        }
        return matrix;
    }

    /**
     * Flat row-major version of simMS1: cell (i,j) sits at index i*sizeB + j, so indices below
     * sizeB form row 0 and multiples of sizeB form column 0.
     */
    public static double[] simMS1Array(double[] probA, double gap, int sizeA, int sizeB) {
        double[] sim = new double[sizeA*sizeB];
        sim[0] = 1;
        return forwardArray(sim, probA, gap, sizeA, sizeB);
    }

    public static double[] forwardArray(double[] matrix, double[] probA, double gap, int sizeA, int sizeB) {
        for (int t = 1; t < probA.length + 1 ; t++) {
            // Same in-place visiting order as the nested forward step, applied once per entry of
            // probA.
            final double pA = probA[t-1];
            final double pB = 1 - gap - probA[t-1];
            for (int i=sizeA-1; i > 0; i--) {
                for (int j=sizeB-1; j > 0; j--) {
                    matrix[i*sizeB + j] *= gap;
                    matrix[i*sizeB + j] += pA * matrix[(i-1)*sizeB + j];
                    matrix[i*sizeB + j] += pB * matrix[i*sizeB + j-1];
                }
            }
            for (int i=sizeA-1; i > 0; i--) {
                matrix[i*sizeB] *= gap;
                matrix[i*sizeB] += pA * matrix[(i-1)*sizeB];
            }
            for (int j=sizeB-1; j > 0; j--) {
                matrix[j] *= gap;
                matrix[j] += pB * matrix[j-1];
            }
            matrix[0] *= gap;
        }
        return matrix;
    }

    public static double[] backwardArray(double[] matrix, double pA, double gap, int sizeA, int sizeB) {
        // Flat counterpart of backward with the same restore order; gap must be nonzero.
        final double pB = 1 - gap - pA;
        final double f = 1d/gap;
        matrix[0] *= f;
        for (int i=1; i < sizeA; i++) {
            matrix[i*sizeB] -= pA*matrix[(i-1)*sizeB];
            matrix[i*sizeB] *= f;
        }
        for (int j=1; j < sizeB; j++) {
            matrix[j] -= pB*matrix[j-1];
            matrix[j] *= f;
        }
        for (int i=1; i < sizeA; i++) {
            for (int j=1; j < sizeB; j++) {
                matrix[i*sizeB + j] -= pA*matrix[(i-1)*sizeB + j];
                matrix[i*sizeB + j] -= pB*matrix[i*sizeB + j-1];
                // Then divide by gap
                matrix[i*sizeB + j] *= f;
            }
        }
        return matrix;
    }

    public static double[] gradientNumerical(final double[] variables, final double gap, final double[] target, final int sizeA, final int sizeB) {
        // Derivative, by finite differences, of the sum of squared (cell - target) over the first
        // target.length cells with respect to each entry of variables. target must not be longer
        // than sizeA*sizeB.
        double[] gradient = new double[variables.length];
        final double[] t = new double[sizeA*sizeB];
        for (int k=0; k < variables.length; k++) {
            final int kIndex = k;
            // define penalty function
            final UnivariateFunction f = new UnivariateFunction() {
                @Override
                public double value(double x) {
                    // The probe value is written into the caller's variables array for the forward
                    // run and then restored, so variables is unchanged when this returns. t is a
                    // shared scratch buffer that is reset on every call.
                    double tmp = variables[kIndex];
                    variables[kIndex] = x;
                    Arrays.fill(t, 0d);
                    t[0] = 1;
                    forwardArray(t, variables, gap, sizeA, sizeB);
                    variables[kIndex] = tmp;
                    double score = 0;
                    for (int i=0; i < target.length; ++i) {
                        double aa = t[i];
                        double bb = target[i];
                        score += (aa-bb)*(aa-bb);
                    }
                    return score;
                }
            };
            // DerivativeStructure(1, 1, 0, v) is one free parameter at value v up to first order;
            // getPartialDerivative(1) reads df/dx.
            gradient[k] = DIFF_NUMERICAL.differentiate(f).value(new DerivativeStructure(1, 1, 0, variables[k])).getPartialDerivative(1);
        }

        return gradient;
    }

    public static double[] gradientNaive(final double[] variables, final double gap, final double[] target, final int sizeA, final int sizeB) {
        // Analytic gradient of the same error as gradientNumerical, computed by the chain rule.
        final double[] gradient = new double[variables.length];
        final double[] a = simMS1Array(variables, gap, sizeA, sizeB);
        double[] aprime = new double[sizeA*sizeB];
        for (int k=0; k < target.length; k++) {
            // a becomes 2*(cell - target), the derivative of the error with respect to each cell.
            a[k] -= target[k];
            a[k] *= 2;
        }
        for (int k=0; k < variables.length; k++) {
            // aprime is rebuilt for every k from three parts: the steps before k, then step k
            // replaced by its derivative with respect to pA, then the steps after k. Every step is
            // linear in the matrix, so this chain yields d(cells)/d(pA_k), and its dot product
            // with a gives the gradient entry. The total work grows with the square of the number
            // of variables.
            Arrays.fill(aprime, 0);
            aprime[0]=1;
            if (k > 0) aprime = forwardArray(aprime, Arrays.copyOf(variables, k), gap, sizeA,  sizeB);
            aprime = derive(aprime, sizeA, sizeB);
            if (k < (variables.length-1)) aprime = forwardArray(aprime,  Arrays.copyOfRange(variables, k+1, variables.length), gap, sizeA, sizeB);
            for (int i=0; i < aprime.length; ++i) {
                gradient[k] += a[i]*aprime[i];
            }
        }
        return gradient;
    }

    public static double[] gradientLast(final double[] variables, final double gap, final double[] target, final int sizeA, final int sizeB) {
        double[] gradient = new double[variables.length];
        final double[] a = simMS1Array(variables, gap, sizeA, sizeB);
        // Untouched copy of the final matrix, kept because a is turned into residual derivatives
        // below.
        double[] t = Arrays.copyOf(a, a.length);
        for (int k=0; k < target.length; k++) {
            a[k] -= target[k];
            a[k] *= 2;
        }
        for (int j=0; j < variables.length; ++j) {
            // Each step is gap times the identity plus pA times a shift to the next row plus pB
            // times a shift to the next column. These shifts commute, so steps can be applied in
            // any order. Undoing step j from the final matrix therefore leaves the product of all
            // other steps, and derive then puts the derivative of step j in its place.
            double[] copy = Arrays.copyOf(t, t.length);
            copy = backwardArray(copy, variables[j], gap, sizeA,sizeB);
            copy = derive(copy, sizeA, sizeB);
            for (int k=0; k < copy.length; ++k) {
                gradient[j] += a[k]*copy[k];
            }
        }
        return gradient;
    }

    public static double[] gradientPQ(final double[] variables, final double gap, final double[] target, final int sizeA, final int sizeB) {
        double[] gradient = new double[variables.length];
        final double[] a = simMS1Array(variables, gap, sizeA, sizeB);
        double[] p = new double[sizeA*sizeB];
        double[] q = new double[sizeA*sizeB];
        for (int k=0; k < target.length; k++) {
            a[k] -= target[k];
            a[k] *= 2;
        }
        for (int k=0; k < variables.length; ++k) {
            Arrays.fill(p, 0);
            Arrays.fill(q, 0);
            p[0]=1; q[0]=1;
            // p is the matrix after the steps before k, and q is the result of the steps after k
            // applied to a unit weight at the origin. The steps only move weight towards higher
            // indices, so running those later steps on any matrix equals convolving it with q.
            if (k > 0) p = forwardArray(p, Arrays.copyOf(variables, k), gap, sizeA,  sizeB);
            if (k < (variables.length-1)) q = forwardArray(q, Arrays.copyOfRange(variables, k+1, variables.length), gap, sizeA,  sizeB);
            for (int i=0; i < sizeA; ++i) {
                for (int j=0; j < sizeB; ++j) {
                    // gamma2 convolves q with p shifted one row, and gamma3 convolves q with p
                    // shifted one column. Their difference is the derivative of step k carried
                    // through to cell (i,j). Each cell sums over all cells at or below it, so this
                    // costs about (sizeA*sizeB)^2 products per variable.
                    double gamma2=0,gamma3=0;
                    if (i > 0) {
                        for (int ip = 0; ip < i; ++ip) {
                            for (int jp = 0; jp <= j; ++jp) {
                                gamma2 += p[ip*sizeB + jp]*q[(i-ip-1)*sizeB + j - jp];
                            }
                        }
                    }
                    if (j > 0) {
                        for (int ip = 0; ip <= i; ++ip) {
                            for (int jp = 0; jp < j; ++jp) {
                                gamma3 += p[ip*sizeB + jp]*q[(i-ip)*sizeB + j - jp -1];
                            }
                        }
                    }
                    // The residual derivative from a weights each cell, as in the dot product of
                    // gradientNaive.
                    gradient[k] += a[i*sizeB + j]*(gamma2-gamma3);
                }
            }

        }

        return gradient;
    }

    public static double[][] jacobianNumerical(final double[] variables, final double gap, final int sizeA, final int sizeB) {
        // Rows are flat cell indices and columns are variables; each entry is a cell's derivative
        // by finite differences.
        double[][] jacobian = new double[sizeA*sizeB][variables.length];
        final double[] sim = new double[sizeA*sizeB];
        for (int k=0; k < variables.length; k++) {
            final int kIndex = k;
            // define function
            final UnivariateVectorFunction f = new UnivariateVectorFunction() {
                @Override
                public double[] value(double x) {
                    Arrays.fill(sim, 0d);
                    sim[0] = 1;
                    // Runs the steps before k, one step with the probe value x, and the steps
                    // after k, so variables itself is never modified.
                    if (kIndex > 0) {
                        forwardArray(sim, Arrays.copyOf(variables, kIndex), gap, sizeA, sizeB);
                    }
                    forwardArray(sim, new double[]{x}, gap, sizeA, sizeB);
                    if (kIndex <(variables.length-1)){
                        forwardArray(sim, Arrays.copyOfRange(variables, kIndex + 1, variables.length), gap, sizeA, sizeB);
                    }
                    // sim is reused for every evaluation, so a copy is returned to keep each
                    // sample separate.
                    return sim.clone();
                }
            };
            // One DerivativeStructure is returned per cell, and its first partial is that cell's
            // derivative.
            DerivativeStructure[] structure = DIFF_NUMERICAL.differentiate(f).value(new DerivativeStructure(1, 1, 0, variables[k]));
            for (int i=0; i< structure.length; i++){
                jacobian[i][k] = structure[i].getPartialDerivative(1);
            }
        }

        return jacobian;

    }

    public static double[][] jacobianNaive(final double[] variables, final double gap, final int sizeA, final int sizeB) {
        // Column k is built as in gradientNaive, without the dot product.
        double[][] jacobian = new double[sizeA*sizeB][variables.length];

        double[] sim = new double[sizeA*sizeB];
        for (int k=0; k < variables.length; k++) {
            // sim is reset for each k; forwardArray and derive work in place, so it stays one
            // buffer.
            Arrays.fill(sim, 0);
            sim[0] = 1;
            if (k > 0) {
                sim = forwardArray(sim, Arrays.copyOf(variables, k), gap, sizeA, sizeB);
            }
            sim = derive(sim, sizeA, sizeB);
            if (k < (variables.length-1)){
                sim = forwardArray(sim, Arrays.copyOfRange(variables, k + 1, variables.length), gap, sizeA, sizeB);
            }
            for (int i=0; i< sim.length; i++){
                jacobian[i][k] = sim[i];
            }
        }
        return jacobian;
    }

    public static double[][] jacobianPQ(final double[] variables, final double gap, final int sizeA, final int sizeB) {
        // Column k is built from p and q as in gradientPQ.
        double[][] jacobian = new double[sizeA*sizeB][variables.length];
        double[] p = new double[sizeA*sizeB];
        double[] q = new double[sizeA*sizeB];

        for (int k=0; k < variables.length; ++k) {
            Arrays.fill(p, 0);
            Arrays.fill(q, 0);
            p[0]=1; q[0]=1;
            if (k > 0) p = forwardArray(p, Arrays.copyOf(variables, k), gap, sizeA,  sizeB);
            if (k < (variables.length-1)) q = forwardArray(q, Arrays.copyOfRange(variables, k+1, variables.length), gap, sizeA,  sizeB);
            // z walks the cells in row-major order, so it equals i*sizeB + j.
            int z=0;
            for (int i=0; i < sizeA; ++i) {
                for (int j=0; j < sizeB; ++j) {
                    double gamma2=0,gamma3=0;
                    if (i > 0) {
                        for (int ip = 0; ip < i; ++ip) {
                            for (int jp = 0; jp <= j; ++jp) {
                                gamma2 += p[ip*sizeB + jp]*q[(i-ip-1)*sizeB + j - jp];
                            }
                        }
                    }
                    if (j > 0) {
                        for (int ip = 0; ip <= i; ++ip) {
                            for (int jp = 0; jp < j; ++jp) {
                                gamma3 += p[ip*sizeB + jp]*q[(i-ip)*sizeB + j - jp -1];
                            }
                        }
                    }
                    jacobian[z++][k] = gamma2-gamma3;
                }
            }

        }

        return jacobian;
    }

    public static double[][] jacobianLast(final double[] variables, final double gap, final int sizeA, final int sizeB) {
        // Column j is built as in gradientLast, by undoing step j from the final matrix and
        // inserting its derivative.
        double[][] jacobian = new double[sizeA*sizeB][variables.length];
        double[] sim = simMS1Array(variables, gap, sizeA, sizeB);
        for (int j=0; j < variables.length; j++) {
            double[] copy = Arrays.copyOf(sim, sim.length);
            copy = backwardArray(copy, variables[j], gap, sizeA, sizeB);
            copy = derive(copy, sizeA, sizeB);
            for (int i=0; i< copy.length; i++){
                jacobian[i][j] = copy[i];
            }
        }
        return jacobian;
    }

    /**
     * Same as jacobianLast but writes into a caller-supplied EJML matrix, which needs at least
     * sizeA*sizeB rows and variables.length columns; entries outside that range keep their values.
     */
    public static void fillJacobianLast(final DenseMatrix64F jacobian, final double[] variables, final double gap, final int sizeA, final int sizeB) {
        final double[] sim = simMS1Array(variables, gap, sizeA, sizeB);
        for (int j=0; j < variables.length; j++) {
            double[] copy = Arrays.copyOf(sim, sim.length);
            copy = backwardArray(copy, variables[j], gap, sizeA, sizeB);
            copy = derive(copy, sizeA, sizeB);
            for (int i=0; i< copy.length; i++){
                jacobian.set(i,j,copy[i]);
            }
        }
    }

    /**
     * Replace one forward step by its derivative with respect to pA
     */
    private static double[] derive(double[] matrix, int sizeA, int sizeB) {
        // first cascade
        for (int i=sizeA-1; i >0; --i) {
            // The derivative of gap*m + pA*up + (1 - gap - pA)*left with respect to pA is up -
            // left, and gap drops out. The high-to-low order keeps each neighbour at its input
            // value, as in forwardArray.
            for (int j=sizeB-1; j > 0; --j) {
                matrix[i*sizeB + j] = matrix[(i-1)*sizeB+j] - matrix[i*sizeB + j-1];
            }
        }
        // Column 0 has only the pA term, so its derivative is the cell above.
        for (int i=sizeA-1; i > 0; --i) {
            matrix[i*sizeB] = matrix[(i-1)*sizeB];
        }
        // Row 0 has only the pB term, whose derivative is minus the cell to the left.
        for (int j=sizeB-1; j > 0; --j) {
            matrix[j] = - matrix[j-1];
        }
        // The origin keeps only its gap share, which does not depend on pA.
        matrix[0] = 0;
        return matrix;
    }

}
