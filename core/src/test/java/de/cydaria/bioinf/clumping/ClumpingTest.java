/*
 * Builds five small fingerprints and checks Clumping's per-bit classes: the compounds with or
 * without bit 0, their pairwise Tanimoto similarities, sampled similarities, clumping and
 * clustering coefficients, histogram binning and the less-diverse score. The executor is handed to
 * Clumping and shut down in finally, so its threads do not outlive the test.
 */
package de.cydaria.bioinf.clumping;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cydaria.bioinf.ChemistryBase.fp.CdkFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.Fingerprint;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.Test;

class ClumpingTest {

    private static Fingerprint fp(String bits) {
        return Fingerprint.fromCommaSeparatedString(CdkFingerprintVersion.getDefault(), bits);
    }

    @Test
    void theCompoundsWithABitClumpTogether() {
        // with bit 0: {0,1,2}, {0,1,3}, {0,4} (similarities 0.5, 0.25, 0.25); without: {2,3}, {5}
        final Fingerprint[] fps = {fp("0,1,2"), fp("2,3"), fp("0,1,3"), fp("5"), fp("0,4")};
        final ExecutorService service = Executors.newFixedThreadPool(2);
        try {
            final Clumping clumping = new Clumping(fps, new TanimotoSimilarity(), service);
            // The flag true selects the compounds without bit 0, here {2,3} and {5}, whose single
            // pair is disjoint and so has similarity 0.
            assertEquals(2, clumping.getClassSize(0, true));
            assertArrayEquals(new double[]{0}, clumping.getAllPairwiseSimilarities(0, true));
            // Queries after cache must return the same values as before it.
            clumping.cache();
            assertEquals(3, clumping.getClassSize(0, false));
            final double[] sims = clumping.getAllPairwiseSimilarities(0, false);
            Arrays.sort(sims);
            assertArrayEquals(new double[]{0.25, 0.25, 0.5}, sims, 1e-7);
            // Twenty draws from only three pairs means that values repeat.
            final double[] sampled = clumping.getSampledSimilarities(0, 20, false);
            assertEquals(20, sampled.length);
            for (double s : sampled) assertTrue(s == 0.25 || s == 0.5);

            // per member 2 * 1/3 others reach 0.5, both others reach 0.25
            assertEquals(2 / 3d, clumping.clumpingCoefficient(sims, 0.5, 3), 1e-12);
            assertEquals(2d, clumping.clumpingCoefficient(sims, 0.25, 3), 1e-12);
            // at 0.25 the three form a triangle; at 0.5 no member has two neighbours
            assertArrayEquals(new double[]{1, 0}, clumping.clusteringCoefficients(0, false, new double[]{0.25, 0.5}), 1e-12);
            // With four bins of width 0.25 over 0 to 1, the two 0.25 values land in bin 1 and 0.5
            // in bin 2; only four of the five values are counted.
            assertArrayEquals(new int[]{0, 2, 1, 1}, clumping.binData(new double[]{0.25, 0.25, 0.5, 1, 1.5}, 4, 0, 1));

            // all ten pairs: 0 five times, 0.25 four times, 0.5 once; the class's 0.5 beats 9.5 of
            // them, each 0.25 beats 5 + 4/2
            assertEquals(23.5 / 30, Clumping.computeLessDiverseScore(clumping.getAllPairwiseSimilarities(-1, false), sims), 1e-12);
            // Against itself, the 0.5 beats both 0.25 values and the ties add 2 + 0.5, for 4.5 of
            // 9 comparisons, which is 0.5.
            assertEquals(0.5, Clumping.computeLessDiverseScore(sims, sims), 1e-12);
        } finally {
            service.shutdown();
        }
    }
}
