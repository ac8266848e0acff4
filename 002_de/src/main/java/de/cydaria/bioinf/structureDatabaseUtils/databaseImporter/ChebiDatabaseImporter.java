/*
 * Imports ChEBI into PostgreSQL. It downloads the generic dump zip and the table creation script,
 * unpacks the zip, and drops and recreates the chebiTMP schema. psql then runs the script and one
 * data file per created table. Finally it builds tmpRef.chebi from two sources: PubChem compounds
 * whose synonyms are ChEBI ids, and ChEBI's own structures table for ids PubChem lacked, with any
 * missing InChI or InChI key computed. importTable needs downloadData and extract to have filled
 * BaseDir, and it reads tmpRef.pubchem and tmpPubchem.synonyms, so those tables must already
 * exist; the unknown-structure steps hand the CSV paths in BaseDir to base-class defaults.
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
import de.cydaria.bioinf.structureDatabaseUtils.utils.StreamGobbler;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.hash.TIntObjectHashMap;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.openscience.cdk.exception.CDKException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dumps chebi compounds from pubchem and dumps the chebi db into a separate schema.
 */
public class ChebiDatabaseImporter extends DatabaseImporter {

    /**
     * All paths are fixed in the constructor under workingDir/Chebi; downloadData and extract
     * write them, and isAllInputDataAvailable and importTable read them.
     */
    final Path BaseDir;
    final Path Chebi_dump_zip;
    final Path Chebi_dump_dir;
    final Path Chebi_creation_script;

    /**
     * CSV files shared by the unknown-structure steps: selectAndSaveUnknownStructures writes the
     * unknown file, standardizeUnknowns reads it and writes the other two, and
     * getStandardizedCompoundsNotInPubChem reads the standardized one.
     */
    final Path standardizedStructFile;
    final Path unkownStructuresFile;
    final Path skippedStructuresFile;

    final PubChemDatabaseImporter pubChemDatabaseImporter;

    private final Logger Log = LoggerFactory.getLogger(ChebiDatabaseImporter.class);

    public ChebiDatabaseImporter(Path workingDir, LogToDatabase logToDatabase, ChemicalDatabase database, PubChemDatabaseImporter pubChemDatabaseImporter) {
        super(workingDir, logToDatabase, database);
        BaseDir = workingDir.resolve("Chebi");
        this.pubChemDatabaseImporter = pubChemDatabaseImporter;
        Chebi_dump_zip = BaseDir.resolve("generic_dump_allstar.zip");
        Chebi_dump_dir = BaseDir.resolve("generic_dump_allstar");
        Chebi_creation_script = BaseDir.resolve("pgsql_create_tables.sql");

        standardizedStructFile = BaseDir.resolve("standardized_structures.csv");
        unkownStructuresFile = BaseDir.resolve("unknown_structures.csv");
        skippedStructuresFile = BaseDir.resolve("skipped_structures.csv");

    }

    @Override
    public boolean downloadData() throws IOException {
        FileUtils.createDirectory(BaseDir);  // create directory if it not exists
        String base = "ftp://ftp.ebi.ac.uk/pub/databases/chebi/generic_dumps/";

        // Both files come from the same generic dumps directory; extract unpacks the zip into
        // Chebi_dump_dir, and importTable runs the script.
        FileUtils.download(new URL(base+"generic_dump_allstar.zip"),Chebi_dump_zip);
        FileUtils.download(new URL(base+"pgsql_create_tables.sql"),Chebi_creation_script);
        logToDatabase.addMessageAndSend("downloaded ChEBI");
        return true;
    }

    @Override
    public boolean extract() throws IOException {
        FileUtils.extractZip(Chebi_dump_zip,Chebi_dump_dir);
        return true;
    }

    @Override
    public boolean isAllInputDataAvailable() {
        // Checks the unpacked directory and the script, not the zip, so a downloaded but not yet
        // extracted dump counts as unavailable.
        return Files.exists(Chebi_dump_dir) && Files.exists(Chebi_creation_script);
    }

    @Override
    public boolean processData() throws IOException {
        // Returns true without doing any work; all ChEBI loading happens in importTable.
        return true;
    }

    @Override
    public boolean selectUnknowns(PubChemCompoundSet pubChemCompoundSet) throws IOException {
        return false;
    }

    @Override
    public boolean selectAndSaveUnknownStructures(Set<String> knownInchiKeys2D) {
        // Uses the base-class default with chebi_id as the id column and writes the result to
        // unknown_structures.csv, which standardizeUnknowns reads next.
        return selectAndSaveUnknownStructuresDefault(knownInchiKeys2D,getName(),"chebi_id",unkownStructuresFile,true,true);
    }

    @Override
    public boolean standardizeUnknowns() throws IOException {
        return standardizeUnknowns(unkownStructuresFile,standardizedStructFile,skippedStructuresFile,false);
    }

    @Override
    public Iterator<StructureTableElementWithID>[] getStandardizedCompoundsNotInPubChem() throws IOException {
        // Exactly one iterator, read from the standardized CSV that standardizeUnknowns produced.
        return new Iterator[]{getStandardizedCompoundsNotInPubChemDefault(true,standardizedStructFile)};
    }

    @Override
    public boolean importTable() {
        String dbName = DatabaseProperties.getInstance().Database;
        Log().info("dump Chebi. This will remove the entire 'chebiTMP' schema from database " + dbName);
        Log().info("removing schema and creating new");
        Log().info("for some compounds maybe no structure is available or not convertable to inchi. C and E compounds are used!");
        String schema = "chebiTMP";

        try {
            // CASCADE removes every table left by an earlier run, so the creation script starts on
            // an empty schema; any failure here aborts before psql is started.
            executeStatement("DROP SCHEMA IF EXISTS %s CASCADE", schema);
            executeStatement("CREATE SCHEMA IF NOT EXISTS %s", schema);
        } catch (InterruptedException | SQLException | IOException e) {
            Log().error("Error importing Chebi.", e);
            e.printStackTrace();
            return false;
        }

        try {
            Log().info("run import");
            // The search_path option makes the script's unqualified CREATE TABLE statements land
            // in chebiTMP. With Host "db:6543" the connection string reads "host=db port=6543
            // user=<User> dbname=<db> options=--search_path=chebiTMP". Because runCommand is
            // called with false, psql's echoed output is discarded and only stderr is logged on
            // failure.
            boolean noErrors = runCommand(false, "psql",
                    String.format("%s dbname=%s options=--search_path=%s", psqlHostAndUser(), dbName, schema), "-a",
                    "-f", Chebi_creation_script.toString());
            if (!noErrors) {
                Log().error("Non-Zero exit code importing Chebi.");
                return false;
            }

            // Captures the word after CREATE TABLE when whitespace or a parenthesis follows;
            // "CREATE TABLE compounds (" yields "compounds". Data files are then loaded in the
            // order the script declares the tables.
            Pattern createTablePattern = Pattern.compile("CREATE TABLE\\s+(\\w+)[\\s\\(]");
            try (Scanner s = new Scanner(Chebi_creation_script)) {
                List<String> tables = FileUtils.findAll(s, createTablePattern).map(m -> m.group(1)).collect(Collectors.toList());
                for (String table : tables) {
                    // A null result means no single data file matched this table, and the whole
                    // import stops at the first such table.
                    Path sqlFile = findAndExtractSqlFile(table);
                    if (sqlFile == null) return false;

                    Log().info("sqlFIle: " + sqlFile);
                    noErrors = runCommand(false, "psql",
                            String.format("%s dbname=%s options=--search_path=%s", psqlHostAndUser(), dbName, schema), "-a",
                            "-f", sqlFile.toString());
                    if (!noErrors) {
                        Log().error("Non-Zero exit code importing " + sqlFile.toString());
                        return false;
                    }
                }
            }


        } catch (InterruptedException ie) {
            Log().error("Chebi import was interrupted.", ie);
            ie.printStackTrace();
            return false;
        } catch (IOException ioe) {
            Log().error("Chebi import IO problem.", ioe);
            ioe.printStackTrace();
            return false;
        }


        try {

            String schemaRef = "tmpRef";
            executeStatement("CREATE SCHEMA IF NOT EXISTS %s", schemaRef);
            executeStatement("DROP TABLE IF EXISTS %s.chebi", schemaRef);
            // inchi_key is sized for the 27-character keys that structureIteratorFromDatabaseQuery
            // enforces, and inchi_key_1 for 14 characters.
            executeStatement("CREATE TABLE %s.chebi (chebi_id int PRIMARY KEY, inchi_key varchar(27), inchi_key_1 varchar(14), inchi varchar, smiles varchar)", schemaRef);
            String insertStatement = String.format("INSERT INTO %s.chebi (chebi_id, inchi_key, inchi_key_1, inchi, smiles) VALUES (?,?,?,?,?)", schemaRef);

            // A one-element array lets the lambdas inside structureIteratorFromDatabaseQuery
            // increment the count in place.
            int[] errorCounter = new int[]{0};
            Iterator<InsertableStructureWithSmiles> structureIterator = structureIteratorFromDatabaseQuery(schema,errorCounter);
            // The count is already final here, because structureIteratorFromDatabaseQuery reads
            // and checks every row before it returns the iterator.
            Log().warn(String.format("%s.chebi: skipped %d compounds while importing because they could not be parsed.",schemaRef,errorCounter[0]));

            copyStructureToDatabase(insertStatement, schemaRef, "chebi", structureIterator, true, true);

            logToDatabase.addMessageAndSend(String.format("%s.chebi: skipped %d compounds while importing because they could not be parsed.",schemaRef,errorCounter[0]));
            logToDatabase.addMessageAndSend("created schema chebiTMP");
            return true;
        } catch (InterruptedException | SQLException | IOException e) {
            Log().error("Error importing Chebi.", e);
            e.printStackTrace();
            return false;
        }


    }

    /**
     * Builds a map from ChEBI id to structure. PubChem rows are read first and take precedence, so
     * ChEBI's own rows are read only for ids not yet present. Entries without SMILES are dropped,
     * a missing InChI is computed from the SMILES, and a missing key is computed from the InChI. A
     * RuntimeException is thrown if a computed key is not 27 characters or if any kept entry still
     * lacks SMILES, InChI or key. importTable does not catch that exception.
     */
    private Iterator<InsertableStructureWithSmiles> structureIteratorFromDatabaseQuery(String schema,int[] errorCounter) throws InterruptedException, SQLException, IOException {
        // Capacity 1000 and load factor 0.75; -1 is the map's no-entry key value.
        TIntObjectHashMap<InsertableStructureWithSmiles> chebiIDToStructures = new TIntObjectHashMap<>(1000,.75f,-1);

        String pubchemSchema = "tmpPubchem";
        String schemaRef = "tmpRef";
        // String.format turns %% into a single %, so the query matches LIKE 'chebi:%'; lower()
        // makes "ChEBI:15377" and "CHEBI:15377" both match.
        String selectionStatementChebiFromPubChem = String.format("SELECT p.compound_id, s.name, inchi_key, inchi, smiles FROM %s.pubchem as p join %s.synonyms as s on (p.compound_id = s.compound_id) where lower(name) like 'chebi:%%'",schemaRef,pubchemSchema);
        Log().info("select chebi compounds from pubchem.");
        database.useConnection(pool -> {
            Connection connection = pool.connection;
            try (PreparedStatement statement = connection.prepareStatement(selectionStatementChebiFromPubChem);
                 ResultSet resultSet = statement.executeQuery()) {

                while (resultSet.next()) {
                    int pubchemid = resultSet.getInt(1);
                    String[] chebiidString = resultSet.getString(2).split(":");
                    // "CHEBI:15377" splits into two parts and is accepted. "CHEBI:15377 x" fails
                    // the space test, and "CHEBI:" splits into one part because split drops
                    // trailing empty strings. Both rejected forms are counted as errors.
                    if (chebiidString.length == 2 && !chebiidString[1].trim().contains(" ") && isInt(chebiidString[1].trim())) {
                        int chebiid = Integer.parseInt(chebiidString[1].trim());
                        String inchiKey1 = resultSet.getString(3);
                        String inchi = resultSet.getString(4);
                        String smiles = resultSet.getString(5);

                        // If several synonyms map to the same ChEBI id, the last row read replaces
                        // the earlier ones.
                        chebiIDToStructures.put(chebiid, new InsertableStructureWithSmiles(chebiid, new InChI(inchiKey1, inchi), smiles));
                    } else {
                        Log().warn("chebi id in pubchem malformatted: " + resultSet.getString(2));
                        errorCounter[0]++;
                    }

                }
            }
            return null;

        });
        Log().info(String.format("selected %d chebi compounds from pubchem.",chebiIDToStructures.size()));
        TIntObjectHashMap<InsertableStructureWithSmiles> addictionalChebiIDToStructures = new TIntObjectHashMap<>(1000, .75f, -1);
        // Keeps only compounds with status C or E that have no parent, and skips molfile rows.
        // Each remaining row holds one representation (SMILES, InChI or InChIKey) of a compound.
        String selectionStatementChebi = String.format("SELECT compound_id, structure, type FROM %s.structures as s JOIN %s.compounds as c ON (c.id = s.compound_id) WHERE (c.status='C' or c.status='E') AND c.parent_id IS NULL AND s.type NOT LIKE 'mol'", schema, schema);
        Log().info("select additional  chebi compounds.");

        database.useConnection(pool -> {
            Connection connection = pool.connection;
            try (PreparedStatement statement = connection.prepareStatement(selectionStatementChebi);
                 ResultSet resultSet = statement.executeQuery()) {

                while (resultSet.next()) {
                    int chebiid = resultSet.getInt(1);
                    // Ids already found through PubChem keep their PubChem structure, so ChEBI's
                    // own rows are ignored for them.
                    if (chebiIDToStructures.containsKey(chebiid)) continue;
                    String type = resultSet.getString(3);
                    // One id may have SMILES, InChI and InChIKey rows in any order, so each branch
                    // either creates the entry or fills in its field of an existing one. Rows of
                    // any other type are ignored.
                    if (type.equals("SMILES")) {
                        String smiles = resultSet.getString(2);
                        InsertableStructureWithSmiles structure = addictionalChebiIDToStructures.get(chebiid);
                        if (structure == null) {
                            structure = new InsertableStructureWithSmiles(chebiid, new InChI(null, null), smiles);
                            addictionalChebiIDToStructures.put(chebiid, structure);
                        } else {
                            structure.setSmiles(smiles);
                        }
                    } else if (type.equals("InChI")) {
                        String inchi = resultSet.getString(2);
                        InsertableStructureWithSmiles structure = addictionalChebiIDToStructures.get(chebiid);
                        if (structure == null) {
                            structure = new InsertableStructureWithSmiles(chebiid, new InChI(null, inchi), null);
                            addictionalChebiIDToStructures.put(chebiid, structure);
                        } else {
                            // The object returned by updateInChI is what gets stored, so it is put
                            // back into the map.
                            structure = structure.updateInChI(new InChI(structure.getInChI().key, inchi));
                            addictionalChebiIDToStructures.put(chebiid, structure);
                        }
                    } else if (type.equals("InChIKey")) {
                        String inchikey = resultSet.getString(2);
                        InsertableStructureWithSmiles structure = addictionalChebiIDToStructures.get(chebiid);
                        if (structure == null) {
                            structure = new InsertableStructureWithSmiles(chebiid, new InChI(inchikey, null), null);
                            addictionalChebiIDToStructures.put(chebiid, structure);
                        } else {
                            structure = structure.updateInChI(new InChI(inchikey, structure.getInChI().in3D));
                            addictionalChebiIDToStructures.put(chebiid, structure);
                        }
                    }

                }
            }
            return null;

        });

        // Second pass: it counts and decides which entries to drop, but removals are collected in
        // remove and applied only after the loop.
        int onlySmiles = 0;
        int noSmiles = 0;
        TIntList remove = new TIntArrayList();
        for (int key : addictionalChebiIDToStructures.keys()) {
            InsertableStructureWithSmiles structure = addictionalChebiIDToStructures.get(key);

            // An entry without SMILES is dropped even if it has an InChI and key, because every
            // stored row needs a SMILES.
            if (structure.getSmiles() == null) {
                noSmiles += 1;
                remove.add(key);
            } else if (structure.getInChI().in3D == null) { // only smiles
                onlySmiles +=1;
                try {
                    InChI inChI = InChIUtils.getInchiAndInchiKey(structure.getSmiles());
                    // A computed result is used only if both InChI and key are present and the
                    // InChI is non-empty; a key of any length other than 27 aborts the whole
                    // import.
                    if (inChI != null && inChI.in3D != null && inChI.key != null && inChI.in3D.length() != 0) {
                        if (inChI.key.length() != 27)
                            throw new RuntimeException("inchi key has unexpected size for " + key + ": " + inChI.key);
                        structure = structure.updateInChI(inChI);
                        addictionalChebiIDToStructures.put(key, structure);
                    } else {
                        Log().warn("cannot compute inchi for chebi id: " + key + " with smiles " + structure.getSmiles());
                        remove.add(key);
                    }
                } catch (CDKException | IOException e) {
                    Log().warn("cannot compute inchi for chebi id: " + key);
                    remove.add(key);
                    // Only exceptions raise the parse-error counter; a conversion that returns no
                    // usable InChI is dropped without counting.
                    errorCounter[0]++;
                }
            } else if (structure.getInChI().key == null) { //compute inchi key
                String inchiKey = InChIUtils.inchi2inchiKey(structure.getInChI().in3D);
                if (inchiKey != null) {
                    if (inchiKey.length() != 27)
                        throw new RuntimeException("inchi key has unexpected size for " + key + ": " + inchiKey);
                    structure = structure.updateInChI(new InChI(inchiKey, structure.getInChI().in3D));
                    addictionalChebiIDToStructures.put(key, structure);
                } else {
                    remove.add(key);
                }
            }
        }
        // Taken before removal, so the log line shows the total found, then the number kept.
        int beforeSize = addictionalChebiIDToStructures.size();
        remove.forEach(r -> {
            addictionalChebiIDToStructures.remove(r);
            return true;
        });
        Log().info(String.format("selectd %d additional structures from chebi structures table. %d had no smiles. %d only had a smiles but no inchi. %d kept after removing erroneous.",beforeSize, noSmiles, onlySmiles, addictionalChebiIDToStructures.size()));
        // No key clashes are possible, because ids from PubChem were skipped when reading ChEBI
        // rows.
        chebiIDToStructures.putAll(addictionalChebiIDToStructures);



        // Final invariant check over both sources. A PubChem row with empty SMILES, InChI or key
        // fails here, because only ChEBI-derived entries were repaired above.
        for (int key : chebiIDToStructures.keys()) {
            InsertableStructureWithSmiles structure = chebiIDToStructures.get(key);
            if (structure.getSmiles() == null || structure.getSmiles().length() == 0)
                throw new RuntimeException("smiles null for " + key);
            if (structure.getInChI() == null || structure.getInChI().in3D == null || structure.getInChI().in3D.length() == 0)
                throw new RuntimeException("inchi null for " + key);
            if (structure.getInChI().key == null || structure.getInChI().key.length() == 0)
                throw new RuntimeException("inchi key null for " + key);
        }

        Log().info(String.format("extracted %d chebi compounds",chebiIDToStructures.size()));

        return chebiIDToStructures.valueCollection().iterator();
    }

    /**
     * Looks for a table's data file in this order: table.sql, then table.sql.gz (decompressed to
     * table.sql), then a single file whose name starts with the table name minus its last
     * character and ends in .sql, then the same for .sql.gz. It returns null if no step finds
     * exactly one file.
     */
    private Path findAndExtractSqlFile(String table) throws IOException {
        Path sqlFile = Chebi_dump_dir.resolve(table + ".sql");
        if (Files.exists(sqlFile)) return sqlFile;

        Path gzFile = Chebi_dump_dir.resolve(table + ".sql.gz");
        if (Files.exists(gzFile)) {
            FileUtils.decompressGzipFile(gzFile, sqlFile);
            return sqlFile;
        }

        // Dropping the last character lets a plural table name match a singular file prefix;
        // "compounds" becomes "compound" and matches "compound_origins.sql" as well as
        // "compound.sql". The regex guarantees at least one character, so substring cannot fail.
        String prefix = table.substring(0, table.length() - 1);
        List<Path> files;
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(Chebi_dump_dir, p -> hasPrefixAndSuffix(p.getFileName().toString(), prefix, ".sql"))) {
            files = StreamSupport.stream(ds.spliterator(), false).collect(Collectors.toList());
        }
        if (files.size() == 1) return files.get(0);

        // More than one .sql match is treated as ambiguous and stops the search, without trying
        // the .sql.gz files.
        if (files.size() > 1) {
            Log().error("No distinct sql found for table: " + table);
            return null;
        }

        try (DirectoryStream<Path> ds = Files.newDirectoryStream(Chebi_dump_dir, p -> hasPrefixAndSuffix(p.getFileName().toString(), prefix, ".sql.gz"))) {
            files = StreamSupport.stream(ds.spliterator(), false).collect(Collectors.toList());
        }
        if (files.size() == 1) {
            Path f = files.get(0);
            // The archive is unpacked next to itself under the name FileUtils derives from it, and
            // that path is returned.
            String name = FileUtils.getFilenameWithoutExtention(f);
            sqlFile = f.resolveSibling(name);
            FileUtils.decompressGzipFile(f, sqlFile);
            return sqlFile;
        }

        Log().error("No distinct sql.gz found for table: " + table);
        return null;
    }


    /**
     * Runs an external command with PGPASSWORD set from the database properties. With
     * logInfoInputStream, stdout is forwarded to the info log on a separate thread; otherwise it
     * is discarded to /dev/null. It waits for the process to exit, returns true on exit code 0,
     * and otherwise logs the stderr contents and returns false.
     */
    private boolean runCommand(boolean logInfoInputStream, String... command) throws IOException, InterruptedException {
        Log().info("Run command: " + Arrays.toString(command));
        ProcessBuilder builder = new ProcessBuilder();
        builder.command(command);
        builder.environment().put("PGPASSWORD", DatabaseProperties.getInstance().Pw);
        Process process;
        if (logInfoInputStream) {
            process = builder.start();
            StreamGobbler streamGobbler = new StreamGobbler(process.getInputStream(), Log()::info);
            Executors.newSingleThreadExecutor().submit(streamGobbler);
        } else {
            process = builder.redirectOutput(new File("/dev/null"))
                    .start();
        }
        int exitCode = process.waitFor();
        if (exitCode == 0) return true;
        builder.redirectInput();
        Log().error(FileUtils.toString(process.getErrorStream()));
        return false;
    }

    /**
     * the host, port and user of database.properties for psql's connection string
     */
    private String psqlHostAndUser() {
        final DatabaseProperties properties = DatabaseProperties.getInstance();
        final String[] hostAndPort = properties.Host.split(":");
        // A Host without a colon gets PostgreSQL's default port; "localhost" gives port 5432 and
        // "db:6543" gives port 6543.
        return String.format("host=%s port=%s user=%s", hostAndPort[0], hostAndPort.length > 1 ? hostAndPort[1] : "5432", properties.User);
    }

    private boolean hasPrefixAndSuffix(String s, String prefix, String suffix) {
        return s.startsWith(prefix) && s.endsWith(suffix);
    }

    /**
     * Accepts exactly the strings Integer.parseInt accepts, such as "15377" or "-3", and rejects
     * values outside the int range, so the parse after this check cannot throw.
     */
    private boolean isInt(String s) {
        try {
            Integer.parseInt(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    public String getInstructions() {
        return null;
    }

    @Override
    public String getName() {
        return "ChEBI";
    }

    @Override
    public RefTableWithFlag[] getRefTables() {
        // Describes tmpRef.chebi, the table importTable fills, keyed by chebi_id and tagged with
        // the CHEBI source flag.
        RefTableWithFlag table = new RefTableWithFlag("chebi","tmpRef",DatasourceService.Sources.CHEBI.flag,"chebi_id",true);
        return new RefTableWithFlag[]{table};
    }

    @Override
    public RefTableWithFlag[] getRefTablesForStandardizedSmilesStructures() {
        // Same schema, id column and flag as getRefTables, but for the table holding standardized
        // SMILES structures.
        RefTableWithFlag table = new RefTableWithFlag("chebi_standardized_SMILES","tmpRef",DatasourceService.Sources.CHEBI.flag,"chebi_id",true);
        return new RefTableWithFlag[]{table};
    }

    @Override
    protected Logger Log() {
        return Log;
    }
}
