/*
 * Builds fingerprints masked to bits 10, 20 and 30 and checks exact scores. CSIFingerIdScoring
 * weighs each bit by how reliable its predictor was. CovarianceScoring, built from training
 * predictions and a dot tree, adds the covariance of an edge to the joint agreement of parent and
 * child. A tree written with its covariances must score the same after it is read back.
 */
package de.cydaria.bioinf.fingerid.blast;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.cydaria.bioinf.ChemistryBase.fp.BooleanFingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.CdkFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.Fingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.MaskedFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.PredictionPerformance;
import de.cydaria.bioinf.ChemistryBase.fp.ProbabilityFingerprint;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScoringTest {
    /**
     * the bits 10, 20 and 30
     */
    private static final MaskedFingerprintVersion V = MaskedFingerprintVersion.buildMaskFor(CdkFingerprintVersion.getDefault())
            .disableAll().enable(10).enable(20).enable(30).toMask();

    private static Fingerprint bits(boolean a, boolean b, boolean c) {
        return new BooleanFingerprint(V, new boolean[]{a, b, c});
    }

    private static ProbabilityFingerprint platts(double a, double b, double c) {
        return new ProbabilityFingerprint(V, new double[]{a, b, c});
    }

    private static double score(FingerblastScoring scoring, ProbabilityFingerprint predicted, Fingerprint candidate) {
        scoring.prepare(predicted);
        return scoring.score(predicted, candidate);
    }

    @Test
    void csiScoringTrustsABitAsFarAsItsPredictorWasRight() {
        // bit 10: never wrong (unreliability 1/100 + 1/100); bit 20: wrong half of the time
        final PredictionPerformance[] performances = {new PredictionPerformance(98, 0, 98, 0),
                new PredictionPerformance(50, 50, 50, 50), new PredictionPerformance(98, 0, 98, 0)};
        final FingerblastScoring scoring = new CSIFingerIdScoring(performances);
        final ProbabilityFingerprint predicted = platts(0.9, 0.9, 0.1);
        // Worked example: q = 0.98 * 0.9 + 0.01 = 0.892, so switching bit 10 on changes the score
        // by log(0.892 / 0.108).
        final double q = 0.98 * 0.9 + 0.01;
        assertEquals(Math.log(q / (1 - q)), score(scoring, predicted, bits(true, false, false)) - score(scoring, predicted, bits(false, false, false)), 1e-12);
        // The predictor of bit 20 was right only half the time, so setting that bit leaves the
        // score unchanged.
        assertEquals(0d, score(scoring, predicted, bits(false, true, false)) - score(scoring, predicted, bits(false, false, false)), 1e-12);
    }

    @Test
    void anEdgeJoinsTheAgreementOfParentAndChildAndSurvivesTheFile(@TempDir Path dir) throws Exception {
        // four compounds with true bits 10 and 20 whose Platt values go together: the cell (1,1)
        // with its four pseudo points has covariance 3.12/8 - 0.6^2 = 0.03, the other cells 0
        final ProbabilityFingerprint[] predicted = {platts(0.9, 0.9, 0.1), platts(0.5, 0.5, 0.1), platts(0.9, 0.9, 0.1), platts(0.5, 0.5, 0.1)};
        final Fingerprint[] truth = {bits(true, true, false), bits(true, true, false), bits(true, true, false), bits(true, true, false)};
        final Path dot = dir.resolve("tree.dot");
        Files.writeString(dot, "digraph {\n  10 -> 20;\n}\n");
        // No performances are given; the dot file supplies the single edge from bit 10 to bit 20.
        final CovarianceScoring method = new CovarianceScoring(null, predicted, truth, dot.toFile());

        // alpha = 1/4: the Platt values 0.8, 0.8, 0.5 become 0.7, 0.7, 0.5
        final ProbabilityFingerprint query = platts(0.8, 0.8, 0.5);
        final FingerblastScoring scoring = method.getScoring();
        // Bits 10 and 20 both agree with the candidate, giving 0.7 * 0.7 plus the covariance 0.03
        // of cell (1,1), times 0.5 for bit 30.
        assertEquals(Math.log(0.5 * (0.7 * 0.7 + 0.03)), score(scoring, query, bits(true, true, false)), 1e-12);
        // Cell (0,1) has covariance 0, so the edge adds nothing: 0.3 for bit 10 off, times 0.7 for
        // bit 20 on, times 0.5 for bit 30.
        assertEquals(Math.log(0.5 * 0.3 * 0.7), score(scoring, query, bits(false, true, true)), 1e-12);

        final Path file = dir.resolve("treeWithCovariance.tree");
        method.writeTreeWithCovToFile(file);
        // The 0.25 matches the alpha of 1/4 used above. The delta of 0 below demands identical
        // scores, including for candidates whose parent and child disagree.
        final FingerblastScoring read = CovarianceScoring.readScoringFromFile(file, V, 0.25).getScoring();
        for (Fingerprint candidate : new Fingerprint[]{bits(true, true, false), bits(true, false, true), bits(false, false, false)})
            assertEquals(score(scoring, query, candidate), score(read, query, candidate), 0d);
    }
}
