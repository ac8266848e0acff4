/*
 * Scores a candidate by the share of other MS2 spectra that hold a peak near its monoisotopic
 * mass. The constructor turns each spectrum's peak list into a sorted mass set. computeMS2Scores
 * then checks the candidate's mass window in every set except its own, pairing set j with
 * candidate list j.
 */
package de.cydaria.bioinf.myxo.computation.deisotope.score.alternative;

import de.cydaria.bioinf.myxo.computation.deisotope.IsotopeCandidate;
import de.cydaria.bioinf.myxo.structure.ModifiableMyxoPeak;
import de.cydaria.bioinf.myxo.structure.MyxoSpectrum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class IsotopePatternCountingScoreCalculator implements MS2IsotopeScorer {

    private List<TreeSet<Double>> spectra;

    public IsotopePatternCountingScoreCalculator(List<List<ModifiableMyxoPeak>> ms2Peaks) {
        spectra = new ArrayList<>(ms2Peaks.size());
        for (List<ModifiableMyxoPeak> peaks : ms2Peaks) {
            TreeSet<Double> peakMasses = new TreeSet<>();
            for (ModifiableMyxoPeak p : peaks) {
                peakMasses.add(p.getMass());
            }
            spectra.add(peakMasses);
        }
    }

    @Override
    public List<Map<IsotopeCandidate, Double>> computeMS2Scores(List<MyxoSpectrum<ModifiableMyxoPeak>> spectraList, List<List<IsotopeCandidate>> isotopePatterns, double ppm, IsotopeCandidate ms1Pattern) {
        // With a single candidate list there is nothing to compare against, so every candidate
        // gets 1 and the division by the number of other lists below is never reached.
        if (isotopePatterns.size() == 1) {
            List<Map<IsotopeCandidate, Double>> backs = new ArrayList<>(1);
            HashMap<IsotopeCandidate, Double> temp = new HashMap<>();
            for (IsotopeCandidate cand : isotopePatterns.get(0))
                temp.put(cand, 1d);
            backs.add(temp);
            return backs;
        }
        List<Map<IsotopeCandidate, Double>> scoreLists = new ArrayList<>(isotopePatterns.size());
        for (int i = 0; i < isotopePatterns.size(); i++) {
            HashMap<IsotopeCandidate, Double> scoreList = new HashMap<>();
            for (IsotopeCandidate cand : isotopePatterns.get(i)) {
                double candMass = cand.getMonoisotopicMass();
                double onePpm = candMass / 1000000d;
                // The window is twice ppm on each side. Example: mass 1000 and ppm 5 give onePpm
                // 0.001 and maxPpm 0.01, so peaks from 999.99 to 1000.01 match.
                double maxPpm = onePpm * ppm * 2;
                double lowerBound = candMass - maxPpm;
                double upperBound = candMass + maxPpm;
                int counter = 0;
                // count the other spectra containing a peak within the mass window
                for (int j = 0; j < isotopePatterns.size(); j++) {
                    if (i == j) continue;
                    TreeSet<Double> spectrum = spectra.get(j);
                    // ceiling gives the smallest stored mass at or above the lower bound. The
                    // spectrum counts once if that mass is not above the upper bound, however many
                    // peaks lie inside.
                    Double mass2 = spectrum.ceiling(lowerBound);
                    if (mass2 != null && mass2 <= upperBound) {
                        counter++;
                    }
                }
                // With three lists and a match in one other spectrum, the score is 1/2 = 0.5.
                scoreList.put(cand, (double) counter / (isotopePatterns.size() - 1));
            }
            scoreLists.add(scoreList);
        }
        return scoreLists;
    }

}
