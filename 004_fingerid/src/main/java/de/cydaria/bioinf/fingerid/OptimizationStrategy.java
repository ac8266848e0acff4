/*
 * Picks the best of several prediction performances under a ranking that each subclass supplies as
 * a comparator. The subclasses rank by F-score with accuracy breaking near-ties, by accuracy
 * alone, or by recall while either recall is below a minimum and by accuracy otherwise.
 */
package de.cydaria.bioinf.fingerid;

import de.cydaria.bioinf.ChemistryBase.fp.PredictionPerformance;

import java.util.Comparator;

public abstract class OptimizationStrategy {

    /**
     * Scans once, keeping the index of the best entry so far. An entry replaces it only when it
     * compares strictly greater, so ties keep the earlier or default index. defaultValue must be a
     * valid index.
     */
    public int bestChoice(PredictionPerformance[] predictionPerformances, int defaultValue) {
        int maxi = defaultValue;
        final Comparator<PredictionPerformance> comp = getComparator();
        for (int k=0; k < predictionPerformances.length; ++k) {
            if (comp.compare(predictionPerformances[maxi], predictionPerformances[k])  < 0) maxi=k;
        }
        return maxi;
    }

    public abstract Comparator<PredictionPerformance> getComparator();

    public static class ByFScore extends OptimizationStrategy {

        @Override
        public Comparator<PredictionPerformance> getComparator() {
            return new Comparator<PredictionPerformance>() {
                @Override
                public int compare(PredictionPerformance left, PredictionPerformance right) {
                    // F-scores within 1e-5 count as equal and are ranked by accuracy. In that case
                    // the result is 1, 0 or -1.
                    final double delta = left.getF() - right.getF();
                    if (delta > 1e-5) return 1;
                    else if (delta > -1e-5) return left.getAccuracy()>right.getAccuracy() ? 1 : (left.getAccuracy()<right.getAccuracy() ? -1 : 0);
                    else return -1;
                }
            };
        }
    }

    public static class ByAccuracy extends OptimizationStrategy {

        @Override
        public Comparator<PredictionPerformance> getComparator() {
            return new Comparator<PredictionPerformance>() {
                @Override
                public int compare(PredictionPerformance left, PredictionPerformance right) {
                    // Differences within 1e-5 fall through to an exact accuracy comparison, so
                    // unequal accuracies still rank apart and only exact equality yields 0.
                    final double delta = left.getAccuracy() - right.getAccuracy();
                    if (delta > 1e-5) return 1;
                    else if (delta > -1e-5) return left.getAccuracy()>right.getAccuracy() ? 1 : (left.getAccuracy()<right.getAccuracy() ? -1 : 0);
                    else return -1;
                }
            };
        }
    }

    public static class WithMinimalSensitivity extends OptimizationStrategy {
        /**
         * Recall threshold below which recall outranks accuracy.
         */
        private final double minSens;

        public WithMinimalSensitivity(double val) {
            minSens = val;
        }

        @Override
        public Comparator<PredictionPerformance> getComparator() {
            return new Comparator<PredictionPerformance>() {
                @Override
                public int compare(PredictionPerformance left, PredictionPerformance right) {
                    // If either recall is below the threshold, the higher recall wins and accuracy
                    // only breaks exact ties. With minSens 0.5, recalls 0.4 and 0.6 rank the
                    // second side higher whatever the accuracies are.
                    final double s = Math.min(left.getRecall(), right.getRecall());
                    if (s < minSens) {
                        if (left.getRecall() > right.getRecall()) return 1;
                        else if (right.getRecall() > left.getRecall()) return -1;
                        if (left.getAccuracy() > right.getAccuracy()) return 1;
                        else if (right.getAccuracy() > left.getAccuracy()) return -1;
                        return 0;
                    } else {
                        if (left.getAccuracy() > right.getAccuracy()) return 1;
                        else if (right.getAccuracy() > left.getAccuracy()) return -1;
                        return 0;
                    }
                }
            };
        }
    }

}
