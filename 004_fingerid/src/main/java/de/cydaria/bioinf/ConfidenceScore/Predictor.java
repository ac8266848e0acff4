package de.cydaria.bioinf.ConfidenceScore;

import de.cydaria.bioinf.ConfidenceScore.svm.LibLinearImpl;
import de.cydaria.bioinf.ConfidenceScore.svm.SVMInterface;
import de.cydaria.bioinf.fingerid.Train;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A linear two-class SVM: the decision value w x + b of a feature vector, positive for the class
 * +1, and optionally Platt's sigmoid 1 / (1 + exp(A f + B)) that turns a decision value f into the
 * probability of the class +1.
 */
public class Predictor {

    private final double[] weights;
    private final double bias;
    private final double probA, probB;

    /**
     * @param probA the sigmoid's slope, NaN for a predictor that scores with the decision value
     */
    public Predictor(double[] weights, double bias, double probA, double probB) {
        this.weights = weights.clone();
        this.bias = bias;
        this.probA = probA;
        this.probB = probB;
    }

    /**
     * the probability of the class +1, or the decision value if the predictor has no sigmoid
     */
    public double score(double[] features) {
        final double f = decisionValue(features);
        if (Double.isNaN(probA)) return f;
        return de.cydaria.bioinf.fingerid.Predictor.sigmoid_predict(f, probA, probB);
    }

    /**
     * whether the SVM puts the features into the class +1 (decision value &gt; 0)
     */
    public boolean predict(double[] features) {
        return decisionValue(features) > 0;
    }

    private double decisionValue(double[] features) {
        if (features.length != weights.length)
            throw new IllegalArgumentException("expected " + weights.length + " features but got " + features.length);
        double f = bias;
        for (int k = 0; k < weights.length; ++k) f += weights[k] * features[k];
        return f;
    }

    /**
     * Trains a linear SVM (with intercept) on the feature vectors and the labels +1 and -1, the C of
     * each class scaled so that both classes weigh the same, and fits Platt's sigmoid to its
     * decision values on the training vectors. With one class alone the decision value is 0 and the
     * sigmoid gives that class's (smoothed) rate.
     *
     * @param dual whether liblinear solves the dual instead of the primal problem
     */
    public static Predictor train(double[][] features, double[] labels, boolean dual, double c) {
        if (features.length == 0 || features.length != labels.length)
            throw new IllegalArgumentException(features.length + " feature vectors for " + labels.length + " labels");
        int positives = 0;
        for (double y : labels) if (y > 0) ++positives;
        final int negatives = labels.length - positives;
        Predictor svm = new Predictor(new double[features[0].length], 0d, Double.NaN, Double.NaN);
        if (positives > 0 && negatives > 0) {
            final LibLinearImpl impl = new LibLinearImpl(dual);
            final List<List<LibLinearImpl.svm_nodeImpl>> x = new ArrayList<>(features.length);
            for (double[] vector : features) {
                final List<LibLinearImpl.svm_nodeImpl> nodes = new ArrayList<>(vector.length);
                for (int k = 0; k < vector.length; ++k) nodes.add(impl.createSVM_Node(k + 1, vector[k]));
                x.add(nodes);
            }
            final LibLinearImpl.svm_problemImpl problem = impl.createSVM_Problem();
            problem.svm_problem.bias = 1d;
            problem.setX(x);
            problem.setY(labels);
            problem.setL(labels.length);
            final SVMInterface.svm_parameter parameter = new SVMInterface.svm_parameter();
            parameter.C = c;
            parameter.weight = new double[]{1d, ((double) negatives) / positives};
            parameter.weight_label = new int[]{-1, 1};
            svm = impl.getPredictor(impl.svm_train(problem, parameter), Double.NaN, Double.NaN);
        }
        final double[] decisionValues = new double[features.length];
        for (int i = 0; i < features.length; ++i) decisionValues[i] = svm.decisionValue(features[i]);
        final double[] sigmoid = new double[2];
        Train.sigmoid_train(decisionValues.length, decisionValues, labels, sigmoid);
        return new Predictor(svm.weights, svm.bias, sigmoid[0], sigmoid[1]);
    }

    /**
     * weights, bias and the sigmoid (probA, probB; absent without sigmoid)
     */
    public JSONObject toJSON() {
        final JSONObject json = new JSONObject().put("weights", new JSONArray(weights)).put("bias", bias);
        if (!Double.isNaN(probA)) json.put("probA", probA).put("probB", probB);
        return json;
    }

    public static Predictor fromJSON(JSONObject json) {
        return new Predictor(Scaler.doubles(json.getJSONArray("weights")), json.getDouble("bias"),
                json.optDouble("probA", Double.NaN), json.optDouble("probB", Double.NaN));
    }
}
