package de.cydaria.bioinf.jjobs;

/**
 * A unit of work run by a {@link JobManager}; its result is taken with {@link #takeResult()}.
 */
public interface JJob<R> {

    enum JobType {
        /**
         * computing job, run on the manager's CPU threads
         */
        CPU,
        /**
         * job waiting for input or output, run on the IO threads
         */
        IO,
        /**
         * job that submits other jobs and waits for them; runs on its own threads so it never
         * blocks the CPU threads its sub-jobs need
         */
        SCHEDULER
    }

    enum JobState {
        WAITING, QUEUED, RUNNING, CANCELED, FAILED, DONE;

        public boolean isFinished() {
            return this == CANCELED || this == FAILED || this == DONE;
        }
    }

    JobType getType();

    JobState getState();

    /**
     * waits until the job is finished and returns its result; a failure of the job is rethrown
     * (a checked exception wrapped in a RuntimeException)
     */
    R takeResult();

    /**
     * the result, or null while the job is not finished or if it failed
     */
    R result();

    /**
     * cancels the job if it has not started yet; a running job is interrupted
     */
    void cancel();

    boolean isFinished();
}
