package de.cydaria.bioinf.myxo.computation.deisotope;

import de.cydaria.bioinf.myxo.structure.ModifiableMyxoPeak;

import java.util.ArrayList;
import java.util.List;

/**
 * A possible isotope pattern: its peaks in ascending mass, the first being the monoisotopic
 * peak, and its charge (-1 while unknown). Equality is by identity, because candidates are map
 * keys while their pattern is replaced.
 */
public class IsotopeCandidate
{
    private List<ModifiableMyxoPeak> pattern = new ArrayList<>();
    private int charge = -1;
    private boolean equalPatternsPresent;

    public List<ModifiableMyxoPeak> getPattern() {
        return pattern;
    }

    public void setPattern(List<ModifiableMyxoPeak> pattern) {
        this.pattern = pattern;
    }

    public int getCharge() {
        return charge;
    }

    public void setCharge(int charge) {
        this.charge = charge;
    }

    public int size() {
        return pattern.size();
    }

    public double getMonoisotopicMass() {
        return pattern.get(0).getMass();
    }

    public double getMaximalAbsoluteIntensity() {
        double max = Double.NEGATIVE_INFINITY;
        for (ModifiableMyxoPeak p : pattern) max = Math.max(max, p.getAbsoluteIntensity());
        return max;
    }

    public double getMinimalAbsoluteIntensity() {
        double min = Double.POSITIVE_INFINITY;
        for (ModifiableMyxoPeak p : pattern) min = Math.min(min, p.getAbsoluteIntensity());
        return min;
    }

    /**
     * Whether the pattern was also found in another spectrum of the same precursor.
     */
    public boolean isEqualPatternsPresent() {
        return equalPatternsPresent;
    }

    public void setEqualPatternsPresent(boolean equalPatternsPresent) {
        this.equalPatternsPresent = equalPatternsPresent;
    }
}
