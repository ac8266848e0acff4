package de.cydaria.bioinf.myxo.structure;

import java.util.ArrayList;
import java.util.List;

/**
 * A centroided peak of a peak list. Its mass, charge and isotope pattern are set once the peak
 * is deisotoped. Equality is by identity, because the finders look peaks up with List.contains.
 */
public class ModifiableMyxoPeak
{
    private double mass;
    private final double absoluteIntensity;
    private final double signalToNoise;
    private final double resolution;
    private int charge = 1;
    private List<IsotopePeak> isotopePattern = new ArrayList<>();

    /**
     * @param resolution m/z divided by the peak width, e.g. 500 at width 0.05 gives 10000
     */
    public ModifiableMyxoPeak(double mass, double absoluteIntensity, double signalToNoise, double resolution)
    {
        this.mass = mass;
        this.absoluteIntensity = absoluteIntensity;
        this.signalToNoise = signalToNoise;
        this.resolution = resolution;
    }

    public double getMass() {
        return mass;
    }

    public void setMass(double mass) {
        this.mass = mass;
    }

    public double getAbsoluteIntensity() {
        return absoluteIntensity;
    }

    public double getSignalToNoise() {
        return signalToNoise;
    }

    public double getResolution() {
        return resolution;
    }

    public int getCharge() {
        return charge;
    }

    public void setCharge(int charge) {
        this.charge = charge;
    }

    /**
     * The further peaks of this peak's pattern, in ascending mass; empty until deisotoped.
     */
    public Iterable<IsotopePeak> getIsotopePattern() {
        return isotopePattern;
    }

    public void setIsotopePattern(List<IsotopePeak> isotopePattern) {
        this.isotopePattern = isotopePattern;
    }
}
