package de.cydaria.bioinf.myxo.computation.deisotope.score.alternative.shape;

import de.cydaria.bioinf.myxo.computation.deisotope.IsotopeCandidate;

/**
 * Compares the summed intensities at odd positions (M+1, M+3, ...) with those at even positions
 * (M, M+2, ...). Carbon fills the odd positions, so below 2 % of the even sum they are noise
 * between a pattern of half the charge. Above three times the even sum the pattern is one peak
 * with small neighbours. Both veto; patterns under three peaks are left to the other scorers.
 */
public class EvenUnevenSumsShapeScorer implements ShapeScorer
{
    @Override
    public double scoreIsotopePattern(IsotopeCandidate cand) {
        double[] rel = ShapeScorer.relativeIntensities(cand);
        if (rel.length < 3) return 1d;
        double even = 0d, odd = 0d;
        for (int i = 0; i < rel.length; ++i) {
            if (i % 2 == 0) even += rel[i];
            else odd += rel[i];
        }
        double quot = odd / even;
        if (quot < 0.02 || quot > 3d) return 0d;
        return 1d;
    }
}
