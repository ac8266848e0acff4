/*
 * Holds a sorted, duplicate-free array of elements and answers lookups by index or by binary
 * search. Equality, hash code and the symbol string all follow that array, so the same elements
 * given in any order make equal alphabets.
 */
package de.cydaria.bioinf.ChemistryBase.chem;

import de.cydaria.bioinf.MassDecomposer.Interval;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A set of elements formulas may be built of, ordered by atomic number.
 */
public class ChemicalAlphabet {

    private final Element[] elements;

    public ChemicalAlphabet(Element... elements) {
        // distinct uses Element.equals and sorted uses Element.compareTo, both by atomic number.
        // This keeps the array sorted, which the binary search in contains needs.
        this.elements = Arrays.stream(elements).distinct().sorted().toArray(Element[]::new);
    }

    public List<Element> getElements() {
        return Collections.unmodifiableList(Arrays.asList(elements));
    }

    public int size() {
        return elements.length;
    }

    public Element get(int i) {
        return elements[i];
    }

    public boolean contains(Element e) {
        // The search compares atomic numbers only, so any Element with the same atomic number
        // counts as contained.
        return Arrays.binarySearch(elements, e) >= 0;
    }

    /**
     * a modifiable map from each element to the amounts it may have: 0 up to unbounded
     */
    public Map<Element, Interval> toMap() {
        final Map<Element, Interval> map = new HashMap<>();
        // Each call builds a new map with a new Interval per element.
        for (Element e : elements) map.put(e, new Interval(0, Integer.MAX_VALUE));
        return map;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof ChemicalAlphabet && Arrays.equals(elements, ((ChemicalAlphabet) o).elements));
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(elements);
    }

    @Override
    public String toString() {
        final StringBuilder buf = new StringBuilder();
        // Symbols are joined without separators in atomic-number order; O, C and H given in that
        // order yield "HCO".
        for (Element e : elements) buf.append(e.getSymbol());
        return buf.toString();
    }
}
