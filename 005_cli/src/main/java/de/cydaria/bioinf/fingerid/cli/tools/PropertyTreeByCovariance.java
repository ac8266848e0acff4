/*
 * Builds a dependency tree over the molecular properties that the fingerprint mask allows and
 * writes its edges to a file. The platt values and reference labels of every allowed property are
 * loaded from prediction files. A thread pool then fills a full property-by-property matrix with
 * rating scores. The negated scores become the edge weights of a complete graph, whose Kruskal
 * minimum spanning tree links the most strongly covarying properties. The tree is oriented by a
 * breadth-first walk from the property with the largest summed score. The resulting parent->child
 * edges are written as absolute fingerprint indices.
 */
package de.cydaria.bioinf.fingerid.cli.tools;

import de.cydaria.bioinf.ChemistryBase.fp.MaskedFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.math.Statistics;
import de.cydaria.bioinf.fingerid.Prediction;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;

import gnu.trove.list.array.TDoubleArrayList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.list.linked.TIntLinkedList;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.procedure.TIntProcedure;
import gnu.trove.set.hash.TIntHashSet;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.jgrapht.alg.interfaces.SpanningTreeAlgorithm;
import org.jgrapht.alg.spanning.KruskalMinimumSpanningTree;
import org.jgrapht.graph.DefaultWeightedEdge;
import org.jgrapht.graph.SimpleWeightedGraph;

/**
 * Reads the platt and binary prediction files of all properties and computes, for each pair of properties,
 * the covariance of their platt values within each cell of the confusion matrix (weighted with the number of entries).
 *
 * Computes a minimum spanning tree across all properties based on the negated covariances.
 */
public class PropertyTreeByCovariance implements CliTool {

    /**
     * Stored by run so that writeToFile can read the output charset, so run must set it before
     * writeToFile is called.
     */
    private Configuration config;

    @Override
    public void run(ToolSet tools, Configuration config, Reporter reporter) {
        try {
            this.config = config;

            final Path outputFile;
            // Without an argument the output path comes from defaultOutputFile; otherwise the
            // first argument is the path.
            if (config.getArgs().length == 0) {
                outputFile = defaultOutputFile(config);
            } else {
                outputFile = Paths.get(config.getArgs()[0]);
            }

            System.out.println("start");

            final Prediction prediction;
            try {
                prediction = Prediction.loadFromFile(config.fingeridFile());
            } catch (IOException e) {
                reporter.error(this, e);
                return;
            }

            // Only the masked fingerprint version is needed from the model, so the prediction is
            // shut down right after it is read.
            final MaskedFingerprintVersion maskedFingerprintVersion = prediction.getFingerid().getMaskedFingerprintVersion();
            prediction.getFingerid().getInchis();
            prediction.shutdown();



            ////////////////////////////////////////////////////////////////////////////////////////////////////
            //      compute covariance for each pair of properties as common rating
            ////////////////////////////////////////////////////////////////////////////////////////////////////

            final int[] absIndices = maskedFingerprintVersion.allowedIndizes();
            final int numOfInstances = config.parseBinaryPredictionFile(absIndices[0]).length;

            final double[][] platts = new double[absIndices.length][];
            final boolean[][] refPropertiesArray = new boolean[absIndices.length][];

            config.getCompounds();

            // Arrays are indexed by relative position i, which maps to absolute fingerprint index
            // absIndices[i], and every later matrix and graph index is relative.
            for (int i = 0; i < absIndices.length; i++) {
                final int absIndex = absIndices[i];
                platts[i] = config.parsePlattPredictionFile(absIndex);
                refPropertiesArray[i] = config.parseBinaryPredictionFile(absIndex);
            }

            //parallel for loop
            int poolsize = Runtime.getRuntime().availableProcessors();
            // On machines with more than 20 processors only half are used; for example, 32
            // processors give 16 threads and 8 processors give 8.
            if (Runtime.getRuntime().availableProcessors()>20) poolsize /= 2;
            ExecutorService executorService = Executors.newFixedThreadPool(poolsize);
            List<Future> futures = new ArrayList<>();

            // Each task writes only its own row, so tasks never write the same cells. Every pair,
            // including the diagonal and both triangles, is rated.
            final double[][] correlations = new double[absIndices.length][absIndices.length];
            for (int i = 0; i < platts.length; i++) {
                final int rowIndex = i;
                final double[] platts1 = platts[i];
                final boolean[] binary1 = refPropertiesArray[i];
                futures.add(executorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        for (int j = 0; j < platts.length; j++) {
                            correlations[rowIndex][j] = rating(platts1, binary1, platts[j], refPropertiesArray[j]);

                        }
                    }
                }));
            }
            //wait for all tasks
            for (Future future : futures) {
                try {
                    // Waits for every row. The first interrupted or failed task stops the pool and
                    // ends the run before any graph is built.
                    future.get();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    reporter.warn(this, "problem with parallelization: InterruptedException");
                    executorService.shutdownNow();
                    return;
                } catch (ExecutionException e) {
                    reporter.warn(this, "problem with parallelization: ExecutionException");
                    e.printStackTrace();
                    executorService.shutdownNow();
                    return;
                }
            }


            // create covariance graph:
            // the distance between two properties is their negated covariance, so the
            // minimum spanning tree connects the most strongly covarying properties

            double[][] distance = negate(correlations);

            System.out.println("create graph and compute");

            // Vertices are the relative property indices 0 to n-1.
            SimpleWeightedGraph<Integer, DefaultWeightedEdge> graph = new SimpleWeightedGraph<Integer, DefaultWeightedEdge>(DefaultWeightedEdge.class);
            for (int i = 0; i < distance.length; i++) {
                graph.addVertex(i);
            }
            for (int i = 0; i < distance.length; i++) {
                // Only the upper triangle is read, since the simple graph holds one undirected
                // edge per pair, with weight distance[i][j].
                for (int j = i + 1; j < distance.length; j++) { //from right upper triangular matrix
                    DefaultWeightedEdge e = graph.addEdge(i, j);
                    graph.setEdgeWeight(e, distance[i][j]);
                }
            }

            // A minimum spanning tree over negated scores is a spanning tree that maximises the
            // summed scores.
            KruskalMinimumSpanningTree<Integer,DefaultWeightedEdge> kruskal = new KruskalMinimumSpanningTree<>(graph);
            SpanningTreeAlgorithm.SpanningTree<DefaultWeightedEdge> spanningTree = kruskal.getSpanningTree();

            // root is the property with the smallest summed distance to all others
            double minDist = Double.MAX_VALUE;
            int root = -1;
            for (int i = 0; i < distance.length; i++) {
                double[] row = distance[i];
                // The diagonal, a property's distance to itself, is removed, so root is the
                // property with the largest summed score to all others. For example, with rows
                // {-5,-1,-2}, {-1,-4,-3}, {-2,-3,-6}, the sums without the diagonal are -3, -4 and
                // -5, so root is 1.
                double s = sum(row)-row[i];
                if (s<minDist) {
                    root = i;
                    minDist = s;
                }
            }

            ////////////////////////////////////////////////////////////////////////////////////////////////////
            //  adjacency list splits graph in tree starting from root
            ///////////////////////////////////////////////////////////////////////////////////////////////////

            final Set<DefaultWeightedEdge> treeEdges = spanningTree.getEdges();
            // Each tree edge is recorded in both directions because the spanning tree's edges have
            // no orientation.
            final TIntObjectHashMap<TIntArrayList> idxToNeighbors = new TIntObjectHashMap<>();

            for (DefaultWeightedEdge edge : treeEdges) {
                int s = graph.getEdgeSource(edge); int t = graph.getEdgeTarget(edge);
                TIntArrayList list = idxToNeighbors.get(s);
                if (list == null) {
                    list = new TIntArrayList();
                    idxToNeighbors.put(s,list);
                }
                list.add(t);
                list = idxToNeighbors.get(t);
                if (list == null) {
                    list = new TIntArrayList();
                    idxToNeighbors.put(t,list);
                }
                list.add(s);
            }

            // -> start from root, put children in queue and use as roots
            // edge list contains {parent_ppcIdx, current_ppcIdx} tuples

            final List<int[]> edges = new ArrayList<>();
            final TIntHashSet used = new TIntHashSet();
            final TIntLinkedList idxQueue = new TIntLinkedList();

            idxQueue.add(root);

            while (!idxQueue.isEmpty()) {
                // Removing from the head of the queue makes the walk breadth-first, so parents are
                // emitted before their children.
                final int current = idxQueue.removeAt(0);
                used.add(current);
                // go to each neighbor
                TIntArrayList children = idxToNeighbors.get(current);

               children.forEach(new TIntProcedure() {
                    @Override
                    public boolean execute(int value) {
                        // A vertex's parent is already in used, so only its children are queued,
                        // and each becomes the second element of a {parent, child} edge.
                        if (!used.contains(value)) {
                            idxQueue.add(value);
                            edges.add(new int[]{current, value});
                        }
                        return true;
                    }
                });
            }

            ////////////////////////////////////////////////////////////////////////////////////////////////////
            //      done: write tree edges to output file
            ///////////////////////////////////////////////////////////////////////////////////////////////////
            System.out.println("write output");
            writeToFile(outputFile, edges, maskedFingerprintVersion);

            executorService.shutdown();

        } catch (IOException e) {
            reporter.error(this, e);
        }
    }

    /**
     * How strongly two properties depend on each other: the covariance of their platt values
     * within each cell of their reference labels, summed weighted with the cell sizes.
     */
    protected double rating(double[] platts1, boolean[] binary1, double[] platts2, boolean[] binary2) {
        //fill CM bins with probabilities for TP, FP, FN, TN conditioned on ref vectors
        TDoubleArrayList[] bins1 = new TDoubleArrayList[4];
        TDoubleArrayList[] bins2 = new TDoubleArrayList[4];
        // Every cell starts with the four value pairs (0,0), (0,1), (1,0) and (1,1), so no cell is
        // empty even when no compound falls into it.
        for (int k = 0; k < bins1.length; k++) {
            bins1[k] = new TDoubleArrayList();
            bins2[k] = new TDoubleArrayList();

            bins1[k].add(0d);
            bins1[k].add(0d);
            bins1[k].add(1d);
            bins1[k].add(1d);
            bins2[k].add(0d);
            bins2[k].add(1d);
            bins2[k].add(0d);
            bins2[k].add(1d);
        }
        // Walks the compounds by index, so both reference vectors and both platt arrays are read
        // at the same positions.
        for (int k = 0; k < binary1.length; k++) {
            boolean b1 = binary1[k];
            boolean b2 = binary2[k];
            // The cell is chosen only by the two reference vectors: 0 if both
            // are true, 1 if only binary1 is true, 2 if only binary2 is true, 3 if neither
            // is true.
            if (b1) {
                if (b2) {
                    bins1[0].add(platts1[k]); //TP
                    bins2[0].add(platts2[k]);
                } else {
                    bins1[1].add(platts1[k]); //FP
                    bins2[1].add(platts2[k]);
                }
            } else {
                if (b2) {
                    bins1[2].add(platts1[k]); //FN
                    bins2[2].add(platts2[k]);
                } else {
                    bins1[3].add(platts1[k]); //TN
                    bins2[3].add(platts2[k]);
                }
            }
        }
        //compute covariance for each CM cell and sum up weighted with number of entries
        double avg_corr = 0;
        for (int k = 0; k < bins1.length; k++) {
            // The weight is the cell's size including the four seed pairs; for example, a cell
            // holding 10 compounds is weighted by 14.
            avg_corr += (Statistics.covariance(bins1[k].toArray(), bins2[k].toArray())*bins1[k].size());
        }
        return avg_corr;
    }

    /**
     * where the tree goes without an argument
     */
    protected Path defaultOutputFile(Configuration config) {
        // Used by run when no output path is given as an argument.
        return config.propertiesCovarianceTreeFile().toPath();
    }

    private void writeToFile(Path output, List<int[]> edges, MaskedFingerprintVersion maskedFingerprintVersion) {
        try (BufferedWriter writer = Files.newBufferedWriter(output, config.getCharset())) {
                for (int[] edge : edges) {
                    // Edges hold relative indices and are translated back to absolute fingerprint
                    // indices. For example, the edge {0, 3} is written as
                    // "absIndices[0]->absIndices[3];".
                    int u = maskedFingerprintVersion.getAbsoluteIndexOf(edge[0]);
                    int v = maskedFingerprintVersion.getAbsoluteIndexOf(edge[1]);
                    writer.write(String.valueOf(u) + "->" + String.valueOf(v) + ";\n");
                }
                writer.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private double[][] negate(double[][] matrix) {
        // Expects a square matrix, since the inner loop also runs up to the row count.
        double[][] negation = new double[matrix.length][matrix[0].length];
        for (int i = 0; i < negation.length; i++) {
            for (int j = 0; j < negation.length; j++) {
                negation[i][j] = -matrix[i][j];
            }
        }
        return negation;
    }

    private double sum(double[] array) {
        // Used by run to pick the root from a row total.
        double sum = 0d;
        for (double d : array) sum +=d;
        return sum;
    }


    @Override
    public String getName() {
        return "covariance-tree";
    }

    @Override
    public String getDescription() {
        return "computes a tree representing the dependencies between molecular properties, using correlation on compounds in database";
    }




}
