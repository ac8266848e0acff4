/*
 * Downloads a zipped SDF of metabolite structures, unpacks it, and loads its records into one
 * reference table keyed by an integer id column. extract reads the zip that downloadData writes,
 * and isAllInputDataAvailable checks for the SDF that extract writes; processData and
 * selectUnknowns do nothing. importTable parses the whole SDF into memory before it drops and
 * refills the table, so a parse error leaves an existing table untouched. The unknown-structure
 * methods delegate to base-class defaults, using the CSV paths inside the base directory.
 */
package de.cydaria.bioinf.structureDatabaseUtils.databaseImporter;

import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.chemdb.ChemicalDatabase;
import de.cydaria.bioinf.structureDatabaseUtils.DatabaseImporter;
import de.cydaria.bioinf.structureDatabaseUtils.DatabaseProperties;
import de.cydaria.bioinf.structureDatabaseUtils.LogToDatabase;
import de.cydaria.bioinf.structureDatabaseUtils.PubChemCompoundSet;
import de.cydaria.bioinf.structureDatabaseUtils.RefTableWithFlag;
import de.cydaria.bioinf.structureDatabaseUtils.StructureTableElementWithID;
import de.cydaria.bioinf.structureDatabaseUtils.utils.FileUtils;
import de.cydaria.bioinf.structureDatabaseUtils.utils.InChIUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Database importer for xmdb databases.
 * These databases share a common SDF structure file format, containing ids, generic name, smiles and inchi.
 */
public abstract class AbstractXMDBDatabaseImporter extends DatabaseImporter {
    protected final Path BaseDir;
    /**
     * For dbName "ABC" these are BaseDir/ABC_current_structures.zip and
     * BaseDir/ABC_current_structures.sdf.
     */
    protected final Path XMDB_zip;
    protected final Path XMDB_file;
    final Path standardizedStructFile;
    final Path unkownStructuresFile;
    final Path skippedStructuresFile;
    protected final String dbName;
    protected final long flag;
    protected final String zipDownloadURL;
    /**
     * Name of the integer primary key column, e.g. "abc_id" for dbName "ABC".
     */
    protected final String primaryKeyName;

    public AbstractXMDBDatabaseImporter(String dbName, long flag, String structuresZipDownloadURL, Path workingDir, LogToDatabase logToDatabase, ChemicalDatabase database) {
        super(workingDir, logToDatabase, database);
        this.dbName = dbName;
        this.flag = flag;
        this.zipDownloadURL = structuresZipDownloadURL;
        this.primaryKeyName = dbName.toLowerCase()+"_id";
        this.BaseDir = workingDir.resolve(dbName);
        this.XMDB_zip = BaseDir.resolve(String.format("%s_current_structures.zip", dbName));
        this.XMDB_file = BaseDir.resolve(String.format("%s_current_structures.sdf", dbName));
        this.standardizedStructFile = BaseDir.resolve("standardized_structures.csv");
        this.unkownStructuresFile = BaseDir.resolve("unknown_structures.csv");
        this.skippedStructuresFile = BaseDir.resolve("skipped_structures.csv");
    }

    @Override
    public boolean downloadData() throws IOException {
        // The base directory is created first because the zip is written inside it.
        FileUtils.createDirectory(this.BaseDir);
        Log().info(String.format("download %s metabolite structures as SDF.zip at: %s", dbName, zipDownloadURL));
        FileUtils.download(new URL(zipDownloadURL), XMDB_zip);
        logToDatabase.addMessageAndSend(String.format("downloaded %s", dbName));
        return true;
    }

    @Override
    public boolean extract() throws IOException {
        // Expects the zip to hold a single entry, which is written to XMDB_file.
        FileUtils.decompressZipSingleFile(XMDB_zip,XMDB_file);
        return true;
    }

    @Override
    public boolean isAllInputDataAvailable() {
        // Only the extracted SDF is checked; the zip is not needed once the SDF exists.
        return Files.exists(XMDB_file);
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
        List<XMDBInsertableStructure> structures = new ArrayList<>();

        // Tag of the id data item, e.g. "> <ABC_ID>" for dbName "abc"; upper-casing makes it
        // independent of how dbName is cased.
        String idLine = String.format("> <%s_ID>",dbName.toUpperCase());
        String inchi=null;
        Integer id=null;
        String inchiKey27=null;
        String smiles=null;
        String name=null;

        try (BufferedReader reader =Files.newBufferedReader(XMDB_file)) {
        String line;
        int idx=0;
        while ((line = reader.readLine())!=null) {
            ++idx;
            // "$$$$" ends an SDF record. Field variables are cleared afterwards, so each
            // record sees only the values read for its own tags.
            if (line.startsWith("$$$")) {
                // InChI, id and key are required for each record, while SMILES and name may be
                // null. One incomplete record aborts the whole import, reporting the line of its
                // terminator.
                if (anyNull(inchi, id, inchiKey27)) throw new IOException("Erro in line: "+idx);
                InChI _inchi = new InChI(inchiKey27, inchi);
                // Every record's InChI is standardized here, without first testing whether it
                // already is standard.
                _inchi = InChIUtils.getStandardInchi(_inchi);
                structures.add(new XMDBInsertableStructure(id, _inchi, smiles, name));
                inchi = null; id = null; inchiKey27 = null; smiles = null; name = null;
            } else if (line.startsWith(idLine)) {
                // SDF data items put the value on the line after the tag, so that next line is
                // consumed here.
                line = reader.readLine();
                // The first four characters of the trimmed value are dropped before parsing, so
                // "ABCD0000123" becomes 123. A non-numeric remainder throws NumberFormatException.
                id = Integer.parseInt(line.trim().substring(4));
            } else if (line.startsWith("> <INCHI_KEY>")) {
                line = reader.readLine();
                inchiKey27 = line.trim();
            } else if (line.startsWith("> <INCHI_IDENTIFIER>")) {
                line = reader.readLine();
                inchi = line.trim();
            } else if (line.startsWith("> <SMILES>")) {
                line = reader.readLine();
                smiles = line.trim();
            } else if (line.startsWith("> <GENERIC_NAME>")) {
                line = reader.readLine();
                name = line.trim();
            }
        }
        }
        try {
            final String refSchema = DatabaseProperties.getInstance().SchemaTmpRef;

            // The table is recreated on every run, so no rows from an earlier import remain.
            executeStatement(String.format("DROP TABLE IF EXISTS %s.%s", refSchema, dbName));
            executeStatement(String.format("CREATE TABLE %s.%s (%s int PRIMARY KEY, inchi_key varchar(27), inchi_key_1 varchar(14), inchi varchar, smiles varchar, generic_name varchar)",refSchema, dbName, primaryKeyName));
            // Plain VALUES insert with no existence check, so ids must be unique across the SDF
            // because the id column is the primary key.
            String insertStatement = String.format("INSERT INTO %s.%s (%s, inchi_key, inchi_key_1, inchi, smiles, generic_name) VALUES (?,?,?,?,?,?)",refSchema, dbName, primaryKeyName);
            copyStructureToDatabase(insertStatement, refSchema, dbName, structures.iterator(), true, false);
            // The index is built after all rows are inserted.
            executeStatement(String.format("CREATE INDEX ON %s.%s (inchi_key_1)", refSchema, dbName));
            return true;
        } catch (InterruptedException | SQLException e) {
            Log().error("Error importing " + dbName, e);
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean selectAndSaveUnknownStructures(Set<String> knownInchiKeys2D) {
        // Uses the integer key column name, with both flags set to true where the XCyc importer
        // passes false for its first flag.
        return selectAndSaveUnknownStructuresDefault(knownInchiKeys2D, dbName, primaryKeyName, unkownStructuresFile, true, true);
    }

    @Override
    public boolean standardizeUnknowns() throws IOException {
        return standardizeUnknowns(unkownStructuresFile,standardizedStructFile,skippedStructuresFile, false);
    }

    @Override
    public Iterator<StructureTableElementWithID>[] getStandardizedCompoundsNotInPubChem() throws IOException {
        return new Iterator[]{getStandardizedCompoundsNotInPubChemDefault(true, standardizedStructFile)};
    }

    @Override
    public String getName() {
        return dbName;
    }

    @Override
    public RefTableWithFlag[] getRefTables() {
        RefTableWithFlag table = new RefTableWithFlag(dbName, DatabaseProperties.getInstance().SchemaTmpRef, flag, primaryKeyName, true);
        return new RefTableWithFlag[]{table};
    }

    @Override
    public RefTableWithFlag[] getRefTablesForStandardizedSmilesStructures() {
        RefTableWithFlag table = new RefTableWithFlag(dbName + "_standardized_SMILES", DatabaseProperties.getInstance().SchemaTmpRef, flag, primaryKeyName, true);
        return new RefTableWithFlag[]{table};
    }

    /**
     * Row for the reference table; the base id holds the integer record id.
     */
    public class XMDBInsertableStructure extends DatabaseImporter.InsertableStructure {
        private String smiles;
        private String genericName;

        public XMDBInsertableStructure(int id, InChI inChI, String smiles, String genericName) {
            super(id, inChI);
            this.smiles = smiles;
            this.genericName = genericName;
        }

        @Override
        public XMDBInsertableStructure updateInChI(InChI inChI) {
            // Keeps SMILES and generic name, so only the InChI changes.
            return new XMDBInsertableStructure((Integer) id.value, inChI, smiles, genericName);
        }

        @Override
        public void setStatementParameters(PreparedStatement insertStatement) throws SQLException {
            // Positions follow the column list of the insert statement built in importTable.
            insertStatement.setInt(1, (Integer) this.id.value);
            insertStatement.setString(2, this.inChI.key);
            insertStatement.setString(3, this.inChI.key2D());
            insertStatement.setString(4, this.inChI.in3D);
            insertStatement.setString(5, this.smiles);
            insertStatement.setString(6, this.genericName);
        }
    }
}
