/*
 * The lifecycle states of a job, each carrying a numeric id.
 */
package de.cydaria.bioinf.fingeriddb.job;

public enum JobState {
    INITIAL(0), SUBMITTED(1), FETCHED(2), DONE(3), CRASHED(4);

    public final int id;

    /**
     * Looks the state up by ordinal, which matches because each id equals its position, so 2 gives
     * FETCHED.
     */
    public static JobState withId(int id) {
        return values()[id];
    }

    JobState(int id) {
        this.id = id;
    }

}
