/*
 * Imports an XCyc-style flat-file collection into PostgreSQL tables, then serves the standard
 * importer steps for reference tables and unknown structures. importTable builds a scratch schema
 * named after the database plus "TMP" and adds one species row per subdirectory of the base
 * directory. It parses that directory's single compounds.dat through structuresIteratorFromFile
 * and inserts the results with a per-species existence check. The four overall counters are reset
 * at the start of importTable and raised by the parser, so they hold meaningful totals only after
 * an import run. At the end, rows are collapsed to one per unique_id into the reference table that
 * getRefTables describes.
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
import de.cydaria.bioinf.structureDatabaseUtils.utils.InChIUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * subclasses of this class are capable of inserting an xcyc database into our database. Each species directory
 * contains a compounds.dat file; compounds without inchi, smiles, inchi key, unique id, types or common name are skipped.
 */
public abstract class AbstractXCycDatabaseImporter extends DatabaseImporter {

    /**
     * Used as the working subdirectory name, the reference table name, the scratch schema prefix
     * and in log messages.
     */
    protected final String dbName;
    /**
     * Passed unchanged into both RefTableWithFlag descriptors.
     */
    protected final long flag;
    /**
     * Resolves to workingDir/dbName; each immediate subdirectory of it is treated as one species.
     */
    protected final Path BaseDir;

    /**
     * All three unknown-structure files live directly inside BaseDir. Unknowns are written to
     * unkownStructuresFile, and standardizeUnknowns reads that file and splits its results into
     * the standardized and skipped files.
     */
    final Path standardizedStructFile;
    final Path unkownStructuresFile;
    final Path skippedStructuresFile;

    /**
     * Tallies of parser outcomes summed across all species of one import; a compound missing both
     * InChI and SMILES raises both missing counters.
     */
    int overallMissingInchiKeys;
    int overallMissingInchis;
    int overallMissingSmiles;
    int overallNonStandardInchis;



    public AbstractXCycDatabaseImporter(String dbName, long flag, Path workingDir, LogToDatabase logToDatabase, ChemicalDatabase database) {
        super(workingDir, logToDatabase, database);
        this.dbName = dbName;
        this.flag = flag;
        // For dbName "ABC" the base directory is workingDir/ABC, and the three CSV files sit
        // directly inside it.
        this.BaseDir = workingDir.resolve(dbName);
        this.standardizedStructFile = BaseDir.resolve("standardized_structures.csv");
        this.unkownStructuresFile = BaseDir.resolve("unknown_structures.csv");
        this.skippedStructuresFile = BaseDir.resolve("skipped_structures.csv");
    }

    @Override
    public String getName() {
        return dbName;
    }

    @Override
    public RefTableWithFlag[] getRefTables() {
        // Describes the deduplicated table created at the end of importTable, keyed by the varchar
        // unique_id column.
        RefTableWithFlag table = new RefTableWithFlag(dbName, DatabaseProperties.getInstance().SchemaTmpRef, flag, "unique_id", false);
        return new RefTableWithFlag[]{table};
    }

    @Override
    public RefTableWithFlag[] getRefTablesForStandardizedSmilesStructures() {
        // Same schema, flag and key as the main reference table, with the "_standardized_SMILES"
        // suffix on the table name.
        RefTableWithFlag table = new RefTableWithFlag(dbName + "_standardized_SMILES", DatabaseProperties.getInstance().SchemaTmpRef, flag, "unique_id", false);
        return new RefTableWithFlag[]{table};
    }

    @Override
    public boolean selectUnknowns(PubChemCompoundSet pubChemCompoundSet) throws IOException {
        // This importer has no PubChem selection step and always reports false.
        return false;
    }

    @Override
    public boolean importTable() {
        Log().info("import " + dbName);
        // Scratch schema, e.g. dbName "ABC" gives "ABCTMP". It is dropped with CASCADE first, so
        // every run starts from empty tables.
        final String schema = dbName + "TMP";

        // Reset here because structuresIteratorFromFile adds to these counters for every species
        // file in the run.
        this.overallMissingInchiKeys = 0;
        this.overallMissingInchis = 0;
        this.overallMissingSmiles = 0;
        this.overallNonStandardInchis = 0;

        try {
            //prepare database
            executeStatement("DROP SCHEMA IF EXISTS %s CASCADE", schema);
            executeStatement("CREATE SCHEMA IF NOT EXISTS %s", schema);
            executeStatement("DROP TABLE IF EXISTS %s.species", schema);
            executeStatement("CREATE TABLE %s.species (species varchar, id SERIAL PRIMARY KEY)", schema);
            executeStatement("CREATE INDEX ON %s.species (species)", schema);
            executeStatement("DROP TABLE IF EXISTS %s.compounds", schema);
            // The composite key (unique_id, species_id) lets the same compound id appear under
            // several species but only once per species.
            executeStatement("CREATE TABLE %s.compounds (unique_id varchar, species_id int, types varchar, common_name varchar, inchi_key varchar(27), inchi_key_1 varchar(14), inchi varchar, smiles varchar, PRIMARY KEY (unique_id, species_id))", schema);

        } catch (InterruptedException | SQLException | IOException e) {
            // A failure in schema setup ends the import before any file is read.
            Log().error("Error importing " + dbName + ".", e);
            e.printStackTrace();
            return false;
        }

        // The first eight parameters are the row values; the last two repeat unique_id and
        // species_id for the NOT EXISTS guard. A compound repeated within one species is therefore
        // skipped instead of violating the primary key.
        // XCycInsertableStructure.setStatementParameters fills the parameters in exactly this
        // order.
        final String insertIfNotContainedStatement = String.format("INSERT INTO %s.compounds (unique_id, species_id, types, common_name, " +
                "inchi_key, inchi_key_1, inchi, smiles) SELECT CAST(? AS VARCHAR), ?, ?, ?, ?, ?, ?, ? WHERE NOT EXISTS ( " +
                "SELECT 1 FROM %s.compounds WHERE unique_id=? AND species_id=? )", schema, schema);
        //loop over directories/species and add each compounds to database
        try {
            List<Path> databaseDirs;
            try (Stream<Path> dirStream = Files.list(BaseDir)) {
                // Only directories count as species; plain files in BaseDir are ignored.
                databaseDirs = dirStream.filter(f -> Files.isDirectory(f)).collect(Collectors.toList());
            }
            for (Path databaseDir : databaseDirs) {
                String databaseName_species = databaseDir.getFileName().toString();
                List<Path> files;
                try (Stream<Path> walkStream = Files.walk(databaseDir)) {
                    // Files.walk descends the whole species tree, so compounds.dat may sit at any
                    // depth, and the name match ignores case.
                    files = walkStream.filter(f -> f.getFileName().toString().equalsIgnoreCase("compounds.dat")).collect(Collectors.toList());
                }
                // A species with zero or several matching files is skipped before its species row
                // is inserted, so it gets no id.
                if(files.size()==0) {
                    Log().warn(String.format("no compounds.dat found for '%s'. skipping",databaseDir));
                    continue;
                }
                if (files.size()>1) {
                    Log().warn(String.format("ambiguous: multiple compounds.dat found for '%s'. skipping",databaseDir));
                    continue;
                }
                Path file = files.get(0);
                Log().info("insert " + databaseName_species);
                //escape quotes of the directory name for the SQL string literal
                String escapedSpecies = databaseName_species.replace("'", "''");
                // The species row must exist before parsing, because its SERIAL id goes into every
                // compound row. The id is read back by name, which works because directory names
                // within BaseDir are distinct.
                executeStatement(String.format("INSERT INTO %s.species (species) VALUES ('%s')", schema, escapedSpecies));
                int dbId = querySingleResultIntStatement("SELECT id FROM %s.species WHERE species='%s'", schema, escapedSpecies);
                Log().info("import file " + file + " with species id " + dbId);
                Iterator<XCycInsertableStructure> structureIterator = structuresIteratorFromFile(file, dbId);
                copyStructureToDatabase(insertIfNotContainedStatement, schema, "compounds", structureIterator, true, true);
            }
            Log().info("inserted all compounds into "+dbName);

            // The totals cover every species processed in this run.
            Log().info(String.format("missing inchis: %d, missing smiles: %d, missing inchi keys: %d, non-standard inchis: %s.",
                    overallMissingInchis, overallMissingSmiles, overallMissingInchiKeys, overallNonStandardInchis));
            logToDatabase.addMessageAndSend(String.format("imported %s.compounds: missing inchis: %d, missing smiles: %d, missing inchi keys: %d, non-standard inchis: %s.",
                    schema, overallMissingInchis, overallMissingSmiles, overallMissingInchiKeys, overallNonStandardInchis));

            //finish
            executeStatement("CREATE INDEX ON %s.compounds (unique_id)", schema);
            executeStatement("CREATE INDEX ON %s.compounds (species_id)", schema);
            executeStatement("CREATE INDEX ON %s.compounds (inchi_key_1)", schema);

            final String schemaRef = DatabaseProperties.getInstance().SchemaTmpRef;
            executeStatement("DROP TABLE IF EXISTS %s.%s", schemaRef, dbName);

            executeStatement("CREATE TABLE %s.%s (unique_id varchar PRIMARY KEY, inchi_key varchar(27), inchi_key_1 varchar(14), inchi varchar, smiles varchar)", schemaRef, dbName);
            // DISTINCT ON (unique_id) keeps a single row per compound id even when several species
            // list it. With no ORDER BY, the query does not fix which species' row is kept.
            executeStatement("INSERT INTO %s.%s (unique_id, inchi_key, inchi_key_1, inchi, smiles) (SELECT DISTINCT ON (unique_id) unique_id, inchi_key, inchi_key_1, inchi, smiles FROM %s.compounds)", schemaRef, dbName, schema);
            executeStatement("CREATE INDEX ON %s.%s (inchi_key_1)", schemaRef, dbName);
            writeTableSizeToDatabaseLog(schemaRef, dbName);
            return true;
        } catch (IOException | InterruptedException | SQLException e) {
            Log().error("Error importing " + dbName, e);
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean selectAndSaveUnknownStructures(Set<String> knownInchiKeys2D) {
        // Delegates to the shared default with this table's name and its unique_id key, writing
        // the result to unkownStructuresFile.
        return selectAndSaveUnknownStructuresDefault(knownInchiKeys2D, dbName, "unique_id", unkownStructuresFile, false, true);
    }

    @Override
    public boolean standardizeUnknowns() throws IOException {
        return standardizeUnknowns(unkownStructuresFile, standardizedStructFile, skippedStructuresFile, false);
    }

    @Override
    public Iterator<StructureTableElementWithID>[] getStandardizedCompoundsNotInPubChem() throws IOException {
        return new Iterator[]{getStandardizedCompoundsNotInPubChemDefault(false, standardizedStructFile)};
    }

    /**
     * Reads one compounds.dat as "KEY - value" lines and collects fields until a "//" line ends
     * the record. It then validates the record and either adds an XCycInsertableStructure or
     * discards it. Every branch clears the collected fields after "//", so no value carries into
     * the next record. Lines after the last "//" never produce a structure. The whole file is held
     * in a list before the iterator is returned.
     */
    private Iterator<XCycInsertableStructure> structuresIteratorFromFile(Path file, int dbId) throws IOException {
        List<XCycInsertableStructure> structures = new ArrayList<>();
        String uid = null;
        String types = null;
        String name = null;
        String smiles = null;
        String inchi = null;
        String inchiKey27 = null;
        // Line counter, used only to report where a read error happened.
        int idx=0;
        try {
            CharsetDecoder decoder = Charset.forName("UTF-8").newDecoder();
            // Malformed UTF-8 bytes are dropped instead of raising an exception, so one bad byte
            // does not abort a species.
            decoder.onMalformedInput(CodingErrorAction.IGNORE);
            InputStreamReader inputStreamReader = new InputStreamReader(Files.newInputStream(file), decoder);
            try (BufferedReader reader = new BufferedReader(inputStreamReader)) {
            String line;
            while ((line = reader.readLine()) != null) {
                idx++;
                if (line.startsWith("UNIQUE-ID - ")) {
                    // Each substring offset equals the length of its prefix; for example,
                    // "UNIQUE-ID - " is 12 characters. If a key appears twice in one record, the
                    // later value wins.
                    uid = line.substring(12).trim();
                } else if (line.startsWith("TYPES - ")) {
                    types = line.substring(8).trim();
                } else if (line.startsWith("COMMON-NAME - ")) {
                    name = line.substring(14).trim();
                } else if (line.startsWith("INCHI - ")) {
                    inchi = line.substring(8).trim();
                } else if (line.startsWith("INCHI-KEY - ")) {
                    // "INCHI-KEY - " lines never reach the "INCHI - " branch above, because their
                    // sixth character is a hyphen, not a space. After stripping the prefix, a key
                    // of any length other than 27 is discarded and later derived from the InChI.
                    inchiKey27 = line.substring(12).trim();
                    //strip a leading "InChIKey=" prefix
                    if (inchiKey27.toLowerCase().startsWith("inchikey=")) inchiKey27 = inchiKey27.substring(9);
                    if (inchiKey27.length() != 27) inchiKey27 = null;
                } else if (line.startsWith("SMILES - ")) {
                    smiles = line.substring(9).trim();
                } else if (line.startsWith("//")) {
                    //special cases/corner cases
                    //case smiles and inchi are missing
                    if (allNull(inchi, smiles)) {
                        // Both structure fields are already null, so only the other fields need
                        // clearing, and both missing totals are raised.
                        uid = null;
                        types = null;
                        name = null;
                        inchiKey27 = null;
                        ++overallMissingInchis;
                        ++overallMissingSmiles;
                        Log().warn("skipping compound. smiles and inchi information missing.");
                        continue;
                    //case only smiles present, no inchi
                    } else if (inchi == null && smiles != null) {
                        // A record that has SMILES but no InChI is dropped, since every stored row
                        // needs an InChI.
                        ++overallMissingInchis;
                        Log().warn(String.format("skipping compound. inchi information missing for %s in %s", uid, file));
                        uid = null;
                        types = null;
                        name = null;
                        smiles = null;
                        inchi = null;
                        inchiKey27 = null;
                        continue;
                    //case, only inchi present, not inchi key
                    } else if(inchiKey27 == null && inchi != null) {
                        Log().warn("inchi key missing");
                        ++overallMissingInchiKeys;
                        // Reached when the key was absent or had the wrong length; deriving it
                        // from the InChI lets the record still be kept.
                        inchiKey27 = InChIUtils.inchi2inchiKey(inchi);
                    }

                    //case no smiles, only inchi
                    if (smiles == null) {
                        // This check runs after key derivation, so a record with an InChI but no
                        // SMILES may first count as a missing key and then be dropped.
                        Log().warn("skipping compound. smiles information missing.");
                        ++overallMissingSmiles;
                        uid = null;
                        types = null;
                        name = null;
                        smiles = null;
                        inchi = null;
                        inchiKey27 = null;
                        continue;
                    }
                    //case inchi key still not present
                    if (anyNull(inchi, inchiKey27, uid)) {
                        // Catches a missing unique id, or a key that is still null after
                        // derivation.
                        Log().warn("skipping compound. important information missing.");
                        uid = null;
                        types = null;
                        name = null;
                        smiles = null;
                        inchi = null;
                        inchiKey27 = null;
                        continue;
                    }
                    //case no types or name information
                    if (anyNull(types, name)) {
                        // Types and common name are required here even though they carry no
                        // structure data.
                        Log().warn("skipping compound. secondary information missing.");
                        uid = null;
                        types = null;
                        name = null;
                        smiles = null;
                        inchi = null;
                        inchiKey27 = null;
                        continue;
                    }
                    InChI _inchi = new InChI(inchiKey27, inchi);
                    // Only non-standard InChIs are converted and counted; standard ones are stored
                    // as read.
                    if(!InChIUtils.isStandardInchi(_inchi)) {
                        ++overallNonStandardInchis;
                        _inchi = InChIUtils.getStandardInchi(_inchi);
                    }
                    //now set structure
                    structures.add(new XCycInsertableStructure(uid, _inchi, smiles, dbId, types, name));
                    uid = null;
                    types = null;
                    name = null;
                    smiles = null;
                    inchi = null;
                    inchiKey27 = null;
                }
            }
            }
        } catch (IOException e) {
            // idx is the number of lines read so far, so the log points at the last line reached.
            Log().error("error at " + idx);
            throw e;
        }
        return structures.iterator();
    }

    /**
     * Row for the scratch compounds table: the base id holds the unique_id string, and speciesId
     * separates the same compound across species.
     */
    protected class XCycInsertableStructure extends DatabaseImporter.InsertableStructure {
        final int speciesId;
        final String smiles;
        final String types;
        final String name;
        final String primaryKey;

        public XCycInsertableStructure(String id, InChI inChI, String smiles, int speciesId, String types, String name) {
            super(id, inChI);
            this.smiles = smiles;
            this.speciesId = speciesId;
            this.types = types;
            this.name = name;
            // Combines both key columns; for example, id "CPD-1" with species 3 gives "[CPD-1,3]".
            primaryKey = "[" + id + "," + Integer.toString(speciesId) + "]";
        }

        @Override
        public InsertableStructure updateInChI(InChI inChI) {
            return new InsertableStructure(id, inChI);
        }

        @Override
        public String getPrimaryKeyString() {
            return primaryKey;
        }

        @Override
        public void setStatementParameters(PreparedStatement insertStatement) throws SQLException {
            // Positions must match insertIfNotContainedStatement: 1 to 8 supply the selected
            // values, and 9 and 10 supply the NOT EXISTS condition.
            insertStatement.setString(1, (String) id.value);
            insertStatement.setInt(2, speciesId);
            insertStatement.setString(3, types);
            insertStatement.setString(4, name);
            //inchi
            insertStatement.setString(5, inChI.key);
            // Stored in inchi_key_1, which is declared varchar(14).
            insertStatement.setString(6, inChI.key2D());
            insertStatement.setString(7, inChI.in3D);
            insertStatement.setString(8, smiles);

            //if not exists
            insertStatement.setString(9, (String) id.value);
            insertStatement.setInt(10, speciesId);
        }

    }
}
