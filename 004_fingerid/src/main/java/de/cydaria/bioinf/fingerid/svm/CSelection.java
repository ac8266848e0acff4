package de.cydaria.bioinf.fingerid.svm;

import de.cydaria.bioinf.ChemistryBase.fp.PredictionPerformance;
import de.cydaria.bioinf.fingerid.OptimizationStrategy;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

/**
 * Picks the regularisation parameter C by an inner cross-validation. Each pair of a candidate C and
 * a held-out fold is one training run; the runs are shared among the given number of tasks on the
 * executor.
 */
public class CSelection {

    private final ExecutorService service;
    private final int threads;
    private double[] possibleCs = new double[0];

    public CSelection(ExecutorService service, int threads) {
        this.service = service;
        this.threads = Math.max(1, threads);
    }

    public void setPossibleCs(double... possibleCs) {
        this.possibleCs = possibleCs.clone();
    }

    /**
     * For each candidate C, trains a copy of svm on all but one of the given folds and predicts
     * the left-out fold, for each of the folds in turn, and sums up the counts. Returns the C whose
     * counts the strategy likes best (the first on ties) and writes these counts into performance.
     * The samples outside the given folds are not used.
     */
    public double learnC(final SvmInstance svm, final Crossvalidation<?> crossvalidation, OptimizationStrategy strategy, PredictionPerformance performance, final int... folds) throws InterruptedException {
        if (possibleCs.length == 0) throw new IllegalStateException("no values for C given");
        if (folds.length < 2) throw new IllegalArgumentException("C selection needs at least two folds, not " + folds.length);
        final int runs = possibleCs.length * folds.length;
        final List<Future<PredictionPerformance[]>> futures = new ArrayList<>();
        for (int t = 0; t < Math.min(threads, runs); ++t) {
            final int first = t;
            futures.add(service.submit(new Callable<PredictionPerformance[]>() {
                @Override
                public PredictionPerformance[] call() {
                    final PredictionPerformance[] results = new PredictionPerformance[runs];
                    for (int run = first; run < runs; run += threads) {
                        results[run] = evaluate(svm, crossvalidation, possibleCs[run / folds.length], folds, run % folds.length);
                    }
                    return results;
                }
            }));
        }
        final double[][] counts = new double[possibleCs.length][4];
        try {
            for (Future<PredictionPerformance[]> future : futures) {
                final PredictionPerformance[] results = future.get();
                for (int run = 0; run < runs; ++run) {
                    if (results[run] == null) continue;
                    final double[] c = counts[run / folds.length];
                    c[0] += results[run].getTp();
                    c[1] += results[run].getFp();
                    c[2] += results[run].getTn();
                    c[3] += results[run].getFn();
                }
            }
        } catch (ExecutionException e) {
            throw new RuntimeException(e.getCause());
        } finally {
            for (Future<PredictionPerformance[]> future : futures) future.cancel(true);
        }
        final PredictionPerformance[] perC = new PredictionPerformance[possibleCs.length];
        for (int i = 0; i < perC.length; ++i) perC[i] = new PredictionPerformance(counts[i][0], counts[i][1], counts[i][2], counts[i][3]);
        final int best = strategy.bestChoice(perC, 0);
        performance.set(counts[best][0], counts[best][1], counts[best][2], counts[best][3]);
        return possibleCs[best];
    }

    private static PredictionPerformance evaluate(SvmInstance svm, Crossvalidation<?> crossvalidation, double c, int[] folds, int heldOut) {
        final int[] trainFolds = new int[folds.length - 1];
        for (int i = 0, j = 0; i < folds.length; ++i) if (i != heldOut) trainFolds[j++] = folds[i];
        final SvmInstance copy = svm.getCopy();
        copy.setParameter("c", c);
        copy.setSamples(crossvalidation.getFoldsArray(trainFolds));
        final Sample[] test = crossvalidation.getFoldsArray(folds[heldOut]);
        return Svm.evaluateClassificationPerformance(test, copy.train().predict(test));
    }
}
