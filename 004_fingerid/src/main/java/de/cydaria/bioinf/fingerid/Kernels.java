package de.cydaria.bioinf.fingerid;

import de.cydaria.bioinf.ChemistryBase.ms.ft.FTree;
import de.cydaria.bioinf.ChemistryBase.ms.utils.SimpleSpectrum;
import de.cydaria.bioinf.fingerid.kernels.LB;
import de.cydaria.bioinf.fingerid.kernels.NB;
import de.cydaria.bioinf.fingerid.kernels.PPKr;
import de.cydaria.bioinf.fingerid.kernels.RbfKernel;
import de.cydaria.bioinf.fingerid.kernels.UFS;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Computes kernels between compounds (fragmentation tree, spectrum and precursor m/z) on a pool
 * of threads: the training kernel matrices, rows of query compounds against the training
 * compounds and the queries' self-kernels (norms). The training side is prepared once
 * ({@link PreprocessedData}). Call {@link #shutdown()} when done.
 */
public class Kernels {
    private final ExecutorService service;

    public Kernels(int threads) {
        this.service = Executors.newFixedThreadPool(threads);
    }

    public void shutdown() {
        service.shutdown();
    }

    /**
     * The kernels of the given names, in their order; unknown names are left out. Known names:
     * LB, NB, PPKr, UFS, and "name~gamma" for the {@link RbfKernel} on a known kernel.
     */
    public static Kernel[] getKernelsByNames(String[] names) {
        final List<Kernel> kernels = new ArrayList<>();
        for (String name : names) {
            final Kernel k = getKernelByName(name);
            if (k != null) kernels.add(k);
        }
        return kernels.toArray(new Kernel[kernels.size()]);
    }

    private static Kernel getKernelByName(String name) {
        switch (name) {
            case "LB":
                return new LB();
            case "NB":
                return new NB();
            case "PPKr":
                return new PPKr();
            case "UFS":
                return new UFS();
        }
        final int tilde = name.lastIndexOf('~');
        if (tilde < 0) return null;
        final Kernel underlying = getKernelByName(name.substring(0, tilde));
        try {
            return underlying == null ? null : new RbfKernel(underlying, Double.parseDouble(name.substring(tilde + 1)));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * the normalised kernel value kij / sqrt(kii * kjj); 0 where a compound's kernel with itself is
     * 0 (e.g. a tree without losses), as then kij is 0 as well
     */
    public static double norm(double kij, double kii, double kjj) {
        final double product = kii * kjj;
        return product == 0d ? 0d : kij / Math.sqrt(product);
    }

    /**
     * Prepares the kernels for the training compounds (spectra, precursor m/z and trees in one
     * order). A high-order kernel is computed from its underlying kernel, which is prepared in its
     * place.
     */
    public PreprocessedData preprocessTrainKernels(SimpleSpectrum[] spectra, double[] precursors, FTree[] trees, List<Kernel> kernels) {
        return prepare(new HashMap<String, Object>(), spectra, precursors, trees, kernels);
    }

    /**
     * As {@link #preprocessTrainKernels}, but takes the prepared data of the kernels found in the
     * cache: a Java-serialized map from kernel name to the data the kernel prepared for the same
     * training compounds (the map of {@link PreprocessedData}). The other kernels are prepared
     * anew. The stream is not closed.
     */
    @SuppressWarnings("unchecked")
    public PreprocessedData loadFromFileAndRecomputeTheRest(InputStream cache, SimpleSpectrum[] spectra, double[] precursors, FTree[] trees, List<Kernel> kernels) throws IOException {
        final Map<String, Object> cached;
        try {
            cached = (Map<String, Object>) new ObjectInputStream(cache).readObject();
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException("not a kernel cache", e);
        }
        return prepare(cached, spectra, precursors, trees, kernels);
    }

    private PreprocessedData prepare(Map<String, Object> cached, SimpleSpectrum[] spectra, double[] precursors, FTree[] trees, List<Kernel> kernels) {
        final PreprocessedData data = new PreprocessedData(trees, spectra, precursors);
        for (Kernel k : kernels) {
            if (k instanceof HighorderKernel) data.highorderKernels.add((HighorderKernel) k);
            final Kernel computed = k instanceof HighorderKernel ? ((HighorderKernel) k).underlyingKernel() : k;
            if (!(computed instanceof TreeKernel || computed instanceof MsKernel))
                throw new IllegalArgumentException("Cannot compute kernel " + computed.getName());
            data.kernels.putIfAbsent(computed.getName(), computed);
        }
        final KernelRequirements requirements = new KernelRequirements(trees, spectra, precursors);
        final Map<String, Future<Object>> futures = new LinkedHashMap<>();
        for (final Kernel k : data.kernels.values()) {
            if (cached.containsKey(k.getName())) {
                data.prepared.put(k.getName(), cached.get(k.getName()));
            } else {
                futures.put(k.getName(), service.submit(new Callable<Object>() {
                    @Override
                    public Object call() {
                        return k instanceof TreeKernel ? ((TreeKernel<?>) k).prepare(trees, spectra, precursors, requirements)
                                : ((MsKernel<?>) k).prepare(trees, spectra, precursors, requirements);
                    }
                }));
            }
        }
        for (Map.Entry<String, Future<Object>> e : futures.entrySet()) data.prepared.put(e.getKey(), get(e.getValue()));
        return data;
    }

    /**
     * The N x N matrix of each prepared kernel (high-order kernels are not computed), handed to
     * the application as soon as it is complete.
     */
    public void computeTrainKernel(final PreprocessedData data, KernelApplication application) {
        final int n = data.trees.length;
        for (final Kernel k : data.kernels.values()) {
            final double[][] matrix = rows(data, k, data.trees, data.spectra, data.precursors, true);
            for (int i = 0; i < n; ++i) {
                for (int j = 0; j < i; ++j) matrix[i][j] = matrix[j][i];
            }
            application.run(k, matrix);
        }
    }

    /**
     * The M x N matrix (test compounds against training compounds) of each prepared kernel
     * (high-order kernels are not computed), handed to the application as soon as it is complete.
     */
    public void computeTestKernel(final PreprocessedData data, final FTree[] trees, final SimpleSpectrum[] spectra, final double[] precursors, KernelApplication application) {
        for (final Kernel k : data.kernels.values()) application.run(k, rows(data, k, trees, spectra, precursors, false));
    }

    /**
     * per given compound its row against the training compounds, computed in parallel; with
     * upperTriangle (the training compounds themselves) only from the diagonal on
     */
    private double[][] rows(final PreprocessedData data, final Kernel k, final FTree[] trees, final SimpleSpectrum[] spectra, final double[] precursors, final boolean upperTriangle) {
        final int n = data.trees.length;
        final double[][] matrix = new double[trees.length][n];
        final List<Future<Object>> rows = new ArrayList<>();
        for (int i = 0; i < trees.length; ++i) {
            final int I = i;
            rows.add(service.submit(new Callable<Object>() {
                @Override
                public Object call() {
                    computeRow(data, k, trees[I], spectra[I], precursors[I], matrix[I], upperTriangle ? I : 0, n);
                    return null;
                }
            }));
        }
        for (Future<Object> f : rows) get(f);
        return matrix;
    }

    /**
     * The row of the query compound against the training compounds, per prepared kernel name; a
     * high-order kernel is found under its underlying kernel's name, untransformed.
     */
    public Map<String, double[]> computeKernelFor(final PreprocessedData data, final FTree tree, final SimpleSpectrum spectrum, final double precursor) {
        final Map<String, Future<double[]>> futures = new LinkedHashMap<>();
        for (final Kernel k : data.kernels.values()) {
            futures.put(k.getName(), service.submit(new Callable<double[]>() {
                @Override
                public double[] call() {
                    final double[] row = new double[data.trees.length];
                    computeRow(data, k, tree, spectrum, precursor, row, 0, row.length);
                    return row;
                }
            }));
        }
        final Map<String, double[]> rows = new HashMap<>();
        for (Map.Entry<String, Future<double[]>> e : futures.entrySet()) rows.put(e.getKey(), get(e.getValue()));
        return rows;
    }

    /**
     * The kernel of the query compound with itself, per prepared kernel name; under the name of a
     * high-order kernel stands its underlying kernel's norm (see
     * {@link HighorderKernel#computeNorm}).
     */
    public Map<String, Double> computeNorms(PreprocessedData data, FTree tree, SimpleSpectrum spectrum, double precursor) {
        final Map<String, Double> norms = new HashMap<>();
        for (Kernel k : data.kernels.values()) norms.put(k.getName(), computeNorm(data, k, tree, spectrum, precursor));
        for (HighorderKernel h : data.highorderKernels) norms.put(h.getName(), norms.get(h.underlyingKernel().getName()));
        return norms;
    }

    @SuppressWarnings("unchecked")
    private static void computeRow(PreprocessedData data, Kernel k, FTree tree, SimpleSpectrum spectrum, double precursor, double[] target, int from, int to) {
        final Object prepared = data.prepared.get(k.getName());
        if (k instanceof TreeKernel)
            ((TreeKernel<Object>) k).computeRow(data.trees, tree, spectrum, precursor, target, from, to, prepared);
        else
            ((MsKernel<Object>) k).computeRow(spectrum, precursor, data.spectra, data.precursors, target, from, to, prepared);
    }

    @SuppressWarnings("unchecked")
    private static double computeNorm(PreprocessedData data, Kernel k, FTree tree, SimpleSpectrum spectrum, double precursor) {
        final Object prepared = data.prepared.get(k.getName());
        return k instanceof TreeKernel ? ((TreeKernel<Object>) k).computeNorm(tree, spectrum, precursor, prepared)
                : ((MsKernel<Object>) k).computeNorm(spectrum, precursor, prepared);
    }

    private static <T> T get(Future<T> future) {
        try {
            return future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        } catch (ExecutionException e) {
            throw new RuntimeException(e.getCause());
        }
    }

    /**
     * The training compounds and what each kernel prepared for them (by kernel name; a
     * Java-serialized map of it is a cache for {@link #loadFromFileAndRecomputeTheRest}).
     */
    public static class PreprocessedData {
        private final FTree[] trees;
        private final SimpleSpectrum[] spectra;
        private final double[] precursors;
        private final Map<String, Kernel> kernels = new LinkedHashMap<>();
        private final List<HighorderKernel> highorderKernels = new ArrayList<>();
        final HashMap<String, Object> prepared = new HashMap<>();

        private PreprocessedData(FTree[] trees, SimpleSpectrum[] spectra, double[] precursors) {
            this.trees = trees;
            this.spectra = spectra;
            this.precursors = precursors;
        }
    }
}
