package de.cydaria.bioinf.FragmentationTreeConstruction.computation;

import de.cydaria.bioinf.ChemistryBase.chem.ChemicalAlphabet;
import de.cydaria.bioinf.ChemistryBase.chem.Element;
import de.cydaria.bioinf.ChemistryBase.chem.FormulaConstraints;
import de.cydaria.bioinf.ChemistryBase.chem.Ionization;
import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.chem.PeriodicTable;
import de.cydaria.bioinf.ChemistryBase.chem.PrecursorIonType;
import de.cydaria.bioinf.ChemistryBase.ms.AnnotatedPeak;
import de.cydaria.bioinf.ChemistryBase.ms.Deviation;
import de.cydaria.bioinf.ChemistryBase.ms.Ms2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.Ms2Spectrum;
import de.cydaria.bioinf.ChemistryBase.ms.MsInstrumentation;
import de.cydaria.bioinf.ChemistryBase.ms.MutableMeasurementProfile;
import de.cydaria.bioinf.ChemistryBase.ms.MutableMs2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.Peak;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FGraph;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FTree;
import de.cydaria.bioinf.ChemistryBase.ms.ft.Fragment;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FragmentAnnotation;
import de.cydaria.bioinf.ChemistryBase.ms.ft.Loss;
import de.cydaria.bioinf.ChemistryBase.ms.ft.Score;
import de.cydaria.bioinf.ChemistryBase.ms.ft.TreeScoring;
import de.cydaria.bioinf.FragmentationTreeConstruction.computation.scoring.CommonFragmentsScore;
import de.cydaria.bioinf.FragmentationTreeConstruction.computation.scoring.CommonLossEdgeScorer;
import de.cydaria.bioinf.FragmentationTreeConstruction.computation.scoring.DecompositionScorer;
import de.cydaria.bioinf.FragmentationTreeConstruction.computation.scoring.LossScorer;
import de.cydaria.bioinf.FragmentationTreeConstruction.computation.scoring.LossSizeScorer;
import de.cydaria.bioinf.FragmentationTreeConstruction.computation.scoring.MassDeviationVertexScorer;
import de.cydaria.bioinf.FragmentationTreeConstruction.computation.scoring.PeakIntensityScorer;
import de.cydaria.bioinf.FragmentationTreeConstruction.computation.scoring.PeakPairScorer;
import de.cydaria.bioinf.FragmentationTreeConstruction.computation.scoring.PeakScorer;
import de.cydaria.bioinf.FragmentationTreeConstruction.computation.scoring.TreeSizeScorer;
import de.cydaria.bioinf.FragmentationTreeConstruction.computation.tree.TreeBuilder;
import de.cydaria.bioinf.FragmentationTreeConstruction.computation.tree.TreeBuilderFactory;
import de.cydaria.bioinf.FragmentationTreeConstruction.model.Decomposition;
import de.cydaria.bioinf.FragmentationTreeConstruction.model.DecompositionList;
import de.cydaria.bioinf.FragmentationTreeConstruction.model.ProcessedInput;
import de.cydaria.bioinf.FragmentationTreeConstruction.model.ProcessedPeak;
import de.cydaria.bioinf.FragmentationTreeConstruction.model.Whiteset;
import de.cydaria.bioinf.MassDecomposer.Chemistry.MassToFormulaDecomposer;
import de.cydaria.bioinf.MassDecomposer.Interval;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The analysis of an MS/MS experiment: preprocessing (merged, normalised peaks, the parent peak
 * and its candidate formulas), the fragmentation graph of a candidate formula (every
 * sub-formula explaining a peak, scored by the peak, decomposition, loss and peak-pair
 * scorers) and the fragmentation tree computed from it by the tree builder.
 * <p>
 * Formulas of graphs and trees are those of the measured neutral molecule: the ion minus its
 * ionization (with adduct, without in-source loss). Fragments carry the ionization of the
 * precursor.
 */
public class FragmentationPatternAnalysis {

    /**
     * Whether isotope peaks of fragments in the MS/MS spectra are recognised (and then not
     * explained as fragments of their own): never, only for spectra of a Bruker maXis, always.
     */
    public enum IsotopeInMs2Handling {IGNORE, BRUKER_ONLY, ALWAYS}

    private static final double ISOTOPE_SHIFT = 1.00335;

    private final MutableMeasurementProfile defaultProfile;
    private final double noiseLevel;
    private int maximalNumberOfPeaks = 40;
    private IsotopeInMs2Handling isotopeHandling = IsotopeInMs2Handling.BRUKER_ONLY;
    private TreeBuilder treeBuilder = TreeBuilderFactory.getInstance().getTreeBuilder();
    private GraphReduction reduction = new GraphReduction();
    private final List<PeakScorer> fragmentPeakScorers = new ArrayList<>();
    private final List<DecompositionScorer> decompositionScorers = new ArrayList<>();
    private final List<LossScorer> lossScorers = new ArrayList<>();
    private final List<PeakPairScorer> peakPairScorers = new ArrayList<>();
    private final Map<ChemicalAlphabet, MassToFormulaDecomposer> decomposers = new ConcurrentHashMap<>();

    /**
     * the analysis of a Q-ToF: 10 ppm (at least 2 mDa), CHNOPS, noise at 1 % of the base peak
     */
    public FragmentationPatternAnalysis() {
        this(profile(new Deviation(10, 0.002), new FormulaConstraints("CHNOPS")), 0.01, 0.5);
    }

    /**
     * @param noiseLevel    peaks below this intensity relative to the base peak are left out
     * @param treeSizeScore bonus of each fragment
     */
    public FragmentationPatternAnalysis(MutableMeasurementProfile profile, double noiseLevel, double treeSizeScore) {
        this.defaultProfile = profile;
        this.noiseLevel = noiseLevel;
        fragmentPeakScorers.add(new PeakIntensityScorer(noiseLevel));
        fragmentPeakScorers.add(new TreeSizeScorer(treeSizeScore));
        decompositionScorers.add(new MassDeviationVertexScorer());
        decompositionScorers.add(new CommonFragmentsScore());
        lossScorers.add(new CommonLossEdgeScorer());
        peakPairScorers.add(new LossSizeScorer());
    }

    private static MutableMeasurementProfile profile(Deviation deviation, FormulaConstraints constraints) {
        final MutableMeasurementProfile profile = new MutableMeasurementProfile();
        profile.setAllowedMassDeviation(deviation);
        profile.setFormulaConstraints(constraints);
        return profile;
    }

    /**
     * The first element of the list that is of the given class, or null.
     */
    public static <T> T getByClassName(Class<T> klass, List<?> list) {
        for (Object o : list) if (klass.isInstance(o)) return klass.cast(o);
        return null;
    }

    public MutableMeasurementProfile getDefaultProfile() {
        return defaultProfile;
    }

    public IsotopeInMs2Handling getIsotopeHandling() {
        return isotopeHandling;
    }

    public void setIsotopeHandling(IsotopeInMs2Handling isotopeHandling) {
        this.isotopeHandling = isotopeHandling;
    }

    public TreeBuilder getTreeBuilder() {
        return treeBuilder;
    }

    public void setTreeBuilder(TreeBuilder treeBuilder) {
        this.treeBuilder = treeBuilder;
    }

    /**
     * the reduction of built graphs; null builds them unreduced
     */
    public void setReduction(GraphReduction reduction) {
        this.reduction = reduction;
    }

    public List<PeakScorer> getFragmentPeakScorers() {
        return fragmentPeakScorers;
    }

    public List<DecompositionScorer> getDecompositionScorers() {
        return decompositionScorers;
    }

    public List<LossScorer> getLossScorers() {
        return lossScorers;
    }

    public List<PeakPairScorer> getPeakPairScorers() {
        return peakPairScorers;
    }

    public MassToFormulaDecomposer getDecomposerFor(ChemicalAlphabet alphabet) {
        return decomposers.computeIfAbsent(alphabet, MassToFormulaDecomposer::new);
    }

    // preprocessing

    /**
     * A copy of the experiment ready for the analysis, with the measurement profile that holds for
     * it (the experiment's own {@link MutableMeasurementProfile} annotation where it sets a value,
     * else the default profile). Without an ion mass the precursor m/z of the MS/MS spectra is
     * taken; without an ion type the ion type is unknown with charge +1.
     */
    public ProcessedInput performValidation(Ms2Experiment experiment) {
        final MutableMs2Experiment exp = new MutableMs2Experiment(experiment);
        if (!(exp.getIonMass() > 0)) {
            for (Ms2Spectrum<?> spec : exp.getMs2Spectra()) {
                if (spec.getPrecursorMz() > 0) {
                    exp.setIonMass(spec.getPrecursorMz());
                    break;
                }
            }
            if (!(exp.getIonMass() > 0)) throw new IllegalArgumentException("Experiment " + exp.getName() + " has no ion mass");
        }
        if (exp.getPrecursorIonType() == null) exp.setPrecursorIonType(PrecursorIonType.unknown(1));
        final MutableMeasurementProfile profile = new MutableMeasurementProfile(defaultProfile);
        final MutableMeasurementProfile own = exp.getAnnotation(MutableMeasurementProfile.class);
        if (own != null && own.getAllowedMassDeviation() != null) profile.setAllowedMassDeviation(own.getAllowedMassDeviation());
        if (own != null && own.getFormulaConstraints() != null) profile.setFormulaConstraints(own.getFormulaConstraints());
        return new ProcessedInput(exp, profile);
    }

    /**
     * Validates the experiment, merges the peaks of its MS/MS spectra that lie within the allowed
     * deviation, leaves out peaks above the ion mass, noise and (if recognised) isotope peaks,
     * keeps the most intense peaks, adds the parent peak last (synthetic if it was not measured)
     * and annotates the candidate formulas of the parent peak ({@link DecompositionList}).
     */
    public ProcessedInput preprocessing(Ms2Experiment experiment) {
        final ProcessedInput input = performValidation(experiment);
        final MutableMs2Experiment exp = input.getExperimentInformation();
        final Deviation dev = input.getMeasurementProfile().getAllowedMassDeviation();
        final double ionMass = exp.getIonMass();
        final List<Peak> peaks = new ArrayList<>();
        for (Ms2Spectrum<?> spec : exp.getMs2Spectra()) {
            for (Peak p : spec) {
                if (p.getIntensity() > 0 && p.getMass() <= ionMass + dev.absoluteFor(ionMass)) peaks.add(p);
            }
        }
        final List<Peak[]> merged = mergePeaks(peaks, dev);
        if (isotopeHandling == IsotopeInMs2Handling.ALWAYS || (isotopeHandling == IsotopeInMs2Handling.BRUKER_ONLY
                && exp.getAnnotation(MsInstrumentation.class) == MsInstrumentation.Instrument.BRUKER_MAXIS)) {
            removeIsotopePeaks(merged, dev);
        }
        Peak[] parent = new Peak[0];
        double maxIntensity = 0d;
        for (Peak[] m : merged) {
            maxIntensity = Math.max(maxIntensity, intensity(m));
            if (Math.abs(mz(m) - ionMass) <= dev.absoluteFor(ionMass) && intensity(m) > intensity(parent)) parent = m;
        }
        merged.remove(parent);
        final double max = maxIntensity;
        merged.removeIf(m -> intensity(m) / max < noiseLevel);
        merged.sort(Comparator.comparingDouble(m -> -intensity(m)));
        if (merged.size() > maximalNumberOfPeaks) merged.subList(maximalNumberOfPeaks, merged.size()).clear();
        merged.sort(Comparator.comparingDouble(FragmentationPatternAnalysis::mz));
        final Ionization ion = exp.getPrecursorIonType().getIonization();
        for (Peak[] m : merged)
            input.getMergedPeaks().add(new ProcessedPeak(input.getMergedPeaks().size(), mz(m), intensity(m), intensity(m) / max, ion, m));
        input.getMergedPeaks().add(new ProcessedPeak(input.getMergedPeaks().size(), ionMass, intensity(parent),
                max > 0 ? intensity(parent) / max : 0d, ion, parent));
        input.setAnnotation(DecompositionList.class, new DecompositionList(decomposeParent(input)));
        return input;
    }

    /**
     * Most intense first: every peak within the allowed deviation of a more intense one is merged
     * into it.
     */
    private static List<Peak[]> mergePeaks(List<Peak> peaks, Deviation dev) {
        peaks.sort(Comparator.comparingDouble(p -> -p.getIntensity()));
        final boolean[] used = new boolean[peaks.size()];
        final List<Peak[]> merged = new ArrayList<>();
        for (int i = 0; i < peaks.size(); ++i) {
            if (used[i]) continue;
            final List<Peak> group = new ArrayList<>();
            final double mz = peaks.get(i).getMass();
            for (int j = i; j < peaks.size(); ++j) {
                if (!used[j] && Math.abs(peaks.get(j).getMass() - mz) <= dev.absoluteFor(mz)) {
                    used[j] = true;
                    group.add(peaks.get(j));
                }
            }
            merged.add(group.toArray(new Peak[0]));
        }
        return merged;
    }

    private static void removeIsotopePeaks(List<Peak[]> merged, Deviation dev) {
        merged.removeIf(m -> {
            for (Peak[] mono : merged) {
                final double expected = mz(mono) + ISOTOPE_SHIFT;
                if (intensity(mono) > intensity(m) && Math.abs(mz(m) - expected) <= dev.absoluteFor(expected)) return true;
            }
            return false;
        });
    }

    private static double intensity(Peak[] peaks) {
        double sum = 0d;
        for (Peak p : peaks) sum += p.getIntensity();
        return sum;
    }

    private static double mz(Peak[] peaks) {
        double sum = 0d, weighted = 0d;
        for (Peak p : peaks) {
            sum += p.getIntensity();
            weighted += p.getIntensity() * p.getMass();
        }
        return weighted / sum;
    }

    /**
     * The candidate formulas of the parent peak for each ion type in question, best decomposition
     * score first: the formulas of the search list (annotation {@link Whiteset}) whose ion lies
     * within the allowed deviation, or else every formula of the mass within the formula
     * constraints whose neutral molecule has a whole, non-negative number of rings plus double
     * bonds.
     */
    private List<Decomposition> decomposeParent(ProcessedInput input) {
        final MutableMs2Experiment exp = input.getExperimentInformation();
        final MutableMeasurementProfile profile = input.getMeasurementProfile();
        final Deviation dev = profile.getAllowedMassDeviation();
        final ProcessedPeak parent = input.getParentPeak();
        final double ionMass = exp.getIonMass();
        final Whiteset whiteset = exp.getAnnotation(Whiteset.class);
        final List<Decomposition> decompositions = new ArrayList<>();
        for (PrecursorIonType ionType : ionTypesInQuestion(exp)) {
            final Ionization ion = ionType.getIonization();
            final List<MolecularFormula> formulas = new ArrayList<>();
            if (whiteset != null) {
                for (MolecularFormula neutral : whiteset.getFormulas()) {
                    final MolecularFormula f = ionType.neutralMoleculeToMeasuredNeutralMolecule(neutral);
                    if (f.isAllPositiveOrZero() && Math.abs(ion.addToMass(f.getMass()) - ionMass) <= dev.absoluteFor(ionMass)) formulas.add(f);
                }
            } else {
                final FormulaConstraints constraints = profile.getFormulaConstraints();
                final Iterator<MolecularFormula> it = getDecomposerFor(constraints.getChemicalAlphabet())
                        .formulaIterator(ion.subtractFromMass(ionMass), dev, constraints);
                while (it.hasNext()) {
                    final MolecularFormula f = it.next();
                    final double rdbe = ionType.measuredNeutralMoleculeToNeutralMolecule(f).rdbe();
                    if (rdbe >= 0 && rdbe == Math.rint(rdbe)) formulas.add(f);
                }
            }
            for (MolecularFormula f : formulas) {
                double score = 0d;
                for (DecompositionScorer s : decompositionScorers) score += s.score(f, ion, parent, input);
                decompositions.add(new Decomposition(f, ion, score));
            }
        }
        decompositions.sort(Comparator.comparingDouble(d -> -d.getScore()));
        return decompositions;
    }

    /**
     * the experiment's ion type; if its ionization is unknown, the ion types the experiment allows
     * (annotation PrecursorIonType[]) of its charge, by default [M+H]+ and [M+Na]+, or [M-H]- and
     * [M+Cl]-
     */
    static List<PrecursorIonType> ionTypesInQuestion(Ms2Experiment exp) {
        final PrecursorIonType ionType = exp.getPrecursorIonType();
        if (!ionType.isIonizationUnknown()) return Arrays.asList(ionType);
        PrecursorIonType[] allowed = exp.getAnnotation(PrecursorIonType[].class);
        if (allowed == null) {
            final PeriodicTable table = PeriodicTable.getInstance();
            allowed = new PrecursorIonType[]{table.ionByName("[M+H]+"), table.ionByName("[M+Na]+"), table.ionByName("[M-H]-"), table.ionByName("[M+Cl]-")};
        }
        final List<PrecursorIonType> list = new ArrayList<>();
        for (PrecursorIonType t : allowed) if (t.getCharge() == ionType.getCharge() && !list.contains(t)) list.add(t);
        return list;
    }

    /**
     * the ion type of a candidate formula: the experiment's, or that of the candidate's ionization
     */
    public static PrecursorIonType ionTypeOf(ProcessedInput input, Decomposition decomposition) {
        final PrecursorIonType ionType = input.getExperimentInformation().getPrecursorIonType();
        return ionType.isIonizationUnknown() ? PrecursorIonType.getPrecursorIonType(decomposition.getIon()) : ionType;
    }

    // graphs and trees

    public FGraph buildGraph(ProcessedInput input, Decomposition decomposition) {
        final FGraph graph = buildGraphWithoutReduction(input, decomposition);
        return reduction == null ? graph : reduction.reduce(graph);
    }

    /**
     * The fragmentation graph of a candidate formula: below the pseudo root the candidate
     * (colour of the parent peak), then for each peak from the heaviest down every sub-formula of
     * the candidate that explains it (with at least -0.5 rings plus double bonds), joined by a loss
     * to every heavier fragment that contains it. A loss weighs the scores of its target fragment,
     * of the loss and of the peak pair.
     */
    public FGraph buildGraphWithoutReduction(ProcessedInput input, Decomposition decomposition) {
        final FGraph graph = new FGraph();
        graph.setAnnotation(ProcessedInput.class, input);
        graph.setAnnotation(Decomposition.class, decomposition);
        graph.setAnnotation(PrecursorIonType.class, ionTypeOf(input, decomposition));
        final FragmentAnnotation<ProcessedPeak> peakOf = graph.getOrCreateFragmentAnnotation(ProcessedPeak.class);
        final List<ProcessedPeak> peaks = input.getMergedPeaks();
        final ProcessedPeak parent = input.getParentPeak();
        final MolecularFormula formula = decomposition.getCandidate();
        final Ionization ion = decomposition.getIon();
        final Deviation dev = input.getMeasurementProfile().getAllowedMassDeviation();
        final Fragment root = graph.addFragment(formula, parent.getIndex());
        peakOf.set(root, parent);
        graph.addLoss(graph.getRoot(), root, decomposition.getScore() + peakScore(parent, input));
        final MassToFormulaDecomposer decomposer = getDecomposerFor(new ChemicalAlphabet(formula.elementArray()));
        final Map<Element, Interval> bounds = new HashMap<>();
        for (Element e : formula.elementArray()) bounds.put(e, new Interval(0, formula.numberOf(e)));
        final List<Fragment> heavier = new ArrayList<>();
        heavier.add(root);
        for (int i = peaks.size() - 2; i >= 0; --i) {
            final ProcessedPeak peak = peaks.get(i);
            final double peakScore = peakScore(peak, input);
            final List<Fragment> added = new ArrayList<>();
            for (MolecularFormula f : decomposer.decomposeToFormulas(ion.subtractFromMass(peak.getMz()), dev, bounds)) {
                if (f.rdbe() < -0.5 || f.equals(formula)) continue;
                final Fragment v = graph.addFragment(f, peak.getIndex());
                peakOf.set(v, peak);
                double vertexScore = peakScore;
                for (DecompositionScorer s : decompositionScorers) vertexScore += s.score(f, ion, peak, input);
                for (Fragment u : heavier) {
                    if (!u.getFormula().isSubtractable(f) || u.getFormula().equals(f)) continue;
                    final Loss loss = graph.addLoss(u, v, 0d);
                    double weight = vertexScore;
                    for (LossScorer s : lossScorers) weight += s.score(loss, input);
                    for (PeakPairScorer s : peakPairScorers) weight += s.score(peakOf.get(u), peak, input);
                    loss.setWeight(weight);
                }
                added.add(v);
            }
            heavier.addAll(added);
        }
        return graph;
    }

    private double peakScore(ProcessedPeak peak, ProcessedInput input) {
        double score = 0d;
        for (PeakScorer s : fragmentPeakScorers) score += s.score(peak, input);
        return score;
    }

    public FTree computeTree(FGraph graph) {
        return computeTree(graph, Double.NEGATIVE_INFINITY, false);
    }

    /**
     * The tree of the graph by the tree builder, annotated; null if it weighs less than the lower
     * bound. With recalibration the peaks are shifted by the median m/z error of the explained
     * peaks and the tree is computed again; the better tree is kept.
     */
    public FTree computeTree(FGraph graph, double lowerbound, boolean recalibrate) {
        final ProcessedInput input = graph.getAnnotationOrThrow(ProcessedInput.class);
        final FTree tree = treeBuilder.computeTree().withLowerbound(lowerbound).solve(input, graph).tree;
        if (tree == null) return null;
        addTreeAnnotations(graph, tree);
        if (recalibrate) {
            final FTree recalibrated = recalibrate(input, graph, tree);
            if (recalibrated != null && recalibrated.getTreeWeight() > tree.getTreeWeight()) return recalibrated;
        }
        return tree;
    }

    private FTree recalibrate(ProcessedInput input, FGraph graph, FTree tree) {
        final FragmentAnnotation<ProcessedPeak> peakOf = tree.getFragmentAnnotationOrThrow(ProcessedPeak.class);
        final Ionization ion = graph.getAnnotationOrThrow(Decomposition.class).getIon();
        final List<Double> errors = new ArrayList<>();
        for (Fragment f : tree) {
            final ProcessedPeak p = peakOf.get(f);
            if (!p.isSynthetic()) errors.add((p.getMz() - ion.addToMass(f.getFormula().getMass())) / p.getMz());
        }
        if (errors.size() < 3) return null;
        errors.sort(null);
        final double shift = errors.get(errors.size() / 2);
        final ProcessedInput shifted = new ProcessedInput(input.getExperimentInformation(), input.getMeasurementProfile());
        for (Map.Entry<Class<?>, Object> e : input.getAnnotations().entrySet()) setAnnotation(shifted, e.getKey(), e.getValue());
        for (ProcessedPeak p : input.getMergedPeaks()) {
            final double mz = p.isSynthetic() ? p.getMz() : p.getMz() * (1d - shift);
            shifted.getMergedPeaks().add(new ProcessedPeak(p.getIndex(), mz, p.getIntensity(), p.getRelativeIntensity(), p.getIonization(),
                    p.getOriginalPeaks().toArray(new Peak[0])));
        }
        return computeTree(buildGraph(shifted, graph.getAnnotationOrThrow(Decomposition.class)), tree.getTreeWeight(), false);
    }

    @SuppressWarnings("unchecked")
    private static <T> void setAnnotation(ProcessedInput input, Class<T> type, Object value) {
        input.setAnnotation(type, (T) value);
    }

    /**
     * Annotates a tree computed from the graph: the input, graph, candidate and ion type; per
     * fragment its peak ({@link Peak} with the relative intensity, 0 for a synthetic parent peak,
     * {@link AnnotatedPeak}, {@link ProcessedPeak}) and the parts of its score ({@link Score});
     * per loss the parts of its score; the {@link TreeScoring}.
     */
    public void addTreeAnnotations(FGraph graph, FTree tree) {
        final ProcessedInput input = graph.getAnnotationOrThrow(ProcessedInput.class);
        final Decomposition decomposition = graph.getAnnotationOrThrow(Decomposition.class);
        final Ionization ion = decomposition.getIon();
        tree.setAnnotation(ProcessedInput.class, input);
        tree.setAnnotation(FGraph.class, graph);
        tree.setAnnotation(Decomposition.class, decomposition);
        tree.setAnnotation(PrecursorIonType.class, graph.getAnnotationOrThrow(PrecursorIonType.class));
        final FragmentAnnotation<ProcessedPeak> processed = tree.getOrCreateFragmentAnnotation(ProcessedPeak.class);
        final FragmentAnnotation<Peak> peaks = tree.getOrCreateFragmentAnnotation(Peak.class);
        final FragmentAnnotation<AnnotatedPeak> annotated = tree.getOrCreateFragmentAnnotation(AnnotatedPeak.class);
        final FragmentAnnotation<Score> fragmentScores = tree.getOrCreateFragmentAnnotation(Score.class);
        for (Fragment f : tree) {
            final ProcessedPeak p = input.getMergedPeaks().get(f.getColor());
            processed.set(f, p);
            peaks.set(f, new Peak(p.getMz(), p.getRelativeIntensity()));
            annotated.set(f, new AnnotatedPeak(f.getFormula(), p.getMz(), p.getRelativeIntensity(), p.getOriginalPeaks().toArray(new Peak[0])));
            final Score score = new Score();
            for (PeakScorer s : fragmentPeakScorers) score.set(s.getClass().getSimpleName(), s.score(p, input));
            for (DecompositionScorer s : decompositionScorers) score.set(s.getClass().getSimpleName(), s.score(f.getFormula(), ion, p, input));
            fragmentScores.set(f, score);
        }
        for (Loss l : tree.losses()) {
            final Score score = new Score();
            for (LossScorer s : lossScorers) score.set(s.getClass().getSimpleName(), s.score(l, input));
            for (PeakPairScorer s : peakPairScorers)
                score.set(s.getClass().getSimpleName(), s.score(processed.get(l.getSource()), processed.get(l.getTarget()), input));
            tree.getOrCreateLossAnnotation(Score.class).set(l, score);
        }
        final boolean[] explainable = new boolean[input.getMergedPeaks().size()], explained = new boolean[explainable.length];
        for (Fragment f : graph) if (f.getColor() >= 0) explainable[f.getColor()] = true;
        for (Fragment f : tree) explained[f.getColor()] = true;
        int measured = 0, explainedPeaks = 0;
        for (ProcessedPeak p : input.getMergedPeaks()) {
            if (p.isSynthetic()) continue;
            ++measured;
            if (explained[p.getIndex()]) ++explainedPeaks;
        }
        final double explainedRatio = explainedRatio(input, explained), explainableRatio = explainedRatio(input, explainable);
        final TreeScoring scoring = new TreeScoring();
        scoring.setTreeScore(tree.getTreeWeight());
        scoring.setOverallScore(tree.getTreeWeight());
        scoring.setExplainedIntensity(explainedRatio);
        scoring.setExplainedIntensityOfExplainablePeaks(explainableRatio > 0 ? explainedRatio / explainableRatio : 0d);
        scoring.setRatioOfExplainedPeaks(measured > 0 ? explainedPeaks / (double) measured : 0d);
        tree.setAnnotation(TreeScoring.class, scoring);
    }

    /**
     * intensity of the peaks the tree explains relative to that of all measured peaks of the input
     */
    public double getIntensityRatioOfExplainedPeaks(ProcessedInput input, FTree tree) {
        final boolean[] explained = new boolean[input.getMergedPeaks().size()];
        for (Fragment f : tree) if (f.getColor() >= 0 && f.getColor() < explained.length) explained[f.getColor()] = true;
        return explainedRatio(input, explained);
    }

    /**
     * as {@link #getIntensityRatioOfExplainedPeaks}, for a tree whose fragments are matched to the
     * peaks by their m/z (with the given ionization) rather than by their colour
     */
    public double getIntensityRatioOfExplainedPeaksFromUnanotatedTree(ProcessedInput input, FTree tree, Ionization ion) {
        final Deviation dev = input.getMeasurementProfile().getAllowedMassDeviation();
        final boolean[] explained = new boolean[input.getMergedPeaks().size()];
        for (Fragment f : tree) {
            final double mz = ion.addToMass(f.getFormula().getMass());
            for (ProcessedPeak p : input.getMergedPeaks())
                if (Math.abs(p.getMz() - mz) <= dev.absoluteFor(mz)) explained[p.getIndex()] = true;
        }
        return explainedRatio(input, explained);
    }

    private static double explainedRatio(ProcessedInput input, boolean[] explained) {
        double all = 0d, sum = 0d;
        for (ProcessedPeak p : input.getMergedPeaks()) {
            if (p.isSynthetic()) continue;
            all += p.getRelativeIntensity();
            if (explained[p.getIndex()]) sum += p.getRelativeIntensity();
        }
        return all > 0 ? sum / all : 0d;
    }
}
