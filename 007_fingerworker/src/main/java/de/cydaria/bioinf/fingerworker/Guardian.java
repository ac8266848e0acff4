/*
 * A long-running supervisor worker that registers itself in the FingerID database, starts a
 * heartbeat and, until it is flagged for shutdown, loops about every ten seconds. Each pass flags
 * as shut down the workers not heard from in five minutes, removes shut-down entries older than a
 * day, and lets each WorkerManager check its local and backup workers. Usage statistics are
 * refreshed at most once a day, checked on the first pass and every 120th one after. When the loop
 * ends, the workers of each managed prefix are flagged for shutdown, it waits 15 seconds, and then
 * it runs the base shutdown.
 */
package de.cydaria.bioinf.fingerworker;

import de.cydaria.bioinf.fingerid.utils.FingerIDProperties;
import de.cydaria.bioinf.fingeriddb.FingerIdDB;
import de.cydaria.bioinf.fingeriddb.stats.Localizer;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.stream.Collectors;

import joptsimple.internal.Strings;

import net.efabrika.util.DBTablePrinter;

public class Guardian extends Worker {

    /**
     * Null until the first successful statistics update, which makes the first check update at
     * once.
     */
    protected Date lastStatisticsUpdate;

    private final boolean doStats;

    //Guardian settings
    boolean watchLocalWorkers;
    //set to disallow duplicates
    private LinkedHashSet<WorkerManager> workerTypes = new LinkedHashSet<>();

    /**
     * Returns false for a manager equal to one already added; the insertion order is the order in
     * which managers are checked in run.
     */
    public boolean addWorkerType(WorkerManager manager) {
        return workerTypes.add(manager);
    }

    public boolean removeWorkerType(WorkerManager manager) {
        return workerTypes.remove(manager);
    }

    public Guardian() throws SQLException {
        this(true, true);
    }

    public Guardian(boolean watchLocalWorkers, boolean doStats) throws SQLException {
        super(new FingerIdDB());
        this.watchLocalWorkers = watchLocalWorkers;
        this.doStats = doStats;
    }

    /**
     * Managers with prefixes B, A and B give "Guardian: A;B", because prefixes are deduplicated
     * and sorted; this string is the name registered in the database.
     */
    public String getPrefix() {
        return "Guardian: " + Strings.join(workerTypes.stream().map(manager -> manager.prefix).
                distinct().sorted().collect(Collectors.toList()), ";");
    }

    @Override
    public void run() {
        Heartbeat heartbeat = null;
        try {
            LOGGER.info("Starting Guardian...");
            this.id = registerToDB(getPrefix(), false);
            LOGGER.info("Guardian registered with ID: " + id);

            heartbeat = new Worker.Heartbeat();
            heartbeat.start();
            int ticks = 0;
            fingerIdDB().setRunning(id);
            LOGGER.info("...Guardian successfully started!");
            // Checked once before the loop; if the flag is already set, the loop is skipped and
            // the finally block still shuts down.
            boolean isShutdown = isShutdown();
            while (!isShutdown) {
                try {

                    // If this first update throws SQLException, ticks stays 0 and the update is
                    // tried again on the next pass.
                    if (ticks == 0) {
                        updateStatistics(fingerIdDB());
                    }

                    //look for unreachable workers (within 5 min) and shutdown
                    long time = System.currentTimeMillis();
                    ResultSet r = fingerIdDB().shutdownUnreachableWorkers(time - NUMBER_OF_MILLISECONDS_FIVE_MINUTES);
                    // isBeforeFirst is true only when the result has rows, so nothing is printed
                    // when no worker was affected.
                    if (r != null && r.isBeforeFirst()) {
                        LOGGER.info("Shutting down unreachable workers");
                        DBTablePrinter.printResultSet(r);
                    }


                    //remove shut downed workers after 1 day
                    r = fingerIdDB().removeShutdownedWorkersByTime(time - NUMBER_OF_MILLISECONDS_A_DAY);
                    if (r != null && r.isBeforeFirst()) {
                        LOGGER.info("Removing shut downed worker by timeout");
                        DBTablePrinter.printResultSet(r);
                    }
                    for (WorkerManager workerManager : workerTypes) {
                        if (watchLocalWorkers) {
                            workerManager.checkLocalWorkers(fingerIdDB());
                        }
                        workerManager.checkBackupWorkers(fingerIdDB());
                    }
                    // With this ten-second sleep, the ticks % 120 check tries the statistics about
                    // every 20 minutes plus processing time; updateStatistics itself acts only
                    // once a day has passed.
                    Thread.sleep(NUMBER_OF_MILLISECONDS_TEN_SECONDS);
                    ticks++;

                    if (ticks % 120 == 0) {
                        updateStatistics(fingerIdDB());
                    }
                    isShutdown = isShutdown();
                } catch (SQLException e) {
                    LOGGER.warn("DB Connection problem! Waiting 20s for reconnect");
                    waitForDBReconnection();
                } catch (Throwable e) {
                    LOGGER.error("Something went wrong!", e);
                    // If interrupted here, the InterruptedException escapes to the outer catch and
                    // the finally block still stops the heartbeat and shuts down.
                    Thread.sleep(1000);
                    isShutdown = isShutdown();
                }
            }
            LOGGER.info("Shutdown " + getWorkerType().name() + "whith ID " + id);
        } catch (Throwable e) {
            LOGGER.error("Something went wrong!", e);
        } finally {
            // Runs even when registration failed, so the heartbeat may still be null at this
            // point.
            stopHeartbeat(heartbeat);
            shutdown();
        }
    }

    private void updateStatistics(FingerIdDB db) throws SQLException {
        // With statistics disabled, this returns before touching the database, so the calls in run
        // cost nothing.
        if (!doStats) {
            return;
        }
        //update statistics each day.
        Date now = new Date();
        // The timestamp is set only on success, so a failed update is retried at the next trigger.
        if (lastStatisticsUpdate == null || now.getTime() - lastStatisticsUpdate.getTime() > NUMBER_OF_MILLISECONDS_A_DAY) {
            LOGGER.info("Update stats at " + now.toString());
            //can throw SQLException
            try {
                Localizer.updateDBFile();
                db.updateUsageStats();
                lastStatisticsUpdate = now;
            } catch (SQLException e) {
                LOGGER.error("Error during static update. try again later", e);
                // Rethrown so run's SQLException branch waits for the database to reconnect.
                throw e;
            }
        }
    }

    @Override
    public WorkerType getWorkerType() {
        return WorkerType.GUARDIAN;
    }

    @Override
    protected void shutdown() {
        LOGGER.info("Shutting down Guardian and all corresponding workers");
        //stop all workers that were started by this guardian.
        for (WorkerManager manager : workerTypes) {
            try {
                // Flags workers by prefix and the current FingerID version; a failure is logged
                // and the next prefix is still tried.
                fingerIdDB().shutdownWorkers(manager.prefix, FingerIDProperties.fingeridVersion());
            } catch (SQLException e) {
                LOGGER.warn("Guardian could not stop workers with prefix: " + manager.prefix);
            }
        }
        // The 15-second pause gives the flagged workers time to stop before the base shutdown; an
        // interruption only ends the wait early.
        try {
            //let all workers close
            Thread.sleep(15_000);
        } catch (InterruptedException e) {
            //dont care
        }

        super.shutdown();
    }

}
