package de.cydaria.bioinf.FragmentationTreeConstruction.computation.parentpeak;

import de.cydaria.bioinf.ChemistryBase.chem.Ionization;
import de.cydaria.bioinf.ChemistryBase.ms.Deviation;
import de.cydaria.bioinf.ChemistryBase.ms.Ms2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.Ms2Spectrum;
import de.cydaria.bioinf.ChemistryBase.ms.MutableMeasurementProfile;
import de.cydaria.bioinf.ChemistryBase.ms.Peak;
import de.cydaria.bioinf.FragmentationTreeConstruction.model.ProcessedPeak;

/**
 * Finds the parent peak of an experiment: the most intense MS/MS peak within the allowed
 * deviation of the ion mass (or, without an ion mass, of the spectra's precursor m/z). Without
 * such a peak the parent peak is synthetic, at the ion mass.
 */
public class SearchMatchingInputParentPeak {

    public ProcessedPeak detectParentPeak(Ms2Experiment experiment, MutableMeasurementProfile profile) {
        double ionMass = experiment.getIonMass();
        for (Ms2Spectrum<?> spec : experiment.getMs2Spectra()) {
            if (ionMass > 0) break;
            ionMass = spec.getPrecursorMz();
        }
        final Deviation dev = profile.getAllowedMassDeviation();
        Peak best = null;
        double maxIntensity = 0d;
        for (Ms2Spectrum<?> spec : experiment.getMs2Spectra()) {
            for (Peak p : spec) {
                maxIntensity = Math.max(maxIntensity, p.getIntensity());
                if (Math.abs(p.getMass() - ionMass) <= dev.absoluteFor(ionMass) && (best == null || p.getIntensity() > best.getIntensity())) best = p;
            }
        }
        final Ionization ion = experiment.getPrecursorIonType() == null ? null : experiment.getPrecursorIonType().getIonization();
        if (best == null) return new ProcessedPeak(0, ionMass, 0d, 0d, ion, new Peak[0]);
        return new ProcessedPeak(0, best.getMass(), best.getIntensity(), best.getIntensity() / maxIntensity, ion, new Peak[]{best});
    }
}
