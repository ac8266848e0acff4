/*
 * Runs the deisotoping pipeline on the resource peak lists: candidate finding for MS1 and MS2,
 * charge determination and correction, three MS1 score calculators, MS2 scoring across two
 * spectra, and the score curve that the properties calculator prints. The helpers reread a
 * resource on every call, so each test works on new peak objects, because charge correction
 * rewrites peak masses in place. Candidates are located by monoisotopic mass and peak count, so no
 * test depends on the order in which the finder returns them.
 */
package de.cydaria.bioinf.myxo.computation.deisotope;

import de.cydaria.bioinf.myxo.computation.deisotope.charge.ChargeCorrector;
import de.cydaria.bioinf.myxo.computation.deisotope.charge.DefaultChargeDeterminer;
import de.cydaria.bioinf.myxo.computation.deisotope.find.DefaultIsotopeCandidateFinder;
import de.cydaria.bioinf.myxo.computation.deisotope.score.alternative.AlternativeScoreCalculator;
import de.cydaria.bioinf.myxo.computation.deisotope.score.alternative.IsotopePatternPropertiesScoreCalculator;
import de.cydaria.bioinf.myxo.computation.deisotope.score.alternative.IsotopePatternShapeScoreCalculator;
import de.cydaria.bioinf.myxo.structure.Experiment;
import de.cydaria.bioinf.myxo.structure.Ionization;
import de.cydaria.bioinf.myxo.structure.IsotopePeak;
import de.cydaria.bioinf.myxo.structure.ModifiableMyxoPeak;
import de.cydaria.bioinf.myxo.structure.MyxoSpectrum;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/**
 * ms1.txt holds a charge 1 pattern at 500.25, a charge 2 pattern at m/z 700.35 and a random pair
 * at 503.1; ms2.txt holds a charge 1 fragment at 300.15, a charge 2 fragment at 450.2 and a
 * random pair at 350.1.
 */
class DeisotopeTest
{
    /**
     * One tolerance shared by every finder and scorer call, so candidates and scores are built
     * under the same matching width.
     */
    private static final double PPM = 5;

    /**
     * Each call yields new peak objects, so a spectrum and its candidates must come from one
     * result of this method to share peaks.
     */
    private static List<ModifiableMyxoPeak> peaks(String resource) throws IOException {
        return DeisotopeExample.readPeaks(DeisotopeTest.class.getResourceAsStream(resource));
    }

    /**
     * The peak count must match exactly, so a shorter candidate starting at the same peak is not
     * taken. fail throws, so the null return is only reached to satisfy the compiler.
     */
    private static IsotopeCandidate find(List<IsotopeCandidate> cands, double monoMass, int size) {
        for (IsotopeCandidate c : cands)
            if (Math.abs(c.getMonoisotopicMass() - monoMass) < 1e-6 && c.size() == size) return c;
        fail("no candidate at " + monoMass + " with " + size + " peaks in " + cands.size());
        return null;
    }

    private static List<IsotopeCandidate> ms1Candidates(List<ModifiableMyxoPeak> peaks) {
        return new DefaultIsotopeCandidateFinder().findMS1Candidates(peaks, PPM);
    }

    /**
     * The charge 2 pattern with four peaks, built from a fresh read so that changes one test makes
     * to it do not reach another.
     */
    private static IsotopeCandidate ms1Precursor() throws IOException {
        return find(ms1Candidates(peaks("/ms1.txt")), 700.35, 4);
    }

    @Test
    void findsMS1Candidates() throws IOException {
        List<IsotopeCandidate> cands = ms1Candidates(peaks("/ms1.txt"));
        // The finder sets charges itself, without a separate determiner.
        assertEquals(1, find(cands, 500.25, 3).getCharge());
        assertEquals(2, find(cands, 700.35, 4).getCharge());
        find(cands, 503.1, 2);
        // singletons and the too wide gap 502.257 -> 503.1 make no candidate
        for (IsotopeCandidate c : cands) assertNotEquals(502.25671, c.getMonoisotopicMass(), 1e-6);
    }

    @Test
    void findsMS2CandidatesUpToThePrecursorCharge() throws IOException {
        List<ModifiableMyxoPeak> ms2 = peaks("/ms2.txt");
        // Fragment charges are bounded by the precursor's charge 2, which lets the fragment at
        // 450.2 be found with charge 2.
        List<IsotopeCandidate> cands = new DefaultIsotopeCandidateFinder().findMS2Candidates(ms2, PPM, ms1Precursor());
        assertEquals(1, find(cands, 300.15, 3).getCharge());
        assertEquals(2, find(cands, 450.2, 3).getCharge());

        // The same fragments under a precursor of charge 1 must all come out with charge 1,
        // including the one at 450.2.
        IsotopeCandidate singlyCharged = new IsotopeCandidate();
        singlyCharged.setPattern(find(ms1Candidates(peaks("/ms1.txt")), 500.25, 3).getPattern());
        singlyCharged.setCharge(1);
        for (IsotopeCandidate c : new DefaultIsotopeCandidateFinder().findMS2Candidates(ms2, PPM, singlyCharged))
            assertEquals(1, c.getCharge());
    }

    @Test
    void determinesChargeAndCorrectsPeak() throws IOException {
        List<IsotopeCandidate> cands = ms1Candidates(peaks("/ms1.txt"));
        DefaultChargeDeterminer determiner = new DefaultChargeDeterminer();
        IsotopeCandidate c1 = find(cands, 500.25, 3), c2 = find(cands, 700.35, 4);
        // Resetting to -1 makes the determiner derive the charge instead of keeping the finder's
        // value.
        c1.setCharge(-1);
        c2.setCharge(-1);
        determiner.determineCharge(c1);
        determiner.determineCharge(c2);
        assertEquals(1, c1.getCharge());
        assertEquals(2, c2.getCharge());
        // gaps fitting no charge from 1 to 3
        IsotopeCandidate odd = new IsotopeCandidate();
        // A gap of 0.7 matches none of the isotope spacings for charges 1 to 3, which are about
        // 1.003, 0.502 and 0.334.
        odd.setPattern(List.of(new ModifiableMyxoPeak(400, 10, 1, 1e4), new ModifiableMyxoPeak(400.7, 5, 1, 1e4)));
        determiner.determineCharge(odd);
        assertEquals(-1, odd.getCharge());

        ModifiableMyxoPeak mono = c2.getPattern().get(0);
        mono.setCharge(c2.getCharge());
        List<IsotopePeak> isotopes = new ArrayList<>();
        // subList starts at 1 to skip the monoisotopic peak, which carries the pattern itself.
        for (ModifiableMyxoPeak p : c2.getPattern().subList(1, c2.size())) isotopes.add(new IsotopePeak(p.getMass()));
        mono.setIsotopePattern(isotopes);
        new ChargeCorrector().correctPeak(mono, new Experiment<>(new Ionization(1.007276)));
        // Expected masses are m/z times the charge minus the adduct mass, e.g. 700.35 × 2 −
        // 1.007276 = 1399.692724.
        assertEquals(1399.692724, mono.getMass(), 1e-6);
        assertEquals(1400.696079, isotopes.get(0).getMass(), 1e-6);
        assertEquals(1402.702789, isotopes.get(2).getMass(), 1e-6);
    }

    @Test
    void scoresMS1RealPatternsAboveRandomPair() throws IOException {
        List<ModifiableMyxoPeak> peaks = peaks("/ms1.txt");
        MyxoSpectrum<ModifiableMyxoPeak> spectrum = new MyxoSpectrum<>(peaks);
        List<IsotopeCandidate> cands = ms1Candidates(peaks);
        IsotopeCandidate c1 = find(cands, 500.25, 3), c2 = find(cands, 700.35, 4), random = find(cands, 503.1, 2);

        Map<IsotopeCandidate, Double> alt = new AlternativeScoreCalculator(List.of()).computeScoresForMS1(spectrum, cands, PPM, 500.25);
        Map<IsotopeCandidate, Double> shape = new IsotopePatternShapeScoreCalculator().computeMS1Scores(spectrum, cands, PPM, 500.25);
        Map<IsotopeCandidate, Double> props = new IsotopePatternPropertiesScoreCalculator().computeMS1Scores(spectrum, cands, PPM, 500.25);
        // Only these two calculators are compared by ranking; the properties score is checked
        // against fixed values below.
        for (Map<IsotopeCandidate, Double> scores : List.of(alt, shape)) {
            assertTrue(scores.get(c1) > scores.get(random), scores.toString());
            assertTrue(scores.get(c2) > scores.get(random), scores.toString());
        }
        // the properties score favours the pattern at the focused mass
        assertEquals(1d, props.get(c1), 1e-9);
        assertTrue(props.get(random) < 0.5, props.toString());
        // a single peak is a flat pattern, scored 0
        IsotopeCandidate single = new IsotopeCandidate();
        single.setPattern(List.of(c1.getPattern().get(0)));
        assertEquals(0d, new IsotopePatternPropertiesScoreCalculator().computeMS1Scores(spectrum, List.of(single), PPM, 500.25).get(single));
    }

    @Test
    void scoresMS2RealPatternsAboveRandomPair() throws IOException {
        // Reading the file twice gives two spectra with distinct peak objects, and each candidate
        // list refers only to the peaks of its own spectrum.
        List<ModifiableMyxoPeak> ms2a = peaks("/ms2.txt"), ms2b = peaks("/ms2.txt");
        IsotopeCandidate precursor = ms1Precursor();
        DefaultIsotopeCandidateFinder finder = new DefaultIsotopeCandidateFinder();
        List<List<IsotopeCandidate>> cands = List.of(finder.findMS2Candidates(ms2a, PPM, precursor),
                finder.findMS2Candidates(ms2b, PPM, precursor));

        List<Map<IsotopeCandidate, Double>> scores = new AlternativeScoreCalculator(List.of(ms2a, ms2b))
                .computeScoresForMS2(List.of(new MyxoSpectrum<>(ms2a), new MyxoSpectrum<>(ms2b)), cands, PPM, precursor);
        assertEquals(2, scores.size());
        Map<IsotopeCandidate, Double> first = scores.get(0);
        IsotopeCandidate c1 = find(cands.get(0), 300.15, 3), c2 = find(cands.get(0), 450.2, 3);
        double random = first.get(find(cands.get(0), 350.1, 2));
        // The random pair must score exactly 0, not merely lower than the real patterns.
        assertEquals(0d, random);
        assertTrue(first.get(c1) > random && first.get(c2) > first.get(c1), first.toString());
        // The fragment at 450.2 appears in both spectra, so scoring marks it as found in another
        // spectrum of the same precursor.
        assertTrue(c2.isEqualPatternsPresent());

        // the charge score needs a precursor of known charge
        precursor.setCharge(-1);
        // Any RuntimeException subclass satisfies assertThrows here.
        assertThrows(RuntimeException.class, () -> new AlternativeScoreCalculator(List.of(ms2a, ms2b))
                .computeScoresForMS2(List.of(new MyxoSpectrum<>(ms2a), new MyxoSpectrum<>(ms2b)), cands, PPM, precursor));
    }

    @Test
    void propertiesMainPrintsScoreCurve() {
        // Output is captured and restored in finally, so a failing main cannot leave System.out
        // redirected for later tests.
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer));
        try {
            IsotopePatternPropertiesScoreCalculator.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        // \R matches any line break, so the count of 20 lines holds whatever line separator the
        // platform writes.
        String[] lines = buffer.toString().trim().split("\\R");
        assertEquals(20, lines.length);
        assertEquals("Score fuer 0.0: 1.0", lines[0]);
        // The seventh line's value, parsed from the text after ": ", must equal e^-0.5, about
        // 0.6065.
        assertEquals(Math.exp(-0.5), Double.parseDouble(lines[6].substring(lines[6].indexOf(": ") + 2)), 1e-12);
    }
}
