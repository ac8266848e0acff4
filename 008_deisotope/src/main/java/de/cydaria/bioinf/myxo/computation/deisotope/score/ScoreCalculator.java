/*
 * Declares how isotope pattern candidates are scored: one candidate-to-score map for an MS1
 * spectrum, and for MS2 either one map per spectrum across a list of spectra or a single map for
 * one spectrum, each taking a ppm tolerance and a reference value.
 */
package de.cydaria.bioinf.myxo.computation.deisotope.score;

import de.cydaria.bioinf.myxo.computation.deisotope.IsotopeCandidate;
import de.cydaria.bioinf.myxo.structure.ModifiableMyxoPeak;
import de.cydaria.bioinf.myxo.structure.MyxoSpectrum;

import java.util.List;
import java.util.Map;

public interface ScoreCalculator {

    public Map<IsotopeCandidate, Double> computeScoresForMS1(MyxoSpectrum<ModifiableMyxoPeak> spectrum, List<IsotopeCandidate> spectrumPatterns, double ppm, double focusedMass);

    public List<Map<IsotopeCandidate, Double>> computeScoresForMS2(List<MyxoSpectrum<ModifiableMyxoPeak>> spectrum, List<List<IsotopeCandidate>> isotopePatterns, double ppm, IsotopeCandidate ms1Pattern);

    public Map<IsotopeCandidate, Double> computeScoresForMS2(MyxoSpectrum<ModifiableMyxoPeak> spectrum, List<IsotopeCandidate> isotopePatterns, double ppm, IsotopeCandidate ms1Pattern);

}
