/*
 * Builds connection settings from a properties file and keeps the most recently built instance in
 * a static field for access from anywhere. initFromPropertiesFile must run before getInstance, or
 * getInstance throws. Host, user and pw are required, so any missing one aborts construction, and
 * no instance is stored.
 */
package de.cydaria.bioinf.structureDatabaseUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Connection settings read from a properties file: host (host:port), user, pw and the database
 * name (database, default pubchem). The schema names are fixed and do not come from the file.
 */
public class DatabaseProperties {

    public final String User;
    public final String Pw;
    public final String Host;

    public final String Database;
    public final String SchemaTmpRef = "tmpRef";
    public final String SchemaTmpPubChem = "tmpPubchem";
    public final String SchemaTmp = "tmp";

    /**
     * Replaced by each successful initFromPropertiesFile call; a failed call leaves the previous
     * value in place.
     */
    public static DatabaseProperties SINGLETON;

    /**
     * All four keys are read first, and host, user and pw are then checked in that order, so only
     * the first missing one is reported.
     */
    private DatabaseProperties(Properties props){
        this.User = props.getProperty("user");
        this.Pw = props.getProperty("pw");
        this.Host = props.getProperty("host");
        this.Database = props.getProperty("database", "pubchem");
        if (Host==null)
            throw new RuntimeException("no host provided");
        if (User==null)
            throw new RuntimeException("no username provided");
        if(Pw==null){
            throw new RuntimeException("database password provided");
        }
    }

    public static DatabaseProperties initFromPropertiesFile(Path pathToProperties) throws IOException {
        Properties properties = new Properties();
        try (InputStream demoProps = Files.newInputStream(pathToProperties)) {
            properties.load(demoProps);
        }
        DatabaseProperties databaseProperties;
        try {
            databaseProperties = new DatabaseProperties(properties);
        } catch (RuntimeException e){
            throw new IOException(e);
        }
        SINGLETON = databaseProperties;
        return databaseProperties;
    }

    public static DatabaseProperties getInstance() {
        if (SINGLETON==null)
            throw new RuntimeException("not initialized");
        return SINGLETON;
    }


}
