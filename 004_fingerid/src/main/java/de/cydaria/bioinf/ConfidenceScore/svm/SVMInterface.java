package de.cydaria.bioinf.ConfidenceScore.svm;

import de.cydaria.bioinf.ConfidenceScore.Predictor;

/**
 * An SVM library behind libsvm's names: nodes (index from 1, value) of sparse feature vectors, a
 * problem of labelled vectors, training with a parameter set, and the {@link Predictor} of a
 * trained model.
 *
 * @param <N> a node of a feature vector
 * @param <P> a problem
 * @param <M> a trained model
 */
public interface SVMInterface<N, P, M> {

    N createSVM_Node(int index, double value);

    P createSVM_Problem();

    M svm_train(P problem, svm_parameter parameter);

    /**
     * @param probA the slope of the sigmoid that turns decision values into probabilities, NaN for
     *              a predictor that scores with the decision value
     * @param probB the offset of the sigmoid
     */
    Predictor getPredictor(M model, double probA, double probB);

    /**
     * Training parameters as libsvm names them: C, the kernel (only {@link #LINEAR}), the stopping
     * tolerance eps and per-label factors of C (weight[i] for the label weight_label[i]).
     */
    class svm_parameter {
        public static final int LINEAR = 0;

        public double C = 1d;
        public int kernel_type = LINEAR;
        public double eps = 0.01;
        public double[] weight;
        public int[] weight_label;
    }
}
