package de.cydaria.bioinf.ConfidenceScore;

/**
 * A confidence model cannot judge a query, e.g. because its candidate list fits none of the
 * model's predictors.
 */
public class PredictionException extends Exception {

    public PredictionException(String message) {
        super(message);
    }
}
