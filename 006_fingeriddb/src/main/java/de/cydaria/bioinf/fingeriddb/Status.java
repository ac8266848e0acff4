/*
 * Job status that writeStatus serializes; submittedFingerprintJobs and fingerprintJobs are
 * parallel arrays matched by index.
 */
package de.cydaria.bioinf.fingeriddb;

import de.cydaria.bioinf.fingeriddb.job.JobState;

public class Status {

    public int[] submittedFingerprintJobs;
    public JobState[] fingerprintJobs;
    public JobState treeJob;
    public int numberOfComputedTrees;

}
