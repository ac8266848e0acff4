package de.cydaria.bioinf.ChemistryBase.ms;

import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;

/**
 * Fragment annotation of a tree: the peak a fragment explains, with its formula, its m/z, its
 * relative intensity and the measured peaks merged into it.
 */
public class AnnotatedPeak {
    private final MolecularFormula molecularFormula;
    private final double mass;
    private final double relativeIntensity;
    private final Peak[] originalPeaks;

    public AnnotatedPeak(MolecularFormula molecularFormula, double mass, double relativeIntensity, Peak[] originalPeaks) {
        this.molecularFormula = molecularFormula;
        this.mass = mass;
        this.relativeIntensity = relativeIntensity;
        this.originalPeaks = originalPeaks;
    }

    public MolecularFormula getMolecularFormula() {
        return molecularFormula;
    }

    public double getMass() {
        return mass;
    }

    public double getRelativeIntensity() {
        return relativeIntensity;
    }

    public Peak[] getOriginalPeaks() {
        return originalPeaks.clone();
    }

    /**
     * Sum of the intensities of the measured peaks merged into this one.
     */
    public double getSumedIntensity() {
        double sum = 0d;
        for (Peak p : originalPeaks) sum += p.getIntensity();
        return sum;
    }
}
