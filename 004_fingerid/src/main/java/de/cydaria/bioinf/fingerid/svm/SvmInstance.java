package de.cydaria.bioinf.fingerid.svm;

import java.io.File;
import java.io.IOException;

/**
 * One SVM back end with its training samples and parameters. Samples must carry feature lists
 * made by newFeatureList of the same back end. Parameter names: "c", "epsilon", "p", and per
 * back end "Solver", "bias" (liblinear) or "gamma", "kernel_type", "degree", "coef0", "nu",
 * "cache_size", "shrinking", "svm_type" (libsvm).
 */
public interface SvmInstance {

    void enableDebugMode();

    void disableDebugMode();

    void setSamples(Sample[] samples);

    /**
     * class weights: weights[i] multiplies C for the samples with label labels[i]
     */
    void setWeights(int[] labels, double[] weights);

    void setParameter(String name, double value);

    /**
     * trains on the samples set last
     */
    SvmModel train();

    FeatureList newFeatureList(int size);

    /**
     * an instance with the same samples and its own copy of the parameters
     */
    SvmInstance getCopy();

    void setParametersFrom(SvmInstance other);

    void writeModel(File file, SvmModel model) throws IOException;

    SvmModel readModel(File file) throws IOException;
}
