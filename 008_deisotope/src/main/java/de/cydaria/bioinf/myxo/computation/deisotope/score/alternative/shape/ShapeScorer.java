package de.cydaria.bioinf.myxo.computation.deisotope.score.alternative.shape;

import de.cydaria.bioinf.myxo.computation.deisotope.IsotopeCandidate;
import de.cydaria.bioinf.myxo.structure.ModifiableMyxoPeak;

import java.util.List;

/**
 * Rates how plausible the intensity shape of a candidate is for a real isotope pattern of an
 * organic molecule. Scores lie in [0,1]; 0 is a veto, since DefaultShapeScorer takes the minimum
 * over all scorers. The rules work on intensities relative to the pattern's strongest peak.
 * <p>
 * Rule of thumb used by the scorers: M+1 of a CHNO molecule is about mass/1800 of M (1.1 % per
 * carbon), so peak 0 is the maximum below about 1800 Da, peak 1 up to about 3600 Da, and so on.
 * Only chlorine and bromine (spacing 2) move the maximum of a small molecule, to peak 2.
 */
public interface ShapeScorer
{
    double scoreIsotopePattern(IsotopeCandidate cand);

    /**
     * Intensities of the pattern divided by its strongest one.
     */
    static double[] relativeIntensities(IsotopeCandidate cand) {
        List<ModifiableMyxoPeak> peaks = cand.getPattern();
        double max = cand.getMaximalAbsoluteIntensity();
        double[] rel = new double[peaks.size()];
        for (int i = 0; i < rel.length; ++i) rel[i] = peaks.get(i).getAbsoluteIntensity() / max;
        return rel;
    }

    /**
     * Position of the strongest peak; the first one on ties.
     */
    static int maxPosition(double[] rel) {
        int pos = 0;
        for (int i = 1; i < rel.length; ++i) if (rel[i] > rel[pos]) pos = i;
        return pos;
    }

    /**
     * Monoisotopic m/z times the charge, an estimate of the molecule's mass. An unknown charge
     * counts as 1.
     */
    static double chargedMass(IsotopeCandidate cand) {
        return cand.getMonoisotopicMass() * Math.max(1, cand.getCharge());
    }
}
