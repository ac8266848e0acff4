/*
 * Reads clustering assignments and fingerprint files and sums the fingerprints of each cluster.
 * readClustering groups compound names by integer cluster id. readPrints and readPrintsToDataset
 * turn each .fpt file under a directory into a sparse vector, keyed by file name, either as a
 * Trove map or as a Java-ML instance. The two consensus methods add up the vectors of each
 * cluster's members, looking them up by name, so both inputs must use the same names. The shared
 * AtomicInteger carries the print length from reading to summing.
 */
package de.cydaria.bioinf.fingerid.cli.tools.wc_cross_validation;

import de.cydaria.bioinf.fingerid.Mask;

import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntIntHashMap;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.sf.javaml.core.Dataset;
import net.sf.javaml.core.DefaultDataset;
import net.sf.javaml.core.Instance;
import net.sf.javaml.core.SparseInstance;

public class ClusteringUtils {
    public static int CV_BATCHES = 10;
    public static String NO_MASK = "NO_MASK";

    public static Map<Integer, List<String>> readClustering(Path clusteringFile) throws IOException {

        // Each line is a name, a tab and a cluster id, e.g. lines "a\t0" and "b\t0" give {0=[a,
        // b]}; a line without a tab or with a non-integer id throws.
        return Files.readAllLines(clusteringFile)
                .parallelStream()
                .map(line -> line.split("\t"))
                .collect(Collectors.groupingBy(e -> Integer.valueOf(e[1]), Collectors.mapping(e -> e[0], Collectors.toList())));
    }

    public static LinkedHashMap<String, TIntIntMap> readPrints(Path printsFiles) throws IOException {
        return readPrints(printsFiles, new AtomicInteger(), null);
    }

    public static LinkedHashMap<String, TIntIntMap> readPrints(Path printsFiles, Mask mask) throws IOException {
        return readPrints(printsFiles, new AtomicInteger(), mask);
    }

    /**
     * dimension is reset to 0 and then set to the length of each print read, so it ends as the
     * length of the last one; prints are expected to share one length.
     */
    public static LinkedHashMap<String, TIntIntMap> readPrints(Path printsFiles, AtomicInteger dimension, Mask mask) throws IOException {
        dimension.set(0);
        try (Stream<Path> walk = Files.walk(printsFiles)) {
        return walk
                .filter(f -> Files.isRegularFile(f) && f.getFileName().toString().endsWith(".fpt"))
                .sorted()
                .collect(Collectors.toMap(
                        file -> file.getFileName().toString().replace(".fpt", ""),
                        file -> {
                            try {
                                // Only the first line holds the print; when a mask is given, it is
                                // applied to that line before parsing.
                                String p = mask != null ? mask.apply(Files.readAllLines(file).get(0)) : Files.readAllLines(file).get(0);
                                dimension.set(p.length());
                                TIntIntMap print = new TIntIntHashMap(p.length());
                                for (int i = 0; i < p.length(); i++) {
                                    // Each character becomes its numeric value and only positive
                                    // ones are stored, e.g. "0120" gives {1=1, 2=2}. Characters
                                    // without a numeric value give -1 and are skipped.
                                    int s = Character.getNumericValue(p.charAt(i));
                                    if (s > 0) print.put(i, s);
                                }
                                return print;
                            } catch (IOException e) {
                                e.printStackTrace();
                                return null;
                            }
                        },
                        (u, v) -> {
                            throw new IllegalStateException(String.format("Duplicate key %s", u));
                        },
                        LinkedHashMap::new
                ));
        }
    }

    public static LinkedHashMap<String, Instance> readPrintsToDataset(Path printsFiles, AtomicInteger dimension, Mask mask) throws IOException {
        dimension.set(0);
        try (Stream<Path> walk = Files.walk(printsFiles)) {
        return walk
                .filter(f -> Files.isRegularFile(f) && f.getFileName().toString().endsWith(".fpt"))
                .sorted()
                .collect(Collectors.toMap(
                        file -> file.getFileName().toString().replace(".fpt", ""),
                        file -> {
                            try {
                                String print = mask != null ? mask.apply(Files.readAllLines(file).get(0)) : Files.readAllLines(file).get(0);
                                double[] point = new double[print.length()];
                                dimension.set(print.length());
                                for (int i = 0; i < point.length; i++) {
                                    // Every position is written here, including zeros and the -1
                                    // of characters without a numeric value.
                                    point[i] = Character.getNumericValue(print.charAt(i));
                                }
                                return new SparseInstance(point, 0.0);
                            } catch (IOException e) {
                                e.printStackTrace();
                                return null;
                            }
                        },
                        (u, v) -> {
                            throw new IllegalStateException(String.format("Duplicate key %s", u));
                        },
                        LinkedHashMap::new
                ));
        }
    }

    public static List<TIntIntMap> calculateConsensusPrints(Map<Integer, List<String>> clustering, Map<String, TIntIntMap> prints, AtomicInteger dimension) {
        // Cluster ids are read as 0 to size-1, so they must be contiguous from 0. Each cluster's
        // member prints are summed position by position, e.g. {3=1} and {3=1, 5=1} give {3=2,
        // 5=1}.
        return IntStream.range(0, clustering.size())
                .mapToObj(i -> {
                    List<String> cluster = clustering.get(i);
                    // dimension only sets the initial map capacity here.
                    TIntIntMap cp = new TIntIntHashMap(dimension.get());
                    cluster.forEach(name -> {
                        TIntIntMap p = prints.get(name);
                        p.forEachEntry((key, value) -> {
                            cp.adjustOrPutValue(key, value, value);
                            return true;
                        });
                    });
                    return cp;
                }).collect(Collectors.toList());
    }


    public static Dataset calculateConsensusPrintsToDataset(Map<Integer, List<String>> clustering, Map<String, Instance> prints, AtomicInteger dimension) {
        return new DefaultDataset(IntStream.range(0, clustering.size())
                .mapToObj(i -> {
                    List<String> cluster = clustering.get(i);
                    Instance cp = new SparseInstance(dimension.get());
                    for (String name : cluster) {
                        // The result of add is assigned back to cp to keep the running sum.
                        cp = cp.add(prints.get(name));
                    }
                    return cp;
                }).collect(Collectors.toList())
        );
    }
}
