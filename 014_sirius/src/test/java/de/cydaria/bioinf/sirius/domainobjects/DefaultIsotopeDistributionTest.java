/*
 * Checks fold on hand-built distributions: carbon with two isotopes, and chlorine whose M+1 slot
 * is an explicit zero pair. It compares the nominal mass, slot count, masses and abundances of the
 * results with products and sums worked out by hand.
 */
package de.cydaria.bioinf.sirius.domainobjects;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Folding isotope distributions, on which the element table's composed elements and the
 * modifications rest.
 */
class DefaultIsotopeDistributionTest {

    /**
     * Each row is a {mass, abundance} pair, one slot per nominal mass step; chlorine's {0, 0}
     * fills the empty slot between 35 and 37.
     */
    private static final DefaultIsotopeDistribution CARBON = new DefaultIsotopeDistribution(12, new double[][]{{12.0, 0.9893}, {13.0033548378, 0.0107}});
    private static final DefaultIsotopeDistribution CHLORINE = new DefaultIsotopeDistribution(35, new double[][]{{34.96885268, 0.7576}, {0, 0}, {36.96590259, 0.2424}});

    @Test
    void foldingConvolvesSlotByNominalMass() {
        // fold(2) gives C2, and folding that into the empty distribution must leave it unchanged.
        // The result has nominal mass 24, three slots, and slot 1 at 24 plus one 13C shift.
        IsotopeDistribution c2 = new DefaultIsotopeDistribution().fold(CARBON.fold(2));
        assertEquals(24, c2.getNominalMass());
        assertEquals(3, c2.size());
        assertEquals(24.0, c2.getMass(0), 1e-9);
        assertEquals(25.0033548378, c2.getMass(1), 1e-9);
        // Abundances multiply as in a binomial: 0.9893² for two 12C, and 2·0.9893·0.0107 for one
        // 13C in either place.
        assertEquals(0.9893 * 0.9893, c2.getAbundance(0), 1e-12);
        assertEquals(2 * 0.9893 * 0.0107, c2.getAbundance(1), 1e-12);

        // an empty slot (Cl has no M+1) stays empty and takes no part in the masses
        IsotopeDistribution ccl = CARBON.fold(CHLORINE);
        // Two carbon slots and three chlorine slots give 2 + 3 − 1 = 4. Slot 2 combines only 12C
        // with 37Cl, because 13C with chlorine's empty slot adds nothing.
        assertEquals(4, ccl.size());
        assertEquals(0.9893 * 0.7576, ccl.getAbundance(0), 1e-12);
        assertEquals(12.0 + 36.96590259, ccl.getMass(2), 1e-9);
        assertEquals(13.0033548378 + 36.96590259, ccl.getMass(3), 1e-9);
        assertEquals(1.0, ccl.getAbundances().stream().mapToDouble(Double::doubleValue).sum(), 1e-12);
        // offsets from the lightest peak
        assertEquals(36.96590259 - 34.96885268, ccl.getPeaks().get(2).getMass(), 1e-9);
    }

    @Test
    void foldingKeepsAtMostTenSlots() {
        IsotopeDistribution cl20 = CHLORINE.fold(20);
        assertEquals(IsotopeDistribution.ISOTOPE_DISTRIBUTION_SIZE, cl20.size());
        assertEquals(1.0, cl20.getAbundances().stream().mapToDouble(Double::doubleValue).sum(), 1e-12);
        // Twenty chlorines have nominal mass 20 · 35 = 700. The slot count stops at
        // ISOTOPE_DISTRIBUTION_SIZE, yet the kept abundances still sum to 1 within 1e-12.
        assertEquals(700, cl20.getNominalMass());
    }
}
