/*
 * Trains liblinear models from LinearFeatureList samples. setSamples() stores each sample's
 * trimmed feature array and label in a Problem and records the highest feature index. train()
 * builds a separate Problem through problemWithBias(), which appends the bias feature and sets the
 * dimension, before calling Linear.train. Parameters start as L2-regularized L2-loss SVC with C 1
 * and eps 0.001 and can be changed by name. getCopy() shares the sample arrays but rebuilds the
 * parameters.
 */
package de.cydaria.bioinf.fingerid.svm.linear;

import de.bwaldvogel.liblinear.Feature;
import de.bwaldvogel.liblinear.FeatureNode;
import de.bwaldvogel.liblinear.Linear;
import de.bwaldvogel.liblinear.Model;
import de.bwaldvogel.liblinear.Parameter;
import de.bwaldvogel.liblinear.Problem;
import de.bwaldvogel.liblinear.SolverType;
import de.bwaldvogel.liblinear.WeightBugfix;
import de.cydaria.bioinf.fingerid.svm.FeatureList;
import de.cydaria.bioinf.fingerid.svm.Sample;
import de.cydaria.bioinf.fingerid.svm.SvmInstance;
import de.cydaria.bioinf.fingerid.svm.SvmModel;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class LinearSvmInstance implements SvmInstance {

    protected Sample[] samples;
    protected Problem problem;
    protected Parameter param;
    protected int maxFeatureSize;

    public LinearSvmInstance() {
        param = new Parameter(SolverType.L2R_L2LOSS_SVC , 1, 0.001);
        this.problem =  new Problem();
        // A positive bias gives every sample a last constant feature with this value (the
        // intercept); train() appends it, as liblinear expects of its caller.
        this.problem.bias = 5;
    }

    @Override
    public void enableDebugMode() {
        Linear.enableDebugOutput();
    }

    @Override
    public void disableDebugMode() {
        Linear.disableDebugOutput();
    }

    @Override
    public void setSamples(Sample[] samples) {
        this.samples = samples;
        problem.l = samples.length;
        // Starts at -1, so an empty sample array gives dimension -1, or 0 with a bias.
        maxFeatureSize = -1;

        // convert samples to the liblinear problem
        problem.y = new double[samples.length];
        problem.x = new Feature[samples.length][];
        for (int i=0; i < samples.length; ++i) {
            final Sample s = samples[i];
            final LinearFeatureList lf = (LinearFeatureList) s.getFeatureList();
            final Feature[] features = lf.getNodes();
            // Takes the last feature's index as the highest, so features must be in ascending
            // index order. An empty feature list throws ArrayIndexOutOfBoundsException.
            maxFeatureSize = Math.max(maxFeatureSize,features[features.length-1].getIndex());
            problem.x[i] = features;
            problem.y[i] = s.getLabel();
        }
    }

    @Override
    public void setWeights(int[] labels, double[] weights) {
        // liblinear's Parameter takes weights before labels, the reverse of this method's
        // arguments.
        param.setWeights(weights, labels);
    }

    @Override
    public void setParameter(String name, double value) {
        // Names are case-sensitive and unknown ones are ignored. Solver takes a liblinear solver
        // id, e.g. 2 for L2R_L2LOSS_SVC. A bias of zero or below disables the bias feature.
        switch(name) {
            case "c" : param.setC(value); break;
            case "epsilon" : param.setEps(value); break;
            case "p" : param.setP(value); break;
            case "Solver" : param.setSolverType(SolverType.getById((int)value)); break;
            case "bias" : problem.bias = value; break;
        }
    }

    @Override
    public SvmModel train() {
        final Model m = Linear.train(problemWithBias(),param);
        return new LinearModel(m);
    }

    /**
     * The problem to train: with a positive bias, every sample gets the bias feature at index
     * n = highest index + 1 (e.g. 101 for a highest index of 100); else liblinear is told that
     * there is none. setSamples() must run first.
     */
    protected Problem problemWithBias() {
        final Problem p = new Problem();
        p.l = problem.l;
        p.y = problem.y;
        // liblinear reads a negative bias as none, so a bias of zero becomes -1 as well.
        p.bias = problem.bias > 0 ? problem.bias : -1;
        p.n = problem.bias > 0 ? maxFeatureSize+1 : maxFeatureSize;
        p.x = new Feature[problem.l][];
        for (int i=0; i < problem.l; ++i) {
            // Copies each feature array one longer, so the bias node never lands in the samples'
            // own arrays, which stay shared with the Problem.
            p.x[i] = problem.bias > 0 ? Arrays.copyOf(problem.x[i], problem.x[i].length+1) : problem.x[i];
            if (problem.bias > 0) p.x[i][problem.x[i].length] = new FeatureNode(p.n, problem.bias);
        }
        return p;
    }

    @Override
    public FeatureList newFeatureList(int size) {
        return new LinearFeatureList(size);
    }

    @Override
    public SvmInstance getCopy() {
        final Problem newProblem = new Problem();
        newProblem.n = problem.n;
        newProblem.bias = problem.bias;
        // Shares the x and y arrays. setSamples assigns new arrays, so calling it on either
        // instance leaves the other intact.
        newProblem.x = problem.x;
        newProblem.y = problem.y;
        newProblem.l = problem.l;
        final LinearSvmInstance copy = new LinearSvmInstance();
        copy.problem = newProblem;
        copy.samples = samples;
        copy.maxFeatureSize = maxFeatureSize;
        // Rebuilds the Parameter, so setParameter on the copy leaves this instance's solver, C,
        // eps and p untouched. The bias travels with the problem.
        copy.setParametersFrom(this);
        return copy;
    }

    @Override
    public void setParametersFrom(SvmInstance other) {
        final LinearSvmInstance li = (LinearSvmInstance)other;
        final Parameter newParam = new Parameter(li.param.getSolverType(), li.param.getC(), li.param.getEps());
        newParam.setP(li.param.getP());
        // Weights are copied only when the source has them set.
        if (!WeightBugfix.weightsAreNull(li.param)) {
            newParam.setWeights(li.param.getWeights(), li.param.getWeightLabels());
        }
        this.param = newParam;
    }

    @Override
    public void writeModel(File file, SvmModel model) throws IOException {
        Linear.saveModel(file,((LinearModel)model).model);
    }

    @Override
    public SvmModel readModel(File file) throws IOException {
        return new LinearModel(Linear.loadModel(file));
    }
}
