package de.cydaria.bioinf.myxo.computation.deisotope.score.alternative;

import de.cydaria.bioinf.myxo.computation.deisotope.IsotopeCandidate;
import de.cydaria.bioinf.myxo.structure.ModifiableMyxoPeak;
import de.cydaria.bioinf.myxo.structure.MyxoSpectrum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * vergleicht die Ladungen von Isotopenpatterns mit der Ladung des MS1-Patterns
 * als Sollwert. Gleiche Ladung wird mit 1 bewertet, kleinere positive Ladungen
 * mit 0.5, alle anderen mit 0.
 */
public class IsotopePatternChargeScoreCalculator implements MS2IsotopeScorer {

    @Override
    public List<Map<IsotopeCandidate, Double>> computeMS2Scores(List<MyxoSpectrum<ModifiableMyxoPeak>> spectra, List<List<IsotopeCandidate>> isotopePatterns, double ppm, IsotopeCandidate ms1Pattern) {

        List<Map<IsotopeCandidate, Double>> returnList = new ArrayList<>(isotopePatterns.size());
        // The MS1 charge is the reference. A charge below 1 aborts the whole scoring with an
        // exception.
        int refCharge = ms1Pattern.getCharge();
        if (refCharge < 1) {
            throw new RuntimeException("ms1 pattern charge determination not possible...");
        }

        //iterate over each isotope pattern candidate list
        for (int i = 0; i < isotopePatterns.size(); i++) {
            List<IsotopeCandidate> inputPattern = isotopePatterns.get(i);
            HashMap<IsotopeCandidate, Double> scores = new HashMap<>(inputPattern.size());
            //evaluate each candidate in one candidate list
            for (IsotopeCandidate evalPattern : inputPattern) {
                // Example with reference charge 3: charge 3 scores 1, charge 1 or 2 scores 0.5,
                // and charge 4 or anything below 1 scores 0. A 0 here later vetoes the candidate
                // in AlternativeScoreCalculator.
                double evalCharge = evalPattern.getCharge();
                if (evalCharge == refCharge) scores.put(evalPattern, 1d);
                else if (evalCharge < refCharge && evalCharge > 0) scores.put(evalPattern, 0.5d);
                else scores.put(evalPattern, 0d);
            }
            returnList.add(scores);
        }

        return returnList;
    }

}
