/*
 * Adds job-queue polling to Worker: run registers the worker, opens the chemical database, starts
 * a heartbeat thread and calls the subclass's listen in a loop until the job database reports
 * shutdown. Database errors inside the loop trigger waitForDBReconnection, which repairs the
 * chemical database before the job database. While a repair runs, chemDb() and fingerIdDB() block
 * their callers. However the loop ends, the finally block stops the heartbeat, unregisters and
 * closes both connections.
 */
package de.cydaria.bioinf.fingerworker;

import de.cydaria.bioinf.chemdb.ChemicalDatabase;
import de.cydaria.bioinf.chemdb.DatabaseException;
import de.cydaria.bioinf.fingeriddb.FingerIdDB;

import java.io.IOException;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.LoggerFactory;

public abstract class WebWorker extends Worker {

    protected final String prefix;
    private ChemicalDatabase chemDb = null;
    private final AtomicBoolean reconnectingChemDB = new AtomicBoolean(false);

    /**
     * Polls every 5 s while a reconnect is in progress and ignores interrupts; returns null until
     * startUpWorker or a reconnect has created the instance.
     */
    protected ChemicalDatabase chemDb() {
        while (reconnectingChemDB.get()) {
            try {
                Thread.sleep(5000L);
            } catch (InterruptedException e) {
                //just continue
            }
        }
        return chemDb;
    }

    /**
     * A backup worker stops itself after repeated idle polls.
     */
    protected boolean isBackup;

    public WebWorker(String prefix) throws SQLException {
        super(new FingerIdDB());
        this.prefix = prefix;

    }

    public boolean isBackup() {
        return isBackup;
    }

    public void setBackup(boolean backup) {
        isBackup = backup;
    }

    public void run(Runnable runnable) {
        run(runnable, false);
    }

    /**
     * Runs the task on the calling thread, then unregisters unless shared; both database
     * connections are closed either way.
     */
    public void run(Runnable runnable, boolean shared) {
        runnable.run();
        if (!shared) {
            shutdown();
        }
        fingerIdDB().close();
        try {
            if (chemDb() != null) chemDb().close();
        } catch (IOException e) {
            LOGGER.error("Error whie closing Chem DB connection!", e);
        }
    }

    /**
     * The first call creates the chemical database; later calls refresh the existing one.
     */
    protected void startUpWorker() throws DatabaseException, IOException, SQLException, InterruptedException {
        if (chemDb == null)
            chemDb = new ChemicalDatabase();
        else
            chemDb().refresh();
        LOGGER.info("Start listening at '" + prefix + "'");
    }

    public  void run() {
        LOGGER.info("Starting Worker...");
        Heartbeat heartbeat = null;
        try {
            id = registerToDB(prefix, isBackup);
            LOGGER.info("...Worker registered to DB with ID " + id);
            startUpWorker();
            // start heartbeat
            heartbeat = new Heartbeat();
            heartbeat.start();

            // Counts idle polls over the whole run and is never reset after work, so a backup
            // worker leaves at every 300th empty poll, about 300 s of idle sleep in total.
            int iddleCounter = 0;
            fingerIdDB().setRunning(id);
            LOGGER.info("...Worker Successfully Started!");
            boolean isShutdown = isShutdown();
            while (!isShutdown) {
                try {
                    final boolean listen = listen();
                    if (!listen) {
                        // wait one second
                        Thread.sleep(1000);
                        ++iddleCounter;
                        if (iddleCounter % 300 == 0 && isBackup) {
                            // an idle backup worker stops itself
                            break;
                        }

                    }
                    isShutdown = isShutdown();
                } catch (SQLException | DatabaseException e) {
                    LOGGER.warn("Could not connect to DB try reconnect in 20s...", e);
                    waitForDBReconnection();
                } catch ( Throwable e) {
                    LoggerFactory.getLogger(getClass()).error("Unknown Error", e);
                    Thread.sleep(1000);
                    isShutdown = isShutdown();
                }
            }
            LOGGER.info("Shutdown webworker");
        } catch (SQLException e1) {
            LOGGER.warn("Could not connect to DB try reconnect...", e1);
            waitForDBReconnection();
        } catch (InterruptedException e1) {
            LOGGER.error("Unexpected Interruption", e1);
        } catch (Exception e1) {
            LOGGER.error("Unexpected Error", e1);
        } finally {
            stopHeartbeat(heartbeat);
            shutdown();
            fingerIdDB().close();
            try {
                if (chemDb() != null) chemDb().close();
            } catch (IOException e2) {
                LOGGER.error("Could not close csi_fingerid DB connection", e2);
            }
        }
    }

    @Override
    protected void waitForDBReconnection() {
        reconnectChemDB();
        super.waitForDBReconnection();
    }

    /**
     * Retries every 20 s until a refresh or a new instance succeeds; the flag is cleared only on
     * success, so chemDb() callers keep waiting in the meantime.
     */
    protected void reconnectChemDB() {
        if (reconnectingChemDB.get()) {
            return;
        }

        reconnectingChemDB.set(true);

        while (reconnectingChemDB.get()) {
            try {
                try {
                    // Uses the field directly, because chemDb() would block on the flag set above.
                    // If refresh fails, the instance is replaced. If creating it fails, the
                    // attempt is retried after a sleep until it succeeds. Without an instance yet
                    // (start-up not reached) a new one is made.
                    if (chemDb == null) chemDb = new ChemicalDatabase();
                    else chemDb.refresh();
                } catch (DatabaseException e) {
                    LOGGER.warn("Could not reconnect ChemDB. Try reinstantiation");
                    try {
                        if (chemDb != null) chemDb.close();
                    } catch (IOException e1) {
                        LOGGER.error("Could not close Chemical DB connection", e1);
                    }
                    chemDb = new ChemicalDatabase();
                }
                reconnectingChemDB.set(false);
            } catch (DatabaseException e) {
                LoggerFactory.getLogger(getClass()).error("Error during ChemDB reconnect, Waiting 20s ...", e);
                try {
                    Thread.sleep(20000);
                } catch (InterruptedException ex) {
                }
            }
        }
    }

    public abstract boolean listen() throws SQLException, DatabaseException;

    public String getPrefix() {
        return prefix;
    }
}
