/*
 * Collects trained predictors with their C parameters in two index-aligned arrays, so
 * predictors[i] goes with parameterCs[i]. Builder appends single pairs or whole results in order,
 * and decision values are attached afterwards through setDecisionValues.
 */
package de.cydaria.bioinf.fingerid;

import java.util.ArrayList;
import java.util.List;

public class TrainResult {
    public final Predictor[] predictors;
    public final ParameterC[] parameterCs;
    double[][] decisionValues;

    public TrainResult(Predictor[] predictors, ParameterC[] parameterCs) {
        this.predictors = predictors;
        this.parameterCs = parameterCs;
    }

    public void setDecisionValues(double[][] values) {
        this.decisionValues = values;
    }

    /**
     * Adding to both lists together keeps them the same length; done copies them into a new
     * result.
     */
    public static final class Builder {
        List<Predictor> predictionList = new ArrayList<>();
        List<ParameterC> parameterCList = new ArrayList<>();

        public void addResult(Predictor predictor, ParameterC parameterC) {
            predictionList.add(predictor);
            parameterCList.add(parameterC);
        }

        public void addResult(TrainResult result) {
            for (Predictor predictor : result.predictors) predictionList.add(predictor);
            for (ParameterC parameterC : result.parameterCs) parameterCList.add(parameterC);
        }

        public TrainResult done() {
            return new TrainResult(predictionList.toArray(new Predictor[0]), parameterCList.toArray(new ParameterC[0]));
        }
    }
}
