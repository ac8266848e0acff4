/*
 * Scores candidate structures for one spectrum with an IOKR model read from text files under
 * iokr_model. Per-kernel weights and the triangular matrix C build the predictor. Output-kernel
 * statistics plus the masked training fingerprints build the scorer, and per-kernel row means and
 * diagonals build the input centering. The experiment in ms/ufz_0002.ms then goes through SIRIUS,
 * spectral preprocessing, kernel evaluation, centering and prediction. Every REST database
 * candidate with the experiment's formula is scored, sorted best first and written to
 * iokr_scores.csv. The loaded prediction is shut down in a finally block whatever happens after
 * loading.
 */
package de.cydaria.bioinf.fingerid.cli.tools;

import de.cydaria.bioinf.ChemistryBase.algorithm.Scored;
import de.cydaria.bioinf.ChemistryBase.fp.ArrayFingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.Fingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.MaskedFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.ms.Ms2Experiment;
import de.cydaria.bioinf.chemdb.BioFilter;
import de.cydaria.bioinf.chemdb.DatabaseException;
import de.cydaria.bioinf.chemdb.FingerprintCandidate;
import de.cydaria.bioinf.chemdb.RESTDatabase;
import de.cydaria.bioinf.fingerid.Kernel;
import de.cydaria.bioinf.fingerid.KernelCentering;
import de.cydaria.bioinf.fingerid.KernelToNumpyConverter;
import de.cydaria.bioinf.fingerid.Prediction;
import de.cydaria.bioinf.fingerid.SpectralPreprocessor;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.Compound;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;
import de.cydaria.bioinf.iokr.IOKRPredict;
import de.cydaria.bioinf.iokr.IOKRScore;
import de.cydaria.bioinf.sirius.IdentificationResult;
import de.cydaria.bioinf.sirius.Sirius;

import gnu.trove.list.array.TDoubleArrayList;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class IOKRTest implements CliTool {

    @Override
    public void run(ToolSet tools, Configuration config, Reporter reporter) {
        try {

            final Prediction prediction = Prediction.loadFromFile(config.fingeridFile());
            try {
            final Kernel[] kernels = config.getKernels();
            // N, the number of training examples, sizes every model vector read below.
            final int N = prediction.getFingerid().numberOfTrainingData();
            final double[] mklWeights = new double[kernels.length];
            for (int k=0; k < kernels.length; ++k) {
                // Each kernel's weight comes from a file named after the upper-cased kernel name;
                // mklWeights[k] lines up with kernels[k].
                mklWeights[k] = readScalar("iokr_model_bin/mkl_w_" + kernels[k].getName().toUpperCase() + ".bin");
                System.out.println(kernels[k].getName() + ": " + mklWeights[k]);
            }
            System.err.println(N);
            System.err.println((int)((N*(N+1))/2d));
            // C is stored as a packed triangle of an N by N matrix, so it has N(N+1)/2 entries;
            // for N = 3 that is 6.
            final double[] triangular = readVec((int)((N*(N+1))/2d), "iokr_model_bin/C.bin");
            final IOKRPredict iokrPredict = new IOKRPredict(triangular, mklWeights);
            List<Compound> compounds = config.getCompounds();
            ArrayFingerprint[] fps = new ArrayFingerprint[compounds.size()];
            final MaskedFingerprintVersion m = config.getMaskedFingerprintVersion();
            for (int k=0; k < compounds.size(); ++k) {
                // Training fingerprints are masked with the same version used on candidates below,
                // so both sides compare the same bits.
                fps[k] = m.mask(config.getFingerprint(compounds.get(k))).asArray();
            }
            final IOKRScore score = new IOKRScore(fps, readVec(N, "iokr_model_bin/KY_mean.bin"), readScalar("iokr_model_bin/KY_gamma.bin"));
            final KernelCentering[] centering = new KernelCentering[kernels.length];
            for (int k=0; k < kernels.length; ++k) {
                final double[] rowMeans = readVec(N, "iokr_model_bin/KX_mean_" + kernels[k].getName().toUpperCase() + ".bin");
                double mean = 0d;
                // The overall mean is the average of the row means; row means 1, 2, 3 give 2, and
                // an empty file gives 0/0, which is NaN.
                for (double val : rowMeans) mean += val;
                mean /= rowMeans.length;
                // Each centering keeps the overall mean, the per-row means and the centered
                // diagonal of one kernel, in the order of config.getKernels().
                centering[k] = new KernelCentering(mean, rowMeans, readVec(N, "iokr_model_bin/KX_diag_c_" + kernels[k].getName().toUpperCase() + ".bin"));
            }
            int k = 0;
            Sirius sirius = new Sirius();
            try (final BufferedWriter bw = KernelToNumpyConverter.getWriter(new File("iokr_scores.csv"))) {
                final Iterator<Ms2Experiment> ms2Experiment = sirius.parseExperiment(new File("ms/" + "ufz_0002" + ".ms"));
                final Ms2Experiment exp = ms2Experiment.next();
                // SIRIUS is run with the formula already annotated in the file, so only that
                // formula's tree is computed.
                final IdentificationResult r = sirius.compute(exp, exp.getMolecularFormula());
                final SpectralPreprocessor.Preprocessed pre = SpectralPreprocessor.preprocess(sirius, r,exp);
                // Each kernel gets one row of values against the training data, plus a self-norm
                // used in centering.
                final double[][] kernel = prediction.computeKernelValues(pre.spectrum, pre.tree, pre.precursorMz);
                final double[] norms = prediction.computeKernelNorms(pre.spectrum, pre.tree, pre.precursorMz);
                for (int i = 0; i < centering.length; i++) {
                    // Row i is centered in place with the statistics of kernels[i], and this must
                    // happen before prediction, which reads the same array.
                    centering[i].applyToKernelRow(kernel[i], norms[i]);
                }
                // The predicted output-kernel vector is what every candidate fingerprint is scored
                // against.
                final double[] outputKernel = iokrPredict.predict(kernel);
                System.out.println(Arrays.toString(outputKernel));
                final MaskedFingerprintVersion mkv = config.getMaskedFingerprintVersion();
                final RESTDatabase db = new RESTDatabase(BioFilter.ALL);
                final List<Scored<FingerprintCandidate>> scoredList = new ArrayList<>();
                try {
                    final List<FingerprintCandidate> candidates = db.lookupStructuresAndFingerprintsByFormula(exp.getMolecularFormula());
                    for (FingerprintCandidate fc : candidates) {
                        // Candidate fingerprints must be masked like the training fingerprints for
                        // the score to line up bit for bit.
                        final Fingerprint fp = mkv.mask(fc.getFingerprint());
                        double iokrScore = score.computeScore(fp, outputKernel);
                        scoredList.add(new Scored<>(fc, iokrScore));
                    }
                    // Sorting happens only after every candidate is scored, so a lookup failure
                    // leaves the output file empty.
                    Collections.sort(scoredList, Scored.desc());
                    for (Scored<FingerprintCandidate> s : scoredList) {
                        // Each output line holds the candidate's 2D InChI key and its score,
                        // separated by a tab.
                        bw.write(s.getCandidate().getInchiKey2D() + "\t" + s.getScore() + "\n");
                        System.out.println(s.getCandidate().getInchiKey2D() + "\t" + s.getScore());
                        System.out.println(mkv.mask(s.getCandidate().getFingerprint()).toCommaSeparatedString());
                    }
                } catch (DatabaseException e) {
                    // A failed lookup is printed and not rethrown, so the run still ends normally.
                    e.printStackTrace();
                } finally {
                    // The database client is closed on both the success path and the failure path.
                    db.close();
                }

                k++;
            }
            } finally {
                // Shutting down the prediction here covers every exception thrown after it was
                // loaded.
                prediction.shutdown();
            }
        } catch (IOException e) {
            // The tool interface offers no checked exception here, so IO failures surface
            // unchecked.
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getName() {
        return "test-iokr";
    }

    @Override
    public String getDescription() {
        return "";
    }

    private double readScalar(String name) throws IOException {
        // The given path names a binary file; it is rewritten to the text copy, so
        // iokr_model_bin/KY_gamma.bin is read as iokr_model/KY_gamma.txt.
        name = name.replace("iokr_model_bin", "iokr_model");
        name = name.replace(".bin", ".txt");
        try (final BufferedReader br = KernelToNumpyConverter.getReader(new File(name))) {
            final String line;
            // Only the first line is parsed; an empty file yields NaN instead of an error.
            if ((line = br.readLine()) != null) {
                return Double.parseDouble(line);
            } else return Double.NaN;
        }
    }

    /**
     * The returned array holds one double per line of the file, after the same .bin to .txt path
     * rewrite as readScalar.
     */
    private double[] readVec(int n, String name) throws IOException {
        name = name.replace("iokr_model_bin", "iokr_model");
        name = name.replace(".bin", ".txt");
        try (final BufferedReader br = KernelToNumpyConverter.getReader(new File(name))) {
            final TDoubleArrayList buf = new TDoubleArrayList();
            String line;
            while ((line=br.readLine()) != null) {
                buf.add(Double.parseDouble(line));
            }
            return buf.toArray();
        }

    }
}
