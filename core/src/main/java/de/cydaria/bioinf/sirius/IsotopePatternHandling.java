package de.cydaria.bioinf.sirius;

/**
 * How the isotope pattern of the precursor in MS1 takes part in the identification: not at all,
 * as a score added to the tree score, or (both) also as a filter that leaves out candidates whose
 * pattern fits far worse than the best one.
 */
public enum IsotopePatternHandling {
    omit, score, both;

    public boolean isScoring() {
        return this != omit;
    }

    public boolean isFiltering() {
        return this == both;
    }
}
