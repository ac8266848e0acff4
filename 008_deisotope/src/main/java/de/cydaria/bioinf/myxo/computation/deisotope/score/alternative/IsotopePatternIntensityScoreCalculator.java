/*
 * Scores each candidate by its strongest peak relative to the strongest peak among all candidates
 * of the same list, so the candidate holding that peak gets 1. One map is returned per list, in
 * list order.
 */
package de.cydaria.bioinf.myxo.computation.deisotope.score.alternative;

import de.cydaria.bioinf.myxo.computation.deisotope.IsotopeCandidate;
import de.cydaria.bioinf.myxo.structure.ModifiableMyxoPeak;
import de.cydaria.bioinf.myxo.structure.MyxoSpectrum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IsotopePatternIntensityScoreCalculator implements MS2IsotopeScorer {

    @Override
    public List<Map<IsotopeCandidate, Double>> computeMS2Scores(List<MyxoSpectrum<ModifiableMyxoPeak>> spectra, List<List<IsotopeCandidate>> isotopePatterns, double ppm, IsotopeCandidate ms1Pattern) {
        List<Map<IsotopeCandidate, Double>> backs = new ArrayList<>(spectra.size());
        for (List<IsotopeCandidate> cands : isotopePatterns) {
            // Example: candidate maxima 200 and 800, with 800 as the list maximum, give scores
            // 0.25 and 1.0.
            double maxVal = findMaximumPeak(cands);
            HashMap<IsotopeCandidate, Double> scores = new HashMap<>();
            backs.add(scores);
            for (IsotopeCandidate cand : cands) {
                double score = cand.getMaximalAbsoluteIntensity() / maxVal;
                cand.getPattern().get(0).getMass();

                scores.put(cand, score);
            }
        }
        return backs;
    }

    /**
     * Scans every peak of every candidate. An empty list yields negative infinity, but then there
     * is no candidate to divide.
     */
    private static double findMaximumPeak(List<IsotopeCandidate> cands) {
        double maxVal = Double.NEGATIVE_INFINITY;
        for (IsotopeCandidate cand : cands) {
            for (ModifiableMyxoPeak p : cand.getPattern()) {
                if (p.getAbsoluteIntensity() > maxVal) {
                    maxVal = p.getAbsoluteIntensity();
                }
            }
        }
        return maxVal;
    }

}
