/*
 * Launches a worker on this machine by running bin/worker under the configured fingerworker home,
 * with START, the given prefix, a thread count and the worker type. The one shared INSTANCE is
 * configured through setGlobalWorkerProperties, which must run before execute.
 */
package de.cydaria.bioinf.fingerworker.executor;

import de.cydaria.bioinf.fingerworker.Worker;
import de.cydaria.bioinf.fingerworker.WorkerProperties;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Arrays;

public class LocalExecutor extends AbstractWorkerExecutor {

    public static final LocalExecutor INSTANCE = new LocalExecutor();

    public static void setGlobalWorkerProperties(WorkerProperties props) {
        INSTANCE.setWorkerProperties(props);
    }

    @Override
    public void execute(String prefix, Worker.WorkerType type) {
        try {
            final Path fingerIDHome = this.workerProperties.getFingerWorkerHome();
            final Path bin = fingerIDHome.resolve("bin");

            // The thread count is taken from the command-line arguments held in the properties and
            // depends on the worker type.
            int threads = workerProperties.cmdArgs.getThreads(workerProperties, type);

            final String[] command = new String[]{bin.resolve("worker").toAbsolutePath().toString(), "-t", "START", "--prefix", prefix, "--threads", Integer.toString(threads), "-w",type.toString()};
            LOGGER.info("Running: " + Arrays.toString(command));
            exec(command);
        } catch (IOException e) {
            // A failed start is only logged; the caller gets no exception.
            LOGGER.error("Could not start local worker process", e);
        }
    }
}
