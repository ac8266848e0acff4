package de.cydaria.bioinf.confidence_score.features;

/**
 * P-values of candidate scores: how likely a score at least as high is under a normal
 * distribution fitted to the scores of the other candidates.
 */
public class PvalueScoreUtils {

    /**
     * P(X &gt;= score) for X normal with the mean and standard deviation of the other scores; 1
     * with fewer than two other scores (nothing to compare with), 0 or 1 if they are all equal
     */
    public double computePvalue(double score, double[] others) {
        if (others.length < 2) return 1d;
        double mean = 0d, variance = 0d;
        for (double s : others) mean += s / others.length;
        for (double s : others) variance += (s - mean) * (s - mean) / (others.length - 1);
        if (variance == 0) return score > mean ? 0d : 1d;
        return 0.5 * erfc((score - mean) / Math.sqrt(2d * variance));
    }

    /**
     * the complementary error function (Chebyshev approximation, relative error below 1.2e-7)
     */
    private static double erfc(double x) {
        final double z = Math.abs(x), t = 1d / (1d + 0.5 * z);
        final double r = t * Math.exp(-z * z - 1.26551223 + t * (1.00002368 + t * (0.37409196 + t * (0.09678418 + t * (-0.18628806
                + t * (0.27886807 + t * (-1.13520398 + t * (1.48851587 + t * (-0.82215223 + t * 0.17087277)))))))));
        return x >= 0 ? r : 2d - r;
    }
}
