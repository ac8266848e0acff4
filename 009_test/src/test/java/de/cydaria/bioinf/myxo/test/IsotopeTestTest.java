/*
 * Runs IsotopeTest.main with standard output discarded and checks the file it writes: one number
 * per line, strictly rising, all below 5.5, starting with 0.0, 0.996368 and 1.003355.
 */
package de.cydaria.bioinf.myxo.test;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.PrintStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class IsotopeTestTest
{
    @Test
    void mainWritesSpacingGrid() throws IOException {
        // Kept so the finally block puts it back even when main throws.
        PrintStream out = System.out;
        System.setOut(new PrintStream(OutputStream.nullOutputStream()));
        try {
            IsotopeTest.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        List<String> lines = Files.readAllLines(Path.of("/home/jdoe/grid1.txt"));
        assertEquals(List.of("0.0", "0.996368", "1.003355"), lines.subList(0, 3));
        double previous = -1;
        for (String line : lines) {
            double d = Double.parseDouble(line);
            assertTrue(d > previous && d < 5.5, line);
            previous = d;
        }
        // String.valueOf of the summed doubles, so the file must hold that exact printed sum and
        // not a rounded one.
        assertTrue(lines.contains("1.995796") && lines.contains(String.valueOf(1.003355 + 1.003355)));
    }
}
