package de.cydaria.bioinf.fingeriddb.stats;

import com.maxmind.geoip2.model.CityResponse;
import de.cydaria.bioinf.ChemistryBase.properties.PropertyManager;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The database directory starts empty, so the first lookup runs geoipupdate (the stand-in in
 * stubs/bin, put on the PATH by the pom), which installs GeoLite2-City.mmdb.
 */
class LocalizerTest {

    @TempDir
    static Path dir;

    @AfterAll
    static void close() {
        Localizer.closeDB();
    }

    @Test
    void locatesAKnownAddressAfterInstallingTheDatabase() throws UnknownHostException {
        final Path dbDir = dir.resolve("geo");
        PropertyManager.PROPERTIES.setProperty("de.cydaria.bioinf.fingerid.fingerid_db.localizer_db", dbDir.toString());
        final CityResponse r = Localizer.getLocation("130.149.7.201");
        assertTrue(Files.exists(dbDir.resolve("GeoLite2-City.mmdb")));
        assertEquals("Europe", r.getContinent().getName());
        assertEquals("Germany", r.getCountry().getName());
        assertEquals("Berlin", r.getCity().getName());

        // an address outside the database gives no location, and the user is recorded as unknown
        assertNull(Localizer.getLocation("203.0.113.89"));
        final UserStats unknown = new UserStats("u1", "203.0.113.89", 1, 0, 0, 0, new Date());
        assertEquals("unknown", unknown.country);
        final UserStats berlin = new UserStats("u2", "130.149.7.201", 1, 0, 0, 0, new Date());
        assertEquals("Berlin", berlin.city);

        // an update reinstalls the file and the next lookup reopens it
        assertEquals(0, Localizer.updateDBFile());
        assertEquals("Germany", Localizer.getLocation("130.149.7.201").getCountry().getName());
    }
}
