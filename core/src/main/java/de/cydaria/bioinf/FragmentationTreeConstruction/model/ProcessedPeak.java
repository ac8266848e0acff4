package de.cydaria.bioinf.FragmentationTreeConstruction.model;

import de.cydaria.bioinf.ChemistryBase.chem.Ionization;
import de.cydaria.bioinf.ChemistryBase.ms.Peak;

import java.util.Arrays;
import java.util.List;

/**
 * A peak of the merged MS/MS spectrum as the analysis sees it: its m/z, its intensity relative to
 * the base peak, the measured peaks merged into it and its index in the merged peak list (the
 * colour of the fragments explaining it). A synthetic peak was not measured: the parent peak
 * added when the spectrum lacks it.
 */
public class ProcessedPeak extends Peak {
    private final int index;
    private final double relativeIntensity;
    private final Ionization ionization;
    private final Peak[] originalPeaks;

    public ProcessedPeak(int index, double mz, double intensity, double relativeIntensity, Ionization ionization, Peak[] originalPeaks) {
        super(mz, intensity);
        this.index = index;
        this.relativeIntensity = relativeIntensity;
        this.ionization = ionization;
        this.originalPeaks = originalPeaks;
    }

    public int getIndex() {
        return index;
    }

    public double getMz() {
        return mass;
    }

    public double getRelativeIntensity() {
        return relativeIntensity;
    }

    public Ionization getIonization() {
        return ionization;
    }

    public List<Peak> getOriginalPeaks() {
        return Arrays.asList(originalPeaks);
    }

    public boolean isSynthetic() {
        return originalPeaks.length == 0;
    }

    /**
     * the neutral mass of the fragment explaining the peak
     */
    public double getUnmodifiedMass() {
        return ionization.subtractFromMass(mass);
    }
}
