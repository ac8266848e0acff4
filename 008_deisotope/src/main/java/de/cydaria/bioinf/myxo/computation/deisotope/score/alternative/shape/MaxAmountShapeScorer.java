package de.cydaria.bioinf.myxo.computation.deisotope.score.alternative.shape;

import de.cydaria.bioinf.myxo.computation.deisotope.IsotopeCandidate;

/**
 * Counts local maxima. A real pattern has one; chlorine and bromine give further maxima at even
 * positions only (e.g. Br: 1, 0.2, 0.97), which scores 0.5. Several maxima with one at an odd
 * position is a veto.
 */
public class MaxAmountShapeScorer implements ShapeScorer
{
    @Override
    public double scoreIsotopePattern(IsotopeCandidate cand) {
        double[] rel = ShapeScorer.relativeIntensities(cand);
        int maxima = 0;
        boolean allEven = true;
        for (int i = 0; i < rel.length; ++i) {
            // a plateau counts once, at its first peak
            boolean left = i == 0 || rel[i] > rel[i - 1];
            boolean right = i == rel.length - 1 || rel[i] >= rel[i + 1];
            if (left && right) {
                ++maxima;
                if (i % 2 == 1) allEven = false;
            }
        }
        if (maxima <= 1) return 1d;
        return allEven ? 0.5d : 0d;
    }
}
