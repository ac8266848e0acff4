package de.cydaria.bioinf.ChemistryBase.algorithm;

import com.google.common.base.Equivalence;
import com.google.common.base.Predicate;
import com.google.common.collect.Range;

import java.util.ArrayList;
import java.util.List;

/**
 * Ranks of the correct hit over a set of queries. A hit's rank is a range of positions: candidates
 * with the same score as the hit are ties. {@code withinTop(k)} is the share of queries whose hit
 * is at a rank of at most k, ties counted pro rata. Ranks taken from candidate lists are 0-based
 * positions; ranks above the maximal rank are cut to it.
 */
public class Ranking {

    private final int maxRank;
    private final int[] minRanks, maxRanks, numberOfCandidates;

    private Ranking(int maxRank, int[] minRanks, int[] maxRanks, int[] numberOfCandidates) {
        this.maxRank = maxRank;
        this.minRanks = minRanks;
        this.maxRanks = maxRanks;
        this.numberOfCandidates = numberOfCandidates;
    }

    public static Builder build(int maxRank) {
        return new Builder(maxRank);
    }

    /**
     * number of queries
     */
    public int size() {
        return minRanks.length;
    }

    public int getMaxRank() {
        return maxRank;
    }

    /**
     * share of queries whose hit has a rank of at most k
     */
    public double withinTop(int k) {
        if (minRanks.length == 0) return 0d;
        double sum = 0d;
        for (int i = 0; i < minRanks.length; ++i) {
            final int lo = minRanks[i], hi = maxRanks[i];
            if (hi <= k) sum += 1d;
            else if (lo <= k) sum += (k - lo + 1d) / (hi - lo + 1d);
        }
        return sum / minRanks.length;
    }

    /**
     * the share within the top k a random ordering of the candidates would give
     */
    public double withinTopByRandom(int k) {
        if (minRanks.length == 0) return 0d;
        double sum = 0d;
        for (int n : numberOfCandidates) sum += n <= 0 ? 0d : Math.min(1d, (k + 1d) / n);
        return sum / minRanks.length;
    }

    public static class Builder {
        private final int maxRank;
        private final List<int[]> ranks = new ArrayList<>();

        private Builder(int maxRank) {
            this.maxRank = maxRank;
        }

        /**
         * adds a query whose hit is tied between minRank and maxRank among numberOfCandidates
         */
        public Builder update(int minRank, int maxRank, int numberOfCandidates) {
            ranks.add(new int[]{Math.min(minRank, this.maxRank), Math.min(maxRank, this.maxRank), numberOfCandidates});
            return this;
        }

        /**
         * adds a query with its candidate list (sorted by descending score) and the test for the
         * correct hit; a list without hit counts as maximal rank
         */
        public <T> Builder update(List<Scored<T>> candidates, Predicate<T> isCorrect) {
            final Range<Integer> r = getRankFor(candidates, isCorrect);
            if (r == null) return update(maxRank, maxRank, candidates.size());
            return update(r.lowerEndpoint(), r.upperEndpoint(), candidates.size());
        }

        public <T> Builder update(List<Scored<T>> candidates, T correct, Equivalence<T> equivalence) {
            return update(candidates, (Predicate<T>) c -> equivalence.equivalent(c, correct));
        }

        /**
         * the 0-based positions shared by the first correct hit and all candidates with its score,
         * or null if no candidate is correct
         */
        public <T> Range<Integer> getRankFor(List<Scored<T>> candidates, Predicate<T> isCorrect) {
            for (int i = 0; i < candidates.size(); ++i) {
                if (isCorrect.apply(candidates.get(i).getCandidate())) {
                    final double score = candidates.get(i).getScore();
                    int lo = i, hi = i;
                    while (lo > 0 && candidates.get(lo - 1).getScore() == score) --lo;
                    while (hi + 1 < candidates.size() && candidates.get(hi + 1).getScore() == score) ++hi;
                    return Range.closed(lo, hi);
                }
            }
            return null;
        }

        public Ranking done() {
            final int[] lo = new int[ranks.size()], hi = new int[ranks.size()], n = new int[ranks.size()];
            for (int i = 0; i < ranks.size(); ++i) {
                lo[i] = ranks.get(i)[0];
                hi[i] = ranks.get(i)[1];
                n[i] = ranks.get(i)[2];
            }
            return new Ranking(maxRank, lo, hi, n);
        }
    }
}
