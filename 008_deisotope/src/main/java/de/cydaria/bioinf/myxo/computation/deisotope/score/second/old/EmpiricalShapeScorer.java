package de.cydaria.bioinf.myxo.computation.deisotope.score.second.old;

import de.cydaria.bioinf.myxo.computation.deisotope.score.alternative.shape.ShapeScorer;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.TreeSet;

/**
 * A shape scorer that rates a pattern against empirical distributions of intensity quotients
 * read from files.
 */
@Deprecated
public abstract class EmpiricalShapeScorer implements ShapeScorer
{
    /**
     * Whether peak 0 must be higher than peak 1 (peak M+1); the distributions depend on it.
     */
    public abstract void setZeroPeakGreaterThanPlusOne(boolean zeroPeakGreater);

    /**
     * Reads one value per line; blank lines are skipped. A missing or unreadable file throws.
     */
    protected TreeSet<Double> readDistributions(String path) {
        TreeSet<Double> values = new TreeSet<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.isBlank()) values.add(Double.parseDouble(line.trim()));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return values;
    }
}
