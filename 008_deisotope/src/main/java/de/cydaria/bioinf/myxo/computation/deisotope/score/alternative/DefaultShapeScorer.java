/*
 * Scores a candidate isotope pattern by running ten shape scorers on it and keeping the lowest
 * result, so one failing test caps the whole score. getScore does the combining. The MS1 and MS2
 * entry points only apply getScore to each candidate and ignore the spectra, tolerance and
 * reference arguments.
 */
package de.cydaria.bioinf.myxo.computation.deisotope.score.alternative;

import de.cydaria.bioinf.myxo.computation.deisotope.IsotopeCandidate;
import de.cydaria.bioinf.myxo.computation.deisotope.score.alternative.shape.EvenUnevenSumsShapeScorer;
import de.cydaria.bioinf.myxo.computation.deisotope.score.alternative.shape.MaxAmountShapeScorer;
import de.cydaria.bioinf.myxo.computation.deisotope.score.alternative.shape.MaxGreater1High0PeakShapeScorer;
import de.cydaria.bioinf.myxo.computation.deisotope.score.alternative.shape.MaxPeakEqualFiveShapeScorer;
import de.cydaria.bioinf.myxo.computation.deisotope.score.alternative.shape.MaxPeakEqualOnePeakZeroGE023ShapeScorer;
import de.cydaria.bioinf.myxo.computation.deisotope.score.alternative.shape.MaxPeakEqualOnePeakZeroLE023ShapeScorer;
import de.cydaria.bioinf.myxo.computation.deisotope.score.alternative.shape.MaxPeakEqualZeroShapeScorer;
import de.cydaria.bioinf.myxo.computation.deisotope.score.alternative.shape.MaxPositionShapeScorer;
import de.cydaria.bioinf.myxo.computation.deisotope.score.alternative.shape.MinMaxShapeScorer;
import de.cydaria.bioinf.myxo.computation.deisotope.score.alternative.shape.SecondThirdPositionSumShapeScorer;
import de.cydaria.bioinf.myxo.computation.deisotope.score.alternative.shape.ShapeScorer;
import de.cydaria.bioinf.myxo.structure.ModifiableMyxoPeak;
import de.cydaria.bioinf.myxo.structure.MyxoSpectrum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @see ShapeScorer
 * Dieser simple Mechanismus verbindet eine Menge von ShapeScorers, um
 * einen Score für einen Peakcluster herauszufinden, der die Möglichkeit des
 * Auftretens im Spektrum abschätzt. Siehe hierzu auch spezielle Javadocs der
 * ShapeScorers.
 * Momenten 10 Shape Scorers angebunden.
 */
public class DefaultShapeScorer implements MS1IsotopeScorer, MS2IsotopeScorer {

    /**
     * The constructor fills all ten slots; a null slot would throw in getScore. The order of the
     * slots does not change the minimum.
     */
    private ShapeScorer[] scorers = new ShapeScorer[10];

    public DefaultShapeScorer() {
        scorers[0] = new EvenUnevenSumsShapeScorer();
        scorers[1] = new MaxAmountShapeScorer();
        scorers[2] = new MinMaxShapeScorer();
        scorers[3] = new MaxPositionShapeScorer();
        scorers[4] = new SecondThirdPositionSumShapeScorer();
        scorers[5] = new MaxGreater1High0PeakShapeScorer();
        scorers[6] = new MaxPeakEqualZeroShapeScorer();
        scorers[7] = new MaxPeakEqualOnePeakZeroGE023ShapeScorer();
        scorers[8] = new MaxPeakEqualOnePeakZeroLE023ShapeScorer();
        scorers[9] = new MaxPeakEqualFiveShapeScorer();
    }

    /**
     * Starts at positive infinity and keeps the smallest scorer result. Example: results 1.0, 0.7
     * and 0.9 give 0.7. Any scorer returning 0 makes the result 0, which
     * AlternativeScoreCalculator treats as rejection.
     */
    public double getScore(IsotopeCandidate cand) {
        boolean trigger = false;
        double score = Double.POSITIVE_INFINITY;

        if (trigger) {
            System.out.println("Neuer Shape Score: ");
            for (ModifiableMyxoPeak p : cand.getPattern())
                System.out.println(p.getMass() + " " + p.getAbsoluteIntensity());
        }

        // Scorers run in array order, but only the minimum is kept, so reordering them changes
        // nothing but the sequence of debug output.
        for (ShapeScorer scorer : scorers) {
            double temp = scorer.scoreIsotopePattern(cand);
            if (trigger) System.out.print(temp + " ");
            if (temp < score) score = temp;
        }
        if (trigger) System.out.println();
        return score;
    }

    /**
     * Produces one map per candidate list in list order, so index i of the result matches index i
     * of isotopePatterns; spectra, ppm and ms1Pattern are not read.
     */
    @Override
    public List<Map<IsotopeCandidate, Double>> computeMS2Scores(List<MyxoSpectrum<ModifiableMyxoPeak>> spectra, List<List<IsotopeCandidate>> isotopePatterns, double ppm, IsotopeCandidate ms1Pattern) {
        List<Map<IsotopeCandidate, Double>> backs = new ArrayList<>();
        for (List<IsotopeCandidate> cands : isotopePatterns) {
            HashMap<IsotopeCandidate, Double> scores = new HashMap<>();
            for (IsotopeCandidate cand : cands) {
                double score = getScore(cand);
                scores.put(cand, score);
            }
            backs.add(scores);
        }
        return backs;
    }

    /**
     * Scores each candidate independently; ms1, ppm and focusedMass are not read.
     */
    @Override
    public Map<IsotopeCandidate, Double> computeMS1Scores(MyxoSpectrum<ModifiableMyxoPeak> ms1, List<IsotopeCandidate> spectrumPatterns, double ppm, double focusedMass) {
        HashMap<IsotopeCandidate, Double> scores = new HashMap<>();
        for (IsotopeCandidate cand : spectrumPatterns) {
            double score = getScore(cand);
            scores.put(cand, score);
        }
        return scores;
    }

}
