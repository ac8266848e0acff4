/*
 * Turns a spectrum, its fragmentation tree and its precursor mass into per-position fingerprint
 * predictions, using a trained model held as a TrainedCSIFingerId. Construction resolves the
 * model's kernels by name and preprocesses the training data, either computing all of it or
 * reading part of it from a kernel cache file. Each query then runs as a chain: raw kernel rows
 * against all training compounds, a high-order transform plus normalization and centering of each
 * row, and a weighted sum into one multiple-kernel row. Finally, one Predictor per fingerprint
 * position gives a decision value or a Platt probability. All per-kernel arrays are aligned by
 * position with the model's kernel list.
 */
package de.cydaria.bioinf.fingerid;

import com.google.common.collect.Iterables;

import de.cydaria.bioinf.ChemistryBase.fp.ProbabilityFingerprint;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FTree;
import de.cydaria.bioinf.ChemistryBase.ms.utils.SimpleSpectrum;
import de.cydaria.bioinf.jjobs.BasicJJob;
import de.cydaria.bioinf.jjobs.JJob;

import gnu.trove.list.array.TIntArrayList;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds no per-query state: each predict call recomputes kernel rows from the stored preprocessed
 * training data.
 */
public class Prediction {

    private final TrainedCSIFingerId fingerid;
    private final Kernels kernels;
    private final Kernels.PreprocessedData preprocessedData;
    /**
     * For each model kernel, the name whose row and norm are looked up in the Kernels results. For
     * a high-order kernel the constructor replaces it with the underlying kernel's name, since
     * that kernel's base row is what gets transformed.
     */
    private String[] kernelNameRefs;
    /**
     * For each high-order kernel, in model order, the position of its underlying kernel in
     * fingerid.getKernels(). A running counter in computeCenteredNormalizedKernelValues consumes
     * these positions.
     */
    private int[] highOrderKernelindizes;
    /**
     * Kernel implementations resolved from the model's kernel names, parallel to
     * fingerid.getKernels().
     */
    private Kernel[] kernelTypes;

    public Prediction(TrainedCSIFingerId fingerid) {
        this.fingerid = fingerid;
        // One Kernels computation sized by the number of available processors; shutdown() forwards
        // to it.
        this.kernels = new Kernels(Runtime.getRuntime().availableProcessors());
        final String[] kernelNames = new String[fingerid.getKernels().length];
        for (int k=0; k < kernelNames.length; ++k)
            kernelNames[k] = fingerid.getKernels()[k].getKernelName();
        this.kernelNameRefs = kernelNames;
        // kernelTypes is resolved here from the original names, before the loop below overwrites
        // entries of the same array for high-order kernels.
        this.kernelTypes = Kernels.getKernelsByNames(kernelNames);

        this.preprocessedData = kernels.preprocessTrainKernels(fingerid.trainingSpectra, fingerid.precursors, fingerid.trainingTrees, Arrays.asList(kernelTypes));
        // map kernel names to matrix index
        final HashMap<String, Integer> amap = new HashMap<>();
        for (int k=0; k < fingerid.getKernels().length; ++k)
            amap.put(fingerid.getKernels()[k].getKernelName(), k);
        final TIntArrayList highOrderKernelIndizes = new TIntArrayList();
        // kernelNames and kernelNameRefs are one array, so this overwrites it in place. amap must
        // contain the underlying kernel's name, otherwise unboxing the null from amap.get throws
        // NullPointerException.
        for (int k=0; k < kernelTypes.length; ++k) {
            if (kernelTypes[k] instanceof HighorderKernel) {
                kernelNameRefs[k] = ((HighorderKernel)kernelTypes[k]).underlyingKernel().getName();
                highOrderKernelIndizes.add(amap.get(kernelNameRefs[k]));
            }
        }
        this.highOrderKernelindizes = highOrderKernelIndizes.toArray();
    }

    /**
     * Same setup as the first constructor, except that kernel data stored in kernelCache is read
     * and only the rest is recomputed. The cache stream is closed before the high-order mapping is
     * built.
     */
    public Prediction(TrainedCSIFingerId fingerid, File kernelCache) throws IOException {
        this.fingerid = fingerid;
        this.kernels = new Kernels(Runtime.getRuntime().availableProcessors());
        try (final BufferedInputStream bin = new BufferedInputStream(new FileInputStream(kernelCache))) {
            kernelNameRefs = new String[fingerid.getKernels().length];
            for (int k=0; k < kernelNameRefs.length; ++k)
                kernelNameRefs[k] = fingerid.getKernels()[k].getKernelName();
            this.kernelTypes = Kernels.getKernelsByNames(kernelNameRefs);
            this.preprocessedData = kernels.loadFromFileAndRecomputeTheRest(bin, fingerid.trainingSpectra, fingerid.precursors, fingerid.trainingTrees, Arrays.asList(kernelTypes));
        }
        // map kernel names to matrix index
        final HashMap<String, Integer> amap = new HashMap<>();
        for (int k=0; k < fingerid.getKernels().length; ++k)
            amap.put(fingerid.getKernels()[k].getKernelName(), k);
        final TIntArrayList highOrderKernelIndizes = new TIntArrayList();
        for (int k=0; k < kernelTypes.length; ++k) {
            if (kernelTypes[k] instanceof HighorderKernel) {
                kernelNameRefs[k] = ((HighorderKernel)kernelTypes[k]).underlyingKernel().getName();
                highOrderKernelIndizes.add(amap.get(kernelNameRefs[k]));
            }
        }
        this.highOrderKernelindizes = highOrderKernelIndizes.toArray();
    }

    public TrainedCSIFingerId getFingerid() {
        return fingerid;
    }

    public Kernels getKernelComputation() {
        return kernels;
    }

    /**
     * Shuts down the Kernels computation that every kernel and predict call of this instance goes
     * through.
     */
    public void shutdown() {
        kernels.shutdown();
    }

    public static Prediction loadFromFiles(File fingerid, File kernelCache) throws IOException {
        return loadFromFiles(fingerid,kernelCache,false);
    }

    /**
     * Reads the model from the first file (loadIOKR is passed on to TrainedCSIFingerId.load) and
     * takes kernel data from the cache file. The model stream is closed on return or on exception.
     */
    public static Prediction loadFromFiles(File fingerid, File kernelCache, boolean loadIOKR) throws IOException {
        try (final BufferedInputStream bin = new BufferedInputStream(new FileInputStream(fingerid))) {
            final TrainedCSIFingerId fp = TrainedCSIFingerId.load(bin,loadIOKR);
            return new Prediction(fp, kernelCache);
        }
    }
    /**
     * Wraps loadFromFile(fingerid) as an IO-typed job. No cache is used, so the job computes the
     * full preprocessing.
     */
    public static BasicJJob<Prediction> asyncLoadFromFile(final File fingerid) {
        return new BasicJJob<Prediction>(JJob.JobType.IO) {
            @Override
            protected Prediction compute() throws Exception {
                return Prediction.loadFromFile(fingerid);
            }
        };
    }

    public static Prediction loadFromFile(File fingerid) throws IOException {
        return loadFromFile(fingerid,false);
    }

    public static Prediction loadFromFile(File fingerid, boolean loadIOKR) throws IOException {
        try (final BufferedInputStream bin = new BufferedInputStream(new FileInputStream(fingerid))) {
            final TrainedCSIFingerId fp = TrainedCSIFingerId.load(bin,loadIOKR);
            return new Prediction(fp);
        }
    }


    /**
     * Wraps the per-position probabilities from predictPlatts with the model's masked fingerprint
     * version.
     */
    public ProbabilityFingerprint predictProbabilityFingerprint(SimpleSpectrum spectrum, FTree tree, double precursor) {
        double[] platts = predictPlatts(spectrum, tree, precursor);
        final ProbabilityFingerprint fp = new ProbabilityFingerprint(fingerid.maskedFingerprintVersion, platts);
        return fp;
    }

    /**
     * Raw SVM decision values, one per predictor, without Platt scaling; a value above 0 is where
     * Predictor.predict returns true.
     */
    public double[] predictDecisionValues(SimpleSpectrum spectrum, FTree tree, double precursor) {
        double[] mkl = computeMKL(spectrum, tree, precursor);
        final double[] decisionValues = new double[fingerid.numberOfFingerprints()];
        for (int k=0; k < fingerid.numberOfFingerprints(); ++k) {
            final Predictor pred = fingerid.getPredictors()[k];
            decisionValues[k] = pred.predictValue(mkl);
        }
        return decisionValues;
    }

    /**
     * Skips kernel computation. The rows must already be centered and normalized and ordered like
     * the model's kernels, as computeCenteredNormalizedKernelValues returns them.
     */
    public double[] predictPlattsFromCenteredNormalizedKernels(double[][] kernels) {
        double[] mkl = computeMKL(kernels);
        final double[] platts = new double[fingerid.numberOfFingerprints()];
        for (int k=0; k < fingerid.numberOfFingerprints(); ++k) {
            final Predictor pred = fingerid.getPredictors()[k];
            platts[k] = pred.estimateProbability(mkl);
        }
        return platts;
    }

    public double[] predictPlatts(SimpleSpectrum spectrum, FTree tree, double precursor) {
        double[] mkl = computeMKL(spectrum, tree, precursor);
        final double[] platts = new double[fingerid.numberOfFingerprints()];
        for (int k=0; k < fingerid.numberOfFingerprints(); ++k) {
            final Predictor pred = fingerid.getPredictors()[k];
            platts[k] = pred.estimateProbability(mkl);
        }
        return platts;
    }

    public double[][] computeKernelValues(SimpleSpectrum spectrum, FTree tree, double precursor) {
        // Rows are keyed by kernel name, so a high-order kernel gets its underlying kernel's raw
        // row here and computeCenteredNormalizedKernelValues transforms it later. A name absent
        // from the map leaves a null row.
        final Map<String,double[]> kernelValues = kernels.computeKernelFor(preprocessedData, tree, spectrum, precursor);
        final double[][] matrix = new double[fingerid.kernels.length][];
        for (int k=0; k < kernelNameRefs.length; ++k) matrix[k] = kernelValues.get(kernelNameRefs[k]);
        return matrix;
    }

    public double[] computeKernelNorms(SimpleSpectrum spectrum, FTree tree, double precursor) {
        // Same name lookup as for rows; a name absent from the map makes the unboxing below throw
        // NullPointerException.
        final Map<String,Double> normalizations = kernels.computeNorms(preprocessedData, tree, spectrum, precursor);
        final double[] ary = new double[fingerid.kernels.length];
        for (int j=0; j < ary.length; ++j) ary[j] = normalizations.get(kernelNameRefs[j]);
        return ary;
    }

    public double[][] computeCenteredNormalizedKernelValues(SimpleSpectrum spectrum, FTree tree, double precursor) {
        final double[][] matrix = computeKernelValues(spectrum,tree,precursor);
        final Map<String,Double> normalizations = kernels.computeNorms(preprocessedData, tree, spectrum, precursor);
        // k walks fingerid.kernels in step with kernelTypes and kernelNameRefs. H counts only
        // high-order kernels, so the H-th one uses highOrderKernelindizes[H], in the order the
        // constructor recorded them.
        int k = 0;
        int H = 0;
        for (KernelMatrix M : fingerid.kernels) {
            double norm = normalizations.get(kernelNameRefs[k]);
            if (kernelTypes[k] instanceof HighorderKernel) {
                final HighorderKernel hk = (HighorderKernel)kernelTypes[k];
                double[] row = matrix[k];
                double[] target = new double[row.length];
                // The base row is transformed using the underlying kernel's training
                // normalizations and the query's base norm. The norm is then converted to the
                // high-order kernel's norm for the normalization step below.
                hk.computeRow(fingerid.kernels[highOrderKernelindizes[H]].getNormalizations(), norm, row, 0, row.length, target);
                matrix[k] = target;
                norm = hk.computeNorm(norm);
                ++H;
            }
            // The branch is chosen by the global ENABLED_NORMALIZATION_TYPE.
            // CENTER_NORMALIZE_CENTER and any unlisted type throw RuntimeException on every call.
            if (NormalizationType.ENABLED_NORMALIZATION_TYPE == NormalizationType.CENTER_NORMALIZE_CENTER) {
                throw new RuntimeException("center -> normalize -> center not implemented yet.");
            } else if (NormalizationType.ENABLED_NORMALIZATION_TYPE == NormalizationType.CENTER_NORMALIZE) {
                M.kernelCentering.applyToKernelRow(matrix[k], norm);
            } else if (NormalizationType.ENABLED_NORMALIZATION_TYPE == NormalizationType.NORMALIZE_CENTER_NORMALIZE) {
                // normalizeTest uses the query norm together with the training normalizations, so
                // centering then receives 1 as the norm.
                MatrixUtils.normalizeTest(matrix[k], norm, M.normalizations);
                M.kernelCentering.applyToKernelRow(matrix[k], 1d);
            } else if (NormalizationType.ENABLED_NORMALIZATION_TYPE == NormalizationType.NORMALIZE_CENTER) {
                MatrixUtils.normalizeTest(matrix[k], norm, M.normalizations);
                // Unlike the branch above, this one centers with withoutNormalizing(); both pass 1
                // as the norm.
                M.kernelCentering.withoutNormalizing().applyToKernelRow(matrix[k], 1d);
            } else {
                throw new RuntimeException("Unknown normalization type");
            }

            ++k;
        }
        return matrix;
    }

    public double[] computeMKL(SimpleSpectrum spectrum, FTree tree, double precursor) {
        final double[][] values = computeCenteredNormalizedKernelValues(spectrum, tree, precursor);
        return computeMKL(values);
    }
    /**
     * Weighted sum of kernel rows into one row of length numberOfTrainingData. Rows are weighted
     * in model kernel order, so values must follow fingerid.getKernels(). Example: weights 0.7 and
     * 0.3 with rows [1, 0.5] and [0, 1] give [0.7, 0.65].
     */
    public double[] computeMKL(double[][] values) {
        final double[] mkl = new double[fingerid.numberOfTrainingData()];
        double weight = 0d;
        for (int i=0; i < values.length; ++i) {
            KernelMatrix km = fingerid.getKernels()[i];
            double[] kernelRow = values[i];
            for (int j=0; j < kernelRow.length; ++j) {
                mkl[j] += kernelRow[j]*km.getWeight();
            }
            weight += km.getWeight();
        }
        return mkl;
    }

    /**
     * Resolves implementations again from the model's names on each call instead of returning
     * kernelTypes.
     */
    public Kernel[] getKernelMethods() {
        final String[] names = new String[fingerid.kernels.length];
        for (int k=0; k < fingerid.kernels.length; ++k) names[k] = fingerid.kernels[k].getKernelName();
        return Kernels.getKernelsByNames(names);
    }

    /**
     * Filters getKernelMethods() by runtime type with Guava, keeping model order.
     */
    public TreeKernel[] getTreeKernelMethods() {
        return Iterables.toArray(Iterables.filter(Arrays.asList(getKernelMethods()), TreeKernel.class), TreeKernel.class);
    }

    private PolynomialKernel[] getPolynomialKernels() {
        return Iterables.toArray(Iterables.filter(Arrays.asList(getKernelMethods()), PolynomialKernel.class), PolynomialKernel.class);
    }

    public MsKernel[] getMsKernelMethods() {
        return Iterables.toArray(Iterables.filter(Arrays.asList(getKernelMethods()), MsKernel.class), MsKernel.class);
    }

    public Kernels.PreprocessedData getPreprocessedData() {
        return this.preprocessedData;
    }

}
