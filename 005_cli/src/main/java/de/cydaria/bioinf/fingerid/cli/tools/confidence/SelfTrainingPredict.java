/*
 * Reads MS2 experiments from a spectral file and, for each one, the fragmentation trees stored as
 * JSON files in a tree directory. For each tree it predicts a probability fingerprint, searches a
 * fingerprint database for candidate structures and estimates a confidence score, then writes at
 * most one tab-separated line per experiment. run checks the arguments, indexes the tree files by
 * name prefix and starts one worker per processor. The workers drain a shared queue of experiments
 * and share one output writer, which is guarded by synchronized. Trees are ranked by their best
 * candidate's score through Instance, and format, convert, fakeInchi and cleanString build the
 * output line and the confidence query.
 */
package de.cydaria.bioinf.fingerid.cli.tools.confidence;

import de.cydaria.bioinf.ChemistryBase.algorithm.Scored;
import de.cydaria.bioinf.ChemistryBase.chem.CompoundWithAbstractFP;
import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.chem.Ionization;
import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.chem.PrecursorIonType;
import de.cydaria.bioinf.ChemistryBase.fp.Fingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.MaskedFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.PredictionPerformance;
import de.cydaria.bioinf.ChemistryBase.fp.ProbabilityFingerprint;
import de.cydaria.bioinf.ChemistryBase.ms.Ms2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FTree;
import de.cydaria.bioinf.ChemistryBase.ms.ft.IonTreeUtils;
import de.cydaria.bioinf.ChemistryBase.ms.ft.TreeScoring;
import de.cydaria.bioinf.ChemistryBase.ms.utils.SimpleSpectrum;
import de.cydaria.bioinf.ConfidenceScore.PredictionException;
import de.cydaria.bioinf.ConfidenceScore.QueryPredictor;
import de.cydaria.bioinf.ConfidenceScore.confidenceScore.ScoredCandidate;
import de.cydaria.bioinf.babelms.GenericParser;
import de.cydaria.bioinf.babelms.MsExperimentParser;
import de.cydaria.bioinf.babelms.json.FTJsonReader;
import de.cydaria.bioinf.chemdb.BioFilter;
import de.cydaria.bioinf.chemdb.ChemicalDatabase;
import de.cydaria.bioinf.chemdb.DatabaseException;
import de.cydaria.bioinf.chemdb.FingerprintCandidate;
import de.cydaria.bioinf.fingerid.Prediction;
import de.cydaria.bioinf.fingerid.SpectralPreprocessor;
import de.cydaria.bioinf.fingerid.blast.CSIFingerIdScoring;
import de.cydaria.bioinf.fingerid.blast.Fingerblast;
import de.cydaria.bioinf.fingerid.blast.FingerblastScoring;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;

import gnu.trove.set.TCharSet;
import gnu.trove.set.hash.TCharHashSet;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * <code>SelfTrainingPredict</code> predicts the molecular structure for a set of
 * precomputed SIRIUS trees and estimates the confidence score for each prediction.
 *
 * Note: Only the top hit (of the top MAX_RANK_BY_TREE_INSTANCE) SIRIUS trees for each compound
 * is written to the output file.
 */
public class SelfTrainingPredict implements CliTool {

    /**
     * Fewest vertices the best-ranked tree may have; below this the experiment is dropped with a
     * warning.
     */
    static final int minNumberOfExplainedPeaks = 3;
    /**
     * At most this many ranked tree instances are looked at per experiment, counting ones skipped
     * by the ion checks.
     */
    static final int MAX_RANK_BY_TREE_INSTANCE = 5;
    /**
     * The scan over ranked instances stops once an instance's score is more than this below the
     * best one.
     */
    static final double MAX_SCORE_DIFF_BY_TREE_INSTANCE = 50d;
    /**
     * Experiments whose ion mass exceeds this are skipped before any tree is read.
     */
    static final double MAXIMUM_ION_MASS = 750.0;


    @Override
    public void run(final ToolSet tools, final Configuration config, final Reporter reporter) {

        final String[] args = config.getArgs();
        // Positional arguments: spectral file, tree directory, confidence model, output file, and
        // an optional exclude file; fewer than four arguments throw ArrayIndexOutOfBoundsException
        // here.
        final File spectralFile = new File(args[0]);
        final Path treeDir = Paths.get(args[1]);
        final Path modelFile = Paths.get(args[2]);
        final Path outputFile = Paths.get(args[3]);
        if (!spectralFile.exists()) {
            reporter.error(this, new FileNotFoundException("no spectral file given"));
            return;
        }
        if (!Files.exists(treeDir)) {
            reporter.error(this, new FileNotFoundException("tree dir does not exists"));
            return;
        }

        if (!Files.exists(modelFile)) {
            reporter.error(this, new FileNotFoundException("no confidence model given"));
            return;
        }
        // The model file name must contain "pubchem" in any letter case, or the run stops.
        if (!modelFile.getFileName().toString().toLowerCase().contains("pubchem")) {
            reporter.error(this, new FileNotFoundException("are you sure this confidence model is for pubchem????"));
            return;
        }
        // The output must not exist yet, since Files.newBufferedWriter with default options would
        // truncate an existing file.
        if (outputFile == null || Files.exists(outputFile)) {
            reporter.error(this, new FileNotFoundException("need a non-existing output file"));
            return;
        }
        final Set<String> excludedInstances;
        if (args.length > 4) {
            final Path excludeFile = Paths.get(args[4]);
            try {
                // Each line of the exclude file is one instance name, matched later against both
                // the cleaned and the raw experiment name.
                excludedInstances = new HashSet<>(Files.readAllLines(excludeFile, Charset.defaultCharset()));
            } catch (IOException e) {
                e.printStackTrace();

                return;
            }
        } else {
            excludedInstances = new HashSet<>();
        }

        // File.list returns null when the path is not a directory, so treeDir must be a directory.
        final String[] filenames = treeDir.toFile().list();
        final HashMap<String, List<String>> prefixToSuffix = new HashMap<>();
        for (String filename : filenames) {
            //exclude other files
            if (!filename.endsWith(".json")) continue;
            // Each .json name must contain '_': the prefix is the text before the first underscore
            // and the suffix keeps the underscore, e.g. "abc_3_MH+.json" gives prefix "abc" and
            // suffix "_3_MH+.json".
            final int pos = filename.indexOf('_');
            final String prefix = filename.substring(0, pos);
            final String suffix = filename.substring(pos, filename.length());
            List<String> list = prefixToSuffix.get(prefix);
            if (list == null) {
                list = new ArrayList<String>();
                prefixToSuffix.put(prefix, list);
            }
            list.add(suffix);
        }


        System.out.println("prefix size " + prefixToSuffix.size());
        // Prints one arbitrary prefix with its suffixes; an empty index makes iterator().next()
        // throw NoSuchElementException.
        String key = prefixToSuffix.keySet().iterator().next();
        System.out.println(key);
        System.out.println(".........");
        for (String s : prefixToSuffix.get(key)) {
            System.out.println(s);
        }
        System.out.println("..........");


        final MsExperimentParser parser = new MsExperimentParser();
        final Prediction prediction;
        try {
            prediction = Prediction.loadFromFile(config.fingeridFile());
        } catch (IOException e) {
            reporter.error(this, e);
            return;
        }
        PrecursorIonType.getPrecursorIonType("[M+H]+");
        final Ionization hIonization = PrecursorIonType.getPrecursorIonType("[M+H]+").getIonization();
        final MolecularFormula water = MolecularFormula.parse("H2O");
        final MolecularFormula ammonia = MolecularFormula.parse("NH3");

        // One worker per available processor, and each worker keeps taking experiments until the
        // queue is empty.
        final int workerCount = Runtime.getRuntime().availableProcessors();
        final ExecutorService executorService = Executors.newFixedThreadPool(workerCount);
        List<Future> futures = new ArrayList<>();
        final CliTool thisTool = this;
        try {
            final QueryPredictor confidencePredictor = QueryPredictor.loadFromFile(modelFile);
            final BufferedWriter bw = Files.newBufferedWriter(outputFile, config.getCharset());
            bw.write("name\tiontype\ttreesize\ttreescore\ttreerank\tmass\tcandidates\tinchi-key\tinchi\tcsi-score\tconfidence-score\tfp\tplatt\n");

            final List<Ms2Experiment> allExperiments;
            try {
                // On a parse failure the writer, pool and prediction are shut down before
                // rethrowing to the outer catch, which reports the error.
                allExperiments = parser.getParser(spectralFile).parseFromFile(spectralFile);
            } catch (IOException e) {
                bw.close();
                executorService.shutdown();
                prediction.shutdown();
                throw e;
            }
            System.out.println("start");

            final ConcurrentLinkedQueue<Ms2Experiment> queue;
            // The queue is the only source of work shared by the workers, and
            // ConcurrentLinkedQueue lets them poll it without locks.
            queue = new ConcurrentLinkedQueue<>(allExperiments);
            for (int i = 0; i < workerCount; ++i) {

                futures.add(executorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        final ChemicalDatabase db_pubchem;
                        try {
                            // Each worker gets its own database handle from the configuration and
                            // closes it when its loop ends.
                            db_pubchem = config.getFingerprintDb();
                            db_pubchem.setBioFilter(BioFilter.ALL);

                            if (!(db_pubchem instanceof ChemicalDatabase)) {
                                reporter.error(thisTool, new RuntimeException("wrong chemical database"));
                                return;
                            }

                        } catch (DatabaseException e) {
                            reporter.error(thisTool, e);
                            return;
                        }
                        // Each worker builds its own Fingerblast and SpectralPreprocessor, so
                        // neither is shared across threads.
                        final Fingerblast fpblast = new Fingerblast(config.getScoringMethod(prediction), db_pubchem);

                        final MaskedFingerprintVersion fpversion = prediction.getFingerid().getMaskedFingerprintVersion();
                        System.out.println("correct fp version?");
                        System.out.println("size " + fpversion.size());

                        final SpectralPreprocessor preprocessor = new SpectralPreprocessor(config.getSirius().getMs2Analyzer());
                        while (!queue.isEmpty()) {
                            Ms2Experiment experiment = queue.poll();
                            // Another worker can take the last element between isEmpty and poll,
                            // so a null result is skipped.
                            if (experiment == null) continue;

                            if (experiment.getIonMass() > MAXIMUM_ION_MASS) continue;
                            try {
                                String cleanName = cleanString(experiment.getName());
                                // Experiments named in the exclude file are skipped, checked in
                                // both cleaned and raw form.
                                if (excludedInstances.contains(cleanName) || excludedInstances.contains(experiment.getName())) {
                                    reporter.report(thisTool, "Instance already computed: " + cleanName);
                                    continue;
                                }
                                // Tree files are looked up by the cleaned experiment name, which
                                // must equal a file prefix.
                                if (!prefixToSuffix.containsKey(cleanName)) {
                                    System.out.println("cannot find: " + cleanName);
                                    continue;
                                }

                                // Maps each parsed tree back to its file name so the tree rank can
                                // be read from the name later.
                                final Map<FTree, String> treeToName = new HashMap<>();
                                //FOR ALL STORED TREES, compute scores and sort trees by score

                                final List<Instance> instances = new ArrayList<>();
                                for (String suffix : prefixToSuffix.get(cleanName)) {
                                    try {
                                        final File treeTarget = treeDir.resolve(cleanName + suffix).toFile();
                                        if (!treeTarget.exists()) {
                                            reporter.error(thisTool, new RuntimeException("error: tree file not found"));
                                            // This returns from the worker's run, so this thread
                                            // takes no further experiments from the queue.
                                            return;
                                        }

                                        System.out.println(experiment.getName() + " vs " + treeTarget.getName().toString());
                                        FTree tree = new GenericParser<FTree>(new FTJsonReader()).parseFromFile(treeTarget).get(0);

                                        PrecursorIonType ion = tree.getAnnotationOrThrow(PrecursorIonType.class);
                                        System.out.println("mass: " + experiment.getIonMass() + " vs " + ion.addIonAndAdduct(tree.getRoot().getFormula().getMass()));
                                        System.out.println("ion1: " + ion.toString());
                                        // Converts the tree to its neutral form; the ion
                                        // annotation before and after is printed for comparison.
                                        tree = new IonTreeUtils().treeToNeutralTree(tree);
                                        System.out.println("ion2: " + tree.getAnnotationOrThrow(PrecursorIonType.class).toString());
                                        // Order matters: the tree is preprocessed first, then the
                                        // spectrum and precursor mass are derived from it, and
                                        // both feed the fingerprint prediction.
                                        preprocessor.preprocessTrees(tree);
                                        final SimpleSpectrum spectrum = preprocessor.preprocess(experiment, tree);
                                        final double precursor = preprocessor.getPrecursorMass(tree);
                                        final ProbabilityFingerprint platts = prediction.predictProbabilityFingerprint(spectrum, tree, precursor);

                                        //compute score
                                        final List<Scored<FingerprintCandidate>> results = fpblast.search(tree.getRoot().getFormula(), platts);
                                        // A tree with no database candidates for its root formula
                                        // is skipped, and the other trees are still tried.
                                        if (results.size() == 0) {
                                            reporter.warn(thisTool, "no candidates for instance " + experiment.getName());
                                            continue;
                                        }
                                        // The instance score is the top candidate's search score,
                                        // not the tree score, so trees are ranked by how well
                                        // their best structure matches.
                                        instances.add(new Instance(tree, results.get(0).getScore(), platts, results));
                                        treeToName.put(tree, treeTarget.getName());
                                    } catch (RuntimeException e) {
                                        // A runtime error on one tree is reported with its file
                                        // name, and the remaining trees of the experiment are
                                        // still processed.
                                        reporter.error(thisTool, new File(cleanName + suffix), e);
                                    }
                                }
                                if (instances.size() == 0) {
                                    // Thrown exceptions here are caught at the per-experiment
                                    // RuntimeException handler, which only warns and moves to the
                                    // next experiment.
                                    throw new RuntimeException("no trees have been parsed");
                                }
                                // Instance.compareTo negates the score comparison, so the highest
                                // score comes first; scores 10 and 30 sort as 30, 10.
                                Collections.sort(instances);
                                if (instances.size() > 1) {
                                    if (instances.get(0).score < instances.get(1).score) {
                                        throw new RuntimeException("scores are sorted in wrong direction");
                                    }
                                }
                                if (instances.get(0).tree.numberOfVertices() < minNumberOfExplainedPeaks) {
                                    throw new RuntimeException("best tree does not contain enough peaks for " + experiment.getName());
                                }
                                //write the first acceptable instance to the output file
                                int rank = 1;
                                double bestScore = instances.get(0).score;
                                for (Instance instance : instances) {
                                    // rank is raised before the checks below, so skipped instances
                                    // still use up one of the slots; with the limit of 5, at most
                                    // five instances are examined.
                                    if (rank > MAX_RANK_BY_TREE_INSTANCE) break;
                                    ++rank;
                                    // The tree rank is the second underscore-separated field of
                                    // the file name, e.g. "abc_3_MH+.json" gives 3; a non-numeric
                                    // field throws NumberFormatException, which is caught for the
                                    // whole experiment.
                                    final int treeRank = Integer.parseInt(treeToName.get(instance.tree).split("_")[1]);
                                    final double score = instance.score;
                                    // Example: best score 100 and this score 40 differ by 60,
                                    // which is more than 50, so the scan stops and nothing more is
                                    // written.
                                    if ((bestScore - score) > MAX_SCORE_DIFF_BY_TREE_INSTANCE) {
                                        break;
                                    }

                                    final PrecursorIonType ion = instance.tree.getAnnotationOrThrow(PrecursorIonType.class);
                                    // Only trees whose ionization equals that of [M+H]+ are
                                    // accepted; others move on to the next ranked tree.
                                    if (!ion.getIonization().equals(hIonization)) {
                                        reporter.warn(thisTool, "best tree has not [M+H]+ Ionization (ignoring adduct) but " + ion.toString() + " for " + experiment.getName());
                                        continue;
                                    }
                                    // Allowed adducts are none or NH3.
                                    if (!(ion.getAdduct().isEmpty() || ion.getAdduct().equals(ammonia))) {
                                        reporter.warn(thisTool, "best tree has adduct different from NH3: " + ion.toString() + " for " + experiment.getName());
                                        continue;
                                    }

                                    //check insource frament to be water
                                    final MolecularFormula inSource = ion.getInSourceFragmentation();
                                    // Allowed in-source losses are none or H2O.
                                    if (!(inSource.isEmpty() || inSource.equals(water))) {
                                        reporter.warn(thisTool, "best tree has in source fragment different from H2O: " + ion.toString() + " for " + experiment.getName());
                                        continue;
                                    }

                                    if (instance.results.get(0).getCandidate().getBitset() < 4) continue;

                                    // The query carries only the tree's root formula as an InChI,
                                    // plus the predicted probabilities.
                                    final CompoundWithAbstractFP<ProbabilityFingerprint> query = new CompoundWithAbstractFP<>(fakeInchi(instance.tree), instance.platts);

                                    // Confidence is estimated from the query fingerprint against
                                    // all candidates returned by the search, in their search
                                    // order.
                                    final double confidenceScore = confidencePredictor.estimateProbability(query, convert(instance.results));
                                    // The writer is shared by all workers, so writing, newline and
                                    // flush happen together under its lock to keep lines whole.
                                    synchronized (bw) {
                                        bw.write(format(experiment, instance.tree, treeRank, instance.platts, instance.results, confidenceScore));
                                        bw.newLine();
                                        bw.flush();

                                        reporter.report(thisTool, "found compound for " + experiment.getName() + ": " + instance.results.get(0).getCandidate().getInchi().in2D);
                                        // Breaks the loop over instances, so only the first
                                        // accepted instance of an experiment is written.
                                        break; //already found compound, write hit
                                    }
                                }
                            } catch (IOException e) {
                                reporter.warn(thisTool, "IOException for instance " + experiment.getName() + ":\n" + e.getMessage());
                            } catch (PredictionException e) {
                                reporter.warn(thisTool, "PredictionException for instance " + experiment.getName() + ":\n" + e.getMessage());
                            } catch (RuntimeException e) {
                                reporter.warn(thisTool, "some error happened for instance " + experiment.getName() + ":\n" + e.getMessage());
                            }
                        }
                        try {
                            db_pubchem.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                }));
            }
            for (Future future : futures) {
                try {
                    future.get();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }
            bw.close();
            executorService.shutdown();
            prediction.shutdown();
        } catch (IOException e) {
            e.printStackTrace();
            reporter.error(this, spectralFile, e);
            return;
        }

    }

    /**
     * Orders scored candidates in getTopHits.
     */
    private static final Comparator<ScoredCandidate> SCORED_CANDIDATE_COMPARATOR = new ScoredCandidate.MaxBestComparator();

    /**
     * Scores every candidate against the estimated fingerprint with CSIFingerIdScoring, built from
     * the given performance stats and prepared with the estimate first, then sorts them with the
     * comparator.
     */
    private List<ScoredCandidate> getTopHits(final ProbabilityFingerprint estimated_platts, final List<CompoundWithAbstractFP<Fingerprint>> candidates, int maxCandidates, PredictionPerformance[] stats) {
        final FingerblastScoring scorer = new CSIFingerIdScoring(stats);
        final List<ScoredCandidate> scoredCandidates = new ArrayList<>();
        scorer.prepare(estimated_platts);
        for (CompoundWithAbstractFP<Fingerprint> c : candidates) {
            final double candidateScore = scorer.score(estimated_platts, c.getFingerprint());
            scoredCandidates.add(new ScoredCandidate(c, candidateScore));
        }
        Collections.sort(scoredCandidates, SCORED_CANDIDATE_COMPARATOR);
        // A negative maxCandidates means no limit; e.g. 5 with 8 candidates returns a subList view
        // of the first 5, while -1 returns all 8.
        if (scoredCandidates.size() > maxCandidates && maxCandidates >= 0) {
            return scoredCandidates.subList(0, maxCandidates);
        } else return scoredCandidates;
    }

    /**
     * Builds an InChI with a null key whose only layer is the root formula in Hill order, e.g.
     * C6H12O6 gives "InChI=1S/C6H12O6/".
     */
    private InChI fakeInchi(final FTree tree) {
        final String formula = tree.getRoot().getFormula().formatByHill();
        return new InChI(null, "InChI=1S/" + formula + "/");
    }

    /**
     * Java cannot create a generic array directly, so the raw array creation below needs the
     * unchecked suppression.
     */
    @SuppressWarnings("unchecked")
    private CompoundWithAbstractFP<Fingerprint>[] convert(List<Scored<FingerprintCandidate>> fingerprintcandidates) {
        // Keeps the input order, pairing each candidate's InChI with its fingerprint.
        CompoundWithAbstractFP<Fingerprint>[] candidates = new CompoundWithAbstractFP[fingerprintcandidates.size()];
        int pos = 0;
        for (Scored<FingerprintCandidate> fingerprintcandidate : fingerprintcandidates) {
            candidates[pos++] = new CompoundWithAbstractFP<>(fingerprintcandidate.getCandidate().getInchi(), fingerprintcandidate.getCandidate().getFingerprint());
        }
        return candidates;
    }


    /**
     * Builds one output line with columns in the order of the header written in run; the hit list
     * must not be empty because hits.get(0) is read.
     */
    private String format(final Ms2Experiment experiment, final FTree tree, int treeRank, final ProbabilityFingerprint platts, final List<Scored<FingerprintCandidate>> hits, final double confidenceScore) {
        final StringBuilder builder = new StringBuilder();
        final Scored<FingerprintCandidate> bestHit = hits.get(0);
        int candNumber = hits.size();
        builder.append(cleanString(experiment.getName()));
        builder.append("\t");
        builder.append(cleanString(tree.getAnnotationOrThrow(PrecursorIonType.class).toString()));
        builder.append("\t");
        builder.append(tree.numberOfVertices());
        builder.append("\t");
        builder.append(tree.getAnnotationOrThrow(TreeScoring.class).getOverallScore());
        builder.append("\t");
        builder.append(treeRank);
        builder.append("\t");
        builder.append(experiment.getIonMass());
        builder.append("\t");
        // we assume that we have at least one candidate
        builder.append(candNumber);
        builder.append("\t");
        builder.append(bestHit.getCandidate().getInchiKey2D());
        builder.append("\t");
        builder.append(bestHit.getCandidate().getInchi().in2D);
        builder.append("\t");
        builder.append(bestHit.getScore());
        builder.append("\t");
        builder.append(confidenceScore);
        builder.append("\t");
        // The best hit's fingerprint is written as one unbroken string of bits, e.g.
        // true,false,true gives "101".
        final boolean[] bools = bestHit.getCandidate().getFingerprint().toBooleanArray();
        for (boolean bool : bools) {
            builder.append(bool ? '1' : '0');
        }
        // Each predicted probability gets its own tab-separated column, so the "platt" header
        // covers as many columns as the fingerprint has entries.
        double[] doubles = platts.toProbabilityArray();
        for (double aDouble : doubles) {
            builder.append("\t");
            builder.append(aDouble);
        }
        return builder.toString();
    }

    /**
     * These characters are removed from instance names and ion types, as self-compute-trees
     * removes them from its tree file names. For example, "[M+H]+" becomes "M+H+" and "Cmp 1:a_b"
     * becomes "Cmp1ab".
     */
    private static TCharSet forbidden = new TCharHashSet(new char[]{' ', ':', '\\', '/', '[', ']', '_'});

    /**
     * Keeps every character not in the forbidden set, in order; the result is never longer than
     * the input.
     */
    private String cleanString(String s) {
        final StringBuilder builder = new StringBuilder(s.length());
        final char[] chars = s.toCharArray();
        for (char c : chars) {
            if (!forbidden.contains(c)) builder.append(c);
        }
        return builder.toString();
    }

    @Override
    public String getName() {
        return "self-predict";
    }

    @Override
    public String getDescription() {
        return "predicts fingerprint, structure and confidence score for unknown compounds.";
    }

    /**
     * Holds one tree's results for one experiment: the neutral tree, its best candidate score, the
     * predicted fingerprint and the full candidate list.
     */
    private class Instance implements Comparable<Instance> {
        FTree tree;
        double score;
        ProbabilityFingerprint platts;
        List<Scored<FingerprintCandidate>> results;


        Instance(FTree tree, double score, ProbabilityFingerprint platts, List<Scored<FingerprintCandidate>> results) {
            this.tree = tree;
            this.score = score;
            this.platts = platts;
            this.results = results;
        }

        @Override
        public int compareTo(Instance o) {
            // Negation reverses Double.compare, so sorting puts higher scores first.
            return -Double.compare(score, o.score);
        }
    }

}
