package de.cydaria.bioinf.ConfidenceScore;

import de.cydaria.bioinf.ChemistryBase.chem.CompoundWithAbstractFP;
import de.cydaria.bioinf.ChemistryBase.fp.Fingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.PredictionPerformance;
import de.cydaria.bioinf.ChemistryBase.fp.ProbabilityFingerprint;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A confidence model: the probability that the top hit of a structure search is the right
 * structure. It ranks a query's candidates with the CSI scoring of its prediction statistics and
 * judges the ranking with the first of its predictors whose feature creator fits the list; each
 * predictor is a feature creator, a scaler and a linear SVM with Platt's sigmoid.
 * <p>
 * The model file is JSON: {"statistics": [[tp, fp, tn, fn] per bit], "predictors": [{"features":
 * [names], "scaler": {...}, "svm": {...}}]}.
 */
public class QueryPredictor {

    private final PredictionPerformance[] statistics;
    private final FeatureCreator[] featureCreators;
    private final Scaler[] scalers;
    private final Predictor[] predictors;

    QueryPredictor(PredictionPerformance[] statistics, FeatureCreator[] featureCreators, Scaler[] scalers, Predictor[] predictors) {
        this.statistics = statistics;
        this.featureCreators = featureCreators;
        this.scalers = scalers;
        this.predictors = predictors;
    }

    public static QueryPredictor loadFromFile(Path file) throws IOException {
        try {
            final JSONObject json = new JSONObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
            final JSONArray stats = json.getJSONArray("statistics");
            final PredictionPerformance[] statistics = new PredictionPerformance[stats.length()];
            for (int k = 0; k < statistics.length; ++k) {
                final double[] c = Scaler.doubles(stats.getJSONArray(k));
                statistics[k] = new PredictionPerformance(c[0], c[1], c[2], c[3]);
            }
            final JSONArray list = json.getJSONArray("predictors");
            final FeatureCreator[] creators = new FeatureCreator[list.length()];
            final Scaler[] scalers = new Scaler[creators.length];
            final Predictor[] predictors = new Predictor[creators.length];
            for (int i = 0; i < creators.length; ++i) {
                final JSONObject p = list.getJSONObject(i);
                final JSONArray names = p.getJSONArray("features");
                final String[] featureNames = new String[names.length()];
                for (int k = 0; k < featureNames.length; ++k) featureNames[k] = names.getString(k);
                creators[i] = FeatureCreator.fromNames(featureNames);
                scalers[i] = Scaler.fromJSON(p.getJSONObject("scaler"));
                predictors[i] = Predictor.fromJSON(p.getJSONObject("svm"));
            }
            return new QueryPredictor(statistics, creators, scalers, predictors);
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("not a confidence model: " + file + " (" + e.getMessage() + ")", e);
        }
    }

    void writeToFile(Path file) throws IOException {
        final JSONArray stats = new JSONArray();
        for (PredictionPerformance p : statistics) stats.put(new JSONArray(new double[]{p.getTp(), p.getFp(), p.getTn(), p.getFn()}));
        final JSONArray list = new JSONArray();
        for (int i = 0; i < predictors.length; ++i) {
            list.put(new JSONObject().put("features", new JSONArray(featureCreators[i].getFeatureNames()))
                    .put("scaler", scalers[i].toJSON()).put("svm", predictors[i].toJSON()));
        }
        Files.write(file, new JSONObject().put("statistics", stats).put("predictors", list).toString(1).getBytes(StandardCharsets.UTF_8));
    }

    PredictionPerformance[] getStatistics() {
        return statistics;
    }

    public int numberOfPredictors() {
        return predictors.length;
    }

    public FeatureCreator[] getFeatureCreators() {
        return featureCreators.clone();
    }

    /**
     * the index of the predictor (and feature creator) that judges the query
     *
     * @param candidates the query's candidates
     * @throws PredictionException if no predictor fits the candidate list
     */
    public int findCompatibleFeatureCreator(CompoundWithAbstractFP<ProbabilityFingerprint> query, CompoundWithAbstractFP<Fingerprint>[] candidates) throws PredictionException {
        return findCompatibleFeatureCreator(rank(query, candidates));
    }

    /**
     * the features of the query's ranking that its predictor judges, scaled
     */
    public double[] computeScaledFeatures(CompoundWithAbstractFP<ProbabilityFingerprint> query, CompoundWithAbstractFP<Fingerprint>[] candidates) throws PredictionException {
        final Ranking ranking = rank(query, candidates);
        final int i = findCompatibleFeatureCreator(ranking);
        return scalers[i].scale(featureCreators[i].computeFeatures(ranking));
    }

    /**
     * the probability that the top hit among the candidates (by CSI score) is the query's structure
     */
    public double estimateProbability(CompoundWithAbstractFP<ProbabilityFingerprint> query, CompoundWithAbstractFP<Fingerprint>[] candidates) throws PredictionException {
        return estimateProbability(rank(query, candidates));
    }

    double estimateProbability(Ranking ranking) throws PredictionException {
        final int i = findCompatibleFeatureCreator(ranking);
        return predictors[i].score(scalers[i].scale(featureCreators[i].computeFeatures(ranking)));
    }

    Ranking rank(CompoundWithAbstractFP<ProbabilityFingerprint> query, CompoundWithAbstractFP<Fingerprint>[] candidates) {
        return Ranking.of(statistics, query.getFingerprint(), candidates);
    }

    private int findCompatibleFeatureCreator(Ranking ranking) throws PredictionException {
        if (ranking.size() == 0) throw new PredictionException("no candidates");
        for (int i = 0; i < featureCreators.length; ++i) {
            if (featureCreators[i].isCompatible(ranking)) return i;
        }
        throw new PredictionException("no predictor of the model fits a list of " + ranking.size() + " candidates");
    }
}
