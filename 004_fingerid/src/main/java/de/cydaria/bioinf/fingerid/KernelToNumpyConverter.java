package de.cydaria.bioinf.fingerid;

import gnu.trove.list.array.TDoubleArrayList;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes matrices as text that numpy.loadtxt reads: one row a line, the values
 * separated by a space. Files are UTF-8.
 */
public class KernelToNumpyConverter {

    public static BufferedReader getReader(File file) throws IOException {
        return Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8);
    }

    public static BufferedWriter getWriter(File file) throws IOException {
        return Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8);
    }

    /**
     * the rows of the file (values separated by spaces or tabs); empty lines are skipped
     */
    public double[][] readFromFile(File file) throws IOException {
        final List<double[]> rows = new ArrayList<>();
        try (BufferedReader reader = getReader(file)) {
            final TDoubleArrayList row = new TDoubleArrayList();
            String line;
            while ((line = reader.readLine()) != null) {
                row.clear();
                for (String value : line.trim().split("[ \t]+")) {
                    if (!value.isEmpty()) row.add(Double.parseDouble(value));
                }
                if (!row.isEmpty()) rows.add(row.toArray());
            }
        }
        return rows.toArray(new double[rows.size()][]);
    }

    public void writeToFile(File file, double[][] matrix) throws IOException {
        try (BufferedWriter writer = getWriter(file)) {
            write(writer, matrix);
        }
    }

    /**
     * writes the rows, each followed by a line break
     */
    public void write(BufferedWriter writer, double[][] matrix) throws IOException {
        for (double[] row : matrix) {
            for (int j = 0; j < row.length; ++j) {
                if (j > 0) writer.write(' ');
                writer.write(Double.toString(row[j]));
            }
            writer.newLine();
        }
    }
}
