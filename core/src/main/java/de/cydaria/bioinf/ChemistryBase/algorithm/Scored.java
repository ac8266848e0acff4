/*
 * Pairs a candidate with a double score and orders such pairs by score, either in the natural
 * ascending order or through the two comparators.
 */
package de.cydaria.bioinf.ChemistryBase.algorithm;

import java.util.Comparator;

/**
 * A candidate with a score.
 */
public class Scored<T> implements Comparable<Scored<T>> {

    private final T candidate;
    private final double score;

    public Scored(T candidate, double score) {
        this.candidate = candidate;
        this.score = score;
    }

    public T getCandidate() {
        return candidate;
    }

    public double getScore() {
        return score;
    }

    /**
     * orders by descending score
     */
    public static <T> Comparator<Scored<T>> desc() {
        // The arguments are swapped against asc, so higher scores come first. Double.compare ranks
        // NaN above every number, so desc puts NaN first and asc puts it last.
        return (a, b) -> Double.compare(b.score, a.score);
    }

    /**
     * orders by ascending score
     */
    public static <T> Comparator<Scored<T>> asc() {
        return (a, b) -> Double.compare(a.score, b.score);
    }

    @Override
    public int compareTo(Scored<T> o) {
        // The natural order is ascending, like asc; the candidate lists that Ranking reads must be
        // in descending order, which needs desc().
        return Double.compare(score, o.score);
    }

    @Override
    public String toString() {
        return candidate + " (" + score + ")";
    }
}
