/*
 * Adds two values to the parent's feature vector, always at its end and in the same order in both
 * methods, so names and values stay aligned. Unlike the parent's features, they use the full CSI
 * ranking and ignore dbFlag.
 */
package de.cydaria.bioinf.confidence_score;

import de.cydaria.bioinf.ChemistryBase.algorithm.Scored;
import de.cydaria.bioinf.ChemistryBase.chem.CompoundWithAbstractFP;
import de.cydaria.bioinf.ChemistryBase.fp.PredictionPerformance;
import de.cydaria.bioinf.ChemistryBase.fp.ProbabilityFingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.Tanimoto;
import de.cydaria.bioinf.chemdb.DatasourceService;
import de.cydaria.bioinf.chemdb.FingerprintCandidate;
import de.cydaria.bioinf.fingerid.blast.CovarianceScoring;
import de.cydaria.bioinf.sirius.IdentificationResult;

import java.util.Arrays;

/**
 * The combined features and the distance between the CSI top hit of all candidates and the best
 * candidate of a biological database: the score difference (the whole score range if no candidate
 * is biological) and their Tanimoto (0 then).
 */
public class CombinedFeatureCreatorBIODISTANCE extends CombinedFeatureCreator {

    public CombinedFeatureCreatorBIODISTANCE(Scored<FingerprintCandidate>[] csiScored, Scored<FingerprintCandidate>[] covScored, PredictionPerformance[] statistics,
                                             CovarianceScoring covarianceScoring) {
        super(csiScored, covScored, statistics, covarianceScoring);
    }

    @Override
    public String[] getFeatureNames() {
        final String[] names = super.getFeatureNames();
        // Arrays.copyOf pads two new slots, named in the order computeFeatures fills them.
        final String[] all = Arrays.copyOf(names, names.length + 2);
        all[names.length] = "bioScoreDistance";
        all[names.length + 1] = "bioTanimoto";
        return all;
    }

    @Override
    public double[] computeFeatures(CompoundWithAbstractFP<ProbabilityFingerprint> query, IdentificationResult idResult, long dbFlag) {
        // The parent throws if fewer than two candidates of dbFlag remain, so the extras are only
        // computed after that check passes.
        final double[] features = super.computeFeatures(query, idResult, dbFlag);
        // The padded slots start at 0, which is why bioTanimoto stays 0 when no candidate is
        // biological.
        final double[] all = Arrays.copyOf(features, features.length + 2);
        final Scored<FingerprintCandidate>[] bio = new Utils().condense_candidates_by_flag(csiScored, DatasourceService.BIOFLAG);
        // csiScored is ranked best first, so index 0 is the top hit over all candidates.
        final Scored<FingerprintCandidate> top = csiScored[0];
        if (bio.length > 0) {
            // For a top score of -10 and a best biological score of -14 this gives 4; it is 0 when
            // the top hit is itself biological.
            all[features.length] = top.getScore() - bio[0].getScore();
            all[features.length + 1] = Tanimoto.tanimoto(top.getCandidate().getFingerprint(), bio[0].getCandidate().getFingerprint());
        } else {
            // The top score minus the lowest, e.g. -10 and -30 give 20.
            all[features.length] = top.getScore() - csiScored[csiScored.length - 1].getScore();
        }
        return all;
    }
}
