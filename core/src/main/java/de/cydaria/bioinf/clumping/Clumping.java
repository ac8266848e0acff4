package de.cydaria.bioinf.clumping;

import de.cydaria.bioinf.ChemistryBase.fp.Fingerprint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.IntConsumer;

/**
 * How much the compounds of a property clump together: the class of a property is the set of
 * fingerprints that have its bit (or, for the negative class, lack it; property -1 is the whole
 * set), and its pairwise similarities are compared with thresholds, with one another (clustering
 * in the graph of similar pairs) and with those of another set.
 */
public class Clumping {

    private final Fingerprint[] fingerprints;
    private final TanimotoSimilarity similarity;
    private final ExecutorService service;
    /**
     * the similarity of i and j (j < i) at i(i-1)/2 + j, once cached
     */
    private float[] cache;
    private int property = Integer.MIN_VALUE;
    private boolean negative;
    private int[] members;

    public Clumping(Fingerprint[] fingerprints, TanimotoSimilarity similarity, ExecutorService service) {
        this.fingerprints = fingerprints;
        this.similarity = similarity;
        this.service = service;
    }

    /**
     * computes all pairwise similarities once (n(n-1)/2 floats)
     */
    public void cache() {
        final long pairs = (long) fingerprints.length * (fingerprints.length - 1) / 2;
        if (pairs > Integer.MAX_VALUE - 8) throw new IllegalStateException("too many fingerprints to cache their " + pairs + " pairs");
        final float[] c = new float[(int) pairs];
        parallel(fingerprints.length, i -> {
            final int offset = (int) ((long) i * (i - 1) / 2);
            for (int j = 0; j < i; ++j) c[offset + j] = (float) similarity.similarity(fingerprints[i], fingerprints[j]);
        });
        this.cache = c;
    }

    /**
     * selects the class of a property for the following calls
     *
     * @param property absolute index of the bit, or -1 for all fingerprints
     * @param negative the fingerprints that lack the bit
     */
    public void setProperty(int property, boolean negative) {
        if (property == this.property && negative == this.negative) return;
        final int[] m = new int[fingerprints.length];
        int n = 0;
        for (int i = 0; i < fingerprints.length; ++i)
            if (property < 0 || fingerprints[i].isSet(property) != negative) m[n++] = i;
        this.members = Arrays.copyOf(m, n);
        this.property = property;
        this.negative = negative;
    }

    public int getClassSize(int property, boolean negative) {
        setProperty(property, negative);
        return members.length;
    }

    /**
     * the similarities of all pairs of the class
     */
    public double[] getAllPairwiseSimilarities(int property, boolean negative) {
        setProperty(property, negative);
        final double[] sims = new double[Math.toIntExact((long) members.length * (members.length - 1) / 2)];
        int k = 0;
        for (int i = 1; i < members.length; ++i)
            for (int j = 0; j < i; ++j) sims[k++] = similarity(members[i], members[j]);
        return sims;
    }

    /**
     * the similarities of n pairs of the class drawn at random (with replacement); none if the
     * class has fewer than two members
     */
    public double[] getSampledSimilarities(int property, int n, boolean negative) {
        setProperty(property, negative);
        if (members.length < 2) return new double[0];
        final Random r = new Random();
        final double[] sims = new double[n];
        for (int k = 0; k < n; ++k) {
            final int i = r.nextInt(members.length);
            int j = r.nextInt(members.length - 1);
            if (j >= i) ++j;
            sims[k] = similarity(members[i], members[j]);
        }
        return sims;
    }

    /**
     * the expected number of other class members at least this similar to a member:
     * (classSize - 1) times the fraction of the (all or sampled) pair similarities reaching the
     * threshold; 0 without pairs
     */
    public double clumpingCoefficient(double[] similarities, double threshold, int classSize) {
        if (similarities.length == 0) return 0d;
        int above = 0;
        for (double s : similarities) if (s >= threshold) ++above;
        return (classSize - 1d) * above / similarities.length;
    }

    /**
     * per threshold the average clustering coefficient of the graph on the class whose edges join
     * pairs at least that similar: for a member with d >= 2 neighbours, the fraction of the
     * d(d-1)/2 pairs of neighbours that are joined; members with fewer neighbours are left out
     * (0 if no member has two)
     */
    public double[] clusteringCoefficients(int property, boolean negative, double[] thresholds) {
        setProperty(property, negative);
        final int m = members.length;
        final BitSet[][] neighbours = new BitSet[thresholds.length][m];
        for (BitSet[] graph : neighbours)
            for (int i = 0; i < m; ++i) graph[i] = new BitSet(m);
        for (int i = 1; i < m; ++i)
            for (int j = 0; j < i; ++j) {
                final double s = similarity(members[i], members[j]);
                for (int t = 0; t < thresholds.length; ++t)
                    if (s >= thresholds[t]) {
                        neighbours[t][i].set(j);
                        neighbours[t][j].set(i);
                    }
            }
        final double[] coefficients = new double[thresholds.length];
        for (int t = 0; t < thresholds.length; ++t) {
            final BitSet[] graph = neighbours[t];
            final double[] local = new double[m];
            parallel(m, i -> {
                final int d = graph[i].cardinality();
                if (d < 2) {
                    local[i] = Double.NaN;
                    return;
                }
                long joined = 0;
                for (int j = graph[i].nextSetBit(0); j >= 0; j = graph[i].nextSetBit(j + 1)) {
                    final BitSet common = (BitSet) graph[j].clone();
                    common.and(graph[i]);
                    joined += common.cardinality();
                }
                local[i] = joined / (d * (d - 1d));
            });
            double sum = 0d;
            int counted = 0;
            for (double c : local)
                if (!Double.isNaN(c)) {
                    sum += c;
                    ++counted;
                }
            coefficients[t] = counted == 0 ? 0d : sum / counted;
        }
        return coefficients;
    }

    /**
     * a histogram of the values in [min, max] with equal bins; max falls into the last bin, values
     * outside are not counted
     */
    public int[] binData(double[] data, int numberOfBins, double min, double max) {
        final int[] bins = new int[numberOfBins];
        final double width = (max - min) / numberOfBins;
        for (double x : data) {
            if (x < min || x > max) continue;
            bins[Math.min(numberOfBins - 1, (int) ((x - min) / width))]++;
        }
        return bins;
    }

    /**
     * the probability that a similarity drawn from the sample exceeds one drawn from the
     * reference (ties count half): above 0.5 the sample's pairs are more alike, i.e. the sample is
     * less diverse than the reference
     */
    public static double computeLessDiverseScore(double[] reference, double[] sample) {
        if (reference.length == 0 || sample.length == 0) return 0.5;
        final double[] ref = reference.clone();
        Arrays.sort(ref);
        double wins = 0d;
        for (double s : sample) {
            final int below = lowerBound(ref, s), notAbove = lowerBound(ref, Math.nextUp(s));
            wins += below + 0.5 * (notAbove - below);
        }
        return wins / ((double) ref.length * sample.length);
    }

    /**
     * the number of values below x in the sorted array
     */
    private static int lowerBound(double[] sorted, double x) {
        int lo = 0, hi = sorted.length;
        while (lo < hi) {
            final int mid = (lo + hi) >>> 1;
            if (sorted[mid] < x) lo = mid + 1;
            else hi = mid;
        }
        return lo;
    }

    private double similarity(int i, int j) {
        if (cache == null) return similarity.similarity(fingerprints[i], fingerprints[j]);
        return i > j ? cache[(int) ((long) i * (i - 1) / 2 + j)] : cache[(int) ((long) j * (j - 1) / 2 + i)];
    }

    /**
     * runs the body for 0..n-1 in blocks on the executor and waits for all
     */
    private void parallel(int n, IntConsumer body) {
        final int blocks = Math.max(1, Math.min(n, 4 * Runtime.getRuntime().availableProcessors()));
        final List<Future<?>> futures = new ArrayList<>();
        for (int b = 0; b < blocks; ++b) {
            final int block = b;
            futures.add(service.submit(() -> {
                for (int i = block; i < n; i += blocks) body.accept(i);
            }));
        }
        try {
            for (Future<?> f : futures) f.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        } catch (ExecutionException e) {
            throw new RuntimeException(e.getCause());
        }
    }
}
