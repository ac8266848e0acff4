/*
 * Holds a collision energy as a min/max pair. It is parsed from text with one regular expression
 * and printed back as "a eV" or "a-b eV". A single value is stored with min equal to max, and the
 * shared NONE pair (-1, -1) marks an unknown energy. Because toString compares by value, the input
 * "-1" also prints as "none".
 */
package de.cydaria.bioinf.ChemistryBase.ms;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Collision energy (eV) of a fragmentation spectrum, a single value or a ramp from min to max.
 * Written as "35 eV" or "20-40 eV"; {@link #none()} is an unknown energy.
 */
public class CollisionEnergy {
    private static final CollisionEnergy NONE = new CollisionEnergy(-1, -1);
    /**
     * Group 1 is the first number, which may be negative. Group 2 is an optional second number
     * after "-" or "to". The unit may be "eV" or "ev" only, so "35 EV" does not match.
     */
    private static final Pattern PATTERN = Pattern.compile("^\\s*(-?\\d+(?:\\.\\d*)?)\\s*(?:(?:-|to)\\s*(\\d+(?:\\.\\d*)?))?\\s*(?:eV|ev)?\\s*$");

    private final double minEnergy, maxEnergy;

    public CollisionEnergy(double minEnergy, double maxEnergy) {
        this.minEnergy = minEnergy;
        this.maxEnergy = maxEnergy;
    }

    public static CollisionEnergy none() {
        return NONE;
    }

    /**
     * Reads "35", "35 eV", "20-40 eV" or "20 to 40"; anything else is {@link #none()}.
     */
    public static CollisionEnergy fromString(String value) {
        if (value == null) return NONE;
        final Matcher m = PATTERN.matcher(value);
        // Text that does not match, such as "high", gives the shared NONE instance instead of an
        // exception.
        if (!m.matches()) return NONE;
        final double min = Double.parseDouble(m.group(1));
        // A single value fills both bounds, so "35 eV" becomes (35, 35), while "20 to 40" becomes
        // (20, 40).
        final double max = m.group(2) == null ? min : Double.parseDouble(m.group(2));
        return new CollisionEnergy(min, max);
    }

    public double getMinEnergy() {
        return minEnergy;
    }

    public double getMaxEnergy() {
        return maxEnergy;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CollisionEnergy)) return false;
        final CollisionEnergy that = (CollisionEnergy) o;
        // Double.compare makes NaN equal to NaN and keeps 0.0 apart from -0.0, which agrees with
        // Double.hashCode.
        return Double.compare(that.minEnergy, minEnergy) == 0 && Double.compare(that.maxEnergy, maxEnergy) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Double.hashCode(minEnergy) + Double.hashCode(maxEnergy);
    }

    @Override
    public String toString() {
        if (this.equals(NONE)) return "none";
        if (minEnergy == maxEnergy) return format(minEnergy) + " eV";
        return format(minEnergy) + "-" + format(maxEnergy) + " eV";
    }

    private static String format(double v) {
        // Whole numbers print without a fraction, so 35.0 gives "35". Others print through %s with
        // the US locale, so 20.5 gives "20.5".
        return v == Math.rint(v) ? String.valueOf((long) v) : String.format(Locale.US, "%s", v);
    }
}
