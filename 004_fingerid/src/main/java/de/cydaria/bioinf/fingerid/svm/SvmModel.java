package de.cydaria.bioinf.fingerid.svm;

/**
 * A trained SVM. Predicted labels are +1 or -1; decision values and probabilities refer to the
 * first label of the model's label order.
 */
public interface SvmModel {

    /**
     * the weights of the model, parallel to getSupportVectors()
     */
    double[] getFeatureWeights();

    /**
     * what each entry of getFeatureWeights() belongs to: a feature id for a linear model, the
     * position of a training sample for a kernel model
     */
    int[] getSupportVectors();

    double getBias();

    double[] predict(Sample[] samples);

    double predict(Sample sample);

    double computeDecisionValue(Sample sample);

    double[] computeDecisionValues(Sample[] samples);

    double predictProbability(Sample sample);

    double[] predictProbabilities(Sample[] samples);
}
