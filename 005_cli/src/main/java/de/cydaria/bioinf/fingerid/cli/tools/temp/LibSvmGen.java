/*
 * Reads kernel matrices and fingerprints for all configured compounds and writes LIBSVM input
 * files under libsvm/. With --use-batches, compounds whose batch number in batches.wccv is 3 or 6
 * become test compounds and all others train; without it, all are train. One pool task per kernel
 * normalizes and centers its matrix and writes the train matrix, plus a test matrix when batching.
 * Meanwhile, the calling thread writes one label file per used mask index. The pool is shut down
 * before the labels are written and awaited afterwards. IO and interrupt errors are printed rather
 * than thrown.
 */
package de.cydaria.bioinf.fingerid.cli.tools.temp;

import com.google.common.io.Files;

import de.cydaria.bioinf.fingerid.Kernel;
import de.cydaria.bioinf.fingerid.KernelCentering;
import de.cydaria.bioinf.fingerid.KernelToNumpyConverter;
import de.cydaria.bioinf.fingerid.Mask;
import de.cydaria.bioinf.fingerid.MatrixUtils;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.Compound;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;
import de.cydaria.bioinf.fingerid.cli.tools.ComputeALIGNF;

import gnu.trove.list.array.TIntArrayList;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class LibSvmGen implements CliTool {
    @Override
    public void run(ToolSet tools, final Configuration config, Reporter reporter) {
        try {
            boolean USE_BATCHES = config.hasArg("--use-batches");
            config.getFingerprintVersion();
            config.getMaskedFingerprintVersion();
            List<Compound> compounds = config.getCompounds();
            final Kernel[] kernels = config.getKernels();
            // These arrays are handed to ComputeALIGNF.readInParallel and read afterwards per
            // kernel and per compound position, so index k in them refers to compounds.get(k).
            final double[][][] matrices = new double[kernels.length][][];
            final boolean[][] fingerprints = new boolean[compounds.size()][];
            ComputeALIGNF.readInParallel(config, kernels, compounds, matrices ,fingerprints);
            // Half the available processors, at least one: 8 cores give 4 threads, 1 core gives 1.
            ExecutorService service = Executors.newFixedThreadPool(Math.max(1, Runtime.getRuntime().availableProcessors()/2));
            final HashMap<String, Integer> Batches = new HashMap<>();
            if (USE_BATCHES) {
                // Each line must hold a compound name, a tab and an integer batch; a line without
                // a tab throws ArrayIndexOutOfBoundsException and a non-integer batch throws
                // NumberFormatException.
                for (String line : Files.readLines(new File("batches.wccv"), Charset.forName("UTF-8"))) {
                    String[] tabs = line.split("\t");
                    Batches.put(tabs[0],Integer.parseInt(tabs[1]));
                }
            }

            // Both lists hold positions in the compounds list; without batches the test list stays
            // empty.
            TIntArrayList trainIndizes = new TIntArrayList();
            TIntArrayList testIndizes = new TIntArrayList();
            int k = 0;
            for (Compound c : compounds) {
                // With --use-batches every compound name must appear in batches.wccv, or
                // unboxing the missing value throws NullPointerException.
                int i = USE_BATCHES ? Batches.get(c.getName()) : 0;
                if (USE_BATCHES && (i==3||i==6)) {
                    testIndizes.add(k);
                } else {
                    trainIndizes.add(k);
                }
                ++k;
            }
            final int[] atestIndizes = testIndizes.toArray();
            final int[] atrainIndizes = trainIndizes.toArray();


            for (k=0; k < kernels.length; ++k) {
                // Final copy of the loop counter so the anonymous task can capture it.
                final int K = k;
                service.submit(new Runnable() {
                    @Override
                    public void run() {
                        double[][] M = matrices[K];
                        // Normalization runs on the full matrix before any train or test
                        // selection, so both parts come from the same normalized values.
                        MatrixUtils.normalize(M);
                        final Kernel kern = kernels[K];
                        final double[][] N, Ntest;
                        if (USE_BATCHES) {
                            // N uses only train positions, while Ntest pairs test positions with
                            // train positions.
                            N = MatrixUtils.selectGrid(M, atrainIndizes);
                            Ntest = MatrixUtils.selectSubmatrix(M, atestIndizes, atrainIndizes);
                        } else {
                            N = M;
                            Ntest=null;
                        }
                        // The centering object is built from N alone and then reused for Ntest, so
                        // the test matrix is centered against the train matrix.
                        final KernelCentering kc = new KernelCentering(N, false);
                        kc.applyToTrainMatrix(N);
                        if (USE_BATCHES) {
                            final double[] norm= new double[atestIndizes.length];
                            for (int i=0; i < norm.length; ++i) {
                                norm[i] = M[i][i];
                            }
                            kc.applyToKernelMatrix(Ntest, norm);
                        }
                        // The file starts with a header line of row and column counts; N[0]
                        // requires at least one row.
                        try (BufferedWriter bw = KernelToNumpyConverter.getWriter(new File("libsvm/" + kern.getName()))) {
                            bw.write(String.valueOf(N.length));
                            bw.write(" ");
                            bw.write(String.valueOf(N[0].length));
                            bw.newLine();
                            new KernelToNumpyConverter().write(bw, N);
                        } catch (IOException e) {
                            // A failed write is printed and ends only this kernel's task; the
                            // other kernels still run.
                            e.printStackTrace();
                        }
                        if (USE_BATCHES) {
                            try (BufferedWriter bw = KernelToNumpyConverter.getWriter(new File("libsvm/" + kern.getName()+".test"))) {
                                bw.write(String.valueOf(Ntest.length));
                                bw.write(" ");
                                bw.write(String.valueOf(Ntest[0].length));
                                bw.newLine();
                                new KernelToNumpyConverter().write(bw, Ntest);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }

            // Shutdown only stops new submissions; queued kernel tasks keep running while this
            // thread writes the label files.
            service.shutdown();

            Mask m = config.getMask();
            // Absolute fingerprint positions kept by the mask; each one names its own label file.
            int[] indizes = m.usedIndizes();
            for (int i=0; i < indizes.length; ++i) {
                int absoluteIndex = indizes[i];
                BufferedWriter bw = KernelToNumpyConverter.getWriter(new File("libsvm/train/"+absoluteIndex));
                for (int t : atrainIndizes) {
                    // One label per line, 1 for a set bit and -1 otherwise, in the same train
                    // order as the rows of N.
                    bw.write(fingerprints[t][absoluteIndex] ? "1" : "-1");
                    bw.newLine();
                }
                bw.close();
                if (USE_BATCHES) {
                    bw = KernelToNumpyConverter.getWriter(new File("libsvm/test/"+absoluteIndex));
                    for (int t : atestIndizes) {
                        bw.write(fingerprints[t][absoluteIndex] ? "1" : "-1");
                        bw.newLine();
                    }
                    bw.close();
                }
            }

            // Waits at most one day, so run can return while kernel tasks are still running.
            service.awaitTermination(1, TimeUnit.DAYS);
        } catch (IOException e) {
            // Reading or label-writing failures are printed and run returns normally.
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getName() {
        // Name under which this tool is selected on the command line.
        return "libsvm-gen";
    }

    @Override
    public String getDescription() {
        return null;
    }
}
