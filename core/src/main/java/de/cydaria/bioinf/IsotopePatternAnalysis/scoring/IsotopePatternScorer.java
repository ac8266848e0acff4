package de.cydaria.bioinf.IsotopePatternAnalysis.scoring;

import de.cydaria.bioinf.ChemistryBase.ms.MutableMeasurementProfile;
import de.cydaria.bioinf.ChemistryBase.ms.utils.SimpleSpectrum;

/**
 * Scores a measured isotope pattern against the simulated pattern of a candidate formula.
 */
public interface IsotopePatternScorer {

    /**
     * A log-scale score (higher is better, scores of several scorers add up). Peak i of the
     * measured pattern belongs to peak i of the theoretical one; both start at the monoisotopic
     * peak and have intensities summing to 1. A measured peak beyond the end of the theoretical
     * pattern stands for an intensity of 0 there.
     */
    double score(SimpleSpectrum measured, SimpleSpectrum theoretical, MutableMeasurementProfile profile);
}
