/*
 * Shares one stateless comparator that orders any objects by their String.valueOf text, so null
 * sorts as "null"; the generic getter casts it to the caller's type.
 */
package de.cydaria.bioinf.sirius.utils;

import java.util.Comparator;

/**
 * Ready-made comparators.
 */
public final class ComparisonUtils {

    private static final Comparator<Object> TO_STRING = new Comparator<Object>() {
        public int compare(Object a, Object b) {
            return String.valueOf(a).compareTo(String.valueOf(b));
        }
    };

    private ComparisonUtils() {
    }

    /** Orders objects by their toString(). */
    @SuppressWarnings("unchecked")
    public static <T> Comparator<T> getToStringComparator() {
        return (Comparator<T>) TO_STRING;
    }
}
