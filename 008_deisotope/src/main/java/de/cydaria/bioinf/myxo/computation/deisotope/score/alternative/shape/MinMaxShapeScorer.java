package de.cydaria.bioinf.myxo.computation.deisotope.score.alternative.shape;

import de.cydaria.bioinf.myxo.computation.deisotope.IsotopeCandidate;

/**
 * Strongest over weakest peak. Isotope peaks differ in height, so a flat run of peaks (ratio up
 * to 1.1) is a veto and a ratio below 1.2 scores 0.5, the limits used by the neighbouring
 * calculators.
 */
public class MinMaxShapeScorer implements ShapeScorer
{
    @Override
    public double scoreIsotopePattern(IsotopeCandidate cand) {
        double quot = cand.getMaximalAbsoluteIntensity() / cand.getMinimalAbsoluteIntensity();
        if (quot <= 1.1d) return 0d;
        if (quot < 1.2d) return 0.5d;
        return 1d;
    }
}
