/*
 * Runs FingerWorkerMain end to end as separate JVMs against a fresh database for each test, and
 * judges the result by polling database rows. createDatabaseAndHome builds the database and a home
 * folder holding copies of the module's classes and bin scripts. start launches a JVM whose class
 * path points at those copies, records the process, and sends its output to out<n>.txt and
 * err<n>.txt; run also waits for the exit and returns that output. stopWorkersAndDropDatabase
 * first stops workers through the program, then kills whatever is left, and only then drops the
 * database.
 */
package de.cydaria.bioinf.fingerworker;

import de.cydaria.bioinf.fingeriddb.FingerIdDB;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Runs FingerWorkerMain as the program (own processes, since it ends with System.exit) against a
 * MariaDB database of its own made from the shipped schema, and the example structure database
 * on PostgreSQL. Each test has a home folder of its own (its worker.properties, logs) with the
 * module's classes and bin scripts; the workers the guardian starts through bin/worker,
 * and the backup workers started through the qsub stand-in (stubs/bin, on the PATH by the pom),
 * get the class path and the database through CLASSPATH and JAVA_OPTS.
 */
class FingerWorkerMainTest {

    /**
     * This system property names the database. It is followed by the database name both on the
     * java command line and in JAVA_OPTS.
     */
    private static final String DATABASE_SETTING = "-Dde.cydaria.bioinf.fingerid.fingerid_db.database=";

    @TempDir
    Path dir;
    private Path home;
    private String database;
    private Connection sql;
    /**
     * Every launched process, in start order. A process's index also numbers its output files, and
     * teardown kills what is still alive.
     */
    private final List<Process> processes = new ArrayList<>();

    @BeforeEach
    void createDatabaseAndHome() throws Exception {
        // A new name for each test, since this runs before every test.
        database = "fingerid_test_" + Long.toHexString(System.nanoTime());
        sql = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/?allowMultiQueries=true", "root", "");
        try (InputStream in = FingerIdDB.class.getResourceAsStream("schema.sql"); Statement st = sql.createStatement()) {
            st.execute("CREATE DATABASE " + database);
            st.execute("USE " + database);
            st.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // copies, not links: the JVM resolves links in the class path, and the home folder is found
        // from where FingerWorkerMain was loaded
        home = dir.resolve("home");
        // The directory FingerWorkerMain was loaded from. Its grandparent is taken as the module
        // folder, so its bin folder is copied next to the classes.
        final Path classes = classes();
        copy(classes, home.resolve("target").resolve("classes"));
        copy(classes.getParent().getParent().resolve("bin"), home.resolve("bin"));
    }

    @AfterEach
    void stopWorkersAndDropDatabase() throws Exception {
        try {
            // Stops every worker through the program itself, then waits up to 60 s for the workers
            // table to empty.
            run("-t", "STOP", "--all");
            waitFor("all workers ended", () -> count("SELECT COUNT(*) FROM workers") == 0, 60);
        } finally {
            // processes left over by a failed test: ours, the guardian's and the qsub jobs
            final List<ProcessHandle> left = new ArrayList<>();
            // Descendants are collected too, so that workers a process started are not left
            // running.
            for (Process p : processes) {
                p.descendants().forEach(left::add);
                left.add(p.toHandle());
            }
            // Each job.* file in the spool folder holds a process id as its second space-separated
            // field. If the folder is missing, no backup job was ever submitted and nothing is
            // added.
            try (var jobs = Files.list(dir.resolve("spool"))) {
                for (Path job : jobs.filter(f -> f.getFileName().toString().startsWith("job.")).toList()) {
                    // ifPresent skips ids whose process has already ended.
                    ProcessHandle.of(Long.parseLong(Files.readString(job).split(" ")[1])).ifPresent(h -> {
                        h.descendants().forEach(left::add);
                        left.add(h);
                    });
                }
            } catch (IOException e) {
                // no qsub job
            }
            // This sits in finally, so it runs even if the orderly stop failed or timed out.
            left.forEach(ProcessHandle::destroyForcibly);
            // The database is dropped only after the kills, so no leftover worker still uses it.
            sql.createStatement().execute("DROP DATABASE " + database);
            sql.close();
        }
    }

    @Test
    void siriusWorkerWritesTheTreesOfATreeJobAndStopsOnStop() throws Exception {
        sql.createStatement().execute(resource("caffeine_tree_job.sql"));
        final Process worker = start("-t", "START", "-w", "SIRIUS", "-x", "Default", "--threads", "1");
        waitFor("tree job DONE", () -> count("SELECT COUNT(*) FROM TREE_JOB WHERE state = 3") == 1, 90);
        // the candidates come from the structure database's formulas: caffeine's only
        try (ResultSet rs = sql.createStatement().executeQuery("SELECT formula, flags, json_tree FROM tree_results")) {
            assertTrue(rs.next());
            assertEquals("C8H10N4O2", rs.getString(1));
            assertNotEquals(0L, rs.getLong(2));
            assertTrue(rs.getString(3).contains("\"root\": \"C8H10N4O2\""));
            // A second row would mean a formula other than caffeine's was returned.
            assertFalse(rs.next());
        }

        final String show = run("-t", "SHOW");
        assertTrue(show.contains("| SIRIUS ") && show.contains("| RUNNING "), show);
        run("-t", "STOP", "-w", "SIRIUS", "-x", "Default");
        assertTrue(worker.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, worker.exitValue());
        assertEquals(0, count("SELECT COUNT(*) FROM workers"));
    }

    @Test
    void fingerIdWorkerSearchesTheStructuresOfATreeAndPredictsThePlattsOfAPredictionJob() throws Exception {
        // the model made by the command line on the example spectra (README)
        copy(classes().getParent().getParent().resolve("data"), home.resolve("data"));
        sql.createStatement().execute(resource("caffeine_tree_job.sql"));
        start("-t", "START", "-w", "SIRIUS", "FINGER_ID", "-x", "Default", "--threads", "1");
        waitFor("tree job DONE", () -> count("SELECT COUNT(*) FROM TREE_JOB WHERE state = 3") == 1, 90);
        sql.createStatement().execute(resource("caffeine_fingerid_jobs.sql"));
        // jobs without a tree: formula candidate 2 does not exist, the prediction job has none
        sql.createStatement().execute("INSERT INTO FINGERPRINT_JOB (instance_id, candidate_id, prefix) SELECT instance_id, 2, 'Default' FROM TREE_JOB");
        // Predictors 1 is the bit of CSI_FINGERID_POSITIVE (ordinal 0), and the job has neither
        // json_tree nor ms.
        sql.createStatement().execute("INSERT INTO SIRIUS_FINGERID_JOB (prefix, predictors) VALUES ('Default', 1)");

        waitFor("fingerprint job DONE", () -> count("SELECT COUNT(*) FROM FINGERPRINT_JOB WHERE state = 3") == 1, 90);
        // the four C8H10N4O2 of the example structure database, caffeine first
        final List<String> names = new ArrayList<>();
        try (ResultSet rs = sql.createStatement().executeQuery("SELECT name, inchi_key_1 FROM compound_results WHERE candidate_id = 1 ORDER BY `rank`")) {
            while (rs.next()) names.add(rs.getString(1) + " " + rs.getString(2));
        }
        assertEquals(4, names.size(), names.toString());
        assertEquals("caffeine RYYVLZVUVIJVGH", names.get(0));
        assertEquals(4, count("SELECT number_of_compound_candidates FROM FINGERPRINT_JOB WHERE candidate_id = 1"));

        waitFor("prediction job DONE", () -> count("SELECT COUNT(*) FROM SIRIUS_FINGERID_JOB WHERE state = 3") == 1, 60);
        try (ResultSet rs = sql.createStatement().executeQuery("SELECT platt FROM SIRIUS_FINGERID_JOB WHERE state = 3")) {
            rs.next();
            final String platt = rs.getString(1);
            // Strips the brackets and splits at commas, so "[0.25,1.0]" becomes {0.25, 1.0}; each
            // of the 105 values must lie in [0, 1].
            final double[] p = Arrays.stream(platt.substring(1, platt.length() - 1).split(",")).mapToDouble(Double::parseDouble).toArray();
            assertEquals(105, p.length, platt);
            assertTrue(Arrays.stream(p).allMatch(x -> x >= 0 && x <= 1), platt);
        }
        // The two counts must add up to 2: one crashed fingerprint job plus one crashed prediction
        // job.
        waitFor("the jobs without a tree CRASHED", () -> count("SELECT COUNT(*) FROM FINGERPRINT_JOB WHERE state = 4 AND error_message = 'selected tree does not exist.'")
                + count("SELECT COUNT(*) FROM SIRIUS_FINGERID_JOB WHERE state = 4 AND error_message = 'Tree is null.'") == 2, 30);
    }

    @Test
    void guardianKeepsLocalWorkersShutsDownUnreachableOnesAndSubmitsBackupWorkers() throws Exception {
        final String settings = "de.cydaria.bioinf.fingerid.fingerworker.";
        Files.writeString(home.resolve("worker.properties"), String.join("\n",
                settings + "number.local.SIRIUS=2", settings + "threads.local=1",
                settings + "executor.backup=de.cydaria.bioinf.fingerworker.executor.SGEExecutor",
                settings + "increaseThreshold.backup=1", settings + "decreasePerWorker.backup=1",
                settings + "maxNumber.backup=1", settings + "threads.backup=1",
                settings + "path.backup=" + dir));
        Files.createDirectories(dir.resolve("log"));
        // A worker row on another host whose alive time is ten minutes old; the guardian is
        // expected to mark it SHUTDOWN.
        sql.createStatement().execute("INSERT INTO workers (prefix, version, worker_type, predictors, is_backup, host, state, registered, alive) "
                + "VALUES ('Default', 'x', 'SIRIUS', 'NONE', FALSE, 'elsewhere', 'RUNNING', NOW(3) - INTERVAL 1 HOUR, NOW(3) - INTERVAL 10 MINUTE)");
        // a waiting job: the first round of the guardian submits a backup worker for it
        sql.createStatement().execute(resource("caffeine_tree_job.sql"));
        // Counts only running local workers, leaving out backups and the foreign row.
        final String locals = "SELECT COUNT(*) FROM workers WHERE worker_type = 'SIRIUS' AND NOT is_backup AND state = 'RUNNING' AND host <> 'elsewhere'";

        final Process guardian = start("-t", "START", "-w", "GUARDIAN", "SIRIUS", "-x", "Default", "--noStats");
        waitFor("two local workers", () -> count(locals) == 2, 60);
        waitFor("the unreachable worker shut down", () -> count("SELECT COUNT(*) FROM workers WHERE host = 'elsewhere' AND state = 'SHUTDOWN'") == 1, 30);
        // The foreign row is removed so that it plays no part in the later worker counts.
        sql.createStatement().execute("DELETE FROM workers WHERE host = 'elsewhere'");
        waitFor("a backup worker", () -> count("SELECT COUNT(*) FROM workers WHERE is_backup") == 1, 60);
        // The backup worker's job log, sgeWorker.sh.o1, must show it was started with --backup.
        assertTrue(Files.readString(dir.resolve("log").resolve("sgeWorker.sh.o1")).contains("--backup"));
        waitFor("tree job DONE", () -> count("SELECT COUNT(*) FROM TREE_JOB WHERE state = 3") == 1, 90);

        // a local worker that stops is replaced
        final int stopped = count("SELECT MIN(id) FROM workers WHERE worker_type = 'SIRIUS' AND NOT is_backup AND host <> 'elsewhere'");
        run("-t", "STOP", "-i", Integer.toString(stopped));
        // Done once the stopped id has left the table and two local workers run again, which means
        // a replacement was started.
        waitFor("a new local worker", () -> count("SELECT COUNT(*) FROM workers WHERE id = " + stopped) == 0 && count(locals) == 2, 60);

        assertTrue(run("-t", "SHOW", "-w", "GUARDIAN").contains("| Guardian: Default "));
        run("-t", "STOP", "--all");
        assertTrue(guardian.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, guardian.exitValue());
    }

    // helpers

    private static void copy(Path from, Path to) throws IOException {
        // Files.walk yields the root first, so the directory is copied before its contents. The
        // target must not exist yet, or Files.copy throws.
        Files.createDirectories(to.getParent());
        try (var files = Files.walk(from)) {
            for (Path f : files.toList()) Files.copy(f, to.resolve(from.relativize(f).toString()), StandardCopyOption.COPY_ATTRIBUTES);
        }
    }

    private static Path classes() throws Exception {
        // In a test run this resolves to the module's classes directory, from which the home
        // folder's copies are made.
        return Paths.get(FingerWorkerMain.class.getProtectionDomain().getCodeSource().getLocation().toURI());
    }

    /**
     * the test's class path with the module's classes taken from the home folder
     */
    private String classpath() throws Exception {
        // Each class-path entry is made absolute and compared with the classes directory. The
        // matching entry is replaced by the home copy, so the launched JVM loads FingerWorkerMain
        // from home and finds its home folder from there.
        final String classes = classes().toString();
        return Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
                .map(e -> Paths.get(e).toAbsolutePath().toString().equals(classes) ? home.resolve("target").resolve("classes").toString() : e)
                .collect(Collectors.joining(File.pathSeparator));
    }

    private Process start(String... args) throws Exception {
        final List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                DATABASE_SETTING + database, "-cp", classpath(), FingerWorkerMain.class.getName()));
        command.addAll(List.of(args));
        final ProcessBuilder builder = new ProcessBuilder(command);
        builder.environment().put("CLASSPATH", classpath());
        builder.environment().put("JAVA_OPTS", DATABASE_SETTING + database);
        // Spool folder for the backup jobs; teardown reads process ids from its job.* files.
        builder.environment().put("SGE_STANDIN_SPOOL", dir.resolve("spool").toString());
        // processes.size() is read before the add, so the file number equals the process's index
        // in `processes`.
        builder.redirectOutput(dir.resolve("out" + processes.size() + ".txt").toFile());
        builder.redirectError(dir.resolve("err" + processes.size() + ".txt").toFile());
        final Process p = builder.start();
        processes.add(p);
        return p;
    }

    /**
     * runs FingerWorkerMain to its end (exit code 0)
     *
     * @return its standard output
     */
    private String run(String... args) throws Exception {
        final Process p = start(args);
        // A process still running after 60 s, or ending with an exit code other than 0, fails the
        // test.
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
        // start has just appended this process, so size() - 1 is its index and picks its output
        // file.
        return Files.readString(dir.resolve("out" + (processes.size() - 1) + ".txt"));
    }

    /**
     * Returns the first column of the first row as an int.
     */
    private int count(String query) throws SQLException {
        try (ResultSet rs = sql.createStatement().executeQuery(query)) {
            rs.next();
            return rs.getInt(1);
        }
    }

    private static String resource(String name) throws IOException {
        // The leading slash looks the name up from the class-path root, not from this class's
        // package.
        try (InputStream in = FingerWorkerMainTest.class.getResourceAsStream("/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void waitFor(String what, Callable<Boolean> condition, int seconds) throws Exception {
        // Polls every 500 ms until the condition holds, checking it at least once. After the
        // deadline, fail throws with the awaited event in its message; 60 s allows about 120
        // polls.
        final long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for: " + what);
            Thread.sleep(500);
        }
    }
}
