package de.cydaria.bioinf.myxo.computation.deisotope.score.alternative.shape;

import de.cydaria.bioinf.myxo.computation.deisotope.IsotopeCandidate;

/**
 * With the maximum right of peak 1, peak 0 is low: about 0.5 for two bromines, 0.77 for bromine
 * plus chlorine, and below 0.5 for heavy CHNO molecules. Peak 0 above 0.8 of the maximum is a
 * veto.
 */
public class MaxGreater1High0PeakShapeScorer implements ShapeScorer
{
    @Override
    public double scoreIsotopePattern(IsotopeCandidate cand) {
        double[] rel = ShapeScorer.relativeIntensities(cand);
        if (ShapeScorer.maxPosition(rel) <= 1) return 1d;
        return rel[0] > 0.8d ? 0d : 1d;
    }
}
