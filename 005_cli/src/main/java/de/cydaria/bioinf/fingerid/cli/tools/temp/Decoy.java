package de.cydaria.bioinf.fingerid.cli.tools.temp;

import de.cydaria.bioinf.confidence_score.svm.FptInchiFormulaName;
import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.fp.ArrayFingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.FPIter2;
import de.cydaria.bioinf.ChemistryBase.fp.Fingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.MaskedFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.ProbabilityFingerprint;
import de.cydaria.bioinf.ChemistryBase.ms.Ms2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FTree;
import de.cydaria.bioinf.ChemistryBase.ms.ft.TreeScoring;
import de.cydaria.bioinf.ChemistryBase.utils.FileUtils;
import de.cydaria.bioinf.babelms.json.FTJsonReader;
import de.cydaria.bioinf.babelms.json.FTJsonWriter;
import de.cydaria.bioinf.chemdb.AbstractChemicalDatabaseSynchronousExecutor;
import de.cydaria.bioinf.chemdb.BioFilter;
import de.cydaria.bioinf.chemdb.ChemicalDatabase;
import de.cydaria.bioinf.chemdb.DatabaseException;
import de.cydaria.bioinf.chemdb.FingerprintCandidate;
import de.cydaria.bioinf.fingerid.Mask;
import de.cydaria.bioinf.fingerid.Prediction;
import de.cydaria.bioinf.fingerid.SpectralPreprocessor;
import de.cydaria.bioinf.fingerid.blast.CovarianceScoring;
import de.cydaria.bioinf.fingerid.blast.FingerblastScoring;
import de.cydaria.bioinf.fingerid.blast.FingerblastScoringMethod;
import de.cydaria.bioinf.fingerid.blast.ScoringMethodFactory;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;
import de.cydaria.bioinf.sirius.Sirius;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonWriter;

import org.apache.commons.math3.distribution.LogNormalDistribution;
import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.distribution.ParetoDistribution;

public class Decoy implements CliTool {

    Prediction prediction;
    Configuration config;
    Mask origMask;
    int fptlength;
    HashMap<Integer,Integer> fp_length_to_index = new HashMap<Integer, Integer>();
    MaskedFingerprintVersion fpversion;
    int[] property_to_amount_in_pool;
    int[] length_to_amount_in_pool;
    ChemicalDatabase db;
    FingerblastScoringMethod scoring_method;
    FingerblastScoringMethod tree_scoring_method;
    HashMap<String,Fingerprint> name_to_true_fpt;

    ArrayList<FptInchiFormulaName> final_query;
    MaskedFingerprintVersion mask;
    ArrayList<short[]> pool;
    ConcurrentHashMap<String,CopyOnWriteArrayList<Fpt_Inchi_Score>> formula_to_scores = new ConcurrentHashMap<String, CopyOnWriteArrayList<Fpt_Inchi_Score>>();
    int score_shift = 10000;
    private double[] quantiles = new double[]{0.50, 0.75, 0.90, 0.95};
    boolean precomputed = true;
    boolean bio = false;
    boolean with_distance = true;

    CopyOnWriteArrayList score_list = new CopyOnWriteArrayList();

    String version = "fingerid-112_noldn";


    @Override
    public void run(ToolSet tools, Configuration config, Reporter reporter) {
        try {
            initialize(config);

            File file = new File("/vol/nonBackup/clusterdata/fingerid_user/"+version+"/score_dist_bogus.txt");
            final FileWriter writer_bogus = new FileWriter(file);

            File file2 = new File("/vol/nonBackup/clusterdata/fingerid_user/"+version+"/score_dist_true.txt");
            final FileWriter writer_true = new FileWriter(file2);
            File file3 = new File("/vol/nonBackup/clusterdata/fingerid_user/"+version+"/tanimoto_dist.txt");
            FileWriter writer_tanimoto = new FileWriter(file3);
            File file_4 = new File("/vol/nonBackup/clusterdata/fingerid_user/"+version+"/score_candidate_number.txt");
            FileWriter writer_perc = new FileWriter(file_4);
            File file_5 = new File("/vol/nonBackup/clusterdata/fingerid_user/"+version+"/score_dist_bogus_all.txt");
            FileWriter writer_all_bogus = new FileWriter(file_5);
            File file6 = new File("/vol/nonBackup/clusterdata/fingerid_user/"+version+"/score_dist_ones.txt");
            FileWriter writer_ones = new FileWriter(file6);

            File file7 = new File("/vol/nonBackup/clusterdata/fingerid_user/"+version+"/formula_to_scores_all_mixed.txt");
            final FileWriter write_features = new FileWriter(new File("/vol/nonBackup/clusterdata/fingerid_user/"+version+"/features.txt"));

            try {
            get_candidate_list();

            final AtomicInteger id = new AtomicInteger(0);

            final ArrayList<ScoreHitQuint> scores_temp = new ArrayList<ScoreHitQuint>();
            final CopyOnWriteArrayList<ScoreHitQuint> scores = new CopyOnWriteArrayList(scores_temp);
            final ArrayList<Pvalue_Id_Inchikey> estimated_pvalues_temp = new ArrayList<Pvalue_Id_Inchikey>();
            final CopyOnWriteArrayList<Pvalue_Id_Inchikey> estimated_pvalues = new CopyOnWriteArrayList(estimated_pvalues_temp);

            final ArrayList<ScoreHitQuint> scores_target_temp = new ArrayList<ScoreHitQuint>();
            final CopyOnWriteArrayList<ScoreHitQuint> scores_target = new CopyOnWriteArrayList(scores_target_temp);

            final ArrayList<Double> bogus_scores_temp = new ArrayList<Double>();
            final CopyOnWriteArrayList<Double> bogus_scores = new CopyOnWriteArrayList(bogus_scores_temp);

            final ArrayList<ScoreHitQuint> scores_competitive_temp = new ArrayList<ScoreHitQuint>();
            final CopyOnWriteArrayList<ScoreHitQuint> scores_competitive = new CopyOnWriteArrayList(scores_competitive_temp);

            final ArrayList<Double> score_estiamte_global_temp = new ArrayList<Double>();
            final CopyOnWriteArrayList<Double> score_estimate_global = new CopyOnWriteArrayList(score_estiamte_global_temp);

            final CopyOnWriteArrayList mean_precision = new CopyOnWriteArrayList();

            final AtomicInteger hotte_length = new AtomicInteger(0);
            AtomicInteger removed_duplicate = new AtomicInteger(0);

            int worker_count = Runtime.getRuntime().availableProcessors();
            final ExecutorService executorService = Executors.newFixedThreadPool(worker_count);
            final List<Future> futureList = new ArrayList<Future>();
            final ConcurrentLinkedQueue<FptInchiFormulaName> element_queue = new ConcurrentLinkedQueue<FptInchiFormulaName>(final_query);

            for (int i = 0; i < worker_count; i++) {
                futureList.add(executorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        while (!element_queue.isEmpty()) {
                            try {
                                FingerblastScoring scoring = scoring_method.getScoring();
                                FingerblastScoring tree_cov = tree_scoring_method.getScoring();
                                FptInchiFormulaName current_candidate = element_queue.poll();
                                if (current_candidate == null) { break; }
                                current_candidate.getFpt();
                                String name = current_candidate.name;
                                BufferedReader readtree = new BufferedReader(new FileReader("/vol/nonBackup/clusterdata/fingerid_user/fingerid-112/mixed_training_trees/"+ name +  ".json"));
                                FTree current_tree = new FTJsonReader().parse(readtree, null);
                                readtree.close();
                                id.incrementAndGet();
                                ArrayList<Fpt_Inchi_Score> scores_for_candidate = new ArrayList<Fpt_Inchi_Score>();
                                ArrayList<FingerprintCandidate> target_db_parameter_prediction = new ArrayList<FingerprintCandidate>();
                                ArrayList<FingerprintCandidate> target_db_bio_parameter_prediction = new ArrayList<FingerprintCandidate>();
                                List<FingerprintCandidate> candidates_for_exact_formula =new ArrayList<FingerprintCandidate>();
                                List<FingerprintCandidate> candidates_for_exact_bio_formula = new ArrayList<FingerprintCandidate>();
                                double best_target_score_marvin = -Double.MAX_VALUE;
                                double best_target_score_marvin_bio = -Double.MAX_VALUE;
                                double best_target_score_tree = -Double.MAX_VALUE;
                                double second_best_score = -Double.MAX_VALUE;
                                double third_best_score = -Double.MAX_VALUE;
                                double best_target_untouched = best_target_score_marvin;
                                double second_best_untouched = second_best_score;
                                String inchi_key_target = null;
                                String inchi_key_target_bio = null;
                                String inchi_key_decoy = null;
                                ArrayList<String> correct_inchis = new ArrayList<String>();
                                ArrayList<String> correct_inchis_pubchem = new ArrayList<String>();
                                ArrayList<Fpt_Inchi_Score> scores_for_candidate_marvin = new ArrayList<Fpt_Inchi_Score>();
                                ArrayList<Fpt_Inchi_Score> scores_for_candidate_marvin_bio = new ArrayList<Fpt_Inchi_Score>();
                                ArrayList<Fpt_Inchi_Score> scores_for_candidate_tree = new ArrayList<Fpt_Inchi_Score>();
                                ArrayList<Fpt_Inchi_Score> scores_for_candidate_tree_bio = new ArrayList<Fpt_Inchi_Score>();
                                LogNormalDistribution dist= new LogNormalDistribution();
                                String trueInchi = current_candidate.getInchikey();
                                Fingerprint true_fpt = name_to_true_fpt.get(name);

                                if(!precomputed){
                                    try{
                                        db.setBioFilter(BioFilter.ALL);
                                        candidates_for_exact_formula = db.lookupStructuresAndFingerprintsByFormula(current_candidate.getFormula());
                                    }
                                    catch (DatabaseException e){
                                        System.out.println("database connection crashed");
                                    }

                                    for(FingerprintCandidate fp : candidates_for_exact_formula){
                                        Fingerprint fpm = mask != null && ! fp.getFingerprint().getFingerprintVersion().equals(mask) ? mask.mask(fp.getFingerprint()) : fp.getFingerprint();
                                        FingerprintCandidate tempcand = new FingerprintCandidate(fp,fpm);
                                        target_db_parameter_prediction.add(tempcand);
                                    }

                                    if(target_db_parameter_prediction.size() > 0) {
                                        ArrayList<Fpt_Inchi_Score> score_list = score_in_database(current_candidate, target_db_parameter_prediction, scoring,true);
                                        if (score_list.get(score_list.size() - 1).getInchikey().equals(trueInchi)) {
                                            System.out.println("true hit");
                                            continue;
                                        }
                                        System.out.println("bogus hit");
                                    }
                                    continue;
                                }
                                else{

                                    JsonReader parse_json_marvin = Json.createReader(FileUtils.getReader(new File("/vol/nonBackup/clusterdata/fingerid_user/fingerid-112/json/marvin_score" + current_candidate.name + ".json.gz")));
                                    JsonObject object_marvin = parse_json_marvin.readObject();
                                    parse_json_marvin.close();
                                    JsonArray jsonarray_marvin = object_marvin.getJsonArray(current_candidate.name+"|"+current_candidate.getFormula().toString()+"|"+current_candidate.getInchikey());
                                    for(int i = 0; i < jsonarray_marvin.size(); i++){
                                        scores_for_candidate_marvin.add(new Fpt_Inchi_Score(Fingerprint.fromCommaSeparatedString(jsonarray_marvin.get(i).toString().split(";")[1].split("]")[0]),jsonarray_marvin.get(i).toString().split("\\[")[1].split(";")[0],Double.parseDouble(jsonarray_marvin.get(i).toString().split("\\[")[0].substring(1))));
                                    }
                                    JsonReader parse_json_tree = Json.createReader(FileUtils.getReader(new File("/vol/nonBackup/clusterdata/fingerid_user/fingerid-112/json/cov_score" + current_candidate.name + ".json.gz")));
                                    JsonObject object_tree = parse_json_tree.readObject();
                                    parse_json_tree.close();
                                    JsonArray jsonarray_tree = object_tree.getJsonArray(current_candidate.name+"|"+current_candidate.getFormula().toString()+"|"+current_candidate.getInchikey());
                                    for(int i = 0; i < jsonarray_tree.size(); i++){
                                        scores_for_candidate_tree.add(new Fpt_Inchi_Score(Fingerprint.fromCommaSeparatedString(jsonarray_tree.get(i).toString().split(";")[1].split("]")[0]),jsonarray_tree.get(i).toString().split("\\[")[1].split(";")[0],Double.parseDouble(jsonarray_tree.get(i).toString().split("\\[")[0].substring(1))));
                                    }
                                }

                                db.setBioFilter(BioFilter.ONLY_BIO);
                                candidates_for_exact_bio_formula = db.lookupStructuresAndFingerprintsByFormula(current_candidate.getFormula());
                                for(FingerprintCandidate fp : candidates_for_exact_bio_formula){
                                    Fingerprint fpm = mask != null && ! fp.getFingerprint().getFingerprintVersion().equals(mask) ? mask.mask(fp.getFingerprint()) : fp.getFingerprint();
                                    FingerprintCandidate tempcand = new FingerprintCandidate(fp,fpm);
                                    target_db_bio_parameter_prediction.add(tempcand);
                                }

                                boolean size_check = false;
                                if(scores_for_candidate_marvin.size() > 20){size_check = true;}

                                if(size_check) {
                                    double pvalue_score_target_bio = 9;

                                    if(bio){
                                        scores_for_candidate_marvin_bio = score_in_database(current_candidate,target_db_bio_parameter_prediction,scoring,false);
                                        scores_for_candidate_tree_bio = score_in_database(current_candidate,target_db_bio_parameter_prediction,tree_cov,false);
                                        best_target_score_marvin_bio = scores_for_candidate_marvin_bio.get(scores_for_candidate_marvin_bio.size()-1).getScore();
                                        inchi_key_target_bio = scores_for_candidate_marvin_bio.get(scores_for_candidate_marvin_bio.size()-1).getInchikey();
                                        correct_inchis.add(inchi_key_target_bio);
                                        for(Fpt_Inchi_Score current : scores_for_candidate_marvin_bio){
                                            if(current.getScore() == best_target_score_marvin_bio){
                                                if(!inchi_key_target_bio.equals(current.getInchikey())){
                                                    correct_inchis.add(current.getInchikey());
                                                }
                                            }
                                        }
                                        pvalue_score_target_bio = calc_pvalue_score(scores_for_candidate_marvin,best_target_score_marvin_bio);

                                    }

                                    best_target_score_marvin = scores_for_candidate_marvin.get(scores_for_candidate_marvin.size()-1).getScore();
                                    best_target_score_tree = scores_for_candidate_tree.get(scores_for_candidate_tree.size()-1).getScore();
                                    inchi_key_target = scores_for_candidate_marvin.get(scores_for_candidate_marvin.size()-1).getInchikey();
                                    Fingerprint best_target_fpt = scores_for_candidate_marvin.get(scores_for_candidate_marvin.size()-1).getFpt().asDeterministic();
                                    correct_inchis_pubchem.add(inchi_key_target);
                                    for(Fpt_Inchi_Score current : scores_for_candidate_marvin){
                                        if(current.getScore() == best_target_score_marvin){
                                            if(!inchi_key_target.equals(current.getInchikey())){
                                                correct_inchis_pubchem.add(current.getInchikey());
                                            }
                                        }
                                    }

                                    System.out.println(current_candidate.getName() + " - "+scores_for_candidate_marvin.size() + " - "+scores_for_candidate_tree.size());
                                    double pvalue_score_target = calc_pvalue_score(scores_for_candidate_marvin,best_target_score_marvin);
                                    double pvalue_score_target_tree = calc_pvalue_score(scores_for_candidate_tree,prepare_and_score(current_candidate.getFpt(), fpversion.mask(best_target_fpt),tree_cov));

                                    if(best_target_score_marvin == -4847.676368082303){System.out.println(current_candidate.getName() + "  -  " + trueInchi);
                                        for(int i = 0; i < correct_inchis_pubchem.size(); i++){
                                            System.out.println(correct_inchis_pubchem.get(i));
                                        }
                                        for(int i = 0; i < 5; i++){
                                            System.out.println(scores_for_candidate_marvin.get(scores_for_candidate_marvin.size()-(i+1)).getScore() + " -- " + scores_for_candidate_marvin.get(scores_for_candidate_marvin.size()-(i+1)).getInchikey());
                                        }
                                    }

                                    ArrayList<FingerprintCandidate> db_target_dendroid = preprocess_decoy(scores_for_candidate_marvin);

                                    boolean with_distance_local = true;
                                    if(scores_for_candidate_marvin_bio.size() == 1){ with_distance_local = false;}
                                    ArrayFingerprint[] training = prediction.getFingerid().getTrainingFingerprints();
                                    double highest_distance = 0.0;
                                    for(ArrayFingerprint fpt : training){
                                        double temp = fpversion.mask(fpt).tanimoto(true_fpt);
                                        if(temp > highest_distance){ highest_distance = temp;}
                                    }
                                    String features_target = create_feature_string(scores_for_candidate_marvin,scores_for_candidate_tree,scores_for_candidate_marvin_bio,scores_for_candidate_tree_bio,current_candidate,pvalue_score_target,pvalue_score_target_bio,pvalue_score_target_tree,current_tree,tree_cov,bio,with_distance_local);

                                    String features_target_pubchem = create_feature_string(scores_for_candidate_marvin,scores_for_candidate_tree,scores_for_candidate_marvin_bio,scores_for_candidate_tree_bio,current_candidate,pvalue_score_target,pvalue_score_target_bio,pvalue_score_target_tree,current_tree,tree_cov,false,true);

                                    SvmWrapper svm = new SvmWrapper(true,with_distance_local);
                                    SvmWrapper svm_pub = new SvmWrapper(false,true);
                                    double final_score = svm.get_score_from_feature_string("9 "+features_target,with_distance_local);
                                    double final_score_pubchem = svm_pub.get_score_from_feature_string("9 "+features_target_pubchem,true);
                                    System.out.println(final_score + " - "+highest_distance );

                                    boolean correct_check = false;
                                    if(bio){
                                        if(correct_inchis.contains(trueInchi)){correct_check = true;}
                                    }
                                    else if(correct_inchis_pubchem.contains(trueInchi)){correct_check = true;}

                                    // label the feature vector: 1 for a correct hit, -1 otherwise
                                    if(correct_check && with_distance_local){
                                        synchronized (write_features){
                                            write_features.write("1 " + features_target_pubchem + "\n");
                                        }
                                    }
                                    else if(with_distance_local){
                                        synchronized (write_features){
                                            write_features.write("-1 " + features_target_pubchem + "\n");
                                        }
                                    }
                                    if(correct_check && with_distance_local){
                                        synchronized (writer_true){
                                            writer_true.write(Double.toString(bio ? best_target_score_marvin_bio : best_target_score_marvin) + "\n");
                                        }
                                        continue;
                                    }
                                    if(with_distance_local){
                                        synchronized (writer_bogus){
                                            writer_bogus.write(Double.toString(bio ? best_target_score_marvin_bio : best_target_score_marvin) + "\n");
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
            for (Future future : futureList) {
                try {
                    future.get();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }
            Collections.sort(scores, new Comparator<ScoreHitQuint>() {
                @Override
                public int compare(ScoreHitQuint o1, ScoreHitQuint o2) {
                    return o1.getScore().compareTo(o2.getScore());
                }
            });
            Collections.sort(scores_target, new Comparator<ScoreHitQuint>() {
                @Override
                public int compare(ScoreHitQuint o1, ScoreHitQuint o2) {
                    return o1.getScore().compareTo(o2.getScore());
                }
            });

            Collections.sort(scores_competitive, new Comparator<ScoreHitQuint>() {
                @Override
                public int compare(ScoreHitQuint o1, ScoreHitQuint o2) {
                    return o1.getScore().compareTo(o2.getScore());
                }
            });
            Collections.sort(score_list, new Comparator<ScoreHitQuint>() {
                @Override
                public int compare(ScoreHitQuint o1, ScoreHitQuint o2) {
                    if(o1.score > o2.score){ return 1; }
                    if(o1.score < o2.score){ return -1; }
                    return 0;
                }
            });

            Collections.sort(estimated_pvalues, new Comparator<Pvalue_Id_Inchikey>() {
                @Override
                public int compare(Pvalue_Id_Inchikey o1, Pvalue_Id_Inchikey o2) {
                    if(o1.pvalue > o2.pvalue){ return 1; }
                    if(o1.pvalue < o2.pvalue){ return -1; }
                    return 0;
                }
            });
            System.out.println("finished");
            System.out.println(removed_duplicate);
            prediction.shutdown();
            executorService.shutdown();
            db.close();
            } finally {
            writer_ones.close();
            writer_perc.close();
            writer_bogus.close();
            writer_true.close();
            writer_all_bogus.close();
            writer_tanimoto.close();
            write_features.close();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public String getName() {
        return "decoy-test";
    }

    @Override
    public String getDescription() {
        return null;
    }

    public LinkedHashMap<ProbabilityFingerprint,InchI_Name> parseFPfromPrediction(String filename)throws IOException{
        File input_file = new File(filename);
        Mask mask = config.getMask();
        LinkedHashMap<ProbabilityFingerprint,InchI_Name> return_map = new LinkedHashMap<ProbabilityFingerprint, InchI_Name>();
        try(BufferedReader read_input = new BufferedReader(new FileReader(input_file))){
            String current_line = read_input.readLine();
            while(current_line != null){
                String[] split = current_line.split("\t");
                String dataset = split[0];
                if(dataset.charAt(0) == '\u0001'){
                    dataset = "nis";
                }
                String inchi_key = split[1];
                String inchi = split[2];
                InChI temp_inchi = new InChI(inchi_key,inchi);
                double[] curr_fp = new double[split.length-6];
                for(int i = 6; i < split.length; i++){
                    curr_fp[i-6] = Double.parseDouble(split[i]);
                }
                return_map.put(new ProbabilityFingerprint(fpversion,curr_fp),new InchI_Name(temp_inchi,dataset));
                current_line = read_input.readLine();
            }
            return return_map;
        }
        catch (Exception e){
            e.printStackTrace();
            throw new IOException(e);
        }
    }

    public LinkedHashMap<ProbabilityFingerprint,InchI_Name> parseFPfromCV(String filename)throws IOException{
        name_to_true_fpt = new HashMap<String, Fingerprint>();
        File cv_file = new File(filename);
        Mask mask = config.getMask();
        LinkedHashMap<ProbabilityFingerprint,InchI_Name> return_map = new LinkedHashMap<ProbabilityFingerprint, InchI_Name>();
        try(BufferedReader read_csv = new BufferedReader(new FileReader(cv_file))){
            String current_line = read_csv.readLine();
            while(current_line != null){
                String[] split = current_line.split("\t");
                String name = split[0].split(".ms")[0];
                String inchi_key = split[1];
                String inchi = split[2];
                Fingerprint fpt = Fingerprint.fromOneZeroString(fpversion,split[3]);
                name_to_true_fpt.put(name,fpt);
                InChI temp_inchi = new InChI(inchi_key,inchi);
                double[] curr_fp = new double[split.length-4];
                for(int i = 4; i < split.length; i++){
                    curr_fp[i-4] = Double.parseDouble(split[i]);
                }
                return_map.put(new ProbabilityFingerprint(fpversion,curr_fp),new InchI_Name(temp_inchi,name));
                current_line = read_csv.readLine();
            }
            return return_map;
        }
        catch (Exception e){
            e.printStackTrace();
            throw new IOException(e);
        }
    }

    public ArrayList<FingerprintCandidate> generateNaiveDecoy(ArrayList<FingerprintCandidate> target, ArrayList<FingerprintCandidate> pool){
        int target_size = target.size();
        ArrayList<FingerprintCandidate> decoy_db = new ArrayList<FingerprintCandidate>();
        Random rand = new Random();
        MaskedFingerprintVersion mask = null;
        HashMap<String,Integer> forbidden_fps = new HashMap<String, Integer>();
        HashMap<String,Integer> used_fpts = new HashMap<String, Integer>();
        for (FingerprintCandidate fp : target) {
            forbidden_fps.putIfAbsent(Arrays.toString(fp.getFingerprint().toBooleanArray()),1);
        }
        while(decoy_db.size() < target_size){
            int next_rand = rand.nextInt(pool.size());
            FingerprintCandidate fp = pool.get(next_rand);
            if(!forbidden_fps.containsKey(Arrays.toString(fp.getFingerprint().toBooleanArray())) && !used_fpts.containsKey(Arrays.toString(fp.getFingerprint().toBooleanArray()))){
                Fingerprint fpm = mask != null && ! fp.getFingerprint().getFingerprintVersion().equals(mask) ? mask.mask(fp.getFingerprint()) : fp.getFingerprint();
                FingerprintCandidate tempcand = new FingerprintCandidate(fp,fpm);
                decoy_db.add(tempcand);
                used_fpts.put(Arrays.toString(fp.getFingerprint().toBooleanArray()),1);
            }
        }
        return decoy_db;
    }

    public ArrayList<FingerprintCandidate> generateRowSumDecoy(ArrayList<FingerprintCandidate> target, ArrayList<short[]> pool){
        ArrayList<FingerprintCandidate> decoy_db = new ArrayList<FingerprintCandidate>();
        HashMap<Integer,Integer> forbidden_fps = new HashMap<Integer, Integer>();
        HashMap<Integer,Integer> used_fpts = new HashMap<Integer, Integer>();

        ArrayList<Integer> card_list = new ArrayList<Integer>();

        for (FingerprintCandidate fp : target) {
            forbidden_fps.putIfAbsent(Arrays.hashCode(fp.getFingerprint().toIndizesArray()),1);
            card_list.add(fp.getFingerprint().toIndizesArray().length);
        }
        int current_length = 0;
        while(card_list.size() != 0){
            boolean nothing_found = true;
            int i = 0;
            for(i = 0; i < card_list.size(); i++){
                current_length = card_list.get(i);
                // no pool entry with this cardinality: search for the nearest available one
                if(fp_length_to_index.get(current_length) == null){
                    for(int j = 0; j < pool.size(); j++) {
                        if (fp_length_to_index.get(current_length + j) != null) {
                            current_length = current_length + j;
                            break;
                        }
                        if ((current_length - j) > 0 && fp_length_to_index.get(current_length - j) != null) {
                            current_length = current_length - j;
                            break;
                        }
                    }
                }
                int j = fp_length_to_index.get(current_length);
                while(j < pool.size()) {
                    short[] curr_fp = pool.get(j);
                    int card = curr_fp.length;
                    if (forbidden_fps.containsKey(Arrays.hashCode(curr_fp)) || used_fpts.containsKey(Arrays.hashCode(curr_fp))) {
                        j++;
                        continue;
                    }
                    else {
                        int[] fparray = new int[fptlength];
                        for(int k = 0; k < fparray.length; k++){fparray[k] = 0;}
                        for(int k = 0; k < curr_fp.length; k++){
                            fparray[mask.getRelativeIndexOf(curr_fp[k])] = 1;
                        }
                        String fpstring = "";
                        for(int k = 0; k < fparray.length; k++){
                            fpstring = fpstring + fparray[k];
                        }

                        FingerprintCandidate cand = new FingerprintCandidate(new InChI(null,null),Fingerprint.fromOneZeroString(mask,fpstring));
                        Fingerprint fpm = mask != null && ! cand.getFingerprint().getFingerprintVersion().equals(mask) ? mask.mask(cand.getFingerprint()) : cand.getFingerprint();
                        FingerprintCandidate tempcand = new FingerprintCandidate(cand,fpm);
                        decoy_db.add(tempcand);
                        used_fpts.put(Arrays.hashCode(curr_fp),1);
                        card_list.remove(new Integer(card_list.get(i)));
                        break;
                    }
                }
            }
        }
        return decoy_db;
    }

    public ArrayList<FingerprintCandidate> LRDL(ArrayList<FingerprintCandidate> target, ArrayList<short[]> pool){
        ArrayList<FingerprintCandidate> decoy_db = new ArrayList<FingerprintCandidate>();
        HashMap<Integer,Integer> forbidden_fps = new HashMap<Integer, Integer>();
        HashMap<Integer,Integer> used_fpts = new HashMap<Integer, Integer>();

        int[] capacity_array = new int[fptlength];
        int[] length_capacity_array = new int[fptlength];
        int[] length_to_amount_in_pool_clone = new int[length_to_amount_in_pool.length];
        int[] property_to_amount_in_pool_clone = new int[property_to_amount_in_pool.length];
        for(int i = 0; i < length_to_amount_in_pool_clone.length; i++){length_to_amount_in_pool_clone[i] = length_to_amount_in_pool[i];}
        for(int i = 0; i < property_to_amount_in_pool_clone.length; i++){property_to_amount_in_pool_clone[i] = property_to_amount_in_pool[i];}

        ArrayList<Hardness_Index_Tupel> hardness_and_index_length = new ArrayList<Hardness_Index_Tupel>();
        ArrayList<Hardness_Index_Tupel> hardness_and_index_property = new ArrayList<Hardness_Index_Tupel>();

        ArrayList<Integer> card_list = new ArrayList<Integer>();

        for (FingerprintCandidate fp : target) {
            forbidden_fps.putIfAbsent(Arrays.hashCode(fp.getFingerprint().toIndizesArray()),1);
            card_list.add(fp.getFingerprint().toIndizesArray().length);
            length_capacity_array[fp.getFingerprint().toIndizesArray().length]++;
            short[] curr_fp = fp.getFingerprint().toIndizesArray();
            for(int i = 0; i < curr_fp.length; i++){
                capacity_array[fpversion.getRelativeIndexOf(curr_fp[i])]++;
            }
        }
        while(decoy_db.size() < target.size()){
            hardness_and_index_length.clear();
            hardness_and_index_property.clear();

            for(int j = 0; j < length_capacity_array.length; j++){
                if(length_capacity_array[j] != 0){
                    Hardness_Index_Tupel temp_length = new Hardness_Index_Tupel((double) length_capacity_array[j]/length_to_amount_in_pool_clone[j], j);
                    hardness_and_index_length.add(temp_length);
                }
                if(capacity_array[j] != 0) {
                    Hardness_Index_Tupel temp_property = new Hardness_Index_Tupel((double) capacity_array[j]/property_to_amount_in_pool_clone[j], j);
                    hardness_and_index_property.add(temp_property);
                }
            }
            Collections.sort(hardness_and_index_length, new Comparator<Hardness_Index_Tupel>() {
                @Override
                public int compare(Hardness_Index_Tupel o1, Hardness_Index_Tupel o2) {
                    if(o1.hardness < o2.hardness){return -1;}
                    if(o1.hardness > o2.hardness){return 1;}
                    if(o1.hardness == o2.hardness){return 0;}
                    return 99;
                }
            });
            Collections.sort(hardness_and_index_property, new Comparator<Hardness_Index_Tupel>() {
                @Override
                public int compare(Hardness_Index_Tupel o1, Hardness_Index_Tupel o2) {
                    if(o1.hardness < o2.hardness){return -1;}
                    if(o1.hardness > o2.hardness){return 1;}
                    if(o1.hardness == o2.hardness){return 0;}
                    return 99;
                }
            });
            int fingerprint_nr = 0;
            int hardest_length = hardness_and_index_length.get(0).index;
            ArrayList<short[]> pool_only_correct_length = new ArrayList<short[]>();
            if(length_to_amount_in_pool_clone[hardest_length] == 0){
                System.out.println("Nothing left in pool!");
                System.out.println("current length: " + hardest_length);
            }
            while(pool.get(fp_length_to_index.get(hardest_length)+fingerprint_nr).length == hardest_length){
                if(!used_fpts.containsKey(Arrays.hashCode(pool.get(fp_length_to_index.get(hardest_length)+fingerprint_nr))) && !forbidden_fps.containsKey(Arrays.hashCode(pool.get(fp_length_to_index.get(hardest_length)+fingerprint_nr)))){
                    pool_only_correct_length.add(pool.get(fp_length_to_index.get(hardest_length)+fingerprint_nr));
                }
                fingerprint_nr++;
                if(fp_length_to_index.get(hardest_length) + fingerprint_nr >= pool.size()-1){System.out.println("reached end of pool");break;}
            }
            if(pool_only_correct_length.size() == 0 ){
                System.out.println("rip");
                System.out.println(length_to_amount_in_pool[hardest_length]);
                throw new RuntimeException("No fpts with the right length!");
            }
            // choose the fingerprint that sets the fewest properties without remaining capacity
            int min_vio = Integer.MAX_VALUE;
            short[] curr_fp = null;
            for(short[] fpt : pool_only_correct_length){
                int current_violations = 0;
                for(int i = 0; i < fpt.length; i++){
                    if(capacity_array[fpversion.getRelativeIndexOf(fpt[i])] == 0){
                        current_violations++;
                    }
                }
                if(current_violations < min_vio){
                    min_vio = current_violations;
                    curr_fp = fpt;
                }
            }
            String whole_fpt = "";
            short[] transformed_fpt = new short[fptlength];
            for(int k = 0; k < curr_fp.length; k++){
                transformed_fpt[fpversion.getRelativeIndexOf(curr_fp[k])] = 1;
            }
            for(int i =0; i < transformed_fpt.length; i++){
                whole_fpt = whole_fpt + transformed_fpt[i];
            }
            used_fpts.put(Arrays.hashCode(curr_fp),1);
            FingerprintCandidate cand_decoy = new FingerprintCandidate(new InChI(null,null),Fingerprint.fromOneZeroString(mask,whole_fpt));

            Fingerprint fpm = mask != null && ! cand_decoy.getFingerprint().getFingerprintVersion().equals(mask) ? mask.mask(cand_decoy.getFingerprint()) : cand_decoy.getFingerprint();
            FingerprintCandidate tempcand = new FingerprintCandidate(cand_decoy,fpm);
            decoy_db.add(tempcand);

            for(int i = 0; i < curr_fp.length; i++){
                capacity_array[fpversion.getRelativeIndexOf(curr_fp[i])]--;
                property_to_amount_in_pool_clone[fpversion.getRelativeIndexOf(curr_fp[i])]--;
            }
            length_capacity_array[curr_fp.length]--;
            length_to_amount_in_pool_clone[curr_fp.length]--;
        }
        return decoy_db;
    }

    public ArrayList<Double> calcEstimatedFDR_separated(ArrayList<ScoreHitQuint> scores_target_sorted, ArrayList<ScoreHitQuint> scores_decoy_sorted){
        HashMap<Double,Integer> score_to_nr_decoy_hits = new HashMap<Double, Integer>();
        for(int i = 0; i < scores_target_sorted.size(); i++){
            double score = scores_target_sorted.get(i).getScore();
            score_to_nr_decoy_hits.put(score,0);
            for(int j = 0; j < scores_decoy_sorted.size(); j++){
                if(scores_decoy_sorted.get(j).getScore() >= score){
                    score_to_nr_decoy_hits.put(score,scores_decoy_sorted.size()-j);
                    break;
                }
            }
        }
        HashMap<Double,Double> scores_to_fdr = new HashMap<Double, Double>();
        for(int i = 0; i < scores_target_sorted.size(); i++){
            double fdr = (0.30*score_to_nr_decoy_hits.get(scores_target_sorted.get(i).getScore()))/(scores_target_sorted.size() - i);
            System.out.println(score_to_nr_decoy_hits.get(scores_target_sorted.get(i).getScore()) + " / "+(scores_target_sorted.size() - i) + " = " + ((double) score_to_nr_decoy_hits.get(scores_target_sorted.get(i).getScore())/(scores_target_sorted.size()-i)));
            scores_to_fdr.put(scores_target_sorted.get(i).getScore(),fdr);
        }
        ArrayList<Double> qvalues = new ArrayList<Double>();
        for(int i = 0; i < scores_target_sorted.size(); i++){
            double qvalue = Double.MAX_VALUE;
            for(int j = i; j >= 0; j--){
                if(scores_to_fdr.get(scores_target_sorted.get(j).getScore()) < qvalue){
                    qvalue = scores_to_fdr.get(scores_target_sorted.get(j).getScore());
                }
            }
            qvalues.add(qvalue);
        }
        System.out.println("ok");
        return qvalues;
    }

    public ArrayList<Double> calcEstimatedFDR_competitive(CopyOnWriteArrayList<ScoreHitQuint> scores_competitive_sorted, CopyOnWriteArrayList<ScoreHitQuint> scores_target_sorted){
        HashMap<Double,Integer> score_to_nr_decoy_hits = new HashMap<Double, Integer>();
        for(int i = 0; i < scores_competitive_sorted.size(); i++){
            double score = scores_competitive_sorted.get(i).getScore();
            int decoy_counter = 0;
            for(int j = i+1; j < scores_competitive_sorted.size(); j++){
                if(scores_competitive_sorted.get(j).getHit().equals("decoy")){
                    decoy_counter++;
                }
            }
            score_to_nr_decoy_hits.put(score,decoy_counter);
        }
        HashMap<Double,Double> scores_to_fdr = new HashMap<Double, Double>();
        for(int i = 0; i < scores_competitive_sorted.size(); i++){
            double fdr = ((double) score_to_nr_decoy_hits.get(scores_competitive_sorted.get(i).getScore()))/((scores_competitive_sorted.size() - i));
            scores_to_fdr.put(scores_competitive_sorted.get(i).getScore(),fdr);
        }
        ArrayList<Double> qvalues = new ArrayList<Double>();
        for(int i = 0; i < scores_target_sorted.size(); i++){
            double qvalue = Double.MAX_VALUE;
            for(int j = i; j >= 0; j--){
                if(scores_to_fdr.get(scores_competitive_sorted.get(j).getScore()) < qvalue){
                    qvalue = scores_to_fdr.get(scores_competitive_sorted.get(j).getScore());
                }
            }
            qvalues.add(qvalue);
        }
        return qvalues;
    }

    public ArrayList<Double> calcTrueFDR(ArrayList<ScoreHitQuint> scores_target_sorted){
        HashMap<Double,Integer> score_to_nr_decoy_hits = new HashMap<Double, Integer>();
        ArrayList<ScoreHitQuint> false_positives = new ArrayList<ScoreHitQuint>();
        for(int i = 0; i < scores_target_sorted.size(); i++){
            if(!scores_target_sorted.get(i).getInchikey().contains(scores_target_sorted.get(i).getTrue_inchi())){
                false_positives.add(scores_target_sorted.get(i));
            }
        }
        Collections.sort(false_positives, new Comparator<ScoreHitQuint>() {
            @Override
            public int compare(ScoreHitQuint o1, ScoreHitQuint o2) {
                return o1.getScore().compareTo(o2.getScore());
            }
        });
        for(int i = 0; i < scores_target_sorted.size(); i++){
            double score = scores_target_sorted.get(i).getScore();
            score_to_nr_decoy_hits.put(score,0);
            for(int j = 0; j < false_positives.size(); j++){
                if(false_positives.get(j).getScore() >= score){
                    score_to_nr_decoy_hits.put(score,false_positives.size()-j);
                    break;
                }
            }
        }
        HashMap<Double,Double> scores_to_fdr = new HashMap<Double, Double>();
        for(int i = 0; i < scores_target_sorted.size(); i++){
            double fdr = (double) score_to_nr_decoy_hits.get(scores_target_sorted.get(i).getScore())/(scores_target_sorted.size() - i);
            scores_to_fdr.put(scores_target_sorted.get(i).getScore(),fdr);
        }
        ArrayList<Double> qvalues = new ArrayList<Double>();
        for(int i = 0; i < scores_target_sorted.size(); i++){
            double qvalue = Double.MAX_VALUE;
            for(int j = i; j >= 0; j--){
                if(scores_to_fdr.get(scores_target_sorted.get(j).getScore()) < qvalue){
                    qvalue = scores_to_fdr.get(scores_target_sorted.get(j).getScore());
                }
            }
            qvalues.add(qvalue);
        }
        System.out.println("ok");
        return qvalues;
    }

    public ArrayList<Double> calcTrueFDR_with_comp(CopyOnWriteArrayList<ScoreHitQuint> scores_target_sorted){
        System.out.println(scores_target_sorted.size());
        HashMap<Double,Integer> score_to_nr_fp_hits = new HashMap<Double, Integer>();
        HashMap<Double,Integer> score_to_nr_tp_hits = new HashMap<Double, Integer>();
        ArrayList<ScoreHitQuint> false_positives = new ArrayList<ScoreHitQuint>();
        ArrayList<ScoreHitQuint> true_positives = new ArrayList<ScoreHitQuint>();
        for(int i = 0; i < scores_target_sorted.size(); i++){
            boolean correct_inchi = false;
            for(int j = 0; j < scores_target_sorted.get(i).getInchikey().size(); j++){
                if(scores_target_sorted.get(i).getTrue_inchi().equals(scores_target_sorted.get(i).getInchikey().get(j))){
                    true_positives.add(scores_target_sorted.get(i));
                    correct_inchi = true;
                    break;
                }
            }
            if(!correct_inchi){
                false_positives.add(scores_target_sorted.get(i));
            }
        }
        System.out.println(false_positives.size());
        System.out.println(true_positives.size());
        Collections.sort(false_positives, new Comparator<ScoreHitQuint>() {
            @Override
            public int compare(ScoreHitQuint o1, ScoreHitQuint o2) {
                return o1.getScore().compareTo(o2.getScore());
            }
        });
        Collections.sort(true_positives, new Comparator<ScoreHitQuint>() {
            @Override
            public int compare(ScoreHitQuint o1, ScoreHitQuint o2) {
                return o1.getScore().compareTo(o2.getScore());
            }
        });
        for(int i = 0; i < scores_target_sorted.size(); i++){
            double score = scores_target_sorted.get(i).getScore();
            score_to_nr_fp_hits.put(score,0);
            score_to_nr_tp_hits.put(score,0);
            for(int j = 0; j < false_positives.size(); j++){
                if(false_positives.get(j).getScore() >= score){
                    score_to_nr_fp_hits.put(score,false_positives.size()-j);
                    break;
                }
            }
            for(int j = 0; j < true_positives.size(); j++){
                if(true_positives.get(j).getScore() >= score){
                    score_to_nr_tp_hits.put(score,true_positives.size()-j);
                    break;
                }
            }
        }
        HashMap<Double,Double> scores_to_fdr = new HashMap<Double, Double>();

        for(int i = 0; i < scores_target_sorted.size(); i++){
            double fdr = ((double) score_to_nr_fp_hits.get(scores_target_sorted.get(i).getScore()))/(((double) score_to_nr_tp_hits.get(scores_target_sorted.get(i).getScore()) + score_to_nr_fp_hits.get(scores_target_sorted.get(i).getScore())));
            scores_to_fdr.put(scores_target_sorted.get(i).getScore(),fdr);
        }
        ArrayList<Double> qvalues = new ArrayList<Double>();
        for(int i = 0; i < scores_target_sorted.size(); i++){
            double qvalue = Double.MAX_VALUE;
            for(int j = i; j >= 0; j--){
                if(scores_to_fdr.get(scores_target_sorted.get(j).getScore()) < qvalue){
                    qvalue = scores_to_fdr.get(scores_target_sorted.get(j).getScore());
                }
            }
            qvalues.add(qvalue);
        }
        return qvalues;
    }

    public ArrayList<Double> calc_p_values(CopyOnWriteArrayList<ScoreHitQuint> scores_competitive_sorted){
        try{
            FileWriter p_writer = new FileWriter(new File("/vol/nonBackup/clusterdata/fingerid_user/fingerid-108_nocasmi2016/p_values.txt"));
            double decoy_counter = 0;
            ArrayList<Double> p_values = new ArrayList<Double>();
            for (int i = 0; i < scores_competitive_sorted.size(); i++){
                if(scores_competitive_sorted.get(i).getHit().equals("decoy")){
                    decoy_counter++;
                }
            }
            for(int i = 0; i < scores_competitive_sorted.size(); i++){
                if(scores_competitive_sorted.get(i).getHit().equals("target") && !scores_competitive_sorted.get(i).getInchikey().contains(scores_competitive_sorted.get(i).true_inchi)){
                    double decoy_higher_than_x_counter = 0;
                    for(int j = i; j < scores_competitive_sorted.size(); j++){
                        if(scores_competitive_sorted.get(j).getHit().equals("decoy")) {
                            decoy_higher_than_x_counter++;
                        }
                    }
                    double p_value = (decoy_higher_than_x_counter+1)/(decoy_counter+1);
                    p_values.add(p_value);
                    p_writer.write(p_value+"\n");
                }
            }
            p_writer.close();
            return p_values;
        }
        catch(IOException e){
            e.printStackTrace();
        }
        return null;
    }


    public void initialize(Configuration config) throws Exception {
        this.config = config;
        prediction = Prediction.loadFromFile(config.fingeridFile());
        fpversion = prediction.getFingerid().getMaskedFingerprintVersion();
        db = config.getFingerprintDb();
        tree_scoring_method = CovarianceScoring.readScoringFromFile(Paths.get("/vol/nonBackup/clusterdata/fingerid_user/"+version+"/treeWithCovariance.tree"), fpversion, 1d / prediction.getFingerid().numberOfTrainingData());

        new ScoringMethodFactory();
        scoring_method = ScoringMethodFactory.getCSIFingerIdScoringMethod(prediction.getFingerid().getPredictionPerformances());
    }

    public double calc_prediction_quality(ProbabilityFingerprint prediction){
        double quality = 0;
        double[] prob_fpt = prediction.toProbabilityArray();
        for(int i = 0; i < prob_fpt.length; i++){
            quality = quality + Math.max(1-prob_fpt[i],prob_fpt[i]);
            if(prob_fpt[i] > 0.4 && prob_fpt[i] < 0.6){
                quality--;
            }
        }

        return quality;
    }
    public ParetoDistribution estimate_pareto_parameters(ArrayList<Double> scores){
        double xmin = scores.get(0);
        double sum = 0;
        for(int i = 1; i < scores.size(); i++){
            sum = sum + Math.log(scores.get(i))-Math.log(xmin);
        }
        double a = (double) scores.size()/sum;
        return new ParetoDistribution(xmin,a);
    }

    public LogNormalDistribution estimate_lognormal_parameters(ArrayList<Double> scores){
        double score_sums = 0;
        for(int i = 0; i < scores.size(); i++){
            score_sums = score_sums + Math.log(scores.get(i));
        }
        double mean = score_sums/scores.size();
        score_sums = 0;
        for(int i = 0; i < scores.size(); i++){
            score_sums = score_sums + ((Math.log(scores.get(i))-mean)*(Math.log(scores.get(i))-mean));
        }

        double sigma = Math.sqrt(score_sums/scores.size());
        LogNormalDistribution dist = new LogNormalDistribution(mean,sigma);

        double median = Math.log(scores.get(scores.size()/2));
        double[] deviations_from_median = new double[scores.size()];
        ArrayList<Double> temp = new ArrayList<Double>();
        for(int i = 0; i < scores.size(); i++){
            deviations_from_median[i] = Math.abs(Math.log(scores.get(i))-median);
            temp.add(deviations_from_median[i]);
        }
        Collections.sort(temp);
        double mad = 1.4 * temp.get(temp.size()/2);
        return dist;
    }

    public NormalDistribution estimate_normal_parameters(ArrayList<Double> scores){
        double score_sums = 0;
        for(int i = 0; i < scores.size(); i++){
            score_sums = score_sums + scores.get(i);
        }
        double mean = score_sums/scores.size();
        score_sums = 0;
        for(int i = 0; i < scores.size(); i++){
            score_sums = score_sums + ((scores.get(i)-mean)*(scores.get(i)-mean));
        }
        double sigma = Math.sqrt(score_sums/scores.size());
        NormalDistribution dist = new NormalDistribution(mean,sigma);
        return dist;
    }

    public ArrayList<FptInchiFormulaName> get_candidate_list() throws IOException{
        LinkedHashMap<ProbabilityFingerprint,InchI_Name> fp_formula_map = parseFPfromCV("/vol/nonBackup/clusterdata/fingerid_user/"+version+"/fe30_prediction.csv");
        ArrayList<FptInchiFormulaName> parsed_list = new ArrayList<FptInchiFormulaName>();
        for(ProbabilityFingerprint fp : fp_formula_map.keySet()){
            FptInchiFormulaName temp = new FptInchiFormulaName(fp,fp_formula_map.get(fp).getInchi().key.split("-")[0],fp_formula_map.get(fp).getInchi().extractFormula(),fp_formula_map.get(fp).getName());
            parsed_list.add(temp);
        }
        Random rand_indizes = new Random();
        rand_indizes.setSeed(2);
        int lower_index = rand_indizes.nextInt((parsed_list.size() - (parsed_list.size()/1))+1);
        int upper_index = lower_index + (parsed_list.size()/1);
        System.out.println("upper index: " + upper_index);
        final_query = new ArrayList<FptInchiFormulaName>();
        for(int i = lower_index; i < upper_index; i++){
            final_query.add(parsed_list.get(i));
        }
        if(final_query.get(0).getFpt().getFingerprintVersion() instanceof MaskedFingerprintVersion){
            mask = (MaskedFingerprintVersion) final_query.get(0).getFpt().getFingerprintVersion();
        }
        fptlength = mask.size();
        return final_query;

    }

    public void prepare_pool() throws DatabaseException {
        pool = db.getRandomEntries(10000, mask);
        Collections.sort(pool, new Comparator<short[]>() {
            @Override
            public int compare(short[] o1, short[] o2) {
                if(o1.length < o2.length){ return -1;}
                if(o1.length > o2.length){ return 1;}
                if(o1.length == o2.length){ return 0;}
                return 9;
            }
        });
        property_to_amount_in_pool = new int[fptlength];
        length_to_amount_in_pool = new int[fptlength];
        for(int i =0; i <= fptlength; i++){
            fp_length_to_index.put(i,null);
        }
        for(int i =0; i < pool.size(); i++){
            int length = pool.get(i).length;
            length_to_amount_in_pool[length]++;
            if(fp_length_to_index.get(length) == null){
                fp_length_to_index.put(length,i);
            }
            for(int j = 0; j < pool.get(i).length; j++){
                property_to_amount_in_pool[fpversion.getRelativeIndexOf(pool.get(i)[j])]++;
            }
        }
    }

    public String correct_inchikey_from_file(File file){
        try{
            BufferedReader read = new BufferedReader(new FileReader(file));
            String current = read.readLine();
            String inchikey = "";
            while(current != null){
                String[] split = current.split(" ");
                if(split[0].equals(">InChIKey")){
                    inchikey = split[1].split("-")[0];
                    return inchikey;
                }
                current = read.readLine();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    public void score_new_compounds(String path_to_folder, AbstractChemicalDatabaseSynchronousExecutor dbExecutor, FingerblastScoring scoring, FingerblastScoring tree_scoring)throws IOException{
        BufferedWriter write_true = new BufferedWriter(new FileWriter(new File("/vol/clusterdata/fingerid_user/fingerid-112_noldn/dendroid_scores_true.txt")));
        BufferedWriter write_bogus = new BufferedWriter(new FileWriter(new File("/vol/clusterdata/fingerid_user/fingerid-112_noldn/dendroid_scores_bogus.txt")));
        BufferedWriter write_features = new BufferedWriter(new FileWriter(new File("/vol/clusterdata/fingerid_user/fingerid-112_noldn/dendroid_features.txt")));
        FTJsonWriter write_tree = new FTJsonWriter();

        ArrayList<Pvalue_Id_Inchikey> pvalues = new ArrayList<Pvalue_Id_Inchikey>();
        File output = new File("/vol/clusterdata/fingerid_user/fingerid-112_noldn/dendroid_scores.txt");
        File input = new File(path_to_folder);
        int in_bio = 0;
        BufferedWriter write = new BufferedWriter(new FileWriter(output));
        for(File file : input.listFiles()){
            try{
                Sirius sirius = config.getSirius();

                Ms2Experiment experiment = sirius.parseExperiment(file).next();
                SpectralPreprocessor.Preprocessed pre = null;
                pre = SpectralPreprocessor.preprocess(sirius,sirius.compute(experiment,experiment.getMolecularFormula()),experiment);
                write_tree.writeTreeToFile(new File("/vol/clusterdata/fingerid_user/fingerid-112_noldn/dendroid_trees/"+experiment.getName()+".json"),pre.tree);
                ProbabilityFingerprint fingerprint = prediction.predictProbabilityFingerprint(pre.spectrum, pre.tree, pre.precursorMz);

                if(!(fingerprint.getFingerprintVersion().equals(fpversion))){
                    fingerprint = fpversion.mask(fingerprint);
                }
                List<FingerprintCandidate> database = new ArrayList<FingerprintCandidate>();
                db.setBioFilter(BioFilter.ALL);
                database = dbExecutor.lookupStructuresAndFingerprintsByFormula(experiment.getMolecularFormula());
                List<FingerprintCandidate> database_bio = new ArrayList<FingerprintCandidate>();


                db.setBioFilter(BioFilter.ONLY_BIO);
                database_bio = db.lookupStructuresAndFingerprintsByFormula(experiment.getMolecularFormula());

                ArrayList<Fpt_Inchi_Score> db_marvin = score_in_database(new FptInchiFormulaName(fingerprint,null,experiment.getMolecularFormula(),null),database,scoring,false);
                ArrayList<Fpt_Inchi_Score> db_tree_score = score_in_database(new FptInchiFormulaName(fingerprint,null,experiment.getMolecularFormula(),null),database,tree_scoring,false);
                ArrayList<Fpt_Inchi_Score> db_marvin_bio = score_in_database(new FptInchiFormulaName(fingerprint,null,experiment.getMolecularFormula(),null),database_bio,scoring,false);
                ArrayList<Fpt_Inchi_Score> db_tree_bio = score_in_database(new FptInchiFormulaName(fingerprint,null,experiment.getMolecularFormula(),null),database_bio,tree_scoring,false);


                if(db_marvin_bio.size() > 0){
                    ArrayList<String> best_inchikey_bio = new ArrayList<String>();
                    ArrayList<String> best_inchi_key = new ArrayList<String>();
                    best_inchikey_bio.add(db_marvin_bio.get(db_marvin_bio.size()-1).getInchikey());
                    best_inchi_key.add(db_marvin.get(db_marvin.size()-1).getInchikey());
                    String feature = "";
                    String feature_pubchem = "";
                    double score = -99999;
                    double score_pubchem = 99999;
                    if(db_marvin_bio.size() > 1){
                        feature = create_feature_string(db_marvin,db_tree_score,db_marvin_bio,db_tree_bio,new FptInchiFormulaName(fingerprint,null,experiment.getMolecularFormula(),null),calc_pvalue_score(db_marvin,db_marvin.get(db_marvin.size()-1).getScore()),calc_pvalue_score(db_marvin,db_marvin_bio.get(db_marvin_bio.size()-1).getScore()),calc_pvalue_score(db_tree_score,db_tree_score.get(db_tree_score.size()-1).getScore()),pre.tree,tree_scoring,true,true);
                        SvmWrapper wrap = new SvmWrapper(true,true);
                        score = wrap.get_score_from_feature_string("9 " + feature,true);
                    }
                    else{
                        feature = create_feature_string(db_marvin,db_tree_score,db_marvin_bio,db_tree_bio,new FptInchiFormulaName(fingerprint,null,experiment.getMolecularFormula(),null),calc_pvalue_score(db_marvin,db_marvin.get(db_marvin.size()-1).getScore()),calc_pvalue_score(db_marvin,db_marvin_bio.get(db_marvin_bio.size()-1).getScore()),calc_pvalue_score(db_tree_score,db_tree_score.get(db_tree_score.size()-1).getScore()),pre.tree,tree_scoring,true,false);
                        SvmWrapper wrap = new SvmWrapper(true,false);
                        score = wrap.get_score_from_feature_string("9 " + feature,false);
                    }
                    feature_pubchem = create_feature_string(db_marvin,db_tree_score,db_marvin_bio,db_tree_bio,new FptInchiFormulaName(fingerprint,null,experiment.getMolecularFormula(),null),calc_pvalue_score(db_marvin,db_marvin.get(db_marvin.size()-1).getScore()),calc_pvalue_score(db_marvin,db_marvin_bio.get(db_marvin_bio.size()-1).getScore()),calc_pvalue_score(db_tree_score,db_tree_score.get(db_tree_score.size()-1).getScore()),pre.tree,tree_scoring,false,true);
                    SvmWrapper wrap = new SvmWrapper(false,true);
                    score_pubchem = wrap.get_score_from_feature_string("9 " + feature_pubchem,true);
                    db.lookupFlagByInchiKey(best_inchikey_bio.get(0));

                    pvalues.add(new Pvalue_Id_Inchikey(estimate_pvalue(score,true),experiment.getName(),best_inchikey_bio.get(0)));
                    write.write(score + "\n");
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
        System.out.println("Done with looping");
        Collections.sort(score_list, new Comparator<ScoreHitQuint>() {
            @Override
            public int compare(ScoreHitQuint o1, ScoreHitQuint o2) {
                if(o1.score > o2.score){ return 1; }
                if(o1.score < o2.score){ return -1; }
                return 0;
            }
        });
        ArrayList<Double> qvalues = calcTrueFDR_with_comp(score_list);
        for(int i = 0; i < qvalues.size(); i++){
            System.out.println(qvalues.get(i));
        }
        Collections.sort(pvalues, new Comparator<Pvalue_Id_Inchikey>() {
            @Override
            public int compare(Pvalue_Id_Inchikey o1, Pvalue_Id_Inchikey o2) {
                if(o1.pvalue > o2.pvalue){ return 1; }
                if(o1.pvalue < o2.pvalue){ return -1; }
                return 0;
            }
        });
        for(Pvalue_Id_Inchikey element : pvalues){
            System.out.println(element.id + " - " + element.pvalue + " - "+element.inchikey);
        }

        write_features.close();
        write.close();
        write_bogus.close();
        write_true.close();
    }

    public double estimate_pvalue(Double score,boolean bio){
        try{

            BufferedReader read = new BufferedReader(new FileReader(new File("/vol/clusterdata/fingerid_user/fingerid-112_noldn/bogus_dist_all.txt")));
            if(bio){
                read.close();
                read = new BufferedReader(new FileReader(new File("/vol/clusterdata/fingerid_user/fingerid-112_noldn/bogus_dist_bio.txt")));
            }

            String[] values = read.readLine().split(" ");
            read.close();
            LogNormalDistribution dist = new LogNormalDistribution(Double.parseDouble(values[0]),Double.parseDouble(values[1]));
            double p_value =  1-dist.cumulativeProbability(score+score_shift);

            return p_value;

        }
        catch (Exception e){
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public Double prepare_and_score(ProbabilityFingerprint prob_fpt, Fingerprint cand, FingerblastScoring scoring_method) {
        {
            scoring_method.prepare(prob_fpt);

            double curr_target_score = scoring_method.score(prob_fpt, cand);
            return curr_target_score;
        }
    }



    public Double tanimoto_inchi(String inchi1, String inchi2){
        ArrayList<String> inchikeys = new ArrayList<String>();
        inchikeys.add(inchi1);
        inchikeys.add(inchi2);
        try {
            List<FingerprintCandidate> fpts = db.lookupFingerprintsByInchis(inchikeys);
            if(fpts.size() > 2){System.out.println("Warning");}
            return fpts.get(0).getFingerprint().tanimoto(fpts.get(1).getFingerprint());
        }
        catch (Exception e){
            e.printStackTrace();
            return 0.0;
        }
    }

    public void check_inchis_in_training(String[] INCHIS){
        try{
            ArrayList<String> inchikeys = new ArrayList<String>(Arrays.asList(INCHIS));
            List<InChI> inchilist = db.lookupManyInchisByInchiKeys(inchikeys);
            String[] trainingdata = prediction.getFingerid().getInchis();
            for(int i = 0; i < trainingdata.length; i++){
                for(int j = 0; j < inchilist.size(); j++){
                    if(trainingdata[i].equals(inchilist.get(j).in2D)){
                        System.out.println("Found " + inchilist.get(j).toString() + " in training data");
                    }
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    public String create_feature_string(ArrayList<Fpt_Inchi_Score> database_marvin,  ArrayList<Fpt_Inchi_Score> database_tree,ArrayList<Fpt_Inchi_Score> database_bio,ArrayList<Fpt_Inchi_Score> database_tree_bio, FptInchiFormulaName current_candidate, double pvaluescore, double pvaluescore_bio, double pvaluescore_tree, FTree tree, FingerblastScoring tree_cov, boolean bio, boolean with_distances){
        String feature_string = "";
        ProbabilityFingerprint current_cand_fpt = current_candidate.getFpt();
        if(!fpversion.equals(current_cand_fpt.getFingerprintVersion())){
            current_cand_fpt = fpversion.mask(current_cand_fpt);
        }

        Fingerprint best_marvin_fpt = database_marvin.get(database_marvin.size()-1).getFpt().asDeterministic();
        if(!fpversion.equals(best_marvin_fpt.getFingerprintVersion())){
            best_marvin_fpt = fpversion.mask(best_marvin_fpt);
        }

        //1 Platt Features
        double[] platt_scores = null;
        Fpt_Inchi_Score[] temp_for_platt = new Fpt_Inchi_Score[database_marvin.size()];
        for(int i = 0; i < database_marvin.size(); i++){
            temp_for_platt[i] = database_marvin.get(i);
        }
        platt_scores = computePlattFeatures(current_candidate.getFpt());
        String platt_features = "";
        for(double element : platt_scores){
            platt_features = platt_features + element + " ";
        }
        feature_string = feature_string + platt_features;

        //2 Distance Features pvalues
        String distance_pvalue = compute_distance_features_pvalues(database_marvin,database_marvin);
        feature_string = feature_string + distance_pvalue;

        //3 Distance Features scores
        String distance_features = compute_distance_features(database_marvin);
        feature_string = feature_string + distance_features;

        String unmod_score = ""+database_marvin.get(database_marvin.size()-1).getScore();
        feature_string = feature_string + unmod_score + " ";
        Fingerprint best_target_fpt_bio;
        //Distance Features bio db
        if(bio){
            best_target_fpt_bio = database_bio.get(database_bio.size()-1).getFpt().asDeterministic();
            if(!fpversion.equals(best_target_fpt_bio.getFingerprintVersion())){
                best_target_fpt_bio = fpversion.mask(best_target_fpt_bio);
            }
            if(with_distances){
                Fingerprint sec_best_target_fpt_bio = database_bio.get(database_bio.size()-2).getFpt().asDeterministic();
                if(!fpversion.equals(sec_best_target_fpt_bio.getFingerprintVersion())){
                    sec_best_target_fpt_bio = fpversion.mask(sec_best_target_fpt_bio);
                }
                String distance_pvalue_bio = compute_distance_features_pvalues(database_bio,database_marvin);
                feature_string = feature_string + distance_pvalue_bio;


                String distance_features_bio = compute_distance_features(database_bio);
                feature_string = feature_string + distance_features_bio;
                String tanimoto_bio = "" + best_target_fpt_bio.tanimoto(sec_best_target_fpt_bio);
                feature_string = feature_string + tanimoto_bio + " ";
            }
            String unmod_score_bio = ""+database_bio.get(database_bio.size()-1).getScore();
            feature_string = feature_string + unmod_score_bio + " ";
            feature_string = feature_string + pvaluescore_bio + " ";
            feature_string = feature_string + Math.log(pvaluescore_bio) + " ";
            feature_string = feature_string + best_target_fpt_bio.tanimoto(current_cand_fpt.asDeterministic()) + " ";
            feature_string = feature_string +Math.abs(database_bio.get(database_bio.size()-1).getScore()-database_marvin.get(database_marvin.size()-1).getScore()) + " ";
        }

        String pvalue_score = "" + pvaluescore;
        feature_string = feature_string + pvalue_score + " ";
        String log_pvalue_score = "" + Math.log(pvaluescore);
        feature_string = feature_string + log_pvalue_score + " ";
        String pvalue_tree = "" + pvaluescore_tree;
        feature_string = feature_string + pvalue_tree + " ";
        feature_string = feature_string + Math.log(pvaluescore_tree) + " ";
        //4 FingerID Features
        double card = current_candidate.getFpt().asDeterministic().cardinality();
        String fpt_card = "" + card;
        feature_string = feature_string + fpt_card + " ";

        //5 Tree Scoring Features
        TreeScoring treescores = tree.getAnnotationOrThrow(TreeScoring.class);
        String tree_scores = treescores.getExplainedIntensityOfExplainablePeaks() + " " + treescores.getExplainedIntensity() + " " + treescores.getRatioOfExplainedPeaks() + " " + treescores.getOverallScore();
        feature_string = feature_string + tree_scores + " ";

        //6 Prediction Quality Features
        String pred_quality = ""+ calc_prediction_quality(current_candidate.getFpt());
        feature_string = feature_string + pred_quality + " ";

        //7 Covariance score of the best hit and tanimoto features
        String treescore = "" + prepare_and_score(current_cand_fpt,best_marvin_fpt,tree_cov)+ " ";
        feature_string = feature_string + treescore;
        String diff = "" + Math.abs(prepare_and_score(current_cand_fpt,best_marvin_fpt,tree_cov)-database_tree.get(database_tree.size()-1).getScore());
        feature_string = feature_string + diff + " ";

        Fingerprint best_target_fpt = database_marvin.get(database_marvin.size()-1).getFpt().asDeterministic();
        String tanimoto = "" + best_target_fpt.tanimoto(database_marvin.get(database_marvin.size()-2).getFpt().asDeterministic());
        feature_string = feature_string + tanimoto + " ";

        feature_string = feature_string + fpversion.mask(best_target_fpt).tanimoto(current_candidate.getFpt().asDeterministic());
        return feature_string;
    }

    public double calc_pvalue_score(ArrayList<Fpt_Inchi_Score> scores_for_candidate, double score){
        ArrayList<Double> score_samples = new ArrayList<Double>();
        for(Fpt_Inchi_Score element : scores_for_candidate){
            score_samples.add(element.getScore()+score_shift);
        }
        Collections.sort(score_samples);
        ArrayList<Integer> modes = find_modes(score_samples);
        Collections.sort(modes);
        ArrayList<Double> score_samples_best_100;
        // fit the distribution only to the scores above the last mode
        if(modes.size() > 0){
            int last_mode = modes.get(modes.size()-1)+score_shift;
            int mode_index = -1;
            for(int i = 0; i < score_samples.size(); i++){
                if(score_samples.get(i) > last_mode){
                    mode_index = i;
                    break;
                }
            }
            score_samples_best_100 = new ArrayList<Double>(score_samples.subList(Math.max(mode_index-(score_samples.size()-mode_index),0),score_samples.size()));
        }
        else{
            score_samples_best_100 = score_samples;
        }
        LogNormalDistribution dist = estimate_lognormal_parameters(score_samples_best_100);
        double p_value_lognormal = 1 - dist.cumulativeProbability(score + score_shift);
        if (p_value_lognormal == 0) {
            p_value_lognormal = 1E-14;
        }
        score = p_value_lognormal * (score_samples.size() * 1.0);
        return score;
    }

    public void estimate_and_save_bogus_distribution(CopyOnWriteArrayList<Double> bogus_scores,boolean bio){
        try{
            BufferedWriter write = new BufferedWriter(new FileWriter(new File("/vol/clusterdata/fingerid_user/fingerid-112_noldn/ingore.txt")));
            write.close();
            if(!bio){
                write = new BufferedWriter(new FileWriter(new File("/vol/clusterdata/fingerid_user/fingerid-112_noldn/bogus_dist_all.txt")));
            }
            if(bio){
                write = new BufferedWriter(new FileWriter(new File("/vol/clusterdata/fingerid_user/fingerid-112_noldn/bogus_dist_bio.txt")));
            }
            ArrayList<Double> temp = new ArrayList<Double>(bogus_scores);
            ArrayList<Double> temp_shift = new ArrayList<Double>();
            for(Double element : temp){
                temp_shift.add(element+score_shift);
            }
            LogNormalDistribution dist = estimate_lognormal_parameters(temp_shift);
            System.out.println("estimated: " + dist.getShape() + " - "+ dist.getScale());
            write.write(dist.getScale()+" "+dist.getShape());
            write.close();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    public boolean correct_hit_in_target(String true_inchi, ArrayList<Fpt_Inchi_Score> target){
        for(int i = 0; i < target.size(); i++){
            if(target.get(i).getInchikey().equals(true_inchi)){
                return true;
            }
        }
        return false;
    }

    public ArrayList<Fpt_Inchi_Score> score_in_database(FptInchiFormulaName current_candidate, List<FingerprintCandidate> database, FingerblastScoring scoring,boolean save){
        ArrayList<Fpt_Inchi_Score> score_list = new ArrayList<Fpt_Inchi_Score>();
        ArrayList<String> save_list = new ArrayList<String>();
        double best_target_score = -Double.MAX_VALUE;
        ProbabilityFingerprint current_prob_fpt = current_candidate.getFpt();
        for(int j = 0; j < database.size(); j++){
            Fingerprint database_cand = database.get(j).getFingerprint();
            if(!current_candidate.getFpt().getFingerprintVersion().equals(fpversion)){
                current_prob_fpt = fpversion.mask(current_candidate.getFpt());
            }
            if(!database_cand.getFingerprintVersion().equals(fpversion)){
                database_cand = fpversion.mask(database_cand);
            }
            double curr_target_score = prepare_and_score(current_prob_fpt,database_cand,scoring);
            if(curr_target_score > best_target_score){
                best_target_score = curr_target_score;
                String key = database.get(j).getInchi().key;
            }
            score_list.add(new Fpt_Inchi_Score(database.get(j).getFingerprint(),database.get(j).getInchi().key,curr_target_score));
            save_list.add(Double.toString(curr_target_score) + "[" + database.get(j).getInchi().key +";"+ database.get(j).getFingerprint().toCommaSeparatedString() +"]");
        }

        Collections.sort(save_list, new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                double score1 = Double.parseDouble(o1.split("\\[")[0]);
                double score2 = Double.parseDouble(o2.split("\\[")[0]);
                if(score1 < score2){ return -1;}
                if(score1 > score2){ return 1;}
                return 0;
            }
        });
        Collections.sort(score_list, new Comparator<Fpt_Inchi_Score>() {
            @Override
            public int compare(Fpt_Inchi_Score o1, Fpt_Inchi_Score o2) {
                double score1 = o1.getScore();
                double score2 = o2.getScore();
                if(score1 < score2){ return -1;}
                if(score1 > score2){ return 1;}
                return 0;
            }
        });
        if(save){
            try {


            JsonObjectBuilder json = Json.createObjectBuilder();
            JsonArrayBuilder json_array = Json.createArrayBuilder();
            for(int k = 0; k < save_list.size(); k++){
                json_array.add(save_list.get(k));
            }
            json.add(current_candidate.name+"|"+current_candidate.getFormula().toString()+"|"+current_candidate.getInchikey(),json_array.build());
            JsonObject json_obj = json.build();
            JsonWriter write_json = Json.createWriter(FileUtils.getWriter(new File("/vol/nonBackup/clusterdata/fingerid_user/fingerid-112/json/marvin_score" + current_candidate.name + ".json.gz")));
            write_json.writeObject(json_obj);
            write_json.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return score_list;
    }

    public int cluster(ArrayList<FingerprintCandidate> target){

        Fpt_Cluster[] cluster_list = new Fpt_Cluster[target.size()];
        double[][] distances = new double[cluster_list.length][cluster_list.length];
        int steps = 0;
        for(int i = 0; i < cluster_list.length; i++){
            cluster_list[i] = new Fpt_Cluster(target.get(i));
        }
        // Hamming distance between all pairs of fingerprints
        for(int i = 0; i < cluster_list.length; i++){
            for(int j = 0; j < cluster_list.length; j++){
                int distance = 0;

                for(FPIter2 pairwisse : cluster_list[i].getElement_list().get(0).getFingerprint().foreachPair(cluster_list[j].getElement_list().get(0).getFingerprint())){
                    if(pairwisse.isLeftSet() && !pairwisse.isRightSet()){
                        distance++;
                    }
                    if(!pairwisse.isLeftSet() && pairwisse.isRightSet()){
                        distance++;
                    }
                }
                distances[i][j] = distance;
            }
        }
        int first_merge_index;
        int second_merge_index;

        while(!(steps >= (cluster_list.length-1))){
            double min_distance = Double.MAX_VALUE;
            first_merge_index = -99;
            second_merge_index = -99;
            for(int i = 0; i < cluster_list.length; i++){
                for(int j = 0; j < cluster_list.length; j++){
                    if(!(i == j) && cluster_list[i].active() && cluster_list[j].active()){
                        if(distances[i][j] < min_distance){
                            min_distance = distances[i][j];
                            first_merge_index = i;
                            second_merge_index = j;
                        }
                    }
                }
            }
            if(min_distance > 5){
                break;
            }
            cluster_list[first_merge_index].merge_with_cluster(cluster_list[second_merge_index],distances,cluster_list,first_merge_index,second_merge_index);

            steps++;
        }
        return target.size() - steps;
    }

    public ArrayList<String> get_candidate_in_realtime(File scores, String key) throws IOException{
        BufferedReader reader1 = new BufferedReader(new FileReader(scores));
        String current = reader1.readLine();
        ArrayList<String> tempstring = new ArrayList<String>();
        while(current != null){
            StringTokenizer token = new StringTokenizer(current,"\t");
            String key_current = token.nextToken();
            if(key.equals(key_current)){
                while(token.hasMoreTokens()){
                    tempstring.add(token.nextToken());
                }
            }
            current = reader1.readLine();
        }
        return tempstring;
    }

    public void read_scores_from_map(File scores)throws IOException{
        System.out.println("Start parsing");
        BufferedReader reader1 = new BufferedReader(new FileReader(scores));
        String current = reader1.readLine();
        while(current != null){
            try {
            String[] split = current.split("\t");
            String key = split[0];
            CopyOnWriteArrayList<Fpt_Inchi_Score> temp = new CopyOnWriteArrayList<Fpt_Inchi_Score>();
            for(int i = 1; i < split.length; i++){
                Fingerprint temp_fpt = Fingerprint.fromCommaSeparatedString(split[i].split("\\[")[1].split(";")[1].split("]")[0]);
                String inchikey = split[i].split("\\[")[1].split(";")[0];
                double score = Double.parseDouble(split[i].split("\\[")[0]);
                Fpt_Inchi_Score temp_token = new Fpt_Inchi_Score(temp_fpt,inchikey,score);
                temp.add(temp_token);
            }
            formula_to_scores.put(key,temp);
            }
            catch (Exception e){
                e.printStackTrace();
                System.out.println(current);
                current = reader1.readLine();
                continue;
            }
            if(formula_to_scores.size()%2000 == 0){
                System.out.println(formula_to_scores.size());
            }
            current = reader1.readLine();
        }
        reader1.close();

    }

    public double[] computePlattFeatures(ProbabilityFingerprint query) {
        final double[] scores = new double[quantiles.length + 1];
        final double[] platt = query.toProbabilityArray();
        Arrays.sort(platt);
        for (int i = 0; i < quantiles.length; ++i) {
            final double quantile = quantiles[i];
            scores[i] = quantile(platt, quantile);
        }

        // root mean square of the distances of the probabilities to 0.5
        for (int i = 0; i < platt.length; ++i) {
            platt[i] = Math.abs(platt[i] - 0.5d);
        }
        Arrays.sort(platt);
        scores[scores.length - 1] = getStdDev(platt);

        return scores;
    }

    private double quantile(double[] sortedNumbers, double quantile) {
        final int n = (int) Math.round(quantile * sortedNumbers.length + 0.5);
        return sortedNumbers[n];
    }

    private double getStdDev(double[] scores) {
        double sum = 0d;
        for (int i = 0; i < scores.length; i++) {
            sum += Math.pow(scores[i], 2d);
        }
        return Math.sqrt(sum/scores.length);
    }

    private ArrayList<FingerprintCandidate> preprocess_decoy(ArrayList<Fpt_Inchi_Score> target){
        ArrayList<FingerprintCandidate> cands = new ArrayList<FingerprintCandidate>();
        for(Fpt_Inchi_Score element : target){
            cands.add(new FingerprintCandidate(new InChI(null,element.getInchikey()),element.getFpt().asDeterministic()));
        }
        return cands;
    }

    public ArrayList<Integer> find_modes(ArrayList<Double> scores){
        int[] bins = new int[score_shift];
        ArrayList<Integer> modes = new ArrayList<Integer>();
        for(int i = 0; i < scores.size(); i++){
            double curr = scores.get(i) - score_shift;
            bins[(int) -curr]++;
        }
        int curr_max = 5;
        boolean rising = false;
        for(int i = 0; i < bins.length; i++){
            if(bins[i] > curr_max){
                curr_max = bins[i];
                rising = true;
            }
            else if(rising){
                curr_max = 5;
                rising = false;
                modes.add(-i);
            }
        }
        return modes;
    }

    public String compute_distance_features(ArrayList<Fpt_Inchi_Score> candidates){
        int[] distance_to = {1};
        String return_string = "";
        double log_distance;
        int i;
        int index_size = candidates.size();
        for(i = 0; i < distance_to.length;i++){
            log_distance = Math.log(Math.abs(candidates.get(candidates.size()-(distance_to[i]+1)).getScore()-candidates.get(candidates.size()-1).getScore()));
            if(log_distance == Double.NEGATIVE_INFINITY){ log_distance = 0;}
            return_string = return_string + log_distance + " ";
        }
        return return_string;
    }
    public String compute_distance_features_pvalues(ArrayList<Fpt_Inchi_Score> candidates, ArrayList<Fpt_Inchi_Score> db_to_calc_on){
        int[] distance_to = {2};
        String return_string = "";
        double logdistance;
        int i;
        int index_size = candidates.size();
        for(i = 0; i < distance_to.length;i++){
            logdistance = Math.log(Math.abs(calc_pvalue_score(db_to_calc_on,candidates.get(candidates.size()-distance_to[i]).getScore())-calc_pvalue_score(db_to_calc_on,candidates.get(candidates.size()-1).getScore())));
            if(logdistance == Double.NEGATIVE_INFINITY){logdistance = 0;}
            return_string = return_string + logdistance + " ";
        }

        return return_string;
    }
}
