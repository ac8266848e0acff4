/*
 * Wraps a liblinear SVM model for confidence scoring: the constructor picks a model file from the
 * bio and with_distance flags, converts it into the NewConfidence model form and gives it a fresh
 * parameter object. Scoring parses a feature string with NewConfidence and returns its predicted
 * score for that single vector.
 */
package de.cydaria.bioinf.fingerid.cli.tools.temp;

import de.bwaldvogel.liblinear.Model;
import de.cydaria.bioinf.ConfidenceScore.svm.SVMInterface;

import java.io.File;
import java.util.ArrayList;

public class SvmWrapper {

    /**
     * Holds the converted model used by every scoring call.
     */
    NewConfidence conf_class;
    boolean bio;
    boolean with_distance;

    public SvmWrapper(boolean bio, boolean with_distance) {
        this.bio = bio;
        this.with_distance = with_distance;

        this.conf_class = new NewConfidence();

        //Load Svm file

        try {
            // The general model is loaded first and replaced when bio is set. Any load failure is
            // rethrown, and the wrapper is not built.
            Model model_temp = Model.load(new File("/vol/nonBackup/clusterdata/fingerid_jdoe/fingerid-112_noldn/svm_fe30_all.txt"));
            // The flags choose the file only when bio is set; without bio, with_distance has no
            // effect on which model is loaded.
            if (bio && with_distance) {
                model_temp = Model.load(new File("/vol/nonBackup/clusterdata/fingerid_jdoe/fingerid-112_noldn/svm_fe30_bio_distance.txt"));
            }
            if (bio && !with_distance) {
                model_temp = Model.load(new File("/vol/nonBackup/clusterdata/fingerid_jdoe/fingerid-112_noldn/svm_fe30_bio_nodistance.txt"));
            }


            this.conf_class.model = this.conf_class.imp.convertModel(model_temp);
            // A default parameter object is attached after conversion, replacing whatever the
            // converted model carried.
            this.conf_class.model.param = new SVMInterface.svm_parameter();


        } catch (Exception e) {
            throw new RuntimeException("Could not load SVM model", e);
        }
    }

    /**
     * The with_distance argument controls parsing only and can differ from the constructor flag
     * that chose the model; the single vector is wrapped in a list and the first score returned.
     */
    public double get_score_from_feature_string(String features, boolean with_distance) {

        double[] features_arr = this.conf_class.parse_features_from_string(features, this.bio, with_distance);

        ArrayList<double[]> features_list = new ArrayList<double[]>();
        features_list.add(features_arr);

        double score = this.conf_class.predict_conf_score(features_list).get(0);

        return score;

    }


}
