/*
 * Imports the UNPD natural-product table into a temporary-schema table keyed by UNPD id, and
 * returns the structures not found elsewhere as standardized records. The input is a tab-separated
 * file placed by hand under the UNPD subfolder of the working directory: downloadData only creates
 * that folder, and isAllInputDataAvailable checks that the file exists. importTable rebuilds the
 * table from a lazy iterator over the file, which checks the header and normalizes each InChI.
 * Unknown structures then pass through the unknown file and the standardized and skipped files,
 * and are finally read back with their SMILES.
 */
package de.cydaria.bioinf.structureDatabaseUtils.databaseImporter;

import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.chem.Smiles;
import de.cydaria.bioinf.chemdb.ChemicalDatabase;
import de.cydaria.bioinf.chemdb.DatasourceService;
import de.cydaria.bioinf.structureDatabaseUtils.DatabaseImporter;
import de.cydaria.bioinf.structureDatabaseUtils.DatabaseProperties;
import de.cydaria.bioinf.structureDatabaseUtils.LogToDatabase;
import de.cydaria.bioinf.structureDatabaseUtils.PubChemCompoundSet;
import de.cydaria.bioinf.structureDatabaseUtils.RefTableWithFlag;
import de.cydaria.bioinf.structureDatabaseUtils.StructureTableElementWithID;
import de.cydaria.bioinf.structureDatabaseUtils.utils.FileUtils;
import de.cydaria.bioinf.structureDatabaseUtils.utils.InChIUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Set;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UNPDDatabaseImporter extends DatabaseImporter {

    final Path BaseDir;
    final Path UNPD_csv_File;

    final Path standardizedStructFile;
    final Path unkownStructuresFile;
    final Path skippedStructuresFile;

    private final Logger Log = LoggerFactory.getLogger(UNPDDatabaseImporter.class);

    public UNPDDatabaseImporter(Path workingDir, LogToDatabase logToDatabase, ChemicalDatabase database) {
        super(workingDir, logToDatabase, database);

        // Every path sits under workingDir/UNPD, the same folder that downloadData creates.
        BaseDir = workingDir.resolve("UNPD");
        UNPD_csv_File = BaseDir.resolve("UNPD_unique_information.csv");

        standardizedStructFile = BaseDir.resolve("standardized_structures.csv");
        unkownStructuresFile = BaseDir.resolve("unknown_structures.csv");
        skippedStructuresFile = BaseDir.resolve("skipped_structures.csv");
    }

    @Override
    public boolean downloadData() throws IOException {
        // Nothing is fetched; the folder is only created so the CSV named in the constructor can
        // be put into it by hand.
        FileUtils.createDirectory(BaseDir);

        return true;
    }

    @Override
    public boolean extract() throws IOException {
        return true;
    }

    @Override
    public boolean isAllInputDataAvailable() {
        return Files.exists(UNPD_csv_File);
    }

    @Override
    public boolean processData() throws IOException {
        return true;
    }

    @Override
    public boolean selectUnknowns(PubChemCompoundSet pubChemCompoundSet) throws IOException {
        return false;
    }

    @Override
    public boolean importTable() throws IOException {
        Log().info("create UNPD");
        Log().info("TODO UNPD not tested yet");

        try {
            String schemaRef = DatabaseProperties.getInstance().SchemaTmpRef;

            // Dropping the table first lets the import run again; each run rebuilds it from the
            // file instead of adding to old rows.
            executeStatement("DROP TABLE IF EXISTS %s.UNPD", schemaRef);

            // inchi_key is sized for a full 27-character InChIKey and inchi_key_1 for its
            // 14-character first block, which the index covers.
            executeStatement(
                "CREATE TABLE %s.UNPD (undp_id varchar PRIMARY KEY, inchi_key varchar(27), inchi_key_1 varchar(14), inchi varchar)",
                schemaRef);
            executeStatement("CREATE INDEX ON %s.UNPD (inchi_key_1)", schemaRef);

            String insertStatement = String.format(
                "INSERT INTO %s.UNPD (undp_id, inchi_key, inchi_key_1, inchi) VALUES (?,?,?,?)", schemaRef);
            // The header is checked here, so a changed file layout throws an IOException that the
            // catches below do not handle, and the new table stays empty.
            Iterator<InsertableStructure> structureIterator = structureIteratorFromFile(UNPD_csv_File);
            copyStructureToDatabase(
                insertStatement, schemaRef, "UNPD", structureIterator, true, true
            );
        } catch (InterruptedException e) {
            // Only interruption and SQL errors become a false result; both are logged and printed.
            Log().error("Error importing UNPD.", e);
            e.printStackTrace();
            return false;
        } catch (SQLException e) {
            Log().error("Error importing UNPD.", e);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    public boolean selectAndSaveUnknownStructures(Set<String> knownInchiKeys2D) {
        return selectAndSaveUnknownStructuresDefault(
            knownInchiKeys2D, "UNPD", "undp_id", unkownStructuresFile, false, false);
    }

    @Override
    public boolean standardizeUnknowns() throws IOException {
        // Reads the file written by selectAndSaveUnknownStructures and writes the standardized
        // file that getStandardizedCompoundsNotInPubChem reads, plus the skipped-structures file.
        return standardizeUnknowns(unkownStructuresFile, standardizedStructFile, skippedStructuresFile, true);
    }

    @Override
    public Iterator<StructureTableElementWithID>[] getStandardizedCompoundsNotInPubChem() throws IOException {
        // The reader opens at once, so a missing standardized file fails here with an IOException
        // rather than during iteration.
        BufferedReader reader = Files.newBufferedReader(standardizedStructFile);

        // The array holds one iterator, which reads one line ahead so that hasNext only has to
        // test the buffered element.
        return new Iterator[]{new Iterator<StructureTableElementWithID>() {

            boolean isClosed = false;

            // Look-ahead element, filled from the first line while the iterator is being built;
            // null marks the end.
            StructureTableElementWithID element = nextStruct();

            @Override
            public boolean hasNext() {
                return element != null;
            }

            private StructureTableElementWithID nextStruct() throws IOException {
                if (isClosed) {
                    return null;
                }

                String line = reader.readLine();
                // At end of file the reader is closed, and isClosed stops later calls from reading
                // the closed stream.
                if (line == null) {
                    reader.close();
                    isClosed = true;
                    return null;
                }

                // Each line holds the id, 2D InChIKey, InChI and SMILES separated by tabs; the
                // formula is derived from the InChI rather than read from the file.
                InsertableStructureWithSmiles s = parseLineIncludingSmiles(line);
                StructureTableElementWithID element = new StructureTableElementWithID(s.getPrimaryKeyString(),
                    s.getInChI(), s.getInChI().extractFormula(), new Smiles(s.getSmiles()), null);
                return element;
            }

            @Override
            public StructureTableElementWithID next() {
                // Returns the buffered element and reads the next one; IOException is wrapped
                // because Iterator.next cannot throw checked exceptions.
                StructureTableElementWithID current = element;
                try {
                    element = nextStruct();
                    return current;
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }};
    }

    private InsertableStructureWithSmiles parseLineWithoutSmiles(String line) {
        final String[] cols = line.split("\t");
        String id = cols[0];
        String inchikey2d = cols[1];
        String inchi = cols[2];
        return new InsertableStructureWithSmiles(id, new InChI(inchikey2d, inchi), null);
    }

    private InsertableStructureWithSmiles parseLineIncludingSmiles(String line) {
        final String[] cols = line.split("\t");
        String id = cols[0];
        String inchikey2d = cols[1];
        String inchi = cols[2];
        String smiles = cols[3];
        return new InsertableStructureWithSmiles(id, new InChI(inchikey2d, inchi), smiles);
    }

    private void writeLineWithSmiles(InsertableStructureWithSmiles structureWithSmiles, BufferedWriter writer)
        throws IOException {
        String id = structureWithSmiles.getPrimaryKeyString();
        String inchikey2d = structureWithSmiles.getInChI().key2D();
        String inchi = structureWithSmiles.getInChI().in3D;
        String smiles = structureWithSmiles.getSmiles();

        writer.write(id + "\t" + inchikey2d + "\t" + inchi + "\t" + smiles);
        writer.newLine();
        writer.flush();
    }

    /**
     * Maps rows of the UNPD CSV to structures lazily; the line stream stays open until the
     * iterator runs out or the header check fails.
     */
    Iterator<InsertableStructure> structureIteratorFromFile(Path file) throws IOException {
        final Stream<String> lines = Files.lines(file);
        final Iterator<String> lineIterator = lines.iterator();

        // Zero-based tab column positions, checked against the header names below.
        final int unpdid_Col = 1;
        final int inchiKey_Col = 23;
        final int inchi_Col = 24;

        try {
            // An empty file makes next throw NoSuchElementException, which the catch also handles
            // by closing the stream before rethrowing.
            final String[] header = lineIterator.next().split("\t");

            // The header must have exactly 26 columns: a 27-column header is rejected even if the
            // three named columns still match.
            if (header.length != 26) {
                throw new IOException("More/Less columns than expected: " + header.length);
            }

            if (!header[unpdid_Col].equals("unpdid")) {
                throw new IOException("unpdid column has changed");
            }
            if (!header[inchiKey_Col].equals("inchik")) {
                throw new IOException("inchik column has changed");
            }
            if (!header[inchi_Col].equals("InChI")) {
                throw new IOException("InChI column has changed");
            }
        } catch (IOException | RuntimeException e) {
            lines.close();
            throw e;
        }

        return new Iterator<InsertableStructure>() {

            @Override
            public boolean hasNext() {
                return structure != null;
            }

            // Reading ahead during construction means the first data row is parsed as soon as the
            // iterator is created.
            InsertableStructure structure = readNextStructure();

            @Override
            public InsertableStructure next() {
                InsertableStructure nextStructure = structure;
                structure = readNextStructure();
                return nextStructure;
            }

            private InsertableStructure readNextStructure() {
                while (lineIterator.hasNext()) {
                    final String line = lineIterator.next();
                    final String[] row = line.split("\t");
                    // split drops trailing empty fields, so a row with an empty last column gives
                    // 25 entries and is kept; shorter rows have no InChI at index 24 and are
                    // skipped without notice.
                    if (row.length < 25) {
                        continue;
                    }
                    final String undp_id = row[unpdid_Col];
                    final String inchiKey27 = row[inchiKey_Col];
                    InChI inChI = new InChI(inchiKey27, row[inchi_Col]);
                    // The raw InChIKey and InChI from the file pass through
                    // InChIUtils.getStandardInchi before they are stored.
                    inChI = InChIUtils.getStandardInchi(inChI);

                    return new InsertableStructure(undp_id, inChI);
                }
                // The stream is closed once the lines run out; any later call finds no lines and
                // returns null again.
                lines.close();
                return null;
            }
        };
    }

    @Override
    public String getInstructions() {
        return "Download UNPD at http://pkuxxj.pku.edu.cn/UNPD/download.php";
    }

    @Override
    public String getName() {
        return "UNPD";
    }

    @Override
    public RefTableWithFlag[] getRefTables() {
        // Registers the UNPD table in the temporary schema under the UNDP source flag, with
        // undp_id as the key column.
        RefTableWithFlag table = new RefTableWithFlag("UNPD", DatabaseProperties.getInstance().SchemaTmpRef,
            DatasourceService.Sources.UNDP.flag, "undp_id", false);
        return new RefTableWithFlag[]{table};
    }

    @Override
    public RefTableWithFlag[] getRefTablesForStandardizedSmilesStructures() {
        // Same flag and key column as getRefTables, but for the table of structures with
        // standardized SMILES.
        RefTableWithFlag table = new RefTableWithFlag("UNPD_standardized_SMILES",
            DatabaseProperties.getInstance().SchemaTmpRef, DatasourceService.Sources.UNDP.flag, "undp_id",
            false);
        return new RefTableWithFlag[]{table};
    }


    /**
     * Gives the shared importer code this class's own logger.
     */
    @Override
    protected Logger Log() {
        return Log;
    }
}
