/*
 * Evaluates how well several fingerprint scorings rank the correct structure among the database
 * candidates that share its molecular formula. run reads tree dot files and an optional query file
 * from the arguments, opens a pool of database instances, and builds paired predicted and
 * reference fingerprints from the cross-validation files through parseReferences. compute turns
 * these into a CSI scoring, a Platt scoring and one covariance scoring per tree. computeRankings
 * then spreads the query lines over worker threads that share the database executor, the scorings
 * and the ranking builders. For each scoring, the top-0 to top-9 results are printed at the end.
 */
package de.cydaria.bioinf.fingerid.cli.tools.temp;

import de.cydaria.bioinf.ChemistryBase.algorithm.Ranking;
import de.cydaria.bioinf.ChemistryBase.algorithm.Scored;
import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.fp.BooleanFingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.Fingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.MaskedFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.PredictionPerformance;
import de.cydaria.bioinf.ChemistryBase.fp.ProbabilityFingerprint;
import de.cydaria.bioinf.chemdb.AbstractChemicalDatabase;
import de.cydaria.bioinf.chemdb.AbstractChemicalDatabaseSynchronousExecutor;
import de.cydaria.bioinf.chemdb.BioFilter;
import de.cydaria.bioinf.chemdb.ChemicalDatabase;
import de.cydaria.bioinf.chemdb.DatabaseException;
import de.cydaria.bioinf.chemdb.FingerprintCandidate;
import de.cydaria.bioinf.fingerid.Prediction;
import de.cydaria.bioinf.fingerid.blast.CSIFingerIdScoring;
import de.cydaria.bioinf.fingerid.blast.CovarianceScoring;
import de.cydaria.bioinf.fingerid.blast.FingerblastScoring;
import de.cydaria.bioinf.fingerid.blast.ProbabilityEstimateScoring;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.CliUtils;
import de.cydaria.bioinf.fingerid.cli.Compound;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Command-line tool whose fields are set once in run and then read by the worker threads started
 * in computeRankings.
 */
public class CovarianceScoringEvaluation implements CliTool {

    private Configuration configuration;
    private Reporter reporter;
    private Prediction prediction;
    /**
     * Number of worker threads: the processor count, halved when there are more than 20
     * processors. For example, 32 processors give 16 workers, and 16 processors also give 16.
     */
    private int workerCount;
    private MaskedFingerprintVersion fpversion;
    /**
     * Chooses the ONLY_BIO filter when true. It starts false and nothing in this class sets it, so
     * run selects ALL.
     */
    private boolean useBio = false;
    /**
     * Shared by all workers for formula lookups over the database pool built in run. It is closed
     * in run's finally block.
     */
    private AbstractChemicalDatabaseSynchronousExecutor dbExecutor;


    @Override
    public void run(ToolSet tools, Configuration config, Reporter reporter) {
        this.configuration = config;
        this.reporter = reporter;
        try {
            workerCount = Runtime.getRuntime().availableProcessors();
            if (Runtime.getRuntime().availableProcessors() > 20)
                workerCount = workerCount / 2;
            prediction = Prediction.loadFromFile(config.fingeridFile());
            fpversion = prediction.getFingerid().getMaskedFingerprintVersion();
            List<int[][]> trees = new ArrayList<>();
            List<File> dotFiles = new ArrayList<>();
            List<String> names = new ArrayList<>();
            String[] args = config.getArgs();
            Path dataFile = null;
            // Arguments are read in order. "--data" in any letter case takes the next argument as
            // the query file, so it must be followed by a path. Every other argument is parsed as
            // a tree dot file, and its file name labels that tree's scoring.
            Iterator<String> iterator = Arrays.asList(args).iterator();
            while (iterator.hasNext()) {
                String arg = iterator.next();
                if (arg.toLowerCase().equals("--data")) {
                    arg = iterator.next();
                    dataFile = Paths.get(arg);
                } else {
                    Path treePath = Paths.get(arg);
                    names.add(treePath.getFileName().toString());
                    trees.add(CovarianceScoring.parseTreeFromDotFile(treePath));
                    dotFiles.add(treePath.toFile());
                }
            }
            System.out.println("used trees: ");
            System.out.println(Arrays.toString(names.toArray(new String[0])));
            //### DB stuff
            try {
                ChemicalDatabase db = config.getFingerprintDb();
                if (useBio)
                    db.setBioFilter(BioFilter.ONLY_BIO);
                else
                    db.setBioFilter(BioFilter.ALL);
                // One database slot per 2.5 workers, rounded down and at least 1: 16 workers give 6
                // slots, 8 workers give 3, 2 give 1. Slot 0 is the configured instance and the rest
                // are clones.
                AbstractChemicalDatabase[] databases = new AbstractChemicalDatabase[Math.max(1, (int) (workerCount / 2.5))];
                databases[0] = db;
                for (int i = 1; i < databases.length; i++) {
                    databases[i] = db.clone();
                }
                dbExecutor = new AbstractChemicalDatabaseSynchronousExecutor(databases);
            } catch (DatabaseException e) {
                e.printStackTrace();
                // The finally block further down is not reached from here, so the prediction is
                // shut down before returning.
                prediction.shutdown();
                return;
            }
            try {
                List<ProbabilityFingerprint> predicted = new ArrayList<>();
                List<Fingerprint> references = new ArrayList<>();
                // Reads the cross-validation files of the configuration whether or not --data was
                // given, because the covariance scorings are trained on these pairs.
                parseReferences(prediction, predicted, references);
                int[] crossvalMaskIndices = null;
                // Without --data, the queries are the cross-validation predictions. Their columns
                // follow the configured mask, so the mask indices are kept to reduce each query to
                // the model's fingerprint version. A --data file is used column for column as it
                // stands.
                if (dataFile == null) {
                    dataFile = config.getCrossvalidationPredictionFile().toPath();
                    crossvalMaskIndices = config.getMask().usedIndizes();
                }
                if (!Files.exists(dataFile)) {
                    System.out.println("file doesn't exist: " + dataFile.toString());
                } else {
                    System.out.println("compute for " + dataFile.toString());
                    List<String> lines = Files.readAllLines(dataFile, config.getCharset());
                    System.out.println("read file finished");
                    compute(lines, crossvalMaskIndices, predicted, references, trees, dotFiles, names);
                }
            } finally {
                // Closes the executor and shuts down the prediction even if reading the file or
                // computing throws.
                dbExecutor.close();
                prediction.shutdown();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills predicted and references with one pair per configured compound, in compound order.
     * Each pair is the Platt probabilities from the per-property cross-validation files and the
     * compound's true fingerprint under the model's mask. Throws RuntimeException when the
     * instance count, the property count or a compound name disagree.
     */
    public void parseReferences(Prediction csiFingerid, List<ProbabilityFingerprint> predicted, List<Fingerprint> references) throws IOException {
        MaskedFingerprintVersion fpversion = csiFingerid.getFingerid().getMaskedFingerprintVersion();
        int[] absIndices = fpversion.allowedIndizes();
        // The instance count comes from the length of the binary prediction file of the first
        // allowed property.
        int numOfInstances = configuration.parseBinaryPredictionFile(absIndices[0]).length;
        List<Compound> compounds = configuration.getCompounds();
        boolean[][] refPropertiesArray = new boolean[compounds.size()][absIndices.length];
        int pos = 0;
        for (Compound compound : compounds) {
            refPropertiesArray[pos++] = fpversion.mask(configuration.getFingerprintArray(compound)).toBooleanArray();
        }
        // The binary file must have exactly one row per compound, otherwise predictions and
        // compounds could not be paired by index.
        if (numOfInstances != pos || refPropertiesArray[0].length != absIndices.length) {
            throw new RuntimeException("unexpected size");
        }
        System.out.println("instances: " + numOfInstances + " | properties: " + absIndices.length);
        double[][] predictions = new double[numOfInstances][absIndices.length];
        // The Platt files are stored per property, so property i's file fills column i across all
        // instances. predictions[j][i] is instance j's probability for property absIndices[i].
        for (int i = 0; i < absIndices.length; i++) {
            final int index = absIndices[i];
            final double[] platts = configuration.parsePlattPredictionFile(index);
            for (int j = 0; j < platts.length; j++) {
                double p = platts[j];
                predictions[j][i] = p;
            }
        }
        //check names
        String[] names = Files.readAllLines(configuration.getCrossvalidationPredictionFile().toPath())
                .stream().map(l -> l.split("\t")[0])
                .toArray(s -> new String[s]);
        // The first tab column of each cross-validation line must equal the name of the compound
        // at the same index. This confirms that row j of the Platt data belongs to compound j.
        for (int i = 0; i < names.length; i++) {
            if (!names[i].equals(compounds.get(i).getName())) {
                throw new RuntimeException("different names for index " + i + " , " + names[i] + " and "
                        + compounds.get(i).getName());
            }
        }
        // Prints instance 10's probabilities and true bits side by side, so alignment can be
        // checked by eye.
        System.out.println(Arrays.toString(predictions[10]));
        System.out.println(Arrays.toString(refPropertiesArray[10]));
        for (int i = 0; i < predictions.length; i++) {
            final double[] plattFP = predictions[i];
            final boolean[] binaryFP = refPropertiesArray[i];
            predicted.add(new ProbabilityFingerprint(fpversion, plattFP));
            references.add(new BooleanFingerprint(fpversion, binaryFP));
        }
    }

    /**
     * The first 14 characters of an InChIKey come from the connectivity layer. Structures that
     * differ only in stereo or isotope layers therefore get equal keys.
     */
    private List<String> compute2DInchiKeys(String[] inchis) {
        List<String> keys = new ArrayList<>(inchis.length);
        for (String inchi : inchis) {
            keys.add(CliUtils.inchi2inchiKey(inchi).substring(0, 14));
        }
        return keys;
    }

    /**
     * Builds the scorings, ranks every query line with each of them, and prints how often the
     * correct structure appears within each top-j cutoff.
     */
    private void compute(List<String> lines, int[] crossvalMaskIndices, List<ProbabilityFingerprint> predicted, List<Fingerprint> references, List<int[][]> trees, List<File> dotFiles, List<String> names) throws IOException {
        PredictionPerformance[] csiPerformances = prediction.getFingerid().getPredictionPerformances();
        FingerblastScoring csiScoring = new CSIFingerIdScoring(csiPerformances);
        ProbabilityEstimateScoring plattScoring = new ProbabilityEstimateScoring(csiPerformances);
        List<FingerblastScoring> allScorings = new ArrayList<>();
        List<String> allNames = new ArrayList<>();

        // Names and scorings are appended in the same order, so namesArray[i] labels scorings[i]
        // and rankings[i].
        allScorings.add(csiScoring);
        allNames.add("csiScoring");

        allNames.add("plattScoring");

        allScorings.add(plattScoring);

        for (int i = 0; i < trees.size(); i++) {
            int[][] treeEdges = trees.get(i);
            String name = names.get(i);
            final ProbabilityFingerprint[] fps = predicted.toArray(new ProbabilityFingerprint[0]);
            Fingerprint[] refFps = references.toArray(new Fingerprint[0]);
            // Each tree gets its own covariance scoring, trained on the same predicted and
            // reference pairs but with that tree's edges.
            FingerblastScoring correlationScoring = new CovarianceScoring(csiPerformances, fps, refFps, treeEdges).getScoring();
            allScorings.add(correlationScoring);
            allNames.add(name);
        }
        FingerblastScoring[] scorings = allScorings.toArray(new FingerblastScoring[0]);
        // Builds one ranking per scoring, each created with 10 to match the ten top-j lines
        // printed below.
        Ranking.Builder[] rankings = Arrays.stream(scorings).map(s -> Ranking.build(10)).toArray(s -> new Ranking.Builder[s]);
        String[] namesArray = allNames.toArray(new String[0]);
        PredictionPerformance.Modify[] performances = new PredictionPerformance.Modify[prediction.getFingerid().numberOfFingerprints()];
        for (int k = 0; k < performances.length; k++) {
            performances[k] = new PredictionPerformance(0, 0, 0, 0).modify();
        }
        computeRankings(lines, scorings, rankings, namesArray, crossvalMaskIndices);

        for (int i = 0; i < scorings.length; i++) {
            System.out.println("results for " + namesArray[i]);
            // done is called only after computeRankings has waited for all workers, so every
            // update has already been made.
            Ranking r = rankings[i].done();
            for (int j = 0; j < 10; j++) {
                System.out.println("Top " + j + "\t\t" + r.withinTop(j));
            }
            System.out.println("......");
        }
    }

    /**
     * Ranks every query line against its formula's candidates under every scoring, using
     * workerCount threads that take lines from a shared queue until it is empty.
     */
    private void computeRankings(List<String> lines, FingerblastScoring[] scorings, Ranking.Builder[] rankings, String[] names, int[] crossvalMaskIndices) throws IOException {
        MaskedFingerprintVersion fpversion = prediction.getFingerid().getMaskedFingerprintVersion();
        final ConcurrentLinkedQueue<String> queue = new ConcurrentLinkedQueue<>(lines);
        ExecutorService executorService = Executors.newFixedThreadPool(workerCount);
        List<Future> futures = new ArrayList<>();
        CovarianceScoringEvaluation thisTool = this;
        for (int i = 0; i < workerCount; i++) {
            futures.add(executorService.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        try {
                            // isEmpty and poll are two separate steps. Another worker can take the
                            // last line between them, so poll can return null and the loop simply
                            // checks again.
                            while (!queue.isEmpty()) {
                                final String line = queue.poll();
                                if (line == null) {
                                    continue;
                                }
                                // Column 0 is the compound name, columns 1 and 2 build the InChI,
                                // column 3 is skipped, and columns from 4 onward are
                                // probabilities. For example, a line with 4 + n columns gives an
                                // n-entry fingerprint.
                                final String[] cols = line.split("\t");
                                System.out.println(cols[0] + " start");
                                double[] fp = new double[cols.length - 4];
                                for (int k = 4; k < cols.length; k++) {
                                    fp[k - 4] = Double.parseDouble(cols[k]);
                                }
                                ProbabilityFingerprint fingerprint;
                                if (crossvalMaskIndices != null) {
                                    double[] extracted = extractUsedProperties(fp, crossvalMaskIndices, fpversion);
                                    fingerprint = new ProbabilityFingerprint(fpversion, extracted);
                                } else {
                                    fingerprint = new ProbabilityFingerprint(fpversion, fp);
                                }
                                InChI inchi = new InChI(cols[1], cols[2]);
                                String inchiKey2D = inchi.key2D();
                                //get candidates from db executor
                                MolecularFormula formula = inchi.extractFormula();
                                // The candidates are looked up once per line and reused for every
                                // scoring, so all scorings rank the same candidate set.
                                List<FingerprintCandidate> candidates = dbExecutor.lookupStructuresAndFingerprintsByFormula(formula);
                                for (int j = 0; j < scorings.length; j++) {
                                    FingerblastScoring scoring = scorings[j];
                                    Ranking.Builder ranking = rankings[j];
                                    String name = names[j];
                                    searchAndAddToRanking(candidates, fingerprint, inchiKey2D, ranking, cols[0], scoring, name);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Because of the rethrow, the only checked exception that can come out
                            // of this block is DatabaseException. The outer catch turns it into a
                            // quiet end of this worker. An unchecked exception also ends the
                            // worker, and reaches future.get as an ExecutionException.
                            throw e;
                        }
                    } catch (DatabaseException e) {
                        e.printStackTrace();
                        return;
                    } finally {
                        prediction.shutdown();
                    }
                }
            }));
        }
        // Waits for every worker before shutting down the pool. A failed worker is reported, but
        // waiting continues for the others.
        for (Future future : futures) {
            try {
                future.get();
            } catch (InterruptedException e) {
                e.printStackTrace();
                reporter.error(thisTool, e);
            } catch (ExecutionException e) {
                e.printStackTrace();
                reporter.error(thisTool, e);
            }
        }
        executorService.shutdown();
    }

    /**
     * Keeps the entries of a cross-validation fingerprint whose absolute index, given by
     * crossvalMaskIndices at the same position, belongs to fpversion. For example, with indices
     * [3, 5, 8, 9] and a version holding 3, 8 and 9, the result is [fp[0], fp[2], fp[3]]. The
     * result must fill exactly fpversion.size() entries, or a RuntimeException is thrown.
     */
    private double[] extractUsedProperties(double[] fp, int[] crossvalMaskIndices, MaskedFingerprintVersion fpversion) {
        double[] extracted = new double[fpversion.size()];
        int pos = 0;
        for (int i = 0; i < fp.length; i++) {
            double p = fp[i];
            final int idx = crossvalMaskIndices[i];
            if (fpversion.hasProperty(idx)) {
                extracted[pos++] = p;
            }
        }
        if (pos != fpversion.size())
            throw new RuntimeException("something with crossval mask went wrong");
        return extracted;
    }

    /**
     * Finds the correct structure in the scored candidate list and records its rank range in the
     * shared ranking.
     */
    private void searchAndAddToRanking(List<FingerprintCandidate> candidates, ProbabilityFingerprint fingerprint, String inchiKey2D, Ranking.Builder ranking, String name, FingerblastScoring scoringMethod, String scoringName) throws DatabaseException {
        List<Scored<FingerprintCandidate>> scoredCandidates = search(candidates, fingerprint, scoringMethod);
        for (int k = 0; k < scoredCandidates.size(); ++k) {
            // Only the first candidate whose 2D InChIKey matches counts. If no candidate matches,
            // this ranking gets no update for the compound.
            if (scoredCandidates.get(k).getCandidate().getInchi().key2D().equals(inchiKey2D)) {
                int minRank = k;
                int maxRank = k;
                final double score = scoredCandidates.get(k).getScore();
                // Widens the rank to the whole block of scores within 1e-12 of the hit. For scores
                // [5, 3, 3, 3, 1] with the hit at k = 2, minRank walks down to 0, where the score
                // 5 differs, and becomes 1. maxRank walks up to 4, where the score 1 differs, and
                // becomes 3. This gives update(1, 3, 5).
                while (minRank >= 0) {
                    if (Math.abs(scoredCandidates.get(minRank).getScore() - score) < 1e-12) {
                        --minRank;
                    } else {
                        break;
                    }
                }
                ++minRank;
                while (maxRank < scoredCandidates.size()) {
                    if (Math.abs(scoredCandidates.get(maxRank).getScore() - score) < 1e-12) {
                        ++maxRank;
                    } else {
                        break;
                    }
                }
                --maxRank;
                //add
                synchronized (ranking) {
                    // Ranking builders are shared by all workers, so each update is done under the
                    // builder's lock.
                    ranking.update(minRank, maxRank, scoredCandidates.size());
                }
                return;
            }
        }
    }

    /**
     * Scores every candidate against the query and returns them sorted best first, so index 0 is
     * rank 0.
     */
    private List<Scored<FingerprintCandidate>> search(List<FingerprintCandidate> candidates, ProbabilityFingerprint fingerprint, FingerblastScoring scoringMethod) throws DatabaseException {
        final ArrayList<Scored<FingerprintCandidate>> results = new ArrayList<>();
        MaskedFingerprintVersion mask = null;
        if (fingerprint.getFingerprintVersion() instanceof MaskedFingerprintVersion) {
            mask = (MaskedFingerprintVersion) fingerprint.getFingerprintVersion();
        }
        final MaskedFingerprintVersion finalMask = mask;
        // prepare is called with the query before scoring, and all workers share each scoring
        // object. Holding its lock across prepare and all score calls keeps another worker's
        // prepare from coming in between.
        synchronized (scoringMethod) {
            scoringMethod.prepare(fingerprint);
            for (FingerprintCandidate fp : candidates) {
                // When the query uses a masked version, a candidate's fingerprint is masked to
                // that version unless it already has exactly that version. This way both sides
                // compare the same properties.
                Fingerprint fpm = finalMask == null || fp.getFingerprint().getFingerprintVersion().equals(finalMask) ? fp.getFingerprint() : finalMask.mask(fp.getFingerprint());
                results.add(new Scored<>(new FingerprintCandidate(fp, fpm), scoringMethod.score(fingerprint, fpm)));
            }
        }
        Collections.sort(results, Scored.desc());
        return results;
    }

    @Override
    public String getName() {
        return "covariance-tree-evaluation";
    }

    @Override
    public String getDescription() {
        return "evaluate correlation scoring";
    }

}
