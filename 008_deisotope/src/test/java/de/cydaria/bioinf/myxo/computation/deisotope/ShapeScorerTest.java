package de.cydaria.bioinf.myxo.computation.deisotope;

import de.cydaria.bioinf.myxo.computation.deisotope.score.alternative.DefaultShapeScorer;
import de.cydaria.bioinf.myxo.structure.ModifiableMyxoPeak;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The shape rules on hand-made relative intensities, one charge 1 pattern per case.
 */
class ShapeScorerTest
{
    private static double score(double monoMass, double... intensities) {
        List<ModifiableMyxoPeak> peaks = new ArrayList<>();
        for (int i = 0; i < intensities.length; ++i)
            peaks.add(new ModifiableMyxoPeak(monoMass + i * 1.003355, intensities[i], 10, 2e4));
        IsotopeCandidate cand = new IsotopeCandidate();
        cand.setPattern(peaks);
        cand.setCharge(1);
        return new DefaultShapeScorer().getScore(cand);
    }

    @Test
    void acceptsRealPatterns() {
        assertEquals(1d, score(400, 100, 25, 4));             // CHNO, maximum at peak 0
        assertEquals(1d, score(2500, 75, 100, 70, 33, 12));   // heavy molecule, maximum at peak 1
        assertEquals(0.5, score(350, 100, 20, 97, 19));       // one bromine, second maximum at M+2
    }

    @Test
    void vetoesImplausibleShapes() {
        assertEquals(0d, score(400, 100, 97));                    // flat
        assertEquals(0d, score(400, 100, 90, 20));                // M+1 far too high for the mass
        assertEquals(0d, score(600, 40, 100, 30));                // maximum at peak 1 for a light molecule
        assertEquals(0d, score(2500, 15, 100, 60, 20));           // maximum at peak 1, peak 0 under 0.23
        assertEquals(0d, score(2500, 60, 100, 5));                // maximum at peak 1, M+2 missing
        assertEquals(0d, score(400, 100, 30, 90, 80));            // M+2 and M+3 too high
        assertEquals(0d, score(500, 90, 40, 100, 35));            // maximum at peak 2, peak 0 too high
        assertEquals(0d, score(800, 20, 40, 70, 100, 60));        // maximum at peak 3 for a light molecule
        assertEquals(0d, score(6000, 10, 20, 40, 60, 80, 100));   // still rising at the last position
        assertEquals(0d, score(800, 100, 30, 20, 60, 25));        // maxima at odd and even positions
        assertEquals(0d, score(400, 100, 1, 30, 0.5));            // noise between a charge 1 pattern
    }
}
