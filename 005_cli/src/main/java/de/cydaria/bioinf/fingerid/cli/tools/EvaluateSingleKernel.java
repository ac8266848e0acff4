/*
 * Trains on a weighted sum of precomputed kernel matrices and measures how well each fingerprint
 * bit can be predicted from it. run reads kernel names and weights from the arguments or a weights
 * file. It loads and transforms each matrix on a thread pool while the compounds load in parallel,
 * then adds the matrices into one training kernel. Train cross-validates on that kernel, and the
 * per-predictor F1 scores are averaged and written to a report file. With --independent, the
 * trained predictors and stored kernel centerings go into a TrainedCSIFingerId, which predicts
 * fingerprints for .ms files whose structures are not in the training set; their F1 and mean
 * Tanimoto are added to the same report.
 */
package de.cydaria.bioinf.fingerid.cli.tools;

import com.google.common.base.Joiner;

import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.fp.ArrayFingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.BooleanFingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.CdkFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.Fingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.MaskedFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.PredictionPerformance;
import de.cydaria.bioinf.ChemistryBase.fp.ProbabilityFingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.Tanimoto;
import de.cydaria.bioinf.ChemistryBase.ms.Ms2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FTree;
import de.cydaria.bioinf.ChemistryBase.ms.utils.SimpleSpectrum;
import de.cydaria.bioinf.chemdb.ChemicalDatabase;
import de.cydaria.bioinf.fingerid.Fingerprinter;
import de.cydaria.bioinf.fingerid.KernelCentering;
import de.cydaria.bioinf.fingerid.KernelMatrix;
import de.cydaria.bioinf.fingerid.KernelToNumpyConverter;
import de.cydaria.bioinf.fingerid.MatrixUtils;
import de.cydaria.bioinf.fingerid.Prediction;
import de.cydaria.bioinf.fingerid.Predictor;
import de.cydaria.bioinf.fingerid.SpectralPreprocessor;
import de.cydaria.bioinf.fingerid.Train;
import de.cydaria.bioinf.fingerid.TrainResult;
import de.cydaria.bioinf.fingerid.TrainedCSIFingerId;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.Compound;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;
import de.cydaria.bioinf.sirius.IdentificationResult;
import de.cydaria.bioinf.sirius.Sirius;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.openscience.cdk.exception.CDKException;

/**
 * Trains with the weighted sum of the kernels named in the arguments and writes the cross-validated
 * performance to kernelEval_<name>.txt; with --independent it also predicts the independent set.
 */
public class EvaluateSingleKernel implements CliTool {

    /**
     * Holds one kernel matrix, transformed in place for training, together with what is needed to
     * reuse it with the trained model: the centering, the diagonal taken before any
     * transformation, and the weight of this kernel in the sum.
     */
    protected static class KernelM {
        protected String name;
        protected double[][] matrix;
        protected KernelCentering centering;
        protected double[] norm;
        protected double weight;

        public KernelM(String name, int mode, double[][] matrix, double weight) {
            this.name = name;
            this.matrix = matrix;
            // The diagonal is copied before the matrix is rewritten below, so norm keeps the raw
            // self-similarities even after normalization or scaling has changed the matrix.
            this.norm = new double[matrix.length];
            for (int i = 0; i < matrix.length; ++i) {
                norm[i] = matrix[i][i];
            }
            // Mode 0 normalizes and then centers. Mode 1 centers with the flag set to true and
            // then centers again with false, but only the first centering is stored. Mode 2
            // divides by the largest entry and then centers.
            if (mode == 0) {
                MatrixUtils.normalize(matrix);
                this.centering = new KernelCentering(matrix, false);
                this.centering.applyToTrainMatrix(matrix);
            } else if (mode == 1) {
                this.centering = new KernelCentering(matrix, true);
                centering.applyToTrainMatrix(matrix);
                final KernelCentering c2 = new KernelCentering(matrix, false);
                c2.applyToTrainMatrix(matrix);
            } else {
                // maxValue starts at 0, so the factor is the reciprocal of the largest positive
                // entry; for example, a largest entry of 8 scales every value by 0.125.
                double maxValue = 0d;
                for (double[] r : matrix) for (double v : r) maxValue = Math.max(v, maxValue);
                MatrixUtils.applyScale(matrix, 1d / maxValue);
                this.centering = new KernelCentering(matrix, false);
                this.centering.applyToTrainMatrix(matrix);
            }
            this.weight = weight;
        }
    }

    /**
     * Read by every loader task when it builds its KernelM; run sets it from the flags before any
     * task is submitted.
     */
    protected int MODE = 0;

    @Override
    public void run(ToolSet tools, Configuration config, Reporter reporter) {
        boolean restrictToMaccs = config.hasArg("--maccs");
        // Reset on each call because the field outlives a single run; if both flags are given,
        // --centerNormalize takes precedence over --no-norm.
        MODE = 0;
        if (config.hasArg("--centerNormalize")) {
            MODE = 1;
        } else if (config.hasArg("--no-norm")) {
            MODE = 2;
        }
        boolean alignf = config.hasArg("--alignf");
        List<String> usedKernels = new ArrayList<String>();
        final HashMap<String, KernelM> kernelMap = new HashMap<String, KernelM>();
        // Uses half the available cores and at least one thread; for example, 8 cores give 4
        // threads.
        ExecutorService service = Executors.newFixedThreadPool(Math.max(1, Runtime.getRuntime().availableProcessors() / 2));
        List<Future<KernelM>> matrices = new ArrayList<Future<KernelM>>();
        String outName = null;
        File weightFile = null;
        // A mutable copy, because option tokens are removed from it and the entries of a weights
        // file are appended to it.
        List<String> args = new ArrayList<String>(Arrays.asList(config.getArgs()));
        // --name removes itself and its value and ends the scan. --weights records the file,
        // removes both tokens and steps the index back, because the removal shifts later arguments
        // onto the current position.
        for (int i = 0; i < args.size(); ++i) {
            if (args.get(i).equals("--name")) {
                outName = args.get(i + 1);
                args.remove("--name");
                args.remove(outName);
                break;
            } else if (args.get(i).equals("--weights")) {
                String weightPath = args.get(i + 1);
                weightFile = new File(weightPath);
                args.remove("--weights");
                args.remove(weightPath);
                --i;
            }
        }
        // --alignf replaces any weights file given with --weights by this fixed relative path.
        if (alignf) {
            weightFile = new File("mkl/ALIGNF.weights");
        }
        if (weightFile != null) {
            try {
                // Each line is split at its first run of whitespace into a name and a weight and
                // re-added as name:weight, so it is parsed like a command-line kernel argument;
                // for example, "k1 0.5" becomes "k1:0.5".
                for (String line : Files.readAllLines(weightFile.toPath(), Charset.forName("UTF-8"))) {
                    String[] tbs = line.split("\\s+", 2);
                    args.add(tbs[0] + ":" + tbs[1]);
                }
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
        }
        System.out.println(args);
        // Every argument that does not start with -- names a kernel, written either as name or as
        // name:weight; a missing weight means 1. The order of this loop sets the order of
        // usedKernels and of matrices, and both the kernel sum and the exported kernels follow
        // that order.
        for (String arg : args) {
            if (arg.startsWith("--")) continue;
            final String kernelName;
            final double weight;
            if (arg.contains(":")) {
                String[] kpts = arg.split(":");
                kernelName = kpts[0];
                weight = Double.parseDouble(kpts[1]);
            } else {
                kernelName = arg;
                weight = 1d;
            }
            usedKernels.add(kernelName);
            System.out.println("Process " + kernelName);

            // The lock is needed because several loader tasks may put into the shared HashMap at
            // the same time.
            matrices.add(service.submit(new Callable<KernelM>() {
                @Override
                public KernelM call() throws Exception {
                    double[][] matrix = new KernelToNumpyConverter().readFromFile(config.getKernelFile(kernelName));
                    KernelM k = new KernelM(kernelName, MODE, matrix, weight);
                    synchronized (kernelMap) {
                        kernelMap.put(kernelName, k);
                    }
                    return k;
                }
            }));
        }
        // The compounds load on the same pool, in parallel with the kernel matrices.
        final Future<List<Compound>> compoundFuture = service.submit(new Callable<List<Compound>>() {
            @Override
            public List<Compound> call() throws Exception {
                return config.getCompounds(true);
            }
        });
        // The pool finishes the tasks already submitted but accepts no new ones, so its threads
        // end once loading is done.
        service.shutdown();
        MaskedFingerprintVersion version = config.getMaskedFingerprintVersion();
        if (restrictToMaccs) {
            // --maccs keeps only the bits that are in both the configured mask and the MACCS
            // fingerprint, so training and evaluation cover only those bits.
            version = version.getIntersection(config.getFingerprintVersion().getMaskFor(new CdkFingerprintVersion.USED_FINGERPRINTS[]{CdkFingerprintVersion.USED_FINGERPRINTS.MACCS}));
        }
        try {
            // Blocks until the compounds are loaded; a failure inside the task surfaces here as an
            // ExecutionException.
            final List<Compound> compounds = compoundFuture.get();
            final InChI[] inchis = new InChI[compounds.size()];
            final HashSet<String> inchikeys = new HashSet<String>();
            final ArrayFingerprint[] fingerprints = new ArrayFingerprint[compounds.size()];
            for (int k = 0; k < compounds.size(); ++k) {
                fingerprints[k] = version.mask(config.getFingerprint(compounds.get(k))).asArray();
                inchis[k] = compounds.get(k).getInchi();
                inchikeys.add(compounds.get(k).getInchi().key2D());
            }


            // The sum starts from the first matrix scaled by its weight, and each further matrix
            // is added with its own weight; for example, weights 1 and 0.5 give M1 + 0.5·M2. Each
            // get() waits for that kernel's loader task.
            final double[][] matrix = MatrixUtils.scale(matrices.get(0).get().matrix, matrices.get(0).get().weight);
            for (int i = 1; i < matrices.size(); ++i) {
                MatrixUtils.applyWeightedSum(matrix, matrices.get(i).get().matrix, matrices.get(i).get().weight);
            }

            final Train train = new Train(inchis, fingerprints, matrix);
            train.setCSelections(config.getCSelection());
            // Uses 5 folds unless --folds gives another number.
            int folds = config.getArg("--folds") == null ? 5 : Integer.parseInt(config.getArg("--folds"));
            train.sequentialCrossvalidation(folds);
            final TrainResult result = train.startTraining();

            // The report is named after --name if given, otherwise after the kernel names joined
            // by underscores; for example, kernels a and b give kernelEval_a_b.txt.
            final PrintStream output = new PrintStream("kernelEval_" + (outName == null ? Joiner.on('_').join(usedKernels) : outName) + ".txt");
            try {
            output.println("Used Kernels: " + Joiner.on(", ").join(usedKernels));
            output.print("Average performance over all fingerprints with at least 25 samples: ");
            double avgF1 = 0d;
            double avgF1_100 = 0d;
            int count = 0;
            int count100 = 0;
            // A predictor enters the first average only if tp+fn is at least 25, and the second
            // only if it is at least 100; for example, tp+fn = 60 counts toward the first average
            // only.
            for (Predictor p : result.predictors) {
                if (!(p.getTp() + p.getFn() < 25)) {
                    avgF1 += p.getPerformance().getF();
                    ++count;
                    if (!(p.getTp() + p.getFn() < 100)) {
                        ++count100;
                        avgF1_100 += p.getPerformance().getF();
                    }
                }
            }
            // If no predictor reaches the threshold, the count is 0 and the double division gives
            // NaN.
            avgF1 /= count;
            output.println(avgF1);
            avgF1_100 /= count100;
            output.print("Average performance over all fingerprints with at least 100 samples: " + avgF1_100);
            output.println("\nDetails:");
            for (Predictor p : result.predictors) {
                output.println(p.getPerformance());
            }
            if (config.getArg("--independent") != null) {
                // Sized with one slot per compound and one slot per used kernel.
                final TrainedCSIFingerId csiFingerId = new TrainedCSIFingerId(version, compounds.size(), usedKernels.size());
                for (int i = 0; i < compounds.size(); ++i) {
                    final Compound c = compounds.get(i);
                    csiFingerId.getInchis()[i] = c.getInchi().in2D;
                    csiFingerId.getNames()[i] = c.getName();
                    csiFingerId.getPrecursorMz()[i] = config.getPrecursorMass(c);
                    csiFingerId.getTrainingFingerprints()[i] = fingerprints[i];
                    csiFingerId.getTrainingTrees()[i] = config.getCompoundTree(c);
                    csiFingerId.getTrainingSpectra()[i] = config.getSpectrum(c);
                }
                // Each exported kernel takes the centering, raw diagonal and weight stored in its
                // KernelM, found by name in the order of usedKernels.
                for (int j = 0; j < usedKernels.size(); ++j) {
                    final KernelM m = kernelMap.get(usedKernels.get(j));
                    csiFingerId.getKernels()[j] = new KernelMatrix(usedKernels.get(j), m.centering, m.norm, m.weight);
                }
                // Every kernel gets a normalization factor of 1.
                Arrays.fill(csiFingerId.getKernelNormalizationVector(), 1d);
                // Copies one trained predictor for each bit of the masked fingerprint version, in
                // the same order.
                for (int j = 0; j < version.size(); ++j) {
                    csiFingerId.getPredictors()[j] = result.predictors[j];
                }

                // Holds the 2D InChI keys of the training structures, so independent files with
                // the same structure are skipped.
                final HashSet<String> knownCompounds = new HashSet<String>();

                for (Compound c : compounds) knownCompounds.add(c.getInchi().key2D());

                final Prediction prediction = new Prediction(csiFingerId);
                final Sirius sirius = config.getSirius();
                SpectralPreprocessor preprocessor = new SpectralPreprocessor(sirius.getMs2Analyzer());

                // One accumulator per predictor, collecting the counts of predicted against true
                // bits over all independent files.
                PredictionPerformance.Modify[] fps = new PredictionPerformance.Modify[result.predictors.length];
                for (int j = 0; j < fps.length; ++j) fps[j] = new PredictionPerformance().modify();

                int counter = 0;
                double tanimoto = 0d;
                Fingerprinter fingerprinter = config.getFingerprinter();
                ChemicalDatabase db = config.getFingerprintDb();
                File indepFiles;
                if (config.getArg("--independent") != null) {
                    indepFiles = new File(config.getArg("--independent"));

                } else {
                    indepFiles = new File(config.getRootDirectory(), "independent");

                }
                try {
                // Only files ending in .ms are used. An exception in one file is printed and that
                // file is skipped, so the remaining files are still evaluated.
                for (File independent : indepFiles.listFiles()) {
                    if (!independent.getName().endsWith(".ms")) continue;
                    try {
                        final Ms2Experiment experiment = sirius.parseExperiment(independent).next();
                        final InChI inchi = experiment.getAnnotation(InChI.class);
                        if (inchi == null) continue;
                        if (knownCompounds.contains(inchi.key2D())) continue;
                        IdentificationResult r = sirius.compute(experiment, experiment.getMolecularFormula());
                        sirius.beautifyTree(r, experiment);
                        // The true fingerprint comes from the database if it is there; otherwise
                        // it is computed from the 2D InChI, and a CDK failure skips the file.
                        Fingerprint unmasked = db.lookupFingerprintByInChI(inchi);
                        if (unmasked == null) {
                            try {
                                unmasked = new BooleanFingerprint(version.getMaskedFingerprintVersion(), fingerprinter.fingerprintsToBooleans(fingerprinter.computeFingerprints(fingerprinter.convertInchi2Mol(inchi.in2D))));
                            } catch (CDKException e) {
                                e.printStackTrace();
                                continue;
                            }
                        }
                        final Fingerprint fp = version.mask(unmasked);


                        final FTree tree = r.getBeautifulTree();
                        // The tree and spectrum are preprocessed with the same
                        // SpectralPreprocessor before prediction.
                        preprocessor.preprocessTrees(tree);
                        final SimpleSpectrum spectrum = preprocessor.preprocess(experiment, tree);
                        final double mz = preprocessor.getPrecursorMass(tree);
                        final ProbabilityFingerprint fingerprint = prediction.predictProbabilityFingerprint(spectrum, tree, mz);

                        final double[] pred = fingerprint.toProbabilityArray();
                        final boolean[] truth = fp.toBooleanArray();
                        // A probability of 0.5 or more counts as a predicted positive bit.
                        for (int j = 0; j < fps.length; ++j) {
                            fps[j].update(truth[j], pred[j] >= 0.5);
                        }

                        // The expected probabilistic Tanimoto between the true and the predicted
                        // fingerprint; these values are summed for the average written later.
                        double tan = Tanimoto.probabilisticTanimoto(fp, fingerprint).expectationValue();
                        tanimoto += tan;
                        ++counter;
                        System.out.println("Predict " + independent.getName() + " with tanimoto = " + tan);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                } finally {
                    // Runs whether or not the loop fails, so the database and the prediction
                    // resources are always released.
                    db.close();
                    prediction.shutdown();
                }
                // Each predictor counts equally in this average, whatever its number of positive
                // samples.
                avgF1=0d;
                for (PredictionPerformance.Modify p : fps) {
                    avgF1 += p.done().getF();
                }
                avgF1 /= fps.length;
                // If no file was predicted, counter is 0 and the average Tanimoto is NaN.
                output.println("Average F1 for independent data: " + avgF1 + " with average tanimoto: " + (tanimoto/counter));
                for (PredictionPerformance.Modify p : fps) {
                    output.println(p.done().toString());
                }
            }
            } finally {
                output.close();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getName() {
        return "evaluate-kernel";
    }

    @Override
    public String getDescription() {
        return "";
    }
}
