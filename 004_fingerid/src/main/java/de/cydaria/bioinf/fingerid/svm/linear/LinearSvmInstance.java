package de.cydaria.bioinf.fingerid.svm.linear;

import de.bwaldvogel.liblinear.Feature;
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

public class LinearSvmInstance implements SvmInstance {

    protected Sample[] samples;
    protected Problem problem;
    protected Parameter param;
    protected int maxFeatureSize;

    public LinearSvmInstance() {
        // The default is an L2-regularised, L2-loss SVC with C = 1 and stopping tolerance 0.001.
        param = new Parameter(SolverType.L2R_L2LOSS_SVC , 1, 0.001);
        this.problem =  new Problem();
        // A positive bias makes liblinear append a constant feature with this value. train()
        // counts it in problem.n.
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
        // Stays -1 when there are no samples.
        maxFeatureSize = -1;

        // convert samples to the liblinear problem
        problem.y = new double[samples.length];
        problem.x = new Feature[samples.length][];
        for (int i=0; i < samples.length; ++i) {
            final Sample s = samples[i];
            final LinearFeatureList lf = (LinearFeatureList) s.getFeatureList();
            // The arrays are shared with the samples, not copied.
            final Feature[] features = lf.getNodes();
            // Assumes the last feature has the highest index. A sample with no features fails
            // here.
            maxFeatureSize = Math.max(maxFeatureSize,features[features.length-1].getIndex());
            problem.x[i] = features;
            problem.y[i] = s.getLabel();
        }
    }

    @Override
    public void setWeights(int[] labels, double[] weights) {
        param.setWeights(weights, labels);
    }

    @Override
    public void setParameter(String name, double value) {
        switch(name) {
            case "c" : param.setC(value); break;
            case "epsilon" : param.setEps(value); break;
            case "p" : param.setP(value); break;
            case "Solver" : param.setSolverType(SolverType.getById((int)value)); break;
            // Bias lives on the problem, not on param, so setParametersFrom does not carry it
            // over.
            case "bias" : problem.bias = value; break;
        }
    }

    @Override
    public SvmModel train() {
        // n must count the bias feature. For example, a highest index of 100 with bias 5 gives n =
        // 101. setSamples() must run first.
        problem.n = problem.bias > 0 ? maxFeatureSize+1 : maxFeatureSize;
        final Model m = Linear.train(problem,param);
        return new LinearModel(m);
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
        // x and y are shared with this instance, not copied.
        newProblem.x = problem.x;
        newProblem.y = problem.y;
        newProblem.l = problem.l;
        final LinearSvmInstance copy = new LinearSvmInstance();
        copy.problem = newProblem;
        copy.samples = samples;
        copy.maxFeatureSize = maxFeatureSize;
        copy.setParametersFrom(this);
        return copy;
    }

    @Override
    public void setParametersFrom(SvmInstance other) {
        final LinearSvmInstance li = (LinearSvmInstance)other;
        // Builds a new Parameter instead of sharing one. Only solver type, C, eps, p and weights
        // are carried over.
        final Parameter newParam = new Parameter(li.param.getSolverType(), li.param.getC(), li.param.getEps());
        newParam.setP(li.param.getP());
        // Weights are copied only when the source has them.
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
