package de.cydaria.bioinf.ChemistryBase.ms.ft;

/**
 * Tree annotation: how many formula candidates of the same experiment were not computed, and the
 * lowest score among the ones that were (an upper bound for the others).
 */
public class UnconsideredCandidatesUpperBound {
    private final int numberOfUnconsideredCandidates;
    private final double lowestConsideredCandidateScore;

    public UnconsideredCandidatesUpperBound(int numberOfUnconsideredCandidates, double lowestConsideredCandidateScore) {
        this.numberOfUnconsideredCandidates = numberOfUnconsideredCandidates;
        this.lowestConsideredCandidateScore = lowestConsideredCandidateScore;
    }

    public int getNumberOfUnconsideredCandidates() {
        return numberOfUnconsideredCandidates;
    }

    public double getLowestConsideredCandidateScore() {
        return lowestConsideredCandidateScore;
    }
}
