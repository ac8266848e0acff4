/*
 * Usage counters for one user at one place. The key is the concatenation of uid, continent,
 * country and city. equals and hashCode use only that key, so two entries for the same user and
 * place compare equal whatever their counters. Constructors that take an IP look up the place
 * through Localizer. merge adds the counters of an equal entry and keeps the later of the two
 * times.
 */
package de.cydaria.bioinf.fingeriddb.stats;

import com.maxmind.geoip2.model.CityResponse;

import de.cydaria.bioinf.fingeriddb.job.JobType;

import java.net.UnknownHostException;
import java.util.Date;

import org.slf4j.LoggerFactory;

public class UserStats {

    public final UsageStats stats;
    public final String uid, continent, country, city;
    private final String key;

    /**
     * A null part becomes the text null; uid u1 with an unresolved place gives
     * u1unknownunknownunknown.
     */
    private String createKey(String uid, String continent, String country, String city) {
        return uid + continent + country + city;
    }


    public UserStats
            (String uid, String continent, String country, String city, Date date) {
        this(uid, continent, country, city, new UsageStats(date));
    }

    public UserStats
            (String uid, String continent, String country, String city, UsageStats stats) {
        this.uid = uid;
        this.country = country;
        this.continent = continent;
        this.city = city;
        this.stats = stats;
        key = createKey(uid, continent, country, city);
    }

    public UserStats
            (String uid, String continent, String country, String city, int numberOfSiriusJobs, int numberOfFingerIdJobs, int numberOfBatchJobs, int numberOfErrors, Date date) {
        this(uid, continent, country, city, new UsageStats(date, numberOfSiriusJobs, numberOfFingerIdJobs, numberOfBatchJobs, numberOfErrors));
    }


    public UserStats(String uid, String ip, JobType table, boolean error, Date date) {
        this(uid, ip, new UsageStats(table, error, date));

    }
    public UserStats(String uid, String ip, UsageStats stats) {
        CityResponse r = null;
        // A null ip, an unresolvable host or a failed lookup leaves r null, and then all three
        // place fields become unknown.
        if (ip!=null) {
            try {
                r = Localizer.getLocation(ip);
            } catch (UnknownHostException e) {
                LoggerFactory.getLogger(Localizer.class).warn("Could not get Location for IP: " +ip, e);
            }
        }
        this.uid = uid;
        // A response with a missing name gives a null field here, which isValid later reports.
        this.continent = r == null? "unknown" : r.getContinent().getName();
        this.country = r == null? "unknown" : r.getCountry().getName();
        this.city = r == null? "unknown" : r.getCity().getName();
        this.key = createKey(uid,continent,country,city);
        this.stats = stats;
    }


    public UserStats(String uid, String ip, int numberOfSiriusJobs, int numberOfFingerIdJobs, int numberOfBatchJobs, int numberOfErrors, Date date) {
        this(uid, ip, new UsageStats(date, numberOfSiriusJobs, numberOfFingerIdJobs, numberOfBatchJobs, numberOfErrors));
    }

    /**
     * Returns false and changes nothing when the keys differ. Otherwise it increases this entry's
     * counters in place and keeps the later time, so times 1000 and 2000 give 2000.
     */
    public boolean merge(UserStats userStats) {
        if (!userStats.equals(this)) return false;
        stats.merge(userStats.stats);
        stats.setTime(Math.max(stats.getTime(), userStats.stats.getTime()));
        return true;
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof UserStats)) return false;

        UserStats userStats = (UserStats) o;

        return key.equals(userStats.key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }


    /**
     * False when stats was passed as null or a location lookup gave a null name.
     */
    public boolean isValid() {
        return stats!=null && city!=null && continent != null && country != null;
    }



}
