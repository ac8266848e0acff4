/*
 * Builds a labelled feature table of spectrum quality: for each file in an input directory it
 * parses the first experiment, normalizes that experiment's first MS2 spectrum and derives
 * peak-based and fragmentation-tree features from it. It then predicts a fingerprint, ranks
 * database structures of the chosen formula, and writes each feature line prefixed with 1 or -1
 * depending on whether the top structure matches the InChIKey stored in the same file. run sets
 * the shared prediction, db and write fields that create_training_features reads, so it must run
 * before any feature method that writes.
 */
package de.cydaria.bioinf.fingerid.cli.tools.temp;

import de.cydaria.bioinf.ChemistryBase.algorithm.Scored;
import de.cydaria.bioinf.ChemistryBase.fp.ProbabilityFingerprint;
import de.cydaria.bioinf.ChemistryBase.ms.Deviation;
import de.cydaria.bioinf.ChemistryBase.ms.MutableMs2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.MutableMs2Spectrum;
import de.cydaria.bioinf.ChemistryBase.ms.Peak;
import de.cydaria.bioinf.ChemistryBase.ms.ft.TreeScoring;
import de.cydaria.bioinf.chemdb.ChemicalDatabase;
import de.cydaria.bioinf.chemdb.DatabaseException;
import de.cydaria.bioinf.chemdb.FingerprintCandidate;
import de.cydaria.bioinf.fingerid.Prediction;
import de.cydaria.bioinf.fingerid.SpectralPreprocessor;
import de.cydaria.bioinf.fingerid.blast.Fingerblast;
import de.cydaria.bioinf.fingerid.blast.FingerblastScoringMethod;
import de.cydaria.bioinf.fingerid.blast.ScoringMethodFactory;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;
import de.cydaria.bioinf.sirius.IdentificationResult;
import de.cydaria.bioinf.sirius.IsotopePatternHandling;
import de.cydaria.bioinf.sirius.Sirius;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

public class SpectralQuality implements CliTool {

    /**
     * Shared parser and identifier, used both to read each input file and to compute formulas and
     * trees.
     */
    Sirius sirius = new Sirius();
    Prediction prediction;
    ChemicalDatabase db;
    /**
     * Opened in run and closed in its finally block; create_training_features appends one line per
     * labelled spectrum.
     */
    BufferedWriter write;

    /**
     * Only the first experiment of each file and the first MS2 spectrum of it are used; the
     * spectrum is normalized before features are taken, so all intensity features are relative to
     * its highest peak.
     */
    @Override
    /**
     * Calculates the features in methods below.
     */
    public void run(ToolSet tools, Configuration config, Reporter reporter) throws IOException {
        write = new BufferedWriter(new FileWriter(new File("/vol/clusterdata/fingerid_analyst/fingerid-112_noldn/features_quality.txt")));
        try {
        this.prediction = Prediction.loadFromFile(config.fingeridFile());
        this.db = config.getFingerprintDb();
        File input = new File("/vol/clusterdata/fingerid_analyst/fingerid-112_noldn/30/");

        for (File file : input.listFiles()) {
            final MutableMs2Experiment experiment = (MutableMs2Experiment) sirius.parseExperiment(file).next();
            List<MutableMs2Spectrum> spec_list = experiment.getMs2Spectra();
            MutableMs2Spectrum spec = spec_list.get(0);
            normalize_spectrum(spec);
            create_training_features(spec, experiment, file);

        }
        } finally {
            write.close();
        }
        prediction.shutdown();
    }

    public void create_training_features(MutableMs2Spectrum spec, MutableMs2Experiment exp, File file) throws DatabaseException, IOException {
        // Spectra with ion mass 800 or more are skipped and produce no line.
        if (exp.getIonMass() < 800) {
            double precursor_int = get_precursor(spec, exp).getIntensity();
            double[] int_dist = get_intensity_dist(spec);
            double chimeric_int = get_chimeric_intensity(spec, exp);
            double peak_count = (double) spec.size();

            // Line layout, space separated: precursor intensity, six bin counts, chimeric
            // intensity, peak count, explained intensity, tree score, ratio of explained peaks and
            // tree vertex count, ending with a newline.
            String feature_string = precursor_int + " ";
            for (int i = 0; i < int_dist.length; i++) {
                feature_string = feature_string + int_dist[i] + " ";
            }
            feature_string = feature_string + chimeric_int + " " + peak_count + " ";

            // Takes the first of up to ten identification results as the formula, then builds and
            // preprocesses its tree for both the tree features and the fingerprint prediction.
            IdentificationResult result = sirius.identify(exp, 10, true, IsotopePatternHandling.both).get(0);
            final SpectralPreprocessor.Preprocessed pre = SpectralPreprocessor.preprocess(sirius, sirius.compute(exp, result.getMolecularFormula()), exp);
            TreeScoring treescores = pre.tree.getAnnotationOrThrow(TreeScoring.class);
            feature_string = feature_string + treescores.getExplainedIntensity() + " " + treescores.getTreeScore() + " " + treescores.getRatioOfExplainedPeaks() + " " + pre.tree.numberOfVertices() + "\n";

            System.out.println(result.getMolecularFormula());
            ProbabilityFingerprint predicted_fpt = prediction.predictProbabilityFingerprint(pre.spectrum, pre.tree, pre.precursorMz);
            List<FingerprintCandidate> database = db.lookupStructuresAndFingerprintsByFormula(result.getMolecularFormula());
            ScoringMethodFactory scoring  = new ScoringMethodFactory();
            FingerblastScoringMethod scoring_method = scoring.getCSIFingerIdScoringMethod(prediction.getFingerid().getPredictionPerformances());
            Fingerblast fblast = new Fingerblast(scoring_method, db);
            List<Scored<FingerprintCandidate>> scored_list = fblast.score(database, predicted_fpt);

            // When no candidate has this formula nothing is written, so such spectra are missing
            // from the table.
            if (scored_list.size() > 0) {
                String best_inchikey = scored_list.get(0).getCandidate().getInchi().key2D();
                String correct_inchikey = correct_inchikey_from_file(file);
                // A null key from the file never equals the candidate key, giving the label -1.
                if (best_inchikey.equals(correct_inchikey)) {
                    write.write("1 " + feature_string);
                }
                else {
                    write.write("-1 " + feature_string);
                }
            }
        }
    }


    /**
     * Scales intensities so the highest becomes 1, e.g. 50, 200, 100 become 0.25, 1.0, 0.5. An
     * empty spectrum is left as is; if every intensity is zero, dividing by zero turns them into
     * NaN.
     */
    public void normalize_spectrum (MutableMs2Spectrum spec){
        double highest_int = 0;
        for (int i = 0; i < spec.size(); i++){
            if (spec.getPeakAt(i).getIntensity() > highest_int ){
                highest_int = spec.getPeakAt(i).getIntensity();
            }
        }
        for (int i = 0; i < spec.size(); i++){
            spec.setPeakAt(i, new Peak (spec.getPeakAt(i).getMass(), spec.getPeakAt(i).getIntensity() / highest_int ));
        }
    }

    /**
     * Picks the most intense peak whose mass lies within a deviation of 10 around the ion mass. If
     * no peak is in that window, the returned peak has mass and intensity 0.
     */
    public Peak get_precursor(MutableMs2Spectrum spec, MutableMs2Experiment exp){
        exp.getIonMass();
        Peak precursor = new Peak (0,0);
        Deviation dev = new Deviation(10);
        for (int i = 0; i < spec.size(); i++){
            if (dev.inErrorWindow(exp.getIonMass(), spec.getPeakAt(i).getMass())){
                if (precursor == null){
                    precursor = spec.getPeakAt(i);
                } else if (spec.getPeakAt(i).getIntensity() > precursor.getIntensity()){
                    precursor = spec.getPeakAt(i);
                }
            }
        }
        return precursor;
    }
    /**
     * Counts each peak in the highest threshold it reaches, scanning from 0.75 downward; e.g.
     * intensity 0.3 fails 0.75 and 0.5 and lands at index 3 (0.2). Peaks below 0.001 are not
     * counted.
     */
    public double[] get_intensity_dist (MutableMs2Spectrum spec){
        double bins_label [] = {0.001, 0.01, 0.1, 0.2, 0.5, 0.75};
        double bin_counts [] = {0,0,0,0,0,0};
        for (int i = 0; i < spec.size(); i++){
            for (int j = bins_label.length-1; j >= 0; j--){
                if (spec.getPeakAt(i).getIntensity() >= bins_label[j]){
                    bin_counts[j] = bin_counts[j] + 1;
                    break;
                }
            }
        }
        return bin_counts;

    }

    /**
     * Returns the part before the first '-' of the second token on the first line whose first
     * token is ">InChIKey". Gives null when no such line exists or any exception occurs, including
     * a line without a second token.
     */
    public String correct_inchikey_from_file(File file) {
        try (BufferedReader read = new BufferedReader(new FileReader(file))) {
            String current = read.readLine();
            String inchikey = "";
            while (current != null){
                String[] split = current.split(" ");
                if (split[0].equals(">InChIKey")){
                    inchikey = split[1].split("-")[0];
                    return inchikey;
                }
                current = read.readLine();
            }
            return null;

        } catch (Exception e){
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sums the intensities of all other peaks within the same window as the precursor; e.g. peaks
     * of 0.9 and 0.1 in the window give 0.1. Peaks with exactly the precursor's mass are excluded
     * as well.
     */
    public double get_chimeric_intensity (MutableMs2Spectrum spec, MutableMs2Experiment exp){
        Peak precursor = get_precursor(spec,exp);
        double chimeric_int = 0;
        Deviation dev = new Deviation(10);
        for (int i=0; i< spec.size(); ++i){
            if (dev.inErrorWindow(exp.getIonMass(), spec.getPeakAt(i).getMass())){
                if (spec.getPeakAt(i).getMass() != precursor.getMass()){
                    chimeric_int = chimeric_int + spec.getPeakAt(i).getIntensity();
                }
            }
        }
        return chimeric_int;
    }

    @Override
    public String getName() {
        return "SpectralQuality";
    }

    @Override
    public String getDescription() {
        return null;
    }
}
