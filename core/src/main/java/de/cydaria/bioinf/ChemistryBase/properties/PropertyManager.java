package de.cydaria.bioinf.ChemistryBase.properties;

import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Properties;

/**
 * The global settings of all programs, in {@link #PROPERTIES}. They are read, each later source
 * overriding the earlier ones, from
 * <ol>
 * <li>every classpath resource named {@value #DEFAULTS_RESOURCE} (modules ship their defaults
 * there),</li>
 * <li>the file named by the system property {@value #FILE_PROPERTY}, if set,</li>
 * <li>system properties whose names start with {@value #PREFIX} (e.g.
 * {@code -Dde.cydaria.bioinf.fingerid.fingerid_db.localizer_db=/data/geo}).</li>
 * </ol>
 * Programs may change settings at run time with {@code PROPERTIES.setProperty}.
 */
public class PropertyManager {

    public static final String PREFIX = "de.cydaria.bioinf.";
    public static final String DEFAULTS_RESOURCE = "bioinf.properties";
    public static final String FILE_PROPERTY = "de.cydaria.bioinf.properties";

    public static final Properties PROPERTIES = new Properties();

    static {
        try {
            final Enumeration<URL> defaults = PropertyManager.class.getClassLoader().getResources(DEFAULTS_RESOURCE);
            while (defaults.hasMoreElements()) {
                try (InputStream in = defaults.nextElement().openStream()) {
                    PROPERTIES.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                }
            }
        } catch (IOException e) {
            LoggerFactory.getLogger(PropertyManager.class).error("Could not read default properties", e);
        }
        final String file = System.getProperty(FILE_PROPERTY);
        if (file != null) {
            final Path path = Paths.get(file);
            try (Reader r = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
                PROPERTIES.load(r);
            } catch (IOException e) {
                LoggerFactory.getLogger(PropertyManager.class).error("Could not read properties file " + path, e);
            }
        }
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith(PREFIX) && !key.equals(FILE_PROPERTY)) PROPERTIES.setProperty(key, System.getProperty(key));
        }
    }

    private PropertyManager() {
    }
}
