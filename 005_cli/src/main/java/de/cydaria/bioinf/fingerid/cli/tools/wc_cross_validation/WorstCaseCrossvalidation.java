/*
 * Splits an existing clustering, which maps cluster ids to print names, into a given number of
 * cross-validation batches, keeping every cluster whole inside one batch. run reads positional
 * arguments (clustering file, prints directory, batch count, method, iterations, optional no-mask
 * flag) and picks a path. "STRAT" repeats iterative stratification and keeps the split with the
 * most even batch sizes. Every other method runs balanced k-means over per-cluster consensus
 * prints, or random assignment for "RAND". Both paths score splits with LeanableMolPropsEvaluation
 * for each minimum property count and write one .wccvs file per score under a "wccv" subdirectory
 * of the prints directory.
 */
package de.cydaria.bioinf.fingerid.cli.tools.wc_cross_validation;

import de.cydaria.bioinf.clustering.balanced_k_means.NoCentroidBanlancedKmeans;
import de.cydaria.bioinf.clustering.distance.MoecularProtertyDistance;
import de.cydaria.bioinf.fingerid.Mask;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;

import gnu.trove.list.TDoubleList;
import gnu.trove.list.array.TDoubleArrayList;
import gnu.trove.map.TIntIntMap;
import gnu.trove.set.TIntSet;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.sf.javaml.core.Dataset;
import net.sf.javaml.core.DefaultDataset;
import net.sf.javaml.core.Instance;
import net.sf.javaml.core.SparseInstance;

public class WorstCaseCrossvalidation implements CliTool {

    /**
     * Only index 0 (stratification) and index 2 (random assignment) are compared against the
     * method argument; "KMEANS" and any unknown method both reach the k-means path.
     */
    String[] METHODS = {"STRAT", "KMEANS", "RAND"};
    /**
     * Each entry contributes numOfScores scores, so a flat score index i belongs to minimum count
     * numberOfMinProps[i / numOfScores] and score name i % numOfScores; with three score names, i
     * = 7 gives count 15 and name index 1.
     */
    int[] numberOfMinProps = {5, 10, 15, 20};
    final int numOfScores = LeanableMolPropsEvaluation.SCORE_NAMES.length;
    private int iterations;
    private Path clusteringFile;
    private Path printsFiles;
    private String meth;
    private Mask mask;

    @Override
    public void run(ToolSet tools, Configuration config, Reporter reporter) {

        // In the STRAT path this is the number of non-improving rounds allowed before stopping; in
        // the k-means path it is the number of independent runs.
        iterations = Integer.valueOf(config.getArgs()[4]);

        clusteringFile = Paths.get(config.getArgs()[0]);
        printsFiles = Paths.get(config.getArgs()[1]);
        meth = config.getArgs()[3];
        meth = meth == null ? "" : meth;

        try {
            mask = config.getMask();
            // The length check keeps the optional sixth argument from indexing past the array;
            // only the exact NO_MASK value drops the configured mask.
            if (config.getArgs().length > 5 && config.getArgs()[5] != null && config.getArgs()[5].equals(ClusteringUtils.NO_MASK)) {
                mask = null;
            }


            Map<Integer, List<String>> clustering = ClusteringUtils.readClustering(clusteringFile);
            int batches = Integer.valueOf(config.getArgs()[2]);
            // Filled in by the reader calls with the fingerprint length, then shared by every
            // later array and instance size.
            AtomicInteger dimension = new AtomicInteger();

            if (METHODS[0].equals(meth)) {
                Set<String>[] wccvFinal = calculateStratWCCV(clustering, batches, dimension, printsFiles, mask, iterations);
                Path out = printsFiles.resolve("wccv");
                Files.createDirectories(out);
                // The batch count in the name comes from the returned split, not from the batches
                // argument.
                out = out.resolve("fpt-k" + clustering.size() + "-n" + wccvFinal.length + "-" + METHODS[0] + ".wccv");
                BufferedWriter writer = Files.newBufferedWriter(out, Charset.forName("UTF-8"));

                // Writes one line per print name: the name, a tab and its batch index.
                for (int i = 0; i < wccvFinal.length; i++) {
                    Set<String> strings = wccvFinal[i];
                    for (String string : strings) {
                        writer.write(string);
                        writer.write("\t");
                        writer.write(String.valueOf(i));
                        writer.newLine();
                    }
                }
                writer.flush();
                writer.close();
            } else {
                calculateKmeansWCCV(clustering, batches, dimension, printsFiles, mask, iterations);
            }


        } catch (IOException e) {
            // Wrapped so the exception can leave run, whose signature declares no checked
            // exceptions.
            throw new UncheckedIOException(e);
        }

    }


    /**
     * Runs iterations independent clusterings of the cluster consensus prints, scores each one,
     * and writes one file per score that lists all clusterings sorted by that score.
     */
    private void calculateKmeansWCCV(Map<Integer, List<String>> clustering, int batches, AtomicInteger dimension, Path printDir, Mask mask, int iterations) throws IOException {


        Map<String, Instance> prints = ClusteringUtils.readPrintsToDataset(printDir, dimension, mask);
        Dataset consensusPrints = ClusteringUtils.calculateConsensusPrintsToDataset(clustering, prints, dimension);

        List<String> names = prints.keySet().stream().sorted().collect(Collectors.toList());

        // absFreq sums the consensus prints position by position, and occs counts how many prints
        // are positive there; values 2, 0 and 3 at one position give 5 and 2.
        Instance absFreq = new SparseInstance(dimension.get());
        double[] occs = new double[dimension.get()];
        for (Instance print : consensusPrints) {
            absFreq = absFreq.add(print);
            for (int i = 0; i < occs.length; i++) {
                if (print.value(i) > 0) occs[i]++;
            }
        }
        // Effectively final copy so the lambdas below can capture it.
        final Instance fabsFreq = absFreq;

        System.out.println("Starting balanced k-means ");

        // Each iteration builds its own distance object and clusterer. Across runs it shares only
        // fabsFreq, occs and consensusPrints.
        final Map<Dataset[], Map<String, Integer>> wccvs = IntStream.range(0, iterations).parallel().mapToObj(iter -> {
            MoecularProtertyDistance distancer = new MoecularProtertyDistance();
            distancer.setAbsFreq(fabsFreq);
            distancer.setOccs(new SparseInstance(occs));
            distancer.setK(batches);

            NoCentroidBanlancedKmeans meanser = new NoCentroidBanlancedKmeans(distancer.getK(), distancer);
            meanser.setPoints(consensusPrints);
            // RAND skips the optimisation and keeps a random assignment of clusters to batches.
            if (meth.equals(METHODS[2])) {
                meanser.setClustering(meanser.getRandomClustering());
            } else meanser.run();

            return meanser;
        }).collect(Collectors.toMap(meanser -> meanser.getClusters(), meanser -> {
            int[] wccv = meanser.getClustering();
            Map<String, Integer> fin = new HashMap<>();
            IntStream.range(0, wccv.length).forEach(i -> {
                for (String printName : clustering.get(i)) {
                    fin.put(printName, wccv[i]);
                }
            });
            return fin;
        }));

        System.out.println("k-means finished");
        System.out.println("Evaluating claustering");


        // Each list holds numOfScores scores for each minimum count, in the order of
        // numberOfMinProps.
        final Map<Dataset[], TDoubleList> clusterings = wccvs.keySet().parallelStream().collect(Collectors.toMap(c -> c, c -> {
            LeanableMolPropsEvaluation evaler = new LeanableMolPropsEvaluation(fabsFreq);
            TDoubleArrayList list = new TDoubleArrayList(numberOfMinProps.length * numOfScores);
            for (int minProp : numberOfMinProps) {
                evaler.setMinPropNum(minProp);
                list.addAll(evaler.scores(c));
            }
            return list;
        }));

        System.out.println("Evaluation Done");
        System.out.println("Writing output");
        // Every list has the same layout, so the first one gives the length; with zero iterations
        // the map is empty and next() throws.
        int length = clusterings.values().iterator().next().size();
        IntStream.range(0, length).forEach(i -> {
            int minPros = numberOfMinProps[i / numOfScores];

            // Ascending order by the i-th score only.
            List<Dataset[]> sortedFinal = wccvs.keySet().stream().sorted((o1, o2) -> {
                return Double.compare(clusterings.get(o1).get(i), clusterings.get(o2).get(i));
            }).collect(Collectors.toList());

            try {
                Path out = printsFiles.resolve("wccv");
                Files.createDirectories(out);
                int o = i % numOfScores;
                out = out.resolve("fpt-k" + clustering.size() + "-n" + batches + "-" + LeanableMolPropsEvaluation.SCORE_NAMES[o] + "-" + minPros + "-" + meth + ".wccvs");
                BufferedWriter writer = Files.newBufferedWriter(out, Charset.forName("UTF-8"));
                for (Dataset[] dat : sortedFinal) {
                    Map<String, Integer> printToBatch = wccvs.get(dat);
                    // Each line holds the score, then the batch of every print in sorted name
                    // order, all tab-separated, ending with a trailing tab.
                    writer.write(String.valueOf(clusterings.get(dat).get(i)));
                    writer.write("\t");
                    for (String string : names) {
                        writer.write(printToBatch.get(string).toString());
                        writer.write("\t");
                    }
                    writer.newLine();
                }
                writer.flush();
                writer.close();
            } catch (IOException e) {
                // The failure is printed and the remaining score files are still written.
                e.printStackTrace();
            }
        });


        System.out.println("FINISHED");
    }

    /**
     * Repeats stratification until iterations rounds in a row bring no smaller size imbalance,
     * then scores the best split, writes one single-line file per score, and returns the best
     * print-name batches.
     */
    private Set<String>[] calculateStratWCCV(Map<Integer, List<String>> clustering, int batches, AtomicInteger dimension, Path printDir, Mask mask, int iterations) throws IOException {
        Map<String, TIntIntMap> prints = ClusteringUtils.readPrints(printDir, dimension, mask);
        List<TIntIntMap> consensusPrints = ClusteringUtils.calculateConsensusPrints(clustering, prints, dimension);

        Set<String>[] wccvFinal = new HashSet[0];
        TIntSet[] wccvClusterFinal = null;
        // Starts at the int maximum, so the first round's split is normally accepted.
        long distance = Integer.MAX_VALUE;
        int convergence = 0;
        // repeat stratification until no better balanced split was found for `iterations` rounds in a row
        while (convergence < iterations) {
            IterativeStratification strat = new IterativeStratification();
            strat.setNumOfBatches(batches);
            strat.setFingerPrints(consensusPrints, dimension.get());
            strat.run();

            TIntSet[] wccvCluster = strat.getResult();
            // Turns each batch of cluster indices into the union of the print names of those
            // clusters.
            Set<String>[] wccv = Arrays.stream(wccvCluster).map(clusterBatch -> {
                Set<String> printBatch = new HashSet<>();
                clusterBatch.forEach(i -> {
                    printBatch.addAll(clustering.get(i));
                    return true;
                });
                return printBatch;
            }).toArray(HashSet[]::new);

            // Sums absolute size differences over all ordered pairs, so each pair counts twice;
            // sizes 4, 6 and 5 give 2·(2+1+1) = 8, and equal sizes give 0.
            long nuD = 0;
            for (Set<String> s1 : wccv) {
                for (Set<String> s2 : wccv) {
                    nuD += Math.abs(s1.size() - s2.size());
                }
            }
            // The comparison is strict, so a tie counts toward convergence and does not replace
            // the stored split.
            if (nuD < distance) {
                convergence = 0;
                wccvFinal = wccv;
                wccvClusterFinal = wccvCluster;
                distance = nuD;
                System.out.println("distance=" + distance);
                for (Set<String> set : wccv) {
                    System.out.println("batchsize=" + set.size());
                }
                System.out.println();
            } else convergence++;
        }

        System.out.println("Eval");


        // Converts the best cluster split into datasets for the evaluator; each consensus map
        // entry sets its index in a zero-filled array, and the class value is 0.0.
        final Dataset[] wccvDat = Arrays.stream(wccvClusterFinal).map(set -> {
            Dataset d = new DefaultDataset(Arrays.stream(set.toArray()).mapToObj(idx -> {
                return consensusPrints.get(idx);
            }).map(map -> {
                double[] i = new double[dimension.get()];
                map.forEachEntry((k, v) -> {
                    i[k] = v;
                    return true;
                });
                return (Instance) new SparseInstance(i, 0.0);
            }).collect(Collectors.toList()));

            return d;
        }).toArray(Dataset[]::new);

        // Column sums of all consensus prints, the same total frequency the k-means path builds as
        // absFreq.
        double[] c = new double[dimension.get()];
        for (TIntIntMap print : consensusPrints) {
            print.forEachEntry((k, v) -> {
                c[k] += v;
                return true;
            });
        }

        Instance fabsFreq = new SparseInstance(c);
        LeanableMolPropsEvaluation evaler = new LeanableMolPropsEvaluation(fabsFreq);
        TDoubleArrayList list = new TDoubleArrayList(numberOfMinProps.length * numOfScores);

        for (int minProp : numberOfMinProps) {
            evaler.setMinPropNum(minProp);
            list.addAll(evaler.scores(wccvDat));
        }


        // Effectively final alias for use in the lambda below.
        Set<String>[] wccvFinalFinal = wccvFinal;
        List<String> names = prints.keySet().stream().sorted().collect(Collectors.toList());

        int length = list.size();
        // One file per score; each holds a single line, with the score followed by the batch of
        // each print name in sorted order.
        IntStream.range(0, length).forEach(i -> {
            int minPros = numberOfMinProps[i / numOfScores];

            try {
                Path out = printsFiles.resolve("wccv");
                Files.createDirectories(out);
                int o = i % numOfScores;
                out = out.resolve("fpt-k" + clustering.size() + "-n" + batches + "-" + LeanableMolPropsEvaluation.SCORE_NAMES[o] + "-" + minPros + "-" + meth + ".wccvs");
                BufferedWriter writer = Files.newBufferedWriter(out, Charset.forName("UTF-8"));
                writer.write(String.valueOf(list.get(i)));
                writer.write("\t");
                for (String string : names) {
                    // The first batch containing the name wins; a name found in no batch writes
                    // nothing.
                    for (int j = 0; j < wccvFinalFinal.length; j++) {
                        if (wccvFinalFinal[j].contains(string)) {
                            writer.write(String.valueOf(j));
                            writer.write("\t");
                            break;
                        }
                    }
                }
                writer.flush();
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        // run writes these batches to the .wccv name-to-batch listing.
        return wccvFinal;
    }


    @Override
    public String getName() {
        return "create-wccv";
    }

    @Override
    public String getDescription() {
        return "Calculates for a given clustering a cross validation batches";
    }

}
