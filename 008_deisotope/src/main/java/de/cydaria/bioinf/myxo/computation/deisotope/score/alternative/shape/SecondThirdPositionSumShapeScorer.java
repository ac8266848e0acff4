package de.cydaria.bioinf.myxo.computation.deisotope.score.alternative.shape;

import de.cydaria.bioinf.myxo.computation.deisotope.IsotopeCandidate;

/**
 * Bounds the sum of M+2 and M+3 (positions 2 and 3). With the maximum at peak 0 even one bromine
 * gives only about 1.2, so above 1.5 is a veto. With the maximum at peak 1 the molecule is heavy
 * and M+2 is at least about half of M+1, so a sum below 0.1 is a veto.
 */
public class SecondThirdPositionSumShapeScorer implements ShapeScorer
{
    @Override
    public double scoreIsotopePattern(IsotopeCandidate cand) {
        double[] rel = ShapeScorer.relativeIntensities(cand);
        if (rel.length < 3) return 1d;
        double sum = rel[2] + (rel.length > 3 ? rel[3] : 0d);
        int maxPos = ShapeScorer.maxPosition(rel);
        if (maxPos == 0 && sum > 1.5d) return 0d;
        if (maxPos == 1 && sum < 0.1d) return 0d;
        return 1d;
    }
}
