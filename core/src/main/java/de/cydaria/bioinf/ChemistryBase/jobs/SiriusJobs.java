package de.cydaria.bioinf.ChemistryBase.jobs;

import de.cydaria.bioinf.jjobs.JobManager;

/**
 * The job manager shared by all parts of a program.
 */
public class SiriusJobs {

    private static JobManager globalJobManager = null;

    /**
     * replaces the global job manager by one with the given number of CPU threads; the former one
     * finishes its jobs in the background
     */
    public static synchronized void setGlobalJobManager(int cpuThreads) {
        final JobManager old = globalJobManager;
        globalJobManager = new JobManager(cpuThreads);
        if (old != null) {
            final Thread t = new Thread(() -> {
                try {
                    old.shutdown();
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
            });
            t.setDaemon(true);
            t.start();
        }
    }

    /**
     * the global job manager; made with one thread per processor on first use
     */
    public static synchronized JobManager getGlobalJobManager() {
        if (globalJobManager == null || globalJobManager.isShutDown())
            globalJobManager = new JobManager(Runtime.getRuntime().availableProcessors());
        return globalJobManager;
    }
}
