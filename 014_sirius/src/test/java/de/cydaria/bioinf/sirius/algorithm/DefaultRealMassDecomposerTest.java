/*
 * Builds an alphabet of carbon, hydrogen and oxygen, each with a single isotope, and bounds that
 * let every element range from zero to unbounded except oxygen. It runs DefaultRealMassDecomposer
 * on known masses and compares the element-count maps of the results with expected formulas. It
 * also checks that the caller may change the returned list, and that construction fails on an
 * empty alphabet or a zero precision.
 */
package de.cydaria.bioinf.sirius.algorithm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.cydaria.bioinf.sirius.domainobjects.Decomposition;
import de.cydaria.bioinf.sirius.domainobjects.DecompositionAlphabet;
import de.cydaria.bioinf.sirius.domainobjects.DefaultDecomposition;
import de.cydaria.bioinf.sirius.domainobjects.DefaultDecompositionAlphabet;
import de.cydaria.bioinf.sirius.domainobjects.DefaultDecompositionAlphabetBoundaries;
import de.cydaria.bioinf.sirius.domainobjects.DefaultElement;
import de.cydaria.bioinf.sirius.domainobjects.DefaultIsotopeDistribution;
import de.cydaria.bioinf.sirius.domainobjects.Element;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The real mass decomposition under the sum formulas of monomers and endgroups: counts within
 * the bounds, masses within the error, no zero counts.
 */
class DefaultRealMassDecomposerTest {

    /**
     * Each test element has one isotope of abundance 1.0 at the given mass, and a nominal mass
     * rounded from it: hydrogen at 1.00782503207 gets 1 and oxygen gets 16.
     */
    private static Element element(String symbol, double mass) {
        return new DefaultElement(symbol, new DefaultIsotopeDistribution((int) Math.round(mass), new double[][]{{mass, 1.0}}));
    }

    /** C, H, O sorted by mass, as the run tasks hand them over. */
    private static DecompositionAlphabet cho() {
        List<Element> elements = new ArrayList<>();
        elements.add(element("C", 12.0));
        elements.add(element("H", 1.00782503207));
        elements.add(element("O", 15.99491461956));
        DecompositionAlphabet alphabet = new DefaultDecompositionAlphabet(elements);
        // The alphabet is sorted in place and then returned.
        alphabet.sort(DecompositionAlphabet.MASS_TYPE);
        return alphabet;
    }

    /**
     * Every element gets a minimum of 0 and a maximum of Integer.MAX_VALUE, then oxygen's maximum
     * is replaced by maxO. So bounds(0) forbids oxygen and bounds(Integer.MAX_VALUE) leaves it
     * free. The constructor takes the maxima first and the minima second.
     */
    private static DefaultDecompositionAlphabetBoundaries bounds(int maxO) {
        Map<String, Integer> min = new HashMap<>();
        Map<String, Integer> max = new HashMap<>();
        for (String s : new String[]{"C", "H", "O"}) {
            min.put(s, 0);
            max.put(s, Integer.MAX_VALUE);
        }
        max.put("O", maxO);
        return new DefaultDecompositionAlphabetBoundaries(max, min);
    }

    /**
     * Casts each decomposition to DefaultDecomposition to reach its element-to-count map, so
     * results compare with Map.of literals, where order does not matter.
     */
    private static List<Map<String, Integer>> amounts(List<Decomposition> decompositions) {
        List<Map<String, Integer>> amounts = new ArrayList<>();
        for (Decomposition d : decompositions) {
            amounts.add(((DefaultDecomposition) d).getAmounts());
        }
        return amounts;
    }

    @Test
    void findsTheFormulasWithinTheErrorAndTheBoundsWithoutZeroCounts() throws Exception {
        // The third argument, 0.001, is the precision, which the last test requires to be
        // positive. The second argument of getAllDecompositions is the allowed mass error: 0.00044
        // is about 10 ppm of 44.026.
        DefaultRealMassDecomposer decomposer = new DefaultRealMassDecomposer(cho(), bounds(Integer.MAX_VALUE), 0.001);
        // ethylene oxide at 10 ppm
        assertEquals(List.of(Map.of("C", 2, "H", 4, "O", 1)), amounts(decomposer.getAllDecompositions(44.026215, 0.00044)));
        // water: no carbon entry at all
        assertEquals(List.of(Map.of("H", 2, "O", 1)), amounts(decomposer.getAllDecompositions(18.010565, 0.0002)));
        // a wider error admits C3H8 as well; without oxygen only C3H8 is left
        assertEquals(2, decomposer.getAllDecompositions(44.04, 0.04).size());
        // The window 44.04 ± 0.04 is 44.00 to 44.08, so it holds both C2H4O at about 44.026 and
        // C3H8 at about 44.063. With oxygen capped at 0, only C3H8 is left.
        List<Decomposition> noOxygen = new DefaultRealMassDecomposer(cho(), bounds(0), 0.001).getAllDecompositions(44.04, 0.04);
        assertEquals(List.of(Map.of("C", 3, "H", 8)), amounts(noOxygen));
        // the caller filters the list in place
        noOxygen.iterator().next();
        // Removing works because the returned list is modifiable; an immutable list would throw
        // UnsupportedOperationException here.
        noOxygen.remove(0);
        assertEquals(0, noOxygen.size());
    }

    @Test
    void refusesAnEmptyAlphabetAndAPrecisionThatIsNotPositive() {
        // An alphabet without elements and a precision of 0 must each make the constructor throw
        // MassDecomposerException.
        assertThrows(MassDecomposerException.class, () -> new DefaultRealMassDecomposer(new DefaultDecompositionAlphabet(new ArrayList<>()), bounds(1), 0.001));
        assertThrows(MassDecomposerException.class, () -> new DefaultRealMassDecomposer(cho(), bounds(1), 0));
    }
}
