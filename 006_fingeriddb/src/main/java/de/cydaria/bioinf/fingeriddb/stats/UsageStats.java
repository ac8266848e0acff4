/*
 * Counts jobs per type and errors, stamped with a time in milliseconds. Single events go through
 * increaseJobCount, which maps each JobType to one counter. Totals combine by adding counters with
 * merge, and one constructor sums a whole collection of UserStats this way. Accessors turn the
 * stored time into a Date, a Timestamp, an SQL date, or the local midnight that starts its day.
 */
package de.cydaria.bioinf.fingeriddb.stats;

import de.cydaria.bioinf.fingeriddb.job.JobType;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

public class UsageStats implements Cloneable {
    private long time; //do not expose
    /**
     * Only numberOfErrors has an explicit initialiser, but as int fields all four start at zero.
     */
    public int numberOfSiriusJobs, numberOfFingerIdJobs, numberOfBatchJobs, numberOfErrors=0;

    public UsageStats(Date date) {
        time = date.getTime();
    }

    /**
     * Starts with exactly one event counted.
     */
    public UsageStats(JobType table, boolean error, Date date) {
        time = date.getTime();
        increaseJobCount(table, error);
    }

    public UsageStats(Date date, int numberOfSiriusJobs, int numberOfFingerIdJobs, int numberOfBatchJobs, int numberOfErrors) {
        time = date.getTime();
        this.numberOfSiriusJobs = numberOfSiriusJobs;
        this.numberOfFingerIdJobs = numberOfFingerIdJobs;
        this.numberOfBatchJobs = numberOfBatchJobs;
        this.numberOfErrors = numberOfErrors;
    }

    private UsageStats(UsageStats other) {
        time = other.time;
        numberOfSiriusJobs = other.numberOfSiriusJobs;
        numberOfFingerIdJobs = other.numberOfFingerIdJobs;
        numberOfBatchJobs = other.numberOfBatchJobs;
        numberOfErrors = other.numberOfErrors;
    }

    /**
     * Sums the counters of every entry, while the time comes from date and not from the merged
     * entries.
     */
    public UsageStats(Collection<UserStats> userStats, Date date) {
        this(date);
        for (UserStats userStat : userStats) {
            merge(userStat.stats);
        }

    }

    /**
     * Adds all four counters and leaves time unchanged; a null argument changes nothing.
     */
    public void merge(UsageStats s) {
        if (s == null) return;
        this.numberOfBatchJobs += s.numberOfBatchJobs;
        this.numberOfErrors += s.numberOfErrors;
        this.numberOfFingerIdJobs += s.numberOfFingerIdJobs;
        this.numberOfSiriusJobs += s.numberOfSiriusJobs;
    }

    /**
     * An error is counted even when table is null, so (null, true) raises only numberOfErrors.
     * TREE_JOB counts as a Sirius job and SIRIUS_FINGERID_JOB as a batch job.
     */
    public void increaseJobCount(JobType table, boolean error) {
        if (error)
            ++numberOfErrors;
        if (table == null) return;
        switch (table) {
            case TREE_JOB:
                ++numberOfSiriusJobs;
                break;
            case FINGERPRINT_JOB:
                ++numberOfFingerIdJobs;
                break;
            case SIRIUS_FINGERID_JOB:
                ++numberOfBatchJobs;
                break;
        }

    }

    public Date day() {
        return dateToFullDay(time);
    }

    public Date date() {
        return new Date(time);
    }

    public Timestamp timestamp() {
        return new Timestamp(time);
    }

    public java.sql.Date sqlDate() {
        return new java.sql.Date(time);
    }

    public void setTime(long time) {
        this.time = time;
    }

    public long getTime() {
        return time;
    }

    public static Date dateToFullDay(Date time) {
        return dateToFullDay(time.getTime());
    }

    /**
     * Uses the default time zone. HOUR_OF_DAY is set last, so it decides the hour: 15:42:10.500
     * becomes 00:00:00.000 of the same day.
     */
    public static Date dateToFullDay(long timeInMillis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeInMillis);
        c.set(Calendar.HOUR, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.set(Calendar.HOUR_OF_DAY, 0);
        return c.getTime();
    }

    /**
     * Copies through the private copy constructor rather than Object.clone, so the result shares
     * no counters with this object.
     */
    @Override
    public UsageStats clone() {
        return new UsageStats(this);
    }
}
