/*
 * Stand-in for the ProteomeCommons IO library (org.proteomecommons.io), which no registry
 * serves: only the members 014_sirius calls, written from its callers.
 */
package org.proteomecommons.io;

/** A plain mutable peak. */
public class GenericPeak implements Peak {
    private double massOverCharge;
    private double intensity;

    public GenericPeak() {
    }

    public double getMassOverCharge() {
        return massOverCharge;
    }

    public void setMassOverCharge(double massOverCharge) {
        this.massOverCharge = massOverCharge;
    }

    public double getIntensity() {
        return intensity;
    }

    public void setIntensity(double intensity) {
        this.intensity = intensity;
    }

    @Override
    public String toString() {
        return massOverCharge + " " + intensity;
    }
}
