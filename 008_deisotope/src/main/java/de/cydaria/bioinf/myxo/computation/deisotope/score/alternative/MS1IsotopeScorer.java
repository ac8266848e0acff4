/*
 * Defines MS1 scoring; IsotopePatternPropertiesScoreCalculator and
 * IsotopePatternShapeScoreCalculator implement it.
 */
package de.cydaria.bioinf.myxo.computation.deisotope.score.alternative;

import de.cydaria.bioinf.myxo.computation.deisotope.IsotopeCandidate;
import de.cydaria.bioinf.myxo.structure.ModifiableMyxoPeak;
import de.cydaria.bioinf.myxo.structure.MyxoSpectrum;

import java.util.List;
import java.util.Map;

public interface MS1IsotopeScorer {


    /**
     * Maps each candidate in spectrumPatterns to its score against the ms1 spectrum.
     */
    Map<IsotopeCandidate, Double> computeMS1Scores(MyxoSpectrum<ModifiableMyxoPeak> ms1, List<IsotopeCandidate> spectrumPatterns, double ppm, double focusedMass);

}
