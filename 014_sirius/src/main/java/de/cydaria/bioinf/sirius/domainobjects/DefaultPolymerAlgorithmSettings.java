/*
 * Holds the ten parameters of a polymer analysis as plain fields. These are two decomposition
 * alphabets, each with its per-character bounds (one for monomers, one for endgroups), the
 * decomposition blow-up, and five numbers for the ion series search. Values come in through the
 * full constructor or the setters and are returned unchanged; nothing is checked or derived. The
 * polymer exporters look up every character of an alphabet in the matching bounds, so an alphabet
 * and its bounds belong together. For cloning, getClonePrototype supplies an empty instance and
 * cloneCollections has nothing to copy, as no field is a collection.
 */
package de.cydaria.bioinf.sirius.domainobjects;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.cydaria.bioinf.sirius.utils.UnableToCloneException;

/**
 * Settings of the polymer analysis: the decomposition alphabets (with the bounds per element) of
 * the monomers and of the endgroups, the decomposition blow-up (1/precision), and the parameters
 * of the ion series search (shift overrun margin, minimal shift portion, peak shift tolerance in
 * Da, threshold for unassigned peaks, minimal peak shift).
 */
@XStreamAlias("DefaultPolymerAlgorithmSettings")
public class DefaultPolymerAlgorithmSettings extends AbstractDomainObject implements PolymerAlgorithmSettings {

    /**
     * Monomer alphabet; each character name in it is looked up in boundaries when exporting.
     */
    private DecompositionAlphabet alphabet;
    private DecompositionAlphabetBoundaries boundaries;
    /**
     * Endgroup alphabet; may be null, in which case the polymer exporters skip it and never read
     * endgroupBoundaries.
     */
    private DecompositionAlphabet endgroupAlphabet;
    private DecompositionAlphabetBoundaries endgroupBoundaries;
    /**
     * Blow-up as 1/precision, e.g. a precision of 0.001 gives 1000; the exporters print it as is.
     */
    private double decompositionBlowup;
    private double shiftOverrunMargin;
    private double minimalShiftPortion;
    /**
     * In Da, the unit the exporters print next to it.
     */
    private double peakShiftTolerance;
    private double unassignedPeakThreshold;
    private double minimalPeakShift;

    /**
     * Stores every argument as given, nulls included; bounds are not checked against their
     * alphabet.
     */
    public DefaultPolymerAlgorithmSettings(DecompositionAlphabet alphabet, DecompositionAlphabetBoundaries boundaries, DecompositionAlphabet endgroupAlphabet, DecompositionAlphabetBoundaries endgroupBoundaries, double decompositionBlowup, double shiftOverrunMargin, double minimalShiftPortion, double peakShiftTolerance, double unassignedPeakThreshold, double minimalPeakShift) {
        this.alphabet = alphabet;
        this.boundaries = boundaries;
        this.endgroupAlphabet = endgroupAlphabet;
        this.endgroupBoundaries = endgroupBoundaries;
        this.decompositionBlowup = decompositionBlowup;
        this.shiftOverrunMargin = shiftOverrunMargin;
        this.minimalShiftPortion = minimalShiftPortion;
        this.peakShiftTolerance = peakShiftTolerance;
        this.unassignedPeakThreshold = unassignedPeakThreshold;
        this.minimalPeakShift = minimalPeakShift;
    }

    /**
     * Empty instance for getClonePrototype; private, so other classes must go through the full
     * constructor.
     */
    private DefaultPolymerAlgorithmSettings() {
    }

    public DecompositionAlphabet getAlphabet() {
        return alphabet;
    }

    public void setAlphabet(DecompositionAlphabet alphabet) {
        this.alphabet = alphabet;
    }

    public DecompositionAlphabetBoundaries getBoundaries() {
        return boundaries;
    }

    public void setBoundaries(DecompositionAlphabetBoundaries boundaries) {
        this.boundaries = boundaries;
    }

    public DecompositionAlphabet getEndgroupAlphabet() {
        return endgroupAlphabet;
    }

    public void setEndgroupAlphabet(DecompositionAlphabet endgroupAlphabet) {
        this.endgroupAlphabet = endgroupAlphabet;
    }

    public DecompositionAlphabetBoundaries getEndgroupBoundaries() {
        return endgroupBoundaries;
    }

    public void setEndgroupBoundaries(DecompositionAlphabetBoundaries endgroupBoundaries) {
        this.endgroupBoundaries = endgroupBoundaries;
    }

    public double getDecompositionBlowup() {
        return decompositionBlowup;
    }

    public void setDecompositionBlowup(double decompositionBlowup) {
        this.decompositionBlowup = decompositionBlowup;
    }

    public double getShiftOverrunMargin() {
        return shiftOverrunMargin;
    }

    public void setShiftOverrunMargin(double shiftOverrunMargin) {
        this.shiftOverrunMargin = shiftOverrunMargin;
    }

    public double getMinimalShiftPortion() {
        return minimalShiftPortion;
    }

    public void setMinimalShiftPortion(double minimalShiftPortion) {
        this.minimalShiftPortion = minimalShiftPortion;
    }

    public double getPeakShiftTolerance() {
        return peakShiftTolerance;
    }

    public void setPeakShiftTolerance(double peakShiftTolerance) {
        this.peakShiftTolerance = peakShiftTolerance;
    }

    public double getUnassignedPeakThreshold() {
        return unassignedPeakThreshold;
    }

    public void setUnassignedPeakThreshold(double unassignedPeakThreshold) {
        this.unassignedPeakThreshold = unassignedPeakThreshold;
    }

    public double getMinimalPeakShift() {
        return minimalPeakShift;
    }

    public void setMinimalPeakShift(double minimalPeakShift) {
        this.minimalPeakShift = minimalPeakShift;
    }

    /**
     * No field here is a collection, so there is nothing to copy.
     */
    protected void cloneCollections(Object clonePrototype) throws UnableToCloneException {
    }

    /**
     * A fresh empty instance of this class is the starting point of each clone.
     */
    protected Object getClonePrototype() {
        return new DefaultPolymerAlgorithmSettings();
    }
}
