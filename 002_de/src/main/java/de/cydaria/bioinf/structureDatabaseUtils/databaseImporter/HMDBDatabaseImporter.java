/*
 * Sets up the shared XMDB importer for HMDB by passing the name "HMDB", the HMDB source flag and
 * the address of the structures archive to the AbstractXMDBDatabaseImporter constructor. Only
 * getInstructions, which returns null, and its own logger are overridden; all other behaviour
 * comes from that base class.
 */
package de.cydaria.bioinf.structureDatabaseUtils.databaseImporter;

import de.cydaria.bioinf.chemdb.ChemicalDatabase;
import de.cydaria.bioinf.chemdb.DatasourceService;
import de.cydaria.bioinf.structureDatabaseUtils.LogToDatabase;

import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HMDBDatabaseImporter extends AbstractXMDBDatabaseImporter {
    private final Logger Log = LoggerFactory.getLogger(HMDBDatabaseImporter.class);

    public HMDBDatabaseImporter(Path workingDir, LogToDatabase logToDatabase, ChemicalDatabase database) {
        super("HMDB", DatasourceService.Sources.HMDB.flag, "http://www.hmdb.ca/system/downloads/current/structures.zip", workingDir, logToDatabase, database);
    }

    @Override
    public String getInstructions() {
        return null;
    }

    @Override
    protected Logger Log() {
        return Log;
    }
}
