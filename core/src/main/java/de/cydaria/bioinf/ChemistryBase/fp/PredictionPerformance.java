package de.cydaria.bioinf.ChemistryBase.fp;

import java.util.Locale;

/**
 * Confusion-matrix statistics of a binary predictor (true/false positives and negatives, possibly
 * weighted). Mutable: {@link #set} and {@link #modify()} change the counts in place.
 *
 * With relabeling allowed (the default), the rates (precision, recall, F1, ...) are given for the
 * smaller class: if positive examples outnumber negative ones, positives and negatives swap roles.
 * A pseudo count is added to each of the four counts when computing rates. The getters of the
 * counts give the raw counts.
 */
public class PredictionPerformance {

    protected double tp, fp, tn, fn;
    protected double pseudoCount;
    protected boolean relabelingAllowed = true;

    public PredictionPerformance() {
    }

    public PredictionPerformance(double tp, double fp, double tn, double fn) {
        set(tp, fp, tn, fn);
    }

    private PredictionPerformance(double tp, double fp, double tn, double fn, double pseudoCount, boolean relabelingAllowed) {
        set(tp, fp, tn, fn);
        this.pseudoCount = pseudoCount;
        this.relabelingAllowed = relabelingAllowed;
    }

    public void set(double tp, double fp, double tn, double fn) {
        this.tp = tp;
        this.fp = fp;
        this.tn = tn;
        this.fn = fn;
    }

    /**
     * the mean F1 over all performances
     */
    public static double averageF1(PredictionPerformance[] performances) {
        double sum = 0d;
        for (PredictionPerformance p : performances) sum += p.getF();
        return performances.length == 0 ? 0d : sum / performances.length;
    }

    /**
     * a copy with relabeling allowed or not
     */
    public PredictionPerformance withRelabelingAllowed(boolean allowed) {
        return new PredictionPerformance(tp, fp, tn, fn, pseudoCount, allowed);
    }

    public Modify modify() {
        return new Modify();
    }

    /**
     * changes the counts of its performance
     */
    public class Modify {

        public Modify update(boolean truth, boolean predicted) {
            return update(truth, predicted, 1d);
        }

        public Modify update(boolean truth, boolean predicted, double weight) {
            if (truth) {
                if (predicted) tp += weight;
                else fn += weight;
            } else {
                if (predicted) fp += weight;
                else tn += weight;
            }
            return this;
        }

        public Modify update(boolean[] truth, boolean[] predicted) {
            if (truth.length != predicted.length)
                throw new IllegalArgumentException("arrays of different length: " + truth.length + " and " + predicted.length);
            for (int k = 0; k < truth.length; ++k) update(truth[k], predicted[k]);
            return this;
        }

        public Modify setPseudoCount(double pseudoCount) {
            PredictionPerformance.this.pseudoCount = pseudoCount;
            return this;
        }

        public Modify setRelabeling(boolean allowed) {
            PredictionPerformance.this.relabelingAllowed = allowed;
            return this;
        }

        public PredictionPerformance done() {
            return PredictionPerformance.this;
        }
    }

    public double getTp() {
        return tp;
    }

    public double getFp() {
        return fp;
    }

    public double getTn() {
        return tn;
    }

    public double getFn() {
        return fn;
    }

    /**
     * number of examples of the rarer class (positive or negative)
     */
    public double getSmallerClassSize() {
        return Math.min(tp + fn, fp + tn);
    }

    public double getPrecision() {
        final double[] c = counts();
        return ratio(c[0], c[0] + c[1]);
    }

    public double getRecall() {
        final double[] c = counts();
        return ratio(c[0], c[0] + c[3]);
    }

    public double getSpecitivity() {
        final double[] c = counts();
        return ratio(c[2], c[2] + c[1]);
    }

    public double getAccuracy() {
        final double[] c = counts();
        return ratio(c[0] + c[2], c[0] + c[1] + c[2] + c[3]);
    }

    /**
     * F1 score: harmonic mean of precision and recall
     */
    public double getF() {
        final double[] c = counts();
        return ratio(2 * c[0], 2 * c[0] + c[1] + c[3]);
    }

    /**
     * Matthews correlation coefficient
     */
    public double getMcc() {
        final double[] c = counts();
        final double tp = c[0], fp = c[1], tn = c[2], fn = c[3];
        final double denominator = Math.sqrt((tp + fp) * (tp + fn) * (tn + fp) * (tn + fn));
        return denominator == 0 ? 0d : (tp * tn - fp * fn) / denominator;
    }

    /**
     * tp, fp, tn, fn with pseudo count, swapped if relabeling applies
     */
    private double[] counts() {
        final double ptp = tp + pseudoCount, pfp = fp + pseudoCount, ptn = tn + pseudoCount, pfn = fn + pseudoCount;
        if (relabelingAllowed && (tp + fn) > (tn + fp)) return new double[]{ptn, pfn, ptp, pfp};
        return new double[]{ptp, pfp, ptn, pfn};
    }

    private static double ratio(double a, double b) {
        return b == 0 ? 0d : a / b;
    }

    /**
     * the counts the rates are computed from (with pseudo count, swapped if relabeling applies) and
     * the rates
     */
    @Override
    public String toString() {
        final double[] c = counts();
        return String.format(Locale.US, "tp=%.1f, fp=%.1f, tn=%.1f, fn=%.1f, f1=%.3f, precision=%.3f, recall=%.3f, accuracy=%.3f",
                c[0], c[1], c[2], c[3], getF(), getPrecision(), getRecall(), getAccuracy());
    }
}
