/*
 * Evaluates a trained fingerprint predictor on an independent set of annotated spectra. Each
 * spectrum file is annotated, its fragmentation tree is computed and a probabilistic fingerprint
 * is predicted; unless searching is switched off, database candidates with the tree's formula are
 * then ranked against that prediction. Worker threads drain one shared file queue and share the
 * model, the database executor, the annotator and the two output writers, synchronizing on the
 * annotator and the writers. Ranks of novel compounds, whose 2D InChI is absent from the training
 * set, are tallied into top-1/2/5/10 counters. After all workers finish, the search-results file
 * is read back to compute an independent F1, which is reported next to the cross-validation F1.
 */
package de.cydaria.bioinf.fingerid.cli.tools;

import de.cydaria.bioinf.ChemistryBase.algorithm.Scored;
import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.fp.ArrayFingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.Fingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.PredictionPerformance;
import de.cydaria.bioinf.ChemistryBase.fp.ProbabilityFingerprint;
import de.cydaria.bioinf.ChemistryBase.ms.Ms2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FTree;
import de.cydaria.bioinf.ChemistryBase.ms.utils.SimpleSpectrum;
import de.cydaria.bioinf.babelms.MsExperimentParser;
import de.cydaria.bioinf.chemdb.AbstractChemicalDatabaseSynchronousExecutor;
import de.cydaria.bioinf.chemdb.BioFilter;
import de.cydaria.bioinf.chemdb.ChemicalDatabase;
import de.cydaria.bioinf.chemdb.FingerprintCandidate;
import de.cydaria.bioinf.fingerid.Prediction;
import de.cydaria.bioinf.fingerid.SpectralPreprocessor;
import de.cydaria.bioinf.fingerid.blast.Fingerblast;
import de.cydaria.bioinf.fingerid.cli.AnnotateData;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.CliUtils;
import de.cydaria.bioinf.fingerid.cli.Compound;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.StatisticsFromPredictions;
import de.cydaria.bioinf.fingerid.cli.ToolSet;
import de.cydaria.bioinf.sirius.IdentificationResult;

import gnu.trove.list.array.TIntArrayList;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class IndependentTestset implements CliTool {
    @Override
    public void run(final ToolSet tools, final Configuration config, final Reporter reporter) {
        // Command-line flags: nosearch writes predictions without ranking, onlyNovel skips
        // compounds that occur in the training set, and bio restricts the database with the bio
        // filter.
        boolean bio = false;
        boolean nosearch=false;
        boolean onlyNovel=false;
        // A concurrent queue because every worker polls from it; it is filled completely before
        // any worker starts.
        final ConcurrentLinkedQueue<File> files = new ConcurrentLinkedQueue<>();
        // --no-search, --bio and --novel set flags, and every argument other than --bio and
        // --novel is also tried as a path: an existing file is queued, an existing directory
        // queues its direct entries (listFiles is not recursive), and anything else is ignored.
        for (String arg : config.getArgs()) {
            if (arg.equals("--no-search")) nosearch=true;
            if (arg.equals("--bio")) bio=true;
            else if (arg.equals("--novel")) onlyNovel=true;
            else {
                final File f = new File(arg);
                if (f.exists()) {
                    if (f.isDirectory()) {
                        files.addAll(Arrays.asList(f.listFiles()));
                    } else {
                        files.add(f);
                    }
                }
            }
        }
        // When no argument yields a file, the independent test files from the configuration are
        // used instead.
        if (files.isEmpty()) files.addAll(Arrays.asList(config.getIndependentFiles()));
        // Final copies, so the anonymous worker class below can read the flags and this tool.
        final boolean onlyNovelFinal=onlyNovel;
        final boolean nosearchFinal=nosearch;
        final CliTool thisTool = this;

        // Sized to the processor count, which matches the number of workers submitted below.
        final ExecutorService service = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

        final Prediction prediction;
        try {
            prediction = Prediction.loadFromFile(config.fingeridFile());
        } catch (IOException e) {
            reporter.error(this, e);
            return;
        }

        final AbstractChemicalDatabaseSynchronousExecutor dbExecutor;
        final Fingerblast fpblast;
        final PredictionPerformance[] crossvalStats;
        final Fingerprint[] trainingFingerprints;
        final String[] trainingInchiKeys;
        // Set only once the executor exists, so the error path below closes it only if it was
        // opened.
        AbstractChemicalDatabaseSynchronousExecutor openedExecutor = null;

        try {
            ChemicalDatabase db = config.getFingerprintDb();
            if (bio) db.setBioFilter(BioFilter.ONLY_BIO);
            final int workerCount = Runtime.getRuntime().availableProcessors();
            // Half as many database handles as processors, but at least one. With 8 processors
            // this gives 4 handles (the original plus 3 clones); with 1 processor it gives max(1,
            // 0) = 1. The bio filter is set on the original before cloning.
            final ChemicalDatabase[] databases =  new ChemicalDatabase[Math.max(1, workerCount/2)];
            databases[0] = db;
            for (int i=1; i < databases.length; ++i) {
                databases[i] = db.clone();
            }
            dbExecutor = new AbstractChemicalDatabaseSynchronousExecutor(databases);
            openedExecutor = dbExecutor;
            fpblast = new Fingerblast(config.getScoringMethod(prediction), dbExecutor);

            // Cross-validation performances of the loaded model, used only for the F1 figure in
            // the final report.
            crossvalStats = prediction.getFingerid().getPredictionPerformances();

            trainingFingerprints = new Fingerprint[prediction.getFingerid().numberOfTrainingData()];
            trainingInchiKeys = new String[trainingFingerprints.length];
            {
                // inchikeys are used to compare inchis
                final HashMap<String, Compound> compoundHashMap = new HashMap<>();
                // Maps each configured compound's 2D InChI to its 2D key, so the model's training
                // InChIs can be turned into keys.
                final HashMap<String, String> inchi2key = new HashMap<>();
                for (Compound c : config.getCompounds()) {
                    inchi2key.put(c.getInchi().in2D, c.getInchi().key2D());
                    compoundHashMap.put(c.getInchi().key2D(), c);
                }
                // For each training entry, the fingerprint is looked up in the database by key; if
                // the database returns none, the configuration's fingerprint for the compound with
                // that key is used.
                for (int k=0; k < trainingFingerprints.length; ++k) {
                    trainingInchiKeys[k] = inchi2key.get(prediction.getFingerid().getInchis()[k]);
                    trainingFingerprints[k] = dbExecutor.lookupFingerprintByInChI(new InChI(trainingInchiKeys[k], null));
                    if (trainingFingerprints[k] == null) {
                        final Compound c = compoundHashMap.get(trainingInchiKeys[k]);
                        trainingFingerprints[k] = config.getFingerprint(c).asArray();
                    }
                }
            }
        } catch (IOException e) {
            // Releases what was opened so far: the model and the pool always exist here, the
            // executor only if construction got that far.
            reporter.error(this, e);
            if (openedExecutor != null) openedExecutor.close();
            prediction.shutdown();
            service.shutdown();
            return;
        }
        // Copies the model's training fingerprints into an array sized to the training set.
        final ArrayFingerprint[] trainFps = new ArrayFingerprint[prediction.getFingerid().numberOfTrainingData()];
        for (int k=0; k < trainFps.length; ++k) {
            trainFps[k] = prediction.getFingerid().getTrainingFingerprints()[k];
        }

        // A single annotator shared by all workers; its use is serialized by the synchronized
        // block around parsing.
        final AnnotateData annotateData = new AnnotateData(dbExecutor, config.getSirius(),config.getIonMode(), config.getAllowedIonizations());
        final MsExperimentParser parser = new MsExperimentParser();
        final SpectralPreprocessor preprocessor = new SpectralPreprocessor(config.getSirius().getMs2Analyzer());

        // Training InChIs reduced to their 2D form, so the novelty test compares them with each
        // experiment's 2D InChI.
        final HashSet<String> knownInchis = new HashSet<>();
        for (String inchi : prediction.getFingerid().getInchis()) knownInchis.add(InChI.inchi2d(inchi));
        // One-element arrays so the anonymous worker can increment these counters; every increment
        // happens while the lock on bw is held.
        final int[] top1 = new int[]{0};
        final int[] top2 = new int[]{0};
        final int[] top5 = new int[]{0};
        final int[] top10 = new int[]{0};
        final int[] overall = new int[]{0};

        // Both files are created in the working directory and overwritten on each run: rw receives
        // one ranking row per ranked compound, and bw one row per written prediction.
        try (final BufferedWriter rw = Files.newBufferedWriter(new File("independent_ranking.csv").toPath(), config.getCharset())){
            try (final BufferedWriter bw = Files.newBufferedWriter(new File("independent_search_results.csv").toPath(), config.getCharset())) {
                {
                    final List<Future> futures = new ArrayList<>();
                    // One worker per processor; each loops until the shared queue is empty.
                    for (int i = 0; i < Runtime.getRuntime().availableProcessors(); ++i) {
                        futures.add(service.submit(new Runnable() {
                            @Override
                            public void run() {
                                while (!files.isEmpty()) {
                                    File f = files.poll();
                                    // Another worker can take the last file between isEmpty and
                                    // poll, which leaves f null.
                                    if (f == null) continue;
                                    try {
                                        final Ms2Experiment experiment;
                                        // Only one worker at a time parses and annotates, because
                                        // parser and annotateData are single instances shared by
                                        // all workers. Any exception here skips the file without a
                                        // message, and only the first experiment in a file is
                                        // used.
                                        synchronized (annotateData) {
                                            try {
                                                experiment = annotateData.annotateData(parser.getParser(f).parseFromFile(f).get(0));
                                            } catch (Exception e) {
                                                continue;
                                            }
                                        }
                                        InChI inchi = experiment.getAnnotation(InChI.class);
                                        // Without both a formula and an InChI annotation, a
                                        // compound can be neither predicted nor ranked, so it is
                                        // reported as skipped.
                                        if (experiment.getMolecularFormula() == null || inchi == null) {
                                            reporter.reportSkip(thisTool, f);
                                            continue;
                                        }
                                        // Looks up the annotated structure by its 2D key; if the
                                        // database does not contain it, the file is skipped
                                        // without a message.
                                        List<FingerprintCandidate> fingerprintCandidates = dbExecutor.lookupFingerprintsByInchis(Arrays.asList(experiment.getAnnotation(InChI.class).key2D()));
                                        if (fingerprintCandidates.isEmpty()) {
                                            continue;
                                        }
                                        // The true fingerprint, taken from the first database hit
                                        // and reduced by the model's mask so that it covers the
                                        // same positions as the prediction.
                                        final Fingerprint realFp = prediction.getFingerid().getMaskedFingerprintVersion().mask(fingerprintCandidates.get(0).getFingerprint().asArray());

                                        // Novel means that the 2D InChI does not occur among the
                                        // training InChIs.
                                        final boolean novel = !knownInchis.contains(inchi.in2D);
                                        if (!novel && onlyNovelFinal) {
                                            continue;
                                        }

                                        reporter.report(thisTool, "process " + (novel ? "novel" : "known") + " compound " + f.getName());
                                        final IdentificationResult result;
                                        try {
                                            // Computes the fragmentation tree for the annotated
                                            // formula; a runtime failure is printed, warned about,
                                            // and the file is skipped.
                                            result = config.getSirius().compute(experiment, experiment.getMolecularFormula(), true);
                                        } catch (RuntimeException e) {
                                            e.printStackTrace();
                                            reporter.warn(thisTool, f, "error while computing tree");
                                            continue;
                                        }
                                        final FTree tree = result.getResolvedTree();
                                        if (tree == null) {
                                            reporter.warn(thisTool, f, "no tree found for molecular formula: " + experiment.getMolecularFormula());
                                            continue;
                                        }
                                        // The trees are preprocessed before the spectrum is
                                        // derived from the experiment and the tree, and the
                                        // precursor mass comes from the tree; all three feed the
                                        // prediction.
                                        preprocessor.preprocessTrees(tree);
                                        final SimpleSpectrum spectrum = preprocessor.preprocess(experiment, tree);
                                        final double precursor = preprocessor.getPrecursorMass(tree);
                                        final ProbabilityFingerprint platts = prediction.predictProbabilityFingerprint(spectrum, tree, precursor);

                                        // Without search, the true 0/1 fingerprint and the
                                        // predicted probabilities are written for known and novel
                                        // compounds alike, the performance is printed, and ranking
                                        // is skipped.
                                        if (nosearchFinal) {
                                            synchronized (bw) {
                                                bw.write(CliUtils.removeExtName(f));
                                                bw.write('\t');
                                                bw.write(inchi.key);
                                                bw.write('\t');
                                                bw.write(inchi.in2D);
                                                bw.write('\t');
                                                bw.write(realFp.toOneZeroString());
                                                bw.write('\t');
                                                bw.write(platts.toTabSeparatedString());
                                                bw.write('\n');
                                                System.out.println(platts.getPerformance(realFp)+"\n");

                                            }
                                            continue;
                                        }

                                        // Searches candidates for the tree root's formula.
                                        // Candidates are scanned in the returned order, and the
                                        // rank is the 1-based position of the first one whose 2D
                                        // InChI key equals the annotated key.
                                        final List<Scored<FingerprintCandidate>> results = fpblast.search(tree.getRoot().getFormula(), platts);
                                        int rank = -1;
                                        for (int k = 0; k < results.size(); ++k) {
                                            final Scored<FingerprintCandidate> res = results.get(k);
                                            if (res.getCandidate().getInchiKey2D().equals(experiment.getAnnotationOrThrow(InChI.class).key2D())) {
                                                rank = k + 1;
                                                break;
                                            }
                                        }
                                        // A structure that is not among the candidates gets no
                                        // rank and produces no output row.
                                        if (rank < 0) {
                                            reporter.warn(thisTool, f, "correct compound not found in database");
                                            continue;
                                        } else {
                                            reporter.report(thisTool, "found " + (novel ? "novel" : "known") + " compound at rank " + rank + " / " + results.size() + " with score " + results.get(rank - 1).getScore() + " and prediction performance " + platts.getPerformance(realFp.asBooleans()) + "\n");
                                            // Only novel compounds enter the counters and the
                                            // results file. For example, rank 3 increments
                                            // overall, top5 and top10, but not top1 or top2.
                                            if (novel) synchronized (bw) {
                                                ++overall[0];
                                                if (rank == 1) ++top1[0];
                                                if (rank <= 2) ++top2[0];
                                                if (rank <= 5) ++top5[0];
                                                if (rank <= 10) ++top10[0];
                                                bw.write(CliUtils.removeExtName(f));
                                                bw.write('\t');
                                                bw.write(inchi.key);
                                                bw.write('\t');
                                                bw.write(inchi.in2D);
                                                bw.write('\t');
                                                // The fingerprint written here is the matched
                                                // candidate's, whose 2D key equals the annotated
                                                // one.
                                                bw.write(results.get(rank - 1).getCandidate().getFingerprint().toOneZeroString());
                                                bw.write('\t');
                                                bw.write(platts.toTabSeparatedString());
                                                bw.write('\n');
                                            }
                                        }
                                        if (results.isEmpty()) continue;
                                        // look up nearest neighbour in training data
                                        final Fingerprint topCandidateFp = dbExecutor.lookupFingerprintByInChI(results.get(0).getCandidate().getInchi()).asArray();
                                        final Fingerprint realCandidate = dbExecutor.lookupFingerprintByInChI(inchi).asArray();
                                        double maxTanimoto = 0;
                                        String neirestNeighbour = null;
                                        String nkey = null;
                                        // Scans all training fingerprints for the highest Tanimoto
                                        // similarity to the true structure. An entry whose InChI
                                        // equals the query's 2D InChI replaces the current best
                                        // regardless of its similarity. Because the maximum starts
                                        // at 0, if every similarity is 0 and no InChI matches, the
                                        // neighbour stays null and is written as the text null.
                                        for (int k = 0; k < trainingFingerprints.length; ++k) {
                                            double tanimoto = trainingFingerprints[k].tanimoto(realCandidate);
                                            if (tanimoto>maxTanimoto || prediction.getFingerid().getInchis()[k].equals(inchi.in2D)) {
                                                maxTanimoto = tanimoto;
                                                neirestNeighbour = prediction.getFingerid().getInchis()[k];
                                                nkey = trainingInchiKeys[k];
                                            }
                                        }
                                        // Ranking row: top-candidate versus true-structure
                                        // similarity, file name without extension, 2D key, 2D
                                        // InChI, rank, candidate count, best training similarity,
                                        // and that neighbour's key and InChI.
                                        synchronized (rw) {
                                            rw.write(String.valueOf(topCandidateFp.tanimoto(realCandidate)));
                                            rw.write('\t');
                                            rw.write(CliUtils.removeExtName(f));
                                            rw.write('\t');
                                            rw.write(inchi.key2D());
                                            rw.write('\t');
                                            rw.write(inchi.in2D);
                                            rw.write('\t');
                                            rw.write(String.valueOf(rank));
                                            rw.write('\t');
                                            rw.write(String.valueOf(results.size()));
                                            rw.write('\t');
                                            rw.write(String.valueOf(maxTanimoto));
                                            rw.write('\t');
                                            rw.write(String.valueOf(nkey));
                                            rw.write('\t');
                                            rw.write(String.valueOf(neirestNeighbour));
                                            rw.write('\n');
                                            System.out.println("Neirest neighbour is " + neirestNeighbour + " with " + (maxTanimoto * 100) + " % similarity");
                                        }
                                    } catch (IOException e) {
                                        reporter.error(thisTool, f, e);
                                    }
                                }
                            }
                        }));
                    }
                    // Waits for every worker before leaving the block, so the writers are not
                    // closed while a worker still writes; only the first failure is kept, and it
                    // is rethrown after all workers have ended.
                    ExecutionException failure = null;
                    for (Future future : futures) {
                        try {
                            future.get();
                        } catch (ExecutionException e) {
                            if (failure == null) failure = e;
                        }
                    }
                    if (failure != null) throw failure;
                }
            } catch (InterruptedException e) {
                // An interruption is only printed; the summary below still runs.
                e.printStackTrace();
            } catch (ExecutionException e) {
                // A worker failure ends the tool before the summary, but the finally block still
                // releases the model, the executor and the pool.
                e.printStackTrace();
                return;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on every exit from the try, including the early return after a worker failure.
            prediction.shutdown();
            dbExecutor.close();
            service.shutdown();
        }

        // Factor that turns a count into a percentage of ranked novel compounds: with 40 ranked,
        // 100/40 = 2.5, so 10 top-1 hits print as 25 %.
        final double overallf = 100d/overall[0];
        try {
            // Reads back the results file written above to compute per-position performance on the
            // independent set. Both F1 averages are shown as whole percent, truncated by the int
            // cast.
            final PredictionPerformance[] independentStats = StatisticsFromPredictions.makeStatistics(Paths.get("independent_search_results.csv").toFile());
            reporter.report(this, String.format(Locale.US,
                    "Results:\nCrossvalidation F1=%3d %%\nIndependent: F1=%3d %%\nIndependent ranks:\nTop 1 = %d of %d (%3d %%)\nTop 2 = %d of %d (%3d %%)\nTop 5 = %d of %d (%3d %%)\nTop 10 = %d of %d (%3d %%)\n",
                    (int) (100 * PredictionPerformance.averageF1(crossvalStats)),
                    (int) (100 * PredictionPerformance.averageF1(independentStats)),
                    top1[0], overall[0], (int) (top1[0] * overallf),
                    top2[0], overall[0], (int) (top2[0] * overallf),
                    top5[0], overall[0], (int) (top5[0] * overallf),
                    top10[0], overall[0], (int) (top10[0] * overallf)));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the indices of every training fingerprint that ties for the highest similarity to
     * fp, where similarity is Tanimoto rounded to whole percent, so near values count as ties. For
     * example, 0.834 and 0.8349 both become 83 and are both returned, while 0.8351 becomes 84 and
     * would win alone. Because the best score starts at -1, the first entry is always accepted, so
     * a non-empty array never yields an empty result.
     */
    private int[] findNearestNeighbours(Fingerprint fp, Prediction prediction, ArrayFingerprint[] trainFps) {
        int bestTanimoto = -1;
        final TIntArrayList best = new TIntArrayList();

        for (int k=0; k < trainFps.length; ++k) {
            int tanimoto = (int)Math.round(100d*fp.tanimoto(trainFps[k]));
            if (tanimoto >= bestTanimoto) {
                if (tanimoto > bestTanimoto) best.clear();
                best.add(k);
                bestTanimoto = tanimoto;
            }
        }
        return best.toArray();
    }

    @Override
    public String getName() {
        return "independent";
    }

    @Override
    public String getDescription() {
        return "predict fingerprints on independent testset";
    }
}
