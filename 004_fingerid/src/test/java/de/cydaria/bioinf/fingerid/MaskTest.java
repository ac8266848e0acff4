/*
 * Builds a Mask over four five-bit fingerprints and checks three things: which positions each
 * filter keeps, that its tab-separated text reads back the same, and how apply and unapply move
 * values between the full positions and the kept ones.
 */
package de.cydaria.bioinf.fingerid;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class MaskTest {

    @Test
    void removesRareCommonAndDuplicateBitsAndRoundTripsAsText() {
        final boolean[][] fps = {
                {true, true, false, true, true},
                {false, false, false, true, true},
                {true, true, false, true, false},
                {false, false, false, true, true},
        };
        final Mask mask = new Mask(5);
        mask.removeDuplicates(fps, 1);
        // bit 1 equals bit 0, bit 2 is never set, bit 3 always
        assertArrayEquals(new int[]{0, 4}, mask.usedIndizes());
        // compute with threshold 1 still removes bits 2 and 3, but it keeps bit 1, the copy that
        // removeDuplicates dropped.
        assertArrayEquals(new int[]{0, 1, 4}, Mask.compute(fps, 1).usedIndizes());
        // Bit 4 is unset in only one of the four rows, so a second threshold of 2 drops it as
        // well.
        assertArrayEquals(new int[]{0, 1}, Mask.compute(fps, 1, 2).usedIndizes());

        final Mask read = Mask.fromString(mask.toString().split("\\s+"));
        assertEquals(5, read.numberOfFingerprints());
        assertArrayEquals(mask.usedIndizes(), read.usedIndizes());
        assertArrayEquals(new int[]{0, 4}, Mask.fromString(mask.toString().split("\t")).usedIndizes());

        assertArrayEquals(new boolean[]{true, false}, mask.apply(fps[2]));
        // Characters 0 and 4 of "10110" are '1' and '0'.
        assertEquals("10", mask.apply("10110"));
        assertArrayEquals(new double[]{0.5, 0, 0, 0, 0.25}, mask.unapply(new double[]{0.5, 0.25}));
        assertArrayEquals(new boolean[]{false, false, false, false, true}, mask.unapply(new boolean[]{false, true}));
        // Five values do not match the two kept positions.
        assertThrows(IllegalArgumentException.class, () -> mask.unapply(new double[5]));
        assertThrows(IllegalArgumentException.class, () -> Mask.fromString(new String[]{"3", "3"}));
    }
}
