/*
 * Submits backup workers to a Sun Grid Engine cluster with qsub, but only while the user's job
 * count, found by counting qstat output lines, stays below the maximum for the worker type. The
 * queue, maximum, thread count and install path are all read from the properties per worker type.
 * The submitted job runs bin/sgeWorker.sh, which is passed the worker command with --backup.
 */
package de.cydaria.bioinf.fingerworker.executor;

import de.cydaria.bioinf.fingerworker.Worker;
import de.cydaria.bioinf.fingerworker.WorkerProperties;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

public class SGEExecutor extends AbstractWorkerExecutor {

    @Override
    public void execute(String prefix, Worker.WorkerType type) {
        try {
            // Passes a key with the type name appended, the general key and a default queue name.
            final String q = this.workerProperties.getStringProperty(WorkerProperties.Q_BACKUP_WORKERS + "." + type.name(), WorkerProperties.Q_BACKUP_WORKERS, "FingerID.q");
            final int maxWorker = this.workerProperties.getIntProperty(WorkerProperties.MAX_BACKUP_WORKERS, type);
            final int threads = this.workerProperties.getIntProperty(WorkerProperties.THREADS_BACKUP_WORKERS, type);

            // Counts every queued job of this user (who submits them), whatever its type. Empty
            // qstat output gives -2, which still passes this check.
            if (numberOfFingerIdWorkerInQueue() < maxWorker) {
                final Path localFingerIDHome = this.workerProperties.getFingerWorkerHome();
                // The cluster install path is the configured backup path plus the last element of
                // the local home, e.g. local /opt/fw/fw-a with base /vol/fingerid/fingerworker
                // gives /vol/fingerid/fingerworker/fw-a.
                final Path fingerIDHome = Paths.get(this.workerProperties.getStringProperty(WorkerProperties.PATH_BACKUP_WORKERS + "." + type.name(), WorkerProperties.PATH_BACKUP_WORKERS, "/vol/fingerid/fingerworker")).resolve(localFingerIDHome.getFileName());
                final Path bin = fingerIDHome.resolve("bin");
                // Job stdout and stderr go to a log directory next to the install folder, not
                // inside it.
                final Path log = fingerIDHome.getParent().resolve("log");

                // The -pe threads slot count matches the --threads value given to the worker.
                final String[] command = new String[]{
                        "qsub", "-pe", "threads", Integer.toString(threads),
                        "-q", q,
                        "-o", log.toAbsolutePath().toString(),
                        "-e", log.toAbsolutePath().toString(),
                        bin.resolve("sgeWorker.sh").toAbsolutePath().toString(),
                        bin.resolve("worker").toAbsolutePath().toString(), "-t", "START", "--backup", "--prefix", prefix, "--threads", Integer.toString(threads), "-w",type.toString()
                };
                LOGGER.info("Running: " + Arrays.toString(command));
                exec(command);
            }
        } catch (IOException e) {
            LOGGER.error("Could not execute SGE Backup worker process", e);
        }
    }


    /**
     * Returns the number of qstat output lines minus two, e.g. 5 lines give 3 jobs; stderr is
     * never read.
     */
    private int numberOfFingerIdWorkerInQueue() throws IOException {
        final ProcessBuilder builder = new ProcessBuilder(Arrays.asList("qstat", "-u", System.getProperty("user.name")));
        builder.redirectErrorStream(false);
        final Process p = builder.start();

        int counter = 0;
        try (final BufferedReader br = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
            while (br.readLine() != null) {
                counter++;
            }
        } finally {
            // Closes the unused streams so that no pipes to the finished process stay open.
            p.getErrorStream().close();
            p.getOutputStream().close();
        }
        try {
            // Waits for qstat to exit after its output is drained; on interrupt it restores the
            // flag and still returns the count.
            p.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // qstat prints two header lines before the jobs
        return counter-2;
    }
}
