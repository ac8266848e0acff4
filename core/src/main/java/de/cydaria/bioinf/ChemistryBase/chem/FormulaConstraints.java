package de.cydaria.bioinf.ChemistryBase.chem;

import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The elements a formula may contain, each with a lower and an upper bound on its amount.
 * Written like "CHNOP[2]FI" (P at most 2 times, the others unbounded) or "CHNOS[1-3]".
 */
public class FormulaConstraints {

    private static final Pattern ELEMENT = Pattern.compile("([A-Z][a-z]*)(?:\\[(\\d+)(?:-(\\d+))?\\])?");
    private static final int UNBOUNDED = Integer.MAX_VALUE;

    // element -> {lower, upper}
    private final TreeMap<Element, int[]> bounds = new TreeMap<>();

    public FormulaConstraints(String alphabet) {
        final String s = alphabet.replaceAll("\\s+", "");
        final Matcher m = ELEMENT.matcher(s);
        int pos = 0;
        while (pos < s.length()) {
            if (!m.find(pos) || m.start() != pos) throw new IllegalArgumentException("Malformed formula constraints: '" + alphabet + "'");
            final Element e = PeriodicTable.getInstance().getByName(m.group(1));
            if (e == null) throw new IllegalArgumentException("Unknown element '" + m.group(1) + "' in formula constraints '" + alphabet + "'");
            int lower = 0, upper = UNBOUNDED;
            if (m.group(3) != null) {
                lower = Integer.parseInt(m.group(2));
                upper = Integer.parseInt(m.group(3));
            } else if (m.group(2) != null) {
                upper = Integer.parseInt(m.group(2));
            }
            bounds.put(e, new int[]{lower, upper});
            pos = m.end();
        }
    }

    public FormulaConstraints(ChemicalAlphabet alphabet) {
        for (Element e : alphabet.getElements()) bounds.put(e, new int[]{0, UNBOUNDED});
    }

    public FormulaConstraints(FormulaConstraints other) {
        for (Map.Entry<Element, int[]> e : other.bounds.entrySet()) bounds.put(e.getKey(), e.getValue().clone());
    }

    public ChemicalAlphabet getChemicalAlphabet() {
        return new ChemicalAlphabet(bounds.keySet().toArray(new Element[0]));
    }

    public boolean hasElement(Element e) {
        return bounds.containsKey(e);
    }

    /**
     * the upper bound of the element, 0 for an element not in the alphabet
     */
    public int getUpperbound(Element e) {
        final int[] b = bounds.get(e);
        return b == null ? 0 : b[1];
    }

    public int getLowerbound(Element e) {
        final int[] b = bounds.get(e);
        return b == null ? 0 : b[0];
    }

    /**
     * sets the upper bound; an element not yet in the alphabet is added
     */
    public void setUpperbound(Element e, int upperbound) {
        bounds.computeIfAbsent(e, k -> new int[]{0, UNBOUNDED})[1] = upperbound;
    }

    public void setLowerbound(Element e, int lowerbound) {
        bounds.computeIfAbsent(e, k -> new int[]{0, UNBOUNDED})[0] = lowerbound;
    }

    public void setBound(Element e, int lowerbound, int upperbound) {
        bounds.put(e, new int[]{lowerbound, upperbound});
    }

    /**
     * a copy with the other constraints' elements added; where both have an element, the wider
     * bounds are kept
     */
    public FormulaConstraints getExtendedConstraints(FormulaConstraints other) {
        final FormulaConstraints c = new FormulaConstraints(this);
        for (Map.Entry<Element, int[]> e : other.bounds.entrySet()) {
            final int[] mine = c.bounds.get(e.getKey());
            if (mine == null) c.bounds.put(e.getKey(), e.getValue().clone());
            else {
                mine[0] = Math.min(mine[0], e.getValue()[0]);
                mine[1] = Math.max(mine[1], e.getValue()[1]);
            }
        }
        return c;
    }

    /**
     * a copy with the given elements added (unbounded) if not in the alphabet yet
     */
    public FormulaConstraints getExtendedConstraints(Element... elements) {
        final FormulaConstraints c = new FormulaConstraints(this);
        for (Element e : elements) c.bounds.computeIfAbsent(e, k -> new int[]{0, UNBOUNDED});
        return c;
    }

    /**
     * true if every element of the formula is in the alphabet and within its bounds, and every
     * lower bound is reached
     */
    public boolean isSatisfied(MolecularFormula formula) {
        for (Element e : formula.elementArray()) {
            if (!bounds.containsKey(e)) return false;
        }
        for (Map.Entry<Element, int[]> e : bounds.entrySet()) {
            final int n = formula.numberOf(e.getKey());
            if (n < e.getValue()[0] || n > e.getValue()[1]) return false;
        }
        return true;
    }

    public boolean isViolated(MolecularFormula formula) {
        return !isSatisfied(formula);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FormulaConstraints)) return false;
        final FormulaConstraints other = (FormulaConstraints) o;
        if (!bounds.keySet().equals(other.bounds.keySet())) return false;
        for (Map.Entry<Element, int[]> e : bounds.entrySet())
            if (!java.util.Arrays.equals(e.getValue(), other.bounds.get(e.getKey()))) return false;
        return true;
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        final StringBuilder buf = new StringBuilder();
        for (Map.Entry<Element, int[]> e : bounds.entrySet()) {
            buf.append(e.getKey().getSymbol());
            final int lo = e.getValue()[0], hi = e.getValue()[1];
            if (lo > 0) buf.append('[').append(lo).append('-').append(hi).append(']');
            else if (hi != UNBOUNDED) buf.append('[').append(hi).append(']');
        }
        return buf.toString();
    }
}
