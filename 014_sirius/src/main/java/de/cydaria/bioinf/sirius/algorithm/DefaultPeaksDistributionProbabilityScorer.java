package de.cydaria.bioinf.sirius.algorithm;

import de.cydaria.bioinf.sirius.ComponentManager;
import de.cydaria.bioinf.sirius.domainobjects.AlgorithmSettings;
import de.cydaria.bioinf.sirius.domainobjects.Peak;
import de.cydaria.bioinf.sirius.domainobjects.ProjectSettings;

import java.util.ArrayList;
import java.util.List;

/**
 * Scores how well a candidate isotope pattern matches the measured (sample) pattern. For each of
 * the first {@link PeaksDistributionProbabilityScorer#NUMBER_PEAKS_SCORED} peaks the score is the
 * probability of a mass difference and an abundance difference at least as large as observed,
 * under normal error models; the product of the scores is the candidate's score.
 * <p>
 * Unless set, the error models are derived when the sample is set, from the precisions of the
 * algorithm settings given, else from the project settings:
 * mass (ppm) and abundance (percent) precisions at full and at minimal intensity, interpolated
 * by the peak's relative intensity, abundances corrected by the abundance correction factor.
 */
public class DefaultPeaksDistributionProbabilityScorer implements PeaksDistributionProbabilityScorer {

    private Peak[] sampleDistribution;
    private NormalDistribution[] massDifferences;
    private NormalDistribution[] abundanceDifferences;
    private AlgorithmSettings algorithmSettings;
    private boolean errorModelsDerived;

    public DefaultPeaksDistributionProbabilityScorer() {
    }

    public Peak[] getSampleDistribution() {
        return sampleDistribution;
    }

    public void setSampleDistribution(Peak[] distribution) {
        this.sampleDistribution = distribution;
        if (massDifferences == null || abundanceDifferences == null
                || (errorModelsDerived && distribution != null)) {
            deriveErrorModels();
        }
    }

    /** The settings of the run scored, whose precisions are used instead of the project settings'. */
    public void setAlgorithmSettings(AlgorithmSettings algorithmSettings) {
        this.algorithmSettings = algorithmSettings;
    }

    private void deriveErrorModels() {
        ProjectSettings settings = ComponentManager.getProjectSettings();
        double massFull = value(settings == null ? null : settings.getMassPrecisionAtFullIntensity(), 2.0);
        double massMin = value(settings == null ? null : settings.getMassPrecisionAtMinIntensity(), 3.0);
        double abundanceFull = value(settings == null ? null : settings.getAbundancePrecisionAtFullIntensity(), 2.0);
        double abundanceMin = value(settings == null ? null : settings.getAbundancePrecisionAtMinIntensity(), 18.0);
        double correction = value(settings == null ? null : settings.getAbundanceCorrection(), 1.0);
        if (algorithmSettings != null) {
            massFull = algorithmSettings.getMassPrecisionAtFullIntensity();
            massMin = algorithmSettings.getMassPrecisionAtMinIntensity();
            abundanceFull = algorithmSettings.getAbundancePrecisionAtFullIntensity();
            abundanceMin = algorithmSettings.getAbundancePrecisionAtMinIntensity();
            correction = algorithmSettings.getAbundanceCorrection();
        }
        int n = sampleDistribution.length;
        double maxAbundance = 0;
        for (Peak peak : sampleDistribution) {
            maxAbundance = Math.max(maxAbundance, peak.getAbundance());
        }
        massDifferences = new NormalDistribution[n];
        abundanceDifferences = new NormalDistribution[n];
        for (int i = 0; i < n; i++) {
            double relative = maxAbundance > 0 ? sampleDistribution[i].getAbundance() / maxAbundance : 0;
            double ppm = massMin + (massFull - massMin) * relative;
            double percent = abundanceMin + (abundanceFull - abundanceMin) * relative;
            double massSd = Math.max(sampleDistribution[i].getMass() * ppm * 1e-6, 1e-9);
            double abundanceSd = Math.max(correction * percent / 100.0 * Math.max(sampleDistribution[i].getAbundance(), 1e-3), 1e-9);
            massDifferences[i] = new NormalDistribution(0, massSd);
            abundanceDifferences[i] = new NormalDistribution(0, abundanceSd);
        }
        errorModelsDerived = true;
    }

    private static double value(Double d, double fallback) {
        return d == null ? fallback : d;
    }

    /** One score per scored peak; a peak missing on either side scores 1 (no evidence). */
    public List<Double> getScores(Peak[] distribution) {
        List<Double> scores = new ArrayList<Double>(NUMBER_PEAKS_SCORED);
        for (int i = 0; i < NUMBER_PEAKS_SCORED; i++) {
            if (sampleDistribution == null || i >= sampleDistribution.length || i >= distribution.length
                    || distribution[i] == null || sampleDistribution[i] == null) {
                scores.add(1.0);
                continue;
            }
            double massDiff = distribution[i].getMass() - sampleDistribution[i].getMass();
            double abundanceDiff = distribution[i].getAbundance() - sampleDistribution[i].getAbundance();
            double massScore = massDifferences[i].twoSidedTail(massDifferences[i].getMean() + massDiff);
            double abundanceScore = abundanceDifferences[i].twoSidedTail(abundanceDifferences[i].getMean() + abundanceDiff);
            scores.add(massScore * abundanceScore);
        }
        return scores;
    }

    public NormalDistribution[] getMassDifferences() {
        return massDifferences;
    }

    public NormalDistribution[] getAbundanceDifferences() {
        return abundanceDifferences;
    }

    public void setMassDifferences(NormalDistribution[] dist) {
        this.massDifferences = dist;
        this.errorModelsDerived = false;
    }

    public void setAbundanceDifferences(NormalDistribution[] dist) {
        this.abundanceDifferences = dist;
        this.errorModelsDerived = false;
    }
}
