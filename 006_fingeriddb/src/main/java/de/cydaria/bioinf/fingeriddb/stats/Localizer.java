/*
 * Resolves IP addresses to city-level locations through a GeoLite2 database held in one static
 * reader that opens lazily. getLocation goes through getDBInstance, which calls initDB on first
 * use. initDB looks for the database file in the configured directory and runs the geoipupdate
 * tool to fetch it if it is absent. If the file still cannot be opened, initDB loads the copy
 * bundled on the classpath instead. updateDBFile closes the reader first, so the next lookup
 * reopens it from the refreshed file.
 */
package de.cydaria.bioinf.fingeriddb.stats;

import com.maxmind.geoip2.DatabaseReader;
import com.maxmind.geoip2.exception.GeoIp2Exception;
import com.maxmind.geoip2.model.CityResponse;

import de.cydaria.bioinf.ChemistryBase.properties.PropertyManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import org.slf4j.LoggerFactory;

public class Localizer {


    /**
     * Null until the first lookup and again after closeDB; getDBInstance retries initDB for as
     * long as it stays null.
     */
    private static DatabaseReader instance = null;
    /**
     * Matched against InetAddress.toString(), which begins with a slash when the address was given
     * as a literal with no host name.
     */
    private static final String[] internalIPs = {"/10.35"};
    private static final String DB_FILE_NAME = "GeoLite2-City.mmdb";

    /**
     * If initDB fails to build a reader, this returns null, and each later call tries loading
     * again.
     */
    public static DatabaseReader getDBInstance() {
        if (instance == null) {
            initDB();
        }
        return instance;
    }

    public static void closeDB() {
        if (instance != null) {
            try {
                instance.close();
            } catch (IOException e) {
                LoggerFactory.getLogger(Localizer.class).error("Could not close db File", e);
            }
        }
        // Cleared even when close fails, so the next getDBInstance reopens the database.
        instance = null;
    }

    public static void initDB() {
        Path dbFile = getDBPath().resolve(DB_FILE_NAME);
        InputStream dbStream = null;
        // A missing file triggers a download into its directory; the tool's exit code is ignored,
        // and the existence check below decides what happens next.
        if (Files.notExists(dbFile)) {
            updateDBFile(dbFile.getParent());
        }

        if (Files.exists(dbFile)) {
            try {
                dbStream = Files.newInputStream(dbFile, StandardOpenOption.READ);
            } catch (IOException e) {
                LoggerFactory.getLogger(Localizer.class).error("Error during GeoLite2 database import", e);
            }
        }

        // Reached when the file is still absent or could not be opened; getResourceAsStream
        // returns null if the bundled resource is missing too.
        if (dbStream == null) {
            LoggerFactory.getLogger(Localizer.class).info("Using Fallback GeoLite2 DB");
            dbStream = Localizer.class.getResourceAsStream("/" + DB_FILE_NAME);
        }


        // The stream is closed after building, whether or not building succeeds; on failure
        // instance keeps its previous value.
        try (InputStream in = dbStream) {
            instance = new DatabaseReader.Builder(in).build();
        } catch (IOException e) {
            LoggerFactory.getLogger(Localizer.class).error("Could not load db File", e);
        }
    }


    /**
     * Throws UnknownHostException for a string that is neither a literal address nor a resolvable
     * host name.
     */
    public static CityResponse getLocation(String ip) throws UnknownHostException {
        InetAddress ipAddress = InetAddress.getByName(ip);
        return getLocation(ipAddress);
    }

    /**
     * Returns null on any read error, and on a lookup error that the internal-address rule below
     * does not cover.
     */
    public static CityResponse getLocation(InetAddress ip) {
        try {
            return getDBInstance().city(ip);
        } catch (IOException e) {
            LoggerFactory.getLogger(Localizer.class).error("Could not access db File", e);
        } catch (GeoIp2Exception e) {
            // internal addresses are not in the database, so they are located via a fixed public address
            for (String internalIP : internalIPs) {
                if (ip.toString().startsWith(internalIP)) {
                    try {
                        return getLocation("203.0.113.31");
                    } catch (UnknownHostException e1) {
                        LoggerFactory.getLogger(Localizer.class).error("Error while resolving Example Institute IP", e1);
                    }
                }
            }
            LoggerFactory.getLogger(Localizer.class).error("Error while querying GeoIp2 DB", e);
        }
        return null;
    }

    /**
     * Takes the directory from the property, falling back to the user's home directory.
     */
    private static Path getDBPath() {
        String dbPath = PropertyManager.PROPERTIES.getProperty("de.cydaria.bioinf.fingerid.fingerid_db.localizer_db", System.getProperty("user.home"));
        return Paths.get(dbPath);
    }


    public static int updateDBFile() {
        return updateDBFile(getDBPath());
    }

    /**
     * Closes the reader before the tool runs, so later lookups reload from disk. Returns the
     * tool's exit code, 99 if creating the directory or starting the process throws, and 100 if
     * waiting is interrupted.
     */
    public static int updateDBFile(Path dbPath) {
        closeDB();
        int r = -1;
        try {
            if (Files.notExists(dbPath)) {
                Files.createDirectories(dbPath);
            }

            String[] arguments = new String[]{"geoipupdate", "-d", dbPath.toAbsolutePath().toString()};
            Process proc = new ProcessBuilder(arguments).start();
            // Blocks until the tool exits.
            r = proc.waitFor();
            LoggerFactory.getLogger(Localizer.class).info("DB Update Finished with EXIT value:" + r);
        } catch (IOException e) {
            LoggerFactory.getLogger(Localizer.class).error("Error While updating db file", e);
            r = 99;
        } catch (InterruptedException e) {
            LoggerFactory.getLogger(Localizer.class).error("Unexpected Interruption while updating db file", e);
            r = 100;
        }
        return r;
    }

    /**
     * A manual check that prints the continent, country and city names for one address.
     */
    public static void main(String[] args) throws UnknownHostException {

        CityResponse resp = getLocation("203.0.113.89");

        System.out.println(resp.getContinent().getName());
        System.out.println(resp.getCountry().getName());
        System.out.println(resp.getCity().getName());
        System.out.println();
    }
}
