/*
 * Runs ten-fold cross-validation of a linear SVM classifier over rows from a space-separated text
 * file, where each line's first token is a label and the rest are feature values. run has
 * parse_features read and scale all rows once: robust per-feature standardization, then min-max
 * normalization. For each fold it splits the rows into a contiguous evaluation block and a
 * training rest, trains one model per C value, keeps the C with the highest correct count,
 * retrains with it and appends evaluation scores to per-label files. The *_glob fields hold the
 * scaling parameters: training computes and writes them, and parse_features_from_string reloads
 * them to scale one query row the same way. The model field set by train_new_svm is read by the
 * predict and eval methods, so training must come first.
 */
package de.cydaria.bioinf.fingerid.cli.tools.temp;

import de.cydaria.bioinf.ConfidenceScore.Predictor;
import de.cydaria.bioinf.ConfidenceScore.Scaler;
import de.cydaria.bioinf.ConfidenceScore.svm.LibLinearImpl;
import de.cydaria.bioinf.ConfidenceScore.svm.SVMInterface;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class NewConfidence implements CliTool {
    /**
     * Set only when the first command-line argument is exactly "--train"; otherwise run does
     * nothing beyond printing.
     */
    boolean train_svm;
    /**
     * Adapter used to build nodes, problems, trained models and predictors.
     */
    LibLinearImpl imp = new LibLinearImpl();
    /**
     * Last trained model; each train_new_svm call replaces it, and predict_conf_score and
     * predict_class read it.
     */
    LibLinearImpl.svm_model model;
    SVMInterface.svm_parameter para;
    /**
     * Starts at zero and is only raised by eval_conf_scores, so best_c reflects the best correct
     * count seen over all folds so far.
     */
    double highest_correct = 0;
    /**
     * Kept if no evaluation ever yields more than zero correct predictions.
     */
    double best_c = 0.1;
    /**
     * Per-feature centre used by standardization, parallel to stddevs_glob; set by
     * standardize_features or load_medians_from_file.
     */
    double[] medians_glob;
    double[] stddevs_glob;
    /**
     * Per-feature bounds of the already standardized values, used for min-max normalization.
     */
    double[] min_values_glob;
    double[] max_values_glob;
    /**
     * Counts of training labels equal to 1 and of all other labels, recomputed per fold;
     * train_new_svm uses their ratio as a class weight.
     */
    double positive_examples;
    double negative_examples;
    /**
     * Unscaled copies of each row, in the same order as the scaled rows returned by
     * parse_features.
     */
    ArrayList<double[]> features_untouched;
    ArrayList<double[]> eval_features_untouched;
    Scaler scaler;

    /**
     * C values tried on every fold, in ascending order.
     */
    protected static final double[] C_RANGE = {1e-5, 0.001, 0.01, 0.1, 1, 10, 100, 1000, 10000};

    File features_path = new File("/home/user/Documents/features_compare.txt");

    @Override
    public void run(ToolSet tools, Configuration config, Reporter reporter) throws IOException {
        System.out.println(128L);

        String[] args = config.getArgs();
        // Without arguments, or with any other first argument, training is skipped.
        if (args.length > 0 && args[0].equals("--train")) {
            this.train_svm = true;
        }

        if (train_svm) {
            // parse_features fills features_untouched, which the fold loop reads. Labels come from
            // a second pass over the same file, so label i belongs to row i.
            ArrayList<double[]> features = parse_features(features_path);
            double[] labels = parse_train_labels(features_path);
            Random rand = new Random();

            // Folds are contiguous blocks of size/10 rows. With 105 rows, each block holds 10
            // rows, at indices 0-9, 10-19 … 90-99; rows 100-104 fall in no evaluation block and
            // always train.
            int start_index_eval = 0;
            int end_index_eval = 0;
            for (int x = 0; x < 10; x++) {
                end_index_eval = start_index_eval + features.size() / 10;
                ArrayList<double[]> train = new ArrayList<>();
                ArrayList<double[]> eval = new ArrayList<>();
                // Rebuilt per fold so it holds only the raw rows of the current evaluation block.
                this.eval_features_untouched = new ArrayList<>();
                for (int i = 0; i < features.size(); i++) {
                    // Same range test as the label split below, which keeps train and eval rows
                    // aligned with their labels.
                    if (i >= start_index_eval && i < end_index_eval) {
                        eval.add(features.get(i));
                        eval_features_untouched.add(this.features_untouched.get(i));
                    } else {
                        train.add(features.get(i));
                    }
                }

                ArrayList<Double> train_labels_temp = new ArrayList<>();
                ArrayList<Double> eval_labels_temp = new ArrayList<>();
                for (int i = 0; i < labels.length; i++) {
                    if (i >= start_index_eval && i < end_index_eval) {
                        eval_labels_temp.add(labels[i]);
                    } else {
                        train_labels_temp.add(labels[i]);
                    }

                }

                // Unboxed into arrays because train_new_svm and the evaluation methods take
                // double[].
                double[] train_labels = new double[train_labels_temp.size()];
                double[] eval_labels = new double[eval_labels_temp.size()];
                for (int i = 0; i < train_labels_temp.size(); i++) {
                    train_labels[i] = train_labels_temp.get(i);
                }
                for (int i = 0; i < eval_labels_temp.size(); i++) {
                    eval_labels[i] = eval_labels_temp.get(i);
                }



                //get amount of positive and negative examples

                this.positive_examples = 0;
                this.negative_examples = 0;
                // Advanced only after both splits have used it, so the next fold starts where this
                // one ended.
                start_index_eval = end_index_eval;
                for (int i = 0; i < train_labels.length; i++) {
                    // The test is exact equality with 1; any other label, such as 0 or -1, counts
                    // as negative.
                    if (train_labels[i] == 1) {
                        positive_examples += 1;
                    } else {
                        negative_examples += 1;
                    }
                }
                System.out.println(positive_examples + " | " + negative_examples);
                // Each C trains a fresh model, overwriting the field, and evaluation may update
                // best_c.
                for (double c : C_RANGE) {

                    train_new_svm(train, train_labels, c);
                    eval_conf_scores(eval, eval_labels, c);
                }
                System.out.println(best_c);
                // The loop leaves the model trained on the last C, so a retrain is needed for the
                // written scores to come from best_c.
                train_new_svm(train, train_labels, best_c);
                eval_conf_scores(eval, eval_labels, best_c);
                write_scores(eval, eval_labels);
            }
        System.out.println("finished");
        }

    }

    /**
     * Wraps the current model in a predictor, passing NaN for both extra arguments, and scores
     * each row. Scores keep the query order, so index i matches label i.
     */
    public ArrayList<Double> predict_conf_score(ArrayList<double[]> query) {
        ArrayList<Double> scores = new ArrayList<>();


        for (int i = 0; i < query.size(); i++) {
            de.cydaria.bioinf.ConfidenceScore.Predictor test = imp.getPredictor(model, Double.NaN, Double.NaN);
            double score = test.score(query.get(i));
            scores.add(score);
        }
        return scores;
    }

    /**
     * Maps the predictor's boolean to 1.0 or -1.0 to match the label encoding that
     * eval_conf_scores compares against, and prints how many of each were predicted.
     */
    public ArrayList<Double> predict_class(ArrayList<double[]> query) {
        ArrayList<Double> classes = new ArrayList<>();
        int counter_false = 0;
        int counter_true = 0;
        for (int i = 0; i < query.size(); i++) {
            de.cydaria.bioinf.ConfidenceScore.Predictor test = imp.getPredictor(model, Double.NaN, Double.NaN);
            boolean classification = test.predict(query.get(i));
            if (classification) {
                classes.add(1.0);
                counter_true += 1;
            } else {
                classes.add(-1.0);
                counter_false += 1;
            }
        }
        System.out.println("predicted true:" + counter_true + " predicted false: " + counter_false);
        return classes;
    }

    /**
     * Turns each row into nodes with 1-based indices: feature j gets index j+1, so {0.2, 0.7}
     * becomes (1, 0.2), (2, 0.7). Bias is disabled and the kernel type is 0. Label -1 gets weight
     * 1 and label 1 gets weight negative/positive, so 300 negatives and 100 positives give the
     * positive class weight 3. With zero positives the division yields Infinity, or NaN when both
     * counts are zero.
     */
    public void train_new_svm(ArrayList<double[]> features_in_doubles, double[] train_labels, double c) {
        List<List<LibLinearImpl.svm_nodeImpl>> features = new ArrayList<>();

        for (int i = 0; i < features_in_doubles.size(); i++) {
            int index = 1;
            List<LibLinearImpl.svm_nodeImpl> temp_list = new ArrayList<>();
            for (int j = 0; j < features_in_doubles.get(i).length; j++) {
                temp_list.add(imp.createSVM_Node(index, features_in_doubles.get(i)[j]));
                index++;
            }
            features.add(temp_list);
        }
        LibLinearImpl.svm_problemImpl prob = imp.createSVM_Problem();
        prob.svm_problem.bias = 0;
        prob.setX(features);
        prob.setY(train_labels);
        prob.setL(features.size());
        this.para = new SVMInterface.svm_parameter();
        para.C = c;
        para.kernel_type = 0;
        para.eps = 0.0001;
        para.weight = new double[]{1, this.negative_examples / this.positive_examples};
        para.weight_label = new int[]{-1, 1};
        model = imp.svm_train(prob, para);

        try {
            // Every trained model overwrites the same file. A failed save is only printed, and the
            // in-memory model stays usable.
            model.getModel().save(new File("/home/user/Documents/svm_features_compare.txt"));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads lines in the training-file format; I/O errors are printed and not rethrown.
     */
    public ArrayList<List<List<LibLinearImpl.svm_nodeImpl>>> parse_train_features(File feature_path) {
        List<List<LibLinearImpl.svm_nodeImpl>> features = new ArrayList<>();
        ArrayList<List<List<LibLinearImpl.svm_nodeImpl>>> return_list = new ArrayList<>();
        try (BufferedReader read = new BufferedReader(new FileReader(feature_path))) {
            String current_line = read.readLine();
            while (current_line != null) {
                List<LibLinearImpl.svm_nodeImpl> temp_list = new ArrayList<>();
                String[] split = current_line.split(" ");
                int index = 1;
                // Token 0 is the label, so node indices start at 1 for the first feature token.
                for (int i = 1; i < split.length; i++) {
                    temp_list.add(imp.createSVM_Node(index, Double.parseDouble(split[i])));
                    index++;
                }
                features.add(temp_list);
                current_line = read.readLine();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return return_list;
    }

    /**
     * Reads all rows, keeps an unscaled clone of each, then scales the rows in place: standardize
     * first, then normalize on the standardized values. The loaded path repeats that order. An
     * empty file makes features.get(0) throw IndexOutOfBoundsException. I/O errors are rethrown
     * unchecked.
     */
    public ArrayList<double[]> parse_features(File feature_path) {
        this.features_untouched = new ArrayList<>();
        ArrayList<double[]> features = new ArrayList<>();
        ArrayList<double[]> scaled = new ArrayList<>();
        try (BufferedReader read = new BufferedReader(new FileReader(feature_path))) {
            String current_line = read.readLine();
            int index = 1;
            while (current_line != null) {
                List<Double> temp_list = new ArrayList<>();
                // Splits on single spaces; two spaces in a row give an empty token, which makes
                // Double.parseDouble throw NumberFormatException.
                String[] split = current_line.split(" ");
                for (int i = 1; i < split.length; i++) {
                   temp_list.add(Double.parseDouble(split[i]));
                }
                double[] arr = new double[temp_list.size()];
                for (int i = 0; i < temp_list.size(); i++) {
                    arr[i] = temp_list.get(i);
                }
                features.add(arr);
                // The clone is needed because standardization and normalization overwrite the
                // arrays in features.
                this.features_untouched.add(arr.clone());
                index++;
                current_line = read.readLine();
            }



            double[][] features_for_scaler = new double[features.size()][features.get(0).length];
            for (int i = 0; i < features.size(); i++) {
                for (int j = 0; j < features.get(i).length; j++) {
                    features_for_scaler[i][j] = features.get(i)[j];
                }
            }
            System.out.println(features.get(0)[0]);

            // Normalization runs second, so its stored min/max describe standardized values.
            standardize_features(features);
            normalize_features(features);
            // Runs after both scaling steps so all four *_glob arrays are set.
            write_medians_sttdv_to_file();
            for (int i = 0; i < features_for_scaler.length; i ++) {
                scaled.add(features_for_scaler[i]);
            }

        } catch (IOException e) {
            e.printStackTrace();
            throw new UncheckedIOException(e);
        }
        return features;
    }

    /**
     * Parses one line in the training-file format, dropping the leading label token, then scales
     * it with stored statistics instead of recomputing them. bio and with_distance choose which
     * statistics file is loaded.
     */
    public double[] parse_features_from_string(String feature_string, boolean bio, boolean with_distance) {
        ArrayList<double[]> features = new ArrayList<>();
        List<Double> temp_list = new ArrayList<>();
        String[] split = feature_string.split(" ");
        for (int i = 1; i < split.length; i++) {
            temp_list.add(Double.parseDouble(split[i]));
        }
        double[] arr = new double[temp_list.size()];
        for (int i = 0; i < temp_list.size(); i++) {
            arr[i] = temp_list.get(i);
        }
        features.add(arr);
        // Loads statistics on every call, so repeated queries reread the file each time.
        load_medians_from_file(bio, with_distance);
        standardize_features_loaded(features);
        normalize_features_loaded(features);

        return features.get(0);
    }

    /**
     * Collects the first token of each line as the label; an I/O error is printed and the labels
     * read so far are returned.
     */
    public double[] parse_train_labels(File feature_path) {
        ArrayList<Double> label = new ArrayList<>();
        try (BufferedReader read = new BufferedReader(new FileReader(feature_path))) {
            String current_line = read.readLine();
            int index = 0;
            while (current_line != null) {
                List<Double> temp_list = new ArrayList<>();
                String[] split = current_line.split(" ");
                label.add(Double.parseDouble(split[0]));
                current_line = read.readLine();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        double[] label_converted = new double[label.size()];
        for (int i = 0; i < label.size();i++) {
            label_converted[i] = label.get(i);
        }
        return label_converted;
    }

    /**
     * Reads four lines in the order write_medians_sttdv_to_file writes them: medians, deviations,
     * minimums, maximums. With bio false, the default file is used whatever with_distance is. A
     * missing line makes readLine return null, and the resulting exception is rethrown as
     * IllegalStateException.
     */
    public void load_medians_from_file(boolean bio, boolean with_distance) {
        try {
            File file = new File("/vol/nonBackup/clusterdata/fingerid_user/fingerid-112_noldn/medians_sttdv_fe30.txt");
            if (bio) {
                if (!with_distance) {
                    file = new File("/vol/nonBackup/clusterdata/fingerid_user/fingerid-112_noldn/medians_sttdv_fe30_bio_nodistance.txt");
                } else {
                    file = new File("/vol/nonBackup/clusterdata/fingerid_user/fingerid-112_noldn/medians_sttdv_fe30_bio_distance.txt");
                }
            }
            try (BufferedReader read = new BufferedReader(new FileReader(file))) {
            // Each written line ends with a trailing space; String.split drops trailing empty
            // strings, so array lengths match the feature count.
            String[] medians_string = read.readLine().split(" ");
            this.medians_glob = new double[medians_string.length];
            for (int i = 0; i < medians_string.length; i++) {
                medians_glob[i] = Double.parseDouble(medians_string[i]);
            }
            String[] stddevs_string = read.readLine().split(" ");
            this.stddevs_glob = new double[stddevs_string.length];
            for (int i = 0; i < stddevs_string.length; i++) {
                stddevs_glob[i] = Double.parseDouble(stddevs_string[i]);
            }
            String[] minvalue_string = read.readLine().split(" ");
            this.min_values_glob = new double[minvalue_string.length];
            for (int i = 0; i < minvalue_string.length; i++) {
                min_values_glob[i] = Double.parseDouble(minvalue_string[i]);
            }
            String[] maxvalue_string = read.readLine().split(" ");
            this.max_values_glob = new double[maxvalue_string.length];
            for (int i = 0; i < maxvalue_string.length; i++) {
                max_values_glob[i] = Double.parseDouble(maxvalue_string[i]);
            }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes the four *_glob arrays as four lines of values, each value followed by one space, in
     * the order load_medians_from_file expects.
     */
    public void write_medians_sttdv_to_file() {
        try {
            File file = new File("/home/user/Documents/medians_sttdv_features_quality.txt");
            BufferedWriter write = new BufferedWriter(new FileWriter(file));
            for (int i = 0; i < this.medians_glob.length; i++) {
                write.write(this.medians_glob[i] + " ");
            }
            write.write("\n");
            for (int i = 0; i < this.stddevs_glob.length; i++) {
                write.write(this.stddevs_glob[i] + " ");
            }
            write.write("\n");
            for (int i = 0; i < this.min_values_glob.length; i++) {
                write.write(this.min_values_glob[i] + " ");
            }
            write.write("\n");
            for (int i = 0; i < this.max_values_glob.length; i++) {
                write.write(this.max_values_glob[i] + " ");
            }
            write.write("\n");
            write.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Scales each feature column to (x - min) / (max - min) over all rows. With min -2 and max 3,
     * a value of 0.5 becomes 2.5 / 5 = 0.5. A column whose values are all equal is left unchanged,
     * with no division by zero.
     */
    public void normalize_features(ArrayList<double[]> features) {
        double[] max_values_for_feature = new double[features.get(0).length];
        double[] min_values_for_feature = new double[features.get(0).length];

        for (int i = 0; i < max_values_for_feature.length; i ++) {
            // -Double.MAX_VALUE is the most negative double; Double.MIN_VALUE would be the
            // smallest positive value and would break the first max comparison for negative data.
            max_values_for_feature[i] = -Double.MAX_VALUE;
            min_values_for_feature[i] = Double.MAX_VALUE;
        }
        for (int i = 0; i < features.get(0).length; i++) {
            for (int j = 0; j < features.size(); j++) {
                if (features.get(j)[i] > max_values_for_feature[i]) {
                    max_values_for_feature[i] = features.get(j)[i];
                }
                if (features.get(j)[i] < min_values_for_feature[i]) {
                    min_values_for_feature[i] = features.get(j)[i];
                }
            }
        }
        for (int i = 0; i < features.get(0).length; i++) {
            for (int j = 0; j < features.size(); j++) {
                if (max_values_for_feature[i] - min_values_for_feature[i] != 0) {
                    features.get(j)[i] = (features.get(j)[i] - min_values_for_feature[i]) / (max_values_for_feature[i] - min_values_for_feature[i]);
                }
                if (Double.isNaN(features.get(j)[i])) {
                    System.out.println("s");
                }
            }
        }
        this.min_values_glob = min_values_for_feature;
        this.max_values_glob = max_values_for_feature;
    }

    /**
     * Applies stored training bounds without clamping, so a query value outside the training range
     * maps below 0 or above 1.
     */
    public void normalize_features_loaded(ArrayList<double[]> features) {
        for (int i = 0; i < features.get(0).length; i++) {
            for (int j = 0; j < features.size(); j++) {
                if (max_values_glob[i] - min_values_glob[i] != 0) {
                    features.get(j)[i] = (features.get(j)[i] - min_values_glob[i]) / (max_values_glob[i] - min_values_glob[i]);
                }
                if (Double.isNaN(features.get(j)[i])) {
                    System.out.println("s");
                }
            }
        }
    }

    /**
     * Applies the stored centre and spread in place, in the same form as standardize_features.
     */
    public void standardize_features_loaded(ArrayList<double[]> features) {
        for (double[] element : features) {
            for (int i = 0; i < element.length; i++) {
                element[i] = (element[i] - medians_glob[i]) / stddevs_glob[i];
            }
        }
    }


    /**
     * Standardizes node lists by median and unscaled median absolute deviation and returns new
     * node lists, keeping the original indices. The input lists are not modified.
     */
    public List<List<LibLinearImpl.svm_nodeImpl>> standardize_train_features(List<List<LibLinearImpl.svm_nodeImpl>> features) {
        List<List<LibLinearImpl.svm_nodeImpl>> return_list = new ArrayList<>();
        int feature_amount = features.get(0).size();
        ArrayList<Double>[] value_lists = new ArrayList[feature_amount];
        //scale by median and median absolute deviation

        for (int i = 0; i < value_lists.length; i++) {
            value_lists[i] = new ArrayList<>();
        }
        ArrayList<Double>[] mAD_lists = new ArrayList[feature_amount];

        for (int i = 0; i < mAD_lists.length; i++) {
            mAD_lists[i] = new ArrayList<>();
        }

        double[] medians = new double[feature_amount];
        double[] stddevs = new double[feature_amount];

        for (int i = 0; i < feature_amount; i++) {
            for (int j = 0; j < features.size(); j++) {
                value_lists[i].add(features.get(j).get(i).getValue());
            }
        }

        //get median values for every list

        for (int i = 0; i < value_lists.length; i++) {
            Collections.sort(value_lists[i]);
            // Takes the element at size/2, so with an even count the upper middle is used: for
            // sorted {1, 2, 4, 8} that is 4.
            medians[i] = value_lists[i].get(value_lists[i].size() / 2);
        }
        for (int i = 0; i < feature_amount; i++) {
            for (int j = 0; j < features.size(); j++) {
                mAD_lists[i].add(Math.abs(medians[i] - features.get(j).get(i).getValue()));
            }
        }

        //get median absolute deviation

        for (int i = 0; i < mAD_lists.length; i++) {
            Collections.sort(mAD_lists[i]);
            stddevs[i] = mAD_lists[i].get(mAD_lists[i].size() / 2);
        }

        for (List<LibLinearImpl.svm_nodeImpl> element : features) {
            List<LibLinearImpl.svm_nodeImpl> templist = new ArrayList<>();
            for (int i = 0; i < element.size(); i++) {
                templist.add(new LibLinearImpl().createSVM_Node(element.get(i).getIndex(), ((element.get(i).getValue() - medians[i]) / (stddevs[i]))));
            }
            return_list.add(templist);
        }
        return return_list;

    }




    /**
     * Standardizes rows in place per feature, preferring median and scaled median absolute
     * deviation. When that deviation is zero it falls back to mean and population standard
     * deviation, and writes them into the stored arrays so the loaded path reproduces the
     * transform. If both are zero the value stays unchanged. For {1, 1, 1, 5}: median 1,
     * deviations {0, 0, 0, 4}, so the MAD is 0. Mean is 2 and the deviation is √3 ≈ 1.732, so 5
     * becomes about 1.732.
     */
    public ArrayList<double[]> standardize_features(ArrayList<double[]> features) {
        double tempsum = 0;
        int feature_amount = features.get(0).length;
        ArrayList<Double>[] value_lists = new ArrayList[feature_amount];
        //scale by median and scaled median absolute deviation, falling back to mean and standard deviation

        for (int i = 0; i < value_lists.length; i++) {
            value_lists[i] = new ArrayList<>();
        }
        ArrayList<Double>[] mAD_lists = new ArrayList[feature_amount];

        for (int i = 0; i < mAD_lists.length; i++) {
            mAD_lists[i] = new ArrayList<>();
        }

        double[] medians = new double[feature_amount];
        double[] stddevs = new double[feature_amount];
        double[] stddevs_mean = new double[feature_amount];
        double[] means = new double[feature_amount];

        for (int i = 0; i < feature_amount; i++) {
            for (int j = 0; j < features.size(); j++) {
                value_lists[i].add(features.get(j)[i]);
            }
        }

        //get median values for every list
        for (int i = 0; i < value_lists.length; i++) {
            Collections.sort(value_lists[i]);
            medians[i] = value_lists[i].get(value_lists[i].size() / 2);
        }

        for (int i = 0; i < value_lists.length; i++) {
            double sum = 0;
            for (int j = 0; j < value_lists[i].size(); j++) {
                sum += value_lists[i].get(j);
            }
            means[i] = sum / value_lists[i].size();
        }

        for (int i = 0; i < feature_amount; i++) {
            for (int j = 0; j < features.size(); j++) {
                mAD_lists[i].add(Math.abs(medians[i] - features.get(j)[i]));
            }
        }


        //get stddev


        for (int i = 0; i < mAD_lists.length; i++) {
            Collections.sort(mAD_lists[i]);
            stddevs[i] = 1.462*mAD_lists[i].get(mAD_lists[i].size() / 2);
        }

        for (int i = 0; i < value_lists.length; i++) {
            double sum = 0;
            for (int j = 0; j < value_lists[i].size(); j++) {
                sum += Math.pow(value_lists[i].get(j) - means[i], 2);
            }
            // Divides by n, not n-1, giving the population standard deviation.
            stddevs_mean[i] = Math.sqrt(sum / value_lists[i].size());
        }

        for (double[] element : features) {
            for (int i = 0; i < element.length; i++) {
                // After the first row triggers the fallback, stddevs[i] is nonzero, so later rows
                // take this branch with the replaced mean and deviation and get the same
                // transform.
                if (stddevs[i] != 0) {
                    element[i] = ((element[i] - medians[i]) / stddevs[i]);
                } else {
                    if (stddevs_mean[i] != 0) {
                        medians[i] = means[i];
                        stddevs[i] = stddevs_mean[i];
                        element[i] = ((element[i] - means[i]) / stddevs_mean[i]);
                    }
                }
            }
            // The fields point at the local arrays, so fallback replacements made in later rows
            // remain visible through them.
            this.medians_glob = medians;
            this.stddevs_glob = stddevs;
        }
        return features;
    }

    /**
     * Opens both files in append mode, so scores from every fold accumulate. Label 1 goes to the
     * true file and any other label to the bogus file. labels must be at least as long as eval.
     */
    public void write_scores(ArrayList<double[]> eval, double[] labels) {
        try {
            BufferedWriter write_true = new BufferedWriter(new FileWriter(new File("/home/user/Documents/fingerid-112_dists/score_dist_true_quality_score.txt"), true));
            BufferedWriter write_false = new BufferedWriter(new FileWriter(new File("/home/user/Documents/fingerid-112_dists/score_dist_bogus_quality_score.txt"), true));
            ArrayList<Double> result_scores = predict_conf_score(eval);
            ArrayList<Double> result_classes = predict_class(eval);
            for (int i = 0; i < result_classes.size(); i++) {
                if (labels[i] == 1) {
                    write_true.write(result_scores.get(i) + "\n");
                } else {
                    // Prints the position within the evaluation block of any non-1 row scored
                    // above 0.9.
                    if (result_scores.get(i) > 0.9) {
                        System.out.println(i);
                    }
                    write_false.write(result_scores.get(i) + "\n");
                }
            }
            write_false.close();
            write_true.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts exact matches between predicted 1.0/-1.0 and the labels, so labels other than 1.0 and
     * -1.0 never count as correct. The comparison is strict, so on a tie the earlier, smaller C in
     * C_RANGE stays best_c.
     */
    public void eval_conf_scores(ArrayList<double[]> eval, double[] labels, double c) {
        try {
            ArrayList<Double> result_scores = predict_conf_score(eval);
            ArrayList<Double> result_classes = predict_class(eval);
            int correct = 0;
            int incorrect = 0;
            for (int i = 0; i < result_classes.size(); i++) {
                if (result_classes.get(i) == labels[i]) {
                    correct++;
                } else {
                    incorrect += 1;
                }
            }
            if (correct > highest_correct) {
                highest_correct = correct;
                best_c = c;
            }
            // Reports the C stored in the model itself, which equals the c argument just trained.
            System.out.println("Prediction correct: " + correct + " Prediction incorrect: " + incorrect + " C=" + this.model.getParam().C);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public String getName() {
        return "NewConfidence";
    }

    @Override
    public String getDescription() {
        return null;
    }
}
