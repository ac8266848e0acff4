/*
 * Base for database-registered workers: it holds the job database handle, the id assigned at
 * registration and a Heartbeat thread that marks the worker alive every ten seconds. Subclasses
 * supply the WorkerType recorded on registration. fingerIdDB() blocks while reconnectFingerIdDB
 * retries refresh, so other threads wait instead of using a connection under repair.
 */
package de.cydaria.bioinf.fingerworker;

import de.cydaria.bioinf.fingerid.utils.FingerIDProperties;
import de.cydaria.bioinf.fingeriddb.FingerIdDB;
import de.cydaria.bioinf.fingeriddb.job.FingerIdJob;
import de.cydaria.bioinf.fingeriddb.job.SiriusPredictionJob;
import de.cydaria.bioinf.fingeriddb.job.TreeJob;

import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Worker implements Runnable  {

    /**
     * Each type lists the job tables its workers serve; GUARDIAN holds a null array, not an empty
     * one.
     */
    public enum WorkerType {
        SIRIUS(TreeJob.getTableName()),
        FINGER_ID(FingerIdJob.getTableName(), SiriusPredictionJob.getTableName()),
        GUARDIAN((String[]) null);

        private final String[] jobTables;
        WorkerType(String... jobTableNames) {
            this.jobTables = jobTableNames;
        }

        public String[] jobTables() {
            return jobTables;
        }
    }

    protected static final Logger LOGGER = LoggerFactory.getLogger(Worker.class);

    protected static final long NUMBER_OF_MILLISECONDS_A_MINUTE = 60 * 1000; // milliseconds
    protected static final long NUMBER_OF_MILLISECONDS_FIVE_MINUTES = 5 * NUMBER_OF_MILLISECONDS_A_MINUTE; // milliseconds
    protected static final long NUMBER_OF_MILLISECONDS_A_DAY = 24 * 60 * NUMBER_OF_MILLISECONDS_A_MINUTE; // milliseconds
    protected static final long NUMBER_OF_MILLISECONDS_A_HALVE_DAY = NUMBER_OF_MILLISECONDS_A_DAY / 2; // milliseconds
    protected  static final long NUMBER_OF_MILLISECONDS_TEN_SECONDS = 10*1000;

    /**
     * Stays -1 until registerToDB assigns the database id; heartbeat updates, shutdown checks and
     * unregistering all use it.
     */
    protected int id = -1;
    private final FingerIdDB fingerIdDB;

    private final AtomicBoolean reconnectingFingerIdDB = new AtomicBoolean(false);


    protected FingerIdDB fingerIdDB() {
        while (reconnectingFingerIdDB.get()) {
            try {
                Thread.sleep(5000L);
            } catch (InterruptedException e) {
                //continue
            }
        }
        return fingerIdDB;
    }

    public Worker(FingerIdDB fingerIdDB) {
        this.fingerIdDB = fingerIdDB;
    }

    abstract WorkerType getWorkerType();

    /**
     * The database decides shutdown per worker id, so every call queries it.
     */
    public boolean isShutdown() throws SQLException {
            return fingerIdDB().isShutdown(id);
    }

    /**
     * Unregistering failures are only logged, so shutdown never throws.
     */
    protected void shutdown() {
        try {
            unregisterFromDB();
        } catch (SQLException e) {
            LOGGER.error("Error when unregistering worker with ID " + id + " from csi_fingerid DB ", e);
        }
    }

    protected int registerToDB(String prefix, boolean isBackup) throws SQLException {
        // Registers with the FingerID version, this type's enum name, a fixed "NONE" value and the
        // backup flag, and returns the new id.
        return fingerIdDB().addWorker(prefix, FingerIDProperties.fingeridVersion(), getWorkerType().name(), "NONE", isBackup);
    }

    protected void unregisterFromDB() throws SQLException {
        fingerIdDB().removeWorker(id);
    }

    protected void waitForDBReconnection() {
        reconnectFingerIdDB();
    }

    /**
     * Returns at once if another reconnect is in progress. Otherwise it loops with 20 s pauses
     * until refresh succeeds, using the field directly because fingerIdDB() would block on the
     * flag just set.
     */
    protected void reconnectFingerIdDB() {
        if (reconnectingFingerIdDB.get()) {
            return;
        }

        reconnectingFingerIdDB.set(true);

        while (reconnectingFingerIdDB.get()) {
            try {
                fingerIdDB.refresh();
                reconnectingFingerIdDB.set(false);
            } catch (SQLException e) {
                LoggerFactory.getLogger(getClass()).error("Error during FingerDB reconnect, Waiting 20s", e);
                try {
                    Thread.sleep(20000);
                } catch (InterruptedException ex) {
                }
            }
        }
    }


    /**
     * stops and joins a started heartbeat (none: null), whatever ended the worker's run
     */
    protected static void stopHeartbeat(Heartbeat heartbeat) {
        if (heartbeat == null) return;
        try {
            heartbeat.stopAndJoinHeartbeat();
        } catch (InterruptedException e) {
            LOGGER.error("Could not stop heartbeat", e);
        }
    }

    /**
     * Thread that writes the alive state every ten seconds; after an SQL failure it waits twenty
     * seconds and tries again, and an interrupt ends it.
     */
    protected class Heartbeat extends Thread {
        /**
         * Set from construction, so stopHeartbeat() also takes effect before run() starts.
         */
        private AtomicBoolean isRunning = new AtomicBoolean(true);

        public void run() {
            try {
                while (isRunning.get()) {
                    try {
                        fingerIdDB().updateWorkerAliveState(id);
                        Thread.sleep(NUMBER_OF_MILLISECONDS_TEN_SECONDS);
                    } catch (SQLException e) {
                        LoggerFactory.getLogger(Heartbeat.class).warn("Could not connect to db for heartbeat -> retry in 20 sec");
                        Thread.sleep(NUMBER_OF_MILLISECONDS_TEN_SECONDS * 2);
                    }
                }
                LoggerFactory.getLogger(Heartbeat.class).info("Heartbeat canceled regularly");
            } catch (InterruptedException e) {
                LoggerFactory.getLogger(Heartbeat.class).error("Interuption of HeartbeatThread", e);
            }
        }


        public void stopHeartbeat() {
            if (isRunning == null) { throw new RuntimeException("Thread has not been started"); }
            isRunning.set(false);
        }

        /**
         * Clears the flag and waits for the thread to end; the loop checks the flag only between
         * sleeps, so this can block for up to 20 s.
         */
        public void stopAndJoinHeartbeat() throws InterruptedException {
            this.stopHeartbeat();
            this.join();
        }
    }
}
