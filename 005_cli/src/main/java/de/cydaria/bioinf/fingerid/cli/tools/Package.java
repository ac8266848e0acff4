/*
 * Packs a trained fingerprint predictor into one output file. It sums per-fingerprint statistics,
 * picks the fingerprint indices to keep, and builds a masked fingerprint version from them. That
 * version sizes a TrainedCSIFingerId, which is filled with predictor models, statistics,
 * per-compound training data and kernel matrices. The kernel matrices are loaded in parallel, one
 * task per kernel. If an iokr_model directory exists, its vectors and scalars are attached before
 * the object is dumped to the configured file.
 */
package de.cydaria.bioinf.fingerid.cli.tools;

import de.cydaria.bioinf.ChemistryBase.fp.CdkFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.MaskedFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.PredictionPerformance;
import de.cydaria.bioinf.fingerid.Kernel;
import de.cydaria.bioinf.fingerid.KernelMatrix;
import de.cydaria.bioinf.fingerid.KernelToNumpyConverter;
import de.cydaria.bioinf.fingerid.Mask;
import de.cydaria.bioinf.fingerid.Predictor;
import de.cydaria.bioinf.fingerid.TrainedCSIFingerId;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.Compound;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;
import de.cydaria.bioinf.iokr.IOKRModel;
import de.cydaria.bioinf.iokr.IOKRPredict;
import de.cydaria.bioinf.iokr.IOKRScore;

import gnu.trove.list.array.TDoubleArrayList;
import gnu.trove.list.array.TIntArrayList;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class Package implements CliTool {

    @Override
    public void run(ToolSet tools, Configuration config, Reporter reporter) {
        try {
            reporter.report(this, "read statistics");
            // Keyed by fingerprint index; each column after the first is summed across all
            // statistics files. For example, rows "5\t3\t1\t2\t10" in two files give [6, 2, 4, 20]
            // for index 5. The array length is fixed by the first row seen for that index.
            final TreeMap<Integer, double[]> statistics = new TreeMap<>();
            for (File f : config.getStatisticsFiles()) {

                try (final BufferedReader br = Files.newBufferedReader(f.toPath(), config.getCharset())) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        final String[] columns = line.split("\t");
                        // The first column must parse as an integer; a blank or non-numeric line
                        // throws NumberFormatException, which the IOException handler below does
                        // not catch.
                        final int fp = Integer.parseInt(columns[0]);
                        final double[] values;
                        if (statistics.containsKey(fp)) {
                            values = statistics.get(fp);
                        } else {
                            values = new double[columns.length - 1];
                            statistics.put(fp, values);
                        }
                        for (int k = 1; k < columns.length; ++k) {
                            values[k - 1] += Double.parseDouble(columns[k]);
                        }
                    }
                }
            }
            // --fp takes comma-separated type names, matched case-insensitively through
            // toUpperCase. An unknown name makes valueOf throw IllegalArgumentException. Without
            // --fp every type starts out selected.
            final String fptypes = config.getArg("--fp");
            final List<CdkFingerprintVersion.USED_FINGERPRINTS> usedFingerprints = new ArrayList<>();
            if (fptypes==null) {
                usedFingerprints.addAll(Arrays.asList(CdkFingerprintVersion.USED_FINGERPRINTS.values()));
            } else {
                for (String n : fptypes.split(",")) usedFingerprints.add(CdkFingerprintVersion.USED_FINGERPRINTS.valueOf(n.toUpperCase()));
            }
            final String nofptypes = config.getArg("--no-fp");
            if (nofptypes!=null) {
                for (String n : nofptypes.split(",")) usedFingerprints.remove(CdkFingerprintVersion.USED_FINGERPRINTS.valueOf(n.toUpperCase()));
            }
            System.out.println("Use the following fingerprint types: " + usedFingerprints.toString());
            final Mask mask;
            // Each of these three options bypasses the statistics-based filtering. Only
            // --use-indizes supplies its own index list; the other two take the configured mask
            // unchanged.
            if (config.hasArg("--no-stats") || config.hasArg("--keep-all") || config.hasArg("--use-indizes")) {
                if (config.hasArg("--use-indizes")) {
                    final String fn = config.getArg("--use-indizes");
                    // A ".data" path is loaded as another trained model, and only indices allowed
                    // by both that model's mask and the configured one are kept. Any other path is
                    // read as one integer index per line.
                    if (fn.endsWith(".data")) {
                        final TrainedCSIFingerId fp = TrainedCSIFingerId.load(new File(fn));
                        mask = new Mask(config.getMaskedFingerprintVersion().getMaskedFingerprintVersion().size(),
                              config.getMaskedFingerprintVersion().getIntersection(fp.getMaskedFingerprintVersion()).allowedIndizes()
                        );
                    } else {
                        TIntArrayList inds = new TIntArrayList();
                        for (String line : Files.readAllLines(new File(fn).toPath(), Charset.forName("UTF-8"))) {
                            inds.add(Integer.parseInt(line));
                        }
                        mask = new Mask(config.getMaskedFingerprintVersion().getMaskedFingerprintVersion().size(), inds.toArray());
                    }
                    reporter.report(this, "Use the following " + mask.usedIndizes().length + " indizes:\n" + Arrays.toString(mask.usedIndizes()));
                } else {
                    reporter.report(this,"Ignore statistics. Use all fingerprints");
                    mask = config.getMask();
                }
            } else {
                mask = config.getMask();
                // The clone keeps the array being walked separate from the mask while indices are
                // disabled inside the loop.
                for (int index : mask.usedIndizes().clone()) {
                    final double[] counts = statistics.get(index);
                    // An index with no statistics row is dropped.
                    if (counts == null) {
                        mask.disableFingerprint(index);
                    } else {
                        // Uses the first four summed values, so a statistics row needs at least
                        // four value columns. An index is kept only if the smaller class has at
                        // least 20 members and F is at least 0.25. For example, a smaller class of
                        // 15 drops the index whatever its F.
                        final PredictionPerformance perf = new PredictionPerformance(counts[0], counts[1], counts[2], counts[3]);
                        if (!(perf.getSmallerClassSize() >= 20 && perf.getF() >= .25)) {
                            mask.disableFingerprint(index);
                        }
                    }
                }
            }
            // This runs after every mask branch above, so --fp and --no-fp also narrow a
            // --use-indizes list. Each excluded type loses its whole range: offset 100 with length
            // 55 disables 100 through 154. The printed end value is exclusive.
            CdkFingerprintVersion CDKVersion = config.getFingerprintVersion();
            final int n = CDKVersion.numberOfFingerprintTypesInUse();
            for (int i=0; i < n; ++i) {
                CdkFingerprintVersion.USED_FINGERPRINTS fu = CDKVersion.getFingerprintTypeAt(i);
                if(!usedFingerprints.contains(fu)) {
                    int offset = CDKVersion.getOffsetFor(fu);
                    final int len = fu.length;
                    System.out.println("Ignore " + fu + " (index " + offset + " to " + (offset+len) + ")");
                    for (int j=offset, m=j+len; j < m; ++j) {
                        mask.disableFingerprint(j);
                    }
                }
            }
            // The order of this array sets the predictor slot order: slot i holds the model for
            // indizes[i]. The assert below checks that against the index array the trained object
            // derives from the version, but only when assertions are enabled.
            final int[] indizes = mask.usedIndizes();
            final MaskedFingerprintVersion.Builder b = MaskedFingerprintVersion.buildMaskFor(config.getFingerprintVersion());
            // Starts from nothing so that only the surviving indices end up enabled.
            b.disableAll();
            for (int index : indizes) b.enable(index);
            final MaskedFingerprintVersion version = b.toMask();

            reporter.report(this, "keep " + indizes.length + " fingerprints");

            final List<Compound> compounds = config.getCompounds();
            final Kernel[] kernels = config.getKernels();

            // Sized from the kept version, the compound count and the kernel count; the arrays
            // filled below are written by position.
            final TrainedCSIFingerId fingerid = new TrainedCSIFingerId(version, compounds.size(), kernels.length);

            reporter.report(this, "read fingerprint definitions");

            final List<String> fpDefinitions = new ArrayList<>();
            try (final BufferedReader br = new BufferedReader(new InputStreamReader(Package.class.getResourceAsStream("/index_fingerprints.txt"), config.getCharset() ))) {
                String line;
                while ((line = br.readLine()) != null) {
                    fpDefinitions.add(line);
                }
            }

            reporter.report(this, "parse fingerprint predictor models");

            for (int i=0; i < indizes.length; ++i) {
                // One model file is read per kept index.
                fingerid.getPredictors()[i] = Predictor.parseModelFile(config.modelFile(indizes[i]));
                assert fingerid.getFingerprintIndizes()[i]==indizes[i];
            }

            if (!config.hasArg("--no-stats")) {
                // A kept index with a statistics row of at least four values gets its counts; one
                // without a row (kept by --keep-all or --use-indizes) keeps counts of 0.
                for (int index : indizes) {
                    final double[] xs = statistics.get(index);
                    final Predictor p = fingerid.getPredictorByRealIndex(index);
                    if (xs != null) p.setStatistics(xs[0],xs[1],xs[2],xs[3]);
                    System.out.println(p.getRealIndex()+"\t"+p.getPerformance());
                }
            }

            reporter.report(this, "build model");

            // Every kernel normalization entry is set to 1.
            Arrays.fill(fingerid.getKernelNormalizationVector(), 1d);
            // Position k in every training array refers to compound k of the configured list.
            for (int k=0; k < compounds.size(); ++k) {
                final Compound c = compounds.get(k);
                fingerid.getInchis()[k] = c.getInchi().in2D;
                fingerid.getNames()[k] = c.getName();
                fingerid.getTrainingFingerprints()[k] = config.getFingerprint(c).asArray();
                fingerid.getPrecursorMz()[k] = config.getPrecursorMass(c);
                fingerid.getTrainingSpectra()[k] = config.getSpectrum(c);
                fingerid.getTrainingTrees()[k] = config.getCompoundTree(c);
            }
            reporter.report(this, "calculate kernel centering");

            final Map<String,Double> weightMap = config.getWeightMap();

            // The pool is sized to the number of available processors; each kernel matrix is
            // loaded in its own task.
            final ExecutorService service = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
            try {
                final List<Future<KernelMatrix>> futures = new ArrayList<>();
                for (int k=0; k < kernels.length; ++k) {
                    final int kernelIndex = k;
                    futures.add(service.submit(new Callable<KernelMatrix>() {
                        @Override
                        public KernelMatrix call() throws Exception {
                            // A kernel without an entry in the weight map gets the uniform weight
                            // 1 / number of kernels. For example, with 4 kernels and an empty map
                            // each gets 0.25. Mixed maps are not rescaled, so the weights need not
                            // sum to 1.
                            Double weight = weightMap.get(kernels[kernelIndex].getName());
                            if (weight==null) weight = 1d/(kernels.length);
                            return new KernelMatrix(kernels[kernelIndex].getName(), config.getKernelMatrix(kernels[kernelIndex].getName()), weight);
                        }
                    }));
                }
                // Futures are read in submission order, so kernel k lands in slot k. The first
                // failure is rethrown unchecked, and later futures are not awaited.
                for (int k=0; k < kernels.length; ++k) {
                    try {
                        fingerid.getKernels()[k] = futures.get(k).get();
                    } catch (InterruptedException | ExecutionException e) {
                        throw new RuntimeException(e);
                    }
                }

            } finally {
                // shutdown stops the pool from accepting new tasks but does not cancel tasks
                // already running.
                service.shutdown();
            }

            // A relative path, resolved against the working directory. It must run after the
            // kernels are stored, because parseIOKR reads one weight per stored kernel name.
            final File iokrModel = new File("iokr_model");
            if (iokrModel.exists()) {
                reporter.report(this, "parse IOKR model");
                parseIOKR(config, fingerid, iokrModel);
            }

            reporter.report(this, "write data");
            final BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(config.fingeridFile()));
            fingerid.dump(out);
            out.close();
            reporter.reportWriteFile(this, config.fingeridFile());

        }catch (IOException e) {
            // Any IOException from reading inputs or writing output is printed and rethrown
            // unchecked, so the tool fails.
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * The C file holds a packed triangular matrix of N(N+1)/2 values; for N = 3 that is 6.
     * KY_diag_c holds N values, KY_gamma is one scalar, and each stored kernel needs an "mkl_w_"
     * file named after it, read in kernel slot order. The IOKR model is built with the configured
     * masked fingerprint version.
     */
    private void parseIOKR(Configuration config, TrainedCSIFingerId fingerid, File iokrModel) throws IOException {
        final int N = fingerid.numberOfTrainingData();
        final int triangularSize = N*(N+1)/2;
        double[] model = readVec(triangularSize, iokrFindFile(iokrModel, "C"));
        double gamma = readScalar(iokrFindFile(iokrModel, "KY_gamma"));
        double[] means = readVec(N,iokrFindFile(iokrModel, "KY_diag_c"));
        double[] mklWeights = new double[fingerid.numberOfKernels()];
        int k=0;
        for (final KernelMatrix kernel : fingerid.getKernels()) {
            mklWeights[k++] = readScalar(iokrFindFile(iokrModel, "mkl_w_"+kernel.getKernelName()));
        }
        fingerid.setIokr(new IOKRModel(
                config.getMaskedFingerprintVersion(), new IOKRPredict(
                    model, mklWeights
                ), new IOKRScore(fingerid.getTrainingFingerprints(), means, gamma)
        ));
    }

    @Override
    public String getName() {
        return "pack";
    }

    @Override
    public String getDescription() {
        return "stores all support vectors and input data into a single file that is sufficient for predicting from tandem MS";
    }

    private static String removeLeadingDigitAndSharp(String s) {
        int k=1;
        for (;k < s.length() && Character.isDigit(s.charAt(k)); ++k);
        return s.substring(k);
    }

    /**
     * Every "PPKr" in the name is replaced by "PPKR". The candidates are tried as .bin, then .csv,
     * then .txt, and the first existing file wins; if none exists an IOException is thrown.
     */
    private String iokrFindFile(File dir, String name) throws IOException {
        name = name.replace("PPKr","PPKR");
        File test1 = new File(dir,name+".bin");
        if (test1.exists()) return test1.toString();
        File test2 = new File(dir,name+".csv");
        if (test2.exists()) return test2.toString();
        File test3 = new File(dir,name+".txt");
        if (test3.exists()) return test3.toString();
        throw new IOException("Unknown file "+name);
    }

    /**
     * A .bin file goes to the binary reader. Any other file yields the number on its first line,
     * or NaN when the file is empty.
     */
    private double readScalar(String name) throws IOException {
        if (name.endsWith(".bin")) {
            return IOKRPredict.readBinaryScalar(new File(name));
        }
        try (BufferedReader br = KernelToNumpyConverter.getReader(new File(name))) {
            String line;
            if ((line = br.readLine())!=null) {
                return Double.parseDouble(line);
            }
        }
        return Double.NaN;
    }

    /**
     * Only the binary reader is given n. A text file yields one value per line, with as many
     * entries as it has lines, and a blank line throws NumberFormatException.
     */
    private double[] readVec(int n, String name) throws IOException {
        if (name.endsWith(".bin")) {
            return IOKRPredict.readBinaryVector(n,new File(name));
        }
        try (BufferedReader br = KernelToNumpyConverter.getReader(new File(name))) {
            String line;
            TDoubleArrayList buf = new TDoubleArrayList();
            while ((line=br.readLine())!=null) {
                buf.add(Double.parseDouble(line));
            }
            return buf.toArray();
        }
    }
}
