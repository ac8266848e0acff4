package de.cydaria.bioinf.fingeriddb.job;

/**
 * A fingerprint prediction for a tree (JSON) and its spectrum (.ms text) sent by the desktop
 * program. It names the predictors it needs as bits of {@link PredictorType}.
 */
public class SiriusPredictionJob extends Job {
    protected long jobId;
    protected long predictors;
    protected String jsonTree;
    protected String ms;

    public long getJobId() {
        return jobId;
    }

    public void setJobId(long jobId) {
        this.jobId = jobId;
    }

    public long getPredictors() {
        return predictors;
    }

    public void setPredictors(long predictors) {
        this.predictors = predictors;
    }

    public boolean containsPredictor(PredictorType type) {
        return type.isBitSet(predictors);
    }

    public String getJsonTree() {
        return jsonTree;
    }

    public void setJsonTree(String jsonTree) {
        this.jsonTree = jsonTree;
    }

    public String getMs() {
        return ms;
    }

    public void setMs(String ms) {
        this.ms = ms;
    }

    /**
     * The table name is the enum constant's name, as for the other job kinds.
     */
    public static String getTableName() {
        return getJobType().name();
    }

    public static JobType getJobType() {
        return JobType.SIRIUS_FINGERID_JOB;
    }
}
