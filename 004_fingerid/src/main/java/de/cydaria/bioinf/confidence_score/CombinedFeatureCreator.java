package de.cydaria.bioinf.confidence_score;

import de.cydaria.bioinf.ChemistryBase.algorithm.Scored;
import de.cydaria.bioinf.ChemistryBase.chem.CompoundWithAbstractFP;
import de.cydaria.bioinf.ChemistryBase.fp.Fingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.PredictionPerformance;
import de.cydaria.bioinf.ChemistryBase.fp.ProbabilityFingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.Tanimoto;
import de.cydaria.bioinf.chemdb.DatasourceService;
import de.cydaria.bioinf.chemdb.FingerprintCandidate;
import de.cydaria.bioinf.confidence_score.features.PvalueScoreUtils;
import de.cydaria.bioinf.fingerid.blast.CSIFingerIdScoring;
import de.cydaria.bioinf.fingerid.blast.CovarianceScoring;
import de.cydaria.bioinf.fingerid.blast.FingerblastScoring;
import de.cydaria.bioinf.sirius.IdentificationResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Confidence features of a query that combine its two candidate rankings, by the CSI scoring and
 * by the covariance scoring, with its fragmentation tree. Per ranking (csi_, cov_): the top score,
 * its gap to the second, the gap between the score of the rounded prediction (the best a
 * candidate can reach) and the top score, and the p-value of the top score among the others'.
 * Then: ln of the number of candidates, the Tanimoto of the CSI top hit to the rounded prediction
 * and to the second hit, whether both scorings agree on the top hit, whether it is in a biological
 * database, and the tree's score and size. The rankings are first cut to the candidates of the
 * databases of a flag, and must keep two candidates at least.
 */
public class CombinedFeatureCreator {

    private static final String[] RANKING_FEATURES = {"top", "gap", "selfGap", "pvalue"};
    private static final String[] OTHER_FEATURES = {"logCandidates", "topTanimoto", "topTwoTanimoto", "sameTopHit", "topBio", "treeScore", "treeSize"};

    protected final Scored<FingerprintCandidate>[] csiScored, covScored;
    private final CovarianceScoring covarianceScoring;
    private final Utils utils = new Utils();
    private final PvalueScoreUtils pvalues = new PvalueScoreUtils();
    private PredictionPerformance[] statistics;

    /**
     * @param csiScored  the candidates ranked by the CSI scoring, best first
     * @param covScored  the same candidates ranked by the covariance scoring
     * @param statistics the statistics of the CSI scoring
     */
    protected CombinedFeatureCreator(Scored<FingerprintCandidate>[] csiScored, Scored<FingerprintCandidate>[] covScored, PredictionPerformance[] statistics,
                                     CovarianceScoring covarianceScoring) {
        this.csiScored = csiScored;
        this.covScored = covScored;
        this.covarianceScoring = covarianceScoring;
        prepare(statistics);
    }

    /**
     * sets the statistics of the CSI scoring
     */
    public void prepare(PredictionPerformance[] statistics) {
        this.statistics = statistics;
    }

    public String[] getFeatureNames() {
        final List<String> names = new ArrayList<>();
        for (String prefix : new String[]{"csi_", "cov_"}) for (String f : RANKING_FEATURES) names.add(prefix + f);
        names.addAll(Arrays.asList(OTHER_FEATURES));
        return names.toArray(new String[0]);
    }

    /**
     * @param query  the predicted fingerprint (the InChI is not used)
     * @param dbFlag the databases whose candidates count, 0 for all
     */
    public double[] computeFeatures(CompoundWithAbstractFP<ProbabilityFingerprint> query, IdentificationResult idResult, long dbFlag) {
        final ProbabilityFingerprint prediction = query.getFingerprint();
        final Fingerprint rounded = prediction.asDeterministic();
        final Scored<FingerprintCandidate>[] csi = utils.condense_candidates_by_flag(csiScored, dbFlag);
        final Scored<FingerprintCandidate>[] cov = utils.condense_candidates_by_flag(covScored, dbFlag);
        if (csi.length < 2 || cov.length < 2)
            throw new IllegalArgumentException("the features need two candidates of the databases " + dbFlag + " at least");
        final List<Double> f = new ArrayList<>();
        rankingFeatures(f, csi, new CSIFingerIdScoring(statistics), prediction, rounded);
        rankingFeatures(f, cov, covarianceScoring.getScoring(), prediction, rounded);
        final FingerprintCandidate top = csi[0].getCandidate();
        f.add(Math.log(csi.length));
        f.add(Tanimoto.tanimoto(rounded, top.getFingerprint()));
        f.add(Tanimoto.tanimoto(top.getFingerprint(), csi[1].getCandidate().getFingerprint()));
        f.add(top.getInchiKey2D().equals(cov[0].getCandidate().getInchiKey2D()) ? 1d : 0d);
        f.add((top.getBitset() & DatasourceService.BIOFLAG) != 0 ? 1d : 0d);
        f.add(idResult.getTreeScore());
        f.add((double) idResult.getRawTree().numberOfVertices());
        final double[] values = new double[f.size()];
        for (int k = 0; k < values.length; ++k) values[k] = f.get(k);
        return values;
    }

    private void rankingFeatures(List<Double> f, Scored<FingerprintCandidate>[] ranking, FingerblastScoring scoring, ProbabilityFingerprint prediction, Fingerprint rounded) {
        scoring.prepare(prediction);
        final double[] others = new double[ranking.length - 1];
        for (int i = 1; i < ranking.length; ++i) others[i - 1] = ranking[i].getScore();
        f.add(ranking[0].getScore());
        f.add(ranking[0].getScore() - ranking[1].getScore());
        f.add(scoring.score(prediction, rounded) - ranking[0].getScore());
        f.add(pvalues.computePvalue(ranking[0].getScore(), others));
    }
}
