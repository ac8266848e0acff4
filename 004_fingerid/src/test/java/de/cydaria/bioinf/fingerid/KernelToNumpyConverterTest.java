/*
 * Round-trips a 2 x 3 matrix through KernelToNumpyConverter: each row is written as one line of
 * space-separated values in Double.toString notation, and reading the file back gives two rows
 * that hold exactly the same values, including 1e-300, a negative and a large number.
 */
package de.cydaria.bioinf.fingerid;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KernelToNumpyConverterTest {

    @Test
    void writesOneRowALineAndReadsItBackExactly(@TempDir File dir) throws Exception {
        final double[][] matrix = {{1, -0.1, 1e-300}, {Math.PI, 2.5e12, 0}};
        final File file = new File(dir, "NB.kernel");
        new KernelToNumpyConverter().writeToFile(file, matrix);
        assertEquals("1.0 -0.1 1.0E-300", Files.readAllLines(file.toPath(), StandardCharsets.UTF_8).get(0));
        final double[][] read = new KernelToNumpyConverter().readFromFile(file);
        assertEquals(2, read.length);
        // Delta 0: every value must come back exactly, not merely close.
        for (int i = 0; i < matrix.length; ++i) assertArrayEquals(matrix[i], read[i], 0d);
    }
}
