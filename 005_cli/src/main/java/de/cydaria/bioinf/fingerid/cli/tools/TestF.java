/*
 * Measures how well a fingerprint model predicts molecular fingerprints for an independent set of
 * annotated spectra. The model is assembled from per-index model files and training kernels. run
 * first calls buildPrediction, which uses getFingerprintVersion to derive the mask from the model
 * file names. It then streams every parsed experiment through SIRIUS tree computation,
 * preprocessing and fingerprint prediction. Each prediction is compared with the database
 * fingerprint of the annotated structure, and per-position confusion counts accumulate in one
 * array shared with dumpResults; per-query rows and final per-position counts go to the configured
 * output files.
 */
package de.cydaria.bioinf.fingerid.cli.tools;

import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.chem.PrecursorIonType;
import de.cydaria.bioinf.ChemistryBase.fp.MaskedFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.PredictionPerformance;
import de.cydaria.bioinf.ChemistryBase.fp.ProbabilityFingerprint;
import de.cydaria.bioinf.ChemistryBase.ms.Ms2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FTree;
import de.cydaria.bioinf.ChemistryBase.ms.utils.SimpleSpectrum;
import de.cydaria.bioinf.babelms.MsExperimentParser;
import de.cydaria.bioinf.chemdb.ChemicalDatabase;
import de.cydaria.bioinf.chemdb.CompoundCandidate;
import de.cydaria.bioinf.chemdb.DatabaseException;
import de.cydaria.bioinf.chemdb.FingerprintCandidate;
import de.cydaria.bioinf.fingerid.Kernel;
import de.cydaria.bioinf.fingerid.KernelMatrix;
import de.cydaria.bioinf.fingerid.KernelToNumpyConverter;
import de.cydaria.bioinf.fingerid.Prediction;
import de.cydaria.bioinf.fingerid.Predictor;
import de.cydaria.bioinf.fingerid.SpectralPreprocessor;
import de.cydaria.bioinf.fingerid.TrainedCSIFingerId;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.CliUtils;
import de.cydaria.bioinf.fingerid.cli.Compound;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class TestF implements CliTool {

    /**
     * Aliases the per-kernel array that buildPrediction passes to ComputeALIGNF.readInParallel;
     * because it is assigned before reading, entries set during reading are visible through it.
     */
    private static double[][][] MATRIX;

    @Override
    public void run(ToolSet tools, final Configuration config, Reporter reporter) {

        // -h restricts evaluation to [M + H]+ spectra; -n skips compounds whose structure appears
        // in the training set.
        final boolean onlyH = config.hasArg("-h");
        final boolean onlyNovel = config.hasArg("-n");

        System.out.println("Build model");
        final Prediction prediction = buildPrediction(config);
        if (onlyNovel) {
            System.out.println("Predict only novel compounds!");
        }
        if (onlyH) {
            System.out.println("Predict only [M+H]+ compounds!");
        }

        final HashSet<String> trainSet = new HashSet<>();
        final Set<PrecursorIonType> ionTypes = config.getAllowedPrecursorIonTypes();
        // Training InChIs are reduced to the first 14 characters of their InChIKey, the
        // connectivity block, so that -n can compare them with the 2D key of each query.
        for (String key : prediction.getFingerid().getInchis()) trainSet.add(CliUtils.inchi2inchiKey(key).substring(0, 14));
        final MaskedFingerprintVersion version = prediction.getFingerid().getMaskedFingerprintVersion();
        try {
            final KernelToNumpyConverter meKernel = new KernelToNumpyConverter();
            meKernel.readFromFile(config.getMKL());

            System.out.println("Predict independents");
            // One confusion counter per model fingerprint position, each starting at zero; index k
            // lines up with index k of the predicted probability array and of the masked true
            // fingerprint.
            final PredictionPerformance.Modify[] performances = new PredictionPerformance.Modify[prediction.getFingerid()
                    .numberOfFingerprints()];
            for (int k=0; k < performances.length; ++k) performances[k] = new PredictionPerformance(0, 0, 0, 0).modify();

            final MsExperimentParser parser = new MsExperimentParser();
            final Sirius sirius = config.getSirius();
            final SpectralPreprocessor pre = new SpectralPreprocessor(sirius.getMs2Analyzer());
            final ChemicalDatabase db = config.getFingerprintDb();
            int counter = 0;
            // The query file stays open for the whole run; an IOException on one input file is
            // printed and the loop moves on to the next file.
            try (final BufferedWriter queryWriter = Files.newBufferedWriter(config.getIndependentOutputFile().toPath(), config.getCharset())) {
                for (File f : config.getIndependentFiles()) {
                    // Files with no matching parser are skipped silently.
                    if (parser.getParser(f) == null) continue;
                    System.out.println(f.getName());
                    try {
                        for (Ms2Experiment experiment : parser.getParser(f).parseFromFile(f)) {
                            // maybe filter
                            if (onlyH && !experiment.getPrecursorIonType().equals(PrecursorIonType.getPrecursorIonType("[M + H]+")))
                                continue;
                            // Applied after the -h check, so an [M + H]+ spectrum is still dropped
                            // if the configuration does not allow that ion type.
                            if (!ionTypes.contains(experiment.getPrecursorIonType()))
                                continue;

                            final InChI inchi = experiment.getAnnotation(InChI.class);
                            // Spectra without an InChI annotation have no reference fingerprint to
                            // score against and are ignored.
                            if (inchi == null) continue;
                            if (onlyNovel) {
                                if (trainSet.contains(inchi.key2D()))
                                    continue;
                            }

                            // The tree is computed for the annotated formula rather than a
                            // predicted one, so formula errors do not enter the measured
                            // performance.
                            final IdentificationResult res = sirius.compute(experiment, experiment.getMolecularFormula());
                            final FTree tree = res.getResolvedTree();
                            // Trees are preprocessed first because the spectrum and precursor mass
                            // below are derived from the same tree.
                            pre.preprocessTrees(tree);
                            final SimpleSpectrum spec = pre.preprocess(experiment, tree);
                            final double precursor = pre.getPrecursorMass(tree);
                            final ProbabilityFingerprint probFp = prediction.predictProbabilityFingerprint(spec, tree, precursor);
                            final double[] fp = probFp.toProbabilityArray();
                            // The reference fingerprint comes from the database entry for the
                            // annotated InChI; queries without an entry are skipped before any
                            // count changes or a row is written.
                            final List<FingerprintCandidate> fpsc = db.lookupFingerprintsByInchi(Arrays.asList(new CompoundCandidate[]{new CompoundCandidate(inchi)}));
                            if (fpsc.size() == 0) continue;
                            // Masking reduces the database fingerprint to the positions the model
                            // predicts, so real[k] and fp[k] describe the same property.
                            final boolean[] real = version.mask(fpsc.get(0).getFingerprint()).asBooleans().toBooleanArray();
                            for (int k = 0; k < fp.length; ++k) {
                                // A probability of 0.5 or more counts as predicting the property
                                // present; for example, real true with 0.7 is a true positive and
                                // real false with 0.5 is a false positive.
                                performances[k].update(real[k], fp[k] >= 0.5);
                            }

                            // Each row holds the file name without extension, the InChIKey, the 2D
                            // InChI, the masked true fingerprint as ones and zeros, and the
                            // predicted probabilities, all separated by tabs.
                            queryWriter.write(CliUtils.removeExtName(f));
                            queryWriter.write('\t');
                            queryWriter.write(inchi.key);
                            queryWriter.write('\t');
                            queryWriter.write(inchi.in2D);
                            queryWriter.write('\t');
                            queryWriter.write(version.mask(fpsc.get(0).getFingerprint()).asBooleans().toOneZeroString());
                            queryWriter.write('\t');
                            queryWriter.write(probFp.toTabSeparatedString());
                            queryWriter.write('\n');
                            ++counter;

                            // Every 100 written queries the running counts are rewritten to the
                            // temporary results file, so progress can be inspected during long
                            // runs.
                            if (counter % 100 == 0) {
                                dumpResults(version, performances);
                            }
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }

            // A final dump covers the queries after the last multiple of 100.
            dumpResults(version, performances);

            // Statistics rows give the absolute fingerprint index followed by true positives,
            // false positives, true negatives and false negatives.
            try (final BufferedWriter bw = Files.newBufferedWriter(config.getIndependentStatisticsFile().toPath(), config.getCharset())) {
                int k = 0;
                for (PredictionPerformance.Modify perf : performances){
                    PredictionPerformance p = perf.done();
                    bw.write(String.valueOf(version.getAbsoluteIndexOf(k)));
                    bw.write('\t');
                    bw.write(String.valueOf(p.getTp()));
                    bw.write('\t');
                    bw.write(String.valueOf(p.getFp()));
                    bw.write('\t');
                    bw.write(String.valueOf(p.getTn()));
                    bw.write('\t');
                    bw.write(String.valueOf(p.getFn()));
                    bw.write('\n');
                    ++k;
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        } catch (DatabaseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            // Runs after success and after any failure raised once the model is built.
            prediction.shutdown();
        }
    }

    /**
     * Overwrites temp_independent_results in the working directory with one line per fingerprint
     * position: absolute index, property description and the current performance summary. Write
     * errors are printed and do not reach the caller.
     */
    private void dumpResults(final MaskedFingerprintVersion version, final PredictionPerformance.Modify[] performances) {
        try (final BufferedWriter bw = Files.newBufferedWriter(new File("temp_independent_results").toPath(), Charset.forName("UTF-8"))) {
            int k = 0;
            for (PredictionPerformance.Modify p : performances)
            {
                bw.write(String.valueOf(version.getAbsoluteIndexOf(k)));
                bw.write(" " + version.getMolecularProperty(version.getAbsoluteIndexOf(k)).getDescription() + ": \t");
                bw.write(p.done().toString());
                bw.newLine();
                ++k;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the trained model from the configuration: the mask from the model files, the training
     * compounds with their trees, spectra, precursor masses, masked fingerprints, names and 2D
     * InChIs, one weighted kernel matrix per configured kernel, and one predictor per enabled
     * fingerprint index. An IOException while reading is rethrown unchecked.
     */
    public static Prediction buildPrediction(Configuration config) {
        try {
            final TIntArrayList indizes = new TIntArrayList();
            final MaskedFingerprintVersion version = getFingerprintVersion(config, indizes);
            final List<Compound> compounds = config.getCompounds();
            final Kernel[] kernels = config.getKernels();
            final Map<String, Double> weights = config.getWeightMap();
            final boolean[][] fingerprints = new boolean[compounds.size()][];
            final double[][][] matrices = new double[kernels.length][][];
            MATRIX = matrices;
            // Everything below relies on both arrays having been filled here, with fingerprints[k]
            // belonging to compounds.get(k).
            ComputeALIGNF.readInParallel(config, kernels, compounds, matrices, fingerprints);

            final TrainedCSIFingerId fingerid = new TrainedCSIFingerId(version, compounds.size(), matrices.length);
            for (int k=0; k < compounds.size(); ++k) {
                fingerid.getTrainingTrees()[k] = config.getCompoundTree(compounds.get(k));
                fingerid.getTrainingSpectra()[k] = config.getSpectrum(compounds.get(k));
                fingerid.getPrecursorMz()[k] = config.getPrecursorMass(compounds.get(k));
                // Training fingerprints are masked with the same version as the predictors, so
                // their length equals the number of model files.
                fingerid.getTrainingFingerprints()[k] = version.mask(fingerprints[k]).asArray();
                fingerid.getNames()[k] = compounds.get(k).getName();
                fingerid.getInchis()[k] = compounds.get(k).getInchi().in2D;
            }

            final List<Future<KernelMatrix>> futures = new ArrayList<>();
            // Kernel matrices are constructed in parallel, with one thread per available
            // processor.
            final ExecutorService service = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
            for (int k=0; k < matrices.length; ++k) {
                // Copies k into a per-iteration local that the anonymous Callable can capture,
                // since the loop variable keeps changing.
                int K = k;
                futures.add(service.submit(new Callable<KernelMatrix>() {
                    @Override
                    public KernelMatrix call() throws Exception {
                        return new KernelMatrix(kernels[K].getName(),matrices[K],weights.get(kernels[K].getName()));
                    }
                }));
            }
            // Stops accepting new tasks; the submitted ones still run and are awaited through
            // their futures below.
            service.shutdown();
            for (int k=0; k < matrices.length; ++k) {
                try {
                    // Futures are read in submission order, so kernel slot k receives the matrix
                    // built from kernels[k]; an interrupt or a task failure aborts the build.
                    fingerid.getKernels()[k] = futures.get(k).get();
                } catch (InterruptedException | ExecutionException e) {
                    throw new RuntimeException(e);
                }
            }
            // Prints the predictor array length, the number of model files and the mask size,
            // which are expected to agree.
            System.out.println("Use " + fingerid.getPredictors().length + " == " + indizes.size() + " == " + version.size() + " fingerprints");
            int k = 0;
            for (int index : indizes.toArray()) {
                // Indices are ascending, so the k-th predictor goes with the k-th enabled mask
                // position; each model file is parsed together with its absolute index.
                fingerid.getPredictors()[k++] = Predictor.parseModelFile(config.modelFile(index), index);
            }
            return new Prediction(fingerid);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Collects the numeric names of all .model files into indizes (for example, 17.model and
     * 3.model yield [3, 17] after sorting) and returns a mask over the configured fingerprint
     * version with only those positions enabled. A .model file whose base name is not an integer
     * throws NumberFormatException.
     */
    private static MaskedFingerprintVersion getFingerprintVersion(Configuration config, TIntArrayList indizes) {
        for (File f : config.modelDir().listFiles()) {
            if (f.getName().endsWith(".model")) {
                int mnum = Integer.parseInt(f.getName().substring(0,f.getName().lastIndexOf('.')));
                indizes.add(mnum);
            }
        }
        indizes.sort();
        final MaskedFingerprintVersion.Builder b = MaskedFingerprintVersion.buildMaskFor(config.getFingerprintVersion());
        b.disableAll();
        for (int index : indizes.toArray()) {
            b.enable(index);
        }
        return b.toMask();
    }

    @Override
    public String getName() {
        return "testF";
    }

    @Override
    public String getDescription() {
        return "performance on independent dataset";
    }
}
