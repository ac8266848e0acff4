package de.cydaria.bioinf.fingerid;

import de.cydaria.bioinf.ChemistryBase.utils.FileUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;

/**
 * Reads and writes matrices as text that numpy.loadtxt reads: one row a line, the values
 * separated by a space. Files are UTF-8.
 */
public class KernelToNumpyConverter {

    public static BufferedReader getReader(File file) throws IOException {
        return FileUtils.getReader(file);
    }

    public static BufferedWriter getWriter(File file) throws IOException {
        return FileUtils.getWriter(file);
    }

    /**
     * the rows of the file (values separated by spaces or tabs); empty lines are skipped
     */
    public double[][] readFromFile(File file) throws IOException {
        return FileUtils.readAsDoubleMatrix(file);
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
