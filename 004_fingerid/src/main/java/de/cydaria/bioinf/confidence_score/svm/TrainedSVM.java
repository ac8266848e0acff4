package de.cydaria.bioinf.confidence_score.svm;

import de.cydaria.bioinf.ConfidenceScore.Predictor;
import de.cydaria.bioinf.ConfidenceScore.Scaler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A trained confidence SVM: the names of its features, the scaler of the feature vectors and the
 * linear SVM with its sigmoid.
 */
public class TrainedSVM {

    private final String[] featureNames;
    private final Scaler scaler;
    private final Predictor predictor;

    public TrainedSVM(String[] featureNames, Scaler scaler, Predictor predictor) {
        this.featureNames = featureNames.clone();
        this.scaler = scaler;
        this.predictor = predictor;
    }

    /**
     * writes {"features": [names], "scaler": {"mean", "deviation"}, "svm": {"weights", "bias",
     * "probA", "probB"}}
     */
    public void exportAsJSON(File file) throws IOException {
        final JSONObject json = new JSONObject().put("features", new JSONArray(featureNames))
                .put("scaler", scaler.toJSON()).put("svm", predictor.toJSON());
        Files.write(file.toPath(), json.toString(1).getBytes(StandardCharsets.UTF_8));
    }
}
