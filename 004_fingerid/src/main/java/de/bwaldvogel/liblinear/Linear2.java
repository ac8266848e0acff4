package de.bwaldvogel.liblinear;

import java.util.ArrayList;
import java.util.List;

/**
 * Not part of liblinear: a project helper placed in liblinear's package (next to the served
 * liblinear 2.44 jar, on the class path) because it drives liblinear's package-private primal
 * solvers. It trains like Linear.train, but with one weight per training instance: the instance's
 * loss is multiplied by its weight (its C becomes C times class weight times instance weight).
 */
public final class Linear2 {

    private Linear2() {
    }

    /**
     * Trains a classifier with the solver L2R_L2LOSS_SVC or L2R_LR (the solvers whose loss takes a
     * C per instance). Classes are ordered as in Linear.train (by first appearance, +1 before -1
     * for two classes); more than two classes are trained one against the rest.
     */
    public static Model train(Problem prob, Parameter param, double[] instanceWeights) {
        if (instanceWeights.length != prob.l)
            throw new IllegalArgumentException(prob.l + " instances but " + instanceWeights.length + " instance weights");
        for (double weight : instanceWeights) {
            if (!(weight >= 0)) throw new IllegalArgumentException("instance weight " + weight + " is not >= 0");
        }
        if (param.solverType != SolverType.L2R_L2LOSS_SVC && param.solverType != SolverType.L2R_LR)
            throw new IllegalArgumentException("instance weights need the solver L2R_L2LOSS_SVC or L2R_LR, not " + param.solverType);
        if (param.C <= 0 || param.eps <= 0) throw new IllegalArgumentException("C and eps must be > 0");
        if (prob.l == 0 || prob.n == 0) throw new IllegalArgumentException("problem has no instances or no features");

        final List<Integer> labels = new ArrayList<>();
        for (double y : prob.y) if (!labels.contains((int) y)) labels.add((int) y);
        if (labels.size() == 2 && labels.get(0) == -1 && labels.get(1) == 1) {
            labels.set(0, 1);
            labels.set(1, -1);
        }
        final int nrClass = labels.size();
        final double[] classC = new double[nrClass];
        for (int i = 0; i < nrClass; ++i) {
            classC[i] = param.C;
            for (int j = 0; j < param.getNumWeights(); ++j) {
                if (param.weightLabel[j] == labels.get(i)) classC[i] *= param.weight[j];
            }
        }

        final Model model = new Model();
        model.nr_feature = prob.bias >= 0 ? prob.n - 1 : prob.n;
        model.solverType = param.solverType;
        model.bias = prob.bias;
        model.nr_class = nrClass;
        model.label = new int[nrClass];
        for (int i = 0; i < nrClass; ++i) model.label[i] = labels.get(i);
        if (nrClass == 2) {
            model.w = trainOne(prob, param, instanceWeights, labels.get(0), classC[0], classC[1]);
        } else {
            model.w = new double[prob.n * nrClass];
            for (int i = 0; i < nrClass; ++i) {
                final double[] w = trainOne(prob, param, instanceWeights, labels.get(i), classC[i], param.C);
                for (int j = 0; j < prob.n; ++j) model.w[j * nrClass + i] = w[j];
            }
        }
        return model;
    }

    /**
     * one binary problem: the positive label against the rest, with the stopping tolerance
     * liblinear uses for its primal solvers
     */
    private static double[] trainOne(Problem prob, Parameter param, double[] instanceWeights, int positive, double positiveC, double negativeC) {
        final Problem binary = new Problem();
        binary.l = prob.l;
        binary.n = prob.n;
        binary.bias = prob.bias;
        binary.x = prob.x;
        binary.y = new double[prob.l];
        final double[] C = new double[prob.l];
        int positives = 0;
        for (int i = 0; i < prob.l; ++i) {
            final boolean isPositive = (int) prob.y[i] == positive;
            if (isPositive) ++positives;
            binary.y[i] = isPositive ? 1 : -1;
            C[i] = instanceWeights[i] * (isPositive ? positiveC : negativeC);
        }
        final double tolerance = param.eps * Math.max(Math.min(positives, prob.l - positives), 1) / prob.l;
        final Function function = param.solverType == SolverType.L2R_LR ? new L2R_LrFunction(binary, param, C) : new L2R_L2_SvcFunction(binary, param, C);
        final double[] w = new double[prob.n];
        new Newton(function, tolerance, param.max_iters).newton(w);
        return w;
    }
}
