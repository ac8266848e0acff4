/*
 * Tests FingerIdDB against a throwaway database that is built from the schema.sql resource and
 * dropped after the last test. The class-wide connection `sql` sets up rows by hand and reads back
 * what FingerIdDB wrote, while each test makes its own FingerIdDB objects. Because createDatabase
 * sets the database property before any test runs, those objects use the fresh database. All tests
 * share that one database, so each job test works under its own prefix ('P', 'Q', 'T', 'S'), and
 * rows from one test cannot be fetched by another.
 */
package de.cydaria.bioinf.fingeriddb;

import de.cydaria.bioinf.ChemistryBase.properties.PropertyManager;
import de.cydaria.bioinf.fingeriddb.job.JobState;
import de.cydaria.bioinf.fingeriddb.job.PredictorType;
import de.cydaria.bioinf.fingeriddb.job.SiriusPredictionJob;
import de.cydaria.bioinf.fingeriddb.job.TreeJob;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Against the MariaDB at 127.0.0.1:3306 (root): a database of its own made from the shipped
 * schema, dropped at the end.
 */
class FingerIdDBTest {

    /**
     * The URL names no database, and allowMultiQueries lets the whole schema script run in one
     * execute call.
     */
    private static final String SERVER = "jdbc:mariadb://127.0.0.1:3306/?allowMultiQueries=true";
    /**
     * The hex of System.nanoTime gives each run its own database name, so runs side by side do not
     * collide.
     */
    private static final String NAME = "fingerid_test_" + Long.toHexString(System.nanoTime());
    private static Connection sql;

    @BeforeAll
    static void createDatabase() throws Exception {
        sql = DriverManager.getConnection(SERVER, "root", "");
        try (InputStream in = FingerIdDB.class.getResourceAsStream("schema.sql"); Statement st = sql.createStatement()) {
            st.execute("CREATE DATABASE " + NAME);
            // Only this connection is switched to the new database, so schema and test rows land
            // there.
            st.execute("USE " + NAME);
            st.execute(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // This is set only after the schema exists, so a FingerIdDB made in a test finds its
        // tables.
        PropertyManager.PROPERTIES.setProperty("de.cydaria.bioinf.fingerid.fingerid_db.database", NAME);
    }

    @AfterAll
    static void dropDatabase() throws SQLException {
        try (Statement st = sql.createStatement()) {
            // Dropping the database also discards every row the tests left behind.
            st.execute("DROP DATABASE " + NAME);
        }
        sql.close();
    }

    /**
     * Inserts a bare instance row with '{}' as input and returns its generated key, which each job
     * row here uses as its instance_id.
     */
    private static long instance() throws SQLException {
        try (Statement st = sql.createStatement()) {
            st.executeUpdate("INSERT INTO instances (input) VALUES ('{}')", Statement.RETURN_GENERATED_KEYS);
            try (ResultSet keys = st.getGeneratedKeys()) {
                keys.next();
                return keys.getLong(1);
            }
        }
    }

    @Test
    void concurrentFetchesGiveEachSubmittedJobOfThePrefixOnce() throws Exception {
        final List<Long> submitted = new ArrayList<>();
        for (int i = 0; i < 20; ++i) {
            final long id = instance();
            sql.createStatement().executeUpdate("INSERT INTO TREE_JOB (instance_id, prefix, state) VALUES (" + id + ", 'P', " + JobState.SUBMITTED.id + ")");
            submitted.add(id);
        }
        final long other = instance(), done = instance();
        sql.createStatement().executeUpdate("INSERT INTO TREE_JOB (instance_id, prefix, state) VALUES (" + other + ", 'Q', " + JobState.SUBMITTED.id + "), (" + done + ", 'P', " + JobState.DONE.id + ")");

        final ExecutorService pool = Executors.newFixedThreadPool(4);
        final List<Future<List<Long>>> workers = new ArrayList<>();
        for (int w = 0; w < 4; ++w) {
            workers.add(pool.submit(() -> {
                final FingerIdDB db = new FingerIdDB();
                final List<Long> fetched = new ArrayList<>();
                // Each worker stops at its first null, that is, once no fetchable 'P' job is left
                // for it.
                for (TreeJob job; (job = db.fetchLastTreeJob("P")) != null; ) {
                    // A fetch must hand back the job already marked FETCHED.
                    assertEquals(JobState.FETCHED, job.getState());
                    fetched.add(job.getInstanceId());
                }
                db.close();
                return fetched;
            }));
        }
        final List<Long> all = new ArrayList<>();
        for (Future<List<Long>> f : workers) all.addAll(f.get());
        pool.shutdown();
        // The generated keys come in ascending order, so `submitted` is already sorted, and
        // sorting `all` makes the comparison independent of which thread fetched what.
        Collections.sort(all);
        assertEquals(submitted, all);
        try (ResultSet rs = sql.createStatement().executeQuery("SELECT COUNT(*) FROM TREE_JOB WHERE state = " + JobState.FETCHED.id)) {
            rs.next();
            // Exactly 20 FETCHED rows in the whole table shows the 'Q' job and the DONE job kept
            // their states.
            assertEquals(20, rs.getInt(1));
        }
    }

    @Test
    void workersSubmittingTreeResultsAtOnceAllEndDone() throws Exception {
        final int workers = 4;
        final ExecutorService pool = Executors.newFixedThreadPool(workers);
        final List<FingerIdDB> dbs = new ArrayList<>();
        for (int w = 0; w < workers; ++w) dbs.add(new FingerIdDB());
        final List<Long> ids = new ArrayList<>();
        for (int round = 0; round < 10; ++round) {
            // There are as many parties as pool threads, so all four submits wait and then start
            // together. With fewer threads the barrier would never trip, and a fresh barrier is
            // made for each round.
            final CyclicBarrier atOnce = new CyclicBarrier(workers);
            final List<Future<?>> submits = new ArrayList<>();
            for (FingerIdDB db : dbs) {
                final TreeJob job = new TreeJob();
                job.setInstanceId(instance());
                sql.createStatement().executeUpdate("INSERT INTO TREE_JOB (instance_id, prefix, state) VALUES (" + job.getInstanceId() + ", 'T', " + JobState.FETCHED.id + ")");
                ids.add(job.getInstanceId());
                final FingerTreeResult result = new FingerTreeResult();
                // Three candidates per job, ranks 1 to 3, so each job must end with three
                // tree_results rows.
                for (int rank = 1; rank <= 3; ++rank) result.getCandidates().add(new FingerCandidate("{}", "C8H10N4O2", -rank, 0, 0, rank, 0));
                submits.add(pool.submit(() -> {
                    atOnce.await();
                    db.submitTreeResults(job, result);
                    return null;
                }));
            }
            // Waits for the whole round before starting the next one, and rethrows any exception
            // from submitTreeResults.
            for (Future<?> f : submits) f.get();
        }
        pool.shutdown();
        for (FingerIdDB db : dbs) db.close();
        // The LEFT JOIN keeps a job that got no results, with a count of 0, so it fails the check
        // instead of vanishing.
        try (ResultSet rs = sql.createStatement().executeQuery("SELECT j.state, COUNT(r.candidate_id) FROM TREE_JOB j LEFT JOIN tree_results r ON r.instance_id = j.instance_id WHERE j.prefix = 'T' GROUP BY j.instance_id")) {
            int jobs = 0;
            for (; rs.next(); ++jobs) {
                assertEquals(JobState.DONE.id, rs.getInt(1));
                assertEquals(3, rs.getInt(2));
            }
            // 10 rounds times 4 workers gives 40 jobs, and each must appear once.
            assertEquals(ids.size(), jobs);
        }
    }

    @Test
    void aPredictionJobGoesToAWorkerWithAllItsPredictors() throws Exception {
        // Ordinals 0 and 2 give bits 1 | 4 = 5.
        final long iokr = PredictorType.getBits(EnumSet.of(PredictorType.CSI_FINGERID_POSITIVE, PredictorType.IOKR_POSITIVE));
        sql.createStatement().executeUpdate("INSERT INTO SIRIUS_FINGERID_JOB (prefix, predictors, json_tree, ms) VALUES ('S', " + iokr + ", '{}', '>compound x')");
        final FingerIdDB db = new FingerIdDB();
        // The default set is only CSI_FINGERID_POSITIVE (bits 1), which does not cover 5, so no
        // job is handed out.
        assertNull(db.fetchLastSiriusPredictionJob("S", PredictorType.getBits(PredictorType.defaultPredictorSet())));
        // IOKR brings the positive model with it
        final long workerBits = PredictorType.getBits(PredictorType.makeValid(EnumSet.of(PredictorType.IOKR_POSITIVE)));
        // makeValid turns {IOKR_POSITIVE} into {CSI_FINGERID_POSITIVE, IOKR_POSITIVE}, so
        // workerBits is 5 and now covers the job.
        final SiriusPredictionJob job = db.fetchLastSiriusPredictionJob("S", workerBits);
        assertTrue(job.containsPredictor(PredictorType.IOKR_POSITIVE));
        assertEquals(">compound x", job.getMs());
        assertEquals("CSI_FINGERID_POSITIVE,IOKR_POSITIVE", PredictorType.bitsToNames(workerBits));

        // The platt array is expected back as the text "[0.25,1.0]", and the null last argument
        // leaves the iokr column NULL.
        db.updateSiriusPredictionJobFinished(job.getJobId(), JobState.DONE, "", new double[]{0.25, 1.0}, null);
        try (ResultSet rs = sql.createStatement().executeQuery("SELECT state, platt, iokr FROM SIRIUS_FINGERID_JOB WHERE job_id = " + job.getJobId())) {
            rs.next();
            assertEquals(JobState.DONE.id, rs.getInt(1));
            assertEquals("[0.25,1.0]", rs.getString(2));
            assertNull(rs.getString(3));
        }
        db.close();
    }

    @Test
    void newsOfTodayWithinTheGuiVersionRange() throws Exception {
        sql.createStatement().executeUpdate("INSERT INTO news (begin, end, message, min_gui_version, max_gui_version) VALUES "
                + "(CURRENT_DATE, CURRENT_DATE, 'for 3.5 to 3.10', '3.5', '3.10'), (CURRENT_DATE - INTERVAL 2 DAY, CURRENT_DATE - INTERVAL 1 DAY, 'over', NULL, NULL), "
                + "(CURRENT_DATE, CURRENT_DATE + INTERVAL 1 DAY, 'for all', NULL, NULL)");
        final FingerIdDB db = new FingerIdDB();
        assertEquals(List.of("<html>for 3.5 to 3.10</html>", "<html>for all</html>"), db.getNews("3.9.1").stream().map(News::getMessage).toList());
        assertEquals(List.of("<html>for all</html>"), db.getNews("3.11").stream().map(News::getMessage).toList());
        db.close();
    }
}
