/*
 * Combines five per-candidate scores for MS2 isotope pattern candidates into one weighted score
 * per candidate and spectrum. computeScoresForMS2 runs the shape, counting, charge, peak-number
 * and intensity scorers on the same inputs, and each returns one map per candidate list.
 * computeCompleteScore then merges the maps that share an index. MS1 scoring uses the shape scorer
 * alone.
 */
package de.cydaria.bioinf.myxo.computation.deisotope.score.alternative;

import de.cydaria.bioinf.myxo.computation.deisotope.IsotopeCandidate;
import de.cydaria.bioinf.myxo.computation.deisotope.score.ScoreCalculator;
import de.cydaria.bioinf.myxo.structure.ModifiableMyxoPeak;
import de.cydaria.bioinf.myxo.structure.MyxoSpectrum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AlternativeScoreCalculator implements ScoreCalculator {

    private IsotopePatternCountingScoreCalculator countingScore;
    private IsotopePatternChargeScoreCalculator chargeScore;
    private IsotopePatternPeakNumberScoreCalculator numberScore;
    private IsotopePatternIntensityScoreCalculator intensityScore;
    private DefaultShapeScorer shapeScore;

    /**
     * peaks holds one peak list per MS2 spectrum, and only the counting scorer uses it. Index i
     * here must match index i of the candidate lists later passed to computeScoresForMS2.
     */
    public AlternativeScoreCalculator(List<List<ModifiableMyxoPeak>> peaks) {
        this.countingScore = new IsotopePatternCountingScoreCalculator(peaks);
        this.chargeScore = new IsotopePatternChargeScoreCalculator();
        this.numberScore = new IsotopePatternPeakNumberScoreCalculator();
        this.shapeScore = new DefaultShapeScorer();
        this.intensityScore = new IsotopePatternIntensityScoreCalculator();
    }

    /**
     * Walks the five lists by index, so each needs as many entries as shapeScores. Every candidate
     * keyed in a shape map must also be a key in the four maps at the same index, or unboxing the
     * missing value throws a NullPointerException.
     */
    private List<Map<IsotopeCandidate, Double>> computeCompleteScore(List<Map<IsotopeCandidate, Double>> shapeScores, List<Map<IsotopeCandidate, Double>> equalScores, List<Map<IsotopeCandidate, Double>> chargeScores, List<Map<IsotopeCandidate, Double>> numberScores, List<Map<IsotopeCandidate, Double>> intensityScores) {
        List<Map<IsotopeCandidate, Double>> scores = new ArrayList<>(shapeScores.size());
        for (int i = 0; i < shapeScores.size(); i++) {
            Map<IsotopeCandidate, Double> shapeScoreMap = shapeScores.get(i);
            Map<IsotopeCandidate, Double> equalScoreMap = equalScores.get(i);
            Map<IsotopeCandidate, Double> chargeScoreMap = chargeScores.get(i);
            Map<IsotopeCandidate, Double> numberScoreMap = numberScores.get(i);
            Map<IsotopeCandidate, Double> intensityScoreMap = intensityScores.get(i);

            // Counts, per peak mass, how many candidates of this spectrum contain it; the count
            // tells below whether a candidate's last peak is shared.
            Map<Double, Integer> candidateMap = constructCandidateMap(shapeScoreMap.keySet());

            HashMap<IsotopeCandidate, Double> scoreMap = new HashMap<>();

            for (IsotopeCandidate cand : shapeScoreMap.keySet()) {
                boolean trigger = false;
                cand.getMonoisotopicMass();

                double shapeScore = shapeScoreMap.get(cand);
                double chargeScore = chargeScoreMap.get(cand);
                double equalScore = equalScoreMap.get(cand);
                double numberScore = numberScoreMap.get(cand);
                double intensityScore = intensityScoreMap.get(cand);

                if (trigger) {
                    System.out.println("--- neuer Dings ---");
                    for (ModifiableMyxoPeak p : cand.getPattern())
                        System.out.println(p.getMass() + " " + p.getAbsoluteIntensity());
                }

                double score;

                // A zero charge score means the candidate's charge is above the MS1 charge or is
                // not positive, and it forces the total to 0 whatever the other scores are.
                if (chargeScore == 0d) {//Ladung passt nicht zum MS1-Pattern
                    score = 0d;
                    if (trigger) System.out.println("zu schlechter Charge Score...");

                } else if (shapeScore == 0d) {//mindestens ein shape TEst ist streng und er wurde nicht bestanden
                    // The shape score is the minimum over all shape scorers, so 0 means at least
                    // one of them rejected the pattern.
                    score = 0d;
                    if (trigger) System.out.println("Shape Score 0...");

                } else {
                    List<ModifiableMyxoPeak> peaks = cand.getPattern();
                    // If the last peak's mass occurs in more than one candidate, the equal score
                    // is dropped and its weight is spread over the others. Both weight sets add up
                    // to 1.0, so inputs in [0,1] keep the total in [0,1]. Example with a shared
                    // last peak: shape 0.8, charge 1, number 0.5 and intensity 0.6 give
                    // 0.36+0.15+0.1+0.12 = 0.73.
                    int patternNumber = candidateMap.get(peaks.get(peaks.size() - 1).getMass());
                    if (patternNumber > 1) {
                        score = 0.45 * shapeScore + 0.15 * chargeScore + 0.2 * numberScore + 0.2 * intensityScore;
                        if (trigger) System.out.println("Fall 1");
                    } else {
                        score = 0.45 * shapeScore + 0.25 * equalScore + 0.1 * chargeScore + 0.1 * numberScore + 0.1 * intensityScore;
                        if (trigger) System.out.println("Fall 2");
                    }
                }

                if (trigger) System.out.println("Shape:     " + shapeScore);
                if (trigger) System.out.println("Equal:     " + equalScore);
                if (trigger) System.out.println("Charge:    " + chargeScore);
                if (trigger) System.out.println("Number:    " + numberScore);
                if (trigger) System.out.println("Intensity: " + intensityScore);
                if (trigger) System.out.println("Score:     " + score);

                scoreMap.put(cand, score);
            }

            // Marks each candidate whose mass was found in at least one other spectrum. This
            // changes the candidate objects themselves, not just the returned map.
            for (IsotopeCandidate pattern : equalScoreMap.keySet()) {
                double score = equalScoreMap.get(pattern);
                if (score > 0) pattern.setEqualPatternsPresent(true);
            }

            scores.add(scoreMap);
            System.out.println("Scoring Schritt beendet");
        }
        System.out.println("scorng durchgang beendet");
        return scores;
    }

    private Map<Double, Integer> constructCandidateMap(Set<IsotopeCandidate> candidates) {
        HashMap<Double, Integer> backs = new HashMap<>();
        for (IsotopeCandidate cand : candidates) {
            List<ModifiableMyxoPeak> peaks = cand.getPattern();
            for (ModifiableMyxoPeak peak : peaks) {
                double mass = peak.getMass();
                if (backs.containsKey(mass)) {
                    int number = backs.get(mass);
                    backs.put(mass, number + 1);
                } else backs.put(mass, 1);
            }
        }
        return backs;
    }

    /**
     * MS1 scoring uses only the minimum shape score, and the other four scorers are not consulted.
     */
    @Override
    public Map<IsotopeCandidate, Double> computeScoresForMS1(MyxoSpectrum<ModifiableMyxoPeak> ms1, List<IsotopeCandidate> spectrumPatterns, double ppm, double focusedMass) {
        return shapeScore.computeMS1Scores(ms1, spectrumPatterns, ppm, focusedMass);
    }

    @Override
    public List<Map<IsotopeCandidate, Double>> computeScoresForMS2(List<MyxoSpectrum<ModifiableMyxoPeak>> spectra, List<List<IsotopeCandidate>> isotopePatterns, double ppm, IsotopeCandidate ms1Pattern) {
        // Every scorer gets identical arguments, and each must return its maps in the same
        // candidate-list order for the index-wise merge to line up.
        List<Map<IsotopeCandidate, Double>> mainScore = shapeScore.computeMS2Scores(spectra, isotopePatterns, ppm, ms1Pattern);
        //list size = number of MS2 Spectra
        List<Map<IsotopeCandidate, Double>> equalScore = countingScore.computeMS2Scores(spectra, isotopePatterns, ppm, ms1Pattern);
        List<Map<IsotopeCandidate, Double>> chargeScore = this.chargeScore.computeMS2Scores(spectra, isotopePatterns, ppm, ms1Pattern);
        List<Map<IsotopeCandidate, Double>> numberScore = this.numberScore.computeMS2Scores(spectra, isotopePatterns, ppm, ms1Pattern);
        List<Map<IsotopeCandidate, Double>> intensityScore = this.intensityScore.computeMS2Scores(spectra, isotopePatterns, ppm, ms1Pattern);

        List<Map<IsotopeCandidate, Double>> scoreMaps = computeCompleteScore(mainScore, equalScore, chargeScore, numberScore, intensityScore);
        return scoreMaps;
    }

    @Override
    public Map<IsotopeCandidate, Double> computeScoresForMS2(MyxoSpectrum<ModifiableMyxoPeak> spectrum, List<IsotopeCandidate> isotopePatterns, double ppm, IsotopeCandidate ms1Pattern) {
        // Always throws; MS2 scoring works only through the list-based overload.
        throw new RuntimeException("operation not supported");
    }

}
