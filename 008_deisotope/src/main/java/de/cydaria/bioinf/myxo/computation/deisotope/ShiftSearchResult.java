/*
 * Mutable holder that pairs a double shift with a parent IsotopeCandidate; both fields are set by
 * the constructor and can be replaced through the setters.
 */
package de.cydaria.bioinf.myxo.computation.deisotope;

public class ShiftSearchResult
{
    private double shift;
    private IsotopeCandidate parentPattern;

    public ShiftSearchResult(double shift, IsotopeCandidate parentPattern)
    {
        this.shift = shift;
        this.parentPattern = parentPattern;
    }

    public double getShift() {
        return shift;
    }

    public void setShift(double shift) {
        this.shift = shift;
    }

    public IsotopeCandidate getParentPattern() {
        return parentPattern;
    }

    public void setParentPattern(IsotopeCandidate parentPattern) {
        this.parentPattern = parentPattern;
    }
}
