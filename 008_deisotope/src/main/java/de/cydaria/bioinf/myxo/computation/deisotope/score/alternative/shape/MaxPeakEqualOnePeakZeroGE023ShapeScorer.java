package de.cydaria.bioinf.myxo.computation.deisotope.score.alternative.shape;

import de.cydaria.bioinf.myxo.computation.deisotope.IsotopeCandidate;

/**
 * Maximum at peak 1 and peak 0 at least 0.23 of it: the pattern of a heavy molecule. M+1 exceeds
 * M only from about 1000 Da on (carbon-rich) and 1800 Da (CHNO); a lighter candidate is a veto.
 */
public class MaxPeakEqualOnePeakZeroGE023ShapeScorer implements ShapeScorer
{
    @Override
    public double scoreIsotopePattern(IsotopeCandidate cand) {
        double[] rel = ShapeScorer.relativeIntensities(cand);
        if (ShapeScorer.maxPosition(rel) != 1 || rel[0] < 0.23d) return 1d;
        return ShapeScorer.chargedMass(cand) >= 1000d ? 1d : 0d;
    }
}
