/*
 * Executor for the SSH route; property storage and process launching come from the shared base.
 */
package de.cydaria.bioinf.fingerworker.executor;

import de.cydaria.bioinf.fingerworker.Worker;

public class SSHExecutor extends AbstractWorkerExecutor {
    @Override
    public void execute(String prefix, Worker.WorkerType type) {
        // TODO implement execute
    }
}
