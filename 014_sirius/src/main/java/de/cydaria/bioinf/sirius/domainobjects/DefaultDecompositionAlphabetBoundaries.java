/*
 * Holds per-element maximum and minimum counts in two maps keyed by name. A getter asked for a
 * name missing from its map gets null from the map, and unboxing that to int throws
 * NullPointerException.
 */
package de.cydaria.bioinf.sirius.domainobjects;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.Map;

@XStreamAlias("DefaultAlphabetBoundaries")
public class DefaultDecompositionAlphabetBoundaries implements DecompositionAlphabetBoundaries {

    private Map<String,Integer> max, min;

    public DefaultDecompositionAlphabetBoundaries(Map<String, Integer> max, Map<String, Integer> min) {
        this.max = max;
        this.min = min;
    }

    public int getMaximum(String element) {
        return max.get(element);
    }
    public int getMinimum(String element) {
        return min.get(element);
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        // Prints null for a map that was not given; the output ends with a newline.
        sb.append('[').append("min constraints: ").append(min!=null ? min.toString() : "null").append(", max constraints: ").append(max!=null ? max.toString() : "null").append("]\n");
        return sb.toString();
    }

}
