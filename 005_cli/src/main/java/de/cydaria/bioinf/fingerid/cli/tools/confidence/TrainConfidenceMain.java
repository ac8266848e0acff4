/*
 * Builds a labelled training set for a confidence score and fits a linear SVM on it. run loads the
 * prediction model and a covariance tree scoring, then reads query fingerprints through
 * parseFPfromCV. One worker per processor pulls queries from a shared queue. For each query, a
 * worker loads the fragmentation tree, scores every database candidate with the query's formula
 * under two scorings, and computes combined features. A query is kept only when enough candidates
 * exist; its label is +1 if its key is among the top-scored hits and -1 otherwise, and its
 * features go both to a text file and to in-memory lists. After all workers finish, the lists
 * become a matrix and a label array for training, and the resulting SVM is exported as JSON.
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
import de.cydaria.bioinf.chemdb.AbstractChemicalDatabase;
import de.cydaria.bioinf.chemdb.ChemicalDatabase;
import de.cydaria.bioinf.chemdb.FingerprintCandidate;
import de.cydaria.bioinf.confidence_score.CombinedFeatureCreator;
import de.cydaria.bioinf.confidence_score.CombinedFeatureCreatorBIODISTANCE;
import de.cydaria.bioinf.confidence_score.Utils;
import de.cydaria.bioinf.confidence_score.features.PvalueScoreUtils;
import de.cydaria.bioinf.confidence_score.svm.FptInchiFormulaName;
import de.cydaria.bioinf.confidence_score.svm.TrainedSVM;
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

public class TrainConfidenceMain implements CliTool {
    /**
     * Assigned at the start of run and read by parseFPfromCV, so run must set it before parsing.
     */
    Configuration config;
    /**
     * Masked fingerprint version of the loaded model; parseFPfromCV builds every fingerprint with
     * it, so it must be assigned before that call, as run does.
     */
    FingerprintVersion fpversion;

    @Override
    public void run(ToolSet tools, Configuration config, Reporter reporter) throws IOException {
        // Filled once by the first worker that computes features, then read after all workers
        // finish to name the SVM's features; it is guarded by its own monitor.
        ArrayList<String> feature_names = new ArrayList<String>();
        Prediction prediction = Prediction.loadFromFile(config.fingeridFile());
        // Opened before the try so that the outer finally always closes it; workers share it and
        // write whole lines while holding its lock.
        FileWriter write_features = new FileWriter("/vol/clusterdata/fingerid_user/fingerid-112_noldn/features_compare.txt");
        this.config = config;
        fpversion = prediction.getFingerid().getMaskedFingerprintVersion();
        try {
            ArrayList<FptInchiFormulaName> list = parseFPfromCV("/vol/nonBackup/clusterdata/fingerid_user/fingerid-112_noldn/fe30_prediction.csv");
            // The weight passed is the reciprocal of the model's training size, e.g. 4000 training
            // compounds give 0.00025.
            CovarianceScoring tree_scoring_method = CovarianceScoring.readScoringFromFile(Paths.get("/vol/nonBackup/clusterdata/fingerid_user/fingerid-112_noldn/treeWithCovariance.tree"), fpversion, 1.0/prediction.getFingerid().numberOfTrainingData());
            ArrayList<double[]> feature_list_temp = new ArrayList<double[]>();
            // Workers append features and labels concurrently; each pair is added inside one block
            // locked on feature_list, so row i of the features always matches label i.
            final CopyOnWriteArrayList<double[]> feature_list = new CopyOnWriteArrayList<double[]>(feature_list_temp);
            ArrayList<Double> labels_temp = new ArrayList<Double>();
            final CopyOnWriteArrayList<Double> labels = new CopyOnWriteArrayList<Double>(labels_temp);
            int worker_count = Runtime.getRuntime().availableProcessors();
            AbstractChemicalDatabase[] databases = new AbstractChemicalDatabase[worker_count];
            // One database connection is shared by all workers for candidate lookups and by both
            // Fingerblast instances of each query.
            final ChemicalDatabase db = new ChemicalDatabase();
            ExecutorService executorService = Executors.newFixedThreadPool(worker_count);
            try {
            List<Future> futureList = new ArrayList<>();
            // All queries are queued up front and workers poll until the queue is empty, so work
            // is spread by demand rather than split into fixed chunks.
            final ConcurrentLinkedQueue<FptInchiFormulaName> element_queue = new ConcurrentLinkedQueue<>();
            for (FptInchiFormulaName el : list) {
                element_queue.add(el);
            }

            // worker threads process the queued candidates
            for (int i=0; i<worker_count; i++) {
                futureList.add(executorService.submit(new Runnable() {
                    public void run() {
                        while (!element_queue.isEmpty()) {
                            try {
                                tree_scoring_method.getScoring();
                                FptInchiFormulaName current_cand = element_queue.poll();
                                ProbabilityFingerprint prob_fpt = current_cand.getFpt();
                                FTree current_tree;
                                // Each query's tree comes from a JSON file named after the query;
                                // if the file is missing, the throw is printed by the catch below
                                // and the worker moves on to the next query.
                                try (BufferedReader readtree = new BufferedReader(new FileReader("/vol/nonBackup/clusterdata/fingerid_user/fingerid-112/mixed_training_trees/"+current_cand.getName()+".json"))) {
                                    current_tree = new FTJsonReader().parse(readtree, null);
                                }
                                IdentificationResult idresult = new IdentificationResult(current_tree, 1);
                                // Candidates are all database structures with the query's
                                // molecular formula, which parseFPfromCV extracts from the InChI.
                                List<FingerprintCandidate> comps = db.lookupStructuresAndFingerprintsByFormula(current_cand.getFormula());
                                // The same candidates are scored twice, here with the per-position
                                // prediction performances and next with the covariance tree
                                // scoring; both result arrays feed the feature creator.
                                Fingerblast blast = new Fingerblast(new ScoringMethodFactory.CSIFingerIdScoringMethod(prediction.getFingerid().getPredictionPerformances()), db);
                                Fingerblast blast2 = new Fingerblast(tree_scoring_method, db);
                                List<Scored<FingerprintCandidate>> scored_list = blast.score(comps, prob_fpt);
                                List<Scored<FingerprintCandidate>> scored_list2 = blast2.score(comps, prob_fpt);
                                System.out.println(current_cand.getName() + " - " + scored_list.size() + " - " + scored_list2.size());
                                Scored<FingerprintCandidate>[] scored_array = new Scored[scored_list.size()];
                                Scored<FingerprintCandidate>[] scored_array2 = new Scored[scored_list2.size()];
                                scored_array = scored_list.toArray(scored_array);
                                scored_array2 = scored_list2.toArray(scored_array2);
                                Utils utils = new Utils();
                                new PvalueScoreUtils();
                                long bio = 0;
                                // Sets bits 2 through 31, giving 2^32 - 4 = 4294967292; this mask
                                // filters candidates for the label and is also passed to the
                                // feature computation.
                                for (int i=2; i<32; i++) {
                                    bio = bio | (1L << i);
                                }
                                System.out.println(bio);
                                long all = 0;
                                CombinedFeatureCreator comb = new CombinedFeatureCreatorBIODISTANCE(scored_array, scored_array2, prediction.getFingerid().getPredictionPerformances(), tree_scoring_method);
                                // Only the first worker that finds the list empty copies the
                                // names; the check and the copy share one lock, so names are never
                                // added twice.
                                synchronized (feature_names) {
                                    if (feature_names.size() == 0) {
                                        for (int n=0; n<comb.getFeatureNames().length; n++) {
                                            feature_names.add(comb.getFeatureNames()[n]);
                                        }
                                    }
                                }
                                comb.prepare(prediction.getFingerid().getPredictionPerformances());
                                // A query is skipped unless more than one candidate remains after
                                // the mask filter and more than 20 candidates were scored; a
                                // skipped query adds no row and no label.
                                if(utils.condense_candidates_by_flag(scored_array, bio).length > 1 && scored_array.length > 20) {
                                    double[] computed_features = comb.computeFeatures(new CompoundWithAbstractFP(null, prob_fpt), idresult, bio);
                                    Scored<FingerprintCandidate>[] condensed_scored_array = utils.condense_candidates_by_flag(scored_array, bio);
                                    // The first condensed entry sets the top score; the loop
                                    // collects every following candidate with exactly that score
                                    // and stops at the first different one.
                                    double topScore = condensed_scored_array[0].getScore();
                                    ArrayList<String> allTopScoreHits = new ArrayList<String>();
                                    for (int i = 0; i < condensed_scored_array.length; ++i) {
                                        if (condensed_scored_array[i].getScore() != topScore) break;
                                        allTopScoreHits.add(condensed_scored_array[i].getCandidate().getInchi().key);
                                    }
                                    // The label is +1 when the query's key is among the tied top
                                    // hits and -1 otherwise, so a tie with other structures still
                                    // counts as correct.
                                    if (allTopScoreHits.contains(current_cand.getInchikey())) {
                                        // Each output line is the label followed by the features,
                                        // separated by single spaces; e.g. features {0.5, 2.0}
                                        // with label 1 give "1 0.5 2.0", because the substring
                                        // drops the trailing space.
                                        String feat = "1 ";
                                        for (int v=0; v<computed_features.length; v++) feat+=computed_features[v]+" ";
                                        feat = feat.substring(0, feat.length()-1);
                                        synchronized (write_features) {
                                            write_features.write(feat+"\n");
                                        }
                                        synchronized (feature_list) {
                                            feature_list.add(computed_features);
                                            labels.add(1.0);
                                        }
                                    } else {
                                        String feat = "-1 ";
                                        for (int v=0; v<computed_features.length; v++) feat+=computed_features[v]+" ";
                                        feat = feat.substring(0, feat.length()-1);
                                        synchronized (write_features) {
                                            write_features.write(feat+"\n");
                                        }
                                        synchronized (feature_list) {
                                            feature_list.add(computed_features);
                                            labels.add(-1.0);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }));
            }
            // Waits for every worker; exceptions inside a worker are caught per query, so get
            // normally returns without throwing.
            for (Future future : futureList) {
                try {
                    future.get();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }
            // The column count is taken from the first row; if no query was kept, get(0) throws,
            // the outer catch prints it and no SVM is exported.
            double[][] featureMatrix = new double[feature_list.size()][feature_list.get(0).length];
            featureMatrix = feature_list.toArray(featureMatrix);
            double[] labels_array = new double[labels.size()];
            for (int i=0; i<labels.size(); i++) labels_array[i] = labels.get(i);
            TrainConfidenceScore train = new TrainConfidenceScore();
            String[] featureNamesString = new String[feature_names.size()];
            for (int i=0; i<feature_names.size(); i++) {
                featureNamesString[i] = feature_names.get(i);
                System.out.println(feature_names.get(i));
            }
            // Row order depends on worker timing, but rows and labels stay paired because they
            // were appended together.
            TrainedSVM trained = train.trainLinearSVMNoEval(featureMatrix, labels_array, featureNamesString);

            trained.exportAsJSON(new File("/vol/clusterdata/fingerid_user/fingerid-112_noldn/TESTSVM"));
            } finally {
                // Runs whether training succeeded or failed, releasing the thread pool, the model
                // and the database connection.
                executorService.shutdown();
                prediction.shutdown();
                db.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            write_features.close();
        }
    }

    @Override
    public String getName() {
        return "TrainConfidenceMain";
    }

    @Override
    public String getDescription() {return "writes labelled confidence features of the queries (paths under /vol) and exports a linear SVM trained on them";}

    /**
     * Reads tab-separated lines holding a query file name, an InChI key, an InChI, a 0/1
     * fingerprint string, and then one probability per column. Example:
     * "q7.ms\tKEYA-KEYB-N\t<inchi>\t0110\t0.9\t0.2" gives name "q7", key "KEYA" and probabilities
     * {0.9, 0.2}. Any read or parse error is printed and null is returned instead of a partial
     * list.
     */
    public ArrayList<FptInchiFormulaName> parseFPfromCV(String filename) throws IOException {
        File cv_file = new File(filename);
        config.getMask();
        ArrayList<FptInchiFormulaName> return_map = new ArrayList<>();
        try (BufferedReader read_csv = new BufferedReader(new FileReader(cv_file))) {
            String current_line = read_csv.readLine();
            while (current_line != null) {
                String[] split = current_line.split("\t");
                // Keeps the text before the first ".ms", so "q7.ms" becomes "q7"; run uses that as
                // the tree file name.
                String name = split[0].split("\\.ms")[0];
                // Only the first hyphen-separated block of the key is kept, and run compares
                // labels against this value.
                String inchi_key = split[1].split("-")[0];
                String inchi = split[2];
                Fingerprint fp = Fingerprint.fromOneZeroString(fpversion, split[3]);
                InChI temp_inchi = new InChI(inchi_key, inchi);
                // Columns from index 4 onward become probabilities, so a line with 10 columns
                // yields 6 values.
                double[] curr_fp = new double[split.length - 4];
                for (int i=4; i<split.length; i++) {
                    curr_fp[i-4] = Double.parseDouble(split[i]);
                }
                // The formula extracted from the InChI is what run uses to look up candidates.
                return_map.add(new FptInchiFormulaName(new ProbabilityFingerprint(fpversion, curr_fp), temp_inchi.key, temp_inchi.extractFormula(), name));

                current_line = read_csv.readLine();
            }
            return return_map;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
