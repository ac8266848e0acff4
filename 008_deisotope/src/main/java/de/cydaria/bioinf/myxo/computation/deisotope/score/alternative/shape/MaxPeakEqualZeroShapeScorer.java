package de.cydaria.bioinf.myxo.computation.deisotope.score.alternative.shape;

import de.cydaria.bioinf.myxo.computation.deisotope.IsotopeCandidate;

/**
 * With the maximum at peak 0, M+1 is about mass/1800 of it. M+1 above twice that plus 0.1 does
 * not come from carbon and is a veto, e.g. 0.9 at mass 500 (allowed up to about 0.66).
 */
public class MaxPeakEqualZeroShapeScorer implements ShapeScorer
{
    @Override
    public double scoreIsotopePattern(IsotopeCandidate cand) {
        double[] rel = ShapeScorer.relativeIntensities(cand);
        if (rel.length < 2 || ShapeScorer.maxPosition(rel) != 0) return 1d;
        double limit = 0.1d + 2d * ShapeScorer.chargedMass(cand) / 1800d;
        return rel[1] > limit ? 0d : 1d;
    }
}
