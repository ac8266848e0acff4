package de.cydaria.bioinf.fingerid;

import gnu.trove.list.array.TIntArrayList;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * The fingerprint bits (of a fingerprint with {@link #numberOfFingerprints()} bits) that are used
 * for training and prediction. Its text form, read by {@link #fromString(String[])}, is the number
 * of bits followed by the used indices, separated by tabs.
 */
public class Mask {

    private final boolean[] used;

    /**
     * all n bits used
     */
    public Mask(int numberOfFingerprints) {
        this.used = new boolean[numberOfFingerprints];
        Arrays.fill(used, true);
    }

    /**
     * only the given bits of n used
     */
    public Mask(int numberOfFingerprints, int[] usedIndizes) {
        this.used = new boolean[numberOfFingerprints];
        for (int i : usedIndizes) used[i] = true;
    }

    /**
     * the tokens of {@link #toString()}: number of bits, then the used indices
     */
    public static Mask fromString(String[] tokens) {
        int k = 0;
        while (k < tokens.length && tokens[k].trim().isEmpty()) ++k;
        if (k >= tokens.length) throw new IllegalArgumentException("empty mask");
        final Mask mask = new Mask(Integer.parseInt(tokens[k].trim()));
        Arrays.fill(mask.used, false);
        for (++k; k < tokens.length; ++k) {
            final String t = tokens[k].trim();
            if (t.isEmpty()) continue;
            final int i = Integer.parseInt(t);
            if (i < 0 || i >= mask.used.length)
                throw new IllegalArgumentException("index " + i + " outside of a mask of " + mask.used.length + " bits");
            mask.used[i] = true;
        }
        return mask;
    }

    /**
     * uses the bits that are set in at least minCount and unset in at least minCount fingerprints
     */
    public static Mask compute(boolean[][] fingerprints, int minCount) {
        return compute(fingerprints, minCount, fingerprints.length - minCount);
    }

    /**
     * uses the bits that are set in at least minCount and at most maxCount fingerprints
     */
    public static Mask compute(boolean[][] fingerprints, int minCount, int maxCount) {
        final int[] counts = count(fingerprints);
        final Mask mask = new Mask(counts.length);
        for (int i = 0; i < counts.length; ++i)
            mask.used[i] = counts[i] >= minCount && counts[i] <= maxCount;
        return mask;
    }

    private static int[] count(boolean[][] fingerprints) {
        if (fingerprints.length == 0) throw new IllegalArgumentException("no fingerprints given");
        final int[] counts = new int[fingerprints[0].length];
        for (boolean[] fp : fingerprints) {
            if (fp.length != counts.length) throw new IllegalArgumentException("fingerprints of different length");
            for (int i = 0; i < fp.length; ++i) if (fp[i]) ++counts[i];
        }
        return counts;
    }

    /**
     * disables bits that are set (or unset) in fewer than minCount fingerprints, and bits that are
     * set in exactly the same fingerprints as a used bit with a smaller index
     */
    public void removeDuplicates(boolean[][] fingerprints, int minCount) {
        final int[] counts = count(fingerprints);
        if (counts.length != used.length) throw new IllegalArgumentException("fingerprints do not fit the mask");
        final Map<String, Integer> columns = new HashMap<>();
        final char[] column = new char[fingerprints.length];
        for (int i = 0; i < used.length; ++i) {
            if (!used[i]) continue;
            if (counts[i] < minCount || fingerprints.length - counts[i] < minCount) {
                used[i] = false;
                continue;
            }
            for (int k = 0; k < fingerprints.length; ++k) column[k] = fingerprints[k][i] ? '1' : '0';
            if (columns.putIfAbsent(new String(column), i) != null) used[i] = false;
        }
    }

    public void disableFingerprint(int index) {
        used[index] = false;
    }

    public boolean isUsed(int index) {
        return used[index];
    }

    public int numberOfFingerprints() {
        return used.length;
    }

    /**
     * the used indices, ascending
     */
    public int[] usedIndizes() {
        final TIntArrayList list = new TIntArrayList();
        for (int i = 0; i < used.length; ++i) if (used[i]) list.add(i);
        return list.toArray();
    }

    /**
     * the values of the used bits of a full fingerprint
     */
    public boolean[] apply(boolean[] fingerprint) {
        checkLength(fingerprint.length);
        final int[] idx = usedIndizes();
        final boolean[] r = new boolean[idx.length];
        for (int k = 0; k < idx.length; ++k) r[k] = fingerprint[idx[k]];
        return r;
    }

    public double[] apply(double[] fingerprint) {
        checkLength(fingerprint.length);
        final int[] idx = usedIndizes();
        final double[] r = new double[idx.length];
        for (int k = 0; k < idx.length; ++k) r[k] = fingerprint[idx[k]];
        return r;
    }

    /**
     * the characters of the used bits of a full fingerprint written as '1'/'0' string
     */
    public String apply(String fingerprint) {
        checkLength(fingerprint.length());
        final StringBuilder b = new StringBuilder();
        for (int i : usedIndizes()) b.append(fingerprint.charAt(i));
        return b.toString();
    }

    /**
     * the inverse of {@link #apply(boolean[])}: a full fingerprint with the given values at the
     * used bits and false elsewhere
     */
    public boolean[] unapply(boolean[] masked) {
        final int[] idx = checkMaskedLength(masked.length);
        final boolean[] r = new boolean[used.length];
        for (int k = 0; k < idx.length; ++k) r[idx[k]] = masked[k];
        return r;
    }

    /**
     * a full fingerprint with the given values at the used bits and 0 elsewhere
     */
    public double[] unapply(double[] masked) {
        final int[] idx = checkMaskedLength(masked.length);
        final double[] r = new double[used.length];
        for (int k = 0; k < idx.length; ++k) r[idx[k]] = masked[k];
        return r;
    }

    private void checkLength(int n) {
        if (n != used.length) throw new IllegalArgumentException("expected " + used.length + " bits but got " + n);
    }

    private int[] checkMaskedLength(int n) {
        final int[] idx = usedIndizes();
        if (n != idx.length) throw new IllegalArgumentException("expected " + idx.length + " used bits but got " + n);
        return idx;
    }

    @Override
    public String toString() {
        final StringBuilder b = new StringBuilder().append(used.length);
        for (int i : usedIndizes()) b.append('\t').append(i);
        return b.toString();
    }
}
