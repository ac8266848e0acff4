/*
 * A fingerprint job tied to one instance and one candidate within it. Its static methods map the
 * class to FINGERPRINT_JOB, and that constant's name also serves as its table name.
 */
package de.cydaria.bioinf.fingeriddb.job;

public class FingerIdJob extends Job {
    protected long instanceId;
    protected int candidateId;

    public long getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(long instanceId) {
        this.instanceId = instanceId;
    }

    public void setCandidateId(int candidateId) {
        this.candidateId = candidateId;
    }

    public int getCandidateId() {
        return candidateId;
    }

    public static String getTableName() {
        return getJobType().name();
    }

    public static JobType getJobType() {
        return JobType.FINGERPRINT_JOB;
    }
}
