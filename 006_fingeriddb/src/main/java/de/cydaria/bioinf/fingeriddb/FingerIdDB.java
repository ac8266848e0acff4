package de.cydaria.bioinf.fingeriddb;

import de.cydaria.bioinf.ChemistryBase.properties.PropertyManager;
import de.cydaria.bioinf.fingeriddb.job.FingerIdJob;
import de.cydaria.bioinf.fingeriddb.job.Job;
import de.cydaria.bioinf.fingeriddb.job.JobState;
import de.cydaria.bioinf.fingeriddb.job.JobType;
import de.cydaria.bioinf.fingeriddb.job.SiriusPredictionJob;
import de.cydaria.bioinf.fingeriddb.job.TreeJob;
import de.cydaria.bioinf.fingeriddb.stats.UsageStats;
import de.cydaria.bioinf.fingeriddb.stats.UserStats;

import java.io.StringReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.json.Json;
import javax.json.stream.JsonParser;
import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

/**
 * The job database of the worker service on MariaDB (schema: {@code schema.sql} beside this
 * class): registered workers, the users' instances, the job queues TREE_JOB, FINGERPRINT_JOB and
 * SIRIUS_FINGERID_JOB with their results, model statistics, usage statistics and news.
 * <p>
 * Settings (PropertyManager): de.cydaria.bioinf.fingerid.fingerid_db.host (host:port),
 * .database, .user and .password. One connection per instance; the methods are synchronized, so
 * a worker and its heartbeat thread share one instance.
 */
public class FingerIdDB {

    private static final String SETTINGS = PropertyManager.PREFIX + "fingerid.fingerid_db.";
    private static final String STARTING = "STARTING", RUNNING = "RUNNING", SHUTDOWN = "SHUTDOWN";
    private static final String WORKER_COLUMNS = "SELECT id, prefix, version, worker_type, predictors, is_backup, host, state, registered, alive, shutdown FROM workers";
    /**
     * finished jobs stay in the job tables this long after they were counted in the usage
     * statistics
     */
    private static final long JOB_RETENTION_MILLISECONDS = 30L * 24 * 60 * 60 * 1000;

    private final String host, database, user, password;
    private Connection connection;

    public FingerIdDB() throws SQLException {
        this.host = setting("host", "127.0.0.1:3306");
        this.database = setting("database", "fingerid");
        this.user = setting("user", "root");
        this.password = setting("password", "");
        connect();
    }

    private static String setting(String key, String defaultValue) {
        return PropertyManager.PROPERTIES.getProperty(SETTINGS + key, defaultValue);
    }

    /**
     * opens the connection unless it is open; READ COMMITTED, so that a DELETE finding no rows
     * takes no gap lock that deadlocks workers submitting results for other instances at once
     */
    public synchronized void connect() throws SQLException {
        if (connection != null && !connection.isClosed()) return;
        connection = DriverManager.getConnection("jdbc:mariadb://" + host + "/" + database, user, password);
        connection.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
    }

    /**
     * closes the connection and opens a new one
     */
    public synchronized void refresh() throws SQLException {
        close();
        connect();
    }

    public synchronized void close() {
        if (connection != null) {
            try {
                connection.close();
            } catch (SQLException e) {
                // closing anyway
            }
        }
        connection = null;
    }

    // workers

    /**
     * registers a worker of this host as STARTING
     *
     * @return the worker's id
     */
    public synchronized int addWorker(String prefix, String version, String type, String predictorNames, boolean isBackup) throws SQLException {
        connect();
        final Timestamp now = now();
        try (PreparedStatement st = connection.prepareStatement("INSERT INTO workers (prefix, version, worker_type, predictors, is_backup, host, state, registered, alive) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
            bind(st, prefix, version, type, predictorNames, isBackup, hostName(), STARTING, now, now);
            st.executeUpdate();
            try (ResultSet keys = st.getGeneratedKeys()) {
                keys.next();
                return keys.getInt(1);
            }
        }
    }

    public synchronized void removeWorker(int id) throws SQLException {
        update("DELETE FROM workers WHERE id = ?", id);
    }

    /**
     * true if the worker is shut down or not registered (any more)
     */
    public synchronized boolean isShutdown(int id) throws SQLException {
        final String state = workerState(id);
        return state == null || state.equals(SHUTDOWN);
    }

    public synchronized boolean isStarting(int id) throws SQLException {
        return STARTING.equals(workerState(id));
    }

    private String workerState(int id) throws SQLException {
        return queryOne("SELECT state FROM workers WHERE id = ?", rs -> rs.getString(1), id);
    }

    /**
     * a STARTING worker becomes RUNNING (a worker shut down meanwhile stays so)
     */
    public synchronized void setRunning(int id) throws SQLException {
        update("UPDATE workers SET state = ? WHERE id = ? AND state = ?", RUNNING, id, STARTING);
    }

    public synchronized void updateWorkerAliveState(int id) throws SQLException {
        update("UPDATE workers SET alive = ? WHERE id = ?", now(), id);
    }

    public synchronized void shutdownWorker(int id) throws SQLException {
        update("UPDATE workers SET state = ?, shutdown = ? WHERE id = ? AND state <> ?", SHUTDOWN, now(), id, SHUTDOWN);
    }

    /**
     * shuts down all workers of the prefix and version, local and backup, of every type
     */
    public synchronized void shutdownWorkers(String prefix, String version) throws SQLException {
        update("UPDATE workers SET state = ?, shutdown = ? WHERE prefix = ? AND version = ? AND state <> ?", SHUTDOWN, now(), prefix, version, SHUTDOWN);
    }

    /**
     * shuts down the local (isBackup false) or backup workers of the prefix, version and type
     */
    public synchronized void shutdownWorkers(String prefix, String version, String type, boolean isBackup) throws SQLException {
        update("UPDATE workers SET state = ?, shutdown = ? WHERE prefix = ? AND version = ? AND worker_type = ? AND is_backup = ? AND state <> ?", SHUTDOWN, now(), prefix, version, type, isBackup, SHUTDOWN);
    }

    /**
     * shuts down every worker of the version (guardians too)
     */
    public synchronized void shutdownWorkersByVersion(String version) throws SQLException {
        update("UPDATE workers SET state = ?, shutdown = ? WHERE version = ? AND state <> ?", SHUTDOWN, now(), version, SHUTDOWN);
    }

    /**
     * shuts down the workers whose last heartbeat is older than aliveBefore (ms since the epoch)
     *
     * @return these workers (as they were before)
     */
    public synchronized ResultSet shutdownUnreachableWorkers(long aliveBefore) throws SQLException {
        final Timestamp before = new Timestamp(aliveBefore);
        return transaction(() -> {
            final CachedRowSet rows = rows(WORKER_COLUMNS + " WHERE state <> ? AND alive < ? FOR UPDATE", SHUTDOWN, before);
            update("UPDATE workers SET state = ?, shutdown = ? WHERE state <> ? AND alive < ?", SHUTDOWN, now(), SHUTDOWN, before);
            return rows;
        });
    }

    /**
     * removes the workers shut down before the given time (ms since the epoch)
     *
     * @return the removed workers
     */
    public synchronized ResultSet removeShutdownedWorkersByTime(long before) throws SQLException {
        final Timestamp time = new Timestamp(before);
        return transaction(() -> {
            final CachedRowSet rows = rows(WORKER_COLUMNS + " WHERE state = ? AND shutdown < ? FOR UPDATE", SHUTDOWN, time);
            update("DELETE FROM workers WHERE state = ? AND shutdown < ?", SHUTDOWN, time);
            return rows;
        });
    }

    /**
     * the registered workers ordered by id; a null or empty list, a null version and a null
     * isBackup do not restrict
     */
    public synchronized ResultSet getRegisteredWorkers(List<String> prefixes, String version, List<String> types, Boolean isBackup) throws SQLException {
        final StringBuilder sql = new StringBuilder(WORKER_COLUMNS).append(" WHERE TRUE");
        final List<Object> parameters = new ArrayList<>();
        in(sql, parameters, "prefix", prefixes);
        in(sql, parameters, "worker_type", types);
        if (version != null) {
            sql.append(" AND version = ?");
            parameters.add(version);
        }
        if (isBackup != null) {
            sql.append(" AND is_backup = ?");
            parameters.add(isBackup);
        }
        return rows(sql.append(" ORDER BY id").toString(), parameters.toArray());
    }

    private static void in(StringBuilder sql, List<Object> parameters, String column, List<String> values) {
        if (values == null || values.isEmpty()) return;
        sql.append(" AND ").append(column).append(" IN (").append(String.join(", ", Collections.nCopies(values.size(), "?"))).append(')');
        parameters.addAll(values);
    }

    /**
     * the local workers of this host that are not shut down
     */
    public synchronized int countNumberOfRegisteredWorkersOnHost(String prefix, String version, String type) throws SQLException {
        return queryOne("SELECT COUNT(*) FROM workers WHERE prefix = ? AND version = ? AND worker_type = ? AND host = ? AND NOT is_backup AND state <> ?",
                rs -> rs.getInt(1), prefix, version, type, hostName(), SHUTDOWN);
    }

    /**
     * the backup workers (of any host) that are not shut down
     */
    public synchronized int countNumberOfActiveBackupWorkers(String prefix, String version, String type) throws SQLException {
        return queryOne("SELECT COUNT(*) FROM workers WHERE prefix = ? AND version = ? AND worker_type = ? AND is_backup AND state <> ?",
                rs -> rs.getInt(1), prefix, version, type, SHUTDOWN);
    }

    /**
     * the jobs of the prefix waiting or in work (SUBMITTED or FETCHED) in the given job tables
     * (names of {@link JobType}); 0 for null
     */
    public synchronized int countNumberOfActiveJobs(String prefix, String[] jobTables) throws SQLException {
        if (jobTables == null) return 0;
        int count = 0;
        for (String table : jobTables) {
            count += queryOne("SELECT COUNT(*) FROM " + JobType.valueOf(table).name() + " WHERE prefix = ? AND state IN (?, ?)",
                    rs -> rs.getInt(1), prefix, JobState.SUBMITTED.id, JobState.FETCHED.id);
        }
        return count;
    }

    // instances

    /**
     * the instance with its input, null if there is none with this id
     */
    public synchronized FingerIdInstance getInstanceNoSecurityCheck(long id) throws SQLException {
        return queryOne("SELECT id, ip, security_token, state, submission_time, input FROM instances WHERE id = ?", rs -> {
            final FingerIdInstance instance = new FingerIdInstance();
            instance.id = rs.getLong(1);
            instance.ip = rs.getString(2);
            instance.securityToken = rs.getString(3);
            instance.state = InstanceState.withId(rs.getInt(4));
            instance.submissionTime = new Date(rs.getTimestamp(5).getTime());
            try (JsonParser parser = Json.createParser(new StringReader(rs.getString(6)))) {
                instance.input = JsonSerializer.readMsInput(parser);
            }
            return instance;
        }, id);
    }

    // tree jobs

    /**
     * moves the longest waiting SUBMITTED tree job of the prefix to FETCHED; null if there is none
     */
    public synchronized TreeJob fetchLastTreeJob(String prefix) throws SQLException {
        return fetch("SELECT instance_id, prefix, submitted, number_of_candidates, number_of_processed_candidates FROM TREE_JOB WHERE prefix = ? AND state = ? ORDER BY submitted, instance_id LIMIT 1",
                rs -> {
                    final TreeJob job = new TreeJob();
                    job.setInstanceId(rs.getLong(1));
                    read(job, rs);
                    job.setNumberOfCandidates(rs.getInt(4));
                    job.setNumberOfProcessedCandidates(rs.getInt(5));
                    return job;
                },
                job -> claim("TREE_JOB", "instance_id = ?", job.getInstanceId()),
                prefix, JobState.SUBMITTED.id);
    }

    public synchronized void updateTreeJobProgress(TreeJob job) throws SQLException {
        update("UPDATE TREE_JOB SET number_of_candidates = ?, number_of_processed_candidates = ? WHERE instance_id = ?",
                job.getNumberOfCandidates(), job.getNumberOfProcessedCandidates(), job.getInstanceId());
    }

    /**
     * stores the job's state and error message as its end
     */
    public synchronized void updateTreeJobFinished(TreeJob job) throws SQLException {
        finish("TREE_JOB", "instance_id = ?", job.getState(), job.getErrorMessage(), job.getInstanceId());
    }

    /**
     * replaces the instance's formula candidates (candidate id = rank) and ends the job DONE
     */
    public synchronized void submitTreeResults(TreeJob job, FingerTreeResult result) throws SQLException {
        transaction(() -> {
            update("DELETE FROM tree_results WHERE instance_id = ?", job.getInstanceId());
            try (PreparedStatement st = connection.prepareStatement("INSERT INTO tree_results (instance_id, candidate_id, formula, json_tree, score, tree_score, iso_score, flags, `databases`) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                for (FingerCandidate c : result.getCandidates()) {
                    bind(st, job.getInstanceId(), c.getRank(), c.getFormula(), c.getJsonTree(), c.getScore(), c.getTreeScore(), c.getIsoScore(), c.getFlags(),
                            c.getDatabases() == null ? null : String.join(",", new TreeSet<>(c.getDatabases())));
                    st.addBatch();
                }
                st.executeBatch();
            }
            finish("TREE_JOB", "instance_id = ?", JobState.DONE, result.getErrorMessages(), job.getInstanceId());
            return null;
        });
        job.setState(JobState.DONE);
    }

    // fingerprint jobs

    /**
     * moves the longest waiting SUBMITTED fingerprint job of the prefix to FETCHED; null if there
     * is none
     */
    public synchronized FingerIdJob fetchLastFingerIdJob(String prefix) throws SQLException {
        return fetch("SELECT instance_id, prefix, submitted, candidate_id FROM FINGERPRINT_JOB WHERE prefix = ? AND state = ? ORDER BY submitted, instance_id, candidate_id LIMIT 1",
                rs -> {
                    final FingerIdJob job = new FingerIdJob();
                    job.setInstanceId(rs.getLong(1));
                    read(job, rs);
                    job.setCandidateId(rs.getInt(4));
                    return job;
                },
                job -> claim("FINGERPRINT_JOB", "instance_id = ? AND candidate_id = ?", job.getInstanceId(), job.getCandidateId()),
                prefix, JobState.SUBMITTED.id);
    }

    /**
     * the JSON tree of the instance's formula candidate, null if there is none
     */
    public synchronized String getTree(long instanceId, int candidateId) throws SQLException {
        return queryOne("SELECT json_tree FROM tree_results WHERE instance_id = ? AND candidate_id = ?", rs -> rs.getString(1), instanceId, candidateId);
    }

    /**
     * replaces the structure candidates of the job's formula candidate and ends the job DONE
     */
    public synchronized void submitFingerIdResults(FingerIdJob job, List<DBCandidate> candidates) throws SQLException {
        transaction(() -> {
            update("DELETE FROM compound_results WHERE instance_id = ? AND candidate_id = ?", job.getInstanceId(), job.getCandidateId());
            try (PreparedStatement st = connection.prepareStatement("INSERT INTO compound_results (instance_id, candidate_id, `rank`, inchi_key_1, inchi, smiles, name, flags, score, match_score) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                for (DBCandidate c : candidates) {
                    bind(st, job.getInstanceId(), job.getCandidateId(), c.getRanking(), c.getInchi_key_1(), c.getInchi(), c.getSmiles(), c.getName(), c.getFlags(), c.getScore(), c.getMatchScore());
                    st.addBatch();
                }
                st.executeBatch();
            }
            finish("FINGERPRINT_JOB", "instance_id = ? AND candidate_id = ?", JobState.DONE, null, job.getInstanceId(), job.getCandidateId());
            return null;
        });
        job.setState(JobState.DONE);
    }

    public synchronized void setNumberOfCompoundCandidates(long instanceId, int candidateId, int numberOfCandidates) throws SQLException {
        update("UPDATE FINGERPRINT_JOB SET number_of_compound_candidates = ? WHERE instance_id = ? AND candidate_id = ?", numberOfCandidates, instanceId, candidateId);
    }

    public synchronized void updateFingerIdJobFinished(FingerIdJob job) throws SQLException {
        finish("FINGERPRINT_JOB", "instance_id = ? AND candidate_id = ?", job.getState(), job.getErrorMessage(), job.getInstanceId(), job.getCandidateId());
    }

    // prediction jobs of the desktop program

    /**
     * moves the longest waiting SUBMITTED prediction job of the prefix whose predictors are all
     * among the given ones to FETCHED; null if there is none
     */
    public synchronized SiriusPredictionJob fetchLastSiriusPredictionJob(String prefix, long predictorBits) throws SQLException {
        return fetch("SELECT job_id, prefix, submitted, predictors, json_tree, ms FROM SIRIUS_FINGERID_JOB WHERE prefix = ? AND state = ? AND (predictors & ?) = predictors ORDER BY submitted, job_id LIMIT 1",
                rs -> {
                    final SiriusPredictionJob job = new SiriusPredictionJob();
                    job.setJobId(rs.getLong(1));
                    read(job, rs);
                    job.setPredictors(rs.getLong(4));
                    job.setJsonTree(rs.getString(5));
                    job.setMs(rs.getString(6));
                    return job;
                },
                job -> claim("SIRIUS_FINGERID_JOB", "job_id = ?", job.getJobId()),
                prefix, JobState.SUBMITTED.id, predictorBits);
    }

    /**
     * ends the job with the given state and error message and stores the predicted Platt
     * probabilities and IOKR vector (JSON arrays; null stays NULL)
     */
    public synchronized void updateSiriusPredictionJobFinished(long jobId, JobState state, String errorMessage, double[] platts, double[] iokr) throws SQLException {
        update("UPDATE SIRIUS_FINGERID_JOB SET state = ?, error_message = ?, platt = ?, iokr = ?, finished = ? WHERE job_id = ?",
                state.id, errorMessage, json(platts), json(iokr), now(), jobId);
    }

    private static String json(double[] values) {
        return values == null ? null : Arrays.toString(values).replace(" ", "");
    }

    // statistics

    /**
     * stores the quality of a loaded model's predictors; fails (SQLException) if the statistics of
     * this prefix, predictors, fingerid and model version are stored already
     */
    public synchronized void submitStatistics(String prefix, long predictorBits, MolecularFeatureStats[] stats, String fingeridVersion, String modelVersion,
                                              String confidenceJsonBio, String confidenceJsonPubchem, String covarianceTreeCsv) throws SQLException {
        transaction(() -> {
            update("INSERT INTO statistics (prefix, predictors, fingerid_version, model_version, confidence_bio, confidence_pubchem, covariance_tree, submitted) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                    prefix, predictorBits, fingeridVersion, modelVersion, confidenceJsonBio, confidenceJsonPubchem, covarianceTreeCsv, now());
            try (PreparedStatement st = connection.prepareStatement("INSERT INTO statistics_features (prefix, predictors, fingerid_version, model_version, real_index, tp, fp, tn, fn) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                for (MolecularFeatureStats s : stats) {
                    bind(st, prefix, predictorBits, fingeridVersion, modelVersion, s.getRealIndex(), s.getTp(), s.getFp(), s.getTn(), s.getFn());
                    st.addBatch();
                }
                st.executeBatch();
            }
            return null;
        });
    }

    /**
     * Adds the finished jobs (DONE or CRASHED) not counted yet to the usage statistics per day and
     * per user and location (the instance's or job's uid, else its IP; located by
     * stats.Localizer), marks them counted and cleans the job tables of jobs counted and finished
     * more than 30 days ago.
     */
    public synchronized void updateUsageStats() throws SQLException {
        transaction(() -> {
            final Map<Date, Map<UserStats, UserStats>> days = new HashMap<>();
            for (JobType type : JobType.values()) {
                final String table = type.name();
                final String select = type == JobType.SIRIUS_FINGERID_JOB
                        ? "SELECT j.uid, j.ip, j.state, j.finished, j.job_id FROM SIRIUS_FINGERID_JOB j"
                        : "SELECT i.uid, i.ip, j.state, j.finished, j.instance_id" + (type == JobType.FINGERPRINT_JOB ? ", j.candidate_id" : "") + " FROM " + table + " j JOIN instances i ON i.id = j.instance_id";
                final String key = type == JobType.SIRIUS_FINGERID_JOB ? "job_id = ?" : type == JobType.FINGERPRINT_JOB ? "instance_id = ? AND candidate_id = ?" : "instance_id = ?";
                final List<Object[]> keys = new ArrayList<>();
                final List<UserStats> users = list(select + " WHERE NOT j.counted AND j.state IN (?, ?) FOR UPDATE", rs -> {
                    final Object[] k = new Object[rs.getMetaData().getColumnCount() - 4];
                    for (int i = 0; i < k.length; ++i) k[i] = rs.getObject(5 + i);
                    keys.add(k);
                    final String uid = rs.getString(1) != null ? rs.getString(1) : rs.getString(2) != null ? rs.getString(2) : "unknown";
                    final Timestamp finished = rs.getTimestamp(4);
                    return new UserStats(uid, rs.getString(2), type, rs.getInt(3) == JobState.CRASHED.id, finished == null ? new Date() : finished);
                }, JobState.DONE.id, JobState.CRASHED.id);
                for (UserStats u : users) {
                    if (!u.isValid()) continue;
                    final Map<UserStats, UserStats> day = days.computeIfAbsent(u.stats.day(), d -> new HashMap<>());
                    final UserStats known = day.putIfAbsent(u, u);
                    if (known != null) known.merge(u);
                }
                for (Object[] k : keys) update("UPDATE " + table + " SET counted = TRUE WHERE NOT counted AND " + key, k);
                update("DELETE FROM " + table + " WHERE counted AND finished < ?", new Timestamp(System.currentTimeMillis() - JOB_RETENTION_MILLISECONDS));
            }
            for (Map.Entry<Date, Map<UserStats, UserStats>> day : days.entrySet()) {
                final java.sql.Date date = new java.sql.Date(day.getKey().getTime());
                final UsageStats all = new UsageStats(day.getValue().keySet(), day.getKey());
                update("INSERT INTO usage_stats (day, sirius, fingerid, batch, errors) VALUES (?, ?, ?, ?, ?) ON DUPLICATE KEY UPDATE sirius = sirius + VALUES(sirius), fingerid = fingerid + VALUES(fingerid), batch = batch + VALUES(batch), errors = errors + VALUES(errors)",
                        date, all.numberOfSiriusJobs, all.numberOfFingerIdJobs, all.numberOfBatchJobs, all.numberOfErrors);
                for (UserStats u : day.getValue().keySet()) {
                    update("INSERT INTO user_stats (day, uid, continent, country, city, sirius, fingerid, batch, errors) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?) ON DUPLICATE KEY UPDATE sirius = sirius + VALUES(sirius), fingerid = fingerid + VALUES(fingerid), batch = batch + VALUES(batch), errors = errors + VALUES(errors)",
                            date, u.uid, u.continent, u.country, u.city, u.stats.numberOfSiriusJobs, u.stats.numberOfFingerIdJobs, u.stats.numberOfBatchJobs, u.stats.numberOfErrors);
                }
            }
            return null;
        });
    }

    // news

    /**
     * the news shown today to the given version of the desktop program (null: to any version),
     * ordered by begin
     */
    public synchronized List<News> getNews(String guiVersion) throws SQLException {
        record Row(News news, String minVersion, String maxVersion) {
        }
        final List<News> news = new ArrayList<>();
        for (Row row : list("SELECT id, begin, end, message, min_gui_version, max_gui_version FROM news WHERE begin <= CURRENT_DATE AND end >= CURRENT_DATE ORDER BY begin, id",
                rs -> new Row(new News(rs.getInt(1), rs.getDate(2), rs.getDate(3), rs.getString(4)), rs.getString(5), rs.getString(6)))) {
            if (guiVersion == null || ((row.minVersion == null || compareVersions(row.minVersion, guiVersion) <= 0)
                    && (row.maxVersion == null || compareVersions(guiVersion, row.maxVersion) <= 0)))
                news.add(row.news);
        }
        return news;
    }

    /**
     * compares versions part by part (split at '.' and '-'), numeric parts as numbers; missing
     * parts count as 0, so 3.5 equals 3.5.0 and is below 3.10
     */
    private static int compareVersions(String a, String b) {
        final String[] x = a.split("[.-]"), y = b.split("[.-]");
        for (int i = 0; i < Math.max(x.length, y.length); ++i) {
            final String p = i < x.length ? x[i] : "0", q = i < y.length ? y[i] : "0";
            final int c = p.matches("\\d+") && q.matches("\\d+") ? Long.compare(Long.parseLong(p), Long.parseLong(q)) : p.compareTo(q);
            if (c != 0) return c;
        }
        return 0;
    }

    // helpers

    private interface RowReader<T> {
        T read(ResultSet rs) throws SQLException;
    }

    private interface SqlFunction<T, R> {
        R apply(T t) throws SQLException;
    }

    private interface SqlSupplier<R> {
        R get() throws SQLException;
    }

    private static Timestamp now() {
        return new Timestamp(System.currentTimeMillis());
    }

    private static String hostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }

    private static void bind(PreparedStatement st, Object... parameters) throws SQLException {
        for (int i = 0; i < parameters.length; ++i) {
            if (parameters[i] == null) st.setNull(i + 1, Types.VARCHAR);
            else st.setObject(i + 1, parameters[i]);
        }
    }

    private int update(String sql, Object... parameters) throws SQLException {
        connect();
        try (PreparedStatement st = connection.prepareStatement(sql)) {
            bind(st, parameters);
            return st.executeUpdate();
        }
    }

    private <T> List<T> list(String sql, RowReader<T> reader, Object... parameters) throws SQLException {
        connect();
        try (PreparedStatement st = connection.prepareStatement(sql)) {
            bind(st, parameters);
            final List<T> rows = new ArrayList<>();
            try (ResultSet rs = st.executeQuery()) {
                while (rs.next()) rows.add(reader.read(rs));
            }
            return rows;
        }
    }

    /**
     * the first row read, null if there is none
     */
    private <T> T queryOne(String sql, RowReader<T> reader, Object... parameters) throws SQLException {
        final List<T> rows = list(sql, reader, parameters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /**
     * the rows as a disconnected, scrollable result set
     */
    private CachedRowSet rows(String sql, Object... parameters) throws SQLException {
        connect();
        try (PreparedStatement st = connection.prepareStatement(sql)) {
            bind(st, parameters);
            try (ResultSet rs = st.executeQuery()) {
                final CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
                rows.populate(rs);
                return rows;
            }
        }
    }

    private <R> R transaction(SqlSupplier<R> body) throws SQLException {
        connect();
        connection.setAutoCommit(false);
        try {
            final R result = body.get();
            connection.commit();
            return result;
        } catch (SQLException | RuntimeException e) {
            connection.rollback();
            throw e;
        } finally {
            connection.setAutoCommit(true);
        }
    }

    /**
     * Reads candidate jobs (one row each) and claims the first: the claim moves it from SUBMITTED
     * to FETCHED only if it is still SUBMITTED, so of several workers fetching at the same time
     * exactly one gets the job; the others try the next one.
     */
    private <J extends Job> J fetch(String select, RowReader<J> reader, SqlFunction<J, Integer> claim, Object... parameters) throws SQLException {
        for (J job = queryOne(select, reader, parameters); job != null; job = queryOne(select, reader, parameters)) {
            if (claim.apply(job) == 1) {
                job.setState(JobState.FETCHED);
                return job;
            }
        }
        return null;
    }

    private int claim(String table, String key, Object... keyValues) throws SQLException {
        final Object[] parameters = new Object[keyValues.length + 2];
        parameters[0] = JobState.FETCHED.id;
        System.arraycopy(keyValues, 0, parameters, 1, keyValues.length);
        parameters[parameters.length - 1] = JobState.SUBMITTED.id;
        return update("UPDATE " + table + " SET state = ? WHERE " + key + " AND state = ?", parameters);
    }

    /**
     * reads prefix (column 2) and submission time (column 3) of a SUBMITTED job row
     */
    private static void read(Job job, ResultSet rs) throws SQLException {
        job.setPrefix(rs.getString(2));
        job.setTimestamp(rs.getTimestamp(3).getTime());
        job.setState(JobState.SUBMITTED);
    }

    private void finish(String table, String key, JobState state, String errorMessage, Object... keyValues) throws SQLException {
        final Object[] parameters = new Object[keyValues.length + 3];
        parameters[0] = state.id;
        parameters[1] = errorMessage;
        parameters[2] = now();
        System.arraycopy(keyValues, 0, parameters, 3, keyValues.length);
        update("UPDATE " + table + " SET state = ?, error_message = ?, finished = ? WHERE " + key, parameters);
    }
}
