/*
 * Trains the example project once for the whole class, then runs Main's evaluation, search,
 * confidence, IOKR and refit commands against it in a fixed order and checks the files each
 * command writes. The setup leaves four spectra in independent/: two training compounds copied
 * unchanged and two spectra relabelled as database compounds of the same formula. All tests share
 * the static project path and the property count, and several read or change what earlier orders
 * left behind. Order 6 reads the ranks that order 5 wrote. Order 8 adds a spectrum to ms/, and
 * order 10 runs after the Platt refit of order 9.
 */
package de.cydaria.bioinf.fingerid.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The evaluation and search commands, each run by Main in the project trained on the example
 * spectra, with four independent spectra: caffeine and tryptophan (training compounds) and the
 * theophylline and glucose spectra annotated as paraxanthine and fructose (in the example
 * structure database, not in training).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EvaluationTest {
    /**
     * The number of example spectra; expected row counts are built from it, e.g. 32 + 1 = 33 for a
     * file with a header row.
     */
    private static final int COMPOUNDS = 32;
    /**
     * Static, so one folder serves the whole class and the project trained in the setup outlives
     * every ordered test.
     */
    @TempDir
    static Path dir;
    private static Path project;
    /**
     * Count of kept fingerprint properties, used to check column widths and row counts of
     * per-property files.
     */
    private static int properties;

    @BeforeAll
    static void trainedProjectWithIndependentSpectra() throws Exception {
        // Runs the full training pipeline once for all tests, ending with the packed model and the
        // covariance trees.
        project = ExampleProject.trained(dir);
        // The first token of the mask line is not a property, hence the minus one; a line of 101
        // tokens gives 100 properties.
        properties = Files.readAllLines(project.resolve("fingerprints/fingerprints.mask")).get(0).split("\\s+").length - 1;
        final Path ms = project.resolve("ms"), independent = project.resolve("independent");
        // Caffeine and tryptophan are copied unchanged, so they stay training compounds in the
        // independent set.
        Files.copy(ms.resolve("EXAMPLE0001.ms"), independent.resolve("caffeine.ms"));
        Files.copy(ms.resolve("EXAMPLE0009.ms"), independent.resolve("tryptophan.ms"));
        // The theophylline spectrum keeps its peaks but takes on paraxanthine's identity, a
        // compound with the same formula C7H8N4O2 that is not in training.
        reannotate(ms.resolve("EXAMPLE0002.ms"), independent.resolve("paraxanthine.ms"), "Paraxanthine",
                "InChI=1S/C7H8N4O2/c1-10-3-8-5-4(10)6(12)11(2)7(13)9-5/h3H,1-2H3,(H,9,13)", "QUNWUDVFRNGTCO-UHFFFAOYSA-N");
        reannotate(ms.resolve("EXAMPLE0026.ms"), independent.resolve("fructose.ms"), "Fructose",
                "InChI=1S/C6H12O6/c7-1-3(9)5(11)6(12)4(10)2-8/h3,5-9,11-12H,1-2H2", "BJHIKXHVCXFQLS-UHFFFAOYSA-N");
    }

    /**
     * the spectrum with another compound of the same formula: name, InChI and key replaced, SMILES
     * dropped
     */
    private static void reannotate(Path from, Path to, String name, String inchi, String key) throws IOException {
        // Rebuilds the file line by line; readAllLines drops line endings, so each kept line gets
        // '\n' back.
        final StringBuilder b = new StringBuilder();
        for (String line : Files.readAllLines(from)) {
            // SMILES lines are dropped so that only the new InChI and key name the structure.
            if (line.startsWith(">smiles")) continue;
            // The adduct is written as M+H whatever the original compound line said.
            if (line.startsWith(">compound ")) line = ">compound " + name + " M+H";
            else if (line.startsWith(">inchi ")) line = ">inchi " + inchi;
            else if (line.startsWith(">inchikey ")) line = ">inchikey " + key;
            b.append(line).append('\n');
        }
        Files.writeString(to, b);
    }

    /**
     * Fails the test unless Main exits with 0; the returned output ends with that "0".
     */
    private static List<String> run(String... args) throws Exception {
        return ExampleProject.assertRuns(project, args);
    }

    private static List<String> lines(String file) throws IOException {
        return Files.readAllLines(project.resolve(file));
    }

    /**
     * every row's column 3 is a 0/1 string with one Platt probability per character after it
     */
    private static void assertTruthBesidePlatts(List<String> rows) {
        for (String row : rows) {
            final String[] cols = row.split("\t");
            // Column 0 is the name and column 3 the truth string, followed by one Platt column per
            // property. With 100 properties a row has 104 columns and a truth string of 100
            // characters.
            assertTrue(cols[3].matches("[01]+") && cols[3].length() == properties && cols.length == 4 + properties, cols[0]);
        }
    }

    @Test
    @Order(1)
    void independentAndIndependentUnknownMfRankTheTestSpectra() throws Exception {
        // a spectrum without InChI whose name the database doesn't know is reported and skipped
        final Path unknown = project.resolve("independent/unknown.ms");
        // The multiline pattern removes the >inchi, >inchikey and >smiles lines, because
        // ">inchikey" also starts with ">inchi". The spectrum is then left with only the name
        // "Unknown".
        Files.writeString(unknown, Files.readString(project.resolve("ms/EXAMPLE0001.ms")).replace("Caffeine", "Unknown").replaceAll("(?m)^>(inchi|smiles).*\n", ""));
        final List<String> out = run("independent");
        // Removed straight away, so every later test sees exactly the four independent spectra.
        Files.delete(unknown);
        assertTrue(out.contains("independent: skip unknown.ms"), String.join("\n", out));
        assertTrue(out.stream().anyMatch(l -> l.startsWith("Top 5 = 2 of 2")));
        assertEquals(4, lines("independent_ranking.csv").size());
        final List<String> novel = lines("independent_search_results.csv");
        assertEquals(2, novel.size());
        assertTruthBesidePlatts(novel);
        // Searches the independent spectra without a known formula; its result file name is
        // spelled as the command writes it.
        assertTrue(run("independent-unknown-mf").stream().anyMatch(l -> l.startsWith("Independent: F1=")));
        final List<String> all = lines("independent_search_results_unknwonMF.csv");
        assertEquals(4, all.size());
        assertTruthBesidePlatts(all);
    }

    @Test
    @Order(2)
    void crossvalSearchRanksEveryTrainingCompound() throws Exception {
        run("crossval-search");
        final List<String> rows = lines("crossvalidation_ranking.csv");
        // One header row plus one row per training compound.
        assertEquals(COMPOUNDS + 1, rows.size());
        for (String row : rows.subList(1, rows.size())) {
            final String[] cols = row.split("\t");
            // Columns 3, 4 and 5 must rise or stay equal from 1 upward, e.g. 1 ≤ 2 ≤ 5.
            assertTrue(1 <= Integer.parseInt(cols[3]) && Integer.parseInt(cols[3]) <= Integer.parseInt(cols[4])
                    && Integer.parseInt(cols[4]) <= Integer.parseInt(cols[5]), row);
        }
    }

    @Test
    @Order(3)
    void testFPredictsTheIndependentSpectraAndConfidenceScoresThem() throws Exception {
        run("testF");
        assertEquals(4, lines("predictions/independent.csv").size());
        final List<String> stats = lines("statistics/independent.csv");
        assertEquals(properties, stats.size());
        for (String row : stats) {
            final String[] c = row.split("\t");
            // For each property, columns 1 to 4 hold counts that add up to the four independent
            // spectra.
            assertEquals(4d, Double.parseDouble(c[1]) + Double.parseDouble(c[2]) + Double.parseDouble(c[3]) + Double.parseDouble(c[4]), row);
        }
        // The confidence model must be trained before predict can read it.
        run("confidence", "train", "primal");
        assertTrue(Files.size(project.resolve("confidenceScore/confidence.model")) > 0);
        run("confidence", "predict");
        assertEquals(5, lines("confidenceScore/independent_confidenceScore.csv").size());
        run("confidence", "crossvalidation", "primal");
        assertEquals(COMPOUNDS + 1, lines("confidenceScore/crossvalidation_confidenceScore.csv").size());
    }

    @Test
    @Order(4)
    void confidenceRefusesAMissingQueryFile() throws Exception {
        // Main still exits with 0 and only prints the message, so the missing query is checked
        // through the output and the absent out.csv.
        assertTrue(run("confidence", "crossvalidation", "missing.csv", "out.csv", "primal").stream().anyMatch(l -> l.contains("no query file found: missing.csv")));
        assertFalse(Files.exists(project.resolve("out.csv")));
    }

    @Test
    @Order(5)
    void predictCrossvalPredictsEachSpectrumWithAModelThatNeverSawIt() throws Exception {
        // Predicts both folders, the 32 training spectra and the 4 independent ones; no output
        // line may start with ERROR.
        final List<String> out = run("predict-crossval", "spectra", "independent");
        assertTrue(out.stream().noneMatch(l -> l.startsWith("ERROR")), String.join("\n", out));
        // 32 + 4 spectra plus the header give 37 rows.
        assertEquals(COMPOUNDS + 4 + 1, lines("prediction_ranks.csv").size());
        assertTruthBesidePlatts(lines("prediction_prediction.csv"));
        // One entry per predicted spectrum, 36 in all.
        try (Stream<Path> s = Files.list(project.resolve("mixed_training_trees"))) {
            assertEquals(COMPOUNDS + 4, s.count());
        }
    }

    @Test
    @Order(6)
    void predictCrossvalWritesTheTruthTanimotoUnderItsHeader() throws Exception {
        // Maps compound name to column 1 of the performance file; toMap throws if a name occurs
        // twice.
        final Map<String, String> truth = lines("prediction_performance.csv").stream().map(l -> l.split("\t")).collect(Collectors.toMap(c -> c[0], c -> c[1]));
        final List<String> ranks = lines("prediction_ranks.csv");
        assertEquals("tanimotoTruth", ranks.get(0).split("\t")[7]);
        for (String row : ranks.subList(1, ranks.size())) {
            final String[] cols = row.split("\t");
            // Rows whose column 1 is 9999 are not compared; every other row's column 7 must equal
            // the truth value for its name.
            if (!cols[1].equals("9999")) assertEquals(truth.get(cols[0]), cols[7], cols[0]);
        }
    }

    @Test
    @Order(6)
    void crossvalidationUnknownMfSearchesEveryCompoundAndEnds() throws Exception {
        run("crossvalidation-unknownMF");
        // No header row: exactly one row per training compound.
        assertEquals(COMPOUNDS, lines("crossvalidation_unknwonMF.csv").size());
    }

    @Test
    @Order(7)
    void iokrPreprocessAndDownloadCrossvalidationCandidatesWriteTheCandidates() throws Exception {
        final Path query = Files.createDirectories(project.resolve("query"));
        Files.copy(project.resolve("independent/caffeine.ms"), query.resolve("caffeine.ms"));
        run("iokr-preprocess", "query/caffeine.ms");
        // The file name, including the space after "ms_", is matched exactly as the command writes
        // it.
        assertEquals(4, lines("query/caffeine.ms_ 1_C8H10N4O2.candidates").size());
        final List<String> kernels = lines("query/caffeine.ms_ 1_C8H10N4O2.kernels");
        assertEquals(4, kernels.size());
        // Each kernel row has one leading field plus one value per training compound, 33 fields.
        assertEquals(1 + COMPOUNDS, kernels.get(0).split("\t").length);
        run("download-crossvalidation-candidates");
        try (Stream<Path> s = Files.list(project.resolve("crossvalidation_candidates"))) {
            assertEquals(COMPOUNDS - 2, s.count()); // theobromine and theophylline, aspirin and caffeic acid share a formula
        }
        // The first row starts with 14 capital letters, then one or more tab-separated integers.
        assertTrue(lines("crossvalidation_candidates/C8H10N4O2.csv").get(0).matches("[A-Z]{14}(\t\\d+)+"));
    }

    @Test
    @Order(8)
    void theIokrModelOfTheScriptIsPackedAndRanksTheCandidates() throws Exception {
        // Needs python3 on the path; the script's output goes straight to the test's console.
        final Process script = new ProcessBuilder("python3", "scripts/iokr.py").directory(project.toFile()).inheritIO().start();
        assertEquals(0, script.waitFor());
        // 32 · 33 / 2 = 528 lines, as many as the entries of a 32 × 32 symmetric matrix on and
        // above its diagonal.
        assertEquals(COMPOUNDS * (COMPOUNDS + 1) / 2, lines("iokr_model/C.txt").size());
        assertTrue(run("pack", "--keep-all").contains("pack: parse IOKR model"));
        run("iokr", "independent");
        final List<String> ranking = lines("iokr_ranking.csv");
        assertEquals(5, ranking.size());
        // The third column of caffeine's row carries a trailing space, matched as written.
        assertTrue(ranking.contains("caffeine\t1\t1 \t1\t1\t4"), String.join("\n", ranking));
        // Leaves an extra copy of caffeine in ms/ under this name for test-iokr and for every
        // later test.
        Files.copy(project.resolve("independent/caffeine.ms"), project.resolve("ms/ufz_0002.ms"));
        run("test-iokr");
        final List<String> scores = lines("iokr_scores.csv");
        assertEquals(4, scores.size());
        // The first score row starts with the first block of caffeine's InChIKey.
        assertTrue(scores.get(0).startsWith("RYYVLZVUVIJVGH\t"));
    }

    @Test
    @Order(9)
    void indepDecRefitsThePlattParametersOfEveryModel() throws Exception {
        // Read before the refit so the Platt lines can be compared afterwards.
        final List<String> before = lines("models/2.model");
        run("indep-dec");
        assertEquals(4, lines("predictions/independent.csv").size());
        assertEquals(properties, lines("statistics/final.csv").size());
        final List<String> after = lines("models/2.model");
        // The first probA line must change after indep-dec.
        assertNotEquals(before.stream().filter(l -> l.startsWith("probA")).findFirst(), after.stream().filter(l -> l.startsWith("probA")).findFirst());
        // From the ninth line on the model file stays identical, so the refit touches only its
        // first eight lines.
        assertEquals(before.subList(8, before.size()), after.subList(8, after.size()));
    }

    @Test
    @Order(10)
    void testFWithNLeavesOutTheTrainingCompounds() throws Exception {
        run("testF", "-n");
        // With -n only the two non-training compounds are predicted; sorting makes the check
        // independent of row order.
        assertEquals(List.of("fructose", "paraxanthine"), lines("predictions/independent.csv").stream().map(l -> l.split("\t")[0]).sorted().collect(Collectors.toList()));
    }
}
