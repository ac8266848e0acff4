/*
 * Learns a nonnegative weighting of several kernel matrices so that their weighted sum lines up
 * with a target kernel built from fingerprints, then returns the combined matrix. run centers
 * every input kernel and the target in place. It then builds M, the pairwise Frobenius products
 * between kernels, and A, each kernel's product with the target, and passes both to a Gurobi
 * quadratic program. The solved weights are rescaled to sum to one and stored, so getWeights and
 * getALIGNFMatrix work only after run has succeeded. Each kernel has N rows, of which the first
 * trainSize are training compounds, and one column per training compound.
 */
package de.cydaria.bioinf.fingerid;

import de.cydaria.bioinf.ChemistryBase.fp.Fingerprint;

import gurobi.GRB;
import gurobi.GRBEnv;
import gurobi.GRBException;
import gurobi.GRBModel;
import gurobi.GRBQuadExpr;
import gurobi.GRBVar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class ALIGNFTEST {

    private final double[][][] kernelMatrices;
    /**
     * Has the same N by trainSize shape as each kernel; generateTargetMatrix fills it with
     * fingerprint products and run then centers it.
     */
    private final double[][] targetMatrix;
    private final boolean matricesAreAlreadyCentered = false;
    private final Fingerprint[] fingerprints;
    /**
     * Per-kernel caps on the weights. They start at positive infinity, so a kernel is unbounded
     * above unless setUpperbound lowers its cap.
     */
    private double[] upperbounds;
    private int matrixType = 0;
    /**
     * Stays null until run solves the quadratic program; both getters check this to enforce the
     * call order.
     */
    private double[] weights;
    /**
     * Column count of each kernel; rows at and beyond this index are test compounds.
     */
    private int trainSize;
    /**
     * One array per kernel, passed to the centering of that kernel's test rows.
     */
    private double[][] norms;

    /**
     * kernelMatrices must be non-empty and all of one shape, and fingerprints needs one entry per
     * row. The arrays are stored by reference, so run overwrites the caller's kernel data.
     */
    public ALIGNFTEST(double[][][] kernelMatrices, Fingerprint[] fingerprints, double[][] norms) {
        this.kernelMatrices = kernelMatrices;
        this.targetMatrix = new double[kernelMatrices[0].length][kernelMatrices[0][0].length];
        this.fingerprints = fingerprints;
        this.weights = null;
        upperbounds = new double[kernelMatrices.length];
        Arrays.fill(upperbounds, Double.POSITIVE_INFINITY);

        trainSize = kernelMatrices[0][0].length;
        this.norms = norms;
    }

    /**
     * Must be called before run for the cap to reach the quadratic program; k indexes
     * kernelMatrices.
     */
    public void setUpperbound(int k, double up) {
        upperbounds[k] = up;
    }

    public int getMatrixType() {
        return matrixType;
    }

    public void setMatrixType(int matrixType) {
        this.matrixType = matrixType;
    }

    /**
     * The order of steps matters because M and A are only computed after every kernel and the
     * target are centered. A failed task only prints its stack trace, and run then carries on with
     * the values it has.
     */
    public void run() {
        final ExecutorService executor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        // center all matrices
        Future[] centerKernels = new Future[kernelMatrices.length];
        for (int i = 0; i < kernelMatrices.length; ++i) {
            final int I = i;
            // One task per kernel; each task writes only its own kernel, so the tasks need no
            // locking.
            centerKernels[i] = executor.submit(new Runnable() {
                @Override
                public void run() {
                    centerMatrix(kernelMatrices[I], norms[I]);
                }
            });
        }
        // generate target matrix
        generateTargetMatrix(executor, fingerprints);
        for (Future f : centerKernels) {
            try {
                f.get();
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
            }
        }
        // center target matrix
        double[] fpnorm = new double[targetMatrix.length];
        // Every entry of the norm array is the target's top-left value.
        Arrays.fill(fpnorm, targetMatrix[0][0]);
        centerMatrix(targetMatrix, fpnorm);
        // align
        final ArrayList<Future> mfutures = new ArrayList<>();
        final int N = kernelMatrices[0].length;
        final int K = kernelMatrices.length;
        final double[][] M = new double[K][K];
        for (int i = 0; i < kernelMatrices.length / 2; ++i) {
            final int I = i;
            mfutures.add(executor.submit(new Runnable() {
                @Override
                public void run() {
                    for (int j = I; j < K; ++j) {
                        M[I][j] = frobeniusProduct(kernelMatrices[I], kernelMatrices[j]);
                    }
                    final int mirror = K - I - 1;
                    for (int j = mirror; j < K; ++j) {
                        M[mirror][j] = frobeniusProduct(kernelMatrices[mirror], kernelMatrices[j]);
                    }
                }
            }));
        }
        if (kernelMatrices.length % 2 != 0) {
            final int I = kernelMatrices.length / 2;
            mfutures.add(executor.submit(new Runnable() {
                @Override
                public void run() {
                    for (int j = I; j < K; ++j) {
                        M[I][j] = frobeniusProduct(kernelMatrices[I], kernelMatrices[j]);
                    }
                }
            }));
        }
        for (Future f : mfutures) {
            try {
                f.get();
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
            }
        }
        // Only the upper triangle was computed; copying it down makes M symmetric before it enters
        // the quadratic form.
        for (int i = 0; i < K; ++i) {
            for (int j = i + 1; j < K; ++j) {
                M[j][i] = M[i][j];
            }
        }
        // formulate A
        double[] A = new double[K];
        Future<Double>[] afutures = new Future[K];
        for (int i = 0; i < K; ++i) {
            final double[][] kernel = kernelMatrices[i];
            afutures[i] = executor.submit(new Callable<Double>() {
                @Override
                public Double call() throws Exception {
                    return frobeniusProduct(kernel, targetMatrix);
                }
            });
        }
        for (int i = 0; i < K; ++i) {
            try {
                // If a task failed, A[i] stays 0.
                A[i] = afutures[i].get();
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
            }
        }
        // call quad programming
        try {
            // Lower bounds of 0 keep every weight nonnegative.
            weights = formulateQuadraticProgramming(M, A, new double[K], upperbounds);
            double sum = 0d;
            for (double w : weights) sum += w;
            // The solver already scaled the weights to unit Euclidean length; this rescales them
            // again to sum to one, so (0.6, 0.8) becomes (0.4286, 0.5714). On GRBException,
            // weights stays null and the getters throw.
            for (int k = 0; k < weights.length; ++k) weights[k] /= sum;
        } catch (GRBException e) {
            e.printStackTrace();
        }
        executor.shutdown();
    }

    /**
     * Returns the sum over k of weights[k] times kernel k, built in a fresh N by trainSize array
     * from the kernels that run centered.
     */
    public double[][] getALIGNFMatrix() {
        if (weights == null)
            throw new IllegalStateException("First call #run to start the ALIGNF computation!");
        final int N = kernelMatrices[0].length;
        // train and test rows, one column per training compound
        final double[][] alignf = new double[N][trainSize];
        for (int k = 0; k < kernelMatrices.length; ++k) {
            double weight = weights[k];
            double[][] kernel = kernelMatrices[k];
            for (int i = 0; i < N; ++i) {
                for (int j = 0; j < trainSize; ++j) {
                    alignf[i][j] += kernel[i][j] * weight;
                }
            }
        }
        return alignf;
    }

    public double[] getWeights() {
        if (weights == null)
            throw new IllegalStateException("First call #run to start the ALIGNF computation!");
        // Returns a copy, so callers cannot change the stored weights.
        return weights.clone();
    }

    /**
     * Minimizes w'Mw - 2a'w with lowerbounds[i] <= w_i <= upperbounds[i], then scales the solution
     * to unit Euclidean length.
     */
    static double[] formulateQuadraticProgramming(double[][] M, double[] a, double[] lowerbounds, double[] upperbounds) throws GRBException {
        // Each call creates and disposes its own Gurobi environment and model; the finally block
        // releases both even when optimization throws.
        final GRBEnv env = new GRBEnv();
        GRBModel model = null;
        try {
        model = new GRBModel(env);
        final int K = M.length;
        final GRBVar[] variables = new GRBVar[K];
        for (int i = 0; i < K; ++i) {
            variables[i] = model.addVar(lowerbounds[i], upperbounds[i], 0d, GRB.CONTINUOUS, null);
        }
        model.update();

        GRBQuadExpr expr = new GRBQuadExpr();
        for (int i = 0; i < K; ++i) {
            for (int j = 0; j < K; ++j) {
                // Every ordered pair is added, so off-diagonal terms appear twice and the
                // quadratic part equals w'Mw.
                expr.addTerm(M[i][j], variables[i], variables[j]);
            }
        }
        for (int i = 0; i < K; ++i) {
            expr.addTerm(-2d * a[i], variables[i]);
        }
        model.setObjective(expr, GRB.MINIMIZE);
        model.update();
        model.optimize();

        final double[] solution = new double[K];
        for (int i = 0; i < K; ++i)
            solution[i] = variables[i].get(GRB.DoubleAttr.X);
        double norm = 0d;
        for (double w : solution) norm += (w*w);
        // A zero solution vector gives norm 0 and turns every weight into NaN.
        norm = Math.sqrt(norm);
        System.out.println(norm);
        for (int i = 0; i < K; ++i)
            solution[i] /= norm;
        return solution;
        } finally {
            if (model != null) model.dispose();
            env.dispose();
        }
    }


    /**
     * Compares each entry above the diagonal with its mirror and allows differences up to 1e-12;
     * only the first m.length columns are checked.
     */
    private boolean isSymetric(double[][] m) {
        for (int i = 0; i < m.length; ++i) {
            for (int j = i + 1; j < m.length; ++j) {
                final double delta = m[i][j] - m[j][i];
                if (Math.abs(delta) > 1e-12) return false;
            }
        }
        return true;
    }

    //////////////////////////////////////////////////////////////////////
    // MATH
    //////////////////////////////////////////////////////////////////////

    static double frobeniusProduct(double[][] A, double[][] B) {
        // Sums elementwise products over A's shape, so each row of B must be at least as long as
        // A's. For A=B=[[1,2],[3,4]] the result is 30.
        double sum = 0d;
        for (int i = 0; i < A.length; ++i) {
            for (int j = 0; j < A[i].length; ++j) {
                sum += (A[i][j] * B[i][j]);
            }
        }
        return sum;
    }

    private void centerMatrix(double[][] kernel, double[] norms) {
        // The rows after the first trainSize are the test rows.
        final int testSize = kernel.length - trainSize;
        System.out.println("trainSize: " + trainSize + "\ntestSize: " + testSize);
        // split into test and training
        final double[][] trainKernel = Arrays.copyOf(kernel, trainSize);
        // Built from the training rows, then applied to both the training and the test rows.
        final KernelCentering kc = new KernelCentering(trainKernel, true);
        final double[][] testKernel = new double[testSize][];
        for (int k = 0; k < testSize; ++k)
            testKernel[k] = kernel[trainSize+k];
        System.out.println("trainKernel: " + trainKernel.length + " x " + trainKernel[0].length);
        System.out.println("testKernel: " + testKernel.length + " x " + testKernel[0].length);
        System.out.println("norm: " + norms.length);
        kc.applyToTrainMatrix(trainKernel);
        kc.applyToKernelMatrix(testKernel, norms);
        // Stores the row references back into kernel, so rows the centering replaced rather than
        // edited in place also end up in kernel.
        for (int i=0; i < trainSize; ++i) kernel[i] = trainKernel[i];
        for (int i=0; i < testSize; ++i) kernel[i+trainSize] = testKernel[i];
    }

    //////////////////////////////////////////////////////////////////////
    // Kernel Computations
    //////////////////////////////////////////////////////////////////////


    private void generateTargetMatrix(ExecutorService service, Fingerprint[] F) {
        // The training block is symmetric, so each pair is computed once for j <= i and stored in
        // both cells.
        for (int i=0; i < trainSize; ++i) {
            for (int j=0; j <= i; ++j) {
                targetMatrix[i][j] = targetMatrix[j][i] = F[i].plusMinusdotProduct(F[j]);
            }
        }
        // Test rows are filled only against training columns, matching the kernels' N by trainSize
        // shape; F needs one fingerprint per row.
        for (int i=trainSize; i < F.length; ++i) {
            for (int j=0; j < trainSize; ++j) {
                targetMatrix[i][j] = F[i].plusMinusdotProduct(F[j]);
            }
        }
    }
}
