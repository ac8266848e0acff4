package de.cydaria.bioinf.sirius.algorithm;

import de.cydaria.bioinf.sirius.domainobjects.Decomposition;
import de.cydaria.bioinf.sirius.domainobjects.DecompositionAlphabet;
import de.cydaria.bioinf.sirius.domainobjects.DecompositionAlphabetBoundaries;
import de.cydaria.bioinf.sirius.domainobjects.DefaultDecomposition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Decomposes a real mass over an alphabet of elements: finds every vector of element counts,
 * each within the element's bounds, whose mass lies within the mass error of the given mass.
 * The integer weights of the alphabet at the given precision (see {@link DecompositionWeights})
 * are used for counting.
 */
public class DefaultRealMassDecomposer implements RealMassDecomposer {

    private final DecompositionAlphabet alphabet;
    private final DecompositionAlphabetBoundaries bounds;
    private final DecompositionWeights weights;
    private final String[] symbols;
    private final double[] masses;
    private final int[] minima;
    private final int[] maxima;

    public DefaultRealMassDecomposer(DecompositionAlphabet alphabet, DecompositionAlphabetBoundaries bounds, double precision) throws MassDecomposerException {
        if (alphabet == null || alphabet.size() == 0) {
            throw new MassDecomposerException("The decomposition alphabet is empty");
        }
        if (!(precision > 0)) {
            throw new MassDecomposerException("The precision must be positive, not " + precision);
        }
        this.alphabet = alphabet;
        this.bounds = bounds;
        this.weights = new DecompositionWeights(precision, alphabet.getMasses());
        int n = alphabet.size();
        symbols = new String[n];
        masses = new double[n];
        minima = new int[n];
        maxima = new int[n];
        for (int i = 0; i < n; i++) {
            symbols[i] = alphabet.getName(i);
            masses[i] = alphabet.getMass(i);
            if (weights.getWeight(i) <= 0) {
                throw new MassDecomposerException("Element " + symbols[i] + " has no weight at precision " + precision);
            }
            minima[i] = bounds == null ? 0 : Math.max(0, bounds.getMinimum(symbols[i]));
            maxima[i] = bounds == null ? Integer.MAX_VALUE : bounds.getMaximum(symbols[i]);
        }
    }

    /**
     * All decompositions whose mass is within [mass - massError, mass + massError]; counts of 0
     * are left out. The list may be changed by the caller.
     */
    public List<Decomposition> getAllDecompositions(double mass, double massError) {
        List<Decomposition> result = new ArrayList<Decomposition>();
        int n = masses.length;
        int[] counts = new int[n];
        double minMass = 0;
        for (int i = 0; i < n; i++) {
            minMass += minima[i] * masses[i];
        }
        decompose(n - 1, minMass, mass - massError, mass + massError, counts, result);
        return result;
    }

    /** Fills element i (and those before it) on top of the mass of the elements after it. */
    private void decompose(int i, double partial, double low, double high, int[] counts, List<Decomposition> result) {
        if (i < 0) {
            if (partial >= low && partial <= high) {
                Map<String, Integer> amounts = new HashMap<String, Integer>();
                for (int j = 0; j < counts.length; j++) {
                    if (counts[j] > 0) {
                        amounts.put(symbols[j], counts[j]);
                    }
                }
                result.add(new DefaultDecomposition(amounts));
            }
            return;
        }
        // partial already holds the minimum amount of every element not yet fixed
        double base = partial - minima[i] * masses[i];
        for (long c = minima[i]; c <= maxima[i]; c++) {
            double m = base + c * masses[i];
            if (m > high) {
                break;
            }
            counts[i] = (int) c;
            decompose(i - 1, m, low, high, counts, result);
        }
        counts[i] = 0;
    }

    /**
     * Number of vectors of counts (within the bounds) whose integer weight falls into the
     * integer interval of the mass range at the decomposer's precision.
     */
    public long getNumberIntegerDecompositions(double mass, double massError) {
        double precision = weights.getPrecision();
        long low = (long) Math.ceil((mass - massError) / precision + weights.getMinRoundingError() * (mass - massError) / precision);
        long high = (long) Math.floor((mass + massError) / precision + weights.getMaxRoundingError() * (mass + massError) / precision);
        if (high < 0) {
            return 0;
        }
        low = Math.max(low, 0);
        int top = (int) Math.min(high, Integer.MAX_VALUE - 1);
        long[] ways = new long[top + 1];
        ways[0] = 1;
        for (int i = 0; i < masses.length; i++) {
            long w = weights.getWeight(i);
            long[] next = new long[top + 1];
            for (int m = 0; m <= top; m++) {
                if (ways[m] == 0) {
                    continue;
                }
                for (long c = minima[i]; c <= maxima[i]; c++) {
                    long target = m + c * w;
                    if (target > top) {
                        break;
                    }
                    next[(int) target] += ways[m];
                }
            }
            ways = next;
        }
        long count = 0;
        for (long m = low; m <= top; m++) {
            count += ways[(int) m];
        }
        return count;
    }

    /**
     * Estimate of the number of decompositions without bounds: for k elements of integer weights
     * a_1..a_k, about M^(k-1) / ((k-1)! a_1...a_k) decompositions of each integer mass M, times
     * the width of the integer interval.
     */
    public long getApproximateNumberDecompositions(double mass, double massError) {
        double precision = weights.getPrecision();
        double m = mass / precision;
        int k = masses.length;
        double estimate = 1;
        for (int i = 1; i < k; i++) {
            estimate *= m / i;
        }
        for (int i = 0; i < k; i++) {
            estimate /= weights.getWeight(i);
        }
        estimate *= Math.max(1, 2 * massError / precision);
        return Math.round(estimate);
    }

    public DecompositionAlphabet getAlphabet() {
        return alphabet;
    }

    public DecompositionAlphabetBoundaries getBounds() {
        return bounds;
    }
}
