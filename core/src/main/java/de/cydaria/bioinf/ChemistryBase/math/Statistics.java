package de.cydaria.bioinf.ChemistryBase.math;

/**
 * Sample statistics over double arrays.
 */
public class Statistics {

    public static double expectation(double[] values) {
        double sum = 0d;
        for (double v : values) sum += v;
        return sum / values.length;
    }

    /**
     * variance (divided by n)
     */
    public static double variance(double[] values) {
        return covariance(values, values);
    }

    /**
     * covariance of two equally long samples (divided by n)
     */
    public static double covariance(double[] a, double[] b) {
        if (a.length != b.length) throw new IllegalArgumentException("samples differ in length: " + a.length + " vs. " + b.length);
        final double ea = expectation(a), eb = expectation(b);
        double sum = 0d;
        for (int i = 0; i < a.length; ++i) sum += (a[i] - ea) * (b[i] - eb);
        return sum / a.length;
    }
}
