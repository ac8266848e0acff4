package de.cydaria.bioinf.IsotopePatternAnalysis;

import de.cydaria.bioinf.ChemistryBase.algorithm.Scored;
import de.cydaria.bioinf.ChemistryBase.chem.FormulaConstraints;
import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.chem.PrecursorIonType;
import de.cydaria.bioinf.ChemistryBase.ms.Deviation;
import de.cydaria.bioinf.ChemistryBase.ms.Ms2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.MutableMeasurementProfile;
import de.cydaria.bioinf.ChemistryBase.ms.Normalization;
import de.cydaria.bioinf.ChemistryBase.ms.Spectrum;
import de.cydaria.bioinf.ChemistryBase.ms.utils.SimpleMutableSpectrum;
import de.cydaria.bioinf.ChemistryBase.ms.utils.SimpleSpectrum;
import de.cydaria.bioinf.ChemistryBase.ms.utils.Spectrums;
import de.cydaria.bioinf.IsotopePatternAnalysis.generation.IsotopePatternGenerator;
import de.cydaria.bioinf.IsotopePatternAnalysis.scoring.IsotopePatternScorer;
import de.cydaria.bioinf.IsotopePatternAnalysis.scoring.MassDeviationScorer;
import de.cydaria.bioinf.IsotopePatternAnalysis.scoring.NormalDistributedIntensityScorer;
import de.cydaria.bioinf.MassDecomposer.Chemistry.MassToFormulaDecomposer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The MS1 analysis: finds the isotope pattern of a singly charged ion in an MS1 spectrum and
 * scores candidate formulas by how well their simulated patterns match it (the sum of the
 * scores of all isotope pattern scorers).
 */
public class IsotopePatternAnalysis {

    // an isotope peak of nominal shift k lies between k * 0.99704 (15N - 14N) and k * 1.00628
    // (2H - 1H) above the monoisotopic peak; 13C - 12C is 1.00336
    private static final double MIN_SHIFT = 0.99704, MAX_SHIFT = 1.00628;
    private static final int MAXIMAL_NUMBER_OF_PEAKS = 5;

    private final MutableMeasurementProfile defaultProfile;
    private final List<IsotopePatternScorer> scorers = new ArrayList<>();
    private final IsotopePatternGenerator generator = new IsotopePatternGenerator(MAXIMAL_NUMBER_OF_PEAKS, 0.001);

    /**
     * an analysis with the default profile 10 ppm (at least 0.001 Da) and the elements CHNOPS
     */
    public IsotopePatternAnalysis() {
        this(defaultProfile());
    }

    /**
     * an analysis with this profile for {@link #extractPattern(Ms2Experiment, double)} and for
     * profiles that lack a mass deviation or formula constraints
     */
    public IsotopePatternAnalysis(MutableMeasurementProfile defaultProfile) {
        this.defaultProfile = defaultProfile;
        scorers.add(new MassDeviationScorer());
        scorers.add(new NormalDistributedIntensityScorer());
    }

    private static MutableMeasurementProfile defaultProfile() {
        final MutableMeasurementProfile profile = new MutableMeasurementProfile();
        profile.setAllowedMassDeviation(new Deviation(10));
        profile.setFormulaConstraints(new FormulaConstraints("CHNOPS"));
        return profile;
    }

    /**
     * the live list of scorers whose scores are summed
     */
    public List<IsotopePatternScorer> getIsotopePatternScorers() {
        return scorers;
    }

    /**
     * The isotope pattern at targetMz in the experiment's merged MS1 spectrum or, without one, its
     * first MS1 spectrum, found with the default profile's mass deviation; null if the experiment
     * has no MS1 spectrum or no peak at targetMz.
     */
    public SimpleSpectrum extractPattern(Ms2Experiment exp, double targetMz) {
        final SimpleSpectrum ms1 = ms1Of(exp);
        return ms1 == null ? null : extractPattern(ms1, defaultProfile, targetMz);
    }

    /**
     * The isotope pattern of a singly charged ion at targetMz: the most intensive peak within the
     * allowed mass deviation of targetMz, then for each nominal shift k = 1, 2, ... the most
     * intensive peak between k * 0.99704 and k * 1.00628 above it, widened by the allowed
     * deviation, up to 5 peaks and until a shift has no peak. Intensities are relative to the
     * most intensive peak of the pattern. Null if there is no peak at targetMz.
     */
    public SimpleSpectrum extractPattern(SimpleSpectrum ms1, MutableMeasurementProfile profile, double targetMz) {
        final Deviation deviation = deviationOf(profile);
        final int mono = Spectrums.mostIntensivePeakWithin(ms1, targetMz, deviation);
        if (mono < 0) return null;
        final double monoMz = ms1.getMzAt(mono);
        final SimpleMutableSpectrum pattern = new SimpleMutableSpectrum();
        pattern.addPeak(monoMz, ms1.getIntensityAt(mono));
        for (int k = 1; k < MAXIMAL_NUMBER_OF_PEAKS; ++k) {
            final double error = deviation.absoluteFor(monoMz + k);
            final double from = monoMz + k * MIN_SHIFT - error, to = monoMz + k * MAX_SHIFT + error;
            final int peak = Spectrums.mostIntensivePeakWithin(ms1, (from + to) / 2, new Deviation(0, (to - from) / 2));
            if (peak < 0) break;
            pattern.addPeak(ms1.getMzAt(peak), ms1.getIntensityAt(peak));
        }
        return Spectrums.getNormalizedSpectrum(pattern, Normalization.Max(1));
    }

    /**
     * The summed score of the measured pattern (as from extractPattern) against the simulated
     * pattern of the neutral formula with this ion type; higher is better.
     */
    public double scoreFormula(SimpleSpectrum measured, MolecularFormula formula, PrecursorIonType ionType, MutableMeasurementProfile profile) {
        return score(measured, generator.simulatePattern(formula, ionType), profile);
    }

    /**
     * The candidate formulas of the experiment's isotope pattern, best first: the pattern at the
     * ion mass (extractPattern with this profile), and every formula of the measured neutral
     * molecule (the pattern's monoisotopic m/z minus the ionization of the experiment's ion type,
     * so with its adduct and without its in-source loss) within the profile's mass deviation and
     * formula constraints, with its score and simulated pattern. Empty without a pattern; throws
     * IllegalArgumentException if the experiment has no ion type.
     */
    public List<IsotopePattern> deisotope(Ms2Experiment exp, MutableMeasurementProfile profile) {
        if (exp.getPrecursorIonType() == null)
            throw new IllegalArgumentException("Experiment " + exp.getName() + " has no ion type");
        final SimpleSpectrum ms1 = ms1Of(exp);
        final SimpleSpectrum pattern = ms1 == null ? null : extractPattern(ms1, profile, exp.getIonMass());
        final List<IsotopePattern> candidates = new ArrayList<>();
        if (pattern == null) return candidates;
        final PrecursorIonType ionization = exp.getPrecursorIonType().withoutAdduct().withoutInsource();
        final FormulaConstraints constraints = constraintsOf(profile);
        final Iterator<MolecularFormula> formulas = new MassToFormulaDecomposer(constraints.getChemicalAlphabet())
                .formulaIterator(ionization.precursorMassToNeutralMass(pattern.getMzAt(0)), deviationOf(profile), constraints);
        while (formulas.hasNext()) {
            final MolecularFormula formula = formulas.next();
            // e.g. [M-H]- of a formula without hydrogen
            if (!formula.add(ionization.getIonization().getAtoms()).isAllPositiveOrZero()) continue;
            final SimpleSpectrum simulated = generator.simulatePattern(formula, ionization);
            candidates.add(new IsotopePattern(formula, score(pattern, simulated, profile), simulated));
        }
        candidates.sort(Scored.desc());
        return candidates;
    }

    /**
     * Compares the first measured.size() peaks of both patterns, each normalised to sum 1. The
     * theoretical pattern starts at its peak near the measured monoisotopic peak: a formula with
     * a lighter isotope than the most abundant one (e.g. 10B) has peaks below it.
     */
    private double score(SimpleSpectrum measured, SimpleSpectrum theoretical, MutableMeasurementProfile profile) {
        int first = 0;
        while (first < theoretical.size() && theoretical.getMzAt(first) < measured.getMzAt(0) - 0.5) ++first;
        final SimpleSpectrum m = normalizedPeaks(measured, 0, measured.size());
        final SimpleSpectrum t = normalizedPeaks(theoretical, first, Math.min(measured.size(), theoretical.size() - first));
        final MutableMeasurementProfile p = profile.getAllowedMassDeviation() != null ? profile : defaultProfile;
        double score = 0d;
        for (IsotopePatternScorer scorer : scorers) score += scorer.score(m, t, p);
        return score;
    }

    private static SimpleSpectrum normalizedPeaks(Spectrum<?> spectrum, int from, int n) {
        final double[] masses = new double[n], intensities = new double[n];
        for (int i = 0; i < n; ++i) {
            masses[i] = spectrum.getMzAt(from + i);
            intensities[i] = spectrum.getIntensityAt(from + i);
        }
        return Spectrums.getNormalizedSpectrum(new SimpleSpectrum(masses, intensities), Normalization.Sum(1));
    }

    /**
     * the experiment's merged MS1 spectrum, else its first one, else null
     */
    public static SimpleSpectrum ms1Of(Ms2Experiment exp) {
        if (exp.getMergedMs1Spectrum() != null) return exp.getMergedMs1Spectrum();
        return exp.getMs1Spectra().isEmpty() ? null : exp.getMs1Spectra().get(0);
    }

    private Deviation deviationOf(MutableMeasurementProfile profile) {
        return profile.getAllowedMassDeviation() != null ? profile.getAllowedMassDeviation() : defaultProfile.getAllowedMassDeviation();
    }

    private FormulaConstraints constraintsOf(MutableMeasurementProfile profile) {
        return profile.getFormulaConstraints() != null ? profile.getFormulaConstraints() : defaultProfile.getFormulaConstraints();
    }
}
