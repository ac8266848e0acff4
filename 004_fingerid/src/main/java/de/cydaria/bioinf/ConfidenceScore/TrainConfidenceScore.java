package de.cydaria.bioinf.ConfidenceScore;

import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.fp.PredictionPerformance;
import de.cydaria.bioinf.ConfidenceScore.FeatureCreator.Feature;

import java.util.ArrayList;
import java.util.List;

/**
 * A feature set for confidence models: feature creators in the order in which they are tried on a
 * candidate list, and the solver of the linear SVMs. The command line finds the sets by name: each
 * is a public static factory taking whether to solve the SVM in the primal (true) or in the dual
 * (false).
 */
public class TrainConfidenceScore {

    private static final double C = 1d;

    private final boolean primal;
    private final FeatureCreator[] featureCreators;

    private TrainConfidenceScore(boolean primal, FeatureCreator... featureCreators) {
        this.primal = primal;
        this.featureCreators = featureCreators;
    }

    /**
     * all features for lists of two or more candidates; for a single candidate those of the top
     * hit alone (score, mean, number of candidates, distance to the prediction)
     */
    public static TrainConfidenceScore AllLong(boolean useLinearSVM) {
        return new TrainConfidenceScore(useLinearSVM, new FeatureCreator(Feature.values()),
                new FeatureCreator(Feature.TOP_SCORE, Feature.MEAN_SCORE, Feature.LOG_CANDIDATES, Feature.SELF_SCORE_GAP, Feature.TOP_TANIMOTO));
    }

    /**
     * One predictor per feature creator that fits at least one ranking (the first fitting creator
     * takes a ranking), trained on the rankings it takes, each labelled +1 if its top hit is the
     * structure of the query and -1 if not. Creators that take no ranking are left out of the
     * model.
     *
     * @param correct per ranking the query's structure
     */
    QueryPredictor train(PredictionPerformance[] statistics, List<Ranking> rankings, List<InChI> correct) {
        final List<FeatureCreator> creators = new ArrayList<>();
        final List<Scaler> scalers = new ArrayList<>();
        final List<Predictor> predictors = new ArrayList<>();
        for (int i = 0; i < featureCreators.length; ++i) {
            final List<double[]> features = new ArrayList<>();
            final List<Double> labels = new ArrayList<>();
            for (int r = 0; r < rankings.size(); ++r) {
                if (firstFitting(rankings.get(r)) != i) continue;
                features.add(featureCreators[i].computeFeatures(rankings.get(r)));
                labels.add(rankings.get(r).topHitIs(correct.get(r)) ? 1d : -1d);
            }
            if (features.isEmpty()) continue;
            final double[][] x = features.toArray(new double[0][]);
            final Scaler scaler = new Scaler(x);
            for (int r = 0; r < x.length; ++r) x[r] = scaler.scale(x[r]);
            final double[] y = new double[labels.size()];
            for (int r = 0; r < y.length; ++r) y[r] = labels.get(r);
            creators.add(featureCreators[i]);
            scalers.add(scaler);
            predictors.add(Predictor.train(x, y, !primal, C));
        }
        if (creators.isEmpty()) throw new IllegalArgumentException("no query has a candidate list to train with");
        return new QueryPredictor(statistics, creators.toArray(new FeatureCreator[0]), scalers.toArray(new Scaler[0]), predictors.toArray(new Predictor[0]));
    }

    private int firstFitting(Ranking ranking) {
        for (int i = 0; i < featureCreators.length; ++i) if (featureCreators[i].isCompatible(ranking)) return i;
        return -1;
    }
}
