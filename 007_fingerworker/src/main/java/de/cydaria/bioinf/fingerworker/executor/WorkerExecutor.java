package de.cydaria.bioinf.fingerworker.executor;

import de.cydaria.bioinf.fingerworker.Worker;
import de.cydaria.bioinf.fingerworker.WorkerProperties;

/**
 * Starts worker processes of a given type
 */
public interface WorkerExecutor {

    void execute(String prefix, Worker.WorkerType type);

    /**
     * Call this before execute, because implementations read these properties there.
     */
    void setWorkerProperties(WorkerProperties props);
}
