/*
 * A tree job for one instance that counts its candidates and how many of them have been processed.
 * Its static methods map the class to TREE_JOB, whose constant name is also its table name.
 */
package de.cydaria.bioinf.fingeriddb.job;

public class TreeJob extends Job {
    protected long instanceId;
    /**
     * The two counts are set independently; no setter relates one to the other.
     */
    protected int numberOfCandidates, numberOfProcessedCandidates;

    public long getInstanceId() {
        return instanceId;
    }

    public int getNumberOfCandidates() {
        return numberOfCandidates;
    }

    public int getNumberOfProcessedCandidates() {
        return numberOfProcessedCandidates;
    }

    public void setInstanceId(long instanceId) {
        this.instanceId = instanceId;
    }

    public void setNumberOfCandidates(int numberOfCandidates) {
        this.numberOfCandidates = numberOfCandidates;
    }

    public void setNumberOfProcessedCandidates(int numberOfProcessedCandidates) {
        this.numberOfProcessedCandidates = numberOfProcessedCandidates;
    }

    public static String getTableName() {
        return getJobType().name();
    }

    public static JobType getJobType() {
        return JobType.TREE_JOB;
    }
}
