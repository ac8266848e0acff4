package de.cydaria.bioinf.sirius.algorithm;

/**
 * Normal distribution with mean and standard deviation.
 */
public class NormalDistribution {

    private final double mean;
    private final double standardDeviation;

    public NormalDistribution(double mean, double standardDeviation) {
        this.mean = mean;
        this.standardDeviation = standardDeviation;
    }

    public double getMean() {
        return mean;
    }

    public double getStandardDeviation() {
        return standardDeviation;
    }

    public double density(double x) {
        double z = (x - mean) / standardDeviation;
        return Math.exp(-0.5 * z * z) / (standardDeviation * Math.sqrt(2 * Math.PI));
    }

    public double cumulative(double x) {
        return 0.5 * erfc(-(x - mean) / (standardDeviation * Math.sqrt(2)));
    }

    /** Probability of a value at least as far from the mean as x (both sides). */
    public double twoSidedTail(double x) {
        return erfc(Math.abs(x - mean) / (standardDeviation * Math.sqrt(2)));
    }

    /** Complementary error function (Numerical Recipes' Chebyshev fit, relative error below 1.2e-7). */
    static double erfc(double x) {
        double z = Math.abs(x);
        double t = 1 / (1 + 0.5 * z);
        double r = t * Math.exp(-z * z - 1.26551223 + t * (1.00002368 + t * (0.37409196 + t * (0.09678418
                + t * (-0.18628806 + t * (0.27886807 + t * (-1.13520398 + t * (1.48851587
                + t * (-0.82215223 + t * 0.17087277)))))))));
        return x >= 0 ? r : 2 - r;
    }
}
