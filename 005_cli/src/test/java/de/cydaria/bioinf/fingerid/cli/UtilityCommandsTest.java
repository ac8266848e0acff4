/*
 * Drives the command-line tool end to end through ExampleProject.assertRuns: each test passes a
 * command and its arguments, then checks the lines the command prints or the files it writes into
 * the shared project directory. The project is trained once for the whole class, so every test
 * sees the same trained state. Any file a test adds to or changes in the project must be removed
 * or restored afterwards, as the duplicate, compound-class and database tests do in finally
 * blocks. lines and matrix read results relative to the project, while query and update reach a
 * PostgreSQL server on the local host for the database import test.
 */
package de.cydaria.bioinf.fingerid.cli;

import static de.cydaria.bioinf.fingerid.cli.ExampleProject.assertRuns;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cydaria.bioinf.chemdb.ChemicalDatabase;
import de.cydaria.bioinf.classyfire.LocalClassyFire;
import de.cydaria.bioinf.fingerid.KernelCentering;
import de.cydaria.bioinf.fingerid.KernelToNumpyConverter;
import de.cydaria.bioinf.fingerid.MatrixUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The evaluation, search and database commands of the command line, each run by Main in the
 * project trained on the example spectra (ExampleProject.trained), with the spectra of caffeine
 * (EXAMPLE0001) and serotonin (EXAMPLE0010) as independent set.
 */
class UtilityCommandsTest {
    /**
     * Number of example training compounds; list-compounds prints one line more than this, and the
     * fingerprint matrix and every kernel row have exactly this many entries.
     */
    private static final int COMPOUNDS = 32;
    /**
     * Name of the throwaway database that the import test fills from a dump of pubchem and drops
     * again, so the commands never write to pubchem itself.
     */
    private static final String COPY = "pubchem_cli_util";
    /**
     * Static TempDir shared by every test of the class; it holds the trained project and scratch
     * files such as keys.txt or weights.txt, so file names written here must not collide between
     * tests.
     */
    @TempDir
    static Path dir;
    /**
     * Root of the trained project, set once before any test runs; commands are started in it and
     * results are read relative to it.
     */
    static Path project;

    @BeforeAll
    static void trainAndAddIndependentSpectra() throws Exception {
        // Training runs once in a static BeforeAll rather than before each test, so all tests
        // share its output.
        project = ExampleProject.trained(dir);
        // The independent folder must already exist in the trained project, otherwise Files.copy
        // throws NoSuchFileException; the two spectra become the input of indep-kernel, spheres
        // and canopus-predict.
        for (String name : new String[]{"EXAMPLE0001.ms", "EXAMPLE0010.ms"})
            Files.copy(project.resolve("spectra").resolve(name), project.resolve("independent").resolve(name));
    }

    private static List<String> lines(String file) throws Exception {
        // A missing result file raises an exception and so fails the calling test.
        return Files.readAllLines(project.resolve(file));
    }

    private static double[][] matrix(String file) throws Exception {
        // Parses a kernel or matrix file written by a command into rows of doubles with
        // KernelToNumpyConverter.
        return new KernelToNumpyConverter().readFromFile(project.resolve(file).toFile());
    }

    /**
     * the list-compounds lines of caffeine and serotonin (name, InChIKey, InChI)
     */
    private static Path independentList() throws Exception {
        // Keeps only the two lines whose name column is one of the independent spectra, so the
        // written file has two rows in list-compounds format.
        final List<String> rows = assertRuns(project, "list-compounds").stream()
                .filter(l -> l.startsWith("EXAMPLE0001\t") || l.startsWith("EXAMPLE0010\t")).collect(Collectors.toList());
        // Files.write returns the path it wrote, which the caller passes straight to
        // train-compound-classes.
        return Files.write(dir.resolve("independent.txt"), rows);
    }

    @Test
    void listCompoundsFpmatrixTestKernelAndIndepKernelGiveTheSameRowsOfCaffeine() throws Exception {
        final List<String> compounds = assertRuns(project, "list-compounds");
        assertEquals(COMPOUNDS + 1, compounds.size());
        // Columns are name, first InChIKey block and InChI separated by tabs;
        // fpClumpComparesTheCompoundsWithTheDatabase relies on this column order.
        assertTrue(compounds.get(0).startsWith("EXAMPLE0001\tRYYVLZVUVIJVGH\tInChI=1S/C8H10N4O2/"));
        assertRuns(project, "fpmatrix");
        final List<String> matrix = lines("fingerprints.matrix");
        // One fingerprint line per compound in list-compounds order, so row 0 is caffeine.
        assertEquals(COMPOUNDS, matrix.size());

        // Two query spectra give a 2 by COMPOUNDS test kernel: one row per spectrum, one column
        // per training compound.
        assertRuns(project, "test-kernel", "spectra/EXAMPLE0001.ms", "spectra/EXAMPLE0010.ms");
        assertEquals(2, matrix("test.kernel").length);
        // caffeine is a training compound: its row at prediction is its row of the training kernel
        assertArrayEquals(matrix("mkl/ALIGNF.kernel")[0], matrix("test.kernel")[0], 1e-9);
        assertEquals(COMPOUNDS, matrix("test.kernel")[0].length);
        // test_labels.txt separates caffeine's fingerprint with spaces where fingerprints.matrix
        // uses tabs; replacing the spaces makes the two lines directly comparable.
        assertEquals(matrix.get(0), lines("test_labels.txt").get(0).replace(' ', '\t'));
        // The second instance line belongs to serotonin, so instances follow the order of the
        // command arguments.
        assertTrue(lines("test_instances.txt").get(1).startsWith("EXAMPLE0010.ms\tQZAYGJVTTNCVMB\t"));

        assertRuns(project, "indep-kernel");
        assertEquals(matrix.get(0), lines("independent-kernels/fingerprints.txt").get(0));
        // The test expects caffeine before serotonin in inchis.txt, with the InChIKey block in the
        // first tab-separated column.
        assertEquals(List.of("RYYVLZVUVIJVGH", "QZAYGJVTTNCVMB"), lines("independent-kernels/inchis.txt").stream().map(l -> l.split("\t")[0]).collect(Collectors.toList()));
        // Each of the four base kernels gets its own file with one row per independent spectrum.
        for (String kernel : new String[]{"LB", "NB", "PPKr", "UFS"}) assertEquals(2, matrix("independent-kernels/" + kernel + ".kernel").length);
        // both compute the combined kernel row of the same spectrum
        assertArrayEquals(matrix("test.kernel")[0], matrix("independent-kernels/ALIGNF.kernel")[0], 1e-9);
    }

    @Test
    void rbfEvaluateKernelAndAnUnknownKernel() throws Exception {
        // Builds an RBF kernel from the PPKr kernel with the parameter 0.5 and writes it as
        // PPKr_rbf.kernel in the project.
        assertRuns(project, "rbf", "PPKr", "0.5");
        final double[][] rbf = matrix("PPKr_rbf.kernel");
        assertEquals(COMPOUNDS, rbf.length);
        // centered: every row sums to 0
        for (double[] row : rbf) assertEquals(0d, Arrays.stream(row).sum(), 1e-9);
        // the RBF kernel of the normalized kernel
        final double[][] expected = MatrixUtils.rbf(MatrixUtils.normalized(matrix("kernels/PPKr.kernel")), 0.5);
        // Centering is applied in place to the reference matrix, so expected holds centered values
        // that can be compared row by row with the command's output.
        new KernelCentering(expected, false).applyToTrainMatrix(expected);
        for (int i = 0; i < COMPOUNDS; ++i) assertArrayEquals(expected[i], rbf[i], 1e-9);

        // The command prints a NoSuchFileException naming NOPE.kernel; the joined output is the
        // assertion message, so a failure shows what was printed.
        final List<String> unknown = assertRuns(project, "rbf", "NOPE", "0.5");
        assertTrue(unknown.stream().anyMatch(l -> l.contains("NoSuchFileException") && l.contains("NOPE.kernel")), String.join("\n", unknown));
        // No output file is left behind when the input kernel is missing.
        assertFalse(Files.exists(project.resolve("NOPE_rbf.kernel")));

        // PPKr is given alone and LB with weight 0.5 after the colon; the output file name joins
        // both kernel names, kernelEval_PPKr_LB.txt.
        assertRuns(project, "evaluate-kernel", "PPKr", "LB:0.5");
        final List<String> eval = lines("kernelEval_PPKr_LB.txt");
        assertEquals("Used Kernels: PPKr, LB", eval.get(0));
        // The first mask line has one whitespace-separated token more than the number of
        // properties, hence the minus one; every property must yield exactly one tp= line.
        final int properties = lines("fingerprints/fingerprints.mask").get(0).split("\\s+").length - 1;
        assertEquals(properties, eval.stream().filter(l -> l.startsWith("tp=")).count());

        // --name after --weights: N names the output, not a kernel
        Files.writeString(dir.resolve("weights.txt"), "LB 0.5\n");
        // The kernel from the weights file is listed after the ones given on the command line,
        // giving NB, UFS, LB.
        assertRuns(project, "evaluate-kernel", "NB", "UFS", "--weights", dir.resolve("weights.txt").toString(), "--name", "N");
        assertEquals("Used Kernels: NB, UFS, LB", lines("kernelEval_N.txt").get(0));
    }

    @Test
    void removeDuplicatesKeepsOneSpectrumOfAStructure() throws Exception {
        // Copies of caffeine's tree and spectrum under a new name put a second spectrum of the
        // same structure into the training data.
        final Path tree = project.resolve("trees/EXAMPLE0001b.json"), spectrum = project.resolve("spectra/EXAMPLE0001b.ms");
        Files.copy(project.resolve("trees/EXAMPLE0001.json"), tree);
        Files.copy(project.resolve("spectra/EXAMPLE0001.ms"), spectrum);
        // The copies are deleted in finally, so later tests again see the original COMPOUNDS
        // spectra even when an assertion fails.
        try {
            assertRuns(project, "remove-duplicates");
            final List<String> deleted = lines("delete_duplicates.txt");
            assertEquals(1, deleted.size());
            // Only one of the two caffeine spectra is listed for deletion; the other is kept.
            assertTrue(deleted.get(0).startsWith("EXAMPLE0001"));
        } finally {
            Files.delete(tree);
            Files.delete(spectrum);
        }
    }

    @Test
    void cfmGenAndBeautifyReadTheTrees() throws Exception {
        assertRuns(project, "cfm-gen");
        final List<String> caffeine = lines("cfm-id/EXAMPLE0001.txt");
        assertEquals(List.of("energy0", "energy1", "energy2"), caffeine.stream().filter(l -> l.startsWith("energy")).collect(Collectors.toList()));
        // the root as [M+H]+ with the precursor's intensity (420 of the base peak's 1000)
        assertTrue(caffeine.get(1).matches("195\\.087\\d+ 42\\.0"), caffeine.get(1));
        // Some line of the file must carry the m/z of the third line with intensity 100.0.
        assertTrue(caffeine.contains(caffeine.get(2).split(" ")[0] + " 100.0"));

        // The trees folder lies in the temp directory outside the project and is the input folder
        // of beautify.
        final Path trees = Files.createDirectories(dir.resolve("trees"));
        Files.copy(project.resolve("trees/EXAMPLE0001.json"), trees.resolve("CaffeineM+H_1_M+H+.json"));
        assertRuns(project, "beautify", "spectra/EXAMPLE0001.ms", trees.toString(), dir.resolve("beautiful").toString());
        // beautify writes its result under the input tree's file name into the output folder given
        // as third argument.
        assertTrue(Files.exists(dir.resolve("beautiful/CaffeineM+H_1_M+H+.json")));
    }

    @Test
    void trainCustomTrainsThePatternsOfEnoughCompounds() throws Exception {
        // Two patterns are passed; the printed lines are kept to check which of them were trained.
        final List<String> out = assertRuns(project, "train-custom", "c1ccccc1", "[#8]");
        final List<String> tanimotos = lines("tanimotos.csv");
        assertEquals(3, tanimotos.size());
        // The third line of tanimotos.csv starts with index 1 and the oxygen pattern.
        assertTrue(tanimotos.get(2).startsWith("1\t[#8]\t"));
        // the benzene ring is in 14 compounds, fewer than 25: only the oxygen pattern is trained
        assertTrue(out.contains("Ignore c1ccccc1 due to low frequency of 14"), String.join("\n", out));
        // Exactly one tp= line is printed, for the one pattern that was trained.
        assertEquals(1, out.stream().filter(l -> l.contains("\ttp=")).count());
        assertTrue(out.stream().anyMatch(l -> l.startsWith("[#8]\ttp=")));
        // The model file is named by the pattern's index, 1, as in tanimotos.csv.
        assertTrue(Files.exists(project.resolve("customModels/1.model")));
    }

    @Test
    void spheresTrainsAndSearchesTheIndependentSpectra() throws Exception {
        // Three arguments in number:pattern form give four lines in each of the two output files.
        final List<String> out = assertRuns(project, "spheres", "1:[c]n[cH]", "1:[C]=O", "1:[CH]C");
        assertEquals(4, lines("spheres_out.csv").size());
        assertEquals(4, lines("spheres_out_indep.csv").size());
        assertTrue(out.contains("TOP 10: before: 1.00  now: 1.00  random: 1.00"), String.join("\n", out));
    }

    @Test
    void labComparesExactAndHeuristicTrees() throws Exception {
        // The output file name holds the argument 1.5 without its dot: test_fragments2_ms_15.csv.
        assertRuns(project, "lab", "1.5");
        final List<String> rows = lines("test_fragments2_ms_15.csv");
        assertEquals(COMPOUNDS + 1, rows.size());
        for (String row : rows.subList(1, rows.size())) {
            final String[] cols = row.split("\t");
            // For every compound the value in column 3 must not fall below the one in column 4,
            // with a tolerance of 1e-6.
            assertTrue(Double.parseDouble(cols[3]) >= Double.parseDouble(cols[4]) - 1e-6, row);
        }
    }

    @Test
    void fpClumpComparesTheCompoundsWithTheDatabase() throws Exception {
        final List<String> compounds = assertRuns(project, "list-compounds");
        final List<String> keys = new ArrayList<>(), inchis = new ArrayList<>();
        // subList drops the extra line after the compounds, leaving exactly COMPOUNDS rows;
        // columns 1 and 2 are the InChIKey block and the InChI.
        for (String c : compounds.subList(0, COMPOUNDS)) {
            keys.add(c.split("\t")[1]);
            inchis.add(c.split("\t")[2]);
        }
        Files.write(dir.resolve("keys.txt"), keys);
        Files.write(dir.resolve("inchis.txt"), inchis);
        // Arguments are the key file, the thresholds 0.8 and 0.5, the output path and the InChI
        // file.
        assertRuns(project, "fp-clump", dir.resolve("keys.txt").toString(), "0.8,0.5", dir.resolve("clumping.tsv").toString(), dir.resolve("inchis.txt").toString());
        final List<String> clumping = Files.readAllLines(dir.resolve("clumping.tsv"));
        // The header lists 0.5 before 0.8 although 0.8 was given first, so the columns are
        // expected in ascending threshold order.
        assertTrue(clumping.get(0).startsWith("absIdx\tproperty\tclassSize\tclassSizeDB\tclumpingCoeff_0.5\tclumpingCoeffDB_0.5\tclumpingCoeff_0.8"));
        // The last row covers the whole set, with absIdx -1 and a class size of COMPOUNDS.
        assertTrue(clumping.get(clumping.size() - 1).startsWith("-1\tcomplete dataset\t" + COMPOUNDS + "\t"));

        // With --db the thresholds follow the flag and the result is written to db_clumping.txt in
        // the project.
        assertRuns(project, "fp-clump", "--db", "0.5,0.8");
        assertTrue(lines("db_clumping.txt").size() > 50);
    }

    @Test
    void compoundClassesFromTheLocalClassyFireAndCanopus() throws Exception {
        final Path config = project.resolve("config.json");
        final String json = Files.readString(config);
        Files.createDirectories(project.resolve("compound_classes"));
        // The stubs path is relative to the working directory, so the test must be started from a
        // folder next to stubs.
        final Path stubs = Paths.get("..", "stubs", "classyfire");
        Files.copy(stubs.resolve("chemont.csv.gz"), project.resolve("compound_classes/chemont.csv.gz"));
        try (LocalClassyFire classyFire = new LocalClassyFire(stubs, new ChemicalDatabase(), 0)) {
            // The classyfire entry is inserted after the first opening brace and ends with a
            // comma, so config.json must be an object that already holds at least one member.
            Files.writeString(config, json.replaceFirst("\\{", "{\"classyfire\": {\"url\": \"" + classyFire.url() + "\"},"));
            final List<String> out = assertRuns(project, "train-compound-classes", independentList().toString());
            // no class of the 32 compounds has the 100 members the command asks for
            assertTrue(out.contains("Use 0 molecular categories"), String.join("\n", out));
        } finally {
            // The original config text is restored in finally, so later tests use the unmodified
            // configuration.
            Files.writeString(config, json);
        }
        // caffeine: organic, organoheterocyclic, imidazopyrimidine, xanthine, imidazole, nitrogen, oxygen
        assertEquals("1111001000001010", lines("compound_classes/labels/EXAMPLE0001.fpt").get(0));
        // One line per independent compound.
        assertEquals(2, lines("compound_classes/independent.csv").size());

        final List<String> canopusData = ExampleProject.java(project, Paths.get("example", "CanopusData.java").toAbsolutePath().toString());
        // The last output line of CanopusData.java must be 0; the full output is the failure
        // message.
        assertEquals("0", canopusData.get(canopusData.size() - 1), String.join("\n", canopusData));
        assertRuns(project, "canopus-predict", "independent", "classes");
        final List<String> index = lines("canopus_index.csv");
        int xanthines = 0;
        while (!index.get(xanthines).split("\t")[2].equals("Xanthines")) ++xanthines;
        for (String row : lines("classes.prob.csv")) {
            final String[] cols = row.split("\t");
            // Each prediction row has three leading columns and one probability per class in the
            // index.
            assertEquals(3 + index.size(), cols.length);
            // Only the caffeine row may have a Xanthines probability above 0.5.
            assertEquals(cols[0].startsWith("Caffeine"), Double.parseDouble(cols[3 + xanthines]) > 0.5, row);
        }
        assertEquals(2, lines("classes.binary.csv").size());
    }

    private static List<String> query(String database, String sql) throws SQLException {
        // Opens a new connection per call as user postgres with an empty password; each row comes
        // back as its columns joined by tabs, and a NULL value appears as the text null.
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + database, "postgres", "");
             Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
            final List<String> rows = new ArrayList<>();
            while (rs.next()) {
                final List<String> cols = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); ++i) cols.add(rs.getString(i));
                rows.add(String.join("\t", cols));
            }
            return rows;
        }
    }

    private static void update(String database, String... sql) throws SQLException {
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + database, "postgres", "");
             Statement st = c.createStatement()) {
            // Statements run in order on one connection with JDBC's default auto-commit, so a
            // failing statement stops the rest but keeps the earlier ones.
            for (String s : sql) st.executeUpdate(s);
        }
    }

    @Test
    void importsIntoACopyOfTheDatabase() throws Exception {
        // The pubchem spectra count is taken first and compared at the end, showing that the
        // imports changed only the copy.
        final List<String> spectraBefore = query("pubchem", "SELECT count(*) FROM spectra");
        // The statements run while connected to the postgres database, since PostgreSQL cannot
        // drop or create the database a session is connected to.
        update("postgres", "DROP DATABASE IF EXISTS " + COPY, "CREATE DATABASE " + COPY);
        final Path config = project.resolve("config.json");
        final String json = Files.readString(config);
        final Path vanillin = project.resolve("ms/vanillin.ms");
        try {
            // The shell's exit status is that of psql, the last command of the pipe; standard
            // output is discarded.
            final Process dump = new ProcessBuilder("sh", "-c", "pg_dump -h 127.0.0.1 -U postgres pubchem | psql -q -h 127.0.0.1 -U postgres -d " + COPY)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            assertEquals(0, dump.waitFor());
            final String jdbc = "\"jdbc\": \"jdbc:postgresql://127.0.0.1:5432/pubchem\"";
            assertTrue(json.contains(jdbc));
            // The jdbc entry is replaced by a host entry pointing at the copy, so every command
            // below works on COPY.
            Files.writeString(config, json.replace(jdbc, "\"host\": \"127.0.0.1:5432/" + COPY + "\""));

            assertRuns(project, "import-spectra-to-database");
            // A second import must not add rows: the count stays at COMPOUNDS.
            assertRuns(project, "import-spectra-to-database");
            assertEquals(List.of(COMPOUNDS + "\t" + COMPOUNDS), query(COPY, "SELECT count(*), count(*) FILTER (WHERE usedfortraining AND splash LIKE 'splash10-%') FROM spectra"));
            assertEquals(List.of("Caffeine M+H\tRYYVLZVUVIJVGH\t[M+H]+"), query(COPY, "SELECT spectra_name, inchi_key_1, ionization FROM spectra WHERE spectra_id = 'EXAMPLE0001'"));
            // a spectrum without InChI is imported with the InChI the database gives its name
            Files.writeString(vanillin, Files.readString(project.resolve("ms/EXAMPLE0014.ms")).replaceAll("(?m)^>(inchi|smiles).*\n", ""));
            assertRuns(project, "import-spectra-to-database");
            // The spectrum id of the new entry is vanillin, the name of its file.
            assertTrue(query(COPY, "SELECT spectra_id, inchi_key_1 FROM spectra").contains("vanillin\tMWOOGOJBHIARFG"));

            // the tables of the importer's new structures: caffeine and glucose without SMILES and XLogP
            update(COPY, "CREATE SCHEMA tmp", "CREATE TABLE tmp.structures (LIKE public.structures INCLUDING ALL)",
                    "CREATE TABLE tmp.fingerprints (LIKE public.fingerprints INCLUDING ALL)", "CREATE TABLE tmp.xlogp_new (inchi_key_1 varchar(14) PRIMARY KEY, xlogp real)",
                    "INSERT INTO tmp.structures (inchi_key_1, inchi, formula, name, flags) SELECT inchi_key_1, inchi, formula, name, flags FROM structures WHERE name IN ('caffeine', 'glucose')",
                    // glucose is there already: its chunk fails and is inserted row by row
                    "INSERT INTO tmp.fingerprints SELECT * FROM fingerprints WHERE inchi_key_1 = (SELECT inchi_key_1 FROM structures WHERE name = 'glucose')",
                    "INSERT INTO tmp.xlogp_new SELECT inchi_key_1, 0 FROM structures WHERE name = 'glucose'");
            final String f = "import-fingerprints-to-database";
            final Path retrieved = dir.resolve("retrieved.tsv"), computed = dir.resolve("computed.tsv"), done = dir.resolve("done.tsv"),
                    recomputed = dir.resolve("recomputed.tsv"), xlogp = dir.resolve("xlogp.tsv");
            // --retrieve lists the two structures of tmp.structures, one per line.
            assertRuns(project, f, "--retrieve", retrieved.toString());
            assertEquals(2, Files.readAllLines(retrieved).size());
            assertRuns(project, f, "--compute", retrieved.toString(), computed.toString());
            final List<String> rows = Files.readAllLines(computed);
            assertEquals(List.of(5, 5), rows.stream().map(r -> r.split("\t").length).collect(Collectors.toList()));
            // done.tsv holds only the first computed row, so --recompute treats that structure as
            // already computed.
            Files.write(done, rows.subList(0, 1));
            // a line without InChI is skipped, the lines after it are computed
            final List<String> retrievedRows = Files.readAllLines(retrieved);
            Files.write(retrieved, List.of(retrievedRows.get(0), "broken", retrievedRows.get(1)));
            assertRuns(project, f, "--recompute", retrieved.toString(), done.toString(), recomputed.toString());
            // The retrieved file without the broken line is restored for the --computexlogp run.
            Files.write(retrieved, retrievedRows);
            // the line computed before comes again with its SMILES appended, the other is computed
            assertEquals(List.of(rows.get(0) + "\t" + rows.get(0).split("\t")[4], rows.get(1)), Files.readAllLines(recomputed));
            assertRuns(project, f, "--computexlogp", retrieved.toString(), xlogp.toString());
            // --collect and --collectxlogp write the computed files into the tmp tables checked
            // below.
            assertRuns(project, f, "--collect", computed.toString());
            assertRuns(project, f, "--collectxlogp", xlogp.toString());

            // the fingerprints computed from the InChIs are those of the database
            assertEquals(List.of("t", "t"), query(COPY, "SELECT t.fingerprint = p.fingerprint FROM tmp.fingerprints t JOIN fingerprints p USING (fp_id, inchi_key_1)"));
            // Caffeine's SMILES is now filled in, and its XLogP in tmp.structures equals the value
            // in tmp.xlogp_new.
            assertEquals(List.of("CN1C=NC2=C1C(=O)N(C)C(=O)N2C\tt"), query(COPY, "SELECT s.smiles, s.xlogp = x.xlogp FROM tmp.structures s JOIN tmp.xlogp_new x USING (inchi_key_1) WHERE s.name = 'caffeine'"));
        } finally {
            // Cleanup runs even on failure: the vanillin spectrum, the config text and the copy
            // database are all removed or restored.
            Files.deleteIfExists(vanillin);
            Files.writeString(config, json);
            update("postgres", "DROP DATABASE IF EXISTS " + COPY);
        }
        // Dropping COPY must leave pubchem's spectra count as it was before the test.
        assertEquals(spectraBefore, query("pubchem", "SELECT count(*) FROM spectra"));
    }
}
