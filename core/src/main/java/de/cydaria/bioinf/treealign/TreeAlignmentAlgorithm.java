package de.cydaria.bioinf.treealign;

/**
 * An alignment of two trees: computes the best score, then hands the best alignment to a
 * backtrace.
 */
public interface TreeAlignmentAlgorithm<T> {

    /**
     * the score of the best alignment
     */
    double compute();

    /**
     * reports the best alignment (computing it first if needed) to the given backtrace
     */
    void backtrace(AlignmentTreeBacktrace<T> backtrace);
}
