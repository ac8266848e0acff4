/*
 * Scores isotope candidates for MS1 and MS2 spectra. MS2 scoring gives every candidate 0. MS1
 * scoring first takes the highest candidate intensity inside a ±5 mass window around focusedMass.
 * It then scores each candidate as the product of a Gaussian mass-distance factor, an intensity
 * ratio and a low-intensity penalty, and gives 0 when the candidate's max/min intensity ratio is
 * too flat. All helpers are static and share no state.
 */
package de.cydaria.bioinf.myxo.computation.deisotope.score.alternative;

import de.cydaria.bioinf.myxo.computation.deisotope.IsotopeCandidate;
import de.cydaria.bioinf.myxo.structure.ModifiableMyxoPeak;
import de.cydaria.bioinf.myxo.structure.MyxoSpectrum;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IsotopePatternPropertiesScoreCalculator implements MS1IsotopeScorer, MS2IsotopeScorer{

    @Override
    public List<Map<IsotopeCandidate, Double>> computeMS2Scores(List<MyxoSpectrum<ModifiableMyxoPeak>> spectra, List<List<IsotopeCandidate>> isotopePatterns, double ppm, IsotopeCandidate ms1Pattern) {
        // One map is built per inner list, in the same order, with each candidate mapped to 0;
        // spectra, ppm and ms1Pattern are not read, and a candidate listed twice ends up as one
        // key.
        ArrayList<Map<IsotopeCandidate, Double>> backs = new ArrayList<>();
        Map<IsotopeCandidate, Double> scoreMap = null;
        for(List<IsotopeCandidate> patterns : isotopePatterns){
            scoreMap = new HashMap<>();
            for(IsotopeCandidate pattern : patterns){
                scoreMap.put(pattern, 0d);
            }
            backs.add(scoreMap);
        }
        return backs;
    }

    @Override
    public Map<IsotopeCandidate, Double> computeMS1Scores(MyxoSpectrum<ModifiableMyxoPeak> ms1, List<IsotopeCandidate> spectrumPatterns, double ppm, double focusedMass) {
        // The window is clamped at zero, so focusedMass 3 gives the window 0 to 8.
        double minMass = Math.max(0d, focusedMass - 5d);
        double maxMass = focusedMass + 5d;
        List<IsotopeCandidate> candList = new ArrayList<>(10);
        for (IsotopeCandidate cand : spectrumPatterns){
            if (cand.getMonoisotopicMass() >= minMass && cand.getMonoisotopicMass() <= maxMass) candList.add(cand);
        }
        // maxInt comes only from candidates inside the window, yet every candidate is scored, so
        // an outside candidate can get candIntScore above 1. An empty window takes maxInt from
        // all candidates instead.
        double maxInt = 0d;
        for (IsotopeCandidate cand : candList.isEmpty() ? spectrumPatterns : candList){
            if (cand.getMaximalAbsoluteIntensity() > maxInt) maxInt = cand.getMaximalAbsoluteIntensity();
        }
        double massDiffScore, candIntScore, minMaxScore,minScore;
        Map<IsotopeCandidate, Double> ms1Scores = new HashMap<>();
        // Every candidate gets an entry, including those outside the window; ppm is not read here.
        for (IsotopeCandidate cand : spectrumPatterns){
            massDiffScore = getMassDifferenceScore(cand, focusedMass);
            candIntScore = evalIsotopeIntensity(cand.getMaximalAbsoluteIntensity(), maxInt);
            minMaxScore = evalMinMaxQuotient(cand);
            minScore = evalMinIntensitys(cand, ms1);
            // evalMinMaxQuotient returns only 0 or 1, so it acts as a gate and is not part of the
            // product.
            if (minMaxScore == 0d) {
                ms1Scores.put(cand, 0d);
                continue;
            }
            // Example: mass difference 0 gives 1, minScore 1, and intensity 2500 against maxInt
            // 5000 gives 0.5, so the score is 0.5.
            ms1Scores.put(cand, massDiffScore * minScore * candIntScore);
        }
        return ms1Scores;
    }

    //TODO sinvolle ms1 pattern auswahl implementieren!
    public static double evalMS1Pattern(IsotopeCandidate cand, double focusedMass){
        return -1;
    }

    private static double evalIsotopeIntensity(double maxCandIntensity, double maxIntensity){
        // A maxIntensity of 0 makes this division give Infinity or NaN.
        return maxCandIntensity / maxIntensity;
    }


    private static double evalMinMaxQuotient(IsotopeCandidate cand){
        double minVal = cand.getMinimalAbsoluteIntensity();
        double maxVal = cand.getMaximalAbsoluteIntensity();
        // The pattern is rejected when its largest peak is at most 10% above its smallest, e.g.
        // 1050/1000 = 1.05 gives 0 and 1200/1000 gives 1; a minimum of 0 makes the quotient
        // Infinity, which passes.
        if (maxVal / minVal <= 1.1) return 0d;
        else return 1d;
    }

    /**
     * Only the first three peaks are checked, and with fewer peaks maxInt stands in for a missing
     * one so it cannot lower the minimum. Threshold is 1% of the pattern maximum, e.g. 5000 gives
     * 50.
     */
    private static double evalMinIntensitys(IsotopeCandidate cand, MyxoSpectrum<ModifiableMyxoPeak> spectrum){
        // The pattern must hold at least one peak, or get(0) throws.
        List<ModifiableMyxoPeak> peaks = cand.getPattern();
        double maxInt = cand.getMaximalAbsoluteIntensity();
        double threshold = maxInt / 100;
        double pos0AbsInt = peaks.get(0).getAbsoluteIntensity();
        double pos1AbsInt = peaks.size() > 1 ? peaks.get(1).getAbsoluteIntensity() : maxInt;
        double pos2AbsInt = peaks.size() > 2 ? peaks.get(2).getAbsoluteIntensity() : maxInt;
        double minAbsInt = Math.min(pos0AbsInt, Math.min(pos1AbsInt, pos2AbsInt));
        if (minAbsInt < threshold){
            // The comparison window spans the pattern's first to last peak mass, widened by 5 on
            // each side.
            double minMass = Math.max(0d, peaks.get(0).getMass() - 5d);
            double maxMass = peaks.get(peaks.size()-1).getMass() + 5d;
            List<Double> intList = new ArrayList<>(10);
            for (ModifiableMyxoPeak p : spectrum.getPeaks()){
                if (p.getMass() >= minMass && p.getMass() <= maxMass) intList.add(p.getAbsoluteIntensity());
            }
            Collections.sort(intList);
            // Holds the median intensity in the window, the middle value after the ascending sort.
            double median = intList.get(intList.size()/2);

            // With more window peaks than pattern peaks the score is 0.1 below the median and 0.05
            // otherwise, e.g. minAbsInt 30 against median 20 gives 0.05. Without more peaks it is
            // 0.25.
            if (intList.size() > peaks.size()){
                if (minAbsInt < median) return 0.1d;
                else return 0.05d;
            } else {
                return 0.25d;
            }
        }
        return 1d;
    }

    private static double normalDistribution(double x, double mean, double sigma){
        // The constant 1/sqrt(2π) cancels in the callers' ratios, so they get exp(-dif²/(2σ²)),
        // which is 1 at dif 0.
        return 1 / Math.sqrt(2*Math.PI) * Math.exp(-((x - mean) * (x - mean)) / (2 * sigma * sigma));
    }

    private static double getMassDifferenceScore(IsotopeCandidate cand, double focusedMass){
        double mass = cand.getMonoisotopicMass();
        double dif = Math.abs(mass - focusedMass);
        // With sigma 2, a difference of 2 gives exp(-0.5), about 0.61, and a difference of 4 gives
        // about 0.14.
        return normalDistribution(dif, 0d, 2d) / normalDistribution(0d, 0d, 2d);
    }

    private static double getMassDifferenceScore(double mass, double focusedMass){
        double dif = Math.abs(mass - focusedMass);
        // With sigma 1.5 a difference of 1.5 gives about 0.61; only main calls this overload.
        return normalDistribution(dif, 0d, 1.5d) / normalDistribution(0d, 0d, 1.5d);
    }



    public static void main(String[] args){
        // Prints the sigma 1.5 score for differences 0 to 4.75 in steps of 0.25.
        for (double i = 0; i < 5; i = i + 0.25){
            System.out.println("Score fuer " + i + ": " + getMassDifferenceScore(i, 0d));
        }
    }
}
