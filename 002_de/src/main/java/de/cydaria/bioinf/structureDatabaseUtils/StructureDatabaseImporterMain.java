/*
 * Builds a PostgreSQL chemical structure database from several source importers, and can also
 * standardize SMILES from a tab-separated file. The command-line entry parses options and runs the
 * chosen steps in a fixed order: init, download, extract, process, import, select and standardize
 * unknowns, test, build and enrich the structures table, build formulas and indices, then list and
 * move the final tables. Each importer step walks the shared importer list in order and stops at
 * the first failure, and main2 then exits with status 1. All steps share one ChemicalDatabase, one
 * LogToDatabase and the PubChem importer, and they work in temporary schemas named in
 * database.properties. Only the final move step replaces the pubchem, ref, public, chebi, plantcyc
 * and biocyc schemas.
 */
package de.cydaria.bioinf.structureDatabaseUtils;

import com.lexicalscope.jewel.cli.CliFactory;

import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.chem.Smiles;
import de.cydaria.bioinf.chemdb.ChemicalDatabase;
import de.cydaria.bioinf.chemdb.DatasourceService;
import de.cydaria.bioinf.structureDatabaseUtils.databaseImporter.BiocycDatabaseImporter;
import de.cydaria.bioinf.structureDatabaseUtils.databaseImporter.ChebiDatabaseImporter;
import de.cydaria.bioinf.structureDatabaseUtils.databaseImporter.HMDBDatabaseImporter;
import de.cydaria.bioinf.structureDatabaseUtils.databaseImporter.HSDBDatabaseImporter;
import de.cydaria.bioinf.structureDatabaseUtils.databaseImporter.KeggDatabaseImporter;
import de.cydaria.bioinf.structureDatabaseUtils.databaseImporter.MeshDatabaseImporter;
import de.cydaria.bioinf.structureDatabaseUtils.databaseImporter.MineDatabaseImporter;
import de.cydaria.bioinf.structureDatabaseUtils.databaseImporter.PlantcycDatabaseImporter;
import de.cydaria.bioinf.structureDatabaseUtils.databaseImporter.PubChemDatabaseImporter;
import de.cydaria.bioinf.structureDatabaseUtils.databaseImporter.UNPDDatabaseImporter;
import de.cydaria.bioinf.structureDatabaseUtils.databaseImporter.YMDBDatabaseImporter;
import de.cydaria.bioinf.structureDatabaseUtils.utils.DatabaseUtils;
import de.cydaria.bioinf.structureDatabaseUtils.utils.InChIUtils;
import de.cydaria.bioinf.structureDatabaseUtils.utils.PubChemStandardizer;

import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TObjectLongHashMap;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.openscience.cdk.exception.CDKException;
import org.slf4j.LoggerFactory;

/**
 * Holds the database handle and the ordered importer list built by the constructor. The
 * constructor loads database.properties through DatabaseProperties.initFromPropertiesFile, and the
 * steps later read schema names through DatabaseProperties.getInstance(), so construct an instance
 * before calling any step.
 */
public class StructureDatabaseImporterMain {

    /**
     * Root directory that holds database.properties and the list/move notification file; the same
     * path is handed to every importer.
     */
    private final Path workingDir;
    /**
     * Kept apart from the list because selectUnknowns, createStructureTableFromPubchem and
     * collectNamesFromPubChemTest call PubChem-specific readers on it, and the ChEBI, HSDB and
     * KEGG importers receive it. disableImporter only removes the list entry, so this field stays
     * set even when "PubChem" is disabled.
     */
    private PubChemDatabaseImporter pubChemDatabaseImporter;
    /**
     * Ordered list that every per-importer step iterates; its order is the order in which sources
     * are downloaded, processed and imported, and disableImporter shrinks it.
     */
    private List<DatabaseImporter> databaseImporters;
    /**
     * Single database wrapper whose useConnection callbacks supply the JDBC connections for every
     * SQL step in this class.
     */
    private ChemicalDatabase database;
    /**
     * Writes progress messages to the database through the same ChemicalDatabase; several steps
     * call addMessageAndSend after a successful bulk load.
     */
    private LogToDatabase logToDatabase;


    // just a quick and dirty mainfunction
    public static void main(String... args) throws IOException {
        // No arguments or the importer's options (ImporterOptions) run the database build.
        if (args.length == 0 || args[0].startsWith("-") && !args[0].equalsIgnoreCase("--help")) {
            // Java binds && tighter than ||, so this branch runs for an empty command line or for
            // any first argument that starts with "-" other than "--help". main2 then prints its
            // help for the empty case or parses ImporterOptions.
            main2(args);
            return;
        }
        // Reached only when the first argument does not start with "-" or is "--help". More than
        // one argument, or exactly "--help", prints the usage text for the SMILES standardizer and
        // does nothing else.
        if (args.length != 1 || args[0].equalsIgnoreCase("--help")){
            System.out.println("Argument is a tab separated csv file with columns  ['id', 'SMILES'], but no header row. These SMILES will be standardized");
            return;
        }

        Path nonStandardStructures = Paths.get(args[0]);
        // Output paths sit next to the input and append a suffix to its full file name. For
        // example, "mols.tsv" yields "mols.tsv_standardized" for good rows and "mols.tsv_failed"
        // for rows that could not be standardized.
        Path standardizedStructFile = nonStandardStructures.resolveSibling(nonStandardStructures.getFileName().toString() + "_standardized");
        Path failedStructFile = nonStandardStructures.resolveSibling(nonStandardStructures.getFileName().toString() + "_failed");

        // The reader/writer passed here reads and writes only the id and SMILES columns, which
        // matches the header-less two-column input described in the usage text.
        DatabaseImporter.standardizeUnknowns(nonStandardStructures, standardizedStructFile, failedStructFile, new DatabaseImporter.StandardizationObjectReaderWriterOnlyIDAndSmiles(), false, LoggerFactory.getLogger(StructureDatabaseImporterMain.class));
    }


    /**
     * Parses ImporterOptions and runs each requested step in the order written below, whatever
     * order the flags had on the command line. A single run can chain several steps, and the first
     * step that returns false ends the process with exit status 1.
     */
    public static void main2(final String... args) {

        // An empty argument array prints the option help and exits with status 0 before any
        // logging setup or database connection.
        if (args.length == 0){
            System.out.println(CliFactory.createCli(ImporterOptions.class).getHelpMessage());
            System.exit(0);
        }

        // Root log level INFO plus a default console appender, configured before the importers are
        // constructed so that their log output is visible.
        Logger.getRootLogger().setLevel(Level.INFO);
        BasicConfigurator.configure();

        // Invalid options make parseArguments throw here, so nothing is read from the working
        // directory before the options are valid.
        final ImporterOptions options = CliFactory.createCli(ImporterOptions.class).parseArguments(args);
        Path workingDir = Paths.get(options.workingDir());
        StructureDatabaseImporterMain main = null;
        try {
            main = new StructureDatabaseImporterMain(workingDir);
        } catch (IOException e) {
            e.printStackTrace();
            System.exit(1);
        }

        // Instructions and importer listing are information-only modes that exit with status 0
        // before any step runs. The instructions text is printed for every importer still in the
        // list.
        if (options.isInstructions()) {
            System.out.println("First, run download. Afterwards manually download the following files:");
            main.printInstructions();
            System.exit(0);
        }

        if (options.isListImporters()){
            main.printImporters();
            System.exit(0);
        }

        // disable some importers
        if (options.disable() != null){
            // Disabling happens before any step, so each later step skips the removed sources.
            // Names are matched case-insensitively, and an unknown name exits with status 1 even
            // if earlier names in the same list were already removed.
            for (String importer : options.disable()) {
                if (!main.disableImporter(importer)){
                    System.err.println("cannot find specified importer: "+importer);
                    System.exit(1);
                }else {
                    System.out.println("disabled "+importer);
                }
            }
        }

        // first init database
        if (options.isInit()) {
            // Initialization must succeed before any other step, because it creates the temporary
            // schemas and the updateLog table that later steps write into.
            if (!main.init()) {
                System.err.println("Failed to initialize");
                System.exit(1);
            }
        }

        // download data
        if (options.isDownload()) {
            if (!main.download()) {
                System.err.println("Failed to download");
                System.exit(1);
            }
        }

        // extract download data
        if (options.isExtractData()) {
            if (!main.extractData()) {
                System.err.println("Failed to extract data");
                System.exit(1);
            }
        }

        // process extracted data
        if (options.isProcessData()) {
            if (!main.processData()) {
                System.err.println("Failed to process data");
                System.exit(1);
            }
        }

        // import processed data to DB
        if (options.isImport()) {
            if (!main.importTables()) {
                System.err.println("Failed to import tables");
                System.exit(1);
            }
        }

        // select unknown structures and store to DB
        if (options.isSelectUnknowns()) {
            if (!main.selectUnknowns()) {
                System.err.println("Failed to select unknown structures");
                System.exit(1);
            }
        }

        // Standardizing runs after selecting unknowns in the same invocation, so one run can
        // select unknown structures and then standardize them.
        if (options.isStandardizeUnknowns()){
            if (!main.standardizeUnknowns()){
                System.err.println("Failed to standardize unknown structures");
                System.exit(1);
            }
        }

        // only test
        if (options.isTest()) {
            if (!main.test()) {
                System.err.println("Problems occurred while testing tables");
                System.exit(1);
            }
        }

        // The structures-table steps are ordered on purpose. First the table is created from
        // PubChem. Then the other sources add their own new structures, flags and charge layers
        // are ORed in from the reference tables, old bio flags are restored, and names are handled
        // last.
        if (options.isCreateStructuresTable()) {
            if (!main.createStructureTableFromPubchem()) {
                System.err.println("Failed to create structures table");
                System.exit(1);
            }
        }

        if(options.isAddStructures()){
            if (!main.addToStructuresTable()) {
                System.err.println("Failed to add structures");
                System.exit(1);
            }
        }

        if(options.isUpdateStructures()){
            if (!main.updateStructureTable()) {
                System.err.println("Failed to update structures");
                System.exit(1);
            }
        }

        if(options.isUpdateOldBioFlags()) {
            if (!main.updateBioFlagsFromOld()) {
                System.err.println("Failed to add old bio flags");
                System.exit(1);
            }
        }

        if (options.isAddBestNames()) {
            if (!main.collectNames()) {
                System.err.println("Failed to add names");
                System.exit(1);
            }
            // collectNames always returns true, so this message is printed whenever the names
            // option is given.
            System.out.println("Structures table successfully created. Now you can compute fingerprints and XLOGP with a different tool");
        }

        // The formula table is derived from the current contents of the structures table, so it
        // reflects only the structure steps that have already run.
        if (options.isCreateFormulasTable()){
            if (!main.createFormulaTable()) {
                System.err.println("Failed to create formulas table");
                System.exit(1);
            }
        }

        if (options.isCreateIndicesOnStructuresTable()) {
            if (!main.createIndicesOnStructuresTable()) {
                System.err.println("Failed to create indices");
                System.exit(1);
            }
        }

        // A marker file in the working directory links two separate runs. A listing run creates
        // it, and a later move run requires and consumes it, so tables are moved only after
        // someone has seen what will be removed.
        final Path notificationFile = workingDir.resolve("list-final-tables-command-executed.tmp");
        // Files.createFile throws if the marker already exists, so listing twice without a move in
        // between fails with exit status 1 until the file is removed.
        if (options.isListFinal()) {
            if (!main.listFinalTablesBeforeMoving()) {
                System.err.println("Failed to list final tables");
                System.exit(1);
            }else {
                try {
                    Files.createFile(notificationFile);
                } catch (IOException e) {
                    System.err.println("Failed to create notification file");
                    e.printStackTrace();
                    System.exit(1);
                }
            }
        }
        if (options.isMoveFinal()) {
            // Asking for list and move in the same run stops here after the listing has already
            // created the marker. A following run with only the move option can then proceed.
            if (options.isListFinal()){
                System.out.println("Please, first look at the list of tables which will be moved and removed");
                System.exit(1);
            }
            // The marker is deleted before moving, so each move needs a fresh listing. If the move
            // fails afterwards, the listing has to be run again before another attempt.
            if (Files.exists(notificationFile)){
                try {
                    Files.delete(notificationFile);
                } catch (IOException e) {
                    System.err.println("Failed to delete notification file");
                    e.printStackTrace();
                    System.exit(1);
                }
            }else {
                System.out.println("Please, first run command to list tables which will be moved and removed");
                System.exit(1);
            }
            // The move replaces the live schemas inside a single transaction. The listing shown
            // earlier and the actual move compute their table lists separately.
            if (!main.moveFinalTables()) {
                System.err.println("Failed to move final tables");
                System.exit(1);
            }
        }

    }

    /**
     * Reads database.properties from the working directory, opens the database wrapper and builds
     * the importer list. A missing or unreadable properties file prints a hint to stderr and
     * rethrows the IOException, which main2 turns into exit status 1.
     */
    public StructureDatabaseImporterMain(Path workingDir) throws IOException {
        DatabaseProperties dbProp;
        try {
            Path propertiesFile = workingDir.resolve("database.properties");
            dbProp = DatabaseProperties.initFromPropertiesFile(propertiesFile);
        } catch (IOException e) {
            writeError("Error while reading properties. Expect a file 'database.properties' in working directory "+workingDir);
            throw e;
        }

        // Very large socket, connect and cancel timeouts (100000000 each) and TCP keep-alive are
        // passed with the connection, so long bulk inserts and streamed selects are not cut off by
        // the driver's timeouts.
        Properties connectionProps = new Properties();
        connectionProps.put("socketTimeout", 100000000);
        connectionProps.put("connectTimeout", 100000000);
        connectionProps.put("cancelSignalTimeout", 100000000);
        connectionProps.put("tcpKeepAlive", true);

        // The connection target is host and database name joined with a slash. For example, Host
        // "localhost:5432" and Database "chem" give "localhost:5432/chem".
        this.database = new ChemicalDatabase(dbProp.Host + "/" + dbProp.Database, dbProp.User, dbProp.Pw, connectionProps);

        this.workingDir = workingDir;
        logToDatabase = new LogToDatabase(database);
        // The PubChem importer is created first because the ChEBI, HSDB and KEGG importers below
        // receive this same instance.
        this.pubChemDatabaseImporter = new PubChemDatabaseImporter(workingDir, logToDatabase, database, 6);
        this.databaseImporters = new ArrayList<>();
        // List order is execution order. PubChem comes first, so its download, processing and
        // import happen before the sources that reference it.
        databaseImporters.add(pubChemDatabaseImporter);
        databaseImporters.add(new BiocycDatabaseImporter(workingDir, logToDatabase, database));
        databaseImporters.add(new ChebiDatabaseImporter(workingDir, logToDatabase, database, pubChemDatabaseImporter));
        databaseImporters.add(new HMDBDatabaseImporter(workingDir, logToDatabase, database));
        databaseImporters.add(new HSDBDatabaseImporter(workingDir, logToDatabase, database, pubChemDatabaseImporter));
        databaseImporters.add(new KeggDatabaseImporter(workingDir, logToDatabase, database, pubChemDatabaseImporter));
        databaseImporters.add(new MeshDatabaseImporter(workingDir, logToDatabase, database));
        databaseImporters.add(new MineDatabaseImporter(workingDir, logToDatabase, database));
        databaseImporters.add(new PlantcycDatabaseImporter(workingDir, logToDatabase, database));
        databaseImporters.add(new UNPDDatabaseImporter(workingDir, logToDatabase, database));
        databaseImporters.add(new YMDBDatabaseImporter(workingDir, logToDatabase, database));


    }

    /**
     * Removes the first importer whose name equals the argument, ignoring case, and reports
     * whether one was found. The iterator's remove is used so the list is not modified under a
     * for-each loop.
     */
    private boolean disableImporter(String name) {
        final Iterator<DatabaseImporter> importerIterator = databaseImporters.iterator();
        while (importerIterator.hasNext()){
            final DatabaseImporter databaseImporter = importerIterator.next();
            if (databaseImporter.getName().equalsIgnoreCase(name)){
                importerIterator.remove();
                return true;
            }
        }
        return false;
    }

    /**
     * Prints each remaining importer's name and manual-download instructions, substituting "no
     * instructions." when an importer returns null.
     */
    private void printInstructions() {
        for (DatabaseImporter databaseImporter : databaseImporters) {
            final String instructions = databaseImporter.getInstructions();
            System.out.println("Database: "+databaseImporter.getName());
            System.out.println(instructions == null ? "no instructions.": instructions);
            System.out.println();
        }
    }

    /**
     * Prints one importer name per line in list order; these are the names that the disable option
     * accepts.
     */
    private void printImporters() {
        for (DatabaseImporter databaseImporter : databaseImporters) {
            System.out.println(databaseImporter.getName());
        }
    }

    /**
     * Calls downloadData on each importer in list order. A false result or an IOException stops
     * the loop and returns false, so importers later in the list are not attempted; importers that
     * already finished keep their downloaded files.
     */
    public boolean download(){
        for (DatabaseImporter databaseImporter: databaseImporters) {
            writeInfo("download "+databaseImporter.getName());
            try {
                final boolean success = databaseImporter.downloadData();
                if (!success){
                    writeError("Cannot download all necessary data for "+databaseImporter.getName());
                    return false;
                }
            } catch (IOException e) {
                writeError("Cannot download all necessary data for "+databaseImporter.getName()+"\nReason: "+e.getMessage());
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Runs extract per importer with the same stop-at-first-failure pattern as download.
     */
    public boolean extractData() {
        for (DatabaseImporter databaseImporter : databaseImporters) {
            writeInfo("extract data for "+databaseImporter.getName());
            try {
                final boolean success = databaseImporter.extract();
                if (!success){
                    writeError("Cannot extract data for "+databaseImporter.getName());
                    return false;
                }
            } catch (IOException e) {
                writeError("Cannot extract data for "+databaseImporter.getName()+"\nReason: "+e.getMessage());
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Runs processData per importer; the first false result or IOException ends the step with
     * false.
     */
    public boolean processData() {
        for (DatabaseImporter databaseImporter : databaseImporters) {
            writeInfo("process data for "+databaseImporter.getName());
            try {

                final boolean success = databaseImporter.processData();
                if (!success){
                    writeError("Cannot process data for "+databaseImporter.getName());
                    return false;
                }

            } catch (IOException e) {
                writeError("Cannot process data for "+databaseImporter.getName()+"\nReason: "+e.getMessage());
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Loads the set of PubChem 2D InChIKeys into memory once and hands the same set to every other
     * importer. Each importer can then pick out and save the structures that PubChem lacks.
     */
    public boolean selectUnknowns(){
        // read structures from PubChem
        writeInfo("read PubChem smiles ");
        Set<String> pubChemCompoundSet = null;
        try {
             // Reading fails before any importer is touched, so an unreadable PubChem file leaves
             // every importer's unknown-structure output unchanged.
             pubChemCompoundSet = pubChemDatabaseImporter.readInchiKey2D();
        } catch (IOException e) {
            writeError("Cannot read PubChem structures from file\nReason: "+e.getMessage());
            e.printStackTrace();
            return false;
        }

        for (DatabaseImporter databaseImporter : databaseImporters) {
            // The PubChem importer is skipped by its name, ignoring case, since its own structures
            // are by definition in the PubChem set.
            if (databaseImporter.getName().equalsIgnoreCase("PubChem")) {
                continue;
            }
            writeInfo("select unknowns for " + databaseImporter.getName());
            if (!databaseImporter.selectAndSaveUnknownStructures(pubChemCompoundSet)) {
                writeError("Cannot select unknowns from " + databaseImporter.getName());
                return false;
            }
        }
        return true;
    }

    /**
     * Standardizes each importer's unknown structures in list order, with the same
     * stop-at-first-failure pattern as the other per-importer steps.
     */
    public boolean standardizeUnknowns() {
        for (DatabaseImporter databaseImporter : databaseImporters) {
            writeInfo("standardize structres from "+databaseImporter.getName());
            try {

                final boolean success = databaseImporter.standardizeUnknowns();
                if (!success){
                    writeError("Cannot standardize data for "+databaseImporter.getName());
                    return false;
                }

            } catch (IOException e) {
                writeError("Cannot standardize data for "+databaseImporter.getName()+"\nReason: "+e.getMessage());
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Imports each importer's processed data into its tables in list order.
     */
    public boolean importTables(){
        for (DatabaseImporter databaseImporter : databaseImporters) {
            writeInfo("import tables from "+databaseImporter.getName());
            try {

                // Input availability is checked before any import for that source. A missing file
                // makes the step fail without touching that importer's tables, but importers
                // earlier in the list have already imported.
                if (!databaseImporter.isAllInputDataAvailable()){
                    writeError("Not all necessary data available for "+databaseImporter.getName());
                    return false;
                }

                final boolean success = databaseImporter.importTable();
                if (!success){
                    writeError("Cannot import data for "+databaseImporter.getName());
                    return false;
                }

            } catch (IOException e) {
                writeError("Cannot import data for "+databaseImporter.getName()+"\nReason: "+e.getMessage());
                e.printStackTrace();
                return false;
            }
        }
        return true;
    }

    /**
     * Checks only the reference schema named SchemaTmpRef. Small tables produce warnings rather
     * than a failure, so the step returns false only when listing or counting throws.
     */
    protected boolean test(){
        DatabaseProperties dbProp = DatabaseProperties.getInstance();
        String schemaRef = dbProp.SchemaTmpRef;

        try {
            writeInfo("test size of created tables");
            testSizeOfCreatedTables(schemaRef);
        } catch (IOException | SQLException | InterruptedException e) {
            writeError("Error while testing size of tables");
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Creates the temporary schemas and the updateLog table. IF NOT EXISTS makes every statement
     * idempotent, so init can be rerun on a database that is already initialized.
     */
    protected boolean init(){
        DatabaseProperties dbProp = DatabaseProperties.getInstance();

        try {
            // Without a connection, init reports "no connection" and returns false, and main2
            // exits before any other step.
            if (database.hasConnection(10)){
                writeInfo("has connection");
                database.useConnection(holder -> {
                    Connection c = holder.connection;
                    // Schema names come from database.properties and are formatted straight into
                    // the SQL text, so they must be valid unquoted identifiers.
                    try (PreparedStatement stm = c.prepareStatement(String.format("CREATE SCHEMA IF NOT EXISTS %s", dbProp.SchemaTmpPubChem))){
                        return stm.execute();
                    }
                });
                database.useConnection(holder -> {
                    Connection c = holder.connection;
                    // Two CREATE SCHEMA statements are sent as one semicolon-separated text
                    // through a single prepared statement.
                    try (PreparedStatement stm = c.prepareStatement(String.format("CREATE SCHEMA IF NOT EXISTS %s; CREATE SCHEMA IF NOT EXISTS %s", dbProp.SchemaTmp, dbProp.SchemaTmpRef))){
                        return stm.execute();
                    }
                });
                database.useConnection(holder -> {
                    Connection c = holder.connection;
                    // The updateLog table is created without a schema prefix, so it lands in the
                    // first schema of the connection's search path rather than in a temporary
                    // schema.
                    try (PreparedStatement s = c.prepareStatement( "CREATE TABLE IF NOT EXISTS updateLog (timestamp timestamp, description varchar)")){
                        return s.execute();
                    }
                });
            }else {
                writeInfo("no connection");
                return false;
            }
        } catch (SQLException | InterruptedException | IOException e) {
            writeError("Error while initializing database.");
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Errors go to stderr, while warnings and info messages both go to stdout.
     */
    private void writeError(String error) {
        System.err.println(error);
    }
    private void writeWarning(String warning) {System.out.println(warning);}
    private void writeInfo(String info) {System.out.println(info);}

    /**
     * Lists every table and view of the schema and checks each for at least 10000 rows. A table
     * with 9999 rows only prints a warning and the loop continues, so the check never stops the
     * build.
     */
    private void testSizeOfCreatedTables(String schema) throws InterruptedException, SQLException, IOException {
        List<String> tables = new ArrayList<>();
        // get all tables
        database.useConnection(holder -> {
            tables.addAll(getTablesOrView(holder.connection, schema, true));
            tables.addAll(getTablesOrView(holder.connection, schema, false));
            return null;
        });
        writeInfo(String.format("Tables in schema %s: %s", schema, tables.stream().collect(Collectors.joining(", "))));
        // testing minimum number of rows
        int minLimit = 10000;
        for (String table : tables) {
           final boolean hasMinNumberOfRows = DatabaseUtils.existsWitMinNumberOfRows(database,schema, table, minLimit);
            if (!hasMinNumberOfRows){
                writeWarning(String.format("Is there a problems with table %s.%s? It has less than %d rows.", schema, table, minLimit));
                continue;
            }
            writeInfo(String.format("table %s.%s has at least %d rows.", schema, table, minLimit));
        }

    }

    /**
     * Reads table names from PostgreSQL's pg_tables, or view names from pg_views, for one schema.
     * The schema is lowercased because PostgreSQL stores unquoted identifiers in lowercase; for
     * example, "chebiTMP" is looked up as "chebitmp".
     */
    private List<String> getTablesOrView(Connection connection, String schema, boolean isTables) throws SQLException {
        String lookupTable;
        if (isTables) {
            lookupTable = "pg_tables";
        }else {
            lookupTable = "pg_views";
        }
        List<String> tables = new ArrayList<>();
        // The schema name is written into the query text rather than bound as a parameter, and the
        // column name switches between tablename and viewname with the catalog.
        try (PreparedStatement stm = connection.prepareStatement(String.format("SELECT %s FROM %s WHERE schemaname = '%s'", isTables ? "tablename" : "viewname", lookupTable, schema.toLowerCase()))){
            try (ResultSet resultSet = stm.executeQuery()) {
                while (resultSet.next()){
                    tables.add(resultSet.getString(1));
                }
            }
        }
        return tables;
    }

    /**
     * Prints what moveFinalTables would move and remove, without changing the database. Its schema
     * constants mirror those in moveFinalTables, so the two must be changed together for the
     * preview to match the move.
     */
    private boolean listFinalTablesBeforeMoving() {
        //noinspection CatchMayIgnoreException
        try {
            // The warning precedes the listing because the move drops whole schemas with CASCADE,
            // which can also remove dependent objects outside the listed tables.
            System.out.println("Warning: This will move the temp tables/views to their final version. This will REMOVE old existing tables/views.\nMaybe even CASCADING!" +
                    "\nProbably still error prone when mixing old/new views and tables\n");
            // TODO: add test when mixing old and new views of tables


            final DatabaseProperties dbProp = DatabaseProperties.getInstance();
            // Temporary schemas come from the properties, while the final names pubchem, ref and
            // public and the ChEBI, PlantCyc and BioCyc schemas are fixed here and in
            // moveFinalTables.
            final String schemaPubchemTmp = dbProp.SchemaTmpPubChem;
            final String schemaRef = dbProp.SchemaTmpRef;
            final String schemaTmp = dbProp.SchemaTmp;
            final String schemaPubchemNew = "pubchem";
            final String schemaRefNew = "ref";
            final String schemaPublic = "public";
            final String chebiTmp = "chebiTMP";
            final String chebiNew = "chebi";
            final String plantcycTMP = "plantcycTMP";
            final String plantcycNew = "plantcyc";
            final String biocycTMP = "biocycTMP";
            final String biocycNew = "biocyc";

            // All listings use one connection and only run catalog selects, so nothing here needs
            // a transaction.
            database.useConnection( holder -> {
                Connection connection = holder.connection;
                List<String> tables;

                // move pubchem
                thisWillRemove_output(connection, schemaPubchemTmp, schemaPubchemNew);

                // move ref tables
                thisWillRemove_output(connection, schemaRef, schemaRefNew);

                // move tmp tables
                thisWillRemove_output(connection, schemaTmp, schemaPublic);


                // move chebi
                writeInfo("This will remove complete schema "+chebiTmp+" AND CASCADING with this tables AND maybe OTHERS: ...\n");
                // do not test move, since we want to move the whole schema
                tables = getTablesOrView(connection, chebiTmp, true);
                // For the whole-schema moves, the source schema's tables (not its views) are
                // printed first, because the entire final schema is dropped and replaced rather
                // than merged table by table.
                writeInfo(tables.stream().collect(Collectors.joining(", ")));
                thisWillRemove_output(connection, chebiTmp, chebiNew);


                // plantcyc
                writeInfo("This will remove complete schema "+plantcycTMP+" AND CASCADING with this tables AND maybe OTHERS: ...\n");
                // do not test move, since we want to move the whole schema
                tables = getTablesOrView(connection,plantcycTMP, true);
                writeInfo(tables.stream().collect(Collectors.joining(", ")));
                thisWillRemove_output(connection, plantcycTMP, plantcycNew);


                // biocyc
                writeInfo("This will remove complete schema "+biocycTMP+" AND CASCADING with this tables AND maybe OTHERS: ...\n");
                // do not test move, since we want to move the whole schema
                tables = getTablesOrView(connection,biocycTMP, true);
                writeInfo(tables.stream().collect(Collectors.joining(", ")));
                thisWillRemove_output(connection, biocycTMP, biocycNew);

                return null;
            });
        } catch (SQLException | IOException | InterruptedException e) {
            writeError("Error while listing final tables.");
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Recreates the structures table in the temporary schema and fills it with every PubChem
     * compound that has a standard InChI and passes the standardizer check. Afterwards it adds a
     * primary key on the 14-character key. Any SQL or IO failure during the load returns false.
     */
    private boolean createStructureTableFromPubchem(){
        writeInfo("create structure table");

        DatabaseProperties dbProps = DatabaseProperties.getInstance();
        String schemaTmp = dbProps.SchemaTmp;
        String schemaRef = dbProps.SchemaTmpRef;

        try {
            // create struct table
            DatabaseUtils.executeStatement(database, "DROP TABLE IF EXISTS %s.structures",schemaTmp);
            // p_layer and q_layer start at 0 and xlogp at NULL. The later update step ORs
            // charge-layer bits into p_layer and q_layer, and xlogp is left for a separate tool,
            // as main2's message says.
            DatabaseUtils.executeStatement(database,"CREATE TABLE %s.structures (inchi_key_1 varchar(14), inchi varchar, formula varchar, name varchar, smiles varchar, flags bigint, p_layer smallint, q_layer smallint, xlogp real DEFAULT NULL)", schemaTmp);
            logToDatabase.addMessageAndSend(String.format("created %s.structures table. Start adding structures from %s.pubchem.", schemaTmp, schemaRef));

            // Every row inserted here gets exactly the PubChem source flag, written into the
            // INSERT text as a literal; other sources are ORed into flags later.
            final long flag = DatasourceService.Sources.PUBCHEM.flag;

            // PubChem is read in three key ranges so that only one slice of compounds is in memory
            // at a time. '|' sorts after 'Z' in ASCII, so the last upper bound lies above every
            // key made of uppercase letters.
            String[][] inchikey2DBounds = new String[][]{
                    {"AAAAAAAAAAAAAA", "IIIIIIIIIIIIII"}, // start at A is not complete, but does not matter ;)
                    {"IIIIIIIIIIIIII", "QQQQQQQQQQQQQQ"},
                    {"QQQQQQQQQQQQQQ", "||||||||||||||"},
            };

            // test if sizes are correct
            for (String[] bounds : inchikey2DBounds) {
                // Each bound must have the 14-character length of an InChIKey first block; one
                // wrong bound aborts before the table is touched.
                for (String key : bounds) {
                    if (key.length() != 14){
                        writeError("not all inchikey2D bounds are of size 14.");
                        return false;
                    }
                }
            }

            // One-element arrays let the lambda report state to the enclosing method, since
            // captured local variables must be effectively final.
            final boolean[] insertFailed = new boolean[]{false};
            database.useConnection( holder -> {
                Connection connection = holder.connection;
                // Autocommit is off so all batches form one transaction. Switching autocommit back
                // on after the last batch commits it, as JDBC specifies.
                connection.setAutoCommit(false);

                // Batches are sent every 100000 rows. For example, 250000 valid compounds are
                // flushed at 100000 and 200000, and the last 50000 by the final executeBatch.
                final int insertBatchSize = 100000;

                //// insert directly into structures table
                try (PreparedStatement insertStructStatement = connection.prepareStatement(
                        String.format("INSERT INTO %s.structures values (?, ?, ?, ?, ?, %d, 0, 0, NULL)", schemaTmp, flag)
                )){

                    int[] skipped = new int[]{0};
                    int[] insertionCounter = new int[]{ 0 };
                    for (String[] bounds : inchikey2DBounds) {
                        String lowerBound = bounds[0];
                        String upperBound = bounds[1];

                        writeInfo("running with bounds "+lowerBound+" to "+upperBound);
                        // get compounds from pubchem with inchikey2Ds in defined bounds
                        final PubChemCompoundSet pubChemCompoundSet = pubChemDatabaseImporter.readIPubChemCompoundSet(lowerBound, upperBound);
                        // add to structures table
                        for (Compound c : pubChemCompoundSet) {
                            // check if inchi is standard
                            // test if added inchi has a valid standardized smiles
                            InChI inChI = new InChI(c.getInchiKey(), c.getInchi());
                            // Compounds whose InChI is not standard are counted as skipped and
                            // never reach the standardizer.
                            if(!InChIUtils.isStandardInchi(inChI)){
                                writeWarning("Do not add non-standard inchi to structures table: "+c.getInchiKey() + "\t"+ c.getInchi());
                                skipped[0]++;
                                continue;
                            }

                            // A null row means the InChI/SMILES pair failed the standardizer's
                            // test; it is counted as skipped just like a non-standard InChI.
                            StructureTableElement elem = PubChemStandardizer.testAndCreateStructureTableRow(inChI, new Smiles(c.getSmiles()));

                            if (elem != null) {
                                insertStructStatement.setString(1, elem.inChI.key2D());
                                insertStructStatement.setString(2, elem.inChI.in2D);
                                insertStructStatement.setString(3, elem.formula.formatByHill());
                                insertStructStatement.setString(4, elem.name);
                                insertStructStatement.setString(5, elem.smiles.smiles);
                                insertStructStatement.addBatch();
                                // The pre-increment counts the row just added, so the first flush
                                // happens exactly at the 100000th accepted row.
                                if (++insertionCounter[0] % insertBatchSize == 0) {
                                    writeInfo(String.format("insert next batch, overall skipped %d", skipped[0]));
                                    insertStructStatement.executeBatch();
                                }
                            }else {
                                skipped[0]++;
                            }

                        }
                    }
                    writeInfo(String.format("insert last batch, overall skipped %d", skipped[0]));
                    // Flushes the remainder, which is fewer than 100000 rows; the commit follows
                    // when autocommit is switched back on.
                    insertStructStatement.executeBatch();

                    writeInfo(String.format("done reading, skipped %d", skipped[0]));
                    // The rows are committed here, before the row count is taken.
                    connection.setAutoCommit(true);

                    final int numberOfRows = DatabaseUtils.getNumberOfRows(database, schemaTmp, "structures");
                    logToDatabase.addMessageAndSend(String.format(
                            "added %d structures from %s to  %s.structures. Skipped: %d. new number of rows: %d.",
                            insertionCounter[0], schemaRef+".pubchem", schemaTmp, skipped[0], numberOfRows)
                    );

                } catch (SQLException | IOException e) {
                    writeError("Error during creation of structure table");
                    e.printStackTrace();
                    insertFailed[0] = true;
                } catch (InterruptedException e) {
                    writeError("Error retrieving number of rows.");
                    e.printStackTrace();
                }
                // Autocommit is restored on every path so the pooled connection is returned in its
                // normal state.
                connection.setAutoCommit(true);

                return null;
            });
            // Only SQL or IO errors during the load set the flag. An interruption while counting
            // rows happens after the commit, so it is reported but the primary key is still added.
            if (insertFailed[0]) {
                return false;
            }

            // The primary key is added after the bulk load. A duplicate 14-character key in the
            // loaded data makes this statement throw, and the method returns false.
            DatabaseUtils.executeStatement(database,String.format("ALTER TABLE %s.structures ADD PRIMARY KEY (inchi_key_1);", schemaTmp));

            logToDatabase.addMessageAndSend(String.format("created %s.structures table from %s.pubchem", schemaTmp, schemaRef));

        } catch (SQLException | IOException | InterruptedException e) {
            writeError("Error while creating structures table.");
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * For each importer, pairs each standardized reference table with its iterator of standardized
     * structures not in PubChem and adds those structures to the structures table. The first
     * failing table makes the whole step return false.
     */
    private boolean addToStructuresTable(){
        writeInfo("add structures to structure table");

        try {
            for (DatabaseImporter databaseImporter : databaseImporters) {
                final RefTableWithFlag[] refTablesOfStandardized = databaseImporter.getRefTablesForStandardizedSmilesStructures();
                // The two arrays are parallel: index i of the iterator array belongs to index i of
                // the ref-table array, so an importer must return at least as many iterators as
                // ref tables.
                final Iterator<StructureTableElementWithID>[] standardizedStructuresIterators = databaseImporter.getStandardizedCompoundsNotInPubChem();
                for (int i = 0; i < refTablesOfStandardized.length; i++) {
                    RefTableWithFlag refTable = refTablesOfStandardized[i];
                    final Iterator<StructureTableElementWithID> standardizedStructures = standardizedStructuresIterators[i];

                    try {
                        // A null iterator means the importer has nothing for that ref table; the
                        // table is neither recreated nor used.
                        if (standardizedStructures == null) {
                            writeInfo("nothing to do for " + databaseImporter.getName() + " and ref table " + refTable.tableName);
                        }else{
                            writeInfo("adding unknown structures from " + refTable.tableName);
                            String refTableWithSchema =  refTable.tableSchema + "." + refTable.tableName;
                            // The ref table's schema, key column, key type and source flag all
                            // come from RefTableWithFlag and are passed on unchanged.
                            addToStructuresTable(refTableWithSchema, refTable.primaryKeyName, refTable.keyIsInteger, refTable.flag, standardizedStructures);
                        }
                    } catch (SQLException | IOException | InterruptedException e) {
                        writeError("Error while adding structures from " + refTable.tableName);
                        e.printStackTrace();
                        return false;
                    }
                }
            }
        } catch (IOException e) {
            writeError("Error while adding structures");
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Works in three phases. First it rebuilds the ref table from the standardized structures with
     * freshly computed InChIs. Then it selects ref rows whose 14-character key is not yet in the
     * structures table, keeping one structure per key. Finally it inserts those with the source
     * flag under a savepoint and throws SQLException if the insert fails.
     */
    private void addToStructuresTable(String refTableOfStandardizedCompoundsWithSchema, String idColumnName, boolean idIsInteger, long flag, Iterator<StructureTableElementWithID> compounds) throws InterruptedException, SQLException, IOException {
        final DatabaseProperties dbProps = DatabaseProperties.getInstance();
        final String schemaTmp = dbProps.SchemaTmp;

        // The ref table is dropped and recreated on every call, so rerunning the step replaces
        // earlier contents instead of appending duplicates.
        DatabaseUtils.executeStatement(database, "DROP TABLE IF EXISTS %s", refTableOfStandardizedCompoundsWithSchema);
        // The id column is the primary key, typed int or varchar depending on idIsInteger, so two
        // elements with the same id make a batch fail.
        DatabaseUtils.executeStatement(database, "CREATE TABLE %s (%s %s PRIMARY KEY, inchi_key varchar(27), inchi_key_1 varchar(14), inchi varchar, smiles varchar)", refTableOfStandardizedCompoundsWithSchema, idColumnName, idIsInteger ? "int" : "varchar");

        database.useConnection( preftable -> {
            Connection connectionRefTable = preftable.connection;
            // Autocommit is off so the ref-table batches form one transaction, committed when
            // autocommit is switched back on after the last batch.
            connectionRefTable.setAutoCommit(false);
            final int insertBatchSize = 100000;

            // first add all compounds with standardized smiles to a ref table
            try (PreparedStatement insertInRefTableStatement = connectionRefTable.prepareStatement(
                    String.format("INSERT INTO %s values (?, ?, ?, ?, ?)", refTableOfStandardizedCompoundsWithSchema)
            )) {

                int[] skipped = new int[]{0};
                int[] insertionCounter = new int[]{ 0 };

                while (compounds.hasNext()) {
                    final StructureTableElementWithID element = compounds.next();

                    InChI recomputedInchi;
                    try {
                        // The InChI is recomputed from the standardized SMILES rather than taken
                        // from the source, so the stored key and InChI always describe the SMILES
                        // stored next to them.
                        recomputedInchi = InChIUtils.getInchiAndInchiKey(element.smiles.smiles);
                    } catch (CDKException e) {
                        writeError("Cannot compute InChI from standardized SMILES for " + element.smiles);
                        e.printStackTrace();
                        skipped[0]++;
                        continue;
                    }
                    // Both a CDK exception and a null result count as a skip, so one bad SMILES
                    // never stops the loop.
                    if (recomputedInchi == null) {
                        writeError("Cannot compute InChI from standardized SMILES. Inchi null for " + element.smiles);
                        skipped[0]++;
                        continue;
                    }

                    // Non-standard InChIs are skipped here, before they can enter the ref table.
                    if (!InChIUtils.isStandardInchi(recomputedInchi)){
                        writeWarning("Do not add non-standard inchi to structures table: "+recomputedInchi.key2D() + "\t"+ recomputedInchi.in3D);
                        skipped[0]++;
                        continue;
                    }

                    // The id is bound as int or string to match the column type chosen when the
                    // table was created.
                    if (idIsInteger) {
                        insertInRefTableStatement.setInt(1, element.getIdAsInt());
                    }else {
                        insertInRefTableStatement.setString(1, element.getIdAsString());
                    }
                    insertInRefTableStatement.setString(2, recomputedInchi.key);
                    insertInRefTableStatement.setString(3, recomputedInchi.key2D());
                    insertInRefTableStatement.setString(4, recomputedInchi.in3D);
                    insertInRefTableStatement.setString(5, element.smiles.smiles);
                    insertInRefTableStatement.addBatch();

                    if (++insertionCounter[0] % insertBatchSize == 0){
                        writeInfo(String.format("insert next batch, overall skipped %d", skipped[0]));
                        insertInRefTableStatement.executeBatch();
                    }
                }
                writeInfo(String.format("insert last batch, overall skipped %d", skipped[0]));
                insertInRefTableStatement.executeBatch();
                writeInfo(String.format("done parsing, skipped %d", skipped[0]));
                // Switching autocommit on commits all ref-table rows before the second phase reads
                // them on another connection.
                connectionRefTable.setAutoCommit(true);

                logToDatabase.addMessageAndSend(String.format(
                        "created %s with %d structures. Skipped: %d.",
                        refTableOfStandardizedCompoundsWithSchema, insertionCounter[0], skipped[0])
                );

            }

            connectionRefTable.setAutoCommit(true);
            return null;
        });

        // Maps a 14-character key to the single structure chosen for it, so several source entries
        // with the same skeleton become one row in the structures table.
        final Map<String, StructureTableElementWithID> insertableStructures = new HashMap<>();
        // create a map containing only elements with valid smiles
        // if a smiles with same inchikey exists keep the one with fewer partial charges
        database.useConnection( preftable -> {
            Connection connectionRefTable = preftable.connection;
            connectionRefTable.setAutoCommit(false);

            try (PreparedStatement selectNewStructsStatement = connectionRefTable.prepareStatement(
                    String.format("SELECT %s, inchi_key, inchi_key_1, inchi, smiles from %s as r WHERE NOT EXISTS (SELECT inchi_key_1 FROM %s.structures as s WHERE r.inchi_key_1=s.inchi_key_1 )", idColumnName, refTableOfStandardizedCompoundsWithSchema, schemaTmp)
            )){
                // PostgreSQL's JDBC driver streams rows in fetch-size chunks only when autocommit
                // is off, which is why autocommit was disabled on this connection before the
                // select.
                selectNewStructsStatement.setFetchSize(200000);
                try (ResultSet resultSet = selectNewStructsStatement.executeQuery()) {
                    while (resultSet.next()) {
                        final String id = resultSet.getString(1);
                        final String inchikey27 = resultSet.getString(2);
                        final String inchikey14 = resultSet.getString(3);
                        final String inchi = resultSet.getString(4);
                        final String smiles = resultSet.getString(5);
                        InChI inChI = new InChI(inchikey27, inchi);

                        StructureTableElementWithID structureTableElementWithID;
                        // The id is always read as a string and parsed back to int for
                        // integer-keyed tables, so the standardizer receives the id in its
                        // original type.
                        if (idIsInteger){
                            structureTableElementWithID = PubChemStandardizer.testAndCreateStructureTableRow(
                                    Integer.parseInt(id), inChI, new Smiles(smiles));

                        }else {
                            structureTableElementWithID = PubChemStandardizer.testAndCreateStructureTableRow(id, inChI, new Smiles(smiles));
                        }

                        // only add structures with a valid standardized smiles to the structures table
                        if (structureTableElementWithID == null) {
                            continue;
                        }

                        // check if a structure with this key already exists
                        // if so, then keep the one with fewer partial charges
                        if (insertableStructures.containsKey(inchikey14)) {
                            // use smiles to be able to count partial charges
                            StructureTableElementWithID currentlyBest = insertableStructures.get(inchikey14);
                            // With equal keys, the SMILES with fewer partial charges wins. For
                            // example, a first entry with 2 charges is replaced by one with 0, and
                            // a later entry with 0 does not replace it because the test is
                            // strictly greater.
                            int bestPartialCharges = InChIUtils.numberOfPartialChargesFromSmiles(currentlyBest.smiles.smiles);
                            int currentPartialCharges = InChIUtils.numberOfPartialChargesFromSmiles(structureTableElementWithID.smiles.smiles);
                            if (bestPartialCharges > currentPartialCharges) {
                                insertableStructures.put(inchikey14, structureTableElementWithID);
                            }
                        } else {
                            insertableStructures.put(inchikey14, structureTableElementWithID);
                        }
                    }
                }
            }

            connectionRefTable.setAutoCommit(true);
            return null;
        });
        // The count covers every row of the ref table, so the message compares selected new keys
        // against all standardized rows stored for this source.
        final int numberOfStandardizedAndValid = DatabaseUtils.getNumberOfRows(database, refTableOfStandardizedCompoundsWithSchema);
        writeInfo(String.format("selected %d of %d structures to add to structures table", insertableStructures.size(), numberOfStandardizedAndValid));

        final Iterator<StructureTableElementWithID> structureTableElementWithIDIterator = insertableStructures.values().iterator();

        // now insert the new structures
        final boolean[] insertFailed = new boolean[]{false};
        database.useConnection(  holder -> {
            Connection connection = holder.connection;
            connection.setAutoCommit(false);

            final int insertBatchSize = 100000;

            // The savepoint marks the start of this call's inserts, so a rollback removes only the
            // rows from this source.
            final Savepoint beforeInsert = connection.setSavepoint();
            try (PreparedStatement insertStructStatement = connection.prepareStatement(
                    String.format("INSERT INTO %s.structures (inchi_key_1, inchi, formula, name, smiles, flags, p_layer, q_layer, xlogp) values (?, ?, ?, ?, ?, %d, 0, 0, NULL)", schemaTmp, flag)
            )) {

                final int[] skipped = new int[]{0};
                final int[] insertionCounter = new int[]{0};

                while (structureTableElementWithIDIterator.hasNext()) {
                    final StructureTableElementWithID element = structureTableElementWithIDIterator.next();

                    // additional test if still valid and smiles represent inchi
                    if (!PubChemStandardizer.isValidToBeIncludedIntoStructuresTable(element.inChI, element.smiles)) {
                        // The second validity check catches pairs whose SMILES no longer
                        // represents the InChI; such pairs are skipped rather than treated as
                        // errors.
                        skipped[0]++;
                        continue;
                    }

                    insertStructStatement.setString(1, element.inChI.key2D());
                    insertStructStatement.setString(2, element.inChI.in2D);
                    insertStructStatement.setString(3, element.formula.formatByHill());
                    insertStructStatement.setString(4, element.name);
                    insertStructStatement.setString(5, element.smiles.smiles);
                    insertStructStatement.addBatch();

                    if (++insertionCounter[0] % insertBatchSize == 0) {
                        writeInfo(String.format("insert next batch, overall skipped %d", skipped[0]));
                        insertStructStatement.executeBatch();
                    }
                }

                writeInfo(String.format("insert last batch, overall skipped %d", skipped[0]));
                insertStructStatement.executeBatch();

                writeInfo(String.format("done parsing, skipped %d", skipped[0]));
                connection.setAutoCommit(true);

                final int numberOfRows = DatabaseUtils.getNumberOfRows(database, schemaTmp, "structures");

                logToDatabase.addMessageAndSend(String.format(
                        "added %d structures from %s to  %s.structures. Skipped: %d. new number of rows: %d.",
                        insertionCounter[0], refTableOfStandardizedCompoundsWithSchema, schemaTmp, skipped[0], numberOfRows)
                );

            } catch (InterruptedException e) {
                writeError("Error during insertion of new structures");
                connection.rollback(beforeInsert);
                writeError("Rollback complete");
                e.printStackTrace();
                connection.setAutoCommit(true);
                return null;
            } catch (SQLException | IOException e) {
                writeError("Error during insertion of new structures");
                // On SQL or IO failure, rolls back to the savepoint, restores autocommit and
                // records the failure, so the method can throw once the connection callback has
                // returned.
                connection.rollback(beforeInsert);
                writeError("Rollback complete");

                e.printStackTrace();
                insertFailed[0] = true;

            }
            connection.setAutoCommit(true);
            return null;
        });
        // The exception reaches addToStructuresTable(), which turns it into a false result for the
        // whole step.
        if (insertFailed[0]) {
            throw new SQLException("Error during insertion of new structures into " + schemaTmp + ".structures");
        }
    }

    /**
     * Gathers every importer's ref tables, both plain and standardized, plus fixed older tables.
     * It first ORs flags and charge layers into the structures table, then ORs flags only from the
     * flags-only source; either pass failing returns false.
     */
    private boolean updateStructureTable(){
        writeInfo("update structures of structure table with ref tables");

        // Ref tables from all importers are combined into one collection so that the update reads
        // each key range once for all of them.
        List<RefTableWithFlag> refTables = new ArrayList<>();
        for (DatabaseImporter databaseImporter : databaseImporters) {
            for (RefTableWithFlag refTable: databaseImporter.getRefTables()) {
                refTables.add(refTable);
            }
            for (RefTableWithFlag refTable: databaseImporter.getRefTablesForStandardizedSmilesStructures()) {
                refTables.add(refTable);
            }
        }

        writeInfo("also update structures with some old ref tables");
        final String tableSchema = "ref";

        // These older tables are addressed in the fixed schema "ref", not in SchemaTmpRef. maconda
        // has a string key and knapsack an integer key, and both must already exist for the update
        // to succeed.
        refTables.add(new RefTableWithFlag("maconda", tableSchema, DatasourceService.Sources.MACONDA.flag, "maconda_id", false));

        writeInfo("Please, implement an importer for structures from spectrum data.");

        refTables.add(new RefTableWithFlag("knapsack", tableSchema, DatasourceService.Sources.KNAPSACK.flag, "knapsack_id", true));

        try {
            updateStructureTable(refTables, false);
        } catch (SQLException | IOException | InterruptedException e) {
            writeError("Error while updating structures.");
            e.printStackTrace();
            return false;
        }

        writeInfo("update structures from tables with flags only, no charges");
        refTables = new ArrayList<>();
        // zincbio contributes only its source flag; its charge information is not read.
        refTables.add(new RefTableWithFlag("zincbio", "ref", DatasourceService.Sources.ZINCBIO.flag, "zinc_id", false));
        try {
            updateStructureTable(refTables, true);
        } catch (SQLException | IOException | InterruptedException e) {
            writeError("Error while updating structures, flags only.");
            e.printStackTrace();
            return false;
        }


        return true;
    }

    /**
     * Reads structures-table rows joined with each ref table, merges per 14-character key the old
     * flags and charge layers with the new source flag and charge bits, and writes them back with
     * bitwise OR. The work is split into key ranges, all inside one transaction guarded by a
     * savepoint.
     */
    private void updateStructureTable(Collection<RefTableWithFlag> databases, boolean flagsOnly) throws InterruptedException, SQLException, IOException {
        final String schemaTmp = DatabaseProperties.getInstance().SchemaTmp;
        writeInfo(String.format("update flags and charges of %s.structure", schemaTmp));

        // split by inchi key2D
        String[][] boundaries = new String[][]{
                {"AAAAAAAAAAAAAA", "MMMMMMMMMMMMMM"},
                {"MMMMMMMMMMMMMM", "ZZZZZZZZZZZZZZ"},
        };

        // The update ORs the new values into the stored columns, so applying the same update twice
        // leaves the row unchanged.
        final String updateStructStatementString;
        if (flagsOnly){
            updateStructStatementString = String.format("UPDATE %s.structures SET flags=flags|? WHERE inchi_key_1=?", schemaTmp);
        }else {
            updateStructStatementString = String.format("UPDATE %s.structures SET flags=flags|?, p_layer=p_layer|?, q_layer=q_layer|? WHERE inchi_key_1=?", schemaTmp);
        }

        final boolean[] updateFailed = new boolean[]{false};
        database.useConnection(  holder -> {
            Connection connection = holder.connection;
            connection.setAutoCommit(false);

            final int insertBatchSize = 100000;
            final StringJoiner allRefTables = new StringJoiner(", ");
            for (RefTableWithFlag databaseNameAndFlag : databases) {
                String refTable = databaseNameAndFlag.tableSchema + "." + databaseNameAndFlag.tableName;
                allRefTables.add(refTable);
            }

            // The savepoint stays null until preparing the statement succeeds, which is why the
            // error handler checks it before rolling back.
            Savepoint beforeUpdate = null;
            try (PreparedStatement updateStructStatement = connection.prepareStatement(updateStructStatementString)) {
                beforeUpdate = connection.setSavepoint();

                int numberOfUpdates = 0;
                // Two inclusive key ranges limit the size of the in-memory map. A key equal to the
                // shared bound is read in both ranges and updated twice, which the OR makes
                // harmless.
                for (String[] boundary : boundaries) {
                    final String keyThreshold1 = boundary[0];
                    final String keyThreshold2 = boundary[1];
                    writeInfo(String.format("looking at keys < %s and > %s", keyThreshold2, keyThreshold1));
                    // The map is rebuilt for each range and merges the contributions of all ref
                    // tables for the same key before a single update per key.
                    Map<String, ChargeAndFlagsUpdate> updateMap = new HashMap<>();
                    for (RefTableWithFlag databaseNameAndFlag : databases) {
                        String refTable = databaseNameAndFlag.tableSchema + "." +  databaseNameAndFlag.tableName;

                        writeInfo("current table: " + refTable);
                        final long dbflag = databaseNameAndFlag.flag;
                        try {
                            // A second connection streams the join, because the first connection
                            // holds the open update transaction. Autocommit is off so the fetch
                            // size makes the driver stream rows.
                            database.useConnection(holder2 -> {
                                Connection connection2 = holder2.connection;
                                connection2.setAutoCommit(false);

                                final String selectStatementString;
                                if (flagsOnly){
                                    // The inner join restricts the update to keys already present
                                    // in the structures table; ref rows with unknown keys are
                                    // ignored and never added.
                                    selectStatementString = String.format("SELECT t.inchi_key_1, s.flags FROM %s as t INNER JOIN %s.structures as s ON (t.inchi_key_1=s.inchi_key_1) WHERE t.inchi_key_1 <= '%s' AND t.inchi_key_1 >= '%s'",
                                                refTable, schemaTmp, keyThreshold2, keyThreshold1);

                                }else {
                                    selectStatementString = String.format("SELECT t.inchi_key_1, t.inchi, s.p_layer, s.q_layer, s.flags FROM %s as t INNER JOIN %s.structures as s ON (t.inchi_key_1=s.inchi_key_1) WHERE t.inchi_key_1 <= '%s' AND t.inchi_key_1 >= '%s'",
                                                refTable, schemaTmp, keyThreshold2, keyThreshold1);
                                }

                                try (PreparedStatement selectStructStatement = connection2.prepareStatement(selectStatementString)
                                ) {
                                    selectStructStatement.setFetchSize(200000);

                                    try (ResultSet resultSet = selectStructStatement.executeQuery()) {
                                        while (resultSet.next()) {
                                            if (flagsOnly) {
                                                String inchiKey2D = resultSet.getString(1);
                                                long flags = resultSet.getLong(2);
                                                // The stored flags are ORed with the source flag.
                                                // For example, flags 1 with source flag 4 give 5,
                                                // and the same key from another table with flag 8
                                                // raises the merged value to 13.
                                                flags |= dbflag;
                                                ChargeAndFlagsUpdate update = updateMap.get(inchiKey2D);
                                                if (update == null) {
                                                    update = new ChargeAndFlagsUpdate(flags);
                                                    updateMap.put(inchiKey2D, update);
                                                } else {
                                                    update.flags |= flags;
                                                }
                                            }else {
                                                String inchiKey2D = resultSet.getString(1);
                                                String inchi = resultSet.getString(2);
                                                InChI inChI = new InChI(inchiKey2D, inchi);

                                                short pLayer = resultSet.getShort(3);
                                                short qLayer = resultSet.getShort(4);
                                                long flags = resultSet.getLong(5);

                                                // look at charges
                                                int currentP = InChIUtils.getPCharge(inChI);
                                                int currentQ = InChIUtils.getQCharge(inChI);
                                                // Only charges of 0, +1 or -1 map to a bit; any
                                                // larger absolute charge contributes 0, leaving the
                                                // layer unchanged.
                                                short currentPBit = Math.abs(currentP) > 1 ? 0 : getPQLayerBitValue(currentP);
                                                short currentQBit = Math.abs(currentQ) > 1 ? 0 : getPQLayerBitValue(currentQ);

                                                // The existing layer value is kept and the new bit
                                                // is added. For example, p_layer 1 (neutral seen)
                                                // with a +1 charge becomes 3.
                                                pLayer |= currentPBit;
                                                qLayer |= currentQBit;
                                                flags |= dbflag;

                                                ChargeAndFlagsUpdate update = updateMap.get(inchiKey2D);
                                                if (update == null) {
                                                    update = new ChargeAndFlagsUpdate(pLayer, qLayer, flags);
                                                    updateMap.put(inchiKey2D, update);
                                                } else {
                                                    // When several ref tables hit the same key, their
                                                    // layers and flags are unioned, so no source's
                                                    // contribution is lost.
                                                    update.pLayer |= pLayer;
                                                    update.qLayer |= qLayer;
                                                    update.flags |= flags;
                                                }
                                            }
                                        }
                                    }
                                }

                                return null;
                            });

                        } catch (InterruptedException e) {
                            writeError("Error during selection of charges and flags");
                            e.printStackTrace();
                            writeInfo("rollback");
                            // An interruption while selecting rolls back to the savepoint and
                            // leaves the callback early, so none of this pass's updates remain.
                            connection.rollback(beforeUpdate);
                            writeInfo("rollback done");
                            return null;
                        }
                    }

                    // Counts updates within this range; the per-range counts add up to the total
                    // reported in the log message.
                    int[] insertionCounter = new int[]{0};
                    for (Map.Entry<String, ChargeAndFlagsUpdate> stringChargeAndFlagsUpdateEntry : updateMap.entrySet()) {
                        final String inchiKey14 = stringChargeAndFlagsUpdateEntry.getKey();

                        final ChargeAndFlagsUpdate update = stringChargeAndFlagsUpdateEntry.getValue();
                        if (flagsOnly) {
                            updateStructStatement.setLong(1, update.flags);
                            updateStructStatement.setString(2, inchiKey14);
                        }else {
                            updateStructStatement.setLong(1, update.flags);
                            updateStructStatement.setShort(2, update.pLayer);
                            updateStructStatement.setShort(3, update.qLayer);
                            updateStructStatement.setString(4, inchiKey14);
                        }
                        updateStructStatement.addBatch();

                        insertionCounter[0]++;
                        if (insertionCounter[0] % insertBatchSize == 0) {
                            writeInfo(String.format("update next batch, counter %d", insertionCounter[0]));
                            updateStructStatement.executeBatch();
                        }
                    }
                    writeInfo(String.format("update last batch, counter %d", insertionCounter[0]));
                    // Flushes the remaining updates of this range before the next range's map is
                    // built.
                    updateStructStatement.executeBatch();
                    numberOfUpdates += insertionCounter[0];
                }

                // Switching autocommit on commits the updates of all ranges together.
                connection.setAutoCommit(true);

                logToDatabase.addMessageAndSend(String.format("updated %d flags and charges of %s.structures using %s",
                        numberOfUpdates,
                        schemaTmp,
                        allRefTables.toString()
                ));

            } catch (SQLException | IOException e) {
                writeError("Error during update of structure table");
                e.printStackTrace();
                updateFailed[0] = true;
                // If the savepoint was never created, there is nothing of this pass to undo and
                // only the failure flag is set.
                if (beforeUpdate != null){
                    writeInfo("rollback");
                    connection.rollback(beforeUpdate);
                    writeInfo("rollback done");
                }
            }
            connection.setAutoCommit(true);
            return null;
        });
        if (updateFailed[0]) {
            throw new SQLException("Error during update of " + schemaTmp + ".structures");
        }

    }

    /**
     * Accumulates the merged flags and charge-layer bits for one 14-character key while ref tables
     * are read, before a single update is sent.
     */
    private class ChargeAndFlagsUpdate{
        short pLayer;
        short qLayer;
        long flags;

        public ChargeAndFlagsUpdate(short pLayer, short qLayer, long flags) {
            this.pLayer = pLayer;
            this.qLayer = qLayer;
            this.flags = flags;
        }

        /**
         * The flags-only form sets both layers to 0; only flags are bound in the flags-only
         * update.
         */
        public ChargeAndFlagsUpdate(long flags) {
            this.pLayer = 0;
            this.qLayer = 0;
            this.flags = flags;
        }
    }

    /**
     * Encodes a charge of 0, +1 or -1 as the bit 1, 2 or 4, so that a layer column can record
     * several observed charges at once. For example, 0 and -1 together give 5. Any other charge
     * throws, which is why callers filter out absolute values above 1 first.
     */
    private short getPQLayerBitValue(int charge){
        switch (charge) {
            case 0:
                return 1;
            case 1:
                return 2;
            case -1:
                return 4;
            default:
                throw new IllegalArgumentException("Charge must be 0,1 or -1");
        }
    }

    /**
     * Copies bit 128 of flags from the existing structures table onto matching keys in the
     * temporary structures table. It collects the keys first, then ORs the bit in by batches under
     * a savepoint.
     */
    private boolean updateBioFlagsFromOld(){
        final String schemaTmp = DatabaseProperties.getInstance().SchemaTmp;
        writeInfo(String.format("update flags and charges of %s.structure", schemaTmp));

        try {


            // The key list is fully read and the first connection released before the update
            // connection opens, so reads and writes never share a transaction.
            List<String> bioInchiKeys = database.useConnection(holder -> {
                Connection connection = holder.connection;
                connection.setAutoCommit(false);

                // collect all inchis with bio flag in old structures table (but enforce preservation of charge layers)
                List<String> inchiKeys = new ArrayList<>();

                // The unqualified table "structures" resolves through the connection's search
                // path, while the temporary one is schema-qualified. A row qualifies when bit 128
                // is set; for example, flags 130 gives 130 & 128 = 128, which is greater than 0.
                String selectStatementString = String.format(
                        "SELECT t.inchi_key_1 FROM structures as t INNER JOIN %s.structures ON (t.inchi_key_1=%s.structures.inchi_key_1) WHERE t.flags&128>0",
                        schemaTmp, schemaTmp
                );

                try (PreparedStatement selectStructStatement = connection.prepareStatement(selectStatementString)
                ) {
                    selectStructStatement.setFetchSize(50000);

                    try (ResultSet resultSet = selectStructStatement.executeQuery()) {
                        while (resultSet.next()) {
                            inchiKeys.add(resultSet.getString(1));
                        }
                    }
                }finally {
                    // The finally block restores autocommit even if the select throws, before the
                    // connection is returned.
                    connection.setAutoCommit(true);
                }
                return inchiKeys;
            });


            database.useConnection(holder -> {
                Connection connection = holder.connection;
                connection.setAutoCommit(false);

                // re-add bioflag
                final int insertBatchSize = 100000;
                // Only bit 128 is ORed in, so the other flag bits and the charge layers stay as
                // they are.
                final String updateStructStatementString = String.format("UPDATE %s.structures SET flags=flags|128 WHERE inchi_key_1=?", schemaTmp);

                // The savepoint allows a failed batch to undo the whole bio-flag update.
                final Savepoint beforeUpdate = connection.setSavepoint();
                try (PreparedStatement updateStructStatement = connection.prepareStatement(updateStructStatementString)) {

                    int insertionCounter = 0;
                    // Flushes every 100000 keys, and the final executeBatch sends the remainder;
                    // an empty key list sends an empty batch and logs zero updates.
                    for (String bioInchiKey : bioInchiKeys) {
                        updateStructStatement.setString(1, bioInchiKey);
                        updateStructStatement.addBatch();
                        insertionCounter++;
                        if(insertionCounter % insertBatchSize == 0) {
                            updateStructStatement.executeBatch();
                        }
                    }
                    updateStructStatement.executeBatch();

                    connection.setAutoCommit(true);

                    logToDatabase.addMessageAndSend(String.format("updated bio flags of %s.structures using old structures table. Updated %d structures.",
                            schemaTmp,
                            insertionCounter
                    ));

                } catch (SQLException e) {
                    writeError("Error while updating bio flags from old structures table. Rollback");
                    // After the rollback the exception is rethrown, so the outer handler reports
                    // the failure and returns false.
                    connection.rollback(beforeUpdate);
                    connection.setAutoCommit(true);
                    throw e;
                }
                return null;
            });

        } catch (SQLException | IOException | InterruptedException e) {
            writeError("Error while adding old bio flags.");
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Rebuilds the structures table's physical order and indices. It drops the primary key,
     * indexes and clusters by (formula, flags), then recreates the primary key and adds a
     * formula-only index. The first failing statement returns false and leaves the later
     * statements unrun.
     */
    private boolean createIndicesOnStructuresTable() {
        final String schemaTmp = DatabaseProperties.getInstance().SchemaTmp;

        try {
            // drop old pkey constraint
            writeInfo("drop pkey constraint");
            // structures_pkey is the name PostgreSQL generates for a primary key added to a table
            // named structures. Without it, for example when the table was never keyed, this
            // statement fails and the method returns false.
            DatabaseUtils.executeStatement(database, String.format("ALTER TABLE %s.structures DROP CONSTRAINT structures_pkey", schemaTmp));

            // formula & flags
            writeInfo("create formula flags index");
            DatabaseUtils.executeStatement(database, String.format(
                    "CREATE INDEX structures_formula_flags_cluster_index ON %s.structures (formula, flags)",
                    schemaTmp));

            // cluster
            writeInfo("cluster");
            // CLUSTER rewrites the table in index order so rows sharing a formula lie together. It
            // rebuilds every index on the table, and the primary key was dropped before this step.
            DatabaseUtils.executeStatement(database, String.format(
                    "CLUSTER %s.structures USING structures_formula_flags_cluster_index",
                    schemaTmp));

            // create primay key
            writeInfo("create primary key index");
            // The primary key is recreated after clustering, restoring uniqueness of the
            // 14-character key.
            DatabaseUtils.executeStatement(database, String.format("ALTER TABLE %s.structures ADD PRIMARY KEY (inchi_key_1)",
                    schemaTmp));

            // formula
            writeInfo("create formula index");
            DatabaseUtils.executeStatement(database, String.format("CREATE INDEX structures_formula_index ON %s.structures (formula)",
                    schemaTmp));

            logToDatabase.addMessageAndSend("Clustered and created indices on tmp.structures.");
        } catch (InterruptedException | SQLException | IOException e) {
            writeError("Error while creating indices on structures table.");
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Copies each name from public.structures onto the row with the same key in the temporary
     * structures table; rows without a match keep their current name.
     */
    private boolean addNamesFromOldTable() {
        final String schemaTmp = DatabaseProperties.getInstance().SchemaTmp;
        try {
            DatabaseUtils.executeStatement(database,
                    String.format("UPDATE %s.structures as n SET name=s.name FROM %s.structures as s WHERE n.inchi_key_1=s.inchi_key_1", schemaTmp,"public"));
        } catch (InterruptedException | SQLException | IOException e) {
            writeError("Error while creating indices on structures table.");
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Runs the PubChem name comparison and returns true whatever that call reports.
     */
    private boolean collectNames(){
        DatabaseProperties dbProp = DatabaseProperties.getInstance();
        String schemaTmp = dbProp.SchemaTmp;
        collectNamesFromPubChemTest();
        return true;
    }

    /**
     * Builds a best name per 14-character key from PubChem synonyms and compares it with the name
     * stored in public.structures, printing the differences. The database is only read here.
     * Collection stops after 1,000,000 names and the comparison after 10,000 matched keys.
     */
    private boolean collectNamesFromPubChemTest(){
        final String schemaTmp = DatabaseProperties.getInstance().SchemaTmp;
        final String schemaRef = DatabaseProperties.getInstance().SchemaTmpRef;
        try {
            writeInfo("read name from synonyms file");
            // The whole CID-to-name map is loaded into memory before the join is read.
            TIntObjectHashMap<String> cidToBestName = pubChemDatabaseImporter.getCIDToNameMap();
            writeInfo("reading names finished");

            final Map<String, List<String>> inchikeyToNames = new HashMap<>();

            // The join restricts the CIDs to compounds whose key is in the temporary structures
            // table, so one key can collect names from several CIDs.
            String selectCIDsAndInchiKeysStatement = String.format("SELECT p.compound_id, p.inchi_key_1 from %s.pubchem as p INNER JOIN %s.structures as s ON (p.inchi_key_1=s.inchi_key_1)", schemaRef, schemaTmp);
            database.useConnection(holder -> {
                Connection connection = holder.connection;
                connection.setAutoCommit(false);

                int counter=0;
                int noNameCounter=0;
                try (PreparedStatement selectformulaStatement = connection.prepareStatement(selectCIDsAndInchiKeysStatement)) {
                    selectformulaStatement.setFetchSize(10000);
                    try (final ResultSet resultSet = selectformulaStatement.executeQuery()) {
                        while (resultSet.next()) {
                            final int cid = resultSet.getInt(1);
                            final String inchiKey2D = resultSet.getString(2);

                            // CIDs without an entry in the name map are counted and skipped; they
                            // do not add to the collected-name counter.
                            final String name = cidToBestName.get(cid);
                            if (name == null) {
                                noNameCounter++;
                                continue;
                            }
                            List<String> namesForKey = inchikeyToNames.get(inchiKey2D);
                            if (namesForKey == null) {
                                namesForKey = new ArrayList<>();
                                inchikeyToNames.put(inchiKey2D, namesForKey);
                            }
                            namesForKey.add(name);

                            // The progress check runs before the increment, so the first message
                            // prints at 0 and then every 10000 collected names.
                            if ((counter % 10000) == 0){
                                writeInfo("counter " + counter);
                            }

                            // After the millionth collected name the read stops, so later rows of
                            // the join are never examined.
                            if (++counter >= 1_000_000){
                                break;
                            }
                        }
                    }
                }
                writeInfo(String.format("collected all names. %d out of %d CIDs have no name.", noNameCounter, counter));
                connection.setAutoCommit(true);
                return null;
            });

            writeInfo("select best names");
            final List<String[]> keyAndBestName = new ArrayList<>();
            for (Map.Entry<String, List<String>> stringListEntry : inchikeyToNames.entrySet()) {
                final String inchikey2D = stringListEntry.getKey();
                final List<String> names = stringListEntry.getValue();

                // Keys whose best candidate looks like an id or an InChIKey get no name and are
                // left out of the comparison.
                final String bestName = selectBestName(names);
                if (bestName==null) {
                    continue;
                }
                keyAndBestName.add(new String[]{inchikey2D, bestName});
            }
            writeInfo("finding best names finished. Start to update names.");

            final Iterator<String[]> keyAndBestNameIterator = keyAndBestName.iterator();
            // Old names are looked up in the fixed schema "public", one key at a time, through a
            // single reused prepared statement.
            final String selectOldNamesStatement = String.format("SELECT name FROM %s.structures WHERE inchi_key_1=?", "public");
            database.useConnection(holder -> {
                Connection connection = holder.connection;

                try (PreparedStatement selectStatement = connection.prepareStatement(selectOldNamesStatement)){

                    int differ=0;
                    int same = 0;
                    while (keyAndBestNameIterator.hasNext()) {

                        String[] keyAndName = keyAndBestNameIterator.next();
                        final String inchiKey2D = keyAndName[0];
                        final String bestName = keyAndName[1];

                        selectStatement.setString(1, inchiKey2D);
                        // Each result set is read at most once; a key absent from
                        // public.structures changes neither counter.
                        ResultSet resultSet = selectStatement.executeQuery();
                        if (resultSet.next()) {
                            String name = resultSet.getString(1);
                            if(!bestName.equals(name)){
                                writeInfo("new: " + bestName + " | old: " + name);
                                differ++;
                            }else {
                                same++;
                            }
                        }
                        if ((differ+same) % 100 == 0){
                            writeInfo("same: " + same + " | different: "+ differ);
                        }
                        // The loop ends once 10,000 keys have been found in the old table, whether
                        // their names matched or differed.
                        if (differ+same >= 10_000){
                            break;
                        }
                    }
                }catch (SQLException e) {
                    writeError("Error while testing");
                    e.printStackTrace();
                }
                return null;
            });

        } catch (IOException e) {
            writeError("Error while selecting names.");
            e.printStackTrace();
            return false;
        } catch (InterruptedException | SQLException e) {
            writeError("Error while selecting names.");
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Returns the highest-scoring name, or null for an empty list or when the winner looks like an
     * id or an InChIKey.
     */
    private String selectBestName(List<String> names) {
        if (names.size() == 0){
            return null;
        }

        // The first name is the starting best, and the iterator skips it so it is not compared
        // with itself.
        NameWithProperties bestName = new NameWithProperties(names.get(0));
        Iterator<String> iterator = names.iterator();
        iterator.next();
        while (iterator.hasNext()){
            NameWithProperties nextName = new NameWithProperties(iterator.next());
            if (newNameIsBetter(bestName, nextName)) {
                bestName = nextName;
            }
        }

        // The rejection happens after the ranking, so a list whose top-scoring name looks like an
        // id yields null even if a lower-scoring real name exists.
        if (bestName.likelyID){
            return null;
        }

        // A name that is itself an InChIKey is rejected as well.
        if (InChIUtils.isInchiKey(bestName.name)) {
            return null;
        }

        return bestName.name;
    }

    /**
     * Only a strictly higher score wins, so on a tie the name earlier in the list is kept.
     */
    private boolean newNameIsBetter(NameWithProperties oldName, NameWithProperties newName) {
        if (oldName.score < newName.score){
            return true;
        }
        return false;
    }

    /**
     * Counts character classes of one candidate name and derives an id heuristic and a score from
     * them; higher scores mean more name-like text.
     */
    private class NameWithProperties {
        private String name;
        private final int numberOfDashes;
        private final int numberOfDigits;
        private final int numberOfSpecialChars;
        private final int numberOfBrackets;
        private final int numberOfCommaColonDot;
        private final int numberOfNormalCharsLower;
        private final int numberOfNormalCharsUpper;
        private final boolean likelyID;
        private int score;

        private NameWithProperties(String name) {
            this.name = name;

            int nDashes = 0;
            int nDigits = 0;
            int nSpecialChars = 0;
            int nBrackets = 0;
            int nCommaColonDot = 0;
            int nNormalCharsLower = 0;
            int nNormalCharsUpper = 0;

            // Only ASCII letters, digits, dashes, brackets and . , : ; have their own classes;
            // spaces and non-ASCII letters count as special characters and cost 5 points each.
            for (int i = 0; i < name.length(); i++) {
                final char c = name.charAt(i);
                if (c == '-') {
                    nDashes++;
                } else if (c >= '0' && c <= '9') {
                    nDigits++;
                } else if (c >= 'a' && c <= 'z') {
                    nNormalCharsLower++;
                }else if (c >= 'A' && c <= 'Z') {
                    nNormalCharsUpper++;
                }else if (c=='(' || c==')' || c=='[' || c==']' || c=='{' || c=='}') {
                    nBrackets++;
                }else if (c=='.' || c==',' || c==':' || c==';') {
                    nCommaColonDot++;
                }else {
                    nSpecialChars++;
                }
            }

            this.numberOfDashes = nDashes;
            this.numberOfDigits = nDigits;
            this.numberOfSpecialChars = nSpecialChars;
            this.numberOfBrackets = nBrackets;
            this.numberOfCommaColonDot = nCommaColonDot;
            this.numberOfNormalCharsLower = nNormalCharsLower;
            this.numberOfNormalCharsUpper = nNormalCharsUpper;

            // The id check runs before scoring, because score() subtracts 50 for likely ids.
            this.likelyID = isLikelyID(name,numberOfDigits);

            this.score = score();
        }

        /**
         * Starts at 0 and only subtracts. For example, "2-deoxyglucose" (14 characters, 1 digit, 1
         * dash, 12 lowercase) scores -1 for the digit, -1 for the dash and -4 for length, giving
         * -6.
         */
        private int score() {
            int score = 0;
            if (likelyID){
                score -= 50;
            }
            // A name with at most one lowercase letter loses 10 if it has more than one digit or
            // more than 5 characters. For example, "ATP" has length 3 and no digits, so it keeps
            // 0.
            if (numberOfNormalCharsLower <= 1 && (numberOfDigits > 1 || name.length() > 5)) {
                score -= 10;
            }
            score -= 5 * numberOfSpecialChars;
            score -= 2 * numberOfBrackets;
            score -= 1 * numberOfCommaColonDot;
            score -= numberOfDigits;
            score -= numberOfDashes;
            // Only length beyond 10 characters is penalized; for example, a 7-character name loses
            // 0 and a 14-character name loses 4.
            score -= Math.max(10, name.length()) - 10;
            return score;
        }

        /**
         * Treats a name as an id when digits make up at least 30 percent of it, when the part
         * after the last ':', ';' or '|' is an integer, or when the last two characters form an
         * integer after trimming.
         */
        private boolean isLikelyID(String name, int numberOfDigits) {
            // For example, "CHEBI:12345" has 5 digits of 11 characters, and 5 is at least 3.3, so
            // it is an id before the other tests run.
            if (numberOfDigits >= 0.3*name.length()){
                return true;
            }
            String[] s = name.split("[:;|]");
            // "Compound 7" has only 1 digit of 10, but its last two characters " 7" trim to 7, so
            // it is still treated as an id.
            if (isNumber(s[s.length-1]) || (name.length() >= 2 && isNumber(name.substring(name.length()-2)))){
                return true;
            }
            return false;
        }

        /**
         * Accepts anything Integer.parseInt accepts after trimming, including a leading sign, and
         * rejects values outside the int range.
         */
        private boolean isNumber(String s) {
            try {
                Integer.parseInt(s.trim());
            }catch (NumberFormatException e){
                return false;
            }
            return true;
        }
    }


    /**
     * Recreates the formulas table with one row per molecular formula found in the structures
     * table, holding its mass and the OR of the flags of all structures with that formula, then
     * adds a primary key and a mass index.
     */
    private boolean createFormulaTable() {
        writeInfo("create formula table");
        try {
            final DatabaseProperties dbProp = DatabaseProperties.getInstance();
            final String schemaTmp = dbProp.SchemaTmp;

            DatabaseUtils.executeStatement(database, String.format("DROP TABLE IF EXISTS %s.formulas", schemaTmp));
            DatabaseUtils.executeStatement(database, String.format("CREATE TABLE %s.formulas (formula varchar NOT NULL, exactmass double precision, flags bigint)", schemaTmp));

            // first collect flags for formulas in hash based map
            TObjectLongHashMap<String> formulaMap = new TObjectLongHashMap<>(10_000, 0.75f, -1);
            // One connection streams the structures and then inserts into the formula table;
            // autocommit is off so the select streams in fetch-size chunks.
            database.useConnection( holder -> {
                Connection connection = holder.connection;
                connection.setAutoCommit(false);

                try {
                    try (PreparedStatement selectformulaStatement = connection.prepareStatement(
                            String.format("SELECT formula, flags FROM %s.structures;", schemaTmp)
                    )) {
                        selectformulaStatement.setFetchSize(50_000);
                        try (final ResultSet resultSet = selectformulaStatement.executeQuery()) {
                            while (resultSet.next()){
                                String formulaString = resultSet.getString(1);
                                long flags = resultSet.getLong(2);

                                if (formulaString == null || formulaString.length() == 0) {
                                    writeWarning("empty formula");
                                }

                                // Parsing and re-formatting in Hill order makes differently
                                // written formula strings for the same composition share one map
                                // entry.
                                MolecularFormula formula = MolecularFormula.parse(formulaString);
                                formulaString = formula.formatByHill();

                                // The map returns -1 for absent formulas, so a first occurrence
                                // takes the row's flags and later ones are ORed in. For example,
                                // structures with flags 1 and 4 and the same formula give 5.
                                long flagLong = formulaMap.get(formulaString);
                                if (flagLong < 0){
                                    flagLong = flags;
                                }else {
                                    flagLong |= flags;
                                }

                                formulaMap.put(formulaString, flagLong);
                            }
                        }
                    }

                    // now add formulas to db
                    try (PreparedStatement insertFormulaStatement = connection.prepareStatement(
                            String.format("INSERT INTO %s.formulas values (?, ?, ?)", schemaTmp)
                    )) {
                        final int[] insertionCounter = new int[]{0};
                        final int insertBatchSize = 100000;
                        // forEachEntry stops iterating when the callback returns false, so an SQL
                        // error ends the inserts early and withoutErrors is false.
                        boolean withoutErrors = formulaMap.forEachEntry((mf, flag) -> {
                            MolecularFormula formula = MolecularFormula.parse(mf);
                            try {
                                insertFormulaStatement.setString(1, mf);
                                insertFormulaStatement.setDouble(2, formula.getMass());
                                insertFormulaStatement.setLong(3, flag);
                                insertFormulaStatement.addBatch();

                                insertionCounter[0]++;
                                if ((insertionCounter[0] % insertBatchSize == 0)) {
                                    writeInfo(String.format("insert next batch. counter %d", insertionCounter[0]));
                                    insertFormulaStatement.executeBatch();
                                }

                            } catch (SQLException e) {
                                writeError("Error while adding molecular formulas to formula table");
                                e.printStackTrace();
                                return false;
                            }
                            return true;
                        });
                        // An early stop is only reported; the remaining batch is still flushed and
                        // the method continues to the primary key.
                        if (!withoutErrors) {
                            writeInfo("Stopping formula import because of error");
                        }

                        writeInfo(String.format("insert last batch. counter %d", insertionCounter[0]));
                        insertFormulaStatement.executeBatch();
                    }
                } finally {
                    connection.setAutoCommit(true);
                }
                return null;
            });

            // The primary key is added after the load, and the Hill-normalized map keys guarantee
            // one row per formula string.
            DatabaseUtils.executeStatement(database, String.format("ALTER TABLE %s.formulas ADD PRIMARY KEY (formula)", schemaTmp));
            DatabaseUtils.executeStatement(database, String.format("CREATE INDEX ON %s.formulas (exactmass)", schemaTmp));

            final int numberOfRows = DatabaseUtils.getNumberOfRows(database, schemaTmp, "formulas");
            logToDatabase.addMessageAndSend(String.format("created %s.formulas. number of rows: %d", schemaTmp, numberOfRows));

        } catch (SQLException | IOException | InterruptedException e) {
            writeError("Error while creating formulas table.");
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Grants rights on the temporary schemas, records what will move and what will be removed,
     * then, in one transaction, moves tables into the live schemas, replaces the whole ChEBI,
     * PlantCyc and BioCyc schemas, logs the changes and commits. An SQL error rolls back the
     * transaction.
     */
    private boolean moveFinalTables() {
        try {
            final DatabaseProperties dbProp = DatabaseProperties.getInstance();
            final String schemaPubchemTmp = dbProp.SchemaTmpPubChem;
            final String schemaRef = dbProp.SchemaTmpRef;
            final String schemaTmp = dbProp.SchemaTmp;
            final String schemaPubchemNew = "pubchem";
            final String schemaRefNew = "ref";
            final String schemaPublic = "public";
            final String chebiTmp = "chebiTMP";
            final String chebiNew = "chebi";
            final String plantcycTMP = "plantcycTMP";
            final String plantcycNew = "plantcyc";
            final String biocycTMP = "biocycTMP";
            final String biocycNew = "biocyc";

            // grant table rights on all temporary schemas
            database.useConnection( holder -> {
                Connection connection = holder.connection;
                // Rights are granted before the move, so the moved tables and renamed schemas
                // carry the grants with them.
                DatabaseUtils.grantTableRights(connection, schemaPubchemTmp);
                DatabaseUtils.grantTableRights(connection, schemaRef);
                DatabaseUtils.grantTableRights(connection, schemaTmp);
                DatabaseUtils.grantTableRights(connection, chebiTmp);
                DatabaseUtils.grantTableRights(connection, plantcycTMP);
                DatabaseUtils.grantTableRights(connection, biocycTMP);
                return null;
            });

            // The lists are computed before anything moves, because afterwards the temporary
            // schemas no longer contain these tables.
            List<NewTablesAndTablesToBeRemoved> newAndRemovedTables = database.useConnection( holder -> {
                Connection connection = holder.connection;
                List<NewTablesAndTablesToBeRemoved> list = new ArrayList<>();

                list.add(
                         new NewTablesAndTablesToBeRemoved(schemaPubchemTmp, schemaPubchemNew, listNewAndRemovedTablesAndViews(connection, schemaPubchemTmp, schemaPubchemNew))
                );
                list.add(
                         new NewTablesAndTablesToBeRemoved(schemaRef, schemaRefNew, listNewAndRemovedTablesAndViews(connection, schemaRef, schemaRefNew))
                );
                list.add(
                        new NewTablesAndTablesToBeRemoved(schemaTmp, schemaPublic, listNewAndRemovedTablesAndViews(connection, schemaTmp, schemaPublic))
                );
                list.add(
                        new NewTablesAndTablesToBeRemoved(chebiTmp, chebiNew, listNewAndRemovedTablesAndViewsMovingWholeSchema(connection, chebiTmp, chebiNew))
                );
                list.add(
                        new NewTablesAndTablesToBeRemoved(plantcycTMP, plantcycNew, listNewAndRemovedTablesAndViewsMovingWholeSchema(connection, plantcycTMP, plantcycNew))
                );
                list.add(
                        new NewTablesAndTablesToBeRemoved(biocycTMP, biocycNew, listNewAndRemovedTablesAndViewsMovingWholeSchema(connection, biocycTMP, biocycNew))
                );
                return list;
            });

            // Autocommit is off so that all moves, schema drops, renames and log writes below
            // commit or roll back together.
            database.useConnection(holder -> {
                Connection connection = holder.connection;
                connection.setAutoCommit(false);
                try {
                    // move ref, pubchem and tmp tables
                    DatabaseUtils.moveTablesAndViews(connection, schemaRef, schemaRefNew, false);
                    DatabaseUtils.moveTablesAndViews(connection, schemaPubchemTmp, schemaPubchemNew, false);
                    DatabaseUtils.moveTablesAndViews(connection, schemaTmp, schemaPublic, false);

                    // These three schemas are replaced as a whole rather than table by table, so
                    // any table only present in the old final schema is gone afterwards.
                    dropOldAndMoveNewSchema(connection, chebiTmp, chebiNew);
                    dropOldAndMoveNewSchema(connection, plantcycTMP, plantcycNew);
                    dropOldAndMoveNewSchema(connection, biocycTMP, biocycNew);

                    // Log entries are written from the lists gathered before the move, inside the
                    // same connection callback and before the commit.
                    for (NewTablesAndTablesToBeRemoved n : newAndRemovedTables) {
                        updateLogWithNewTables(n.newTables, n.removedTables, n.tmpSchema, n.finalSchema);
                    }
                    connection.commit();
                } catch (SQLException e) {
                    // The rollback undoes every move and rename of this transaction, and the
                    // exception is rethrown so the outer handler returns false.
                    connection.rollback();
                    writeError("Error moving tables to final destination. Rollback. Error: "+e.getMessage());
                    throw e;
                }finally {
                    connection.setAutoCommit(true);
                }
                return null;
            });
        } catch (InterruptedException | SQLException | IOException e) {
            writeError("Error while moving final tables.");
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Drops the final schema, renames the temporary schema to the final name and grants usage on
     * it. The temporary schema name no longer exists afterwards.
     */
    private void dropOldAndMoveNewSchema(Connection connection, String tmpSchema, String finalSchema) throws SQLException {
        // CASCADE also drops objects in other schemas that depend on the old final schema.
        DatabaseUtils.executeStatement(connection, String.format("DROP SCHEMA IF EXISTS %s CASCADE", finalSchema));
        DatabaseUtils.executeStatement(connection, String.format("ALTER SCHEMA %s RENAME TO %s", tmpSchema, finalSchema));
        DatabaseUtils.grantUsageOnSchema(connection, finalSchema);
    }

    /**
     * Writes one log message per schema pair, and only when something was moved or removed; two
     * empty lists write nothing.
     */
    private void updateLogWithNewTables(List<String> newTables, List<String> removedTables, String oldSchema, String newSchema) {
        if (newTables.size()>0 || removedTables.size()>0) {
            String newTablesString = newTables.stream().collect(Collectors.joining(", "));
            String removedTablesString = removedTables.stream().collect(Collectors.joining(", "));
            logToDatabase.addMessageAndSend(String.format("move tables from schema %s to %s\nremove: %s\nmove: %s",
                    oldSchema, newSchema, removedTablesString, newTablesString));
        }
    }

    /**
     * Prints the two lists computed by listNewAndRemovedTablesAndViews: the source schema's tables
     * and views, then the combined removal list.
     */
    private void thisWillRemove_output(Connection connection, String sourceSchema, String targetSchema) throws SQLException {
        final List<String>[] ll = listNewAndRemovedTablesAndViews(connection, sourceSchema, targetSchema);
        final String newTables = ll[0].stream().collect(Collectors.joining(", "));
        writeInfo(String.format("This will move (from schema %s):\n%s", sourceSchema, newTables));
        final String removedTables = ll[1].stream().collect(Collectors.joining(", "));
        writeInfo(String.format("This will move (from schema %s):\n%s", targetSchema, removedTables));
    }

    /**
     * Returns an array of two lists: the source schema's tables and views, and the names counted
     * as removed. The removed list is the source names followed by all existing target names. For
     * example, source {structures, formulas} and target {structures, old} give removed
     * {structures, formulas, structures, old}.
     */
    private List<String>[] listNewAndRemovedTablesAndViews(Connection connection, String sourceSchema, String targetSchema) throws SQLException {
        final List<String> newTables = new ArrayList<>();
        newTables.addAll(getTablesOrView(connection,sourceSchema, true));
        newTables.addAll(getTablesOrView(connection, sourceSchema, false));

        final List<String> existingTables = new ArrayList<>();
        existingTables.addAll(getTablesOrView(connection,targetSchema, true));
        existingTables.addAll(getTablesOrView(connection, targetSchema, false));

        final List<String> removedTables = new ArrayList<>();
        removedTables.addAll(newTables);
        removedTables.addAll(existingTables);

        return new List[]{newTables, removedTables};
    }

    /**
     * For whole-schema moves, only the target schema's existing tables and views count as removed,
     * because the whole target schema is dropped before the rename.
     */
    private List<String>[] listNewAndRemovedTablesAndViewsMovingWholeSchema(Connection connection, String sourceSchema, String targetSchema) throws SQLException {
        final List<String> newTables = new ArrayList<>();
        newTables.addAll(getTablesOrView(connection,sourceSchema, true));
        newTables.addAll(getTablesOrView(connection, sourceSchema, false));

        final List<String> existingTables = new ArrayList<>();
        existingTables.addAll(getTablesOrView(connection,targetSchema, true));
        existingTables.addAll(getTablesOrView(connection, targetSchema, false));

        final List<String> removedTables = new ArrayList<>();
        removedTables.addAll(existingTables);

        return new List[]{newTables, removedTables};
    }

    /**
     * Bundles one temporary/final schema pair with its moved and removed names, captured before
     * the move and used afterwards for the log messages.
     */
    private class NewTablesAndTablesToBeRemoved {
        private String tmpSchema;
        private String finalSchema;
        private List<String> newTables, removedTables;

        public NewTablesAndTablesToBeRemoved(String tmpSchema, String finalSchema, List<String> newTables, List<String> removedTables) {
            this.tmpSchema = tmpSchema;
            this.finalSchema = finalSchema;
            this.newTables = newTables;
            this.removedTables = removedTables;
        }

        /**
         * Expects the two-element array produced by the listing methods: index 0 holds the moved
         * names and index 1 the removed names.
         */
        public NewTablesAndTablesToBeRemoved(String tmpSchema, String finalSchema, List<String>[] tables) {
            this.tmpSchema = tmpSchema;
            this.finalSchema = finalSchema;
            this.newTables = tables[0];
            this.removedTables = tables[1];
        }
    }



}
