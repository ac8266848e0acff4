package de.cydaria.bioinf.fingerid.blast;

import de.cydaria.bioinf.ChemistryBase.fp.PredictionPerformance;

/**
 * Makes scorings of one kind; each call gives a new instance.
 */
public interface FingerblastScoringMethod {

    /**
     * @param performances per bit of the predicted fingerprints, the statistics of its predictor;
     *                     null for the statistics the method was made with
     */
    FingerblastScoring getScoring(PredictionPerformance[] performances);

    /**
     * a scoring with the statistics the method was made with
     */
    default FingerblastScoring getScoring() {
        return getScoring(null);
    }
}
