package de.cydaria.bioinf.ConfidenceScore;

import de.cydaria.bioinf.ChemistryBase.fp.Tanimoto;

/**
 * Computes features of a query's ranked candidate list (CSI scores, best first) that tell how far
 * its top hit can be trusted. It fits a list with at least as many candidates as its features need.
 */
public class FeatureCreator {

    /**
     * a feature and the number of candidates it needs
     */
    enum Feature {
        /** the score of the top hit */
        TOP_SCORE(1),
        /** the top score minus the second one */
        SCORE_GAP(2),
        MEAN_SCORE(1),
        /** the standard deviation of the scores */
        SCORE_STD(2),
        /** ln of the number of candidates */
        LOG_CANDIDATES(1),
        /** the score of the rounded prediction minus the top score */
        SELF_SCORE_GAP(1),
        /** the Tanimoto of the top hit to the rounded prediction */
        TOP_TANIMOTO(1),
        /** that Tanimoto minus the second hit's */
        TANIMOTO_GAP(2),
        /** the Tanimoto between the top two hits */
        TOP_TWO_TANIMOTO(2);

        private final int candidatesNeeded;

        Feature(int candidatesNeeded) {
            this.candidatesNeeded = candidatesNeeded;
        }
    }

    private final Feature[] features;
    private final int candidatesNeeded;

    FeatureCreator(Feature... features) {
        this.features = features.clone();
        int needed = 1;
        for (Feature f : features) needed = Math.max(needed, f.candidatesNeeded);
        this.candidatesNeeded = needed;
    }

    /**
     * @throws IllegalArgumentException for a name that is no feature
     */
    static FeatureCreator fromNames(String[] names) {
        final Feature[] features = new Feature[names.length];
        for (int k = 0; k < names.length; ++k) features[k] = Feature.valueOf(names[k]);
        return new FeatureCreator(features);
    }

    public String[] getFeatureNames() {
        final String[] names = new String[features.length];
        for (int k = 0; k < names.length; ++k) names[k] = features[k].name();
        return names;
    }

    boolean isCompatible(Ranking ranking) {
        return ranking.size() >= candidatesNeeded;
    }

    double[] computeFeatures(Ranking ranking) {
        if (!isCompatible(ranking))
            throw new IllegalArgumentException(ranking.size() + " candidates but the features need " + candidatesNeeded);
        final double[] values = new double[features.length];
        for (int k = 0; k < values.length; ++k) values[k] = compute(features[k], ranking);
        return values;
    }

    private static double compute(Feature feature, Ranking r) {
        switch (feature) {
            case TOP_SCORE:
                return r.score(0);
            case SCORE_GAP:
                return r.score(0) - r.score(1);
            case MEAN_SCORE:
                return mean(r);
            case SCORE_STD:
                final double mean = mean(r);
                double variance = 0d;
                for (int i = 0; i < r.size(); ++i) variance += (r.score(i) - mean) * (r.score(i) - mean) / r.size();
                return Math.sqrt(variance);
            case LOG_CANDIDATES:
                return Math.log(r.size());
            case SELF_SCORE_GAP:
                return r.selfScore - r.score(0);
            case TOP_TANIMOTO:
                return Tanimoto.tanimoto(r.rounded, r.fingerprint(0));
            case TANIMOTO_GAP:
                return Tanimoto.tanimoto(r.rounded, r.fingerprint(0)) - Tanimoto.tanimoto(r.rounded, r.fingerprint(1));
            case TOP_TWO_TANIMOTO:
                return Tanimoto.tanimoto(r.fingerprint(0), r.fingerprint(1));
            default:
                throw new IllegalStateException(feature.name());
        }
    }

    private static double mean(Ranking r) {
        double sum = 0d;
        for (int i = 0; i < r.size(); ++i) sum += r.score(i);
        return sum / r.size();
    }
}
