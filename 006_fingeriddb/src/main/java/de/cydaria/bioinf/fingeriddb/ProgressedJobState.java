/*
 * Immutable snapshot of a job's state together with a progress count out of a total, all fixed at
 * construction.
 */
package de.cydaria.bioinf.fingeriddb;

import de.cydaria.bioinf.fingeriddb.job.JobState;

public class ProgressedJobState {

    public final JobState state;
    public final int progress, total;

    public ProgressedJobState(JobState state, int progress, int total) {
        this.state = state;
        this.progress = progress;
        this.total = total;
    }
}
