package de.cydaria.bioinf.IsotopePatternAnalysis.scoring;

import de.cydaria.bioinf.ChemistryBase.ms.MutableMeasurementProfile;
import de.cydaria.bioinf.ChemistryBase.ms.utils.SimpleSpectrum;

/**
 * Scores the m/z of each measured peak that has a theoretical partner by the log density of a
 * normal distribution around the theoretical m/z. The profile's allowed mass deviation at that m/z
 * is taken as three standard deviations, so nearly all correct peaks lie within it.
 */
public class MassDeviationScorer implements IsotopePatternScorer {

    @Override
    public double score(SimpleSpectrum measured, SimpleSpectrum theoretical, MutableMeasurementProfile profile) {
        double score = 0d;
        for (int i = 0; i < measured.size() && i < theoretical.size(); ++i) {
            final double expected = theoretical.getMzAt(i);
            final double sigma = profile.getAllowedMassDeviation().absoluteFor(expected) / 3d;
            final double diff = measured.getMzAt(i) - expected;
            score += -diff * diff / (2 * sigma * sigma) - Math.log(Math.sqrt(2 * Math.PI) * sigma);
        }
        return score;
    }
}
