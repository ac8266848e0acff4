package de.cydaria.bioinf.ChemistryBase.ms;

/**
 * How a spectrum is normalised: intensities summing to a value, or the largest one set to a value.
 */
public class Normalization {
    public enum Mode {SUM, MAX}

    private final Mode mode;
    private final double base;

    public Normalization(Mode mode, double base) {
        this.mode = mode;
        this.base = base;
    }

    public static Normalization Sum(double base) {
        return new Normalization(Mode.SUM, base);
    }

    public static Normalization Max(double base) {
        return new Normalization(Mode.MAX, base);
    }

    public Mode getMode() {
        return mode;
    }

    public double getBase() {
        return base;
    }
}
