/*
 * Drives the command-line tools end to end against one example project, which trainProject builds
 * once for the whole class, and checks the tables, models and file names they write. All tests
 * share that project and the static temporary folder, so each test writes under its own file
 * names, and several also write into the project itself. Two tests need inputs at fixed absolute
 * paths, and one of them fills a scratch PostgreSQL database with copied structures and decoys;
 * both remove what they made in finally blocks. The last tests cover worst-case cross-validation,
 * and one of them calls IterativeStratification directly.
 */
package de.cydaria.bioinf.fingerid.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cydaria.bioinf.chemdb.ChemicalDatabase;
import de.cydaria.bioinf.fingerid.cli.tools.wc_cross_validation.IterativeStratification;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.set.TIntSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The confidence, self-training, paper and worst-case cross-validation commands, each run by Main
 * in its own JVM in a project trained on the example spectra (tools/confidence, tools/paper,
 * tools/wc_cross_validation).
 */
class ConfidencePaperWccvTest {
    /**
     * Base of every JDBC connection string; the database name is appended to it: postgres for
     * administration, pubchem as the source, pubchem_conf as the scratch copy.
     */
    private static final String PG = "jdbc:postgresql://127.0.0.1:5432/";
    /**
     * The first block of caffeine's InChIKey. Some tables are compared with it alone, others with
     * it followed by the full suffix.
     */
    private static final String CAFFEINE = "RYYVLZVUVIJVGH";
    /**
     * Static, so a single folder serves all tests of the class. This is why every test picks its
     * own file and folder names in it.
     */
    @TempDir
    static Path dir;
    private static Path project;

    /**
     * Trains the example project once. Later tests read its spectra, trees, fingerprints and
     * cross-validation table, and some also add files to it.
     */
    @BeforeAll
    static void trainProject() throws Exception {
        project = ExampleProject.trained(dir);
    }

    /**
     * Runs one command on the project through ExampleProject and returns the output lines that the
     * assertions search.
     */
    private static List<String> assertRuns(String... args) throws Exception {
        return ExampleProject.assertRuns(project, args);
    }

    private static List<String> lines(Path file) throws IOException {
        return Files.readAllLines(file);
    }

    /**
     * The cross-validation table written by project training. Many commands take it as input, and
     * tests derive their own query files from its rows.
     */
    private static String cv() {
        return project.resolve("predictions/crossvalidation.csv").toString();
    }

    @Test
    void shrinkCrossvalWritesTheMaskedTableAndKeepsAnExistingFile() throws Exception {
        final Path out = dir.resolve("shrunk.tsv");
        assertRuns("shrink-crossval", out.toString());
        final List<String> rows = lines(out);
        assertEquals(lines(Paths.get(cv())).size(), rows.size());
        final String[] first = rows.get(0).split("\t");
        assertEquals("EXAMPLE0001\tRYYVLZVUVIJVGH-UHFFFAOYSA-N", first[0] + "\t" + first[1]);
        // Column 3 must hold one character per probability column after it; for example, 10
        // columns in a row need a 6-character bit string.
        assertEquals(first.length - 4, first[3].length());
        // a second run is refused and leaves the file as it is
        assertTrue(assertRuns("shrink-crossval", out.toString()).contains("output file already exists"));
        assertEquals(rows, lines(out));
    }

    @Test
    void confidenceAdvAndConfidenceFeatures() throws Exception {
        // Trains the model under confidenceScore that the predict and confidence-features runs
        // below load.
        assertRuns("confidence_adv", "train", "prim", "AllLong");
        final Path model = project.resolve("confidenceScore/confidence.model");
        assertTrue(Files.size(model) > 0);
        assertRuns("confidence_adv", "crossvalidation", "prim", "AllLong");
        assertRuns("confidence_adv", "overfit", "dual", "AllLong");
        final Path predicted = dir.resolve("predicted.csv");
        assertRuns("confidence_adv", "predict", cv(), model.toString(), predicted.toString());
        for (Path table : new Path[]{project.resolve("confidenceScore/crossvalidation_confidenceScore.csv"),
                project.resolve("confidenceScore/overfit_confidenceScore.csv"), predicted}) {
            final List<String> rows = lines(table);
            assertEquals("inchikey\tinchi\tcandidates\ttophit\tcorrect\tconfidence", rows.get(0));
            // 33 lines are the header plus one row for each of the 32 example compounds, and this
            // holds for all three tables.
            assertEquals(33, rows.size(), table.toString());
            // caffeine is found first among its candidates, with a probability
            final String[] caffeine = rows.get(1).split("\t");
            assertEquals(CAFFEINE, caffeine[3]);
            final double confidence = Double.parseDouble(caffeine[5]);
            assertTrue(confidence > 0 && confidence < 1, rows.get(1));
        }
        // Each file in this folder starts with a header, which is dropped; all remaining rows are
        // pooled.
        final Path features = Files.createDirectory(dir.resolve("features"));
        assertRuns("confidence-features", cv(), model.toString(), features.toString());
        final List<String> rows = new ArrayList<>();
        try (Stream<Path> s = Files.list(features)) {
            for (Path f : (Iterable<Path>) s::iterator) rows.addAll(lines(f).subList(1, lines(f).size()));
        }
        // a row for every query with candidates among the biological structures
        assertEquals(lines(project.resolve("confidenceScore/crossvalidation_confidenceScore.csv")).stream().skip(1).filter(r -> !r.split("\t")[2].equals("0")).count(), rows.size());
        // At least one feature row must start with caffeine's key block and InChI and have 1 in
        // its third column.
        assertTrue(rows.stream().anyMatch(r -> r.startsWith(CAFFEINE + "\tInChI=1S/C8H10N4O2/") && r.split("\t")[2].equals("1")));
    }

    @Test
    void unknownFormulaAndGoodAndBadQueries() throws Exception {
        // correct and predicted structure per row: good rows predict the right one, bad rows the
        // structure of the next row
        final List<String> good = new ArrayList<>(), bad = new ArrayList<>();
        final List<String> cv = lines(Paths.get(cv()));
        for (int i = 0; i < cv.size(); ++i) {
            // Splitting into at most four fields keeps bits and probabilities together in c[3].
            // The modulo pairs the last row with the first, so every row has a "next" structure.
            final String[] c = cv.get(i).split("\t", 4), next = cv.get((i + 1) % cv.size()).split("\t", 4);
            good.add(String.join("\t", c[0], c[1], c[2], c[1], c[2], c[3]));
            bad.add(String.join("\t", c[0], c[1], c[2], next[1], next[2], c[3]));
        }
        final Path goodFile = Files.write(dir.resolve("good.tsv"), good), badFile = Files.write(dir.resolve("bad.tsv"), bad);
        final Path model = dir.resolve("unknown.model"), predicted = dir.resolve("unknown.csv"), crossval = dir.resolve("unknown-cv.csv");
        // Training and cross-validation see only good rows, while prediction sees only bad rows;
        // the one model file links train and predict.
        assertRuns("confidence_unknown-mf", "train", goodFile.toString(), model.toString(), "prim", "AllLong");
        assertRuns("confidence_unknown-mf", "predict", badFile.toString(), model.toString(), predicted.toString());
        assertRuns("confidence_unknown-mf", "crossvalidation", goodFile.toString(), crossval.toString(), "dual", "AllLong");
        // a bad row judges the top hit of the wrong formula against the right structure
        final String[] caffeine = lines(predicted).get(1).split("\t");
        assertEquals(CAFFEINE + "-UHFFFAOYSA-N", caffeine[0]);
        assertEquals("0", caffeine[4]);
        assertEquals(33, lines(crossval).size());
        final Path extreme = dir.resolve("extreme.model"), extremeCv = dir.resolve("extreme-cv.csv");
        // The extreme model takes the cross-validation table and both derived files together, for
        // both train and crossvalidation.
        assertRuns("confidence-extreme", "train", cv(), goodFile.toString(), badFile.toString(), extreme.toString(), "prim", "AllLong");
        assertTrue(Files.size(extreme) > 0);
        assertRuns("confidence-extreme", "crossvalidation", cv(), goodFile.toString(), badFile.toString(), extremeCv.toString(), "prim", "AllLong");
        final List<String> rows = lines(extremeCv);
        // 1 + 3 * 32 = 97 lines: the header and three times as many rows as there are compounds.
        assertEquals(1 + 3 * 32, rows.size());
        // Column 4 must contain both 0 and 1, so neither value fills the whole table.
        assertTrue(rows.stream().anyMatch(r -> r.split("\t")[4].equals("0")) && rows.stream().anyMatch(r -> r.split("\t")[4].equals("1")));
    }

    @Test
    void extractMgfWritesTheListedSpectraButTheExcludedStructure() throws Exception {
        final Path mgf = dir.resolve("two.mgf"), table = dir.resolve("table.txt"), exclude = dir.resolve("exclude.txt");
        final Path out = Files.createDirectory(dir.resolve("extracted"));
        // Concatenating the two MGF files gives one input file with both spectra.
        Files.writeString(mgf, Files.readString(project.resolve("gnps-mgf/acetaminophen.mgf")) + Files.readString(project.resolve("gnps-mgf/adenine.mgf")));
        Files.write(table, List.of("name ionization inchi rank",
                "AcetaminophenM+H [M+H]+ InChI=1S/C8H9NO2/c1-6(10)9-7-2-4-8(11)5-3-7/h2-5,11H,1H3,(H,9,10) 1",
                "AdenineM+H [M+H]+ InChI=1S/C5H5N5/c6-4-3-5(9-1-7-3)10-2-8-4/h1-2H,(H3,6,7,8,9,10) 2"));
        // Acetaminophen's key block. Its spectrum is listed in the table, so it can be missing
        // from the output only because it is excluded.
        Files.write(exclude, List.of("RZVAJINKPMORJF"));
        assertRuns("extract-mgf", mgf.toString(), table.toString(), exclude.toString(), out.toString());
        try (Stream<Path> s = Files.list(out)) {
            // The file name joins the name, the rank and the ionization with its brackets removed:
            // AdenineM+H, 2 and [M+H]+ give AdenineM+H_2_M+H+.ms.
            assertEquals(List.of("AdenineM+H_2_M+H+.ms"), s.map(p -> p.getFileName().toString()).collect(Collectors.toList()));
        }
        assertTrue(lines(out.resolve("AdenineM+H_2_M+H+.ms")).contains(">inchikey GFFGJBXGBJISGV-UHFFFAOYSA-N"));
    }

    @Test
    void incorrectTreeAndItsPredictedFingerprint() throws Exception {
        // the tree of a spectrum is named after its .ms file, not its SPECTRUMID (EXAMPLE0002)
        final Path spectra = Files.createDirectory(dir.resolve("negative")), trees = Files.createDirectory(dir.resolve("negative-trees"));
        Files.copy(project.resolve("spectra/EXAMPLE0002.ms"), spectra.resolve("theophylline.ms"));
        assertRuns("compute-incorrect-tree", spectra.toString(), trees.toString());
        final Path tree = trees.resolve("theophylline.json");
        assertTrue(Files.exists(tree));
        // The computed tree must not contain C7H8N4O2, theophylline's formula.
        assertFalse(Files.readString(tree).contains("\"C7H8N4O2\""));
        final Path out = dir.resolve("negative.tsv");
        assertRuns("predict-fp", spectra.toString(), trees.toString(), out.toString());
        final String[] row = lines(out).get(0).split("\t");
        assertEquals("theophylline\tZFXYFBGIUFBOJW", row[0] + "\t" + row[1]);
        // Column 1 holds the correct key block; column 3 must differ from it.
        assertNotEquals(row[1], row[3]);

        // a tree without losses: its kernel with itself is 0, and it still gets a prediction
        final JSONObject json = new JSONObject(Files.readString(tree));
        // Only the first fragment stays and the losses list is emptied; the tree file is rewritten
        // in place before predict-fp runs again.
        json.put("fragments", new JSONArray().put(json.getJSONArray("fragments").get(0))).put("losses", new JSONArray());
        Files.writeString(tree, json.toString());
        final Path rootOnly = dir.resolve("root-only.tsv");
        assertRuns("predict-fp", spectra.toString(), trees.toString(), rootOnly.toString());
        // The row is checked as text, so a NaN anywhere in it fails the test.
        assertFalse(lines(rootOnly).get(0).contains("NaN"), lines(rootOnly).get(0));
    }

    @Test
    void selfTrainingTreesAndPrediction() throws Exception {
        // a spectrum whose name has '_', which both commands leave out of the tree file names
        final Path mgf = dir.resolve("self.mgf");
        // Renames the adenine spectrum so that its name contains an underscore.
        Files.writeString(mgf, Files.readString(project.resolve("gnps-mgf/adenine.mgf")).replace("NAME=Adenine M+H", "NAME=adenine_1"));
        final Path trees = dir.resolve("self-trees");
        assertRuns("self-compute-trees", mgf.toString(), trees.toString(), dir.resolve("self-beautiful").toString(), "--bio");
        // The tree file drops the underscore from adenine_1 before the _1_M+H+ suffix, while the
        // CSV below keeps the name as given.
        assertTrue(Files.exists(trees.resolve("adenine1_1_M+H+.json")));
        assertTrue(lines(project.resolve("self-training-output_self-trees.csv")).get(1).startsWith("adenine_1\tC5H5N5\t[M+H]+"));
        final Path model = dir.resolve("pubchem.model"), out = dir.resolve("self.tsv");
        // Trained with --pubchem into the temporary folder, so the project's confidenceScore model
        // stays untouched.
        assertRuns("confidence_adv", "train", cv(), model.toString(), "prim", "AllLong", "--pubchem");
        assertRuns("self-predict", mgf.toString(), trees.toString(), model.toString(), out.toString());
        final String[] row = lines(out).get(1).split("\t");
        // Row 1 is the first data row; the name again has no underscore.
        assertEquals(List.of("adenine1", "M+H+", "1", "GFFGJBXGBJISGV"), List.of(row[0], row[1], row[4], row[7]));
    }

    @Test
    void selfStatistics() throws Exception {
        final Path common = Files.write(dir.resolve("common.txt"), List.of("0", "2", "4", "6", "8"));
        final List<String> independent = new ArrayList<>();
        // The prefix is glued onto the name field with no tab, and the rows alternate:
        // aposEXAMPLE0001, mposEXAMPLE0002, aposEXAMPLE0003, mposEXAMPLE0004.
        for (String row : lines(Paths.get(cv())).subList(0, 4)) independent.add((independent.size() % 2 == 0 ? "apos" : "mpos") + row);
        Files.write(project.resolve("independent_search_results.csv"), independent);
        assertRuns("self-statistics", common.toString());
        final List<String> table = lines(project.resolve("self-training-statistics.csv"));
        // Columns are looked up by header name, so the test does not depend on column order.
        final List<String> header = Arrays.asList(table.get(0).split("\t")), values = Arrays.asList(table.get(1).split("\t"));
        assertEquals(header.size(), values.size());
        assertEquals("32", values.get(header.indexOf("training_data")));
        for (String hits : new String[]{"cv_top1", "agilent_top10", "metlin_top10"}) {
            final double share = Double.parseDouble(values.get(header.indexOf(hits)));
            assertTrue(share > 0 && share <= 1, hits);
        }
    }

    @Test
    void trainConfidenceCvAndMainOnTheirClusterPaths() throws Exception {
        // their inputs sit under /vol; the structure database (default host) gets 22 more
        // structures of caffeine's formula, so that the queries have the 21 candidates they need
        final Path vol = Paths.get("/vol");
        // /vol is removed at the end only if this test created it.
        final boolean made = !Files.exists(vol);
        final Path in = Paths.get("/vol/nonBackup/clusterdata/fingerid_user/fingerid-112_noldn"), trees = Paths.get("/vol/nonBackup/clusterdata/fingerid_user/fingerid-112/mixed_training_trees");
        final Path out = Paths.get("/vol/clusterdata/fingerid_user/fingerid-112_noldn");
        // Every file the test creates, or expects a command to create, is recorded here and
        // deleted in finally, even after a failed assertion.
        final List<Path> written = new ArrayList<>();
        try (Connection admin = DriverManager.getConnection(PG + "postgres", "postgres", "")) {
            // Dropping first clears a pubchem_conf left behind when a run ended before its
            // cleanup; CREATE would fail on an existing database.
            admin.createStatement().execute("DROP DATABASE IF EXISTS pubchem_conf");
            admin.createStatement().execute("CREATE DATABASE pubchem_conf");
            try {
                final List<String[]> structures = copyFormula("C8H10N4O2");
                Files.createDirectories(in);
                Files.createDirectories(trees);
                Files.createDirectories(out);
                // six queries: the predictions of six compounds, each labelled with one of the
                // structures of caffeine's formula
                final List<String> queries = new ArrayList<>();
                for (String row : lines(Paths.get(cv())).subList(0, 6)) {
                    // queries.size() is the index of the current row, so row i gets structure i
                    // modulo the number of copied structures, and structures repeat if fewer than
                    // six were copied. The source database must hold at least one structure of the
                    // formula.
                    final String[] c = row.split("\t", 4), s = structures.get(queries.size() % structures.size());
                    // Keeps the compound's name and its predictions in c[3] but swaps in the key
                    // and InChI of the chosen structure.
                    queries.add(String.join("\t", c[0], s[0], s[1], c[3]));
                    written.add(Files.copy(project.resolve("trees/" + c[0] + ".json"), trees.resolve(c[0] + ".json")));
                }
                written.add(Files.write(in.resolve("fe30_prediction.csv"), queries));
                written.add(Files.copy(project.resolve("treeWithCovariance.tree"), in.resolve("treeWithCovariance.tree")));
                // The outputs are registered before the commands run, so they are cleaned up even
                // if a command fails halfway.
                written.add(out.resolve("features_compare.txt"));
                written.add(out.resolve("TESTSVM"));
                final List<String> log = mainWithDatabase("TrainConfidenceCV");
                assertTrue(log.stream().anyMatch(l -> l.startsWith("C = ") && l.endsWith("of the held-out vectors classified right")), String.join("\n", log));
                final List<String> features = lines(out.resolve("features_compare.txt"));
                // One line per query, each starting with a 1 or -1 label.
                assertEquals(6, features.size());
                assertTrue(features.stream().allMatch(l -> l.startsWith("1 ") || l.startsWith("-1 ")));
                mainWithDatabase("TrainConfidenceMain");
                assertTrue(Files.readString(out.resolve("TESTSVM")).contains("\"bioTanimoto\""));
            } finally {
                // The database is dropped before the files are deleted; the whole /vol tree is
                // removed only when made is true.
                admin.createStatement().execute("DROP DATABASE pubchem_conf");
                for (Path p : written) Files.deleteIfExists(p);
                if (made) ExampleProject.deleteTree(vol);
            }
        }
    }

    /**
     * the structures of the formula with their fingerprints, copied from "pubchem" into a new
     * "pubchem_conf" with 22 decoys (caffeine's fingerprint less one bit each, every other one a
     * biological compound); key and InChI of the copied structures
     */
    private static List<String[]> copyFormula(String formula) throws IOException, SQLException {
        // Key block and InChI of each copied structure, in the order the select returns them.
        final List<String[]> structures = new ArrayList<>();
        try (Connection from = DriverManager.getConnection(PG + "pubchem", "postgres", "");
             Connection to = DriverManager.getConnection(PG + "pubchem_conf", "postgres", "");
             InputStream schema = ChemicalDatabase.class.getResourceAsStream("schema.sql")) {
            // The empty scratch database gets its tables from the schema resource next to
            // ChemicalDatabase before any insert.
            to.createStatement().execute(new String(schema.readAllBytes(), StandardCharsets.UTF_8));
            // Only fingerprints with fp_id 1 are joined. A structure without such a fingerprint is
            // neither copied nor returned.
            final PreparedStatement select = from.prepareStatement("SELECT s.inchi_key_1, s.inchi, s.name, s.smiles, s.flags, f.fingerprint"
                    + " FROM structures s JOIN fingerprints f ON f.inchi_key_1 = s.inchi_key_1 WHERE f.fp_id = 1 AND s.formula = ?");
            select.setString(1, formula);
            final PreparedStatement structure = to.prepareStatement("INSERT INTO structures (inchi_key_1, inchi, name, smiles, flags, formula) VALUES (?, ?, ?, ?, ?, ?)");
            final PreparedStatement fingerprint = to.prepareStatement("INSERT INTO fingerprints (fp_id, inchi_key_1, fingerprint, formula) VALUES (1, ?, ?, ?)");
            try (ResultSet rs = select.executeQuery()) {
                while (rs.next()) {
                    // The first five select columns map in order onto the first five insert
                    // parameters, and the formula column is set to the given formula.
                    for (int i = 1; i <= 5; ++i) structure.setObject(i, rs.getObject(i));
                    structure.setString(6, formula);
                    structure.executeUpdate();
                    fingerprint.setString(1, rs.getString(1));
                    // The fingerprint array is passed on as read, with fp_id fixed to 1 by the
                    // insert.
                    fingerprint.setArray(2, rs.getArray(6));
                    fingerprint.setString(3, formula);
                    fingerprint.executeUpdate();
                    structures.add(new String[]{rs.getString(1), rs.getString(2)});
                }
            }
            try (Statement st = to.createStatement()) {
                // generate_series(0, 21) gives 22 decoys with keys ending A to V. Their flags
                // alternate between 2 for even g and 4 for odd g. Both inserts read caffeine's row
                // from the scratch database, so decoys appear only when the copied formula is
                // caffeine's.
                st.execute("INSERT INTO structures (inchi_key_1, inchi, formula, name, smiles, flags) SELECT 'DECOYDECOYAA' || chr(65 + g),"
                        + " 'InChI=1S/' || f.formula || '/decoy' || g, f.formula, 'decoy', 'C', 2 + 2 * (g % 2) FROM generate_series(0, 21) g, fingerprints f"
                        + " WHERE f.inchi_key_1 = '" + CAFFEINE + "'");
                // PostgreSQL arrays start at 1, so each decoy drops element g + 2. For example, g
                // = 0 keeps element 1 and everything from element 3 on, and g = 21 drops element
                // 23.
                st.execute("INSERT INTO fingerprints (fp_id, inchi_key_1, fingerprint, formula) SELECT 1, 'DECOYDECOYAA' || chr(65 + g),"
                        + " f.fingerprint[1:g + 1] || f.fingerprint[g + 3:], f.formula FROM generate_series(0, 21) g, fingerprints f WHERE f.inchi_key_1 = '" + CAFFEINE + "'");
            }
        }
        return structures;
    }

    /**
     * Main run like ExampleProject.main, with the default structure database set to pubchem_conf
     */
    private static List<String> mainWithDatabase(String command) throws IOException, InterruptedException {
        // The system property points the default structure database at pubchem_conf for this run
        // only.
        final List<String> out = ExampleProject.java(project, "-Dde.cydaria.bioinf.fingerid.chemical_db.host=127.0.0.1:5432/pubchem_conf", Main.class.getName(), command);
        // The last output line must be 0; it is cut off, so callers get only the command's own
        // output.
        assertEquals("0", out.get(out.size() - 1), String.join("\n", out));
        return out.subList(0, out.size() - 1);
    }

    @Test
    void analystDissScoresFormulasWithTheModelOfTheAnalyst() throws Exception {
        // a network of H/C less halogens/C less 0.5 in the folder the command reads
        final Path home = Paths.get("/home/analyst");
        final boolean made = !Files.exists(home);
        final Path model = Files.createDirectories(home.resolve("workspace/analysis/bioformula/model"));
        final List<String> w0 = new ArrayList<>();
        // Rows are the 14 inputs and columns are the two hidden units: input 2 feeds the first
        // unit, and inputs 8 and 9 feed the second.
        for (int i = 0; i < 14; ++i) w0.add(i == 2 ? "1 0" : i == 8 || i == 9 ? "0 1" : "0 0");
        try {
            Files.write(model.resolve("W0.txt"), w0);
            Files.writeString(model.resolve("B0.txt"), "0 0\n");
            Files.writeString(model.resolve("W1.txt"), "1\n-1\n");
            Files.writeString(model.resolve("B1.txt"), "-0.5\n");
            // The decoy formulas are written into the project, the folder the command reads from.
            Files.write(project.resolve("decoys"), List.of("C6H12O6", "C2Cl6"));
            final List<String> out = assertRuns("analyst-diss");
            assertEquals(List.of("-1.0", "-1.0"), out.subList(0, 2));
            // For C9H4Cl4O4, H/C and Cl/C are both 4/9, so the network gives 4/9 - 4/9 - 0.5 =
            // -0.5.
            assertTrue(out.contains("C9H4Cl4O4: -0.5"));
            assertEquals("1", out.get(out.size() - 2));
        } finally {
            // Only the four model files are deleted; the whole /home/analyst tree goes only if
            // this test created it.
            for (String f : new String[]{"W0.txt", "B0.txt", "W1.txt", "B1.txt"}) Files.deleteIfExists(model.resolve(f));
            if (made) ExampleProject.deleteTree(home);
        }
    }

    @Test
    void ftHeuristicsScoresEveryDecomposition() throws Exception {
        final Path spectra = Files.createDirectory(dir.resolve("heuristics"));
        // Caffeine's spectrum, copied under a new name, which also names the CSV the command
        // writes.
        Files.copy(project.resolve("ms/EXAMPLE0001.ms"), spectra.resolve("caffeine.ms"));
        assertRuns("ft-heuristics", spectra.toString());
        final List<String> rows = lines(project.resolve("__UPDATE2__/caffeine.ms.csv"));
        assertTrue(rows.size() > 1);
        final String[] caffeine = rows.stream().filter(r -> r.startsWith("C8H10N4O2\t")).findFirst().orElseThrow().split("\t");
        // The row for caffeine's own formula must have 18 columns, with positive values in columns
        // 10 and 15.
        assertEquals(18, caffeine.length);
        assertTrue(Double.parseDouble(caffeine[10]) > 0 && Double.parseDouble(caffeine[15]) > 0);
    }

    @Test
    void fingerClusterRescoringAndStats() throws Exception {
        assertRuns("finger-cluster", "fingerprints", "4", "3", "20");
        final Path clustering = project.resolve("fingerprints/clustering");
        // rescoring the runs gives a clustering that finger-cluster-stats picks up as well
        assertRuns("finger-cluster", "fingerprints", "4", "0", "20");
        // The rescored file must hold 3 clusterings, one per line.
        assertEquals(3, lines(clustering.resolve("fpt-k4_Rescored.clusterings")).size());
        for (String file : new String[]{"fpt-k4.clustering", "fpt-k4_Rescored.clustering"}) {
            final List<String> best = lines(clustering.resolve(file));
            assertEquals(32, best.size());
            for (int k = 0; k < 4; ++k) {
                final String cluster = "\t" + k;
                // All 32 compounds are assigned, exactly 8 to each of the 4 clusters.
                assertEquals(8, best.stream().filter(l -> l.endsWith(cluster)).count(), file);
            }
        }
        assertRuns("finger-cluster-stats", "fingerprints");
        for (String stats : new String[]{"fpt-k4.stats", "fpt-k4_Rescored.stats"}) {
            final List<String> rows = lines(clustering.resolve(stats));
            assertEquals(4, rows.size());
            // The first stats row must be 1 in every column.
            assertTrue(Arrays.stream(rows.get(0).split("\t")).allMatch(c -> c.equals("1")), "4 clusters, all critical");
        }
    }

    @Test
    void createWccvAndCollectTheBest() throws Exception {
        final Path prints = dir.resolve("prints");
        Files.createDirectories(prints);
        try (Stream<Path> s = Files.list(project.resolve("fingerprints"))) {
            for (Path f : (Iterable<Path>) s::iterator) if (f.toString().endsWith(".fpt")) Files.copy(f, prints.resolve(f.getFileName()));
        }
        final List<String> clusters = new ArrayList<>();
        // (i - 1) / 4 gives eight clusters of four: EXAMPLE0001 to EXAMPLE0004 go to 0 and
        // EXAMPLE0032 to 7. The k8 in the output names comes from this.
        for (int i = 1; i <= 32; ++i) clusters.add(String.format("EXAMPLE%04d\t%d", i, (i - 1) / 4));
        final Path clustering = Files.write(dir.resolve("eight.clustering"), clusters);
        for (String method : new String[]{"STRAT", "KMEANS", "RAND"})
            assertRuns("create-wccv", clustering.toString(), prints.toString(), "2", method, "3");
        final Path wccv = prints.resolve("wccv");
        final List<String> strat = lines(wccv.resolve("fpt-k8-n2-STRAT.wccv"));
        assertEquals(32, strat.size());
        // Half of the 32 compounds must land in batch 0.
        assertEquals(16, strat.stream().filter(l -> l.endsWith("\t0")).count());
        assertRuns("collect-best-wccv", prints.toString(), wccv.toString());
        // the batches of the lowest first score among the three methods
        final String id = "k8-n2-NumberOfUnlearnableProps-5";
        final List<String[]> firsts = new ArrayList<>();
        for (String method : new String[]{"STRAT", "KMEANS", "RAND"})
            firsts.add(lines(wccv.resolve("fpt-" + id + "-" + method + ".wccvs")).get(0).split("\t"));
        final double lowest = firsts.stream().mapToDouble(f -> Double.parseDouble(f[0])).min().orElseThrow();
        final List<String> batches = new ArrayList<>();
        for (String line : lines(wccv.resolve("fpt-" + id + ".wccv"))) batches.add(line.split("\t")[1]);
        // The collected batch column must equal fields 1 to 32 of some method's first line that
        // has the lowest score; when scores tie, any of those lines may match.
        assertTrue(firsts.stream().anyMatch(f -> Double.parseDouble(f[0]) == lowest && Arrays.asList(f).subList(1, 33).equals(batches)));
    }

    @Test
    void stratificationTakesTheSmallestBatchWhereTheLabelCountsTie() throws Exception {
        // ten examples with a label each: every label ties between the two batches
        final List<TIntIntMap> prints = new ArrayList<>();
        for (int i = 0; i < 10; ++i) {
            final TIntIntMap print = new TIntIntHashMap();
            print.put(i, 1);
            prints.add(print);
        }
        for (int run = 0; run < 5; ++run) {
            final IterativeStratification strat = new IterativeStratification();
            strat.setNumOfBatches(2);
            strat.setFingerPrints(prints, 10);
            // Each of the five fresh instances must split ten examples five and five.
            for (TIntSet batch : strat.call()) assertEquals(5, batch.size());
        }
    }

    @Test
    void createWccvLeavesOutAClusterWithoutBitsAndFailsWithoutClustering() throws Exception {
        final Path prints = Files.createDirectories(dir.resolve("prints-with-empty"));
        final List<String> clusters = new ArrayList<>(List.of("EMPTY\t0"));
        final List<String> names = new ArrayList<>();
        for (int i = 1; i <= 32; ++i) {
            names.add(String.format("EXAMPLE%04d", i));
            // EMPTY takes cluster 0, so the examples shift to clusters 1 to 8 and the output is
            // named k9.
            clusters.add(String.format("EXAMPLE%04d\t%d", i, (i - 1) / 4 + 1));
            Files.copy(project.resolve("fingerprints").resolve(names.get(i - 1) + ".fpt"), prints.resolve(names.get(i - 1) + ".fpt"));
        }
        // The regex . matches every character of the first line, so EMPTY's bit string has the
        // same length with no bit set.
        Files.writeString(prints.resolve("EMPTY.fpt"), lines(prints.resolve("EXAMPLE0001.fpt")).get(0).replaceAll(".", "0") + "\n");
        final Path clustering = Files.write(dir.resolve("nine.clustering"), clusters);
        assertRuns("create-wccv", clustering.toString(), prints.toString(), "2", "STRAT", "3");
        // the cluster without bits is left out, every other compound is in a batch
        assertEquals(names, lines(prints.resolve("wccv/fpt-k9-n2-STRAT.wccv")).stream().map(l -> l.split("\t")[0]).sorted().collect(Collectors.toList()));

        // Called through ExampleProject.main rather than assertRuns because the run is expected to
        // fail; its last line must not be 0.
        final List<String> out = ExampleProject.main(project, "create-wccv", dir.resolve("missing.clustering").toString(), prints.toString(), "2", "STRAT", "3");
        assertNotEquals("0", out.get(out.size() - 1));
    }
}
