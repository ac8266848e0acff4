/*
 * Ranks the C8H10N4O2 isomers of the example ChemicalDatabase against a prediction built from the
 * caffeine fingerprint. The first ranking uses CSI:FingerID scoring built from per-bit
 * PredictionPerformance. The second uses CovarianceScoring, trained on synthetic predictions of
 * the same isomers and a tree of bit pairs. Both rankings must put caffeine first, with descending
 * scores and candidates in the masked VERSION.
 */
package de.cydaria.bioinf.fingerid.blast;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cydaria.bioinf.ChemistryBase.algorithm.Scored;
import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.fp.CdkFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.CdkFingerprintVersion.USED_FINGERPRINTS;
import de.cydaria.bioinf.ChemistryBase.fp.Fingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.MaskedFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.PredictionPerformance;
import de.cydaria.bioinf.ChemistryBase.fp.ProbabilityFingerprint;
import de.cydaria.bioinf.chemdb.ChemicalDatabase;
import de.cydaria.bioinf.chemdb.FingerprintCandidate;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Against the example database "pubchem" (bin/create-example-db). Its C8H10N4O2 structures are
 * caffeine, 1-ethyl-3-methylxanthine, enprofylline and 8-methyltheophylline.
 */
class FingerblastTest {
    private static final MolecularFormula C8H10N4O2 = MolecularFormula.parse("C8H10N4O2");
    /**
     * Relative indices count only the bits of these four fingerprint types; getAbsoluteIndexOf and
     * getRelativeIndexOf translate to and from the full fingerprint.
     */
    private static final MaskedFingerprintVersion VERSION = CdkFingerprintVersion.getDefault().getMaskFor(
            USED_FINGERPRINTS.SUBSTRUCTURE, USED_FINGERPRINTS.MACCS, USED_FINGERPRINTS.PUBCHEM, USED_FINGERPRINTS.KLEKOTA_ROTH);

    /**
     * 0.8 for the set bits of the truth and 0.2 for the others; the bits of 8-methyltheophylline
     * 827 (which caffeine lacks) and 901 (which it has) are mispredicted
     */
    private static ProbabilityFingerprint predictedFrom(Fingerprint truth) {
        final double[] p = new double[VERSION.size()];
        for (int k = 0; k < p.length; ++k) p[k] = truth.isSet(VERSION.getAbsoluteIndexOf(k)) ? 0.8 : 0.2;
        // 0.7 and 0.3 point the wrong way, but less firmly than the 0.8 and 0.2 given to the
        // correctly predicted bits.
        p[VERSION.getRelativeIndexOf(827)] = 0.7;
        p[VERSION.getRelativeIndexOf(901)] = 0.3;
        return new ProbabilityFingerprint(VERSION, p);
    }

    private static void assertCaffeineFirst(List<Scored<FingerprintCandidate>> ranking) {
        assertEquals(4, ranking.size());
        assertEquals("caffeine", ranking.get(0).getCandidate().getName());
        // The best score must be strictly higher than the second one; the later ones may tie.
        assertTrue(ranking.get(0).getScore() > ranking.get(1).getScore() && ranking.get(1).getScore() >= ranking.get(2).getScore());
        assertEquals(VERSION, ranking.get(0).getCandidate().getFingerprint().getFingerprintVersion());
    }

    @Test
    void aPredictionNearCaffeineRanksItFirstWithBothScorings() throws Exception {
        // try-with-resources closes the database after both searches.
        try (ChemicalDatabase db = new ChemicalDatabase()) {
            final List<FingerprintCandidate> isomers = db.lookupStructuresAndFingerprintsByFormula(C8H10N4O2);
            final FingerprintCandidate caffeine = isomers.stream().filter(c -> c.getName().equals("caffeine")).findFirst().get();
            final ProbabilityFingerprint predicted = predictedFrom(caffeine.getFingerprint());
            // half of the bits are predicted well, the other half no better than guessing
            final PredictionPerformance[] performances = new PredictionPerformance[VERSION.size()];
            for (int k = 0; k < performances.length; ++k)
                performances[k] = k % 2 == 0 ? new PredictionPerformance(40, 2, 55, 3) : new PredictionPerformance(20, 20, 30, 30);
            assertCaffeineFirst(new Fingerblast(ScoringMethodFactory.getCSIFingerIdScoringMethod(performances), db).search(C8H10N4O2, predicted));

            // the cross-validation data: the isomers predicted like above, with errors of bits
            // 827 and 872 that go together
            final ProbabilityFingerprint[] trainPredicted = new ProbabilityFingerprint[isomers.size()];
            final Fingerprint[] trainTruth = new Fingerprint[isomers.size()];
            for (int i = 0; i < trainTruth.length; ++i) {
                // The truth is masked to VERSION so its bits line up with the predicted arrays.
                trainTruth[i] = VERSION.mask(isomers.get(i).getFingerprint());
                final double[] p = predictedFrom(trainTruth[i]).toProbabilityArray();
                // Both bits get the same value per isomer (0.1, 0.3, 0.5 and 0.7 for i = 0 to 3),
                // so their predictions move together across the training data.
                p[VERSION.getRelativeIndexOf(827)] = p[VERSION.getRelativeIndexOf(872)] = 0.1 + 0.2 * i;
                trainPredicted[i] = new ProbabilityFingerprint(VERSION, p);
            }
            // Each pair names two absolute bit indices joined by an edge; 872 takes part in two of
            // the edges.
            final int[][] tree = {{827, 872}, {872, 920}, {901, 975}};
            final CovarianceScoring covariance = new CovarianceScoring(performances, trainPredicted, trainTruth, tree);
            assertCaffeineFirst(new Fingerblast(covariance, db).search(C8H10N4O2, predicted));
        }
    }
}
