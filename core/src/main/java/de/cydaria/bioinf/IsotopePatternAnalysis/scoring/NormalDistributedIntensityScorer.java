package de.cydaria.bioinf.IsotopePatternAnalysis.scoring;

import de.cydaria.bioinf.ChemistryBase.ms.MutableMeasurementProfile;
import de.cydaria.bioinf.ChemistryBase.ms.utils.SimpleSpectrum;

/**
 * Scores each measured intensity by the log density of a normal distribution around the
 * theoretical intensity t with standard deviation sigmaA + sigmaR * t (an absolute and a relative
 * error of the intensity).
 */
public class NormalDistributedIntensityScorer implements IsotopePatternScorer {

    private double sigmaA = 0.02, sigmaR = 0.08;

    @Override
    public double score(SimpleSpectrum measured, SimpleSpectrum theoretical, MutableMeasurementProfile profile) {
        double score = 0d;
        for (int i = 0; i < measured.size(); ++i) {
            final double expected = i < theoretical.size() ? theoretical.getIntensityAt(i) : 0d;
            final double sigma = sigmaA + sigmaR * expected;
            final double diff = measured.getIntensityAt(i) - expected;
            score += -diff * diff / (2 * sigma * sigma) - Math.log(Math.sqrt(2 * Math.PI) * sigma);
        }
        return score;
    }

    public void setSigmaA(double sigmaA) {
        this.sigmaA = sigmaA;
    }

    public void setSigmaR(double sigmaR) {
        this.sigmaR = sigmaR;
    }
}
