/*
 * Builds the HSDB reference table by reading only HSDB numbers and CAS numbers from hsdb.xml and
 * taking the structures from PubChem. The xml is placed by hand as a zip in the base directory,
 * and extract unpacks it. importTable parses the xml into a map from HSDB number to CAS number. It
 * then queries PubChem synonyms of the form "hsdb <number>", joined to the reference pubchem
 * table, and keeps each row whose number has a CAS entry. Each kept row is standardized and
 * inserted as an HSDBInsertableStructure. isAllInputDataAvailable checks the xml and the two
 * tables that query reads, and the unknown-structure steps pass the three CSV files under the base
 * directory to the shared defaults.
 */
package de.cydaria.bioinf.structureDatabaseUtils.databaseImporter;

import de.cydaria.bioinf.ChemistryBase.chem.InChI;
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
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HSDBDatabaseImporter extends DatabaseImporter {
    //+++++++++++++++++++++++++++++++++++++++++++++
    // required

    protected static final String dbName = "HSDB";
    /**
     * Set to the working directory plus "HSDB"; every file path below is resolved inside it.
     */
    final Path BaseDir;
    //+++++++++++++++++++++++++++++++++++++++++++++

    final Path HSDB_xml_File;

    final Path standardizedStructFile;

    /**
     * Written by selectAndSaveUnknownStructures and read by standardizeUnknowns, which writes its
     * results to standardizedStructFile and skippedStructuresFile.
     */
    final Path unkownStructuresFile;
    final Path skippedStructuresFile;

    private final Logger Log = LoggerFactory.getLogger(HSDBDatabaseImporter.class);

    private final PubChemDatabaseImporter pubChemDatabaseImporter;

    //########################################################
    // initialization
    //########################################################

    public HSDBDatabaseImporter(Path workingDir, LogToDatabase logToDatabase, ChemicalDatabase database, PubChemDatabaseImporter pubChemDatabaseImporter) {
        super(workingDir, logToDatabase, database);
        this.pubChemDatabaseImporter = pubChemDatabaseImporter;

        BaseDir = workingDir.resolve(dbName);

        HSDB_xml_File = BaseDir.resolve("hsdb.xml");

        standardizedStructFile = BaseDir.resolve("standardized_structures.csv");
        unkownStructuresFile = BaseDir.resolve("unknown_structures.csv");
        skippedStructuresFile = BaseDir.resolve("skipped_structures.csv");
    }

    //########################################################
    // steps
    //########################################################

    @Override
    public boolean downloadData() throws IOException {
        //manually download HSDB at ftp://ftp.nlm.nih.gov/nlmdata/.hsdblease/
        FileUtils.createDirectory(BaseDir);
        // Only makes sure the directory exists, because the data is fetched by hand (see
        // getInstructions); returning true lets the later steps run.
        return true;
    }

    @Override
    public boolean extract() throws IOException {
        Path zip;
        // The try-with-resources closes the directory stream that Files.list opens.
        try (Stream<Path> files = Files.list(BaseDir)) {
            zip = files.filter(f -> {
            String name = f.getFileName().toString();
            // A name such as "hsdb.xml.zip" matches; if several files match, the one Files.list
            // yields first is used.
            return name.startsWith("hsdb.xml") && name.endsWith(".zip");
            }).findFirst().orElse(null);
        }
        if (zip == null){
            Log().error("Cannot find HSDB zip file. Must start with hsdb.xml and be located in " + BaseDir);
            return false;
        }
        // Unpacks the single archive entry to hsdb.xml, the path that isAllInputDataAvailable and
        // parseCASandDOCNO read.
        FileUtils.decompressZipSingleFile(zip, HSDB_xml_File);
        return true;
    }

    @Override
    public boolean isAllInputDataAvailable() {
        //hsdb.xml file
        if (!Files.exists(HSDB_xml_File)){
            Log().error("missing "+HSDB_xml_File);
            return false;
        }

        //Pubchem Tables
        String schemaPubchemTmp = DatabaseProperties.getInstance().SchemaTmpPubChem;
        String schemaRef = DatabaseProperties.getInstance().SchemaTmpRef;

        try {
            // Both PubChem tables must hold at least one row, since
            // structuresFromPubchemSynonymsQuery joins them and an empty table would import
            // nothing.
            if (!existsWitMinNumberOfRows(schemaPubchemTmp, "synonyms", 1)){
                Log().error("missing " + schemaPubchemTmp + ".synonyms");
                return false;
            }

            if (!existsWitMinNumberOfRows(schemaRef, "pubchem", 1)) {
                Log().error("missing " + schemaRef + ".pubchem");
                return false;
            }
        } catch (InterruptedException | SQLException | IOException e) {
            Log().error("Error testing preconditions for " + dbName, e);
            e.printStackTrace();
            return false;
        }

        return true;
    }

    @Override
    public boolean processData() throws IOException {
        // Nothing to do here; the xml is parsed inside importTable.
        return true;
    }

    @Override
    public boolean selectUnknowns(PubChemCompoundSet pubChemCompoundSet) throws IOException {
        return false;
    }

    @Override
    public boolean importTable() {
        //------------------------------------
        // Parse CAS Numbers
        //------------------------------------
        Map<String, String> hsdbTocasNrs;
        try {
            // Parsed before any table is touched, so a failed read returns false with the existing
            // HSDB table left in place.
            hsdbTocasNrs = parseCASandDOCNO();
        } catch (IOException e) {
            Log().error("Cannot parse CAS and HSDBIDs from "+HSDB_xml_File);
            return false;
        }

        //------------------------------------
        // Create HSDB Table
        //------------------------------------
        try {
            String schemaRef = DatabaseProperties.getInstance().SchemaTmpRef;
            //create HSDB table
            executeStatement("DROP TABLE IF EXISTS %s.%s", schemaRef, "HSDB");
            executeStatement("CREATE TABLE %s.%s (hsdb_number varchar PRIMARY KEY, cas varchar, inchi_key varchar(27), inchi_key_1 varchar(14), inchi varchar, smiles varchar)",schemaRef, "HSDB");

            //insert hsdb structures
            String insertStatement = String.format("INSERT INTO %s.%s (hsdb_number, cas, inchi_key, inchi_key_1, inchi, smiles) VALUES (?,?,?,?,?,?)", schemaRef, "HSDB");
            // The returned iterator runs over a list that is already fully loaded, so the query
            // has finished before the copy starts.
            Iterator<HSDBInsertableStructure> structureIterator = structuresFromPubchemSynonymsQuery(hsdbTocasNrs);
            try {
                // Any RuntimeException raised during the copy is logged and ends the import with
                // false.
                copyStructureToDatabase(insertStatement, schemaRef, "hsdb", structureIterator, true, true);
            } catch (RuntimeException e) {
                Log().error("Error while importing "+dbName+" structure", e);
                return false;
            }

            //add index on 2D
            executeStatement("CREATE INDEX ON %s.%s (inchi_key_1)", schemaRef, "HSDB");

            //add index on cas
            executeStatement("CREATE INDEX ON %s.%s (cas)", schemaRef, "HSDB");
        } catch (InterruptedException | SQLException | IOException e) {
            Log().error("Error importing " + dbName, e);
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public boolean selectAndSaveUnknownStructures(Set<String> knownInchiKeys2D) {
        // Selects HSDB rows whose 2D key is not in knownInchiKeys2D, keyed by hsdb_number, and
        // writes them to unkownStructuresFile via the shared default.
        return selectAndSaveUnknownStructuresDefault(knownInchiKeys2D, "HSDB", "hsdb_number", unkownStructuresFile, false, true);
    }

    @Override
    public boolean standardizeUnknowns() throws IOException {
        return standardizeUnknowns(unkownStructuresFile, standardizedStructFile, skippedStructuresFile, false);
    }

    @Override
    public Iterator<StructureTableElementWithID>[] getStandardizedCompoundsNotInPubChem() throws IOException {
        // Wraps the single iterator over standardizedStructFile in a one-element array.
        return new Iterator[]{getStandardizedCompoundsNotInPubChemDefault(false, standardizedStructFile)};
    }

    //########################################################
    //helper methods
    //########################################################

    Iterator<HSDBInsertableStructure> structuresFromPubchemSynonymsQuery(Map<String, String> hsdbTocasNrs) throws InterruptedException, SQLException, IOException {
        String schemaPubchemTmp = DatabaseProperties.getInstance().SchemaTmpPubChem;
        String schemaRef = DatabaseProperties.getInstance().SchemaTmpRef;

        return database.useConnection(pool -> {
            Connection connection = pool.connection;

            // Raises the memory limits for this connection only, for the DISTINCT ON sort over all
            // matching synonyms.
            try (PreparedStatement s = connection.prepareStatement("SET maintenance_work_mem TO '20GB'")) { s.execute(); }
            try (PreparedStatement s = connection.prepareStatement("SET work_mem TO '20GB'")) { s.execute(); }

            // "%%" becomes a literal "%" after String.format, so the filter is lower(name) like
            // 'hsdb %', which matches any case of the prefix; DISTINCT ON (name) keeps one row per
            // synonym.
            try (PreparedStatement statement = connection.prepareStatement(
                    String.format("Select DISTINCT ON (name) p.inchi_key, p.inchi, name, p.smiles from %s.synonyms as s JOIN %s.pubchem as p ON (s.compound_id = p.compound_id) where lower(name) like 'hsdb %%'", schemaPubchemTmp, schemaRef)
            )) {
                try (ResultSet results = statement.executeQuery()){
                    Iterator<HSDBInsertableStructure> structureIterator = new Iterator<HSDBInsertableStructure>() {
                        // Look-ahead: the first structure is fetched when the iterator is built,
                        // so hasNext only tests for null and next hands out the buffered value
                        // before fetching the following one.
                        HSDBInsertableStructure structure = nextStructure();

                        @Override
                        public boolean hasNext() {
                            return structure != null;
                        }

                        @Override
                        public HSDBInsertableStructure next() {
                            HSDBInsertableStructure thisStructure = structure;
                            structure = nextStructure();
                            return thisStructure;
                        }

                        private HSDBInsertableStructure nextStructure(){
                            try {
                                while (results.next()){
                                    String inchiKey27 = results.getString(1);
                                    String inchi = results.getString(2);
                                    String hsdbIdString = results.getString(3);
                                    String smiles = results.getString(4);
                                    // Drops the five-character prefix "hsdb " in whatever case it
                                    // appears, so "HSDB 1234" becomes "1234", the form used as key
                                    // in hsdbTocasNrs.
                                    hsdbIdString = hsdbIdString.substring(5).trim();
                                    String cas = hsdbTocasNrs.get(hsdbIdString);
                                    // Rows whose number has no CAS entry in the xml are logged and
                                    // skipped, and the loop moves on to the next row.
                                    if (cas != null){
                                        InChI standardInchi = new InChI(inchiKey27, inchi);
                                        // The key and InChI from PubChem are replaced by their
                                        // standard form before insertion.
                                        standardInchi = InChIUtils.getStandardInchi(standardInchi);
                                        return new HSDBInsertableStructure(hsdbIdString, standardInchi, cas, smiles);
                                    } else {
                                        Log().warn("Skipping. No CAS number found for HSDB id " + hsdbIdString);
                                    }
                                }
                                // Null marks the end of the result set and makes hasNext return
                                // false.
                                return null;
                            } catch (SQLException e) {
                                // Iterator methods cannot throw SQLException, so it is wrapped
                                // unchecked.
                                throw new RuntimeException(e);
                            }
                        }
                    };

                    // The list is filled inside the connection callback because the statement and
                    // result set close when it returns; iterating later would read a closed
                    // ResultSet.
                    List<HSDBInsertableStructure> hsdbStructureList = new ArrayList<>();
                    while (structureIterator.hasNext()){
                        hsdbStructureList.add(structureIterator.next());
                    }
                    return hsdbStructureList;
                }
            }
        }).iterator();
    }

    /**
     * Each pattern looks for its tag anywhere within a single line.
     */
    private final Pattern docnoPattern = Pattern.compile("<DOCNO>(.*)<\\/DOCNO>");
    private final Pattern casPattern = Pattern.compile("<CASRegistryNumber>(.*)<\\/CASRegistryNumber>");
    private Map<String, String> parseCASandDOCNO() throws IOException {
        Map<String, String> hsdbTocasNrs = new HashMap<>();
        try (BufferedReader reader = Files.newBufferedReader(HSDB_xml_File)) {
        // Holds the DOCNO of the most recent record, so each CAS line is attributed to the record
        // opened before it.
        String id = null;
        String line;
        Matcher m;
        while ((line = reader.readLine()) != null){
            if (line.startsWith("<CASRegistryNumber>")){
                // A CAS line seen before any valid DOCNO has no record to belong to and is
                // ignored.
                if (id==null) continue;
                m = casPattern.matcher(line);
                if (m.find()){
                    String cas = m.group(1);
                    // If a record has several CAS lines, the later put overwrites the earlier,
                    // leaving the last one.
                    hsdbTocasNrs.put(id, cas);
                }
            } else if (line.startsWith("<DOCNO>")) {
                m = docnoPattern.matcher(line);
                if (m.find()){
                    id = m.group(1);
                } else {
                    // Cleared so CAS lines after an unparsable DOCNO are not attached to the
                    // previous record.
                    id = null;
                }
            }
        }
        }
        return hsdbTocasNrs;
    }

    //########################################################
    // information for a user
    //########################################################

    @Override
    public String getInstructions() {
        return "Download HSDB manually at: ftp://ftp.nlm.nih.gov/nlmdata/.hsdblease/";
    }

    //########################################################
    // InsertableStructure, table config and logging
    //########################################################

    @Override
    public String getName() {
        return dbName;
    }

    @Override
    public RefTableWithFlag[] getRefTables() {
        RefTableWithFlag table = new RefTableWithFlag("HSDB", DatabaseProperties.getInstance().SchemaTmpRef, DatasourceService.Sources.HSDB.flag, "hsdb_number", false);
        return new RefTableWithFlag[]{table};
    }

    @Override
    public RefTableWithFlag[] getRefTablesForStandardizedSmilesStructures() {
        RefTableWithFlag table = new RefTableWithFlag("HSDB_standardized_SMILES",
                DatabaseProperties.getInstance().SchemaTmpRef, DatasourceService.Sources.HSDB.flag, "hsdb_number", false);
        return new RefTableWithFlag[]{table};
    }


    @Override
    protected Logger Log() {
        return Log;
    }

    //--------------------------------------------
    // Insertable structure
    //--------------------------------------------

    protected class HSDBInsertableStructure extends InsertableStructure {
        final String primaryKey;
        final String cas;
        final String smiles;
        public HSDBInsertableStructure(String hsdbid, InChI inChI, String cas, String smiles) {
            super(hsdbid, inChI);
            this.cas = cas;
            // Combines id and CAS for display, e.g. hsdbid "12" and cas "34-56-7" give
            // "[12,34-56-7]".
            this.primaryKey = "["+hsdbid+","+cas+"]";
            this.smiles = smiles;
        }

        @Override
        public InsertableStructure updateInChI(InChI inChI){
            // The result is a base InsertableStructure with the same id, carrying no CAS or
            // SMILES.
            return new InsertableStructure(this.id, inChI);
        }
        @Override
        public String getPrimaryKeyString() {
            return primaryKey;
        }

        @Override
        public void setStatementParameters(PreparedStatement insertStatement) throws SQLException {
            //(hsdb_number, cas, inchi_key, inchi_key_1, inchi, smiles)
            insertStatement.setString(1, (String) id.value);
            insertStatement.setString(2, cas);
            insertStatement.setString(3, inChI.key);
            insertStatement.setString(4, inChI.key2D());
            insertStatement.setString(5, inChI.in3D);
            insertStatement.setString(6, smiles);
        }
    }

}
