package de.cydaria.bioinf.fingerid.svm.linear;

import de.bwaldvogel.liblinear.Linear;
import de.bwaldvogel.liblinear.Model;
import de.bwaldvogel.liblinear.SolverType;
import de.cydaria.bioinf.fingerid.svm.Sample;
import de.cydaria.bioinf.fingerid.svm.SvmModel;

/**
 * Thin adapter over a liblinear Model. Samples must carry LinearFeatureList instances.
 */
class LinearModel implements SvmModel {

    protected Model model;

    LinearModel(Model model) {
        this.model = model;
    }

    @Override
    public double[] getFeatureWeights() {
        return model.getFeatureWeights();
    }

    /**
     * the feature id (from 0) of each entry of getFeatureWeights(); the entry after the last
     * feature belongs to the bias. A model with more than two classes (or MCSVM_CS) keeps one
     * weight per class for each feature.
     */
    @Override
    public int[] getSupportVectors() {
        final int weightsPerFeature = model.getNrClass() == 2 && model.getSolverType() != SolverType.MCSVM_CS ? 1 : model.getNrClass();
        final int[] featureIds = new int[model.getFeatureWeights().length];
        for (int i = 0; i < featureIds.length; ++i) featureIds[i] = i / weightsPerFeature;
        return featureIds;
    }

    @Override
    public double getBias() {
        return model.getBias();
    }

    @Override
    public double[] predict(Sample[] samples) {
        // Predicts each sample on its own, in input order.
        final double[] vector = new double[samples.length];
        for (int i=0; i < samples.length; ++i) {
            vector[i] = predict(samples[i]);
        }
        return vector;
    }

    @Override
    public double predict(Sample sample) {
        // Sized for a two-class model, which writes a single decision value. The return value is
        // the predicted label.
        final double[] dv = new double[2];
        return Linear.predictValues(model, ((LinearFeatureList)sample.getFeatureList()).getNodes(), dv);
    }

    @Override
    public double computeDecisionValue(Sample sample) {
        final double[] dv = new double[2];
        Linear.predictValues(model, ((LinearFeatureList)sample.getFeatureList()).getNodes(), dv);
        // The decision value is taken relative to the first label in the model's label order.
        return dv[0];
    }

    @Override
    public double[] computeDecisionValues(Sample[] samples) {
        final double[] vector = new double[samples.length];
        for (int i=0; i < samples.length; ++i) {
            vector[i] = computeDecisionValue(samples[i]);
        }
        return vector;
    }

    @Override
    public double predictProbability(Sample sample) {
        // liblinear gives probabilities only for logistic-regression solvers. prob[0] belongs to
        // the first label in the model's label order.
        final double[] prob = new double[2];
        Linear.predictProbability(model, ((LinearFeatureList)sample.getFeatureList()).getNodes(), prob);
        return prob[0];
    }

    @Override
    public double[] predictProbabilities(Sample[] samples) {
        final double[] vector = new double[samples.length];
        for (int i=0; i < samples.length; ++i) {
            vector[i] = predictProbability(samples[i]);
        }
        return vector;
    }

}
