package de.cydaria.bioinf.MassDecomposer;

/**
 * A closed range of amounts, e.g. how often an element may occur in a decomposition.
 */
public class Interval {

    private final long min, max;

    public Interval(long min, long max) {
        this.min = min;
        this.max = max;
    }

    public long getMin() {
        return min;
    }

    public long getMax() {
        return max;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof Interval && ((Interval) o).min == min && ((Interval) o).max == max);
    }

    @Override
    public int hashCode() {
        return Long.hashCode(min) * 31 + Long.hashCode(max);
    }

    @Override
    public String toString() {
        return "[" + min + ", " + max + "]";
    }
}
