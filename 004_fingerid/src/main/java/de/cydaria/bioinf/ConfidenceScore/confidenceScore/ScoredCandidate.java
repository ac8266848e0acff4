/*
 * Pairs a candidate compound with its score against a prediction. The comparator sorts in
 * descending order, so after sorting the top hit is at index 0, which Ranking relies on.
 */
package de.cydaria.bioinf.ConfidenceScore.confidenceScore;

import de.cydaria.bioinf.ChemistryBase.chem.CompoundWithAbstractFP;
import de.cydaria.bioinf.ChemistryBase.fp.Fingerprint;

import java.util.Comparator;

/**
 * A candidate structure with its score against a predicted fingerprint.
 */
public class ScoredCandidate {

    private final CompoundWithAbstractFP<Fingerprint> candidate;
    private final double score;

    public ScoredCandidate(CompoundWithAbstractFP<Fingerprint> candidate, double score) {
        this.candidate = candidate;
        this.score = score;
    }

    public CompoundWithAbstractFP<Fingerprint> getCandidate() {
        return candidate;
    }

    public double getScore() {
        return score;
    }

    /**
     * the best (highest) score first
     */
    public static class MaxBestComparator implements Comparator<ScoredCandidate> {
        @Override
        public int compare(ScoredCandidate a, ScoredCandidate b) {
            // Swapping the arguments gives descending order. Double.compare ranks NaN above every
            // number, so NaN scores sort first.
            return Double.compare(b.score, a.score);
        }
    }
}
