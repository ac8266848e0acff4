package de.cydaria.bioinf.MassDecomposer.Chemistry;

import de.cydaria.bioinf.ChemistryBase.chem.ChemicalAlphabet;
import de.cydaria.bioinf.ChemistryBase.chem.Element;
import de.cydaria.bioinf.ChemistryBase.chem.FormulaConstraints;
import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.ms.Deviation;
import de.cydaria.bioinf.MassDecomposer.Interval;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Decomposes a mass into the molecular formulas over a chemical alphabet whose monoisotopic mass
 * lies within an allowed deviation. The elements are enumerated depth-first from the heaviest to
 * the second lightest, each count limited by its bounds and by the mass window left over; the
 * count of the lightest element is then solved directly.
 */
public class MassToFormulaDecomposer {

    // slack for the pruning only; every result is checked against the formula's own mass
    private static final double EPSILON = 1e-9;

    // the alphabet's elements, heaviest first
    private final Element[] elements;

    public MassToFormulaDecomposer(ChemicalAlphabet alphabet) {
        this.elements = alphabet.getElements().stream()
                .sorted(Comparator.comparingDouble(Element::getMass).reversed()).toArray(Element[]::new);
    }

    /**
     * all non-empty formulas over the alphabet within mass ± deviation.absoluteFor(mass) whose
     * element counts lie within the given intervals (an element missing from the map, or a null
     * map, is bounded by the mass only)
     */
    public List<MolecularFormula> decomposeToFormulas(double mass, Deviation deviation, Map<Element, Interval> boundaries) {
        final int[] min = new int[elements.length], max = new int[elements.length];
        for (int i = 0; i < elements.length; ++i) {
            final Interval bound = boundaries == null ? null : boundaries.get(elements[i]);
            min[i] = bound == null ? 0 : (int) Math.max(0, Math.min(Integer.MAX_VALUE, bound.getMin()));
            max[i] = bound == null ? Integer.MAX_VALUE : (int) Math.max(-1, Math.min(Integer.MAX_VALUE, bound.getMax()));
        }
        final List<MolecularFormula> formulas = new ArrayList<>();
        new Decompositions(mass, deviation, min, max, null).forEachRemaining(formulas::add);
        return formulas;
    }

    /**
     * the formulas of {@link #decomposeToFormulas}, bounded by the lower and upper bounds of the
     * constraints (an alphabet element the constraints lack may not occur) and satisfying them;
     * found lazily, one by one
     */
    public Iterator<MolecularFormula> formulaIterator(double mass, Deviation deviation, FormulaConstraints constraints) {
        final int[] min = new int[elements.length], max = new int[elements.length];
        for (int i = 0; i < elements.length; ++i) {
            min[i] = Math.max(0, constraints.getLowerbound(elements[i]));
            max[i] = constraints.getUpperbound(elements[i]);
        }
        return new Decompositions(mass, deviation, min, max, constraints);
    }

    /**
     * Depth-first enumeration kept as an odometer: counts[k] runs up to limit[k]; below the last
     * level a new level is started, on the last level (the lightest element) every count is a
     * candidate.
     */
    private final class Decompositions implements Iterator<MolecularFormula> {
        private final double center, allowed, lo, hi;
        private final int[] min, max, counts, limit;
        // restMin[k], restMax[k]: least and most mass the elements k.. can add
        private final double[] restMin, restMax, partial;
        private final FormulaConstraints constraints;
        private int level;
        private MolecularFormula next;

        private Decompositions(double mass, Deviation deviation, int[] min, int[] max, FormulaConstraints constraints) {
            final int n = elements.length;
            this.center = mass;
            this.allowed = deviation.absoluteFor(mass);
            this.lo = mass - allowed - EPSILON;
            this.hi = mass + allowed + EPSILON;
            this.min = min;
            this.max = max;
            this.constraints = constraints;
            this.counts = new int[n];
            this.limit = new int[n];
            this.partial = new double[n];
            this.restMin = new double[n + 1];
            this.restMax = new double[n + 1];
            for (int k = n - 1; k >= 0; --k) {
                restMin[k] = restMin[k + 1] + min[k] * elements[k].getMass();
                restMax[k] = restMax[k + 1] + (double) max[k] * elements[k].getMass();
            }
            if (n == 0) this.level = -1;
            else start(0);
            this.next = find();
        }

        // the counts of element k that may still reach the window, given the heavier counts
        private void start(int k) {
            final double m = elements[k].getMass();
            counts[k] = (int) Math.max(min[k], Math.ceil((lo - partial[k] - restMax[k + 1]) / m));
            limit[k] = (int) Math.min(max[k], Math.floor((hi - partial[k] - restMin[k + 1]) / m));
        }

        private MolecularFormula find() {
            final int last = elements.length - 1;
            while (level >= 0) {
                if (counts[level] > limit[level]) {
                    if (--level >= 0) ++counts[level];
                } else if (level < last) {
                    partial[level + 1] = partial[level] + counts[level] * elements[level].getMass();
                    start(++level);
                } else {
                    final MolecularFormula formula = formula();
                    ++counts[level];
                    if (!formula.isEmpty() && Math.abs(formula.getMass() - center) <= allowed
                            && (constraints == null || constraints.isSatisfied(formula))) return formula;
                }
            }
            return null;
        }

        private MolecularFormula formula() {
            final Map<Element, Integer> amounts = new HashMap<>();
            for (int k = 0; k < elements.length; ++k) if (counts[k] > 0) amounts.put(elements[k], counts[k]);
            return MolecularFormula.fromElementMap(amounts);
        }

        @Override
        public boolean hasNext() {
            return next != null;
        }

        @Override
        public MolecularFormula next() {
            if (next == null) throw new NoSuchElementException();
            final MolecularFormula formula = next;
            next = find();
            return formula;
        }
    }
}
