/*
 * Defines MS2 scoring; IsotopePatternPropertiesScoreCalculator and
 * IsotopePatternShapeScoreCalculator implement it.
 */
package de.cydaria.bioinf.myxo.computation.deisotope.score.alternative;

import de.cydaria.bioinf.myxo.computation.deisotope.IsotopeCandidate;
import de.cydaria.bioinf.myxo.structure.ModifiableMyxoPeak;
import de.cydaria.bioinf.myxo.structure.MyxoSpectrum;

import java.util.List;
import java.util.Map;

public interface MS2IsotopeScorer {

    /**
     * Implementations return one score map per inner candidate list, in the order of
     * isotopePatterns.
     */
    List<Map<IsotopeCandidate, Double>> computeMS2Scores(List<MyxoSpectrum<ModifiableMyxoPeak>> spectra, List<List<IsotopeCandidate>> isotopePatterns, double ppm, IsotopeCandidate ms1Pattern);
}
