package de.cydaria.bioinf.myxo.computation.deisotope.score.alternative.shape;

import de.cydaria.bioinf.myxo.computation.deisotope.IsotopeCandidate;

/**
 * The finder looks at most 6/charge above the first peak, so position 5 is the last it reaches.
 * A maximum there means the pattern still rises where the search ends: a veto.
 */
public class MaxPeakEqualFiveShapeScorer implements ShapeScorer
{
    @Override
    public double scoreIsotopePattern(IsotopeCandidate cand) {
        return ShapeScorer.maxPosition(ShapeScorer.relativeIntensities(cand)) == 5 ? 0d : 1d;
    }
}
