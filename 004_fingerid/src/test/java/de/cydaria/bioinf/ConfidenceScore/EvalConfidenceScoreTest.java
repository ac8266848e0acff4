/*
 * Trains a confidence model on synthetic queries built from the example database's isomers, writes
 * it, and checks the tab-separated results of EvalConfidenceScore. Each query's probabilities are
 * derived from a candidate's real fingerprint, optionally blurred towards another isomer, so the
 * test knows in advance whether the top hit will be right. The static groups and byName tables are
 * filled once before all tests; query and trainingQueries read them. The second test checks that
 * predict, overfit and crossvalidation agree with each other.
 */
package de.cydaria.bioinf.ConfidenceScore;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cydaria.bioinf.ChemistryBase.chem.CompoundWithAbstractFP;
import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.fp.CdkFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.CdkFingerprintVersion.USED_FINGERPRINTS;
import de.cydaria.bioinf.ChemistryBase.fp.MaskedFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.PredictionPerformance;
import de.cydaria.bioinf.ChemistryBase.fp.ProbabilityFingerprint;
import de.cydaria.bioinf.chemdb.ChemicalDatabase;
import de.cydaria.bioinf.chemdb.FingerprintCandidate;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Against the example database "pubchem" (bin/create-example-db), all of its structures (no bio
 * filter). A sharp prediction (0.9 for the true bits, 0.1 for the others) puts the right structure
 * on top with a wide gap; a blurred one (near 0.5, leaning to an isomer) puts the isomer on top.
 */
class EvalConfidenceScoreTest {
    private static final MaskedFingerprintVersion VERSION = CdkFingerprintVersion.getDefault().getMaskFor(
            USED_FINGERPRINTS.SUBSTRUCTURE, USED_FINGERPRINTS.MACCS, USED_FINGERPRINTS.PUBCHEM, USED_FINGERPRINTS.KLEKOTA_ROTH);
    /**
     * The four formulas whose isomers make up the training queries; a fifth group, for C2H5NO2, is
     * loaded for prediction only.
     */
    private static final String[] ISOMERS = {"C8H10N4O2", "C7H8N4O2", "C6H12O6", "C9H8O4"};
    /**
     * Every fingerprint position gets the same statistics object.
     */
    private static final PredictionPerformance[] STATISTICS = new PredictionPerformance[VERSION.size()];
    /**
     * One candidate list per formula, in the order of ISOMERS, with the C2H5NO2 group last at
     * position 4.
     */
    private static final List<List<FingerprintCandidate>> groups = new ArrayList<>();
    /**
     * Candidate name to candidate, over all groups; if a name occurs twice, the later candidate
     * wins.
     */
    private static final Map<String, FingerprintCandidate> byName = new HashMap<>();

    @TempDir
    Path dir;

    @BeforeAll
    static void loadStructures() throws Exception {
        Arrays.fill(STATISTICS, new PredictionPerformance(40, 2, 55, 3));
        try (ChemicalDatabase db = new ChemicalDatabase()) {
            for (String formula : ISOMERS) groups.add(db.lookupStructuresAndFingerprintsByFormula(MolecularFormula.parse(formula)));
            groups.add(db.lookupStructuresAndFingerprintsByFormula(MolecularFormula.parse("C2H5NO2")));
        }
        for (List<FingerprintCandidate> g : groups) for (FingerprintCandidate c : g) byName.put(c.getName(), c);
    }

    /**
     * 0.5 + strength * ((1 - lean) * truth + lean * other), with +1 for a set bit and -1 for an
     * unset one; the query's InChI is the truth's
     */
    private static CompoundWithAbstractFP<ProbabilityFingerprint> query(String truth, String other, double strength, double lean) {
        // Both names must be in byName; an unknown name gives null and fails on the first bit.
        final FingerprintCandidate t = byName.get(truth), o = byName.get(other);
        final double[] p = new double[VERSION.size()];
        for (int k = 0; k < p.length; ++k) {
            // k counts the positions of the masked version; the database fingerprints are read at
            // the matching absolute index.
            final int i = VERSION.getAbsoluteIndexOf(k);
            // With strength 0.1 and lean 0.7: a bit set in both fingerprints gets 0.5 + 0.1 * (0.3
            // + 0.7) = 0.6, set only in the truth 0.46, set only in the other 0.54, and set in
            // neither 0.4. So the prediction leans to the other isomer. With strength 0.4 and lean
            // 0 the values are just 0.9 and 0.1.
            p[k] = 0.5 + strength * ((1 - lean) * (t.getFingerprint().isSet(i) ? 1 : -1) + lean * (o.getFingerprint().isSet(i) ? 1 : -1));
        }
        return new CompoundWithAbstractFP<>(t.getInchi(), new ProbabilityFingerprint(VERSION, p));
    }

    /**
     * per isomer of the four formulas a sharp prediction and one blurred towards the next isomer
     */
    private static List<CompoundWithAbstractFP<ProbabilityFingerprint>> trainingQueries() {
        final List<CompoundWithAbstractFP<ProbabilityFingerprint>> queries = new ArrayList<>();
        // Only the first four groups; the single-candidate C2H5NO2 group never reaches training.
        for (List<FingerprintCandidate> g : groups.subList(0, ISOMERS.length)) {
            for (int i = 0; i < g.size(); ++i) {
                queries.add(query(g.get(i).getName(), g.get(i).getName(), 0.4, 0));
                // The modulo wraps, so the last isomer of a group blurs towards the first; a group
                // of g isomers yields 2g queries.
                queries.add(query(g.get(i).getName(), g.get((i + 1) % g.size()).getName(), 0.1, 0.7));
            }
        }
        return queries;
    }

    private static List<String[]> rows(Path csv) throws Exception {
        final List<String[]> rows = new ArrayList<>();
        // The header line is dropped; each remaining line is split on tabs.
        for (String line : Files.readAllLines(csv).subList(1, Files.readAllLines(csv).size())) rows.add(line.split("\t"));
        return rows;
    }

    private static double[] confidences(Path csv) throws Exception {
        // Column 5 is the confidence; a "NaN" entry parses to NaN.
        return rows(csv).stream().mapToDouble(r -> Double.parseDouble(r[5])).toArray();
    }

    @Test
    void aModelTrustsTheRightTopHitMoreThanTheWrongOne() throws Exception {
        final Path model = dir.resolve("confidence.model"), out = dir.resolve("independent_confidenceScore.csv");
        try (ChemicalDatabase db = new ChemicalDatabase()) {
            EvalConfidenceScore.train(trainingQueries(), STATISTICS, VERSION, model, db, TrainConfidenceScore.AllLong(true));
            // Caffeine gets a sharp prediction, theobromine one blurred towards theophylline, and
            // glycine is alone under its formula.
            EvalConfidenceScore.predict(List.of(query("caffeine", "caffeine", 0.35, 0), query("theobromine", "theophylline", 0.1, 0.65),
                    query("glycine", "glycine", 0.4, 0)), VERSION, model, out, db);
        }
        final List<String[]> rows = rows(out);
        // The test reads column 2 as the number of candidates (4 isomers of C8H10N4O2) and column
        // 4 as 1 when the top hit is right.
        assertArrayEquals(new String[]{"4", "1"}, new String[]{rows.get(0)[2], rows.get(0)[4]});
        assertArrayEquals(new String[]{"3", "0"}, new String[]{rows.get(1)[2], rows.get(1)[4]});
        final double[] confidence = confidences(out);
        // The right top hit must get a confidence above 0.5 and the wrong one below it.
        assertTrue(confidence[0] > 0.5 && confidence[1] < 0.5, Arrays.toString(confidence));
        // the model has no predictor for a single candidate: it was trained on isomers only
        assertEquals("1", rows.get(2)[2]);
        assertTrue(Double.isNaN(confidence[2]));
    }

    @Test
    void theWrittenModelJudgesAsTheTrainedOneAndCrossvalidationJudgesEveryQuery() throws Exception {
        final Path model = dir.resolve("m"), predicted = dir.resolve("p"), overfit = dir.resolve("o"), cv = dir.resolve("cv");
        final List<CompoundWithAbstractFP<ProbabilityFingerprint>> queries = trainingQueries();
        try (ChemicalDatabase db = new ChemicalDatabase()) {
            EvalConfidenceScore.train(queries, STATISTICS, VERSION, model, db, TrainConfidenceScore.AllLong(true));
            EvalConfidenceScore.predict(queries, VERSION, model, predicted, db);
            EvalConfidenceScore.overfit(queries, STATISTICS, VERSION, overfit, db, TrainConfidenceScore.AllLong(true));
            EvalConfidenceScore.crossvalidation(queries, STATISTICS, VERSION, cv, db, TrainConfidenceScore.AllLong(false));
        }
        // The overfit run trains and judges the same queries, so its confidences must match those
        // of the written model predicting the training queries.
        assertArrayEquals(confidences(overfit), confidences(predicted), 1e-12);
        final List<String[]> rows = rows(cv);
        // Crossvalidation must write one row for each query, none dropped.
        assertEquals(queries.size(), rows.size());
        double right = 0, wrong = 0;
        for (String[] r : rows) {
            // A row counts as right when column 4 is "1"; the confidences are summed separately
            // for right and wrong top hits.
            if (r[4].equals("1")) right += Double.parseDouble(r[5]);
            else wrong += Double.parseDouble(r[5]);
        }
        assertTrue(right > wrong, right + " " + wrong);
    }
}
