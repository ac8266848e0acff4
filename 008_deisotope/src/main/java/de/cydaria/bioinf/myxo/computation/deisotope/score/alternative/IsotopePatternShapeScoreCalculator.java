/*
 * Scores isotope candidates against the spectrum they came from. For each spectrum, scorePatterns
 * finds the largest candidate size and peak intensity, plus the 90th percentile signal-to-noise
 * and intensity among the spectrum peaks. scorePattern then applies gates for weak intensity, flat
 * shape and a low max/min ratio, and builds a weighted sum. That sum is scaled down for patterns
 * with three or fewer peaks. The MS2 path pairs the i-th spectrum with the i-th candidate list.
 * ppm, focusedMass and ms1Pattern are not read.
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

public class IsotopePatternShapeScoreCalculator implements MS1IsotopeScorer, MS2IsotopeScorer{
    private static final double pubChemDiffThreshold = 0.018590115770877914;
    private static final double pubChemQuotThreshold = 1.103643128452437;

    @Override
    public Map<IsotopeCandidate, Double> computeMS1Scores(MyxoSpectrum<ModifiableMyxoPeak> ms1, List<IsotopeCandidate> spectrumPatterns, double ppm, double focusedMass) {
        return scorePatterns(ms1, spectrumPatterns);
    }

    @Override
    public List<Map<IsotopeCandidate, Double>> computeMS2Scores(List<MyxoSpectrum<ModifiableMyxoPeak>> spectra, List<List<IsotopeCandidate>> isotopePatterns, double ppm, IsotopeCandidate ms1Pattern) {
        ArrayList<Map<IsotopeCandidate, Double>> scoreMaps = new ArrayList<>(isotopePatterns.size());
        for (int i = 0; i < isotopePatterns.size(); ++i){
            // spectra needs at least as many entries as isotopePatterns, or get(i) throws.
            scoreMaps.add(scorePatterns(spectra.get(i), isotopePatterns.get(i)));
        }
        return scoreMaps;
    }

    private Map<IsotopeCandidate, Double> scorePatterns(MyxoSpectrum<ModifiableMyxoPeak> spectrum, List<IsotopeCandidate> patterns){
        // Both maxima span all candidates of the list and serve as denominators for sizeScore and
        // maxIntScore.
        double maxPatternSize = 0d, maxIntensity = 0d;
        for (IsotopeCandidate pattern : patterns){
            if (pattern.size() > maxPatternSize) maxPatternSize = pattern.size();
            for (ModifiableMyxoPeak p : pattern.getPattern()){
                if (p.getAbsoluteIntensity() > maxIntensity) maxIntensity = p.getAbsoluteIntensity();
            }
        }
        List<ModifiableMyxoPeak> peaks = spectrum.getPeaks();
        List<Double> snList = new ArrayList<>(peaks.size());
        List<Double> intList = new ArrayList<>(peaks.size());
        for (ModifiableMyxoPeak p : peaks){
            snList.add(p.getSignalToNoise());
            intList.add(p.getAbsoluteIntensity());
        }
        Collections.sort(snList);
        Collections.sort(intList);
        // After the ascending sort, index (int)(n·0.9) is taken, e.g. 25 peaks give index 22; an
        // empty spectrum makes get throw.
        double snThreshold = snList.get((int)(snList.size() * 0.9d));
        double intThreshold = intList.get((int)(intList.size() * 0.9d));

        HashMap<IsotopeCandidate, Double> scores = new HashMap<>();
        double score;
        for (int i = 0; i < patterns.size(); ++i){
            score = scorePattern(spectrum, patterns.get(i), maxPatternSize, maxIntensity, snThreshold, intThreshold);
            scores.put(patterns.get(i), score);
        }
        return scores;
    }

    private double scorePattern(MyxoSpectrum<ModifiableMyxoPeak> spectrum, IsotopeCandidate pattern, double maxPatternSize, double maxIntensity, double snThreshold, double intThreshold){
        boolean trigger = false;
        // When the first peak's mass equals this exact value, the intermediate values below are
        // printed to standard output.
        if (pattern.getPattern().get(0).getMass() == 552.36853575) trigger = true;
        double localMax = Double.NEGATIVE_INFINITY;
        // localMax stays negative infinity when no spectrum peak lies within 10 of the pattern's
        // mass range.
        double minMass = pattern.getPattern().get(0).getMass() - 10d;
        double maxMass = pattern.getPattern().get(pattern.size() - 1).getMass() + 10d;
        for (ModifiableMyxoPeak p : spectrum.getPeaks()){
            double peakMass = p.getMass();
            double peakInt = p.getAbsoluteIntensity();
            if (peakMass >= minMass && peakMass <= maxMass && peakInt > localMax) localMax = peakInt;
        }

        double patternMaxAbsInt = 0d;
        for (ModifiableMyxoPeak p : pattern.getPattern()){
            if (p.getAbsoluteIntensity() > patternMaxAbsInt) patternMaxAbsInt = p.getAbsoluteIntensity();
        }

        // For example, 3 peaks against a largest pattern of 5 gives 0.6.
        double sizeScore = pattern.size() / maxPatternSize;
        double maxIntScore = patternMaxAbsInt / maxIntensity;
        if (trigger) System.out.println("maxIntScore: " + maxIntScore);

        if (maxIntScore < 0.05) return 0d;

        double patternScore = evaluteIsotopeShape(pattern);
        if (trigger) System.out.println("patternScore: " +patternScore);
        // evaluteIsotopeShape returns only 0 or 1, so this gate rejects just shape 0.
        if (patternScore < 0.1) return 0d;

        double patternMinInt = java.lang.Double.MAX_VALUE;
        for (ModifiableMyxoPeak p : pattern.getPattern()){
            if (p.getAbsoluteIntensity() < patternMinInt) patternMinInt = p.getAbsoluteIntensity();
        }

        double patternMaxInt = java.lang.Double.NEGATIVE_INFINITY;
        for (ModifiableMyxoPeak p : pattern.getPattern()){
            if (p.getAbsoluteIntensity() > patternMaxInt) patternMaxInt = p.getAbsoluteIntensity();
        }

        double minMaxPatternQuot = patternMaxInt / patternMinInt;
        // For example, max 1100 over min 1000 gives 1.1, which is rejected; a minimum of 0 gives
        // Infinity, which passes.
        if (minMaxPatternQuot < 1.2d) return 0d;


        double intQuotientAbsolute = patternMinInt / maxIntensity;
        double intQuotientRelative = patternMinInt / localMax;
        if (trigger) System.out.println("intQuotientAbsolute: " + intQuotientAbsolute);
        if (trigger) System.out.println("intQuotientRelative: " + intQuotientRelative);

        double minSN = java.lang.Double.MAX_VALUE;
        for (ModifiableMyxoPeak p : pattern.getPattern()){
            if (p.getSignalToNoise() < minSN) minSN = p.getSignalToNoise();
        }
        double snIntMinScore;
        // A candidate scores 0 only when both its minimum intensity and its minimum S/N lie below
        // the 90th percentiles and it is under 1% of the local maximum. Otherwise, being under 1%
        // of the global maximum picks 0.15, 0.5 or 0.3, and not being under it picks 0.3, 1 or
        // 0.6, for both low, both high or mixed.
        if (patternMinInt < intThreshold && minSN < snThreshold && intQuotientRelative < 0.01 ) snIntMinScore = 0d;
        else if (intQuotientAbsolute < 0.01) {
            if (patternMinInt < intThreshold && minSN < snThreshold) snIntMinScore = 0.15d;
            else if (!(patternMinInt < intThreshold) && !(minSN < snThreshold)) snIntMinScore = 0.5d;
            else snIntMinScore = 0.3d;
        } else {
            if (patternMinInt < intThreshold && minSN < snThreshold) snIntMinScore = 0.3d;
            else if (!(patternMinInt < intThreshold) && !(minSN < snThreshold)) snIntMinScore = 1d;
            else snIntMinScore = 0.6d;
        }
        if (trigger) System.out.println("snIntMinScore: " +  snIntMinScore);
        if (snIntMinScore == 0d) return 0d;
        // The weights sum to 1. Example: shape 1, maxIntScore 0.5, sizeScore 0.6 and snIntMinScore
        // 1 give 0.05 + 0.2 + 0.18 + 0.25 = 0.68.
        double scoreVal = 0.05d * patternScore + 0.4 * maxIntScore + 0.3 * sizeScore + 0.25 * snIntMinScore;
        if (trigger) System.out.println("scoreVal: " + scoreVal);
        // The example 0.68 becomes 0.612 for three peaks and 0.408 for two; one peak scores 0.
        if (pattern.size() > 3) return scoreVal;
        else if (pattern.size() == 3) return scoreVal * 0.9d;
        else if (pattern.size() == 2) return scoreVal * 0.6d;
        else return 0d;
    }


    /**
     * Both thresholds are read only by evaluteIsotopeShape.
     */
    private double diffThreshold = 0.018490115770877915d;
    private double quotThreshold = 1.103543128452437d;

    private double evaluteIsotopeShape(IsotopeCandidate pattern){
        List<ModifiableMyxoPeak> peaks = pattern.getPattern();
        double diff = 0d;
        double quot = 0d;
        double peakInt1, peakInt2;
        double temp = 0d;
        // Neighbouring peaks are compared, so a single peak leaves diff and quot at 0 and falls
        // below both thresholds.
        for (int i = 0; i < peaks.size() - 1; ++i){
            peakInt1 = peaks.get(i).getAbsoluteIntensity();
            peakInt2 = peaks.get(i + 1).getAbsoluteIntensity();
            temp = Math.abs(peakInt1 - peakInt2);
            diff += temp;
            temp = peakInt1 / peakInt2;
            // Inverting makes each ratio at least 1, so rising and falling steps count alike.
            if (temp < 1d) temp = 1d / temp;
            quot += temp;
        }
        // Failing either sum rejects the shape, e.g. two peaks 1000 and 1050 give quot 1.05, which
        // is below quotThreshold.
        if (diff < diffThreshold || quot < quotThreshold) return 0d;
        else return 1d;
    }

}
