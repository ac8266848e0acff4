/*
 * Keeps the workers of one type and prefix in step with the database. checkLocalWorkers starts
 * local workers through LocalExecutor until the registered count reaches a configured target.
 * checkBackupWorkers starts backup workers when the active job count reaches a threshold. Backup
 * workers go through one executor that the constructor builds once from the class named under
 * BACKUP_WORKERS_EXECUTOR. Equality and the cached hash both use prefix, type and properties.
 */
package de.cydaria.bioinf.fingerworker;

import de.cydaria.bioinf.fingerid.utils.FingerIDProperties;
import de.cydaria.bioinf.fingeriddb.FingerIdDB;
import de.cydaria.bioinf.fingerworker.executor.AbstractWorkerExecutor;
import de.cydaria.bioinf.fingerworker.executor.LocalExecutor;
import de.cydaria.bioinf.fingerworker.executor.SGEExecutor;
import de.cydaria.bioinf.fingerworker.executor.WorkerExecutor;

import java.sql.SQLException;

import org.slf4j.LoggerFactory;

public class WorkerManager {


    final String prefix;
    final Worker.WorkerType type;
    final WorkerProperties workerProperties;

    private final WorkerExecutor executor;

    public WorkerManager(String prefix, Worker.WorkerType type, WorkerProperties properties) {
        this.prefix  = prefix;
        this.type = type;
        this.workerProperties =  properties;
        this.executor = getBackupExecutorInstance();
    }

    /**
     * Loads the named class with the system class loader and instantiates it by its no-argument
     * constructor. If the name is missing, can't be loaded, isn't an AbstractWorkerExecutor
     * subclass or can't be instantiated, it logs a warning and uses an SGEExecutor.
     */
    private <T extends AbstractWorkerExecutor> T getBackupExecutorInstance(){
        T executor;
        String ref = workerProperties.getProperty(WorkerProperties.BACKUP_WORKERS_EXECUTOR);
        try {
            Class<T> cls = (Class<T>) ClassLoader.getSystemClassLoader().loadClass(ref).asSubclass(AbstractWorkerExecutor.class);
            executor = cls.newInstance();
        }catch (ClassNotFoundException|IllegalAccessException|InstantiationException|NullPointerException|ClassCastException e){
            LoggerFactory.getLogger(getClass()).warn("Illegal executor Class. Falling back to " + SGEExecutor.class.getSimpleName() + ".", e);
            executor = (T)new SGEExecutor();
        }
        // Reached on both paths, so the fallback executor also sees the configuration.
        executor.setWorkerProperties(workerProperties);
        return executor;
    }

    public void checkLocalWorkers(FingerIdDB fingerIdDB) throws SQLException {
        int activeLocalWorkers = fingerIdDB.countNumberOfRegisteredWorkersOnHost(prefix, FingerIDProperties.fingeridVersion(), type.name());
        int numberOfLocals = workerProperties.getIntProperty(WorkerProperties.NUMBER_LOCAL_WORKERS, type);

        // Example: a target of 3 with 1 registered gives toAdd 2 and two starts. If more workers
        // are registered than the target, toAdd is negative and nothing is started or stopped.
        int toAdd = numberOfLocals - activeLocalWorkers;
        while (toAdd-->0){
            LocalExecutor.INSTANCE.execute(prefix, type);
        }
    }

    public void checkBackupWorkers(FingerIdDB fingerIdDB) throws SQLException {

        int jobs = fingerIdDB.countNumberOfActiveJobs(prefix, type.jobTables());
        int THRESHOLD_FOR_ACTIVATING_CLUSTER_WORKERS =  workerProperties.getIntProperty(WorkerProperties.THRESHOLD_TO_SPAWN_BACKUP_WORKERS, type);
        int DECREASE = workerProperties.getIntProperty(WorkerProperties.DECREASE_PER_BACKUP_WORKER, type);

        // Below the threshold no backup worker is considered at all.
        if (jobs >= THRESHOLD_FOR_ACTIVATING_CLUSTER_WORKERS) {
            int maxWorkers = workerProperties.getIntProperty(WorkerProperties.MAX_BACKUP_WORKERS, type);

            int activeBackups = fingerIdDB.countNumberOfActiveBackupWorkers(prefix, FingerIDProperties.fingeridVersion(), type.name());
            int nf = jobs;
            // Example with threshold 10, decrease 5, 23 jobs, max 4 and 1 active: maxCount is 3,
            // and starts happen at nf 23, 18 and 13. The loop then ends with nf 8 and maxCount 0.
            // With a larger maxCount it would still stop after three starts, because 8 is below
            // the threshold.
            int maxCount = maxWorkers - activeBackups;

            // each started backup worker is assumed to take DECREASE jobs off the queue
            while (maxCount  > 0 && nf >= THRESHOLD_FOR_ACTIVATING_CLUSTER_WORKERS){
                if(nf >= THRESHOLD_FOR_ACTIVATING_CLUSTER_WORKERS){
                    executor.execute(prefix, type);
                    nf -= DECREASE;
                }
                maxCount--;
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        WorkerManager that = (WorkerManager) o;

        if (!prefix.equals(that.prefix)) return false;
        if (type != that.type) return false;
        return workerProperties.equals(that.workerProperties);

    }


    /**
     * Integer.MIN_VALUE marks "not yet computed". A hash that really equals it is recomputed on
     * every call, which gives the same result.
     */
    private int hashCache = Integer.MIN_VALUE;
    @Override
    public int hashCode() {
        if (hashCache == Integer.MIN_VALUE){
            int result = prefix.hashCode();
            result = 31 * result + type.hashCode();
            result = 31 * result + workerProperties.hashCode();
            hashCache = result;
        }
        return hashCache;
    }
}
