/*
 * Checks the confusion-matrix rates of PredictionPerformance, and its relabeling, which rates the
 * smaller class as positive. It also checks counting in place through modify, which returns the
 * same object when done. Last, it checks the counts from rating a probability fingerprint against
 * a true one.
 */
package de.cydaria.bioinf.ChemistryBase.fp;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class PredictionPerformanceTest {

    @Test
    void ratesOfTheConfusionMatrix() {
        // Arguments are tp, fp, tn, fn. 8 of 10 predicted positives are right (precision 0.8), 8
        // of 12 actual positives are found, and 94 of 100 are right overall.
        final PredictionPerformance p = new PredictionPerformance(8, 2, 86, 4);
        assertEquals(0.8, p.getPrecision(), 1e-12);
        assertEquals(8d / 12d, p.getRecall(), 1e-12);
        assertEquals(2 * 8d / (2 * 8 + 2 + 4), p.getF(), 1e-12);
        assertEquals(0.94, p.getAccuracy(), 1e-12);
        assertEquals(86d / 88d, p.getSpecitivity(), 1e-12);
        // The smaller class is the 12 positives (tp + fn), against 88 negatives.
        assertEquals(12, p.getSmallerClassSize(), 0);
        // With no counts at all, F is 0 rather than NaN.
        assertEquals(0d, new PredictionPerformance().getF());
    }

    @Test
    void relabelingRatesTheSmallerClass() {
        // positives are the larger class: with relabeling the negatives are rated
        final PredictionPerformance p = new PredictionPerformance(86, 4, 8, 2);
        assertEquals(2 * 8d / (2 * 8 + 2 + 4), p.getF(), 1e-12);
        // Without relabeling, F uses the raw counts: 2*86 / (172 + 4 + 2).
        assertEquals(2 * 86d / (2 * 86 + 4 + 2), p.withRelabelingAllowed(false).getF(), 1e-12);
        // the getters keep the raw counts, the text shows the counts that are rated
        assertEquals(86, p.getTp(), 0);
        assertTrue(p.toString().startsWith("tp=8.0, fp=2.0, tn=86.0, fn=4.0"), p.toString());
    }

    @Test
    void modifyCountsInPlace() {
        final PredictionPerformance p = new PredictionPerformance().withRelabelingAllowed(false);
        // update takes the truth first and the prediction second. (true,true) adds a tp,
        // (true,false,2) adds two fn, and the arrays add one fp and one tn.
        assertSame(p, p.modify().update(true, true).update(true, false, 2)
                .update(new boolean[]{false, false}, new boolean[]{true, false}).done());
        assertEquals(1, p.getTp(), 0);
        assertEquals(2, p.getFn(), 0);
        assertEquals(1, p.getFp(), 0);
        assertEquals(1, p.getTn(), 0);
        p.set(1, 0, 1, 0);
        assertEquals(1d, p.getF());
        // With pseudo count 1, the precision of 1 right out of 1 drops to 2/3.
        p.modify().setPseudoCount(1);
        assertEquals(2d / 3d, p.getPrecision(), 1e-12);
        // The F values are 1 and 2/(2+1+1) = 0.5, so their mean is 0.75.
        assertEquals((1d + 0.5) / 2, PredictionPerformance.averageF1(new PredictionPerformance[]{
                new PredictionPerformance(1, 0, 1, 0), new PredictionPerformance(1, 1, 2, 1)}), 1e-12);
        // a predicted fingerprint rated against the truth
        final CdkFingerprintVersion v = new CdkFingerprintVersion(CdkFingerprintVersion.USED_FINGERPRINTS.OPENBABEL);
        final double[] probs = new double[v.size()];
        probs[0] = 0.9;
        probs[1] = 0.2;
        // The 55-bit version has truth bits 1 and 2. Bit 0 at 0.9 counts as predicted and is a
        // false positive. Bit 1 at 0.2 does not count as predicted, so bits 1 and 2 are false
        // negatives. The other 52 bits are true negatives.
        final PredictionPerformance perf = new ProbabilityFingerprint(v, probs).getPerformance(new ArrayFingerprint(v, new short[]{1, 2}));
        assertArrayEquals(new double[]{0, 1, 52, 2}, new double[]{perf.getTp(), perf.getFp(), perf.getTn(), perf.getFn()});
    }
}
