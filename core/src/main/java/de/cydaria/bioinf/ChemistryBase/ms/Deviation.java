package de.cydaria.bioinf.ChemistryBase.ms;

/**
 * Allowed mass error: a relative part in ppm with an absolute floor in Da ("10 ppm or 0.002 Da",
 * whichever is larger at the given m/z).
 */
public class Deviation {
    private final double ppm;
    private final double absolute;

    /**
     * ppm only; the absolute floor is this ppm value at m/z 100.
     */
    public Deviation(double ppm) {
        this(ppm, ppm * 1e-4);
    }

    public Deviation(double ppm, double absolute) {
        this.ppm = ppm;
        this.absolute = absolute;
    }

    /**
     * Signed deviation of a measured mass from its reference, both as ppm and in Da.
     */
    public static Deviation fromMeasurementAndReference(double measuredMz, double referenceMz) {
        final double diff = measuredMz - referenceMz;
        return new Deviation(diff * 1e6 / referenceMz, diff);
    }

    /**
     * The allowed error in Da at the given m/z: max(ppm * mz / 1e6, absolute).
     */
    public double absoluteFor(double mz) {
        return Math.max(ppm * mz * 1e-6, absolute);
    }

    /**
     * True if value lies within the allowed error around center.
     */
    public boolean inErrorWindow(double center, double value) {
        return Math.abs(center - value) <= absoluteFor(center);
    }

    public double getPpm() {
        return ppm;
    }

    public double getAbsolute() {
        return absolute;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Deviation)) return false;
        final Deviation that = (Deviation) o;
        return Double.compare(that.ppm, ppm) == 0 && Double.compare(that.absolute, absolute) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * Double.hashCode(ppm) + Double.hashCode(absolute);
    }

    @Override
    public String toString() {
        return ppm + " ppm (" + absolute + " m/z)";
    }
}
