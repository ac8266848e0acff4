package de.cydaria.bioinf.myxo.structure;

/**
 * A further peak of a peak's isotope pattern (M+1, M+2, ...). Its mass is rescaled in place
 * when the charge is corrected.
 */
public class IsotopePeak
{
    private double mass;

    public IsotopePeak(double mass)
    {
        this.mass = mass;
    }

    public double getMass() {
        return mass;
    }

    public void setMass(double mass) {
        this.mass = mass;
    }
}
