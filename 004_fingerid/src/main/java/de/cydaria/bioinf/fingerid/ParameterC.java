/*
 * Pairs a numeric value with a GROW mode that decides how the weights for positive and negative
 * examples are derived from their counts. combinations lists candidate settings, toString and
 * fromString convert to and from a text form, and setWeights fills a two-slot weight array and
 * returns the value unchanged.
 */
package de.cydaria.bioinf.fingerid;

public class ParameterC {
    public double value;
    public GROW bias;

    public static enum GROW {
        CONSTANT,DOUBLED,LINEAR,QUADRATIC
    }

    public static ParameterC[] combinations(double[] weights, GROW... modes) {
        // Weights vary slowest: weights {1,10} with modes CONSTANT and LINEAR give 1 constant, 1
        // linear, 10 constant, 10 linear.
        ParameterC[] POSSIBLE_CVALUES = new ParameterC[weights.length * modes.length];
        int k = 0;
        for (int i=0; i < weights.length; ++i) {
            for (int j=0; j < modes.length; ++j) {
                POSSIBLE_CVALUES[k++] = new ParameterC(weights[i],modes[j]);
            }
        }
        return POSSIBLE_CVALUES;
    }

    public static ParameterC fromString(String s) {
        // Expects the toString form, such as "0.5 (linear)": the number comes before the first
        // parenthesis and the mode name between it and the last one. Upper-casing makes the mode
        // name case-insensitive.
        int i = s.indexOf('(');
        int j = s.lastIndexOf(')');
        return new ParameterC(Double.parseDouble(s.substring(0,i).trim()), GROW.valueOf(s.substring(i+1, j).toUpperCase()));
    }

    public ParameterC(double value, GROW bias) {
        this.value = value;
        this.bias = bias;

    }
    public ParameterC(double value) {
        this(value,GROW.CONSTANT);
    }

    @Override
    public String toString() {
        return value + " ("+bias.toString().toLowerCase()+")";
    }

    public double setWeightsBySample(int positiveExamples, int totalExamples, double[] weights) {
        return setWeights(positiveExamples, totalExamples-positiveExamples, weights);
    }

    /**
     * Slot 1 of weights is for positive examples and slot 0 for negative ones; the array needs at
     * least two entries.
     */
    public double setWeights(int positiveExamples, int negativeExamples, double[] weights) {
        if (bias == GROW.CONSTANT) {
            weights[1] = 1d;
            weights[0] = 1d;
            return value;
        }
        if (bias == GROW.DOUBLED) {
            // Integer division happens first. 10 positives and 2 negatives give 10/2=5, halved to
            // 2.5 and floored to 2, so positives get weight 2; the factor is capped at 4.
            int b = Math.min(4, (int)Math.floor(positiveExamples/negativeExamples / 2d));
            if (b > 0) {
                weights[0] = 1d;
                weights[1] = (double)b;
                return value;
            } else {
                // Mirror case when negatives outnumber positives. max(1, b) keeps the weight at
                // least 1: 3 positives and 4 negatives give 4/3=1, halved and floored to 0, so
                // both weights are 1.
                b = Math.min(4, (int)Math.floor(negativeExamples/positiveExamples / 2d));
                weights[1] = 1d;
                weights[0] = (double)Math.max(1, b);
                return value;
            }
        }
        // Every mode other than CONSTANT and DOUBLED starts from add-one smoothed class fractions:
        // 3 positives and 5 negatives give total 10, weights[1]=0.4 and weights[0]=0.6.
        double total = 2d + positiveExamples + negativeExamples;
        weights[1] = (1d+positiveExamples)/total;
        weights[0] = (1d+negativeExamples)/total;
        if (bias == GROW.QUADRATIC) {
            // Square roots renormalized to sum to one narrow the gap: 0.4 and 0.6 become about
            // 0.4495 and 0.5505.
            double a = Math.sqrt(weights[0]);
            double b = Math.sqrt(weights[1]);
            weights[1] = b / (a+b);
            weights[0] = a / (a+b);
        }
        return value;
    }
}
