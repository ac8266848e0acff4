/*
 * Immutable pair of m/z and intensity compared by value. equals requires the same runtime class
 * and compares both values with Double.compare, matching hashCode, so NaN equals NaN and 0.0
 * differs from -0.0.
 */
package de.cydaria.bioinf.ChemistryBase.ms;

/**
 * A peak of a spectrum: its m/z and its intensity. Immutable.
 */
public class Peak {
    protected final double mass;
    protected final double intensity;

    public Peak(double mass, double intensity) {
        this.mass = mass;
        this.intensity = intensity;
    }

    public Peak(Peak p) {
        this(p.getMass(), p.getIntensity());
    }

    public double getMass() {
        return mass;
    }

    public double getIntensity() {
        return intensity;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because of the class check, a Peak never equals a subclass instance, even when both
        // values are the same.
        if (o == null || getClass() != o.getClass()) return false;
        final Peak peak = (Peak) o;
        return Double.compare(peak.mass, mass) == 0 && Double.compare(peak.intensity, intensity) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Double.hashCode(mass) + Double.hashCode(intensity);
    }

    @Override
    public String toString() {
        // Prints the mass and intensity separated by a space, for example "100.5 20.0".
        return mass + " " + intensity;
    }
}
