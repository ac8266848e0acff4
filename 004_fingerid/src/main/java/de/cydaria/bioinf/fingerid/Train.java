package de.cydaria.bioinf.fingerid;

import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.fp.ArrayFingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.PredictionPerformance;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FTree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.IntStream;

import libsvm.svm;
import libsvm.svm_model;
import libsvm.svm_node;
import libsvm.svm_parameter;
import libsvm.svm_problem;

/**
 * Trains one SVM per fingerprint property (label column) on a precomputed kernel matrix over all
 * compounds. C and the class weights are chosen per property from the C selections by
 * cross-validation over the folds set before (compounds with the same 2D structure share a
 * fold); the cross-validated decision values give the property's Platt sigmoid and its
 * statistics. The labels are read anew at every run, so callers may change them in between.
 */
public class Train {

    /**
     * How much each training compound counts.
     */
    public enum WeightMode {
        /** every compound counts once */
        UNIT
    }

    private final InChI[] compounds;
    private final boolean[][] labels;
    private final ArrayFingerprint[] fingerprints;
    private final double[][] kernel;
    private ParameterC[] cSelections = {new ParameterC(1d)};
    private ParameterC[] fixedCs;
    private int[] properties;
    private int[] folds;
    private OptimizationStrategy strategy = new OptimizationStrategy.ByFScore();
    private svm_node[][] nodes;

    /**
     * labels[compound][property]; kernel is the square kernel matrix of the compounds
     */
    public Train(InChI[] compounds, boolean[][] labels, double[][] kernel) {
        this(compounds, labels, null, kernel);
    }

    /**
     * the properties are the bits of the fingerprints' (masked) version
     */
    public Train(InChI[] compounds, ArrayFingerprint[] fingerprints, double[][] kernel) {
        this(compounds, null, fingerprints, kernel);
    }

    private Train(InChI[] compounds, boolean[][] labels, ArrayFingerprint[] fingerprints, double[][] kernel) {
        final int n = compounds.length;
        if ((labels != null ? labels.length : fingerprints.length) != n || kernel.length != n)
            throw new IllegalArgumentException("compounds, labels and kernel rows differ in number");
        for (double[] row : kernel)
            if (row.length != n) throw new IllegalArgumentException("kernel matrix is not " + n + " x " + n);
        this.compounds = compounds;
        this.labels = labels;
        this.fingerprints = fingerprints;
        this.kernel = kernel;
    }

    public void setCSelections(ParameterC[] cs) {
        if (cs.length == 0) throw new IllegalArgumentException("no C values given");
        this.cSelections = cs.clone();
    }

    /**
     * every combination of the C values and class weight modes
     */
    public void setCSelections(double[] values, ParameterC.GROW[] modes) {
        setCSelections(ParameterC.combinations(values, modes));
    }

    /**
     * fixes C for each trained property (in the order of the trained properties); no selection
     * is done then
     */
    public void setCForFingerprints(ParameterC[] cs) {
        this.fixedCs = cs.clone();
    }

    public void setOptimizationStrategy(OptimizationStrategy strategy) {
        this.strategy = strategy;
    }

    /**
     * Only UNIT exists (every compound counts once), so there is nothing to set and the trees
     * are not needed.
     */
    public void setSampleWeightMode(WeightMode mode, FTree[] trees) {
    }

    /**
     * trains only the given property columns, in this order
     */
    public void restrictToFingerprints(int[] propertyIndizes) {
        this.properties = propertyIndizes.clone();
    }

    /**
     * The distinct 2D structures, in order of first appearance, go to folds 0,1,...,k-1,0,...
     */
    public void sequentialCrossvalidation(int k) {
        assignFolds(structureGroups(), k);
    }

    /**
     * As sequentialCrossvalidation, but the structures are shuffled with the given seed first.
     */
    public void randomizedCrossValidation(long seed, int k) {
        final List<List<Integer>> groups = structureGroups();
        Collections.shuffle(groups, new Random(seed));
        assignFolds(groups, k);
    }

    /**
     * the fold (batch number >= 0) of each compound
     */
    public void setCrossvalidationBatches(int[] batches) {
        if (batches.length != compounds.length) throw new IllegalArgumentException("one batch per compound needed");
        for (int b : batches) if (b < 0) throw new IllegalArgumentException("negative batch number " + b);
        this.folds = batches.clone();
    }

    public int[] getCrossvalidationFolds() {
        return checkFolds().clone();
    }

    /**
     * the C chosen by cross-validation for each trained property
     */
    public ParameterC[] learnC() {
        final int[] rows = IntStream.range(0, compounds.length).toArray();
        final boolean[][] y = currentLabels();
        final int[] props = trainedProperties(y);
        final ParameterC[] cs = new ParameterC[props.length];
        IntStream.range(0, props.length).parallel().forEach(p -> cs[p] = select(p, column(y, props[p]), rows).c);
        return cs;
    }

    /**
     * one model per trained property on all compounds, with its C, Platt sigmoid and
     * cross-validated statistics
     */
    public TrainResult startTraining() {
        final int[] rows = IntStream.range(0, compounds.length).toArray();
        final boolean[][] y = currentLabels();
        final int[] props = trainedProperties(y);
        final Predictor[] predictors = new Predictor[props.length];
        final ParameterC[] cs = new ParameterC[props.length];
        IntStream.range(0, props.length).parallel().forEach(p -> {
            predictors[p] = train(p, props[p], column(y, props[p]), rows);
            cs[p] = predictors[p].getParameterC();
        });
        return new TrainResult(predictors, cs);
    }

    public CrossvalidationResult startCrossvalidation() {
        return startCrossvalidation(null);
    }

    /**
     * Each fold in turn is predicted by models trained (with C chosen on the other folds) on the
     * remaining compounds; the callback, if any, gets each fold's models and predictions.
     */
    public CrossvalidationResult startCrossvalidation(CrossvalidationResult.IntermediateResult intermediateResult) {
        final int[] tags = checkFolds();
        final boolean[][] y = currentLabels();
        final int[] props = trainedProperties(y);
        final int n = compounds.length, F = props.length;
        final boolean[][] predictions = new boolean[F][n];
        final double[][] platts = new double[F][n], decisionValues = new double[F][n];
        final PredictionPerformance.Modify[] performances = new PredictionPerformance.Modify[F];
        for (int p = 0; p < F; ++p) performances[p] = new PredictionPerformance().modify();
        for (int fold : distinct(tags)) {
            final int[] trainRows = IntStream.range(0, n).filter(i -> tags[i] != fold).toArray();
            final int[] testRows = IntStream.range(0, n).filter(i -> tags[i] == fold).toArray();
            if (trainRows.length == 0) throw new IllegalStateException("cross-validation needs at least two folds");
            final Predictor[] models = new Predictor[F];
            final PredictionPerformance[] foldPerformances = new PredictionPerformance[F];
            final boolean[][] truth = new boolean[testRows.length][F];
            final double[][] predicted = new double[testRows.length][F];
            IntStream.range(0, F).parallel().forEach(p -> {
                final boolean[] truthOfP = column(y, props[p]);
                models[p] = train(p, props[p], truthOfP, trainRows);
                final PredictionPerformance.Modify foldPerformance = new PredictionPerformance().modify();
                for (int t = 0; t < testRows.length; ++t) {
                    final int i = testRows[t];
                    decisionValues[p][i] = models[p].predictValue(kernel[i]);
                    platts[p][i] = models[p].estimateProbability(kernel[i]);
                    predictions[p][i] = decisionValues[p][i] > 0;
                    truth[t][p] = truthOfP[i];
                    predicted[t][p] = platts[p][i];
                    foldPerformance.update(truthOfP[i], predictions[p][i]);
                }
                foldPerformances[p] = foldPerformance.done();
                for (int i : testRows) performances[p].update(truthOfP[i], predictions[p][i]);
            });
            if (intermediateResult != null)
                intermediateResult.run(pick(compounds, trainRows), models, foldPerformances, pick(compounds, testRows), truth, predicted);
        }
        final PredictionPerformance[] fingerprintPerformances = new PredictionPerformance[F];
        final PredictionPerformance.Modify overall = new PredictionPerformance().modify();
        for (int p = 0; p < F; ++p) {
            fingerprintPerformances[p] = performances[p].done();
            for (int i = 0; i < n; ++i) overall.update(y[i][props[p]], predictions[p][i]);
        }
        return new CrossvalidationResult(overall.done(), fingerprintPerformances, props, compounds.clone(), predictions, platts, decisionValues);
    }

    /**
     * Platt's sigmoid 1/(1+exp(A f + B)) fitted to decision values f with labels +1/-1 by
     * Newton's method with backtracking line search; the targets are the prior-corrected
     * (N+ + 1)/(N+ + 2) and 1/(N- + 2). Writes A and B into probAB[0] and probAB[1].
     */
    public static void sigmoid_train(int l, double[] decisionValues, double[] labels, double[] probAB) {
        double prior1 = 0, prior0 = 0;
        for (int i = 0; i < l; ++i) {
            if (labels[i] > 0) ++prior1;
            else ++prior0;
        }
        final double hiTarget = (prior1 + 1d) / (prior1 + 2d), loTarget = 1d / (prior0 + 2d);
        final double[] t = new double[l];
        for (int i = 0; i < l; ++i) t[i] = labels[i] > 0 ? hiTarget : loTarget;
        final double minStep = 1e-10, sigma = 1e-12, eps = 1e-5;
        double A = 0d, B = Math.log((prior0 + 1d) / (prior1 + 1d));
        double fval = sigmoidLoss(l, decisionValues, t, A, B);
        for (int iteration = 0; iteration < 100; ++iteration) {
            // gradient and Hessian (with a small ridge) of the cross-entropy
            double h11 = sigma, h22 = sigma, h21 = 0d, g1 = 0d, g2 = 0d;
            for (int i = 0; i < l; ++i) {
                final double p = Predictor.sigmoid_predict(decisionValues[i], A, B);
                final double d2 = p * (1d - p), d1 = t[i] - p;
                h11 += decisionValues[i] * decisionValues[i] * d2;
                h22 += d2;
                h21 += decisionValues[i] * d2;
                g1 += decisionValues[i] * d1;
                g2 += d1;
            }
            if (Math.abs(g1) < eps && Math.abs(g2) < eps) break;
            final double det = h11 * h22 - h21 * h21;
            final double dA = -(h22 * g1 - h21 * g2) / det, dB = -(-h21 * g1 + h11 * g2) / det;
            final double gd = g1 * dA + g2 * dB;
            double step = 1d;
            while (step >= minStep) {
                final double newA = A + step * dA, newB = B + step * dB;
                final double newf = sigmoidLoss(l, decisionValues, t, newA, newB);
                if (newf < fval + 1e-4 * step * gd) {
                    A = newA;
                    B = newB;
                    fval = newf;
                    break;
                }
                step /= 2d;
            }
            if (step < minStep) break;
        }
        probAB[0] = A;
        probAB[1] = B;
    }

    private static double sigmoidLoss(int l, double[] decisionValues, double[] t, double A, double B) {
        double f = 0d;
        for (int i = 0; i < l; ++i) {
            final double fApB = decisionValues[i] * A + B;
            f += fApB >= 0 ? t[i] * fApB + Math.log1p(Math.exp(-fApB)) : (t[i] - 1d) * fApB + Math.log1p(Math.exp(fApB));
        }
        return f;
    }

    //////////////////////////////////////////////////////////////////////
    // training of one property
    //////////////////////////////////////////////////////////////////////

    private static final class Selection {
        private final ParameterC c;
        private final double[] decisionValues;
        private final PredictionPerformance performance;

        private Selection(ParameterC c, double[] decisionValues, PredictionPerformance performance) {
            this.c = c;
            this.decisionValues = decisionValues;
            this.performance = performance;
        }
    }

    /**
     * The model of property k (the p-th trained one) on the given rows, with C, sigmoid and
     * statistics from cross-validation on these rows.
     */
    private Predictor train(int p, int k, boolean[] labels, int[] rows) {
        final Selection selection = select(p, labels, rows);
        final Predictor predictor = trainSvm(k, labels, rows, selection.c);
        if (predictor.coefficients.length > 0) {
            final double[] signs = new double[rows.length];
            for (int r = 0; r < rows.length; ++r) signs[r] = labels[rows[r]] ? 1d : -1d;
            final double[] ab = new double[2];
            sigmoid_train(rows.length, selection.decisionValues, signs, ab);
            predictor.setProbA(ab[0]);
            predictor.setProbB(ab[1]);
        }
        predictor.setStatistics(selection.performance);
        predictor.setParameterC(selection.c);
        return predictor;
    }

    /**
     * Cross-validates each candidate C of the p-th trained property on the rows (split by their
     * folds) and keeps the best by the optimization strategy.
     */
    private Selection select(int p, boolean[] labels, int[] rows) {
        final int[] tags = checkFolds();
        final int[] rowFolds = distinct(Arrays.stream(rows).map(i -> tags[i]).toArray());
        if (rowFolds.length < 2) throw new IllegalStateException("choosing C needs at least two folds among the training compounds");
        final ParameterC[] candidates = fixedCs != null ? new ParameterC[]{fixedCs[p]} : cSelections;
        final double[][] values = new double[candidates.length][rows.length];
        final PredictionPerformance[] performances = new PredictionPerformance[candidates.length];
        for (int c = 0; c < candidates.length; ++c) {
            final PredictionPerformance.Modify performance = new PredictionPerformance().modify();
            for (int fold : rowFolds) {
                final int[] trainRows = Arrays.stream(rows).filter(i -> tags[i] != fold).toArray();
                final Predictor model = trainSvm(-1, labels, trainRows, candidates[c]);
                for (int r = 0; r < rows.length; ++r) {
                    if (tags[rows[r]] != fold) continue;
                    values[c][r] = model.predictValue(kernel[rows[r]]);
                    performance.update(labels[rows[r]], values[c][r] > 0);
                }
            }
            performances[c] = performance.done();
        }
        final int best = strategy.bestChoice(performances, 0);
        return new Selection(candidates[best], values[best], performances[best]);
    }

    /**
     * C-SVC on the precomputed kernel, turned into a Predictor whose support vector indices are
     * 1-based kernel columns, so it predicts from full kernel rows.
     */
    private Predictor trainSvm(int k, boolean[] labels, int[] rows, ParameterC c) {
        int positives = 0;
        for (int i : rows) if (labels[i]) ++positives;
        // one class only: a constant decision value of +1 or -1
        if (positives == 0) return Predictor.negativeModel(k);
        if (positives == rows.length) return new Predictor(k, -1d, -100d, 0d, new double[0], new int[0]);
        final svm_problem problem = new svm_problem();
        problem.l = rows.length;
        problem.x = new svm_node[rows.length][];
        problem.y = new double[rows.length];
        final svm_node[][] allNodes = nodes();
        for (int r = 0; r < rows.length; ++r) {
            problem.x[r] = allNodes[rows[r]];
            problem.y[r] = labels[rows[r]] ? 1d : -1d;
        }
        final double[] classWeights = new double[2];
        final svm_parameter param = new svm_parameter();
        param.svm_type = svm_parameter.C_SVC;
        param.kernel_type = svm_parameter.PRECOMPUTED;
        param.C = c.setWeights(positives, rows.length - positives, classWeights);
        param.nr_weight = 2;
        param.weight_label = new int[]{1, -1};
        param.weight = new double[]{classWeights[1], classWeights[0]};
        param.cache_size = 100;
        param.eps = 1e-3;
        param.shrinking = 1;
        param.probability = 0;
        final svm_model model = svm.svm_train(problem, param);
        // libsvm orients the decision value towards its first label (+1 for labels +1/-1 since
        // libsvm 3.17); the Predictor towards +1
        final double sign = model.label[0] == 1 ? 1d : -1d;
        final double[] coefficients = new double[model.l];
        final int[] supportVectors = new int[model.l];
        for (int s = 0; s < model.l; ++s) {
            coefficients[s] = sign * model.sv_coef[0][s];
            supportVectors[s] = (int) model.SV[s][0].value;
        }
        return new Predictor(k, sign * model.rho[0], 0d, 0d, coefficients, supportVectors);
    }

    /**
     * libsvm's precomputed-kernel rows: node 0 holds the compound's 1-based number, node m the
     * kernel value with compound m. Built once and shared by all trainings.
     */
    private synchronized svm_node[][] nodes() {
        if (nodes == null) {
            svm.svm_set_print_string_function(s -> { });
            nodes = new svm_node[kernel.length][kernel.length + 1];
            for (int i = 0; i < kernel.length; ++i) {
                nodes[i][0] = node(0, i + 1);
                for (int m = 1; m <= kernel.length; ++m) nodes[i][m] = node(m, kernel[i][m - 1]);
            }
        }
        return nodes;
    }

    private static svm_node node(int index, double value) {
        final svm_node node = new svm_node();
        node.index = index;
        node.value = value;
        return node;
    }

    //////////////////////////////////////////////////////////////////////
    // labels and folds
    //////////////////////////////////////////////////////////////////////

    private boolean[][] currentLabels() {
        if (labels != null) return labels;
        final boolean[][] y = new boolean[fingerprints.length][];
        for (int i = 0; i < y.length; ++i) y[i] = fingerprints[i].toBooleanArray();
        return y;
    }

    private int[] trainedProperties(boolean[][] y) {
        if (properties != null) return properties;
        return IntStream.range(0, y.length == 0 ? 0 : y[0].length).toArray();
    }

    private static boolean[] column(boolean[][] y, int k) {
        final boolean[] column = new boolean[y.length];
        for (int i = 0; i < y.length; ++i) column[i] = y[i][k];
        return column;
    }

    private int[] checkFolds() {
        if (folds == null) throw new IllegalStateException("set the cross-validation folds first");
        return folds;
    }

    /**
     * compounds grouped by their 2D structure (the first block of the InChIKey), in order of
     * first appearance; a compound without key is a group of its own
     */
    private List<List<Integer>> structureGroups() {
        final Map<String, List<Integer>> byKey = new HashMap<>();
        final List<List<Integer>> groups = new ArrayList<>();
        for (int i = 0; i < compounds.length; ++i) {
            final String key = compounds[i].key2D();
            List<Integer> group = key == null ? null : byKey.get(key);
            if (group == null) {
                group = new ArrayList<>();
                groups.add(group);
                if (key != null) byKey.put(key, group);
            }
            group.add(i);
        }
        return groups;
    }

    private void assignFolds(List<List<Integer>> groups, int k) {
        if (k < 2) throw new IllegalArgumentException("at least two folds needed, not " + k);
        final int[] tags = new int[compounds.length];
        for (int g = 0; g < groups.size(); ++g)
            for (int i : groups.get(g)) tags[i] = g % k;
        this.folds = tags;
    }

    private static int[] distinct(int[] values) {
        return Arrays.stream(values).distinct().sorted().toArray();
    }

    private static InChI[] pick(InChI[] all, int[] rows) {
        final InChI[] selected = new InChI[rows.length];
        for (int r = 0; r < rows.length; ++r) selected[r] = all[rows[r]];
        return selected;
    }
}
