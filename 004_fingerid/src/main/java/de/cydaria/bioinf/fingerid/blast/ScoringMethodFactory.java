package de.cydaria.bioinf.fingerid.blast;

import de.cydaria.bioinf.ChemistryBase.fp.PredictionPerformance;

/**
 * Scoring methods that need nothing but the statistics of the bits' predictors.
 */
public class ScoringMethodFactory {

    public static CSIFingerIdScoringMethod getCSIFingerIdScoringMethod(PredictionPerformance[] performances) {
        return new CSIFingerIdScoringMethod(performances);
    }

    /**
     * makes {@link CSIFingerIdScoring}s
     */
    public static class CSIFingerIdScoringMethod implements FingerblastScoringMethod {
        private final PredictionPerformance[] performances;

        /**
         * @param performances one per bit of the predicted fingerprints
         */
        public CSIFingerIdScoringMethod(PredictionPerformance[] performances) {
            this.performances = performances;
        }

        @Override
        public FingerblastScoring getScoring(PredictionPerformance[] performances) {
            return new CSIFingerIdScoring(performances != null ? performances : this.performances);
        }
    }
}
