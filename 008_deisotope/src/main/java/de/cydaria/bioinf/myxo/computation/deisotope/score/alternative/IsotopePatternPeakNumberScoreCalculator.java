/*
 * Scores each candidate by its peak count relative to the longest pattern in the same candidate
 * list, returning one map per list in list order.
 */
package de.cydaria.bioinf.myxo.computation.deisotope.score.alternative;

import de.cydaria.bioinf.myxo.computation.deisotope.IsotopeCandidate;
import de.cydaria.bioinf.myxo.structure.ModifiableMyxoPeak;
import de.cydaria.bioinf.myxo.structure.MyxoSpectrum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IsotopePatternPeakNumberScoreCalculator implements MS2IsotopeScorer {

    @Override
    public List<Map<IsotopeCandidate, Double>> computeMS2Scores(List<MyxoSpectrum<ModifiableMyxoPeak>> spectra, List<List<IsotopeCandidate>> isotopePatterns, double ppm, IsotopeCandidate ms1Pattern) {
        List<Map<IsotopeCandidate, Double>> backList = new ArrayList<>(isotopePatterns.size());
        for (List<IsotopeCandidate> candList : isotopePatterns) {
            // Example: patterns of 3, 4 and 5 peaks score 0.6, 0.8 and 1.0. The cast to double at
            // the division keeps integer division from truncating these to 0.
            int maxSize = 0;
            for (IsotopeCandidate cand : candList)
                if (cand.getPattern().size() > maxSize) maxSize = cand.getPattern().size();
            HashMap<IsotopeCandidate, Double> scoreMap = new HashMap<>();
            for (IsotopeCandidate cand : candList)
                scoreMap.put(cand, cand.getPattern().size() / (double) maxSize);
            backList.add(scoreMap);
        }
        return backList;
    }

}
