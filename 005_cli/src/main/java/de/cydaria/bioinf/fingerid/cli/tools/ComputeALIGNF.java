/*
 * Combines the kernel matrices named in the configuration into one weighted kernel matrix, either
 * with ALIGNF weights or with a uniform weighting scaled by each matrix's norm, and writes the
 * weights and the combined matrix to the configured output files. run is the entry point.
 * Depending on the configuration and on which output files already exist, it returns early,
 * computes ALIGNF weights (plain, five-fold, or with an extra test set read from directories given
 * as arguments), rebuilds the combined matrix from stored weights, or runs the uniform scheme.
 * Every computing path reached from run first calls readInParallel, which fills a kernel-indexed
 * array of matrices and a compound-indexed array of boolean fingerprints. So kernel index k names
 * the same kernel in the matrices, the bounds and the weight output.
 */
package de.cydaria.bioinf.fingerid.cli.tools;

import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.fp.BooleanFingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.CdkFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.Fingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.MaskedFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.ms.Ms2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FTree;
import de.cydaria.bioinf.ChemistryBase.ms.utils.SimpleSpectrum;
import de.cydaria.bioinf.babelms.MsExperimentParser;
import de.cydaria.bioinf.fingerid.ALIGNF;
import de.cydaria.bioinf.fingerid.ALIGNFTEST;
import de.cydaria.bioinf.fingerid.HighorderKernel;
import de.cydaria.bioinf.fingerid.Kernel;
import de.cydaria.bioinf.fingerid.KernelApplication;
import de.cydaria.bioinf.fingerid.KernelCentering;
import de.cydaria.bioinf.fingerid.KernelToNumpyConverter;
import de.cydaria.bioinf.fingerid.Kernels;
import de.cydaria.bioinf.fingerid.MatrixUtils;
import de.cydaria.bioinf.fingerid.NormalizationType;
import de.cydaria.bioinf.fingerid.cli.Cache;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.CliUtils;
import de.cydaria.bioinf.fingerid.cli.Compound;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;

import gnu.trove.list.array.TIntArrayList;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;

/**
 * Command-line tool named "alignf". It keeps no fields, so all state lives in the Configuration
 * and in the files it points to.
 */
public class ComputeALIGNF implements CliTool {

    /**
     * Linear search over the kernel array by exact name. It returns the index of the first match,
     * or -1 when no kernel has that name, so with duplicate names the later ones are never found.
     */
    private static int getKernel(String name, Kernel[] kernels) {
        for (int i = 0; i < kernels.length; ++i) {
            if (kernels[i].getName().equals(name)) return i;
        }
        return -1;
    }


    /**
     * Returns the element-wise square of a symmetric matrix. It reads only the diagonal and the
     * lower triangle and mirrors each product into both halves, so any asymmetry in the input is
     * lost. Example: [[1,2],[2,3]] becomes [[1,4],[4,9]].
     */
    private static double[][] quadratic(double[][] matrix) {
        final double[][] copy = new double[matrix.length][matrix.length];
        for (int i = 0; i < matrix.length; ++i) {
            copy[i][i] = matrix[i][i] * matrix[i][i];
            for (int j = 0; j < i; ++j) {
                copy[i][j] = copy[j][i] = matrix[i][j] * matrix[i][j];
            }
        }
        return copy;
    }

    /**
     * Element-wise product of two matrices, sized by the first one and, like the single-argument
     * form, built from the lower triangle and the diagonal and mirrored. Both inputs must be at
     * least as large as the first matrix's length. For example, [[1,2],[2,3]] and [[2,1],[1,2]]
     * give [[2,2],[2,6]].
     */
    private static double[][] quadratic(double[][] matrix, double[][] matrix2) {
        final double[][] copy = new double[matrix.length][matrix.length];
        for (int i = 0; i < matrix.length; ++i) {
            copy[i][i] = matrix[i][i] * matrix2[i][i];
            for (int j = 0; j < i; ++j) {
                copy[i][j] = copy[j][i] = matrix[i][j] * matrix2[i][j];
            }
        }
        return copy;
    }


    /**
     * Asks the tool set for the kernel files (which may run dependency tools through the
     * dependency reporter), then picks one of the combination paths below. An IOException from any
     * path is reported and rethrown unchecked, and a JSONException is printed and rethrown as a
     * RuntimeException.
     */
    @Override
    public void run(final ToolSet tools, final Configuration config, final Reporter reporter) {
        // first read kernels
        final List<File> kernels = tools.getKernels().require(
                config.getKernels(), tools, config, reporter.getDependencyReporter()
        );
        // we need to sort the kernels
        Collections.sort(kernels, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
            }
        });
        // now compute matrices
        try {
            // In ALIGNF mode, finding both ALIGNF.weights and ALIGNF.kernel in the mkl directory
            // means nothing is left to do. If the configured weight file is missing, the weights
            // are computed, and a false result from either method becomes an IOException so that
            // it reaches the reporter. If the weight file exists, only the combined matrix is
            // rebuilt from it.
            if (config.isALIGNF()) {
                if (new File(config.mklDir(), "ALIGNF.weights").exists() && new File(config.mklDir(), "ALIGNF.kernel").exists())
                    return;
                if (!config.alignfWeightFile().exists()) {
                    reporter.report(this, "start computing ALIGNF");
                    if (config.isAlignfCrossvalidation()) {
                        if (!alignfCrossval(config)) throw new IOException("ALIGNF did not complete");
                    } else {
                        if (!ALIGNF(config)) throw new IOException("ALIGNF did not complete");
                    }
                } else {

                    buildAlignfMatrix(config);
                }
            } else {
                // A stored UNIMKL.weights file supplies the starting weights through the
                // configuration's weight map. Otherwise an empty map makes runUNIMKL start each
                // kernel at 1/(number of kernels).
                if (new File(config.mklDir(), "UNIMKL.weights").exists()) {
                    // reuse old weight map
                    final Map<String, Double> wmap = config.getWeightMap();
                    runUNIMKL(tools, config, reporter, wmap);
                } else {
                    runUNIMKL(tools, config, reporter, new HashMap<String, Double>());
                }
            }
        } catch (IOException e) {
            // An IOException is reported and handed on (the calling tool or Main ends), while a
            // JSONException is printed and handed on.
            reporter.error(this, e);
            throw new java.io.UncheckedIOException(e);
        } catch (JSONException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Rebuilds the combined matrix from weights that were already stored. Each kernel matrix is
     * preprocessed in place according to the global normalization setting and then added, scaled
     * by its stored weight, into an N x N sum, which is written to the MKL file. The fingerprints
     * are read alongside but do not enter the sum.
     */
    private void buildAlignfMatrix(Configuration config) {
        try {
           final List<Compound> compounds = config.getCompounds();
           final Map<String, Double> map = config.getWeightMap();
           final Kernel[] kernelEntries = config.getKernels();
           final double[][][] kernels = new double[kernelEntries.length][][];

           final boolean[][] fingerprints = new boolean[compounds.size()][];
           readInParallel(config, kernelEntries, compounds, kernels, fingerprints);

           double[][] combined = new double[compounds.size()][compounds.size()];

           for (int k=0; k < kernelEntries.length; ++k) {
               final double[][] kernel = kernels[k];

               // The order of normalizing and centering follows the globally enabled type, and the
               // printed line names the chosen sequence. A type not listed here leaves the matrix
               // untouched before weighting.
               switch (NormalizationType.ENABLED_NORMALIZATION_TYPE) {

                   case CENTER_NORMALIZE:
                       System.out.println("CENTERING -> NORMALIZING");
                       new KernelCentering(kernel, true).applyToTrainMatrix(kernel);
                       break;
                   case NORMALIZE_CENTER_NORMALIZE:
                       System.out.println("NORMALIZING -> CENTERING -> NORMALIZING");
                       MatrixUtils.normalize(kernel);
                       new KernelCentering(kernel, true).applyToTrainMatrix(kernel);
                       break;
                   case NORMALIZE_CENTER:
                       System.out.println("NORMALIZING -> CENTERING");
                       MatrixUtils.normalize(kernel);
                       new KernelCentering(kernel, false).applyToTrainMatrix(kernel);
                       break;
                   case CENTER_NORMALIZE_CENTER:
                       System.out.println("CENTERING -> NORMALIZING -> CENTERING");
                       new KernelCentering(kernel, true).applyToTrainMatrix(kernel);
                       new KernelCentering(kernel, false).applyToTrainMatrix(kernel);
                       break;
               }

               // Every kernel name must be present in the weight map. A missing entry makes the
               // unboxing of null throw a NullPointerException before anything is written.
               final double weight = map.get(kernelEntries[k].getName());
               for (int i=0; i < combined.length; ++i) {
                   for (int j=0; j < combined.length; ++j) {
                       combined[i][j] += kernel[i][j] * weight;
                   }
               }
           }

           new KernelToNumpyConverter().writeToFile(config.getMKL(), combined);


        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /**
     * Computes ALIGNF weights over all compounds at once and, unless --no-write is given, writes
     * the weight file and the combined matrix. It returns false only when an IOException occurs,
     * which run then turns into a failure. An argument naming an existing file hands the whole job
     * to alignfCrossvalIndep instead.
     */
    private boolean ALIGNF(Configuration config) {
        final int matrixType;
        double upperbound = Double.POSITIVE_INFINITY;
        try {
            final boolean noMasking = config.hasArg("--no-mask");
            final String onlyWith = config.getArg("--only-with");
            final String without = config.getArg("--without");
            final boolean dontWrite = config.hasArg("--no-write");
            if (dontWrite) System.out.println("Do not write results into mkl directory");

            // --no-mask uses a mask with every bit of the fingerprint version enabled in place of
            // the configured mask. --without removes the bits of one named fingerprint type from
            // that mask, and --only-with keeps only that type's bits. The type name is upper-cased
            // and looked up in the enum, so an unknown name throws IllegalArgumentException.
            // --without is checked first and wins if both are given.
            final MaskedFingerprintVersion underlyingMask = noMasking ? MaskedFingerprintVersion.buildMaskFor(config.getFingerprintVersion()).enableAll().toMask() : config.getMaskedFingerprintVersion();

            final MaskedFingerprintVersion mask;
            // perform masking:
            if (without != null) mask = underlyingMask.getIntersection(
                    CdkFingerprintVersion.withECFP()
                            .getMaskFor(new CdkFingerprintVersion.USED_FINGERPRINTS[]{CdkFingerprintVersion.USED_FINGERPRINTS.valueOf(without.toUpperCase())})
                            .invert());
            else if (onlyWith != null) mask = underlyingMask.getIntersection(
                    CdkFingerprintVersion.withECFP().getMaskFor(new CdkFingerprintVersion.USED_FINGERPRINTS[]{CdkFingerprintVersion.USED_FINGERPRINTS.valueOf(onlyWith.toUpperCase())}));
            else mask = underlyingMask;

            final CdkFingerprintVersion version = config.getFingerprintVersion(); // write all features, we will mask them later

            config.getMaskedFingerprintVersion();
            HashMap<String,Double> upperbounds = new HashMap<>();
            HashMap<String,Double> lowerbounds = new HashMap<>();
            int matrixType_ = 0;
            // Argument forms: "name:x" sets an upper bound for kernel name, "name:lo-hi" sets both
            // bounds (for example "ppk:0.1-0.5" gives lower 0.1 and upper 0.5), and an argument
            // starting with a digit sets the upper bound for all kernels. The first argument that
            // is an existing path returns at once from alignfCrossvalIndep, so later arguments are
            // not read here.
            for (String arg : config.getArgs()) {
                if (arg.contains(":")) {
                    final String[] parts = arg.split(":",2);
                    if (parts[1].contains("-")) {
                        final String[] range  = parts[1].split("-");
                        lowerbounds.put(parts[0],Double.parseDouble(range[0]));
                        upperbounds.put(parts[0],Double.parseDouble(range[1]));
                    } else {
                        upperbounds.put(parts[0], Double.parseDouble(parts[1]));
                    }
                } else if (Character.isDigit(arg.charAt(0))) {
                    upperbound = Double.parseDouble(arg);
                } else if (new File(arg).exists()) {
                    return alignfCrossvalIndep(config);
                }
            }
            matrixType=matrixType_;
            System.out.println("MatrixUtils type: " + matrixType);
            Kernel[] kernels = config.getKernels();
            System.out.println("READ MATRICES AND FINGERPRINTS");
            final List<Compound> compounds = config.getCompounds();
            final double[][][] matrices = new double[kernels.length][][];
            final boolean[][] fingerprints = new boolean[compounds.size()][];
            readInParallel(config, kernels, compounds, matrices, fingerprints);
            System.out.println("READ DONE");
            final Fingerprint[] fps =new Fingerprint[compounds.size()];
            // Each fingerprint array is wrapped with the full fingerprint version, so its length
            // must match that version, and then reduced by the chosen mask before it is handed to
            // ALIGNF.
            for (int k=0; k < fingerprints.length; ++k) {
                final BooleanFingerprint bfp = new BooleanFingerprint(version, fingerprints[k]);
                fps[k] = mask.mask(bfp).asArray();
            }

            // Every kernel matrix must be exactly N x N with N the compound count. Otherwise the
            // run stops with a RuntimeException that names the offending kernel index and sizes.
            final int N = compounds.size();
            for (int i = 0; i < matrices.length; ++i) {
                if (matrices[i].length != N) throw new RuntimeException(i + "th (" + kernels[i].getName() +")" +" MatrixUtils size differs: " + matrices[i].length + " vs. " + N);
                for (int j=0; j < matrices[i].length; ++j) {
                    if (matrices[i][j].length != N) throw new RuntimeException(i + "th (" + kernels[i].getName() +" MatrixUtils row size differs: " + matrices[i][j].length + " vs. " + N);
                }
            }
            System.out.println("COMPUTE ALIGNF");
            System.out.println("Kernels:");
            for (int k=0; k < kernels.length; ++k) {
                System.out.print(" " + kernels[k].getName());
            }
            final ALIGNF alignf = new ALIGNF(matrices, fps);
            alignf.setMatrixType(matrixType);
            System.out.println("");
            System.out.println("Lowerbounds: " +  Arrays.toString(alignf.getLowerbounds()));
            System.out.println("Upperbounds: " +  Arrays.toString(alignf.getUpperbounds()));
            System.out.println("");

            // The global upper bound is applied first and the per-kernel bounds afterwards, so a
            // per-kernel value overrides the global one for that kernel. Names that match no
            // kernel are silently skipped.
            if (!Double.isInfinite(upperbound)) {
                System.out.println("Set upperbound of all kernels to " + upperbound);
                alignf.setUpperbound(upperbound);
            }
            for (Map.Entry<String, Double> entry : upperbounds.entrySet()) {
                for (int k=0; k < matrices.length; ++k) {
                    if (kernels[k].getName().equals(entry.getKey())) {
                        System.out.println("Set upperbound of " + entry.getKey() + " to " + entry.getValue());
                        alignf.setUpperbound(k, entry.getValue());
                        break;
                    }
                }
            }
            for (Map.Entry<String, Double> entry : lowerbounds.entrySet()) {
                for (int k=0; k < matrices.length; ++k) {
                    if (kernels[k].getName().equals(entry.getKey())) {
                        System.out.println("Set lowerbound of " + entry.getKey() + " to " + entry.getValue());
                        alignf.setLowerbound(k, entry.getValue());
                        break;
                    }
                }
            }
            for (int i=0; i < kernels.length; ++i) {
                System.out.println(i + ": " +kernels[i].getName());
            }
            alignf.run();
            System.out.println("ALIGNF DONE");
            final double[][] matrix = alignf.getALIGNFMatrix();
            final double[] weights = alignf.getWeights();
            for (int i = 0; i < kernels.length; ++i){
                System.out.println(kernels[i].getName() + ": " + weights[i]);
            }
            System.out.flush();

            // The weight file lists one line per kernel, in kernel order, as name, a tab, and the
            // weight. The combined matrix returned by ALIGNF goes to the MKL file.
            if (!dontWrite) {
                try (final BufferedWriter fw = Files.newBufferedWriter(config.alignfWeightFile().toPath(), config.getCharset())) {
                    for (int i = 0; i < kernels.length; ++i){
                        fw.write(kernels[i].getName());
                        fw.write('\t');
                        fw.write(String.valueOf(weights[i]));
                        fw.newLine();
                    }
                }
                new KernelToNumpyConverter().writeToFile(config.getMKL(), matrix);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }


    /**
     * Five-fold variant. In each fold it runs ALIGNF on a subset of compounds, then averages the
     * five weight vectors and applies them to the full, centered matrices. Here an argument
     * starting with a digit sets the matrix type passed to ALIGNF instead of an upper bound, and
     * "name:x" only sets upper bounds. An existing path as an argument again diverts to
     * alignfCrossvalIndep.
     */
    private boolean alignfCrossval(Configuration config) {
        final int matrixType;
        try {
            HashMap<String,Double> upperbounds = new HashMap<>();
            int matrixType_ = 0;
            for (String arg : config.getArgs()) {
                if (arg.contains(":")) {
                    final String[] parts = arg.split(":",2);
                    upperbounds.put(parts[0], Double.parseDouble(parts[1]));
                } else if (Character.isDigit(arg.charAt(0))) {
                    matrixType_ = Integer.parseInt(arg);
                } else if (new File(arg).exists()) {
                    return alignfCrossvalIndep(config);
                }
            }
            matrixType=matrixType_;

            System.out.println("MatrixUtils type: " + matrixType);

            Kernel[] kernels = config.getKernels();
            System.out.println("READ MATRICES AND FINGERPRINTS");
            final List<Compound> compounds = config.getCompounds();
            final Compound[] cmps = compounds.toArray(new Compound[compounds.size()]);
            final double[][][] matrices = new double[kernels.length][][];
            final boolean[][] fingerprints = new boolean[compounds.size()][];
            readInParallel(config, kernels, compounds, matrices, fingerprints);
            System.out.println("READ DONE");
            final Fingerprint[] fps =new Fingerprint[compounds.size()];
            final MaskedFingerprintVersion fmp = config.getMaskedFingerprintVersion();
            // The boolean arrays are wrapped with the masked version itself and then passed
            // through the mask, so each array must already have the masked length.
            for (int k=0; k < fingerprints.length; ++k) fps[k] = fmp.mask(new BooleanFingerprint(fmp.getMaskedFingerprintVersion(), fingerprints[k]));

            final int N = compounds.size();
            for (int i = 0; i < matrices.length; ++i) {
                if (matrices[i].length != N) throw new RuntimeException(i + "th (" + compounds.get(i).getName() +")" +" MatrixUtils size differs: " + matrices[i].length + " vs. " + N);
                for (int j=0; j < matrices[i].length; ++j) {
                    if (matrices[i][j].length != N) throw new RuntimeException(i + "th (" + compounds.get(i).getName() +" MatrixUtils row size differs: " + matrices[i][j].length + " vs. " + N);
                }
            }

            System.out.println("COMPUTE ALIGNF");
            final double[] mergedWeights = new double[matrices.length];
            // The fold count is fixed at 5, both here and in the division below. For every fold,
            // each kernel matrix is cut down to the selected rows and columns and the fingerprints
            // to the same indices, so ALIGNF sees a consistent sub-problem.
            for (int k=0; k < 5; ++k) {
                System.out.println("Fold " + k);
                // Fold k takes indices k, k+5, k+10 and so on. With 12 compounds, fold 2 uses
                // indices 2 and 7. With duplicate removal, only the first compound of each 2D
                // InChI key among those indices is kept.
                final int[] selectedIndizes = config.isRemovingDuplicatesFromAlignf() ? selectNoDuplicates(k, 5, cmps) : select(k,5,cmps);
                final double[][][] matricesC = new double[matrices.length][][];
                for (int i=0; i < matrices.length; ++i) matricesC[i] = MatrixUtils.selectGrid(matrices[i], selectedIndizes);
                final Fingerprint[] selectedFps = new Fingerprint[selectedIndizes.length];
                for (int i=0; i < selectedFps.length; ++i)  selectedFps[i] =  fps[selectedIndizes[i]];
                final ALIGNF alignf = new ALIGNF(matricesC, selectedFps);
                alignf.setMatrixType(matrixType);
                for (int x = 0; x<kernels.length; ++x) {
                    if (upperbounds.containsKey(kernels[x].getName())) {
                        alignf.setUpperbound(x, upperbounds.get(kernels[x].getName()));
                    }
                }

                alignf.run();
                final double[] ws = alignf.getWeights();
                for (int w=0; w < ws.length; ++w) {
                    System.out.println(kernels[w].getName() + ": " + ws[w]);
                    mergedWeights[w] += ws[w];
                }
            }
            // The weights are averaged by dividing the summed fold weights by 5. Each full kernel
            // matrix is then centered in place, which changes the contents of the matrices array,
            // before being added into the merged N x N matrix with its averaged weight.
            for (int k=0; k < mergedWeights.length; ++k) mergedWeights[k] /= 5d;
            final double[][] mergedMatrix = new double[N][N];
            for (int k=0; k < mergedWeights.length; ++k) {
                final double[][] kernelMatrix = matrices[k];
                new KernelCentering(kernelMatrix, true).applyToTrainMatrix(kernelMatrix);
                for (int i=0; i < mergedMatrix.length; ++i) {
                    for (int j=0; j < mergedMatrix[0].length; ++j) {
                        mergedMatrix[i][j] += kernelMatrix[i][j] * mergedWeights[k];
                    }
                }
            }

            try (final BufferedWriter fw = Files.newBufferedWriter(config.alignfWeightFile().toPath(), config.getCharset())) {
                for (int i = 0; i < kernels.length; ++i){
                    fw.write(kernels[i].getName());
                    fw.write('\t');
                    fw.write(String.valueOf(mergedWeights[i]));
                    fw.newLine();
                }
            }
            new KernelToNumpyConverter().writeToFile(config.getMKL(), mergedMatrix);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * ALIGNF with extra test compounds. Training matrices and fingerprints come from the
     * configuration, and test compounds come from each argument that is an existing directory.
     * Test kernels and per-compound norms are computed against the training data, appended, and
     * passed to ALIGNFTEST. Only the weight file is written here, not a combined matrix.
     */
    private boolean alignfCrossvalIndep(Configuration config) {
        try {
            System.out.println("ALIGNF INDEPENDENT, CHECK NaN");

            HashMap<String,Double> upperbounds = new HashMap<>();
            int matrixType_ = 0;
            for (String arg : config.getArgs()) {
                if (arg.contains(":")) {
                    final String[] parts = arg.split(":",2);
                    upperbounds.put(parts[0], Double.parseDouble(parts[1]));
                } else if (Character.isDigit(arg.charAt(0))) {
                    matrixType_ = Integer.parseInt(arg);
                }
            }
            final int matrixType = matrixType_;
            System.out.println("MatrixUtils type: " + matrixType);

            Kernel[] kernels = config.getKernels();
            System.out.println("READ MATRICES AND FINGERPRINTS");
            final List<Compound> compounds = config.getCompounds();
            Compound[] cmps = compounds.toArray(new Compound[compounds.size()]);
            final double[][][] matrices = new double[kernels.length][][];
            final boolean[][] fingerprints = new boolean[compounds.size()][];
            readInParallel(config, kernels, compounds, matrices, fingerprints);
            System.out.println("READ DONE");
            Fingerprint[] fps =new Fingerprint[compounds.size()];
            final MaskedFingerprintVersion fmp = config.getMaskedFingerprintVersion();
            for (int k=0; k < fingerprints.length; ++k) fps[k] = fmp.mask(new BooleanFingerprint(fmp.getMaskedFingerprintVersion(), fingerprints[k]));

            final List<Compound> newCompounds = new ArrayList<>();
            MsExperimentParser parser = new MsExperimentParser();
            // first find compounds, do not read them all into main memory
            for (String arg : config.getArgs()) {
                // Each data directory must contain a "spectra" subdirectory. For every spectrum
                // file, the first parsed experiment supplies the InChI, and the tree and
                // fingerprint are expected under "trees/<name>.json" and "fingerprints/<name>.fpt"
                // in the same directory.
                if (new File(arg).exists()) {
                    final File[] files = new File(new File(arg),"spectra").listFiles();
                    for (File f : files) {
                        Ms2Experiment exp = parser.getParser(f).parseFromFile(f).get(0);
                        Compound c = new Compound(
                                CliUtils.removeExtName(f),
                                exp.getAnnotation(InChI.class),
                                new File(arg,"trees/" + CliUtils.ensureExtName(f.getName(), ".json")),
                                f,
                                new File(arg,"fingerprints/" + CliUtils.ensureExtName(f.getName(), ".fpt"))
                        );
                        newCompounds.add(c);
                    }
                }
            }

            // norms[k][i] holds the norm of kernel k for test compound i, as returned by
            // computeNorms. These values are passed to ALIGNFTEST together with the extended
            // matrices.
            final double[][] norms = new double[kernels.length][newCompounds.size()];
            {
                // test data
                final SimpleSpectrum[] testSpectra = new SimpleSpectrum[newCompounds.size()];
                final double[] testPrecursors = new double[newCompounds.size()];
                final FTree[] testTrees = new FTree[newCompounds.size()];

                final Kernels kernelComputing = new Kernels(12);

                // read spectra useful for train
                final SimpleSpectrum[] trainSpectra = new SimpleSpectrum[compounds.size()];
                final double[] trainPrecursors = new double[compounds.size()];
                final FTree[] trainTrees = new FTree[compounds.size()];
                // The spectra, trees and precursor masses of the training compounds are gathered
                // in compound order, so index k lines up with row k of every training matrix.
                for (int k = 0; k < compounds.size(); ++k) {
                    trainSpectra[k] = config.getSpectrum(compounds.get(k));
                    trainTrees[k] = config.getCompoundTree(compounds.get(k));
                    trainPrecursors[k] = config.getPrecursorMass(compounds.get(k));
                }
                // read test data
                for (int k=0; k < newCompounds.size(); ++k) {
                    testSpectra[k] = config.getSpectrum(newCompounds.get(k));
                    testTrees[k] = config.getCompoundTree(newCompounds.get(k));
                    testPrecursors[k] = config.getPrecursorMass(newCompounds.get(k));
                }
                // start computing kernels
                final Kernels.PreprocessedData preprocessedData = kernelComputing.preprocessTrainKernels(trainSpectra, trainPrecursors, trainTrees, Arrays.asList(kernels));

                final double[][][] testKernels = new double[kernels.length][][];
                // The callback receives one test matrix per kernel type and stores it in the slot
                // of the kernel with the same name. A kernel type whose name matches no configured
                // kernel is dropped, and a kernel that is never reported leaves its slot null.
                kernelComputing.computeTestKernel(preprocessedData, testTrees, testSpectra, testPrecursors, new KernelApplication() {
                    @Override
                    public void run(Kernel kernelType, double[][] kernel) {
                        for (int k=0; k < kernels.length; ++k) {
                            if (kernels[k].getName().equals(kernelType.getName())) {
                                testKernels[k] = kernel;
                                break;
                            }
                        }
                    }
                });

                for (int k=0; k < newCompounds.size(); ++k) {
                    final Map<String,Double> nn = kernelComputing.computeNorms(preprocessedData, testTrees[k], testSpectra[k], testPrecursors[k]);
                    for (int kernel=0; kernel<kernels.length; ++kernel) {
                        norms[kernel][k] = nn.get(kernels[kernel].getName());
                        // NaN and infinite norms are only reported on standard error. The value is
                        // still stored and reaches ALIGNFTEST.
                        if (Double.isNaN(norms[kernel][k])) System.err.println("!!!!! NaN in kernel " + kernels[kernel].getName());
                        if (Double.isInfinite(norms[kernel][k])) System.err.println("!!!!! Inf in kernel " + kernels[kernel].getName());
                    }
                }

                // Each training matrix grows by one row per test compound. Row L+i becomes the
                // test kernel row of test compound i, so with L training compounds and n test
                // compounds the matrix has L+n rows. The number of columns in the added rows is
                // whatever computeTestKernel produced.
                for (int kernel=0; kernel < kernels.length; ++kernel) {
                    final int L = matrices[kernel].length;
                    matrices[kernel] = Arrays.copyOf(matrices[kernel], matrices[kernel].length + newCompounds.size());
                    System.out.println("debug: " + matrices[kernel].length + " and " + testKernels[kernel].length );
                    for (int i=0; i < newCompounds.size(); ++i) {
                        matrices[kernel][i+L] = testKernels[kernel][i];
                    }
                }

                // Test fingerprints are appended after the training ones in the same order as the
                // added matrix rows. They are read through getFingerprint and masked, unlike the
                // training arrays, which are wrapped first.
                final int L = fps.length;
                fps = Arrays.copyOf(fps, fps.length + newCompounds.size());
                for (int i=0; i < newCompounds.size(); ++i) {
                    fps[i+L] = fmp.mask(config.getFingerprint(newCompounds.get(i)));
                }

            }

            // The test compounds are appended to the list obtained from the configuration, after
            // the training ones, matching the row order of the extended matrices.
            compounds.addAll(newCompounds);
            cmps = compounds.toArray(new Compound[compounds.size()]);


            System.out.println("Matrix: " + matrices[0].length + " x " + matrices[0][0].length);
            // Only per-kernel upper bounds are applied to ALIGNFTEST. Bounds for names not among
            // the kernels are ignored.
            final ALIGNFTEST alignf = new ALIGNFTEST(matrices, fps, norms);
            for (int k=0; k<kernels.length; ++k) {
                if (upperbounds.get(kernels[k].getName())!=null) {
                    System.out.println("Upperbound: " + kernels[k].getName() + " = " + upperbounds.get(kernels[k].getName()));
                    alignf.setUpperbound(k, upperbounds.get(kernels[k].getName()));
                }
            }
            alignf.run();
            double[] mergedWeights = alignf.getWeights();
            try (final BufferedWriter fw = Files.newBufferedWriter(config.alignfWeightFile().toPath(), config.getCharset())) {
                for (int i = 0; i < kernels.length; ++i){
                    fw.write(kernels[i].getName());
                    fw.write('\t');
                    fw.write(String.valueOf(mergedWeights[i]));
                    fw.newLine();
                    System.out.println(kernels[i].getName() + ": " + mergedWeights[i]);
                }
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns offset, offset+stepsize, and so on while below the array length. An offset at or
     * beyond the length gives an empty array. Only the array length is read, not the compounds.
     */
    private int[] select(int offset, int stepsize, Compound[] compounds) {
        TIntArrayList indizes = new TIntArrayList();
        for (; offset < compounds.length; offset += stepsize) indizes.add(offset);
        return indizes.toArray();
    }
    /**
     * Same stepping as select, but an index is skipped when an earlier selected compound has the
     * same 2D InChI key. Every visited compound must therefore have an InChI, or the key lookup
     * fails.
     */
    private int[] selectNoDuplicates(int offset, int stepsize, Compound[] compounds) {
        final HashSet<String> keys = new HashSet<>();
        final TIntArrayList indizes = new TIntArrayList();
        for (; offset < compounds.length; offset += stepsize) {
            String key = compounds[offset].getInchi().key2D();
            if (!keys.contains(key)) {
                keys.add(key);
                indizes.add(offset);
            }
        }
        return indizes.toArray();
    }

    /**
     * Loads all kernel matrices and fingerprint arrays on a thread pool sized to the processor
     * count. Results are stored at the index of their kernel or compound. Plain kernels are read
     * from the configuration by name, while high-order kernels are derived from an already loaded
     * underlying matrix. Any task failure shuts the pool down at once and surfaces as a
     * RuntimeException.
     */
    public static void readInParallel(final Configuration config, final Kernel[] kernels, final List<Compound> compounds, final double[][][] matrices, final boolean[][] fingerprints) throws IOException {
        final ExecutorService service = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        final Future<double[][]>[] futures = new Future[kernels.length];
        final Future<boolean[]>[] fingerprintFutures = new Future[fingerprints.length];
        final TIntArrayList callableIndizes = new TIntArrayList();
        // filled concurrently by the reading tasks
        final Map<String, double[][]> kernelsByNames = Collections.synchronizedMap(new HashMap<String, double[][]>());
        final ArrayList<Callable<double[][]>> callables = new ArrayList<>();
        for (int i = 0; i < kernels.length; ++i) {
            final int I = i;
            // High-order kernels are not submitted yet. They depend on the underlying matrix being
            // present in kernelsByNames, which is only certain after every plain future has been
            // collected below.
            if (kernels[I] instanceof HighorderKernel) {
                callableIndizes.add(I);
                callables.add(new Callable<double[][]>() {
                    @Override
                    public double[][] call() throws Exception {
                        final HighorderKernel hi = (HighorderKernel) kernels[I];
                        // The diagonal of the underlying matrix serves as the norm vector. Each
                        // output row k is produced by computeRow from all norms, norm[k], and row
                        // k of the underlying matrix over columns 0 to M.length.
                        final double[][] M = kernelsByNames.get(hi.underlyingKernel().getName());
                        final double[] norm = new double[M.length];
                        for (int k=0; k < norm.length; ++k) {
                            norm[k] = M[k][k];
                        }
                        final double[][] N = new double[M.length][M[0].length];
                        for (int k=0; k < M.length; ++k) {
                            hi.computeRow(norm, norm[k], M[k], 0, M.length, N[k]);
                        }
                        return N;
                    }
                });
            } else {
                futures[i] = service.submit(new Callable<double[][]>() {
                    @Override
                    public double[][] call() throws Exception {
                        final double[][] M = config.getKernelMatrix(kernels[I].getName());
                        kernelsByNames.put(kernels[I].getName(), M);
                        return M;
                    }
                });
            }
        }
        for (int i = 0; i < fingerprintFutures.length; ++i) {
            final Compound c = compounds.get(i);
            fingerprintFutures[i] = service.submit(new Callable<boolean[]>() {
                @Override
                public boolean[] call() throws Exception {
                    return config.getFingerprintArray(c);
                }
            });
        }

        // Collecting every plain future here is what guarantees that kernelsByNames is complete
        // before the deferred high-order tasks start.
        for (int i = 0; i < kernels.length; ++i) {
            try {
                if (futures[i]!=null) matrices[i] = futures[i].get();
            } catch (InterruptedException | ExecutionException e) {
                service.shutdownNow();
                throw new RuntimeException(e);
            }
        }
        for (int i = 0; i < fingerprints.length; ++i) {
            try {
                fingerprints[i] = fingerprintFutures[i].get();
            } catch (InterruptedException | ExecutionException e) {
                service.shutdownNow();
                throw new RuntimeException(e);
            }
        }
        // The high-order tasks run only now. callableIndizes maps the i-th deferred task back to
        // its kernel slot in matrices.
        final Future<double[][]>[] highOrderFutures = new Future[callableIndizes.size()];
        for (int i = 0; i < callables.size(); ++i) {
            highOrderFutures[i] = service.submit(callables.get(i));
        }
        for (int i = 0; i < callables.size(); ++i) {
            try {
                matrices[callableIndizes.get(i)] = highOrderFutures[i].get();
            } catch (InterruptedException | ExecutionException e) {
                service.shutdownNow();
                throw new RuntimeException(e);
            }
        }

        service.shutdown();
    }

    /**
     * Uniform combination. Each kernel is centered, its weight (the stored weight, or 1/K for K
     * kernels) is divided by the matrix norm from std, and the weights are rescaled to sum to 1
     * before the weighted sum is formed. The combined matrix and the weights are written to
     * UNIMKL.kernel and UNIMKL.weights in the mkl directory.
     */
    public void runUNIMKL(ToolSet tools, final Configuration config, Reporter reporter, Map<String, Double> wmap) throws IOException {
        final Kernel[] kernels = config.getKernels();
        final List<Compound> compounds = config.getCompounds();
        final double[][][] matrices = new double[kernels.length][][];
        boolean[][] fingerprints = new boolean[compounds.size()][];

        readInParallel(config, kernels, compounds, matrices, fingerprints);
        fingerprints = null;
        // center the matrices
        {
            // Centering runs in parallel, one task per kernel, each working on its own matrix in
            // place. The weights are only computed after the pool has terminated, because they
            // depend on the centered values.
            final ExecutorService service = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
            for (int k=0; k < kernels.length; ++k) {
                final int K = k;
                service.submit(new Runnable() {
                    @Override
                    public void run() {
                        final double[][] matrix = matrices[K];
                        centerMatrix(matrix);
                    }
                });
            }
            service.shutdown();
            try {
                service.awaitTermination(10, TimeUnit.DAYS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        final double[][] uni = new double[compounds.size()][compounds.size()];
        final HashMap<String, Double> newWeightMap = new HashMap<>();
        double weightsum = 0;
        // Example with two kernels, no stored weights, and norms 2 and 4: the raw weights are
        // 0.5/2 = 0.25 and 0.5/4 = 0.125, which sum to 0.375. A zero norm would make a weight
        // infinite.
        for (int k=0; k < kernels.length; ++k) {
            final double[][] matrix = matrices[k];
            final double dev = std(matrix);
            Double weight = wmap.get(kernels[k].getName());
            if (weight==null) weight = 1d/kernels.length;
            weight /= dev;
            newWeightMap.put(kernels[k].getName(), weight);
            System.out.println("for " + kernels[k].getName() + " use " + weight);
            weightsum += weight;
        }
        System.out.println("renormalize weights");
        // Dividing by the sum turns the example weights into 0.667 and 0.333, and each centered
        // matrix is added into uni with its final weight.
        for (int k=0; k < kernels.length; ++k) {
            final double[][] matrix = matrices[k];
            double weight = newWeightMap.get(kernels[k].getName());
            weight /= weightsum;
            newWeightMap.put(kernels[k].getName(), weight);
            System.out.println("for " + kernels[k].getName() + " use " + weight);
            addMatrix(uni, matrix, weight);
        }

        new KernelToNumpyConverter().writeToFile(new File(config.mklDir(), "UNIMKL.kernel"), uni);
        // The weights are written in HashMap iteration order, one name, tab and weight per line,
        // not in kernel order.
        try (final BufferedWriter bw = Files.newBufferedWriter(new File(config.mklDir(), "UNIMKL.weights").toPath(), config.getCharset())) {
            for (Map.Entry<String, Double> entry : newWeightMap.entrySet()) {
                bw.write(entry.getKey());
                bw.write('\t');
                bw.write(String.valueOf(entry.getValue()));
                bw.newLine();
            }
        }

    }

    /**
     * Returns the square root of the sum of all squared entries (the Frobenius norm), not a
     * standard deviation. The inner loop uses the row count as the column bound, so the matrix is
     * treated as square.
     */
    private double std(double[][] matrix) {
        double sum = 0;
        for (int i=0; i < matrix.length; ++i) {
            for (int j=0; j < matrix.length; ++j) {
                sum += matrix[i][j] * matrix[i][j];
            }
        }
        return Math.sqrt(sum);
    }

    /**
     * Adds b scaled by weight into a in place, row by row. b must have at least as many rows and
     * columns as a.
     */
    private void addMatrix(double[][] a, double[][] b, double weight) {
        for (int i=0; i < a.length; ++i) {
            final double[] ar = a[i];
            final double[] br = b[i];
            for (int j=0; j < ar.length; ++j) {
                ar[j] += br[j]*weight;
            }
        }
    }

    /**
     * Centers the kernel matrix in place, using statistics computed from the matrix itself.
     */
    private void centerMatrix(final double[][] kernel) {
        final KernelCentering center = new KernelCentering(kernel, false);
        center.applyToKernelMatrix(kernel, null);
    }

    /**
     * Older route that delegates ALIGNF to an external Python script started in the root
     * directory, with its error output merged into standard output. The script's output is copied
     * to standard output, and the method waits for the process to end.
     */
    @Deprecated
    public void runALIGNF(ToolSet tools, Configuration config, Reporter reporter, Cache cache) throws IOException {
        Runtime.getRuntime();
        final Process proc = new ProcessBuilder(config.getPathToPythonInterpreter(), "scripts/alignf.py"
        ).directory(config.getRootDirectory()).redirectErrorStream(true).start();

        // Each compound's fingerprint goes to the script's input as one line of space-separated 1
        // and -1 values. Closing the writer at the end of the block ends the script's input, so it
        // can tell when all compounds have arrived.
        try (final OutputStreamWriter writer = new OutputStreamWriter(proc.getOutputStream())) {
            for (Compound c : config.getCompounds()) {
                final boolean[] fingerprint = config.getFingerprintArray(c);
                writer.write(fingerprint[0] ? "1" : "-1");
                    for (int k=1; k < fingerprint.length; ++k) {
                        writer.write(" ");
                        writer.write(fingerprint[k] ? "1" : "-1");
                    }
                writer.write('\n');
            }
        }


        byte[] buf = new byte[1024];
        // The script's output is copied in chunks of up to 1024 bytes until read returns no more
        // data, and only then does waitFor block until the process exits.
        try (final InputStream returns = proc.getInputStream()) {
            int c;
            while ((c = returns.read(buf)) > 0) {
                System.out.write(buf, 0, c);
            }
        }
        try {
            proc.waitFor();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getName() {
        return "alignf";
    }

    @Override
    public String getDescription() {
        return "combines kernels via ALIGNF";
    }

    /**
     * Running as a dependency of another tool performs a full run, with the dependency reporter
     * standing in for the main reporter.
     */
    public void require(ToolSet tools, Configuration config, Reporter dependencyReporter) {
        run(tools, config, dependencyReporter);
    }



}
