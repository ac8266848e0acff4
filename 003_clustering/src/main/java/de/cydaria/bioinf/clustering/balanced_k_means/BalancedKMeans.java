/*
 * Splits a dataset into k clusters whose sizes differ by at most one, by repeating k-means rounds
 * in which placing points into clusters is solved as a square assignment problem. Each round
 * builds an n-by-n cost matrix in which column j is a slot of cluster j % k. It hands the matrix
 * to HungarianAlgorithm and folds the chosen columns back into labels. The first round scores
 * points against k randomly drawn points, and later rounds score them against centroids of the
 * current labels, which the scorer supplies when it implements Centroider. The labels live in one
 * field that setPoints clears and that call reads, replaces and returns.
 */
package de.cydaria.bioinf.clustering.balanced_k_means;

import de.cydaria.bioinf.clustering.distance.Centroider;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.sf.javaml.clustering.Clusterer;
import net.sf.javaml.core.Dataset;
import net.sf.javaml.core.DefaultDataset;
import net.sf.javaml.core.Instance;
import net.sf.javaml.core.SparseInstance;
import net.sf.javaml.distance.DistanceMeasure;
import net.sf.javaml.distance.EuclideanDistance;

import org.slf4j.LoggerFactory;

public class BalancedKMeans implements Callable<int[]>, Runnable, Clusterer, Centroider {
    /**
     * Upper bound on counted iterations; Long.MAX_VALUE means no bound and is printed as Infinity.
     */
    private long maxIt = Long.MAX_VALUE;
    protected final int k;
    /**
     * Attribute count of the first point, set by setPoints and used as the length of the
     * arithmetic centroids.
     */
    private int dimension;
    private Dataset points;
    /**
     * Current label of each point, in the range [0, k); null makes call start from random
     * centroids.
     */
    private int[] clusters = null;
    private DistanceMeasure scorer;

    public BalancedKMeans(int k, DistanceMeasure scorer) {
        this.k = k;
        this.scorer = scorer;
        clearClusters();
    }

    public BalancedKMeans(int k) {
        this(k, new EuclideanDistance());
    }


    public void setMaxIt(long maxIt) {
        this.maxIt = maxIt;
    }

    public DistanceMeasure getScorer() {
        return scorer;
    }


    public void setScorer(DistanceMeasure scorer) {
        this.scorer = scorer;
    }

    public Dataset getPoints() {
        return points;
    }

    public void setPoints(Dataset points) {
        this.points = points;
        // Needs a non-empty dataset; clearing the labels makes the next call start afresh rather
        // than reuse labels that belong to other points.
        this.dimension = points.get(0).noAttributes();
        clearClusters();
    }

    public int[] getClustering() {
        return clusters;
    }

    public void setClustering(int[] clusters) {
        this.clusters = clusters;
    }

    public void clearClusters() {
        clusters = null;
    }

    @Override
    public int[] call() throws Exception {
        int iteration = 0;
        // Labels given through setClustering, or left from an earlier run on the same points, are
        // kept, so the run continues from them.
        if (this.clusters == null) {
            double[][] matrix = createInitialCostMatrix();
            HungarianAlgorithm algo = new HungarianAlgorithm(matrix);
            this.clusters = convertClusters(algo.execute());
            System.out.println("iteration: " + (++iteration) + " of " + (maxIt != Long.MAX_VALUE ? maxIt : "Infinity"));
        }
        boolean iterate = true;
        while (iterate) {
            double[][] matrix = createCostMatrix(this.clusters);
            HungarianAlgorithm algo = new HungarianAlgorithm(matrix);
            final int[] clusters = algo.execute();
            boolean continueIterating;
            // evaluateClustering stores the new labels even on the round that ends the loop, so
            // the labels returned are always the latest assignment.
            if (evaluateClustering(clusters)) {
                iteration++;
                // The loop stops when no label changed, or once the count passes a finite maxIt;
                // the count only grows on rounds that moved a point.
                if (iteration > maxIt && maxIt != Long.MAX_VALUE) continueIterating = false;
                else continueIterating = true;
            } else {
                continueIterating = false;
            }
            iterate = continueIterating;
            System.out.println("iteration: " + iteration + " of " + (maxIt != Long.MAX_VALUE ? maxIt : "Infinity"));

        }
        return this.clusters;
    }

    /**
     * Column j of the cost matrix is a slot of cluster j % k; with k = 3, column 7 becomes label
     * 1.
     */
    private int[] convertClusters(int[] clusters) {
        return Arrays.stream(clusters).map(cluster -> cluster % k).toArray();
    }

    /**
     * Counts points whose label differs from the stored one, then replaces the stored labels; true
     * means at least one point moved, and the stored array must be non-null and as long as the new
     * one.
     */
    private boolean evaluateClustering(int[] clusters) {
        clusters = convertClusters(clusters);
        int score = 0;
        for (int i = 0; i < clusters.length; i++) {
            if (clusters[i] != this.clusters[i]) ++score;
        }
        this.clusters = clusters;
        System.out.println(score);
        return score > 0;
    }

    @Override
    public List<Instance> clalculateCentroids(Dataset points, int[] clusters, int k) {
        // Each centroid is the arithmetic mean of its cluster's members; with at least k points,
        // every cluster owns a column, so assignment labels give each cluster a member and size is
        // not zero.
        final List<Instance> centroids = IntStream.range(0, k).parallel().mapToObj(idx -> {
            double[] center = new double[dimension];
            int size = 0;
            for (int i = 0; i < clusters.length; ++i) {
                if (clusters[i] == idx) {
                    final Instance p = points.get(i);
                    ++size;
                    for (int j = 0; j < center.length; ++j) {
                        center[j] += p.value(j);
                    }
                }
            }
            for (int i = 0; i < center.length; ++i) {
                center[i] /= size;
            }
            return new SparseInstance(center, 0d);
        }).collect(Collectors.toList());
        return centroids;
    }

    private List<Instance> calculateInitialCentroids() {
        // Points are drawn with replacement, so two initial centroids can be the same point.
        final Random rand = new Random();
        final int bound = points.size();
        final List<Instance> centroids = IntStream.range(0, k)
                .parallel()
                .mapToObj(idx -> points.get(rand.nextInt(bound)))
                .collect(Collectors.toList());
        return centroids;
    }

    protected double[][] createInitialCostMatrix() {
        final List<Instance> centroids = calculateInitialCentroids();
        return CostMatrixer.costMatrixFromArithmeticCentroids(points, centroids, scorer);

    }

    protected double[][] createCostMatrix(int[] clusters) {
        final List<Instance> centroids;
        // A scorer that is a Centroider, such as TanimotoDistance, supplies centroids that suit
        // its measure; any other scorer gets the arithmetic mean.
        if (scorer instanceof Centroider) {
            centroids = ((Centroider) scorer).clalculateCentroids(points, clusters, k);
        } else {
            centroids = clalculateCentroids(points, clusters, k);
        }
        final double[][] scores = CostMatrixer.costMatrixFromArithmeticCentroids(points, centroids, scorer);

        return scores;
    }

    public Dataset[] getClusters() {
        return createClusters(this.clusters);
    }

    @Override
    public void run() {
        // Exceptions from call are logged and not rethrown, so cluster goes on to read whatever
        // labels are stored.
        try {
            call();
        } catch (Exception e) {
            LoggerFactory.getLogger(getClass()).error("K-Means Failed", e);
        }
    }

    /**
     * Clusters the given dataset; a null argument keeps the points given to setPoints.
     */
    @Override
    public Dataset[] cluster(Dataset dataset) {
        // Passing the dataset already held keeps its labels, so clustering it again resumes from
        // them.
        if (dataset != null && dataset != points) setPoints(dataset);
        run();
        return getClusters();
    }

    /**
     * creates a perfectly balanced random clustering
     */
    public int[] getRandomClustering() {
        // With 10 points and k = 3, rest is 1 and size 3, so label 0 is used four times and labels
        // 1 and 2 three times each before shuffling.
        final int[] cluster = new int[getPoints().size()];
        final int rest = cluster.length % k;
        final int size = cluster.length / k;
        int idx = 0;
        for (int i = 0; i < k; ++i) {
            int s = size;
            if (i < rest) ++s;
            for (int j = 0; j < s; ++j) {
                cluster[idx++] = i;
            }
        }
        final List<Integer> cc = Arrays.stream(cluster).mapToObj(value -> new Integer(value)).collect(Collectors.toList());
        Collections.shuffle(cc);
        return cc.stream().mapToInt(f -> f).toArray();
    }

    public Dataset[] createClusters(int[] clusters) {
        Dataset[] r = new Dataset[k];
        for (int i = 0; i < k; ++i) r[i] = new DefaultDataset();
        for (int i = 0; i < clusters.length; ++i) {
            // Every label must lie in [0, k); point i goes into the dataset at its label.
            r[clusters[i]].add(points.instance(i));
        }
        return r;
    }
}
