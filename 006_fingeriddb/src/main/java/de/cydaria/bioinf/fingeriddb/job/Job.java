/*
 * Holds the state that every job kind shares: a lifecycle state, a timestamp, an error message and
 * a prefix. All four are plain fields with getters and setters that perform no checks.
 */
package de.cydaria.bioinf.fingeriddb.job;

public abstract class Job {
    protected JobState state;
    /**
     * Stored as a raw long; nothing in the shown code fixes its unit or reference point.
     */
    protected long timestamp;
    protected String errorMessage;
    protected String prefix;

    public JobState getState() {
        return state;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public String getPrefix() {
        return prefix;
    }

    public void setState(JobState state) {
        this.state = state;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }
}
