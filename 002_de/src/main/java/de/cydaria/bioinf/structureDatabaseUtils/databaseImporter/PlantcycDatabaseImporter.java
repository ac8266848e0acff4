/*
 * Imports PlantCyc through AbstractXCycDatabaseImporter, passing it the source name and
 * data-source flag. This class supplies the steps specific to the source. downloadData fetches
 * archives from an FTP server into BaseDir, and extract unpacks only compounds.dat from each
 * .tar.gz archive found there. Input counts as available once BaseDir holds enough subdirectories.
 * processData and getInstructions return fixed values.
 */
package de.cydaria.bioinf.structureDatabaseUtils.databaseImporter;

import de.cydaria.bioinf.chemdb.ChemicalDatabase;
import de.cydaria.bioinf.chemdb.DatasourceService;
import de.cydaria.bioinf.structureDatabaseUtils.LogToDatabase;
import de.cydaria.bioinf.structureDatabaseUtils.utils.FileUtils;

import java.io.IOException;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlantcycDatabaseImporter extends AbstractXCycDatabaseImporter {

    private final Logger Log = LoggerFactory.getLogger(PlantcycDatabaseImporter.class);

    public PlantcycDatabaseImporter(Path workingDir, LogToDatabase logToDatabase, ChemicalDatabase chemicalDatabase) {
        super("PlantCyc", DatasourceService.Sources.PLANTCYC.flag, workingDir, logToDatabase, chemicalDatabase);
    }

    @Override
    public boolean downloadData() throws IOException {
        FileUtils.createDirectory(BaseDir);
        URL url = new URL("ftp://ftp.plantcyc.org");
        Path ftpDir = Paths.get("/tmp/private/plantcyc");
        // Logs in anonymously and passes a filter that accepts only names ending in .tar.gz,
        // together with a fixed local directory and BaseDir.
        FileUtils.downloadFilesFromFTPDir(url, "Anonymous", "", ftpDir, (d, f) -> f.endsWith(".tar.gz"), BaseDir, false);
        logToDatabase.addMessageAndSend("downloaded PlantCyc");
        return true;
    }
    @Override
    public boolean extract() throws IOException {
        // Every .tar.gz in BaseDir is unpacked into BaseDir, keeping only entries named
        // compounds.dat in any letter case.
        try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(BaseDir)) {
        for (Path file : dirStream) {
            if (file.getFileName().toString().endsWith(".tar.gz")) {
                FileUtils.extractTarGZ(file, BaseDir, f -> f.getName().equalsIgnoreCase("compounds.dat"));
            }
        }
        }
        return true;
    }

    @Override
    public boolean isAllInputDataAvailable() {
        try {
            try (Stream<Path> dirs = Files.list(BaseDir)) {
                // Counts only subdirectories of BaseDir, not files, and needs at least 11 of them.
                return dirs.filter( f -> Files.isDirectory(f)).count() > 10;
            }
        } catch (IOException e) {
            Log().error("Error while testing available input data", e);
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean processData() throws IOException {
        return true;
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
