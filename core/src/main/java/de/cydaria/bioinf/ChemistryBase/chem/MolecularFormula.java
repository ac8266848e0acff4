/*
 * Stores a formula as an int array indexed by the element ids of the PeriodicTable singleton, with
 * the monoisotopic mass summed once in the constructor. parse and fromElementMap fill such arrays,
 * and every arithmetic method builds a new array, so an instance never changes after construction.
 * Because the constructor cuts trailing zeros, equal formulas have equal arrays whatever length
 * they were built with, and equals, hashCode and isEmpty rely on that. Even EMPTY calls
 * PeriodicTable.getInstance() in the constructor, so the element table loads before any formula
 * exists.
 */
package de.cydaria.bioinf.ChemistryBase.chem;

import de.cydaria.bioinf.ChemistryBase.chem.utils.FormulaVisitor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * An immutable molecular formula: an amount for each element of the {@link PeriodicTable}.
 * Amounts may be negative, as in the difference of two formulas or the atoms an ionization
 * removes ("H-1").
 */
public class MolecularFormula implements Comparable<MolecularFormula> {

    /**
     * Shared result of emptyFormula() and of parsing a blank string; its zero-length array is what
     * the constructor makes from any all-zero array.
     */
    private static final MolecularFormula EMPTY = new MolecularFormula(new int[0]);

    // amounts by element id; trailing zeros are cut off
    private final int[] amounts;
    private final double mass;

    /**
     * The array is stored as it is when it has no trailing zeros, otherwise only the shortened
     * prefix is kept. Example: {0,2,0,0} becomes {0,2}, so it equals a formula built from {0,2}.
     */
    private MolecularFormula(int[] amounts) {
        int n = amounts.length;
        while (n > 0 && amounts[n - 1] == 0) --n;
        this.amounts = n == amounts.length ? amounts : Arrays.copyOf(amounts, n);
        final PeriodicTable T = PeriodicTable.getInstance();
        double m = 0d;
        // Zero amounts are skipped, so no element lookup is needed for them; the mass can be fixed
        // here because the amounts never change.
        for (int i = 0; i < this.amounts.length; ++i) {
            if (this.amounts[i] != 0) m += this.amounts[i] * T.getElement(i).getMass();
        }
        this.mass = m;
    }

    public static MolecularFormula emptyFormula() {
        return EMPTY;
    }

    /**
     * Each entry's amount is summed into an array sized for the whole table, with the element id
     * as index; zero amounts at the end are trimmed by the constructor.
     */
    public static MolecularFormula fromElementMap(Map<Element, Integer> map) {
        final int[] amounts = new int[PeriodicTable.getInstance().numberOfElements()];
        for (Map.Entry<Element, Integer> e : map.entrySet()) amounts[e.getKey().getId()] += e.getValue();
        return new MolecularFormula(amounts);
    }

    /**
     * Parses a formula such as "C6H12O6", "CH3COOH", "(CH3)2CO", "C2H6O.H2O", "2H2O" or "H-1".
     * Disconnected parts (separated by '.' or '+') are summed; a part may start with a
     * multiplier; an element may be followed by a (negative) count; parentheses take a count.
     * Whitespace is ignored. Throws IllegalArgumentException for anything else, e.g. an unknown
     * element.
     */
    public static MolecularFormula parse(String formula) {
        // Whitespace is dropped before the empty check, so a blank string also yields the empty
        // formula.
        final String s = formula.replaceAll("\\s+", "");
        final int[] amounts = new int[PeriodicTable.getInstance().numberOfElements()];
        if (s.isEmpty()) return EMPTY;
        // The -1 limit keeps empty trailing parts, so "H2O." or "H2O++" reach the empty-part check
        // and throw instead of being accepted.
        for (String part : s.split("[.+]", -1)) {
            if (part.isEmpty()) throw new IllegalArgumentException("Malformed molecular formula: '" + formula + "'");
            int i = 0, multiplier = 1;
            while (i < part.length() && Character.isDigit(part.charAt(i))) ++i;
            // Leading digits are the multiplier of the part: "2H2O" gives multiplier 2 and the
            // parser starts at the H, while a part of digits only, such as "2", fails in
            // parseGroup because no atom follows.
            if (i > 0) multiplier = Integer.parseInt(part.substring(0, i));
            final Parser p = new Parser(formula, part, i);
            final int[] partAmounts = p.parseGroup();
            // parseGroup stops at an unmatched ')', so a leftover position here means a stray
            // closing parenthesis, e.g. "H2O)".
            if (p.pos != part.length()) throw new IllegalArgumentException("Malformed molecular formula: '" + formula + "'");
            // Parts are added together, so "C2H6O.H2O" yields C2H8O2.
            for (int k = 0; k < amounts.length; ++k) amounts[k] += multiplier * partAmounts[k];
        }
        return new MolecularFormula(amounts);
    }

    /**
     * Recursive-descent reader over one part; pos is the cursor shared by parseGroup and
     * parseCount, and formula is kept only for error messages.
     */
    private static final class Parser {
        private final String formula, s;
        private int pos;

        private Parser(String formula, String s, int pos) {
            this.formula = formula;
            this.s = s;
            this.pos = pos;
        }

        private int[] parseGroup() {
            final PeriodicTable T = PeriodicTable.getInstance();
            final int[] amounts = new int[T.numberOfElements()];
            boolean any = false;
            while (pos < s.length()) {
                final char c = s.charAt(pos);
                // A ')' ends the current group without consuming it; the call that opened the
                // group checks for it and skips it.
                if (c == ')') break;
                if (c == '(') {
                    ++pos;
                    // Example "(CH3)2CO": the inner call reads C and H3 and stops at ')', then
                    // parseCount reads 2 and the inner amounts are doubled before C and O are
                    // added.
                    final int[] inner = parseGroup();
                    if (pos >= s.length() || s.charAt(pos) != ')') throw malformed();
                    ++pos;
                    final int n = parseCount();
                    for (int k = 0; k < amounts.length; ++k) amounts[k] += n * inner[k];
                } else if (Character.isUpperCase(c)) {
                    // A symbol is one uppercase letter plus any lowercase letters after it, so
                    // "Cl" is read as one symbol and "CO" as two.
                    int end = pos + 1;
                    while (end < s.length() && Character.isLowerCase(s.charAt(end))) ++end;
                    final Element e = T.getByName(s.substring(pos, end));
                    if (e == null) throw new IllegalArgumentException("Unknown element '" + s.substring(pos, end) + "' in molecular formula '" + formula + "'");
                    pos = end;
                    amounts[e.getId()] += parseCount();
                } else {
                    throw malformed();
                }
                any = true;
            }
            // An empty group, as in "()" or in a part that ends after its multiplier, is rejected.
            if (!any) throw malformed();
            return amounts;
        }

        /**
         * Reads an optional '-' and then digits: no digits gives 1, "-1" gives -1, and a bare '-'
         * as in "H-" is malformed because the sign needs digits.
         */
        private int parseCount() {
            int start = pos;
            if (pos < s.length() && s.charAt(pos) == '-') ++pos;
            final int digits = pos;
            while (pos < s.length() && Character.isDigit(s.charAt(pos))) ++pos;
            if (pos == digits) {
                if (digits != start) throw malformed();
                return 1;
            }
            return Integer.parseInt(s.substring(start, pos));
        }

        private IllegalArgumentException malformed() {
            return new IllegalArgumentException("Malformed molecular formula: '" + formula + "'");
        }
    }

    /**
     * monoisotopic mass
     */
    public double getMass() {
        return mass;
    }

    /**
     * Sums each element's integer mass times its amount; unlike getMass it is recomputed on every
     * call.
     */
    public int getIntMass() {
        final PeriodicTable T = PeriodicTable.getInstance();
        int m = 0;
        for (int i = 0; i < amounts.length; ++i) m += amounts[i] * T.getElement(i).getIntegerMass();
        return m;
    }

    /**
     * ring double bond equivalent: 1 + sum of amount*(valence-2)/2 over all elements
     */
    public double rdbe() {
        final PeriodicTable T = PeriodicTable.getInstance();
        double r = 0d;
        // Example C6H6, if the table gives C valence 4 and H valence 1: 1 + (6*2 + 6*(-1))/2 = 4.
        for (int i = 0; i < amounts.length; ++i) r += amounts[i] * (T.getElement(i).getValence() - 2);
        return 1d + r / 2d;
    }

    public int numberOf(Element element) {
        final int id = element.getId();
        // Ids past the trimmed array belong to elements whose amount is 0.
        return id < amounts.length ? amounts[id] : 0;
    }

    public int numberOf(String symbol) {
        final Element e = PeriodicTable.getInstance().getByName(symbol);
        // A symbol not in the table counts as 0 rather than throwing.
        return e == null ? 0 : numberOf(e);
    }

    public int numberOfCarbons() {
        return numberOf("C");
    }

    public int numberOfHydrogens() {
        return numberOf("H");
    }

    public int numberOfOxygens() {
        return numberOf("O");
    }

    /**
     * total number of atoms
     */
    public int atomCount() {
        int n = 0;
        // Negative amounts are summed as they are, so a difference formula gives a net count, e.g.
        // H-1 gives -1.
        for (int a : amounts) n += a;
        return n;
    }

    public boolean isEmpty() {
        // True only when every amount is zero, since the constructor trims all trailing zeros.
        return amounts.length == 0;
    }

    /**
     * true if no amount is negative
     */
    public boolean isAllPositiveOrZero() {
        for (int a : amounts) if (a < 0) return false;
        return true;
    }

    /**
     * true if the formula contains no other elements than C, H, N, O, P, S, B, Br, Cl, F and I
     */
    public boolean isCHNOPSBBrClFI() {
        for (Element e : elementArray()) {
            switch (e.getSymbol()) {
                case "C": case "H": case "N": case "O": case "P": case "S": case "B": case "Br": case "Cl": case "F": case "I":
                    break;
                default:
                    return false;
            }
        }
        return true;
    }

    /**
     * the elements with a non-zero amount, ordered by atomic number
     */
    public Element[] elementArray() {
        final PeriodicTable T = PeriodicTable.getInstance();
        final List<Element> elements = new ArrayList<>();
        // Only non-zero amounts are listed; the sort then uses Element's own ordering.
        for (int i = 0; i < amounts.length; ++i) if (amounts[i] != 0) elements.add(T.getElement(i));
        final Element[] array = elements.toArray(new Element[0]);
        Arrays.sort(array);
        return array;
    }

    public void visit(FormulaVisitor<?> visitor) {
        // Each element is passed once with its amount, in elementArray order.
        for (Element e : elementArray()) visitor.visit(e, numberOf(e));
    }

    public MolecularFormula add(MolecularFormula other) {
        return combine(other, 1);
    }

    public MolecularFormula subtract(MolecularFormula other) {
        return combine(other, -1);
    }

    public MolecularFormula multiply(int n) {
        // clone keeps the trimmed length; multiplying by 0 gives all zeros, which the constructor
        // trims to the empty formula.
        final int[] a = amounts.clone();
        for (int i = 0; i < a.length; ++i) a[i] *= n;
        return new MolecularFormula(a);
    }

    public MolecularFormula negate() {
        return multiply(-1);
    }

    /**
     * true if other can be subtracted from this formula without any amount becoming negative
     */
    public boolean isSubtractable(MolecularFormula other) {
        // Only the elements of other are checked, and a missing entry of this formula counts as 0.
        // Example: C6H12O6 minus H2O passes, H2O minus CO fails on carbon.
        for (int i = 0; i < other.amounts.length; ++i) {
            if ((i < amounts.length ? amounts[i] : 0) < other.amounts[i]) return false;
        }
        return true;
    }

    private MolecularFormula combine(MolecularFormula other, int sign) {
        // copyOf pads the shorter array with zeros, so ids of other past this formula's length can
        // be added.
        final int[] a = Arrays.copyOf(amounts, Math.max(amounts.length, other.amounts.length));
        for (int i = 0; i < other.amounts.length; ++i) a[i] += sign * other.amounts[i];
        return new MolecularFormula(a);
    }

    /**
     * Hill notation: carbon first, then hydrogen, then all other elements alphabetically; without
     * carbon all elements alphabetically. A count of 1 is not written; negative counts are.
     */
    public String formatByHill() {
        final Element[] elements = elementArray();
        final boolean hasCarbon = numberOfCarbons() != 0;
        // The comparator reads hasCarbon, so hydrogen ranks second only when carbon is present:
        // C2H6O prints as "C2H6O", while NaCl becomes "ClNa".
        Arrays.sort(elements, (a, b) -> {
            if (hasCarbon) {
                final int ra = hillRank(a), rb = hillRank(b);
                if (ra != rb) return Integer.compare(ra, rb);
            }
            return a.getSymbol().compareTo(b.getSymbol());
        });
        final StringBuilder buf = new StringBuilder();
        for (Element e : elements) {
            buf.append(e.getSymbol());
            final int n = numberOf(e);
            // Example: an amount of -1 prints as "H-1", an amount of 1 as just "H".
            if (n != 1) buf.append(n);
        }
        return buf.toString();
    }

    private static int hillRank(Element e) {
        if (e.getSymbol().equals("C")) return 0;
        if (e.getSymbol().equals("H")) return 1;
        return 2;
    }

    @Override
    public String toString() {
        return formatByHill();
    }

    @Override
    public boolean equals(Object o) {
        // Comparing the trimmed arrays makes equality independent of how the formula was built.
        return this == o || (o instanceof MolecularFormula && Arrays.equals(amounts, ((MolecularFormula) o).amounts));
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(amounts);
    }

    /**
     * by mass, then by Hill notation
     */
    @Override
    public int compareTo(MolecularFormula o) {
        // Ties in mass fall back to comparing the Hill strings, so formulas of equal mass still
        // get an order by their text.
        final int c = Double.compare(mass, o.mass);
        return c != 0 ? c : formatByHill().compareTo(o.formatByHill());
    }
}
