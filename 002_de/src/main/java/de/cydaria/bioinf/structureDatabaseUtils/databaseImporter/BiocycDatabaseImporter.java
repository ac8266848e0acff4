/*
 * Sets up BioCyc compound data from two archives that must be placed by hand under the base
 * directory, reusing the XCyc importer base class with the METACYC source flag. Extraction unpacks
 * both archives into that directory, and the data counts as available once enough subdirectories
 * exist.
 */
package de.cydaria.bioinf.structureDatabaseUtils.databaseImporter;

import de.cydaria.bioinf.chemdb.ChemicalDatabase;
import de.cydaria.bioinf.chemdb.DatasourceService;
import de.cydaria.bioinf.structureDatabaseUtils.LogToDatabase;
import de.cydaria.bioinf.structureDatabaseUtils.utils.FileUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BiocycDatabaseImporter extends AbstractXCycDatabaseImporter {

    final Path Biocyc_gz_tier1MetaEco;
    final Path Biocyc_gz_tier12;
    private final Logger Log = LoggerFactory.getLogger(BiocycDatabaseImporter.class);


    public BiocycDatabaseImporter(Path workingDir, LogToDatabase logToDatabase, ChemicalDatabase database) {
        super("BioCyc", DatasourceService.Sources.METACYC.flag, workingDir, logToDatabase, database);
        Biocyc_gz_tier1MetaEco = BaseDir.resolve("tier1.tar.gz");
        Biocyc_gz_tier12 = BaseDir.resolve("tier1-tier2-flatfiles.tar.gz");
    }


    // The archives have to be placed manually; only the target directory is created here.
    @Override
    public boolean downloadData() throws IOException {
        FileUtils.createDirectory(BaseDir);
        return true;
    }


    @Override
    public boolean extract() throws IOException {
        // The filter keeps only compounds.dat entries (in any letter case) and nested archives
        // ending in ".tar.gz" (case-sensitive).
        FileUtils.extractTarGZ(Biocyc_gz_tier1MetaEco, BaseDir,
                f -> f.getName().equalsIgnoreCase("compounds.dat") || f.getName().endsWith(".tar.gz"), true);

        FileUtils.extractTarGZ(Biocyc_gz_tier12, BaseDir,
                f -> f.getName().equalsIgnoreCase("compounds.dat") || f.getName().endsWith(".tar.gz"), true);
        return true;
    }

    @Override
    public boolean isAllInputDataAvailable() {
        try (Stream<Path> entries = Files.list( BaseDir )) {
            // Only directories count, not the archives themselves: 10 subdirectories gives false,
            // 11 gives true.
            return  (entries.filter( f -> Files.isDirectory(f)).count() > 10L);
        } catch (IOException e) {
            // A failed listing, such as a missing base directory, is reported as unavailable
            // instead of being thrown.
            Log().error("Error while testing available input data", e);
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean processData() throws IOException {
        // Reports success without doing any work.
        return true;
    }

    @Override
    public String getInstructions() {
        // The message shows the fully resolved archive paths.
        return "Download and place "+Biocyc_gz_tier1MetaEco+" and "+Biocyc_gz_tier12+".\nTODO implement automatic tier 1/2 download";
    }

    @Override
    protected Logger Log() {
        return Log;
    }

}
