package de.cydaria.bioinf.fingerid.svm.kernel;

import de.cydaria.bioinf.fingerid.svm.Sample;
import de.cydaria.bioinf.fingerid.svm.SvmModel;

import libsvm.svm;
import libsvm.svm_model;
import libsvm.svm_node;

/**
 * Thin adapter over a libsvm model. Samples must carry KernelFeatureList instances.
 */
class KernelModel implements SvmModel {

    protected svm_model model;

    KernelModel(svm_model model) {
        this.model = model;
    }

    /**
     * the dual coefficients (label times alpha) of the support vectors
     */
    @Override
    public double[] getFeatureWeights() {
        return model.sv_coef[0].clone();
    }

    /**
     * the positions (from 0) of the support vectors among the training samples; known only for a
     * model trained in this run, not for one read from a file
     */
    @Override
    public int[] getSupportVectors() {
        if (model.sv_indices == null) throw new IllegalStateException("a model read from a file does not know its training samples");
        final int[] positions = new int[model.sv_indices.length];
        for (int i = 0; i < positions.length; ++i) positions[i] = model.sv_indices[i] - 1;
        return positions;
    }

    @Override
    public double getBias() {
        return -model.rho[0];
    }

    @Override
    public double[] predict(Sample[] samples) {
        final double[] vector = new double[samples.length];
        for (int i = 0; i < samples.length; ++i) vector[i] = predict(samples[i]);
        return vector;
    }

    @Override
    public double predict(Sample sample) {
        return svm.svm_predict(model, nodes(sample));
    }

    @Override
    public double computeDecisionValue(Sample sample) {
        // a two-class model writes one decision value, for its first label
        final double[] dv = new double[Math.max(1, model.nr_class * (model.nr_class - 1) / 2)];
        svm.svm_predict_values(model, nodes(sample), dv);
        return dv[0];
    }

    @Override
    public double[] computeDecisionValues(Sample[] samples) {
        final double[] vector = new double[samples.length];
        for (int i = 0; i < samples.length; ++i) vector[i] = computeDecisionValue(samples[i]);
        return vector;
    }

    /**
     * the probability of the model's first label; needs a model trained with probability = 1
     */
    @Override
    public double predictProbability(Sample sample) {
        if (svm.svm_check_probability_model(model) == 0) throw new IllegalArgumentException("the model was trained without probability estimates");
        final double[] prob = new double[model.nr_class];
        svm.svm_predict_probability(model, nodes(sample), prob);
        return prob[0];
    }

    @Override
    public double[] predictProbabilities(Sample[] samples) {
        final double[] vector = new double[samples.length];
        for (int i = 0; i < samples.length; ++i) vector[i] = predictProbability(samples[i]);
        return vector;
    }

    private static svm_node[] nodes(Sample sample) {
        return ((KernelFeatureList) sample.getFeatureList()).getNodes();
    }
}
