package de.cydaria.bioinf.ChemistryBase.utils;

import com.google.common.base.Function;
import gnu.trove.procedure.TObjectProcedure;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Reading and writing of text files, tab-separated tables and number matrices. Files whose name
 * ends with ".gz" are read and written gzip-compressed.
 */
public class FileUtils {

    public static BufferedReader getReader(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        if (file.getName().endsWith(".gz")) {
            try {
                in = new GZIPInputStream(in);
            } catch (IOException e) {
                in.close();
                throw e;
            }
        }
        return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    public static BufferedWriter getWriter(File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        if (file.getName().endsWith(".gz")) out = new GZIPOutputStream(out);
        return new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
    }

    public static String[] readLines(File file) throws IOException {
        final List<String> lines = new ArrayList<>();
        try (BufferedReader r = getReader(file)) {
            String line;
            while ((line = r.readLine()) != null) lines.add(line);
        }
        return lines.toArray(new String[0]);
    }

    /**
     * the rows of a tab-separated file, each split into its columns
     */
    public static String[][] readTable(File file) throws IOException {
        final String[] lines = readLines(file);
        final String[][] table = new String[lines.length][];
        for (int i = 0; i < lines.length; ++i) table[i] = lines[i].split("\t", -1);
        return table;
    }

    /**
     * applies f to each row of a tab-separated file and collects the results
     */
    public static <T> List<T> mapTable(File file, Function<String[], T> f) throws IOException {
        final List<T> list = new ArrayList<>();
        try (BufferedReader r = getReader(file)) {
            String line;
            while ((line = r.readLine()) != null) list.add(f.apply(line.split("\t", -1)));
        }
        return list;
    }

    /**
     * calls the procedure for each row of a tab-separated file until it returns false
     */
    public static void eachRow(File file, TObjectProcedure<String[]> procedure) throws IOException {
        try (BufferedReader r = getReader(file)) {
            String line;
            while ((line = r.readLine()) != null) {
                if (!procedure.execute(line.split("\t", -1))) break;
            }
        }
    }

    /**
     * a matrix written one row a line, values separated by tabs, commas or spaces
     */
    public static double[][] readAsDoubleMatrix(File file) throws IOException {
        final List<double[]> rows = new ArrayList<>();
        for (String line : readLines(file)) {
            if (line.isBlank()) continue;
            rows.add(parseRow(line));
        }
        return rows.toArray(new double[0][]);
    }

    /**
     * all numbers of the file in order, whether written one a line or in one row
     */
    public static double[] readAsDoubleVector(File file) throws IOException {
        final List<Double> values = new ArrayList<>();
        for (String line : readLines(file)) {
            if (line.isBlank()) continue;
            for (double v : parseRow(line)) values.add(v);
        }
        final double[] vec = new double[values.size()];
        for (int i = 0; i < vec.length; ++i) vec[i] = values.get(i);
        return vec;
    }

    private static double[] parseRow(String line) {
        final String[] cols = line.trim().split("[\\s,;]+");
        final double[] row = new double[cols.length];
        for (int i = 0; i < cols.length; ++i) row[i] = Double.parseDouble(cols[i]);
        return row;
    }

    /**
     * one value a line
     */
    public static void writeDoubleVector(File file, double[] vector) throws IOException {
        try (BufferedWriter w = getWriter(file)) {
            for (double v : vector) {
                w.write(format(v));
                w.newLine();
            }
        }
    }

    /**
     * one row a line, values separated by tabs
     */
    public static void writeDoubleMatrix(File file, double[][] matrix) throws IOException {
        try (BufferedWriter w = getWriter(file)) {
            for (double[] row : matrix) {
                for (int j = 0; j < row.length; ++j) {
                    if (j > 0) w.write('\t');
                    w.write(format(row[j]));
                }
                w.newLine();
            }
        }
    }

    private static String format(double v) {
        return String.format(Locale.US, "%s", v);
    }
}
