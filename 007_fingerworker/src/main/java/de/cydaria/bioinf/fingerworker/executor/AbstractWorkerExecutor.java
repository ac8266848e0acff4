/*
 * Base for worker executors: keeps the WorkerProperties that subclasses read when building their
 * commands, and starts external commands fire-and-forget with stdout and stderr sent to /dev/null.
 */
package de.cydaria.bioinf.fingerworker.executor;

import de.cydaria.bioinf.fingerworker.WorkerProperties;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractWorkerExecutor implements WorkerExecutor {
    protected static final Logger LOGGER = LoggerFactory.getLogger(WorkerExecutor.class);
    /**
     * Stays null until setWorkerProperties runs; subclasses read it in execute, so it must be set
     * before the first call.
     */
    protected WorkerProperties workerProperties = null;

    /**
     * Starts the command without waiting for it; its output is discarded.
     */
    protected void exec(String[] command) throws IOException {
        final ProcessBuilder b = new ProcessBuilder(Arrays.asList(command));
        final File nil = new File("/dev/null");
        b.redirectOutput(nil);
        b.redirectError(nil);
        // No handle to the process is kept, so its exit status is never checked.
        b.start();
    }

    @Override
    public void setWorkerProperties(WorkerProperties props) {
        this.workerProperties = props;
    }
}
