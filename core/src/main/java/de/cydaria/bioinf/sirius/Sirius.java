package de.cydaria.bioinf.sirius;

import de.cydaria.bioinf.ChemistryBase.chem.FormulaConstraints;
import de.cydaria.bioinf.ChemistryBase.chem.Ionization;
import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.chem.PrecursorIonType;
import de.cydaria.bioinf.ChemistryBase.ms.Deviation;
import de.cydaria.bioinf.ChemistryBase.ms.Ms2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.MutableMeasurementProfile;
import de.cydaria.bioinf.ChemistryBase.ms.MutableMs2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FTree;
import de.cydaria.bioinf.ChemistryBase.ms.ft.TreeScoring;
import de.cydaria.bioinf.ChemistryBase.ms.utils.SimpleSpectrum;
import de.cydaria.bioinf.ChemistryBase.ms.utils.Spectrums;
import de.cydaria.bioinf.FragmentationTreeConstruction.computation.FragmentationPatternAnalysis;
import de.cydaria.bioinf.FragmentationTreeConstruction.computation.scoring.TreeSizeScorer;
import de.cydaria.bioinf.FragmentationTreeConstruction.model.Decomposition;
import de.cydaria.bioinf.FragmentationTreeConstruction.model.DecompositionList;
import de.cydaria.bioinf.FragmentationTreeConstruction.model.ProcessedInput;
import de.cydaria.bioinf.FragmentationTreeConstruction.model.Whiteset;
import de.cydaria.bioinf.IsotopePatternAnalysis.IsotopePatternAnalysis;
import de.cydaria.bioinf.babelms.CloseableIterator;
import de.cydaria.bioinf.babelms.GenericParser;
import de.cydaria.bioinf.babelms.MsExperimentParser;
import de.cydaria.bioinf.jjobs.BasicJJob;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Identifies the molecular formula of a compound from its MS/MS spectra (and the isotope pattern
 * of its MS1 spectrum): every candidate formula of the precursor gets its fragmentation tree,
 * and the candidates are ranked by tree score plus isotope score.
 * <p>
 * A profile sets the measurement: "qtof", "default" (the same, for an unspecified instrument) and "tqtof" (10 ppm), "orbitrap" and "torbitrap" (5 ppm),
 * "fticr" (2 ppm; the t-profiles with a higher tree size bonus), shipped with core, or the path of a JSON file with the keys ppm, absolute (smallest
 * deviation in Dalton), noise (intensity relative to the base peak below which peaks are left
 * out), treeSize (bonus of each fragment) and elements (formula constraints such as "CHNOPS").
 * Settings of one experiment (ion modes, deviation, constraints, search list, isotope handling,
 * recalibration) are annotations of the experiment.
 */
public class Sirius {
    private static final double ISOTOPE_FILTER_RANGE = 10d;
    private static final double BEAUTIFICATION_STEP = 0.5, MAXIMAL_BEAUTIFICATION = 3d, BEAUTIFUL_EXPLAINED_INTENSITY = 0.8;

    private final FragmentationPatternAnalysis ms2Analyzer;
    private final IsotopePatternAnalysis ms1Analyzer;
    private final ElementPrediction elementPrediction;
    private Progress progress = new Progress.Quiet();

    /**
     * with the profile qtof, which core ships
     */
    public Sirius() {
        this(loadProfile("qtof"));
    }

    public Sirius(String profile) throws IOException {
        this(readProfile(profile));
    }

    private static JSONObject readProfile(String profile) throws IOException {
        final File file = new File(profile);
        if (file.isFile()) return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        try (InputStream in = Sirius.class.getResourceAsStream("profiles/" + profile + ".json")) {
            if (in == null) throw new IOException("Unknown profile: " + profile);
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static JSONObject loadProfile(String profile) {
        try {
            return readProfile(profile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Sirius(JSONObject json) {
        final MutableMeasurementProfile measurement = new MutableMeasurementProfile();
        measurement.setAllowedMassDeviation(new Deviation(json.getDouble("ppm"), json.getDouble("absolute")));
        measurement.setFormulaConstraints(new FormulaConstraints(json.getString("elements")));
        this.ms2Analyzer = new FragmentationPatternAnalysis(measurement, json.getDouble("noise"), json.getDouble("treeSize"));
        this.ms1Analyzer = new IsotopePatternAnalysis(measurement);
        this.elementPrediction = new ElementPrediction(measurement.getFormulaConstraints());
    }

    public FragmentationPatternAnalysis getMs2Analyzer() {
        return ms2Analyzer;
    }

    public IsotopePatternAnalysis getMs1Analyzer() {
        return ms1Analyzer;
    }

    public ElementPrediction getElementPrediction() {
        return elementPrediction;
    }

    public void setProgress(Progress progress) {
        this.progress = progress;
    }

    /**
     * the experiments of a .ms or .mgf file, one by one
     */
    public CloseableIterator<Ms2Experiment> parseExperiment(File file) throws IOException {
        final GenericParser<Ms2Experiment> parser = new MsExperimentParser().getParser(file);
        if (parser == null) throw new IOException("Unknown file format: " + file);
        return parser.parseFromFileIterator(file);
    }

    public MutableMs2Experiment makeMutable(Ms2Experiment experiment) {
        return experiment instanceof MutableMs2Experiment ? (MutableMs2Experiment) experiment : new MutableMs2Experiment(experiment);
    }

    // settings of the profile and of single experiments

    public void setFormulaConstraints(FormulaConstraints constraints) {
        ms2Analyzer.getDefaultProfile().setFormulaConstraints(constraints);
    }

    public void setFormulaConstraints(String constraints) {
        setFormulaConstraints(new FormulaConstraints(constraints));
    }

    public void setFormulaConstraints(Ms2Experiment experiment, FormulaConstraints constraints) {
        profileOf(experiment).setFormulaConstraints(constraints);
    }

    public void setAllowedMassDeviation(Ms2Experiment experiment, Deviation deviation) {
        profileOf(experiment).setAllowedMassDeviation(deviation);
    }

    private static MutableMeasurementProfile profileOf(Ms2Experiment experiment) {
        MutableMeasurementProfile profile = experiment.getAnnotation(MutableMeasurementProfile.class);
        if (profile == null) {
            profile = new MutableMeasurementProfile();
            experiment.setAnnotation(MutableMeasurementProfile.class, profile);
        }
        return profile;
    }

    /**
     * the only (neutral) formulas the compound may have
     */
    public void setFormulaSearchList(Ms2Experiment experiment, Set<MolecularFormula> formulas) {
        experiment.setAnnotation(Whiteset.class, new Whiteset(formulas));
    }

    public void setFormulaSearchList(Ms2Experiment experiment, MolecularFormula... formulas) {
        setFormulaSearchList(experiment, new LinkedHashSet<>(Arrays.asList(formulas)));
    }

    public void setIsotopeMode(Ms2Experiment experiment, IsotopePatternHandling handling) {
        experiment.setAnnotation(IsotopePatternHandling.class, handling);
    }

    public void enableRecalibration(Ms2Experiment experiment, boolean enabled) {
        experiment.setAnnotation(Recalibration.class, new Recalibration(enabled));
    }

    /**
     * the ionizations in question when the experiment's ion type is unknown
     */
    public void setAllowedIonModes(Ms2Experiment experiment, Ionization... ionizations) {
        final PrecursorIonType[] ionTypes = new PrecursorIonType[ionizations.length];
        for (int i = 0; i < ionizations.length; ++i) ionTypes[i] = PrecursorIonType.getPrecursorIonType(ionizations[i]);
        setAllowedAdducts(experiment, ionTypes);
    }

    /**
     * ion types (with adducts) in question when the experiment's ion type is unknown; adds to the
     * allowed ion modes
     */
    public void setAllowedAdducts(Ms2Experiment experiment, PrecursorIonType... ionTypes) {
        final Set<PrecursorIonType> allowed = new LinkedHashSet<>();
        final PrecursorIonType[] before = experiment.getAnnotation(PrecursorIonType[].class);
        if (before != null) allowed.addAll(Arrays.asList(before));
        allowed.addAll(Arrays.asList(ionTypes));
        experiment.setAnnotation(PrecursorIonType[].class, allowed.toArray(new PrecursorIonType[0]));
    }

    private static final class Recalibration {
        private final boolean enabled;

        private Recalibration(boolean enabled) {
            this.enabled = enabled;
        }
    }

    // identification

    /**
     * the best candidate (recalibrated, isotope pattern as filter and score), or null
     */
    public IdentificationResult identify(Ms2Experiment experiment) {
        final List<IdentificationResult> results = identify(experiment, 1, true, IsotopePatternHandling.both);
        return results.isEmpty() ? null : results.get(0);
    }

    public List<IdentificationResult> identify(Ms2Experiment experiment, int numberOfCandidates, boolean recalibrating, IsotopePatternHandling deisotope, FormulaConstraints constraints) {
        final MutableMs2Experiment exp = new MutableMs2Experiment(experiment);
        final MutableMeasurementProfile own = experiment.getAnnotation(MutableMeasurementProfile.class);
        exp.setAnnotation(MutableMeasurementProfile.class, own == null ? new MutableMeasurementProfile() : new MutableMeasurementProfile(own));
        setFormulaConstraints(exp, constraints);
        return identify(exp, numberOfCandidates, recalibrating, deisotope);
    }

    public List<IdentificationResult> identify(Ms2Experiment experiment, int numberOfCandidates, boolean recalibrating, IsotopePatternHandling deisotope, Set<MolecularFormula> whiteList) {
        final MutableMs2Experiment exp = new MutableMs2Experiment(experiment);
        setFormulaSearchList(exp, whiteList);
        return identify(exp, numberOfCandidates, recalibrating, deisotope);
    }

    /**
     * The best candidates, best first: for every candidate formula of the precursor (of the
     * formula constraints or the search list) the fragmentation tree, scored by the tree and the
     * fit of the MS1 isotope pattern. No candidates for an experiment without MS/MS peaks.
     */
    public List<IdentificationResult> identify(Ms2Experiment experiment, int numberOfCandidates, boolean recalibrating, IsotopePatternHandling deisotope) {
        final ProcessedInput input = ms2Analyzer.preprocessing(experiment);
        if (input.getMergedPeaks().size() == 1 && input.getParentPeak().isSynthetic()) return new ArrayList<>();
        final List<Decomposition> candidates = new ArrayList<>(input.getAnnotationOrThrow(DecompositionList.class).getDecompositions());
        final double[] isotopeScores = isotopeScores(input, candidates, deisotope);
        progress.init(candidates.size());
        final Feedback feedback = new Feedback();
        final List<IdentificationResult> results = new ArrayList<>();
        for (int i = 0; i < candidates.size() && !feedback.isStopped(); ++i) {
            if (isotopeScores[i] == Double.NEGATIVE_INFINITY) continue;
            final FTree tree = treeOf(input, candidates.get(i), recalibrating, isotopeScores[i]);
            if (tree != null) results.add(new IdentificationResult(tree, 0, isotopeScores[i]));
            progress.update(i + 1, candidates.size(), candidates.get(i).getCandidate().toString(), feedback);
        }
        results.sort((a, b) -> Double.compare(b.getScore(), a.getScore()));
        final List<IdentificationResult> ranked = new ArrayList<>();
        for (IdentificationResult r : results.subList(0, Math.min(numberOfCandidates, results.size())))
            ranked.add(new IdentificationResult(r.getRawTree(), ranked.size() + 1, r.getIsotopeScore()));
        progress.finished();
        return ranked;
    }

    /**
     * Per candidate the score of the MS1 isotope pattern (0 without a pattern or when isotopes are
     * omitted); when filtering, candidates far below the best get negative infinity.
     */
    private double[] isotopeScores(ProcessedInput input, List<Decomposition> candidates, IsotopePatternHandling handling) {
        final double[] scores = new double[candidates.size()];
        final MutableMs2Experiment exp = input.getExperimentInformation();
        final SimpleSpectrum pattern = handling.isScoring() ? ms1Analyzer.extractPattern(exp, exp.getIonMass()) : null;
        if (pattern == null) return scores;
        double best = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < scores.length; ++i) {
            final PrecursorIonType ionType = FragmentationPatternAnalysis.ionTypeOf(input, candidates.get(i));
            try {
                scores[i] = ms1Analyzer.scoreFormula(pattern, ionType.measuredNeutralMoleculeToNeutralMolecule(candidates.get(i).getCandidate()),
                        ionType, input.getMeasurementProfile());
            } catch (IllegalArgumentException e) {
                scores[i] = Double.NEGATIVE_INFINITY;
            }
            best = Math.max(best, scores[i]);
        }
        if (handling.isFiltering()) {
            for (int i = 0; i < scores.length; ++i) if (scores[i] < best - ISOTOPE_FILTER_RANGE) scores[i] = Double.NEGATIVE_INFINITY;
        } else {
            for (int i = 0; i < scores.length; ++i) if (scores[i] == Double.NEGATIVE_INFINITY) scores[i] = best - ISOTOPE_FILTER_RANGE;
        }
        return scores;
    }

    private FTree treeOf(ProcessedInput input, Decomposition candidate, boolean recalibrating, double isotopeScore) {
        final FTree tree = ms2Analyzer.computeTree(ms2Analyzer.buildGraph(input, candidate), Double.NEGATIVE_INFINITY, recalibrating);
        if (tree == null) return null;
        final TreeScoring scoring = tree.getAnnotationOrThrow(TreeScoring.class);
        scoring.setOverallScore(scoring.getTreeScore() + isotopeScore);
        return tree;
    }

    public IdentificationResult compute(Ms2Experiment experiment, MolecularFormula formula) {
        return compute(experiment, formula, true);
    }

    /**
     * The tree of the given (neutral) formula, also when the formula's mass lies outside the
     * allowed deviation of the ion mass; a tree of the root alone when there are no MS/MS peaks.
     * An unknown ion type counts as [M+H]+ or [M-H]-.
     */
    public IdentificationResult compute(Ms2Experiment experiment, MolecularFormula formula, boolean recalibrating) {
        final MutableMs2Experiment exp = new MutableMs2Experiment(experiment);
        setFormulaSearchList(exp, formula);
        final ProcessedInput input = ms2Analyzer.preprocessing(exp);
        final List<Decomposition> candidates = new ArrayList<>(input.getAnnotationOrThrow(DecompositionList.class).getDecompositions());
        if (candidates.isEmpty()) {
            PrecursorIonType ionType = input.getExperimentInformation().getPrecursorIonType();
            if (ionType.isIonizationUnknown()) ionType = PrecursorIonType.getPrecursorIonType(ionType.getCharge() < 0 ? "[M-H]-" : "[M+H]+");
            candidates.add(new Decomposition(ionType.neutralMoleculeToMeasuredNeutralMolecule(formula), ionType.getIonization(), 0d));
        }
        final double[] isotopeScores = isotopeScores(input, candidates, exp.getAnnotation(IsotopePatternHandling.class, IsotopePatternHandling.score));
        IdentificationResult best = null;
        for (int i = 0; i < candidates.size(); ++i) {
            final FTree tree = treeOf(input, candidates.get(i), recalibrating, isotopeScores[i]);
            if (tree != null && (best == null || tree.getAnnotationOrThrow(TreeScoring.class).getOverallScore() > best.getScore()))
                best = new IdentificationResult(tree, 1, isotopeScores[i]);
        }
        return best;
    }

    // beautiful trees

    public boolean beautifyTree(IdentificationResult result, Ms2Experiment experiment) {
        return beautifyTree(result, experiment, true);
    }

    /**
     * Computes the beautiful tree of the result; false if there is none.
     */
    public boolean beautifyTree(IdentificationResult result, Ms2Experiment experiment, boolean recalibrating) {
        final FTree beautiful = beautifyTree(result.getRawTree(), experiment, recalibrating);
        if (beautiful == null) return false;
        result.setBeautifulTree(beautiful);
        return true;
    }

    /**
     * A tree of the same formula and ion type that explains more of the spectrum: the tree size
     * bonus is raised step by step (by at most 3) until the tree explains 80 % of the intensity of
     * the peaks the formula can explain. Its scoring is that of the last bonus tried. Null if no
     * tree can be computed.
     */
    public FTree beautifyTree(FTree tree, Ms2Experiment experiment, boolean recalibrating) {
        final PrecursorIonType ionType = tree.getAnnotationOrThrow(PrecursorIonType.class);
        final MutableMs2Experiment exp = new MutableMs2Experiment(experiment);
        exp.setPrecursorIonType(ionType);
        final MolecularFormula measured = tree.getRoot().getFormula();
        setFormulaSearchList(exp, ionType.measuredNeutralMoleculeToNeutralMolecule(measured));
        final ProcessedInput input = ms2Analyzer.preprocessing(exp);
        final List<Decomposition> candidates = input.getAnnotationOrThrow(DecompositionList.class).getDecompositions();
        final Decomposition candidate = candidates.isEmpty() ? new Decomposition(measured, ionType.getIonization(), 0d) : candidates.get(0);
        final TreeSizeScorer treeSize = FragmentationPatternAnalysis.getByClassName(TreeSizeScorer.class, ms2Analyzer.getFragmentPeakScorers());
        FTree beautiful = null;
        for (double bonus = 0d; bonus <= MAXIMAL_BEAUTIFICATION; bonus += BEAUTIFICATION_STEP) {
            if (treeSize != null) treeSize.fastReplace(input, new TreeSizeScorer.TreeSizeBonus(treeSize.getTreeSizeScore() + bonus));
            beautiful = ms2Analyzer.computeTree(ms2Analyzer.buildGraph(input, candidate), Double.NEGATIVE_INFINITY, recalibrating);
            if (beautiful == null || treeSize == null) break;
            if (beautiful.getAnnotationOrThrow(TreeScoring.class).getExplainedIntensityOfExplainablePeaks() >= BEAUTIFUL_EXPLAINED_INTENSITY) break;
        }
        return beautiful;
    }

    // formulas and ion types

    /**
     * the formulas (of the measured neutral molecule) of an ion mass with this ionization
     */
    public List<MolecularFormula> decompose(double mass, Ionization ion, FormulaConstraints constraints) {
        final List<MolecularFormula> formulas = new ArrayList<>();
        final Iterator<MolecularFormula> it = ms2Analyzer.getDecomposerFor(constraints.getChemicalAlphabet())
                .formulaIterator(ion.subtractFromMass(mass), ms2Analyzer.getDefaultProfile().getAllowedMassDeviation(), constraints);
        while (it.hasNext()) formulas.add(it.next());
        return formulas;
    }

    /**
     * The ion types among the given ones that the MS1 spectrum supports: those for which another
     * of the given ion types of the same neutral mass has a peak. All given ones if MS1 supports
     * none (or there is no MS1).
     */
    public PrecursorIonType[] guessIonization(Ms2Experiment experiment, PrecursorIonType[] ionTypes) {
        final SimpleSpectrum ms1 = IsotopePatternAnalysis.ms1Of(experiment);
        if (ms1 == null) return ionTypes;
        final Deviation dev = ms2Analyzer.getDefaultProfile().getAllowedMassDeviation();
        final List<PrecursorIonType> supported = new ArrayList<>();
        for (PrecursorIonType ionType : ionTypes) {
            final double neutralMass = ionType.precursorMassToNeutralMass(experiment.getIonMass());
            for (PrecursorIonType other : ionTypes) {
                if (other.equals(ionType)) continue;
                final double mz = other.neutralMassToPrecursorMass(neutralMass);
                if (Spectrums.mostIntensivePeakWithin(ms1, mz, dev) >= 0) {
                    supported.add(ionType);
                    break;
                }
            }
        }
        return supported.isEmpty() ? ionTypes : supported.toArray(new PrecursorIonType[0]);
    }

    /**
     * the formula constraints the MS1 isotope pattern suggests, or null without a pattern
     */
    public FormulaConstraints predictElementsFromMs1(Ms2Experiment experiment) {
        return elementPrediction.predictConstraints(ms1Analyzer.extractPattern(experiment, experiment.getIonMass()));
    }

    // jobs

    public SiriusIdentificationJob makeIdentificationJob(Ms2Experiment experiment, int numberOfCandidates) {
        final Recalibration recalibration = experiment.getAnnotation(Recalibration.class);
        return makeIdentificationJob(experiment, numberOfCandidates, recalibration != null && recalibration.enabled);
    }

    public SiriusIdentificationJob makeIdentificationJob(Ms2Experiment experiment, int numberOfCandidates, boolean recalibrating) {
        return new SiriusIdentificationJob(experiment, numberOfCandidates, recalibrating);
    }

    /**
     * The identification of one experiment as a job for the job manager; the isotope handling is
     * the experiment's (default: both).
     */
    public class SiriusIdentificationJob extends BasicJJob<List<IdentificationResult>> {
        private final Ms2Experiment experiment;
        private final int numberOfCandidates;
        private final boolean recalibrating;

        SiriusIdentificationJob(Ms2Experiment experiment, int numberOfCandidates, boolean recalibrating) {
            this.experiment = experiment;
            this.numberOfCandidates = numberOfCandidates;
            this.recalibrating = recalibrating;
        }

        public Ms2Experiment getExperiment() {
            return experiment;
        }

        @Override
        protected List<IdentificationResult> compute() {
            return Collections.unmodifiableList(identify(experiment, numberOfCandidates, recalibrating,
                    experiment.getAnnotation(IsotopePatternHandling.class, IsotopePatternHandling.both)));
        }
    }
}
