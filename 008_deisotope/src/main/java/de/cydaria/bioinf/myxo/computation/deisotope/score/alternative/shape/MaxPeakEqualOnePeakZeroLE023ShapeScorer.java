package de.cydaria.bioinf.myxo.computation.deisotope.score.alternative.shape;

import de.cydaria.bioinf.myxo.computation.deisotope.IsotopeCandidate;

/**
 * Maximum at peak 1 and peak 0 at most 0.23 of it. Before the maximum moves on to peak 2, peak 0
 * stays at about half of peak 1, so peak 0 belongs to something else: a veto.
 */
public class MaxPeakEqualOnePeakZeroLE023ShapeScorer implements ShapeScorer
{
    @Override
    public double scoreIsotopePattern(IsotopeCandidate cand) {
        double[] rel = ShapeScorer.relativeIntensities(cand);
        if (ShapeScorer.maxPosition(rel) != 1 || rel[0] > 0.23d) return 1d;
        return 0d;
    }
}
