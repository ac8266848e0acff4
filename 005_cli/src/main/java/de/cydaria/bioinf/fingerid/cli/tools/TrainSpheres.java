/*
 * Trains one predictor per spherical substructure fingerprint bit and measures how much those
 * predictors add to molecular structure identification. By default, run collects spheres: it mines
 * them from the training compounds with findSpheres, or parses them from the command-line
 * arguments. It computes a boolean sphere vector for each compound, reads the ALIGNF kernel,
 * trains and saves one model per sphere, and writes per-sphere statistics. It then replays
 * independent spectra through Sirius, scores each sphere's hard predictions against the true bits,
 * and ranks same-formula database candidates twice: by the existing probability fingerprint alone,
 * and by that score plus a score from the well-performing sphere predictors. Two flags switch to
 * separate modes, independent and crossvalidation, which use the default SphericalFingerprint
 * sphere set and write per-compound CSV files.
 */
package de.cydaria.bioinf.fingerid.cli.tools;

import com.google.common.base.Equivalence;
import com.google.common.base.Function;

import de.cydaria.bioinf.ChemistryBase.algorithm.Ranking;
import de.cydaria.bioinf.ChemistryBase.algorithm.Scored;
import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.fp.CdkFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.Fingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.MaskedFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.PredictionPerformance;
import de.cydaria.bioinf.ChemistryBase.fp.ProbabilityFingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.SpecialMolecularProperty;
import de.cydaria.bioinf.ChemistryBase.ms.Ms2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FTree;
import de.cydaria.bioinf.ChemistryBase.ms.utils.SimpleSpectrum;
import de.cydaria.bioinf.babelms.MsExperimentParser;
import de.cydaria.bioinf.chemdb.ChemicalDatabase;
import de.cydaria.bioinf.chemdb.DatabaseException;
import de.cydaria.bioinf.chemdb.FingerprintCandidate;
import de.cydaria.bioinf.fingerid.CrossvalidationResult;
import de.cydaria.bioinf.fingerid.Fingerprinter;
import de.cydaria.bioinf.fingerid.KernelToNumpyConverter;
import de.cydaria.bioinf.fingerid.Prediction;
import de.cydaria.bioinf.fingerid.Predictor;
import de.cydaria.bioinf.fingerid.SpectralPreprocessor;
import de.cydaria.bioinf.fingerid.Train;
import de.cydaria.bioinf.fingerid.blast.CSIFingerIdScoring;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.Compound;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;
import de.cydaria.bioinf.fingerid.fingerprints.ExtendedFingerprintVersion;
import de.cydaria.bioinf.fingerid.fingerprints.SphericalFingerprint;
import de.cydaria.bioinf.sirius.IdentificationResult;
import de.cydaria.bioinf.sirius.Sirius;

import gnu.trove.list.array.TIntArrayList;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.openscience.cdk.DefaultChemObjectBuilder;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.fingerprint.IFingerprinter;
import org.openscience.cdk.inchi.InChIGeneratorFactory;
import org.openscience.cdk.interfaces.IAtomContainer;

/**
 * Exposed as the tool named "spheres" with an empty description; run picks one of three pipelines
 * from the configuration flags.
 */
public class TrainSpheres implements CliTool {

    static final int NUM_THRESHOLD = 79;
    /**
     * Minimum training F score, inclusive, for a sphere predictor to take part in the new scoring.
     * A predictor with F 0.66 is kept and one with 0.659 is left out.
     */
    static final double F_THRESHOLD = 0.66d;

    @Override
    public void run(ToolSet tools, Configuration config, Reporter reporter) {
        // The flags are checked in this order, so when both are given only the crossvalidation
        // mode runs.
        if (config.hasArg("--crossvalidation-only")) {
            crossvalidation(config);
            return;
        }
        if (config.hasArg("--independent-only")) {
            independent(config);
            return;
        }
        // 1. extract spheres
        try (final BufferedWriter bw = Files.newBufferedWriter(new File("spheres_out.csv").toPath(), config.getCharset())){
            // Header of spheres_out.csv; the training loop below writes one row per predictor, in
            // predictor order.
            bw.write("sphere\tnum\tf\taccuracy\trecall\tprecision\n");
            List<Compound> compounds = config.getCompounds();
            boolean[][] fingerprints = new boolean[compounds.size()][];
            List<SphericalFingerprint.Sphere> spheres;
            // With no positional arguments the spheres are mined from the training set. Otherwise
            // each argument is parsed as a sphere in the given order. This order fixes the index
            // of every predictor, model file and CSV row below.
            if (config.getArgs().length == 0) {
                spheres = findSpheres(compounds, config);
            } else {
                System.out.println("Use spheres from command line");
                spheres = new ArrayList<>();
                for (String a : config.getArgs()) spheres.add(SphericalFingerprint.Sphere.fromString(a));
            }
            SphericalFingerprint fingerprintMethod = new SphericalFingerprint(spheres.toArray(new SphericalFingerprint.Sphere[spheres.size()]));
            System.out.println("Found " + fingerprintMethod.getSize() + " fingerprints with radius " + Arrays.toString(fingerprintMethod.getRadius()));
            // 2. recompute fingerprints
            // 3. read ALIGNF kernel
            System.out.println("Recompute fingerprints");
            // The fingerprinter wraps only the sphere method, so the loops below can address
            // sphere p, predictor p and truth bit p by the same position.
            Fingerprinter fingerprinter = new Fingerprinter(Arrays.<IFingerprinter>asList(fingerprintMethod));
            final InChI[] inchis = new InChI[compounds.size()];
            for (int k=0; k < compounds.size(); ++k) {
                System.out.println(compounds.get(k).getName());
                final BitSet[] bitsets = fingerprinter.computeFingerprints(fingerprinter.convertInchi2Mol(compounds.get(k).getInchi().in2D, false));
                fingerprints[k] = fingerprinter.fingerprintsToBooleans(bitsets);
                System.out.println(fingerprinter.fingerprintsToString(bitsets));
                // inchis stays parallel to the rows of fingerprints, which is the pairing Train
                // receives.
                inchis[k] = compounds.get(k).getInchi();
            }
            System.out.println("Read ALIGNF");
            double[][] alignf = new KernelToNumpyConverter().readFromFile(config.getMKL());
            // 4. Train as usual
            reporter.report(this, "Start training");
            Train train = new Train(inchis, fingerprints, alignf);
            // The fold count comes from the configuration here, while the other two modes always
            // use 10 folds.
            train.sequentialCrossvalidation(config.getTrainFold());
            train.setCSelections(config.getCSelection());

            de.cydaria.bioinf.fingerid.Train.WeightMode sampleWeightMode = config.getSampleWeightMode();
            // Any weight mode other than UNIT needs one fragmentation tree per compound, fetched
            // in compound order. UNIT passes no trees at all.
            if (sampleWeightMode != de.cydaria.bioinf.fingerid.Train.WeightMode.UNIT) {
                final FTree[] trees = new FTree[compounds.size()];
                for (int k=0; k < trees.length; ++k) trees[k] = config.getCompoundTree(compounds.get(k));
                train.setSampleWeightMode(config.getSampleWeightMode(), trees);
            } else {
                train.setSampleWeightMode(de.cydaria.bioinf.fingerid.Train.WeightMode.UNIT, null);
            }

            final Predictor[] predictors = train.startTraining().predictors;
            System.out.println("Training Finished!");
            final File dir = config.getFile("customModels");
            if (!dir.exists()) dir.mkdir();
            for (int p=0; p < predictors.length; ++p) {
                // One file per predictor index inside customModels, for example 0.model, 1.model
                // and so on; an existing file with the same name is overwritten.
                try (BufferedWriter modelWriter = Files.newBufferedWriter(new File(dir, String.valueOf(p) + ".model").toPath(), config.getCharset())) {
                    predictors[p].writeModel(modelWriter);
                    System.out.println(p + ".) " + spheres.get(p).toString() + "\t" + predictors[p].getPerformance());
                    bw.write(spheres.get(p).toString());
                    bw.write("\t");
                    // The CSV uses the performance with relabeling turned off, while the console
                    // line above prints the predictor's performance as returned. The "num" column
                    // is the size of the smaller class.
                    PredictionPerformance perf = predictors[p].getPerformance().withRelabelingAllowed(false);
                    bw.write(String.valueOf(perf.getSmallerClassSize()));
                    bw.write('\t');
                    bw.write(String.valueOf(perf.getF()));
                    bw.write('\t');
                    bw.write(String.valueOf(perf.getAccuracy()));
                    bw.write('\t');
                    bw.write(String.valueOf(perf.getRecall()));
                    bw.write('\t');
                    bw.write(String.valueOf(perf.getPrecision()));
                    bw.newLine();
                }
            }
            // 5. Test on independent set
            System.out.println("Test on independent set");
            Sirius sirius = config.getSirius();
            // The two nested finally blocks release resources in reverse order: the prediction is
            // shut down first, then the chemical database is closed.
            ChemicalDatabase chemDb = new ChemicalDatabase();
            try {
            MsExperimentParser parser = new MsExperimentParser();
            SpectralPreprocessor preprocessor = new SpectralPreprocessor(sirius.getMs2Analyzer());
            final Prediction prediction = Prediction.loadFromFile(config.fingeridFile());
            try {
            // Performances of the existing fingerprint model; they drive the old scoring against
            // which the sphere-augmented scoring is compared.
            final PredictionPerformance[] origPerf = prediction.getFingerid().getPredictionPerformances();
            SphericalFingerprintVersion spv = new SphericalFingerprintVersion(fingerprintMethod);
            MaskedFingerprintVersion.Builder builder = MaskedFingerprintVersion.buildMaskFor(spv);
            builder.disableAll();
            ArrayList<PredictionPerformance> newPerformances = new ArrayList<>();
            // The mask holds the sphere bits only (the version has no others): it starts fully
            // disabled and enables the sphere predictors passing F_THRESHOLD.
            final ArrayList<Predictor> newPredictors = new ArrayList<>();
            for (int f=0; f < predictors.length; ++f) {
                if (predictors[f].getPerformance().getF() >= F_THRESHOLD) {
                    // Sphere f is addressed as property f of fingerprinter 0, matching how
                    // SphericalFingerprintVersion registers it.
                    builder.enable(spv.absoluteIndex(0, f));
                    newPerformances.add(predictors[f].getPerformance());
                    newPredictors.add(predictors[f]);
                }
            }
            // newPerf lists the selected sphere performances in ascending sphere order, the order
            // of the bits of spvMasked.
            PredictionPerformance[] newPerf = newPerformances.toArray(new PredictionPerformance[newPerformances.size()]);
            MaskedFingerprintVersion spvMasked = builder.toMask();
            System.err.println("BEFORE");
            for (int t=0; t < origPerf.length; ++t) {
                System.err.println(origPerf[t]);
            }
            // Each scoring is built from the performances of exactly the bits it will score: the
            // existing model's bits, or the selected sphere bits.
            final CSIFingerIdScoring oldScoring = new CSIFingerIdScoring(origPerf);
            System.err.println("NEW");
            for (int t=0; t < newPerf.length; ++t) {
                System.err.println(newPerf[t]);
            }
            final CSIFingerIdScoring newScoring = new CSIFingerIdScoring(newPerf);
            // One confusion-count accumulator per sphere, starting from all-zero counts and
            // updated with each independent experiment. Unlike newPerf, it covers every sphere,
            // not only the selected ones.
            PredictionPerformance.Modify[] performances = new PredictionPerformance.Modify[predictors.length];
            for (int i=0; i < performances.length; ++i) performances[i] = new PredictionPerformance(0,0,0,0).modify();
            int counter=0;
            // Both rankings track hits up to rank 10, which matches the ten TOP lines printed at
            // the end.
            final Ranking.Builder origRanking = Ranking.build(10), newRanking = Ranking.build(10);
            for (File f : config.getIndependentFiles()) {
                // Files that no parser accepts are skipped silently.
                if (parser.getParser(f) != null) {
                    for (Ms2Experiment experiment : parser.getParser(f).parseFromFile(f)) {
                        // Only experiments annotated with an InChI are evaluated. That annotation
                        // supplies both the true sphere bits and the correct database candidate.
                        if (experiment.getAnnotation(InChI.class) != null) {
                            // Sirius is run with the experiment's own molecular formula, and the
                            // resolved tree feeds both the kernel computation and the old
                            // probability fingerprint.
                            IdentificationResult res = sirius.compute(experiment, experiment.getMolecularFormula());
                            FTree tree = res.getResolvedTree();
                            // The tree is preprocessed before the spectrum and precursor mass are
                            // derived from it, the same order used in independent.
                            preprocessor.preprocessTrees(tree);

                            SimpleSpectrum spec = preprocessor.preprocess(experiment, tree);
                            double mass = preprocessor.getPrecursorMass(tree);
                            double[] kernelValues = prediction.computeMKL(spec, tree, mass);
                            // The true sphere vector of the annotated structure; truth[k] is the
                            // reference for predictor k.
                            boolean[] truth = fingerprinter.fingerprintsToBooleans(fingerprinter.computeFingerprints(fingerprinter.convertInchi2Mol(experiment.getAnnotation(InChI.class).in2D)));
                            double[] predictionfp = new double[predictors.length];
                            for (int k=0; k < predictors.length; ++k) {
                                final boolean isPredicted = predictors[k].predict(kernelValues);
                                // The hard yes/no prediction updates the independent confusion
                                // counts; the probability estimate below feeds the database
                                // scoring.
                                performances[k].update(truth[k], isPredicted);
                                predictionfp[k] = predictors[k].estimateProbability(kernelValues);
                            }
                            // Because of the post-increment, the report fires before the 1st,
                            // 101st, 201st experiment is searched, and so on. The first printout
                            // therefore reflects no ranked experiments. withinTop(0) is the top-1
                            // rate.
                            if ((counter++)%100==0) {
                                dump(spheres, predictors, performances);
                                Ranking r1 = origRanking.done(), r2 = newRanking.done();
                                System.out.printf(Locale.US,"TOP %d: before: %.2f  now: %.2f  random: %.2f\n", 1, r1.withinTop(0),r2.withinTop(0), r1.withinTopByRandom(0));
                            }
                                // Probabilities from the existing model for the same spectrum,
                                // tree and mass. They become the old fingerprint in
                                // searchInDatabase.
                                final double[] platts = prediction.predictProbabilityFingerprint(spec, tree, mass).toProbabilityArray();
                                searchInDatabase(experiment.getAnnotation(InChI.class),  spvMasked, prediction.getFingerid().getMaskedFingerprintVersion(), newRanking, origRanking, chemDb, predictionfp, platts, newPerf, origPerf, newScoring, oldScoring, fingerprinter);
                        }
                    }
                }
            }
            // Final dump after all files, so spheres_out_indep.csv ends with the counts of every
            // evaluated experiment.
            dump(spheres, predictors, performances);
            final Ranking oldR = origRanking.done();
            final Ranking newR = newRanking.done();
            // withinTop is zero-based, so k=0 is printed as TOP 1 and k=9 as TOP 10.
            for (int k=0; k < 10; ++k) {
                System.out.printf(Locale.US,"TOP %d: before: %.2f  now: %.2f  random: %.2f\n", k+1, oldR.withinTop(k),newR.withinTop(k), oldR.withinTopByRandom(k));
            }
            } finally {
                prediction.shutdown();
            }
            } finally {
                chemDb.close();
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        } catch (CDKException e) {
            e.printStackTrace();
        }

    }

    /**
     * Trains, or loads from disk, one model per default sphere, then writes each independent
     * spectrum's true sphere bits and predicted sphere probabilities to
     * spherical_independent_crossvalidation.csv.
     */
    private void independent(Configuration config) {
        try {
            // Sphere model files are numbered after the default CDK fingerprint. With M = 100,
            // sphere 0 maps to spherical_models/100.model.
            int M = CdkFingerprintVersion.getDefault().size();
            List<Compound> compounds = config.getCompounds();
            SphericalFingerprint sfp = new SphericalFingerprint();
            Fingerprinter fingerprinter = new Fingerprinter(Arrays.<IFingerprinter>asList(sfp));
            final InChI[] inchis = new InChI[compounds.size()];
            // The preallocated rows are replaced by the vectors the fingerprinter returns.
            boolean[][] matrix = new boolean[compounds.size()][sfp.getSize()];
            for (int k=0; k < matrix.length; ++k) {
                matrix[k]  = fingerprinter.fingerprintsToBooleans(fingerprinter.computeFingerprints(fingerprinter.convertInchi2Mol(compounds.get(k).getInchi().in2D)));
                inchis[k] = compounds.get(k).getInchi();
            }
            double[][] alignf = new KernelToNumpyConverter().readFromFile(config.getMKL());
            Train train = new Train(inchis, matrix, alignf);
            train.sequentialCrossvalidation(10);
            train.setCSelections(config.getCSelection());

            Predictor[] models = new Predictor[sfp.getSize()];
            final TIntArrayList indizes = new TIntArrayList();

            // reuse stored models, train only the missing ones
            for (int k = M, n=M + sfp.getSize(); k < n; ++k) {
                File f = new File("spherical_models/"  + k + ".model");
                if (f.exists()) {
                    models[k-M] = Predictor.parseModelFile(f);
                } else {
                    indizes.add(k-M);
                }
            }
            System.out.println(indizes);
            // Training is restricted only when some models were loaded. If every model is missing,
            // all spheres are trained unrestricted. If none is missing, no training happens at
            // all.
            if (indizes.size() < sfp.getSize()) {
                train.restrictToFingerprints(indizes.toArray());
            }
            if (indizes.size() > 0) {
                // The trained predictors are taken to come back in the order of indizes, so ps[pp]
                // is stored for the pp-th missing sphere.
                Predictor[] ps  = train.startTraining().predictors;
                new File("spherical_models").mkdirs();
                int pp=0;
                for (int index : indizes.toArray()) {
                    models[index] = ps[pp++];
                    // Saved under the offset number, so the next run finds the file and skips
                    // retraining that sphere.
                    try (final BufferedWriter bw = Files.newBufferedWriter(new File("spherical_models/"  + (index+M) + ".model").toPath(), config.getCharset())) {
                        models[index].writeModel(bw);
                    }
                }
            }
            MsExperimentParser parser = new MsExperimentParser();
            // A Sirius instance built with the "qtof" argument, rather than the configured one
            // used by the default path.
            Sirius sirius = new Sirius("qtof");
            SpectralPreprocessor pre = new SpectralPreprocessor(sirius.getMs2Analyzer());
            final Prediction prediction = Prediction.loadFromFile(config.fingeridFile());
            try (final BufferedWriter bw = Files.newBufferedWriter(new File("spherical_independent_crossvalidation.csv").toPath(), config.getCharset())) {
                for (File f : config.getIndependentFiles()) {
                    if (parser.getParser(f) == null) continue;
                    // Only the first experiment parsed from each file is evaluated.
                    Ms2Experiment exp = parser.getParser(f).parseFromFile(f).get(0);
                    InChI inchi = exp.getAnnotation(InChI.class);
                    if (inchi != null) {
                        // Each row holds the file name, 2D InChI key, 2D InChI, true sphere
                        // fingerprint string, then one tab-separated probability per sphere model.
                        final String fingerprint = fingerprinter.fingerprintsToString(fingerprinter.computeFingerprints(fingerprinter.convertInchi2Mol(inchi.in2D)));
                        bw.write(f.getName());
                        bw.write('\t');
                        bw.write(inchi.key2D());
                        bw.write('\t');
                        bw.write(inchi.in2D);
                        bw.write('\t');
                        bw.write(fingerprint);
                        IdentificationResult res = sirius.compute(exp, exp.getMolecularFormula());
                        FTree tree = res.getResolvedTree();
                        pre.preprocessTrees(tree);
                        double mz = pre.getPrecursorMass(tree);
                        SimpleSpectrum spec = pre.preprocess(exp, tree);
                        double[] platts = new double[models.length];
                        double[] kernel = prediction.computeMKL(spec, tree, mz);
                        for (int i=0; i < models.length; ++i) {
                            platts[i] = models[i].estimateProbability(kernel);
                            bw.write('\t');
                            bw.write(String.valueOf(platts[i]));
                        }
                        bw.newLine();
                    }
                }
            }
            prediction.shutdown();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (CDKException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Crossvalidates the default sphere set with 10 folds. It prints each sphere's performance and
     * writes each compound's true bits and crossvalidated Platt probabilities to
     * spherical_crossvalidation.csv.
     */
    private void crossvalidation(Configuration config) {
        try {
            List<Compound> compounds = config.getCompounds();
            SphericalFingerprint sfp = new SphericalFingerprint();
            Fingerprinter fingerprinter = new Fingerprinter(Arrays.<IFingerprinter>asList(sfp));
            final InChI[] inchis = new InChI[compounds.size()];
            boolean[][] matrix = new boolean[compounds.size()][sfp.getSize()];
            for (int k=0; k < matrix.length; ++k) {
                matrix[k]  = fingerprinter.fingerprintsToBooleans(fingerprinter.computeFingerprints(fingerprinter.convertInchi2Mol(compounds.get(k).getInchi().in2D)));
                inchis[k] = compounds.get(k).getInchi();
            }
            double[][] alignf = new KernelToNumpyConverter().readFromFile(config.getMKL());
            Train train = new Train(inchis, matrix, alignf);
            train.sequentialCrossvalidation(10);
            train.setCSelections(config.getCSelection());
            // The result holds one performance per fingerprint and a Platt probability matrix
            // indexed first by fingerprint, then by compound.
            CrossvalidationResult cv = train.startCrossvalidation();

            // Reads the row length of the first compound, so at least one compound is required;
            // with an empty list this line throws ArrayIndexOutOfBoundsException.
            final int nfingerprints = matrix[0].length;
            final int ncompounds = compounds.size();

            for (int f=0; f < cv.fingerprintPerformances.length; ++f) {
                // Performance f is labelled with sphere f of the same default set used to build
                // the matrix.
                System.out.println("For " + sfp.getSpheres()[f].toString() + " performance is " + cv.fingerprintPerformances[f]);
            }

            try (final BufferedWriter bw = Files.newBufferedWriter(new File("spherical_crossvalidation.csv").toPath(), config.getCharset())) {
                for (int k=0; k < ncompounds; ++k) {
                    bw.write(compounds.get(k).getName());
                    bw.write('\t');
                    // This file uses the full InChI key, whereas the independent output uses
                    // key2D.
                    bw.write(inchis[k].key);
                    bw.write('\t');
                    bw.write(inchis[k].in2D);
                    bw.write('\t');
                    // The true sphere bits are written as one unseparated string of 0 and 1
                    // characters, followed by one tab-separated probability per sphere.
                    for (boolean u : matrix[k]) {
                        bw.write(u ? '1' : '0');
                    }
                    for (int fpindex = 0; fpindex < nfingerprints; ++fpindex) {
                        bw.write('\t');
                        bw.write(String.valueOf(cv.plattPredictions[fpindex][k]));
                    }
                    bw.newLine();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (CDKException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Ranks every database structure sharing the true structure's formula twice, and records where
     * the true structure lands in each ranking. The old ranking uses only the existing probability
     * fingerprint. The new ranking adds the score of the masked sphere predictions.
     */
    private void searchInDatabase(InChI inchi,  MaskedFingerprintVersion spvMasked, MaskedFingerprintVersion maskedFingerprintVersion, Ranking.Builder newRanking, Ranking.Builder origRanking, ChemicalDatabase chemDb, double[] predictionfp, double[] platts, PredictionPerformance[] newPerf, PredictionPerformance[] origPerf, CSIFingerIdScoring newScoring, CSIFingerIdScoring oldScoring, Fingerprinter fingerprinter) throws DatabaseException {
            // The old query is the existing model's probabilities under its own mask. The new
            // query is the sphere probabilities reduced to the bits enabled in spvMasked.
            ProbabilityFingerprint oldFp = new ProbabilityFingerprint(maskedFingerprintVersion, platts);
            ProbabilityFingerprint newFp = spvMasked.mask(predictionfp);
            List<FingerprintCandidate> candidates = chemDb.lookupStructuresAndFingerprintsByFormula(inchi.extractFormula());
                ArrayList<Scored<FingerprintCandidate>> oldRankingList = new ArrayList<>();
                ArrayList<Scored<FingerprintCandidate>> newRankingList = new ArrayList<>();
                // The optimum scores stay negative infinity when no candidate carries the true 2D
                // key. In that case the Top 1 checks below cannot succeed.
                double oldMaxScore = Double.NEGATIVE_INFINITY;
                double oldOptScore = Double.NEGATIVE_INFINITY;
                double newMaxScore = Double.NEGATIVE_INFINITY;
                double newOptScore = Double.NEGATIVE_INFINITY;
                for (FingerprintCandidate fc : candidates) {
                    // The old reference uses the fingerprint stored with the candidate, while the
                    // sphere reference is recomputed from the candidate's 2D InChI with the sphere
                    // fingerprinter.
                    Fingerprint oldFpTruth = maskedFingerprintVersion.mask(fc.getFingerprint());
                    Fingerprint newFpTruth;
                    try {
                        boolean[] fp = fingerprinter.fingerprintsToBooleans(fingerprinter.computeFingerprints(fingerprinter.convertInchi2Mol(fc.getInchi().in2D)));
                        newFpTruth = spvMasked.mask(fp);
                    } catch (CDKException e) {
                        // The CDK failure is wrapped unchecked. run's catch clauses do not handle
                        // it, so it ends the whole evaluation.
                        throw new RuntimeException(e);
                    }
                    // Each scoring is prepared with its query fingerprint before it scores against
                    // the candidate.
                    oldScoring.prepare(oldFp);
                    newScoring.prepare(newFp);
                    double oldScore = oldScoring.score(oldFp, oldFpTruth);
                    double newScore = newScoring.score(newFp, newFpTruth);
                    oldRankingList.add(new Scored<>(fc, oldScore));
                    // The new ranking adds the sphere score to the old score instead of replacing
                    // it. For example, old -12.5 and sphere -3.0 give -15.5.
                    newRankingList.add(new Scored<>(fc, oldScore+newScore));
                    // The true structure is recognised by its 2D InChI key. If several candidates
                    // share that key, the last one processed sets the optimum scores.
                    if (fc.getInchi().key2D().equals(inchi.key2D())) {
                        newOptScore = oldScore+newScore;
                        oldOptScore = oldScore;
                        System.err.println(oldOptScore + " and " + newOptScore);
                    }
                    oldMaxScore = Math.max(oldScore, oldMaxScore);
                    newMaxScore = Math.max(oldScore+newScore, newMaxScore);
                }
                // Both lists are sorted best first, the order Ranking.Builder.update receives.
                Collections.sort(newRankingList, Scored.<FingerprintCandidate>desc());
                Collections.sort(oldRankingList, Scored.<FingerprintCandidate>desc());
                // Candidates count as equal when their 2D InChI keys match. This lets a probe
                // built from the true InChI with a null fingerprint find its match in the list.
                final Equivalence<FingerprintCandidate> eq = Equivalence.equals().onResultOf(new Function<FingerprintCandidate, String>() {
                    @Override
                    public String apply(FingerprintCandidate input) {
                        return input.getInchi().key2D();
                    }
                });
                origRanking.update(oldRankingList, new FingerprintCandidate(inchi, null), eq);
                newRanking.update(newRankingList, new FingerprintCandidate(inchi, null), eq);

                // The 1e-6 tolerance counts the true structure as top 1 when its score equals the
                // maximum, ties included.
                if (Math.abs(oldOptScore - oldMaxScore) < 1e-6) {
                    System.out.print("old Top 1 | ");
                } else {
                    System.out.print("old - ");
                }
                if (Math.abs(newOptScore - newMaxScore) < 1e-6) {
                    System.out.println("new Top 1");
                } else {
                    System.out.println(" new -");
                }
    }

    /**
     * Fingerprint version with a single fingerprinter whose property k is named after sphere k. It
     * is the base that the sphere mask is built on in run.
     */
    static class SphericalFingerprintVersion extends ExtendedFingerprintVersion {

        /**
         * Spheres in the order returned by getSpheres, the same order used for property indices.
         */
        protected SphericalFingerprint.Sphere[] fingerprints;
        public SphericalFingerprintVersion(SphericalFingerprint fingerprints) {
            super(new IFingerprinter[] {fingerprints});
            this.fingerprints = fingerprints.getSpheres();
            // Property k of fingerprinter 0 is labelled with the sphere's string form; run's
            // absoluteIndex(0, f) addresses the bits in this same order.
            for (int k=0; k < this.fingerprints.length; ++k) setProperty(0, k, new SpecialMolecularProperty(this.fingerprints[k].toString()));

        }

    }

    /**
     * Rewrites spheres_out_indep.csv from scratch on every call, always encoded as UTF-8. Each row
     * holds a sphere's training performance followed by its independent performance accumulated so
     * far, the latter in the columns prefixed with i.
     */
    private void dump(List<SphericalFingerprint.Sphere> spheres, Predictor[] predictors, PredictionPerformance.Modify[] performances) {
        try (final BufferedWriter bw = Files.newBufferedWriter(new File("spheres_out_indep.csv").toPath(), Charset.forName("UTF-8"))){
            bw.write("sphere\tnum\tf\taccuracy\trecall\tprecision\tinum\tif\tiaccuracy\tirecall\tiprecision\n");
            for (int k = 0; k < predictors.length; ++k) {
                PredictionPerformance predictorPerf = predictors[k].getPerformance().withRelabelingAllowed(false);
                // Both performances are reported with relabeling turned off, matching the columns
                // of spheres_out.csv.
                PredictionPerformance modifiedPerf = performances[k].done().withRelabelingAllowed(false);
                String name = spheres.get(k).toString();
                bw.write(name);
                bw.write('\t');
                bw.write(String.valueOf(predictorPerf.getSmallerClassSize()));
                bw.write('\t');
                bw.write(String.valueOf(predictorPerf.getF()));
                bw.write('\t');
                bw.write(String.valueOf(predictorPerf.getAccuracy()));
                bw.write('\t');
                bw.write(String.valueOf(predictorPerf.getRecall()));
                bw.write('\t');
                bw.write(String.valueOf(predictorPerf.getPrecision()));
                bw.write('\t');
                bw.write(String.valueOf(modifiedPerf.getSmallerClassSize()));
                bw.write('\t');
                bw.write(String.valueOf(modifiedPerf.getF()));
                bw.write('\t');
                bw.write(String.valueOf(modifiedPerf.getAccuracy()));
                bw.write('\t');
                bw.write(String.valueOf(modifiedPerf.getRecall()));
                bw.write('\t');
                bw.write(String.valueOf(modifiedPerf.getPrecision()));
                bw.newLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getName() {
        return "spheres";
    }

    @Override
    public String getDescription() {
        return "";
    }

    /**
     * Counts how many unique structures contain each sphere of radius 1, 2 and 3. It keeps
     * radius-2 and radius-1 spheres within the frequency window, drops spheres that cover exactly
     * the same structures as an earlier one, and writes the result to spheres.txt.
     */
    public List<SphericalFingerprint.Sphere> findSpheres(List<Compound> compounds, Configuration config) {
        final HashMap<String, Integer> counter1 = new HashMap<>(), counter2 = new HashMap<>(), counter3 = new HashMap<>();
        final HashMap<String,HashSet<String>> assignments = new HashMap<>();
        HashMap<String, Compound> uniqueStructures = new HashMap<>();
        // Compounds are deduplicated by 2D InChI key; for a repeated key, the later compound
        // replaces the earlier one.
        for (Compound c : compounds) uniqueStructures.put(c.getInchi().key2D(), c);
        // A sphere must occur in at least ceil(0.5%) and fewer than ceil(50%) of the unique
        // structures. For 1000 structures that means 5 to 499.
        int threshold = (int)Math.ceil(uniqueStructures.size()*0.005);
        int thresholdMax = (int)Math.ceil(uniqueStructures.size()*0.5);
        System.out.println("Find spheres occuring at least " + threshold + " times and maximal " + thresholdMax + " times");
        try {
            for (Compound c : uniqueStructures.values()) {
                try {
                    // If a structure fails to convert, only its trace is printed. It still counts
                    // toward both thresholds computed above.
                    IAtomContainer mol = InChIGeneratorFactory.getInstance().getInChIToStructure(c.getInchi().in2D, DefaultChemObjectBuilder.getInstance()).getAtomContainer();
                    // The set removes repeated spheres within one molecule, so the counters hold
                    // the number of structures containing a sphere, keyed by its string form.
                    for (SphericalFingerprint.Sphere s : new HashSet<>(SphericalFingerprint.generateAllSpheresFrom(mol,1))) {
                        String name = s.toString();
                        if (counter1.containsKey(name)) {
                            counter1.put(name, counter1.get(name)+1);
                        } else counter1.put(name,1);
                        // assignments maps each sphere name to the 2D keys of the structures that
                        // contain it. The map is shared by all radii, and the duplicate check
                        // below relies on it.
                        if (assignments.containsKey(name))
                            assignments.get(name).add(c.getInchi().key2D());
                        else {
                            HashSet<String> keys = new HashSet<>();
                            keys.add(c.getInchi().key2D());
                            assignments.put(name, keys);
                        }
                    }
                    for (SphericalFingerprint.Sphere s : new HashSet<>(SphericalFingerprint.generateAllSpheresFrom(mol,2))) {
                        String name = s.toString();
                        if (counter2.containsKey(name)) {
                            counter2.put(name, counter2.get(name)+1);
                        } else counter2.put(name,1);
                        if (assignments.containsKey(name))
                            assignments.get(name).add(c.getInchi().key2D());
                        else {
                            HashSet<String> keys = new HashSet<>();
                            keys.add(c.getInchi().key2D());
                            assignments.put(name, keys);
                        }
                    }
                    for (SphericalFingerprint.Sphere s : new HashSet<>(SphericalFingerprint.generateAllSpheresFrom(mol,3))) {
                        String name = s.toString();
                        if (counter3.containsKey(name)) {
                            counter3.put(name, counter3.get(name)+1);
                        } else counter3.put(name,1);
                        if (assignments.containsKey(name))
                            assignments.get(name).add(c.getInchi().key2D());
                        else {
                            HashSet<String> keys = new HashSet<>();
                            keys.add(c.getInchi().key2D());
                            assignments.put(name, keys);
                        }
                    }
                } catch (CDKException e) {
                    e.printStackTrace();
                }
            }

            // Radius-2 spheres come first, then radius-1 spheres, each sorted by descending
            // frequency. This order fixes the predictor indices in run.
            List<SphericalFingerprint.Sphere> selected = select(config, counter2, 2, threshold, thresholdMax);
            List<SphericalFingerprint.Sphere> selected1 = select(config, counter1, 1, threshold, thresholdMax);
            HashSet<String> toDelete = new HashSet<>();
            ArrayList<SphericalFingerprint.Sphere> total = new ArrayList<>();
            for (SphericalFingerprint.Sphere sph : selected) {
                total.add(sph);
            }
            for (SphericalFingerprint.Sphere sph : selected1) {
                total.add(sph);
            }
            String[] names = new String[total.size()];
            for (int i=0; i < total.size(); ++i) names[i] = total.get(i).toString();
            // a sphere matching exactly the same structures as an earlier one is redundant
            for (int i=0; i < total.size(); ++i) {
                for (int j=i+1; j < total.size(); ++j) {
                    // Only the later sphere of an equal pair is deleted. If spheres i and j both
                    // cover structures {A, B}, j is removed and i stays.
                    if (assignments.get(names[i]).equals(assignments.get(names[j]))) {
                        toDelete.add(names[j]);
                    }
                }
            }
            System.out.println("DELETE " + toDelete.size() + " DUPLICATES!!!");
            // names was filled before any removal, so k tracks each element's original position
            // while the iterator removes entries.
            Iterator<SphericalFingerprint.Sphere> iter = total.iterator();
            int k=0;
            while (iter.hasNext()) {
                iter.next();
                if (toDelete.contains(names[k])) iter.remove();
                ++k;
            }
            // A failure writing spheres.txt is only printed; the selected spheres are returned
            // regardless.
            try (final BufferedWriter bw = Files.newBufferedWriter(new File("spheres.txt").toPath(), config.getCharset())){
                for (SphericalFingerprint.Sphere s : total) {
                    bw.write(s.toString());
                    bw.newLine();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return total;
        } catch (IOException e) {
            // Only a failure in select reaches this handler, and it is rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * Keeps the spheres of radius r whose count lies in [threshold, thresholdMax). It writes them
     * with their counts to spheres followed by r and .txt, most frequent first, and returns them
     * parsed in that order.
     */
    private List<SphericalFingerprint.Sphere> select(Configuration config, HashMap<String, Integer> counter1, int r, int threshold, int thresholdMax) throws IOException {
        try (
                final BufferedWriter bw = Files.newBufferedWriter(new File("spheres" + r + ".txt").toPath(), config.getCharset())){
            List<String> names = new ArrayList<>();
            for (Map.Entry<String, Integer> pair : counter1.entrySet()) {
                // The lower bound is inclusive and the upper bound exclusive, so a sphere found in
                // exactly thresholdMax structures is dropped.
                if (pair.getValue() >= threshold && pair.getValue() < thresholdMax) {
                    names.add(pair.getKey());
                }
            }
            Collections.sort(names, new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    // Comparing o2 before o1 sorts by descending count. Equal counts keep the
                    // HashMap's iteration order, because the sort is stable.
                    return Integer.compare(counter1.get(o2), counter1.get(o1));
                }
            });
            for (String name : names) {
                bw.write(name);
                bw.write('\t');
                bw.write(String.valueOf(counter1.get(name)));
                bw.newLine();
            }
            ArrayList<SphericalFingerprint.Sphere> spheres = new ArrayList<>();
            for (String name : names) {
                spheres.add(SphericalFingerprint.Sphere.fromString(name));
            }
            return spheres;
        }
    }


}
