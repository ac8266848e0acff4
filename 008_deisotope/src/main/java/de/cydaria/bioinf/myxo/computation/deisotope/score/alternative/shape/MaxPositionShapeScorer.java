package de.cydaria.bioinf.myxo.computation.deisotope.score.alternative.shape;

import de.cydaria.bioinf.myxo.computation.deisotope.IsotopeCandidate;

/**
 * The maximum may lie at peak 0, 1 or 2 (2 for chlorine or bromine) at any mass. Further right
 * it needs a heavy molecule, about 1000 Da per position even for carbon-rich compounds; else it
 * is a veto.
 */
public class MaxPositionShapeScorer implements ShapeScorer
{
    @Override
    public double scoreIsotopePattern(IsotopeCandidate cand) {
        int maxPos = ShapeScorer.maxPosition(ShapeScorer.relativeIntensities(cand));
        if (maxPos <= 2) return 1d;
        return ShapeScorer.chargedMass(cand) >= 1000d * maxPos ? 1d : 0d;
    }
}
