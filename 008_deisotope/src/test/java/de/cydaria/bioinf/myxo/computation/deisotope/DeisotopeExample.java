/*
 * Turns a peak list into scored isotope candidates in three steps that must run in this order:
 * find candidates on the peaks, set each candidate's charge, then score the whole candidate list
 * against the spectrum built from the same peaks. The score map is keyed by the candidate objects
 * themselves, which compare by identity, so the printing loop can look scores up with the same
 * instances that the finder returned.
 */
package de.cydaria.bioinf.myxo.computation.deisotope;

import de.cydaria.bioinf.myxo.computation.deisotope.charge.DefaultChargeDeterminer;
import de.cydaria.bioinf.myxo.computation.deisotope.find.DefaultIsotopeCandidateFinder;
import de.cydaria.bioinf.myxo.computation.deisotope.score.alternative.AlternativeScoreCalculator;
import de.cydaria.bioinf.myxo.structure.ModifiableMyxoPeak;
import de.cydaria.bioinf.myxo.structure.MyxoSpectrum;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Deisotopes an MS1 peak list: finds candidates at 5 ppm, determines their charge and scores
 * them. Argument: a peak list file (lines "m/z intensity S/N resolution", '#' comments);
 * without one the test resource ms1.txt is used.
 */
public class DeisotopeExample
{
    /**
     * Each kept line needs at least four whitespace-separated numbers in the order m/z, intensity,
     * S/N and resolution. Extra fields are ignored, and a non-number throws NumberFormatException.
     * The reader, and with it the given stream, is closed by try-with-resources even when parsing
     * fails.
     */
    public static List<ModifiableMyxoPeak> readPeaks(InputStream in) throws IOException {
        List<ModifiableMyxoPeak> peaks = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isBlank() || line.startsWith("#")) continue;
                // Trimming first keeps leading blanks from producing an empty first field, so "
                // 500.25 1000 50 20000" splits into exactly four fields.
                String[] f = line.trim().split("\\s+");
                peaks.add(new ModifiableMyxoPeak(Double.parseDouble(f[0]), Double.parseDouble(f[1]),
                        Double.parseDouble(f[2]), Double.parseDouble(f[3])));
            }
        }
        return peaks;
    }

    public static void main(String[] args) throws IOException {
        List<ModifiableMyxoPeak> peaks = readPeaks(args.length > 0 ? new FileInputStream(args[0])
                : DeisotopeExample.class.getResourceAsStream("/ms1.txt"));
        // The 5 is the ppm tolerance for matching isotope spacings.
        List<IsotopeCandidate> cands = new DefaultIsotopeCandidateFinder().findMS1Candidates(peaks, 5);
        // A candidate whose peak gaps fit no charge keeps -1, which is then printed as its charge.
        for (IsotopeCandidate cand : cands) new DefaultChargeDeterminer().determineCharge(cand);
        Map<IsotopeCandidate, Double> scores = new AlternativeScoreCalculator(List.of())
                .computeScoresForMS1(new MyxoSpectrum<>(peaks), cands, 5, 0);
        for (IsotopeCandidate cand : cands) {
            StringBuilder s = new StringBuilder();
            for (ModifiableMyxoPeak p : cand.getPattern())
                s.append(String.format(" %.4f/%.0f", p.getMass(), p.getAbsoluteIntensity()));
            System.out.printf("charge %d  score %.2f  peaks%s%n", cand.getCharge(), scores.get(cand), s);
        }
    }
}
