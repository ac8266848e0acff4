/*
 * Computes training kernel matrices for all compounds of the configured data set and writes each
 * one to its kernel file, skipping kernels whose file already exists. require gathers the missing
 * kernels and adds the component kernels of polynomial kernels. It then loads each compound's
 * tree, spectrum and precursor mass into index-aligned arrays, preprocesses once, and lets Kernels
 * compute every matrix. Each finished matrix goes to a callback that optionally centres it and
 * writes it. require returns the kernel files for all requested kernels, so callers can use it as
 * a dependency step; run simply requests the configured kernels.
 */
package de.cydaria.bioinf.fingerid.cli.tools;

import de.cydaria.bioinf.ChemistryBase.ms.ft.FTree;
import de.cydaria.bioinf.ChemistryBase.ms.ft.IonTreeUtils;
import de.cydaria.bioinf.ChemistryBase.ms.utils.SimpleSpectrum;
import de.cydaria.bioinf.fingerid.HighorderKernel;
import de.cydaria.bioinf.fingerid.Kernel;
import de.cydaria.bioinf.fingerid.KernelApplication;
import de.cydaria.bioinf.fingerid.KernelCentering;
import de.cydaria.bioinf.fingerid.KernelToNumpyConverter;
import de.cydaria.bioinf.fingerid.Kernels;
import de.cydaria.bioinf.fingerid.PolynomialKernel;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.Compound;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class ComputeKernels implements CliTool {
    /**
     * compute the given kernels, use caching for trees and kernel matrices
     */
    public List<File> require(final Kernel[] kernels, ToolSet tools, final Configuration config, final Reporter reporter) {
        // The returned list covers every requested kernel, including high-order ones, which are
        // skipped here and only listed by path.
        try {
            Kernels kernel = new Kernels(config.getNumberOfThreads());

            // append all kernels we should compute
            final ArrayList<Kernel> kernelsToCompute = new ArrayList<>();
            final ArrayList<PolynomialKernel> pks = new ArrayList<PolynomialKernel>();
            for (Kernel k : kernels) {
                if (k instanceof HighorderKernel) continue; // high order kernels are not computed here
                // The existence of the kernel file alone marks a kernel as done; deleting the file
                // forces it to be recomputed.
                if (!config.getKernelFile(k.getName()).exists()) {
                    kernelsToCompute.add(k);
                    // Polynomial kernels are remembered so that their component kernels can be
                    // scheduled below.
                    if (k instanceof PolynomialKernel) pks.add((PolynomialKernel)k);
                    reporter.report(this, "compute " + k.getName());
                }
            }
            // everything is already computed, stop here
            if (kernelsToCompute.size()==0) {
                final List<File> kernelFiles = new ArrayList<>();
                for (Kernel k : kernels) kernelFiles.add(config.getKernelFile(k.getName()));
                return kernelFiles;
            }

            // read and preprocess compounds and trees
            List<Compound> compounds = config.getCompounds();
            config.getSirius();
            FTree[] trees = new FTree[compounds.size()];
            SimpleSpectrum[] spectra = new SimpleSpectrum[compounds.size()];
            double[] precursors = new double[compounds.size()];

            new IonTreeUtils();
            // Index k is the same in trees, spectra and precursors, so the rows and columns of
            // every kernel matrix follow the order of getCompounds.
            for (int k=0; k < compounds.size(); ++k) {

                trees[k] = config.getCompoundTree(compounds.get(k));
                spectra[k] = config.getSpectrum(compounds.get(k));
                precursors[k] = config.getPrecursorMass(compounds.get(k));
            }

            // Wrapped as synchronized because the callback below may add files from the worker
            // threads of Kernels.
            final List<File> files = Collections.synchronizedList(new ArrayList<File>());

            // also compute the component kernels of polynomial kernels
            HashSet<String> depNames = new HashSet<>();
            for (PolynomialKernel pk : pks) {
                for (Kernel k : pk.getComponents()) {
                    depNames.add(k.getName());
                }
            }
            // remove already planned names
            for (Kernel k : kernelsToCompute) {
                depNames.remove(k.getName());
            }
            // Components are added whether or not their kernel file already exists, so they are
            // recomputed and rewritten. For example, a missing polynomial kernel over A and B,
            // with only A already planned, adds B.
            Kernel[] missingKernels = Kernels.getKernelsByNames(depNames.toArray(new String[depNames.size()]));
            kernelsToCompute.addAll(Arrays.asList(missingKernels));

            final Kernels.PreprocessedData data = kernel.preprocessTrainKernels(spectra,precursors,trees,kernelsToCompute);
            // Centering is enabled only when the first argument is exactly --center.
            final boolean CENTER = (config.getArgs().length > 0 && config.getArgs()[0].equals("--center"));
            if (CENTER) System.out.println("CENTER KERNEL MATRICES!");
            long time = System.currentTimeMillis();
            kernel.computeTrainKernel(data, new KernelApplication() {
                @Override
                public void run(Kernel k, double[][] kernel) {
                    if (CENTER) {
                        // The matrix is centred before it is written, so the file holds the
                        // centred version.
                        new KernelCentering(kernel, true).applyToTrainMatrix(kernel);
                    }
                    final String name = k.getName();
                    final File kf = config.getKernelFile(name);
                    try {
                        System.out.println("Write " + kf.getName() + " to disc");
                        new KernelToNumpyConverter().writeToFile(kf, kernel);
                        files.add(kf);

                    } catch (IOException e) {
                        reporter.error(ComputeKernels.this,e);
                    }
                }
            });
            // The time measured below includes this shutdown.
            kernel.shutdown();
            long time2 = System.currentTimeMillis();
            System.out.println("Kernel Computation took " + ((time2-time)/1000d) + " seconds");
            // The extrapolation converts milliseconds per n squared into minutes for n = 20,000,
            // since 20000² / 60000 ≈ 6666.67. For example, 1,000 compounds taking 10,000 ms give
            // 0.01 ms per n², which projects to about 66.7 minutes.
            System.out.println("This is ~ " + (double)(time2-time)/((double)trees.length*trees.length) + " * n^2 milliseconds. For A 20,000x20,000 matrix this would be " + (double)(time2-time)/((double)trees.length*trees.length) * 6666.666666666667 + " minutes.");

            // Adds the files of requested kernels that were not written in this run, either
            // because they already existed or because they are high-order, after the newly written
            // ones.
            for (Kernel k : kernels) {
                final File kf = config.getKernelFile(k.getName());
                if (!files.contains(kf)) files.add(kf);
            }
            // Returns a plain copy detached from the synchronized list.
            return new ArrayList<>(files);
        } catch (IOException | RuntimeException e) {
            // reported, then handed on: a calling tool ends, not the whole program
            reporter.error(this, e);
            throw new RuntimeException(e);
        }
    }


    @Override
    public void run(ToolSet tools, Configuration config, final Reporter reporter) {
        // The returned list is ignored here; only the side effect of writing missing kernel files
        // matters.
        require(config.getKernels(), tools, config, reporter);
    }

    @Override
    public String getName() {
        return "compute-kernels";
    }

    @Override
    public String getDescription() {
        return "compute all kernel matrices (except ALIGNF)";
    }
}
