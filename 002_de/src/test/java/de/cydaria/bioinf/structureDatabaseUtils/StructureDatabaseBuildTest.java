/*
 * Builds the PostgreSQL structure database end to end by launching StructureDatabaseImporterMain
 * as separate JVMs, then queries the result. Setup runs once for the class: it recreates the test
 * database, creates the reader and writer roles if both are absent, and loads old-ref-tables.sql.
 * It then starts a LocalSourceServer on a copy of the sources and stores its settings in a file
 * that each child JVM receives. Each test runs importer steps in its own working directory and
 * checks exit codes, output, tables and lookups. Teardown stops the server and drops the database
 * and any roles setup made.
 */
package de.cydaria.bioinf.structureDatabaseUtils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.chem.PrecursorIonType;
import de.cydaria.bioinf.ChemistryBase.ms.Deviation;
import de.cydaria.bioinf.chemdb.ChemicalDatabase;
import de.cydaria.bioinf.chemdb.CompoundCandidate;
import de.cydaria.bioinf.chemdb.DatasourceService.Sources;
import de.cydaria.bioinf.chemdb.FormulaCandidate;
import de.cydaria.bioinf.structureDatabaseUtils.sources.LocalSourceServer;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Year;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The database build of StructureDatabaseImporterMain, each run a program of its own, in fresh
 * working directories: on the local PostgreSQL (database pubchem_import_test, made and dropped
 * here) with the hand-made sources of src/test/resources served by the LocalSourceServer
 * ("sources": downloaded; "manual": the files placed by hand, see --instructions).
 */
class StructureDatabaseBuildTest {
    static final String DATABASE = "pubchem_import_test";
    /**
     * This path is resolved against the test JVM's working directory, which must therefore contain
     * src/test/resources.
     */
    static final Path RESOURCES = Paths.get("src/test/resources");

    /**
     * It is static, so one temporary directory holds the served sources, the settings file, the
     * run logs and every working directory for the whole class.
     */
    @TempDir
    static Path tmp;
    static LocalSourceServer server;
    static Path settings;
    /**
     * Records whether setup created the roles, so teardown drops only roles it made itself.
     */
    static boolean rolesMade;

    @BeforeAll
    static void databaseAndSources() throws Exception {
        try (Connection c = connect("postgres"); Statement s = c.createStatement()) {
            // These statements run on the postgres database because PostgreSQL will not drop the
            // database a session is connected to.
            s.execute("DROP DATABASE IF EXISTS " + DATABASE);
            s.execute("CREATE DATABASE " + DATABASE);
            // move-final grants to the roles reader and writer
            try (ResultSet rs = s.executeQuery("SELECT count(*) FROM pg_roles WHERE rolname IN ('reader', 'writer')")) {
                rs.next();
                // A count of 0 means neither role exists; if exactly one exists, neither role is
                // created here or dropped later.
                rolesMade = rs.getInt(1) == 0;
            }
            if (rolesMade) s.execute("CREATE ROLE reader; CREATE ROLE writer");
        }
        try (Connection c = connect(DATABASE); Statement s = c.createStatement()) {
            // The whole SQL file goes in one execute call, loading the older reference tables into
            // the fresh database before any importer runs.
            s.execute(Files.readString(RESOURCES.resolve("old-ref-tables.sql")));
        }
        // The server gets a copy rather than the resources themselves, because the copy renames
        // the MeSH files for the current year.
        server = new LocalSourceServer(sources(tmp.resolve("sources")));
        settings = tmp.resolve("sources.properties");
        try (Writer w = Files.newBufferedWriter(settings)) {
            // The settings are stored in the file whose path each importer JVM receives as a
            // system property.
            server.settings().store(w, null);
        }
    }

    @AfterAll
    static void dropDatabase() throws Exception {
        server.close();
        try (Connection c = connect("postgres"); Statement s = c.createStatement()) {
            s.execute("DROP DATABASE IF EXISTS " + DATABASE);
            if (rolesMade) s.execute("DROP ROLE reader; DROP ROLE writer");
        }
    }

    /**
     * a copy of the served folder, with the MeSH files named by the year of the run
     */
    static Path sources(Path target) throws IOException {
        final Path from = RESOURCES.resolve("sources");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                // Each YYYY in the relative path becomes the current year. Directories are created
                // before their files because Files.walk visits a directory before its entries.
                final Path to = target.resolve(from.relativize(f).toString().replace("YYYY", Year.now().toString()));
                if (Files.isDirectory(f)) Files.createDirectories(to);
                else Files.copy(f, to);
            }
        }
        return target;
    }

    static Connection connect(String database) throws SQLException {
        return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + database, "postgres", "");
    }

    /**
     * a fresh working directory with database.properties for the test database and the files
     * placed by hand
     */
    static Path workingDirectory(String name) throws IOException {
        final Path wd = tmp.resolve(name), manual = RESOURCES.resolve("manual");
        try (Stream<Path> files = Files.walk(manual)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                // This uses the same copy scheme without renaming. wd needs no separate creation:
                // the walk's first entry is the manual folder itself, whose relative path is empty
                // and resolves to wd.
                final Path to = wd.resolve(manual.relativize(f).toString());
                if (Files.isDirectory(f)) Files.createDirectories(to);
                else Files.copy(f, to);
            }
        }
        // Points the importer at the test database with the same host, user and empty password as
        // connect.
        Files.writeString(wd.resolve("database.properties"), "host=127.0.0.1:5432\nuser=postgres\npw=\ndatabase=" + DATABASE + "\n");
        return wd;
    }

    static final class Run {
        final int exitCode;
        final String output;

        Run(int exitCode, String output) {
            this.exitCode = exitCode;
            this.output = output;
        }
    }

    /**
     * runs StructureDatabaseImporterMain in a JVM of its own with the source settings
     */
    static Run importer(String... args) throws IOException, InterruptedException {
        // The child uses the test's own java binary and classpath, plus the source settings as the
        // de.cydaria.bioinf.properties system property.
        final List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dde.cydaria.bioinf.properties=" + settings, "-cp", System.getProperty("java.class.path"),
                StructureDatabaseImporterMain.class.getName()));
        command.addAll(List.of(args));
        final Path log = Files.createTempFile(tmp, "run", ".log");
        // Standard error is merged into standard output, and both go to a log file rather than a
        // pipe, so the child never blocks on a full pipe while the test waits.
        final Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
        // waitFor returns false after five minutes, which fails the test before exitValue is
        // reached; exitValue throws while the process is still alive.
        assertTrue(process.waitFor(5, TimeUnit.MINUTES), "importer did not end");
        return new Run(process.exitValue(), Files.readString(log, StandardCharsets.UTF_8));
    }

    @Test
    void buildsTheDatabaseAndTheLookupsFindTheStructuresWithTheirSources() throws Exception {
        final String wd = workingDirectory("build").toString();
        // Every build step from init to create-indices runs in one process; listing and moving the
        // final tables follow as separate runs on the same working directory.
        final Run build = importer("--working-dir", wd, "--init", "--download", "--extract-data", "--process-data", "--import",
                "--select-unknowns", "--standardize-unknowns", "--create-structures-table", "--add-structures", "--update-flags",
                "--create-formulas-table", "--create-indices");
        assertEquals(0, build.exitCode, build.output);
        final Run list = importer("--working-dir", wd, "--list-final");
        assertEquals(0, list.exitCode, list.output);
        assertTrue(list.output.contains("This will move (from schema tmp):\nmesh_terms, pharmalogical_actions, formulas, structures"), list.output);
        final Run move = importer("--working-dir", wd, "--move-final");
        assertEquals(0, move.exitCode, move.output);

        try (ChemicalDatabase db = new ChemicalDatabase("127.0.0.1:5432/" + DATABASE, "postgres", "")) {
            final List<CompoundCandidate> caffeine = db.lookupStructuresByFormula(MolecularFormula.parse("C8H10N4O2"));
            assertEquals(1, caffeine.size());
            // The single caffeine record carries the OR of the flags of ten sources.
            assertEquals(Sources.PUBCHEM.flag | Sources.MESH.flag | Sources.BIO.flag | Sources.HMDB.flag | Sources.CHEBI.flag
                    | Sources.HSDB.flag | Sources.KEGG.flag | Sources.PLANTCYC.flag | Sources.UNDP.flag | Sources.KEGGMINE.flag, caffeine.get(0).getBitset());
            // A mass of 195.0877 with a deviation of 10, taken as [M+H]+, must give C8H10N4O2 as
            // the first formula.
            final List<FormulaCandidate> formulas = db.lookupMolecularFormulas(195.0877, new Deviation(10), PrecursorIonType.getPrecursorIonType("[M+H]+"));
            assertEquals(MolecularFormula.parse("C8H10N4O2"), formulas.get(0).getFormula());
            // structures that are not in PubChem, standardized, with the flag of their source
            final Map<String, Sources> unknowns = Map.of("YAPQBXQYLJRXSA", Sources.HMDB, "DHMQDGOQFOQNFH", Sources.YMDB,
                    "WPYMKLBDIGXBTP", Sources.CHEBI, "XSQUKJJJFZCRTK", Sources.METACYC, "ZFXYFBGIUFBOJW", Sources.PLANTCYC,
                    "LCTONWCANYUPML", Sources.KEGGMINE, "SNICXCGAKADSCV", Sources.UNDP);
            // Each 14-letter key block is looked up alone, and its flag must equal its one
            // source's flag exactly, with no other bits set.
            for (Map.Entry<String, Sources> e : unknowns.entrySet())
                assertEquals(e.getValue().flag, db.lookupFlagByInchiKey(e.getKey()), e.getKey());
            assertEquals(Sources.HMDB.flag | Sources.PLANTCYC.flag, db.getFlagsByFormula(MolecularFormula.parse("C7H8N4O2")));
            assertEquals("O=C(O)CN", db.lookupStructuresByFormula(MolecularFormula.parse("C2H5NO2")).get(0).getSmiles());
            // Three keys go in and two results come out: a full key, a key absent from the data
            // and a bare 14-letter first block.
            assertEquals(2, db.lookupManyInchisByInchiKeys(List.of("YAPQBXQYLJRXSA-UHFFFAOYSA-N", "NOTINTHEDATABA-UHFFFAOYSA-N", "DHMQDGOQFOQNFH")).size());
        }
        try (Connection c = connect(DATABASE); Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("SELECT count(*) FROM updateLog WHERE description LIKE 'move tables from schema tmp to public%'")) {
            rs.next();
            assertEquals(1, rs.getInt(1));
        }
    }

    @Test
    void aBrokenLineOfTheExtractedPubChemInfoIsSkipped() throws Exception {
        // Only the preparation steps run, so the extracted info file exists but nothing is
        // imported yet.
        final Path wd = workingDirectory("brokenLine");
        final Run prepare = importer("--working-dir", wd.toString(), "--init", "--download", "--extract-data", "--process-data");
        assertEquals(0, prepare.exitCode, prepare.output);
        final Path info = wd.resolve("PubChem/CID-Current-Full-extracted-info.csv");
        final List<String> lines = new ArrayList<>(Files.readAllLines(info));
        lines.add(1, "2244\t-1\tCC(=O)OC1=CC=CC=C1C(=O)O");
        Files.write(info, lines);
        final Run run = importer("--working-dir", wd.toString(), "--import");
        try (Connection c = connect(DATABASE); Statement s = c.createStatement()) {
            // The assertions sit inside try so the schema is dropped even when they fail.
            try {
                assertEquals(0, run.exitCode, run.output);
                try (ResultSet rs = s.executeQuery("SELECT count(*) FROM tmpRef.pubchem")) {
                    rs.next();
                    assertEquals(lines.size() - 2, rs.getInt(1));
                }
            } finally {
                // the views on the imported tables would keep the full build from importing again
                s.execute("DROP SCHEMA IF EXISTS tmpRef CASCADE");
            }
        }
    }

    @Test
    void aDisabledImporterIsSkippedAndAnUnknownOneRefused() throws Exception {
        final Path wd = workingDirectory("disable");
        // With hmdb disabled and only --download requested, YMDB's archive must still be fetched
        // while no HMDB directory appears.
        final Run run = importer("--working-dir", wd.toString(), "--disable", "hmdb", "--download");
        assertEquals(0, run.exitCode, run.output);
        assertTrue(run.output.contains("disabled hmdb") && run.output.contains("download YMDB") && !run.output.contains("download HMDB"), run.output);
        assertTrue(Files.exists(wd.resolve("YMDB/YMDB_current_structures.zip")));
        assertFalse(Files.exists(wd.resolve("HMDB")));

        final Run unknown = importer("--working-dir", wd.toString(), "--disable", "NoSuchDatabase", "--init");
        // An unknown name given to --disable makes the process exit with 1 and name it in the
        // message.
        assertEquals(1, unknown.exitCode);
        assertTrue(unknown.output.contains("cannot find specified importer: NoSuchDatabase"), unknown.output);
    }

    @Test
    void noOptionsPrintTheHelpAndAMissingWorkingDirectoryIsRefused() throws Exception {
        final Run help = importer();
        assertEquals(0, help.exitCode);
        assertTrue(help.output.startsWith("The options available are:") && help.output.contains("--move-final"), help.output);

        final Run noWorkingDir = importer("--init");
        assertEquals(1, noWorkingDir.exitCode);
        assertTrue(noWorkingDir.output.contains("Option is mandatory: --working-dir"), noWorkingDir.output);
    }
}
