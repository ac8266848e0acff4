/*
 * Checks Ranking.Builder on four scored candidates: the rank range of a tied hit, and the fraction
 * of recorded queries whose hit lies within each top position.
 */
package de.cydaria.bioinf.ChemistryBase.algorithm;

import com.google.common.base.Predicate;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class RankingTest {

    @Test
    void tiesArePartlyCountedAndMissingHitsGetTheMaximalRank() {
        final Ranking.Builder b = Ranking.build(10);
        final List<Scored<String>> candidates = Arrays.asList(new Scored<>("a", 5), new Scored<>("b", 3), new Scored<>("c", 3), new Scored<>("d", 1));
        final Predicate<String> isC = s -> s.equals("c");
        // a alone scores 5, so c, tied with b at 3, spans positions 1 to 2.
        assertEquals(1, b.getRankFor(candidates, isC).lowerEndpoint());
        assertEquals(2, b.getRankFor(candidates, isC).upperEndpoint());
        b.update(candidates, isC);                        // tied at positions 1..2
        b.update(0, 0, 4);                                // top hit
        b.update(candidates, (Predicate<String>) s -> false);   // no hit
        final Ranking r = b.done();
        assertEquals(3, r.size());
        assertEquals(1d / 3, r.withinTop(0), 1e-12);
        // At position 1 the tied query counts half: (1 + 0.5) / 3.
        assertEquals(1.5d / 3, r.withinTop(1), 1e-12);
        assertEquals(2d / 3, r.withinTop(2), 1e-12);
        assertEquals(2d / 3, r.withinTop(9), 1e-12);
        // The query without a hit counts only from position 10, the bound given to build.
        assertEquals(1d, r.withinTop(10), 1e-12);
    }
}
