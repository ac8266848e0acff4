package de.cydaria.bioinf.ConfidenceScore;

import de.cydaria.bioinf.ConfidenceScore.svm.LibLinearImpl;
import de.cydaria.bioinf.ConfidenceScore.svm.SVMInterface;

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
        final double fApB = f * probA + probB;
        return fApB >= 0 ? Math.exp(-fApB) / (1d + Math.exp(-fApB)) : 1d / (1d + Math.exp(fApB));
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
        final double[] sigmoid = fitSigmoid(decisionValues, labels, positives);
        return new Predictor(svm.weights, svm.bias, sigmoid[0], sigmoid[1]);
    }

    /**
     * Platt's sigmoid by Newton's method with backtracking line search (Lin, Lin and Weng, 2007),
     * with the targets (n+ + 1) / (n+ + 2) and 1 / (n- + 2) in place of 1 and 0.
     */
    private static double[] fitSigmoid(double[] f, double[] labels, int positives) {
        final int negatives = labels.length - positives;
        final double hi = (positives + 1d) / (positives + 2d), lo = 1d / (negatives + 2d);
        final double[] t = new double[f.length];
        for (int i = 0; i < t.length; ++i) t[i] = labels[i] > 0 ? hi : lo;
        final double sigma = 1e-12;
        double a = 0d, b = Math.log((negatives + 1d) / (positives + 1d));
        double value = sigmoidLoss(f, t, a, b);
        for (int iteration = 0; iteration < 100; ++iteration) {
            double h11 = sigma, h22 = sigma, h21 = 0d, g1 = 0d, g2 = 0d;
            for (int i = 0; i < f.length; ++i) {
                final double fApB = f[i] * a + b;
                final double p, q;
                if (fApB >= 0) {
                    p = Math.exp(-fApB) / (1d + Math.exp(-fApB));
                    q = 1d / (1d + Math.exp(-fApB));
                } else {
                    p = 1d / (1d + Math.exp(fApB));
                    q = Math.exp(fApB) / (1d + Math.exp(fApB));
                }
                final double d2 = p * q, d1 = t[i] - p;
                h11 += f[i] * f[i] * d2;
                h22 += d2;
                h21 += f[i] * d2;
                g1 += f[i] * d1;
                g2 += d1;
            }
            if (Math.abs(g1) < 1e-5 && Math.abs(g2) < 1e-5) break;
            final double det = h11 * h22 - h21 * h21;
            final double dA = -(h22 * g1 - h21 * g2) / det, dB = -(-h21 * g1 + h11 * g2) / det;
            final double descent = g1 * dA + g2 * dB;
            double step = 1d;
            while (step >= 1e-10) {
                final double newA = a + step * dA, newB = b + step * dB, newValue = sigmoidLoss(f, t, newA, newB);
                if (newValue < value + 1e-4 * step * descent) {
                    a = newA;
                    b = newB;
                    value = newValue;
                    break;
                }
                step /= 2d;
            }
            if (step < 1e-10) break;
        }
        return new double[]{a, b};
    }

    private static double sigmoidLoss(double[] f, double[] t, double a, double b) {
        double loss = 0d;
        for (int i = 0; i < f.length; ++i) {
            final double fApB = f[i] * a + b;
            loss += fApB >= 0 ? t[i] * fApB + Math.log1p(Math.exp(-fApB)) : (t[i] - 1d) * fApB + Math.log1p(Math.exp(fApB));
        }
        return loss;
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
