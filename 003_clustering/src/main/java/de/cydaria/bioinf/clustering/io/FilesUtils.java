/*
 * Reads numeric point data from text files for clustering and writes cluster assignments back out.
 * The two string readers turn each character of a line into one coordinate: one returns plain
 * arrays, the other a javaml Dataset of sparse instances. The separated reader splits lines on a
 * separator instead. All readers load the whole file with readAllLines and wrap IOException in
 * UncheckedIOException, while the writers pass IOException to the caller.
 */
package de.cydaria.bioinf.clustering.io;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import net.sf.javaml.core.Dataset;
import net.sf.javaml.core.DefaultDataset;
import net.sf.javaml.core.Instance;
import net.sf.javaml.core.SparseInstance;

public class FilesUtils {

    public static List<double[]> readStringDataFile(String path) {
        Path p = Paths.get(path);

        try {
            List<String> lines = Files.readAllLines(p);
            // The stream is parallel but collect keeps encounter order, so point i still comes
            // from line i.
            List<double[]> points = lines.parallelStream().map(line -> {
                double[] point = new double[line.length()];
                for (int j = 0; j < point.length; j++) {
                    // getNumericValue maps '7' to 7.0 and letters to 10 through 35, and gives -1
                    // for characters with no numeric value, so a line "1a " becomes [1, 10, -1].
                    point[j] = Character.getNumericValue(line.charAt(j));
                }
                return point;
            }).collect(Collectors.toList());
            return points;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static Dataset readStringDataFileToSparseInstance(String path) {
        Path p = Paths.get(path);

        try {
            List<String> lines = Files.readAllLines(p);
            List<Instance> points = lines.parallelStream().map(line -> {
                double[] point = new double[line.length()];
                for (int j = 0; j < line.length(); j++) {
                    point[j] = Character.getNumericValue(line.charAt(j));
                }
                // Every instance gets the same class value 0.
                return new SparseInstance(point,0d);
            }).collect(Collectors.toList());

            return new DefaultDataset(points);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }


    public static List<double[]> readSeperatedDataFile(String path, String sep) {
        try {
            Path p = Paths.get(path);
            List<String> lines = Files.readAllLines(p);
            List<double[]> points = lines.parallelStream().map(line -> {
                // The separator is a regex, so characters such as "|" or "." must be escaped by
                // the caller.
                String[] split = line.split(sep);
                // For "1,,2" with sep "," the empty token is dropped, giving [1.0, 2.0]; any token
                // that does not parse throws NumberFormatException.
                double[] point = Arrays.stream(split).filter(s -> !s.isEmpty() && !s.equals(" ") && !s.equals(sep)).mapToDouble(Double::valueOf).toArray();
                return point;
            }).collect(Collectors.toList());
            return points;

        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }


    /**
     * Write a clustering to file, one cluster assignment per line
     * @param p Path to location for writing
     * @param clusters Global clustering
     * @throws IOException
     */
    public static void writeClustersToFile(Path p, int[] clusters) throws IOException {

        BufferedWriter writer = Files.newBufferedWriter( p, Charset.forName("UTF-8"));

            for(int cluster : clusters){
                writer.write(String.valueOf(cluster));
                writer.write(System.lineSeparator());
            }
        writer.close();

    }

    public static void writeClustersToFile(Path p, List<int[]> clusters) throws IOException {

        BufferedWriter writer = Files.newBufferedWriter( p, Charset.forName("UTF-8"));

        for(int[] clustering : clusters){
            // Arrays.toString gives "[1, 2]" and the substring strips the brackets, writing "1,
            // 2"; an empty array writes an empty line.
            String line = Arrays.toString(clustering);
            writer.write(line.substring(1,line.length()-1));
            writer.write(System.lineSeparator());
        }
        writer.close();

    }
    }
