package de.cydaria.bioinf.ChemistryBase.chem;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A set of elements formulas may be built of, ordered by atomic number.
 */
public class ChemicalAlphabet {

    private final Element[] elements;

    public ChemicalAlphabet(Element... elements) {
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
        return Arrays.binarySearch(elements, e) >= 0;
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
        for (Element e : elements) buf.append(e.getSymbol());
        return buf.toString();
    }
}
