/*
 * Configures the shared XMDB importer for YMDB by passing the name, the YMDB source flag and the
 * address of the zipped SDF download to the superclass, where the import work is done.
 * getInstructions returns null, and Log returns this class's own logger.
 */
package de.cydaria.bioinf.structureDatabaseUtils.databaseImporter;

import de.cydaria.bioinf.chemdb.ChemicalDatabase;
import de.cydaria.bioinf.chemdb.DatasourceService;
import de.cydaria.bioinf.structureDatabaseUtils.LogToDatabase;

import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YMDBDatabaseImporter extends AbstractXMDBDatabaseImporter {

    private final Logger Log = LoggerFactory.getLogger(YMDBDatabaseImporter.class);


    public YMDBDatabaseImporter(Path workingDir, LogToDatabase logToDatabase, ChemicalDatabase database) {
        super(
            "YMDB",
            DatasourceService.Sources.YMDB.flag,
            "http://www.ymdb.ca/system/downloads/current/ymdb.sdf.zip",
            workingDir,
            logToDatabase,
            database
        );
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
