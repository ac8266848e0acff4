package de.cydaria.bioinf.ChemistryBase.ms.ft;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Fragment or loss annotation: the named parts of a score, e.g. "TreeSizeScorer", as the
 * scorers that gave them are named.
 */
public class Score {
    private final Map<String, Double> parts = new LinkedHashMap<>();

    /**
     * the part of that name, 0 if there is none
     */
    public Double get(String name) {
        return parts.getOrDefault(name, 0d);
    }

    public void set(String name, double value) {
        parts.put(name, value);
    }

    public Set<String> names() {
        return Collections.unmodifiableSet(parts.keySet());
    }

    public double sum() {
        double sum = 0d;
        for (double v : parts.values()) sum += v;
        return sum;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Score && ((Score) o).parts.equals(parts);
    }

    @Override
    public int hashCode() {
        return parts.hashCode();
    }

    @Override
    public String toString() {
        return parts.toString();
    }
}
