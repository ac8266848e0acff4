/*
 * Evaluates RBF kernels derived from existing kernel matrices for fingerprint prediction. With
 * exactly two arguments, run writes one centered RBF kernel of a normalized matrix to a file.
 * Otherwise it reads every configured kernel matrix and the compound fingerprints, and picks
 * candidate gammas for each kernel with reasonableRange. ALIGNF then weights the base kernels
 * together with up to five RBF kernels per round, and the weights are printed. run2 instead
 * cross-validates one named kernel and its RBF variants for a fixed list of gammas and prints
 * their prediction performance.
 */
package de.cydaria.bioinf.fingerid.cli.tools;

import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.fp.BooleanFingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.CdkFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.Fingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.MaskedFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.PredictionPerformance;
import de.cydaria.bioinf.fingerid.ALIGNF;
import de.cydaria.bioinf.fingerid.CrossvalidationResult;
import de.cydaria.bioinf.fingerid.Kernel;
import de.cydaria.bioinf.fingerid.KernelCentering;
import de.cydaria.bioinf.fingerid.KernelToNumpyConverter;
import de.cydaria.bioinf.fingerid.MatrixUtils;
import de.cydaria.bioinf.fingerid.Prediction;
import de.cydaria.bioinf.fingerid.Train;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.Compound;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;

import gnu.trove.list.array.TDoubleArrayList;
import gnu.trove.list.array.TIntArrayList;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

public class RbfKernelTool implements CliTool {


    /**
     * Cross-validates the kernel named by the first argument on a subset of fingerprint indices,
     * first as a normalized, centered kernel and then as an RBF of it for each gamma, printing
     * per-fingerprint and overall performance. The loaded Prediction is shut down in the finally
     * block even when loading or training fails.
     */
    public void run2(ToolSet tools, Configuration config, Reporter reporter) {
        Prediction prediction = null;
        try {
            prediction = Prediction.loadFromFile(config.fingeridFile());


            boolean addLinear;
            addLinear = config.hasArg("--linear");
            final TIntArrayList chosenIndizes = new TIntArrayList();
            final int[] indizes = prediction.getFingerid().getFingerprintIndizes();
            // Takes every 20th trained fingerprint index starting at position 10, e.g. positions
            // 10, 30 and 50 of a list of 60 indices; with 10 or fewer indices the selection is
            // empty.
            for (int k=10; k < indizes.length; k += 20)
                chosenIndizes.add(indizes[k]);

            MaskedFingerprintVersion.Builder mfvBuilder = MaskedFingerprintVersion.buildMaskFor(CdkFingerprintVersion.getDefault());
            // Starting with all bits disabled makes the mask keep only the chosen indices.
            mfvBuilder.disableAll();
            for (int index : chosenIndizes.toArray()) mfvBuilder.enable(index);
            final MaskedFingerprintVersion mfv = mfvBuilder.toMask();

            final List<Compound> compoundList = config.getCompounds();
            final InChI[] inchis = new InChI[compoundList.size()];
            for (int k=0; k < inchis.length; ++k) {
                inchis[k] = compoundList.get(k).getInchi();
            }
            final String kernelName = config.getArgs()[0];
            final boolean[][] fingerprints = new boolean[compoundList.size()][];
            for (int k=0; k < compoundList.size(); ++k) {
                // Each compound's fingerprint is masked to the chosen bits, in the same order as
                // inchis, so training sees only those properties.
                fingerprints[k] = mfv.mask(config.getFingerprint(compoundList.get(k))).toBooleanArray();
            }
            final double[][] kernel = config.getKernelMatrix(kernelName);
            {
                // Normalizes into a new matrix and then centers that matrix in place; the RBF
                // kernels below are built from this normalized, centered matrix, not the raw one.
                final double[][] normalizedAndCentered = MatrixUtils.normalized(kernel);
                new KernelCentering(normalizedAndCentered, false).applyToTrainMatrix(normalizedAndCentered);

                final Train trainOrig = new Train(inchis, fingerprints, normalizedAndCentered);
                trainOrig.setCSelections(config.getCSelection());
                // Five-fold sequential cross-validation with the configured C values; every gamma
                // below repeats the same setup so the printed performances can be compared.
                trainOrig.sequentialCrossvalidation(5);
                final CrossvalidationResult result = trainOrig.startCrossvalidation();
                final PredictionPerformance[] origPerformance = result.fingerprintPerformances;
                System.out.println(kernelName + " basic performance:");
                for (PredictionPerformance p : origPerformance)
                    System.out.println(p);
                System.out.println("Overall performance: " + result.overallPerformance);

                {
                    System.out.println("\ntry RBF with different gamma parameters.");
                    final double[] gamma = {1, 0.1, 0.01, 5, 0.001};
                    for (double g : gamma) {
                        final double[][] rbfKernel = MatrixUtils.rbf(normalizedAndCentered, g);
                        // With --linear the normalized, centered kernel is added to the RBF
                        // kernel, so their sum is trained.
                        if (addLinear) MatrixUtils.sum(rbfKernel, normalizedAndCentered);
                        final Train trainRbf = new Train(inchis, fingerprints, rbfKernel);
                        trainRbf.setCSelections(config.getCSelection());
                        trainRbf.sequentialCrossvalidation(5);
                        final CrossvalidationResult rbfResult = trainRbf.startCrossvalidation();
                        final PredictionPerformance[] performance = rbfResult.fingerprintPerformances;

                        System.out.println(kernelName + " rbf " + g + " performance:");
                        for (PredictionPerformance p : performance) {
                            System.out.println(p);
                        }
                        System.out.println("Overall performance for " + kernelName + " rbf(gamma=" + g + "): " + rbfResult.overallPerformance);

                    }
                }
            }
        } catch (IOException e) {
            // Load and JSON errors are only printed; the finally block still shuts the Prediction
            // down.
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            if (prediction != null) prediction.shutdown();
        }
    }

    /**
     * Returns the accepted gammas in the order they are tried, which is not sorted.
     */
    private double[] reasonableRange(final double[][] kernelMatrix) {
        /*
             samples K[x,x], K[y,y], K[x,y] for a grid of pairs x,y and keeps every gamma (a power of two)
             whose values exp(-gamma * (K[x,x] + K[y,y] - 2K[x,y])) are spread widely enough.
         */

        final TDoubleArrayList samples = new TDoubleArrayList();
        // Rows are sampled from 0 and columns from 13, both in steps of 97. With 13 or fewer rows
        // no pair is sampled and no gamma is returned.
        for (int i=0; i < kernelMatrix.length; i += 97) {
            for (int j=13; j < kernelMatrix.length; j += 97) {
                final double value = kernelMatrix[i][j];
                samples.add(kernelMatrix[i][i]);
                samples.add(kernelMatrix[j][j]);
                samples.add(kernelMatrix[i][j]);
            }
        }
        final double[] asamples = samples.toArray();
        // Returns early on an empty sample set, because the checks below read vals[0].
        if (asamples.length == 0) return new double[0];
        final TDoubleArrayList gammas = new TDoubleArrayList();
        for (int k=0; k < 40; ++k) {
            // Even k gives 2^(k/2) and odd k gives 1/2^(k/2), covering 2^-19 to 2^19 in the order
            // 1, 1, 2, 1/2, 4, 1/4 and so on; k=0 and k=1 both give 1, so 1 can be returned twice.
            final double gamma = (k%2 == 0 ? (double)(1<<(k/2)) : 1d/(double)(1<<(k/2)));
            double[] vals = new double[samples.size() / 3];
            int j=0;
            for (int i=0; i < asamples.length; i += 3) {
                // Each stored triple yields one value, so vals holds one entry per sampled pair.
                vals[j++] = Math.exp(-gamma * (asamples[i] + asamples[i+1] - 2*asamples[i+2]));
            }
            Arrays.sort(vals);
            if (vals[vals.length-1]-vals[0] >= 0.1) {
                // Also requires the median vals[length/2] to lie at least 0.001 from both
                // extremes, e.g. sorted values 0.2, 0.5, 0.9 pass with range 0.7 and gaps 0.4 and
                // 0.3, while 0.2, 0.2, 0.9 fail because the median equals the minimum.
                if ((vals[vals.length-1]-vals[vals.length/2] >= 1e-3) && (vals[vals.length/2]-vals[0] >= 0.001)) {

                    gammas.add(gamma);
                }
            }
        }
        return gammas.toArray();
    }

    @Override
    public void run(ToolSet tools, Configuration config, Reporter reporter) {
        try {

            // Two arguments are the kernel name and gamma. The output file is
            // "<kernel>_rbf.kernel": the RBF kernel of the normalized kernel, centered in place
            // before writing.
            if (config.getArgs().length == 2) {
                final String kernel = config.getArgs()[0];
                final String gamma = config.getArgs()[1];
                final double[][] matrix = config.getKernelMatrix(kernel);
                MatrixUtils.normalize(matrix);
                final double[][] rbf = MatrixUtils.rbf(matrix, Double.parseDouble(gamma));
                new KernelCentering(rbf, false).applyToTrainMatrix(rbf);
                new KernelToNumpyConverter().writeToFile(new File(kernel + "_rbf.kernel"), rbf);
                return;
            }



            final Kernel[] kernels = config.getKernels();

            System.out.println("READ MATRICES AND FINGERPRINTS");

            final List<Compound> compounds = config.getCompounds();
            final Compound[] cmps = compounds.toArray(new Compound[compounds.size()]);

            final double[][][] matrices = new double[kernels.length][][];
            final boolean[][] fingerprints = new boolean[compounds.size()][];

            // Fills matrices with one matrix per kernel, in the order of kernels, and fingerprints
            // with one array per compound.
            ComputeALIGNF.readInParallel(config, kernels, compounds, matrices, fingerprints);

            final Fingerprint[] fps = new Fingerprint[compounds.size()];
            final MaskedFingerprintVersion fmp = config.getMaskedFingerprintVersion();
            for (int k=0; k < fingerprints.length; k++) {
                // Wraps each boolean array as a fingerprint of the mask's underlying version and
                // then masks it, so fps follows the order of compounds.
                fps[k] = fmp.mask(new BooleanFingerprint(fmp.getMaskedFingerprintVersion(), fingerprints[k]));
            }

            for (int k=0; k < kernels.length; ++k) {
                System.out.println("---------------------------------------");
                System.out.println("TRY RBF OF " + kernels[k].getName());
                final double[] GAMMAS = reasonableRange(matrices[k]);
                System.out.println("All gammas are: " + Arrays.toString(GAMMAS));
                // Gammas are tried in rounds of five: 12 gammas give lastRound 2 and rounds of 5,
                // 5 and 2. When the count is a multiple of five, including zero, the last round
                // has no gammas and ALIGNF runs on the base kernels alone.
                final int lastRound = GAMMAS.length/5;
                for (int round=0; round <= lastRound; ++round){
                    System.out.println("==\nRound " + round + "\n==");
                    final double[] gammas = new double[Math.min(GAMMAS.length - round*5, 5)];
                    System.arraycopy(GAMMAS, round*5, gammas, 0, gammas.length);
                    System.out.println("Try: " + Arrays.toString(gammas));
                    // rbfs holds the base matrices by reference and appends one slot per gamma, so
                    // weights[j] for j < kernels.length belong to the base kernels and the
                    // remaining weights to the RBF kernels in gamma order.
                    final double[][][] rbfs = Arrays.copyOf(matrices, matrices.length + gammas.length);
                    // The RBF kernels are computed from a copy of matrices[k], not from the array
                    // that is also placed in rbfs.
                    final double[][] M = MatrixUtils.clone(matrices[k]);
                    for (int i=0; i < gammas.length; ++i) {
                        rbfs[i+matrices.length] = MatrixUtils.rbf(M, gammas[i]);
                    }
                    final ALIGNF alignf = new ALIGNF(rbfs, fps);
                    alignf.run();
                    final double[] weights = alignf.getWeights();
                    for (int j=0; j < kernels.length; ++j) System.out.println(kernels[j].getName() + ": \t" + weights[j]);
                    for (int j=0; j < gammas.length; ++j) System.out.println("rbf(" + kernels[k].getName() + ", " + gammas[j] + "): \t" + weights[j+kernels.length]);
                    // Re-reads every base matrix before the next round or kernel, so each starts
                    // from the matrices as read; an empty fingerprint array is passed while fps
                    // keeps the fingerprints already built.
                    ComputeALIGNF.readInParallel(config, kernels, compounds, matrices, new boolean[0][]);
                }
                System.out.println("---------------------------------------");
            }
        } catch (IOException e) {
            // A read failure prints the trace and ends the tool without further rounds.
            e.printStackTrace();
            return;
        }

    }


    @Override
    public String getName() {
        return "rbf";
    }

    @Override
    public String getDescription() {
        return "test rbf kernel";
    }
}
