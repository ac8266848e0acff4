/*
 * Builds a labelled feature set for a confidence score and cross-validates a linear SVM on it. run
 * loads the prediction model, sets the config and fpversion fields, and then calls parseFPfromCV,
 * which needs both. One worker per processor drains a shared queue of queries. Each worker reads
 * the query's tree from JSON, fetches the candidates with the same formula from the chemical
 * database, scores them with two Fingerblast scorers and computes features. A row is labelled +1
 * if the query's key is among the tied top hits and -1 otherwise. After all workers finish, the
 * collected rows become a matrix for trainLinearSVMWithCV.
 */
package de.cydaria.bioinf.fingerid.cli.tools.confidence;

import de.cydaria.bioinf.ChemistryBase.algorithm.Scored;
import de.cydaria.bioinf.ChemistryBase.chem.CompoundWithAbstractFP;
import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.fp.Fingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.FingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.ProbabilityFingerprint;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FTree;
import de.cydaria.bioinf.babelms.json.FTJsonReader;
import de.cydaria.bioinf.chemdb.ChemicalDatabase;
import de.cydaria.bioinf.chemdb.FingerprintCandidate;
import de.cydaria.bioinf.confidence_score.CombinedFeatureCreator;
import de.cydaria.bioinf.confidence_score.CombinedFeatureCreatorBIODISTANCE;
import de.cydaria.bioinf.confidence_score.Utils;
import de.cydaria.bioinf.confidence_score.features.PvalueScoreUtils;
import de.cydaria.bioinf.confidence_score.svm.FptInchiFormulaName;
import de.cydaria.bioinf.confidence_score_train.TrainConfidenceScore;
import de.cydaria.bioinf.fingerid.Prediction;
import de.cydaria.bioinf.fingerid.blast.CovarianceScoring;
import de.cydaria.bioinf.fingerid.blast.Fingerblast;
import de.cydaria.bioinf.fingerid.blast.ScoringMethodFactory;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;
import de.cydaria.bioinf.sirius.IdentificationResult;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class TrainConfidenceCV implements CliTool {
    /**
     * Set in run and read by parseFPfromCV, so run must assign them before parsing starts.
     */
    Configuration config;
    FingerprintVersion fpversion;

    @Override
    public void run(ToolSet tools, Configuration config, Reporter reporter) throws IOException {
        Prediction prediction = Prediction.loadFromFile(config.fingeridFile());
        // The feature file is opened before the try; the outer finally closes it.
        FileWriter write_features = new FileWriter(new File("/vol/clusterdata/fingerid_user/fingerid-112_noldn/features_compare.txt"));
        this.config = config;
        this.fpversion = prediction.getFingerid().getMaskedFingerprintVersion();

        try {
            // If parsing fails, list is null and the loop that fills the queue throws; the outer
            // catch turns this into an IOException.
            ArrayList<FptInchiFormulaName> list  = parseFPfromCV("/vol/nonBackup/clusterdata/fingerid_user/fingerid-112_noldn/fe30_prediction.csv");

            // The third argument is one over the training set size; for example, 1000 training
            // compounds give 0.001.
            final CovarianceScoring tree_scoring_method = CovarianceScoring.readScoringFromFile(
                    Paths.get("/vol/nonBackup/clusterdata/fingerid_user/fingerid-112_noldn/treeWithCovariance.tree"), fpversion, 1d/prediction.getFingerid().numberOfTrainingData());
            ArrayList<double[]> feature_list_temp = new ArrayList<>();
            // Copy-on-write lists let the workers append concurrently while the main thread reads
            // them afterwards.
            final CopyOnWriteArrayList<double[]> feature_list = new CopyOnWriteArrayList<>(feature_list_temp);
            ArrayList<Double> labels_temp = new ArrayList<>();
            final CopyOnWriteArrayList<Double> labels = new CopyOnWriteArrayList<>(labels_temp);
            int worker_count = Runtime.getRuntime().availableProcessors();

            // One database instance is shared by every worker and closed in the inner finally.
            ChemicalDatabase db = new ChemicalDatabase();
            ExecutorService executorService = Executors.newFixedThreadPool(worker_count);
            try {
            List<Future> futureList = new ArrayList<Future>();
            // The queue is filled completely before any worker starts, so an empty queue means the
            // work is done.
            ConcurrentLinkedQueue<FptInchiFormulaName> element_queue = new ConcurrentLinkedQueue<>();
            for (FptInchiFormulaName el : list) {
                element_queue.add(el);
            }
                for (int i = 0; i < worker_count; i++) {

                    futureList.add(executorService.submit(new Runnable() {
                        @Override
                        public void run() {
                            while (!element_queue.isEmpty()) {
                                try {
                                    tree_scoring_method.getScoring();
                                    // Another worker may take the last element between isEmpty and
                                    // poll, so a null result ends this worker.
                                    FptInchiFormulaName current_cand = element_queue.poll();
                                    if (current_cand == null) break;
                                    ProbabilityFingerprint prob_fpt = current_cand.getFpt();
                                    final FTree current_tree;
                                    // The tree file is named after the query name; a missing file
                                    // throws and the query is skipped by the catch below.
                                    try (BufferedReader readtree = new BufferedReader(new FileReader(
                                            "/vol/nonBackup/clusterdata/fingerid_user/fingerid-112/mixed_training_trees/" + current_cand.getName() + ".json"))) {
                                        current_tree = new FTJsonReader().parse(readtree, null);
                                    }
                                    IdentificationResult idresult = new IdentificationResult(current_tree, 1);
                                    List<FingerprintCandidate> comps = db.lookupStructuresAndFingerprintsByFormula(current_cand.getFormula());
                                    // Both scorers score the same candidate list, so the two
                                    // arrays cover the same candidates.
                                    Fingerblast blast = new Fingerblast(new ScoringMethodFactory.CSIFingerIdScoringMethod(prediction.getFingerid().getPredictionPerformances()), db);
                                    Fingerblast blast2 = new Fingerblast(tree_scoring_method, db);
                                    List<Scored<FingerprintCandidate>> scored_list = blast.score(comps, prob_fpt);
                                    List<Scored<FingerprintCandidate>> scored_list2 = blast2.score(comps, prob_fpt);
                                    System.out.println(current_cand.getName() + " - " + scored_list.size() + " - " + scored_list2.size());
                                    Scored<FingerprintCandidate>[] scored_array = new Scored[scored_list.size()];
                                    Scored<FingerprintCandidate>[] scored_array2 = new Scored[scored_list2.size()];
                                    scored_array = scored_list.toArray(scored_array);
                                    scored_array2 = scored_list2.toArray(scored_array2);
                                    de.cydaria.bioinf.confidence_score.Utils utils = new de.cydaria.bioinf.confidence_score.Utils();
                                    new PvalueScoreUtils();
                                    long bio = 0;
                                    // Sets bits 2 through 31, which gives 2^32 - 4 = 4294967292,
                                    // the flag mask used in the filter below.
                                    for (int i = 2; i < 32; i++) {
                                        bio |= (1L<<i);
                                    }
                                    System.out.println(bio);
                                    long all = 0;
                                    CombinedFeatureCreator comb = new CombinedFeatureCreatorBIODISTANCE(scored_array, scored_array2, prediction.getFingerid().getPredictionPerformances(), tree_scoring_method);
                                    // prepare is called before computeFeatures on the same
                                    // creator.
                                    comb.prepare(prediction.getFingerid().getPredictionPerformances());
                                    // A query gives a row only if more than 20 candidates were
                                    // scored and more than one remains after filtering with bio;
                                    // with 15 candidates, for example, it is skipped.
                                    if (utils.condense_candidates_by_flag(scored_array, bio).length > 1 && scored_array.length > 20) {
                                        double[] computed_features = comb.computeFeatures(new CompoundWithAbstractFP(null,
                                                prob_fpt), idresult, all);
                                        Scored<FingerprintCandidate>[] condensed_scored_array = utils.condense_candidates_by_flag(scored_array, all);
                                        // Ties are gathered from index 0 while the score exactly
                                        // equals the first score, so the label depends on the
                                        // order of the condensed array.
                                        double topScore = condensed_scored_array[0].getScore();
                                        ArrayList<String> allTopScoreHits = new ArrayList<>();
                                        for (int i = 0; i < condensed_scored_array.length; i++) {
                                            if (!(condensed_scored_array[i].getScore() == topScore)) {
                                                break;
                                            }
                                            allTopScoreHits.add(condensed_scored_array[i].getCandidate().getInchi().key);
                                        }
                                        if (allTopScoreHits.contains(current_cand.getInchikey())) {
                                            // Each line is the label followed by the
                                            // space-separated feature values.
                                            String feat = "1 ";
                                            for (int v = 0; v<computed_features.length; v++) {
                                                feat = feat + computed_features[v] + " ";
                                            }
                                            feat = feat.substring(0, feat.length()-1); // remove trailing space
                                            // The line write and both list appends happen under
                                            // one lock, so lines don't interleave and features and
                                            // labels stay in the same order.
                                            synchronized (write_features){
                                                write_features.write(feat+"\n");
                                                feature_list.add(computed_features);
                                                labels.add(1.0);
                                            }
                                        } else {
                                            String feat = "-1 ";
                                            for (int v = 0; v<computed_features.length; v++) {
                                                feat = feat + computed_features[v] + " ";
                                            }
                                            feat = feat.substring(0, feat.length()-1); // remove trailing space
                                            synchronized (write_features){
                                                write_features.write(feat+"\n");
                                                feature_list.add(computed_features);
                                                labels.add(-1.0);
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    // A failure for one query is printed, and the worker goes on
                                    // with the next query.
                                    e.printStackTrace();
                                }
                            }
                        }
                    }));
                }

            // The Runnables catch their own exceptions, so this loop mainly waits for every worker
            // to finish.
            for (Future future : futureList) {
                try {
                    future.get();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }


            // Throws if no query produced features; the outer catch then rethrows it and nothing is
            // trained.
            double[][] featureMatrix = new double[feature_list.size()][feature_list.get(0).length];
            // The rows become the matrix rows in the order the workers appended them.
            featureMatrix = feature_list.toArray(featureMatrix);
            double[] labels_array = new double[labels.size()];
            // labels_array keeps the same order as featureMatrix because both lists were filled
            // under the same lock.
            for (int i = 0; i<labels.size(); i++) {
                labels_array[i] = labels.get(i);
            }
            TrainConfidenceScore train = new TrainConfidenceScore();
            train.trainLinearSVMWithCV(featureMatrix, labels_array);
            } finally {
            // Runs whether or not training succeeds, releasing the database and the thread pool.
            db.close();
            executorService.shutdown();
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure is printed and rethrown as an IOException to the caller.
            throw new IOException(e);
        } finally {
            // The feature file and the prediction are released on every path out of the try.
            write_features.close();
            prediction.shutdown();
        }

    }

    @Override
    public String getName() {
        return "TrainConfidenceCV";
    }

    @Override
    public String getDescription() {
        return "writes labelled confidence features of the queries (paths under /vol) and cross-validates a linear SVM on them";
    }

    /**
     * Reads every line as data, with no header handling. Column 0 is cut before ".ms" (for
     * example, "abc.ms" gives "abc"), column 1 is cut at the first hyphen, column 2 is the InChI,
     * column 3 is the 0/1 fingerprint and column 4 onward holds the probabilities. A 10-cell line
     * yields 6 probabilities. Any exception, such as a non-numeric cell, makes the method print it
     * and return null.
     */
    public ArrayList<FptInchiFormulaName> parseFPfromCV(String filename) throws IOException {
        File cv_file = new File(filename);
        config.getMask();
        ArrayList<FptInchiFormulaName> return_map = new ArrayList<FptInchiFormulaName>();
        try (BufferedReader read_csv = new BufferedReader(new FileReader(cv_file))) {
            String current_line = read_csv.readLine();
            while (current_line != null) {
                String[] split = current_line.split("\t");
                String name = split[0].split("\\.ms")[0];
                String inchi_key = split[1].split("-")[0];
                String inchi = split[2];
                Fingerprint.fromOneZeroString(fpversion, split[3]);
                InChI temp_inchi = new InChI(inchi_key, inchi);
                double[] curr_fp = new double[split.length-4];
                for (int i = 4; i<split.length; i++) {
                    curr_fp[i-4] = Double.parseDouble(split[i]);
                }
                // The formula used for the database lookup is taken from the InChI.
                return_map.add(new FptInchiFormulaName(new ProbabilityFingerprint(fpversion,curr_fp),temp_inchi.key,temp_inchi.extractFormula(),name));
                current_line = read_csv.readLine();
            }
            return return_map;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


}
