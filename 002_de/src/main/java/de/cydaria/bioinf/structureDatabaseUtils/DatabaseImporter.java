/*
 * Provides the shared machinery for importing an external chemical structure database into a
 * ChemicalDatabase, with subclasses supplying the per-database download, extract, process, select,
 * standardize and import steps. Unknown structures are selected from a table in schema tmpRef,
 * dropping rows whose key column is in a given set, and written to a tab-separated file.
 * standardizeUnknowns then sends each structure through PubChemStandardizer on a single worker
 * thread with a timeout and retries, writing results and skipped entries to two files so that a
 * rerun resumes where it stopped. The standardized files are streamed back as table elements, and
 * the insert helpers write InsertableObject rows in commit batches and report the final row counts
 * through logToDatabase.
 */
package de.cydaria.bioinf.structureDatabaseUtils;

import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.chem.Smiles;
import de.cydaria.bioinf.chemdb.ChemicalDatabase;
import de.cydaria.bioinf.structureDatabaseUtils.utils.DatabaseUtils;
import de.cydaria.bioinf.structureDatabaseUtils.utils.InChIUtils;
import de.cydaria.bioinf.structureDatabaseUtils.utils.PubChemStandardizer;
import de.cydaria.bioinf.structureDatabaseUtils.utils.StandardizationFailedException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import javax.xml.rpc.ServiceException;

import org.slf4j.Logger;

/**
 * Subclasses implement the abstract steps and supply Log(); the concrete helpers all run against
 * the shared database connection and send summary messages through logToDatabase.
 */
public abstract class DatabaseImporter {

    private static final boolean DRY_RUN = false;
    protected final Path workingDir;
    /**
     * Receives the completion summaries built by writeTableSizeToDatabaseLog and
     * selectAndSaveUnknownStructuresDefault through addMessageAndSend.
     */
    protected final LogToDatabase logToDatabase;
    protected final ChemicalDatabase database; //database connection where tables are written into

    public DatabaseImporter(Path workingDir, LogToDatabase logToDatabase, ChemicalDatabase database) {
        this.workingDir = workingDir;
        this.logToDatabase = logToDatabase;
        this.database = database;
    }

    /**
     * Tries to download all input data for this database.
     *
     * @return true, if downloading all input data was successful. Otherwise false.
     */
    public abstract boolean downloadData() throws IOException;

    /**
     * Tries to extract downloaded data. Returns true, if data is already extracted.
     *
     * @return true, if data is extracted or could be extracted. false otherwise.
     */
    public abstract boolean extract() throws IOException;

    /**
     * Returns true, if all needed input files are available.
     *
     * @return
     */
    public abstract boolean isAllInputDataAvailable();

    /**
     * Processes the input data. Returns true, if processing can run or already has run successfully. Returns false if some error occured.
     *
     * @return true, if processing can run or already has run successfully. Returns false if some error occured.
     */
    public abstract boolean processData() throws IOException;


    public abstract boolean selectUnknowns(PubChemCompoundSet pubChemCompounds) throws IOException;

    /**
     * Standardize structures with smiles not in PubChem and write results to a folder
     *
     * @return
     * @throws IOException
     */
    public abstract boolean standardizeUnknowns() throws IOException;

    /**
     * Standardizer the given structures saved in given file and store results in given output file
     *
     * @param unknownStructuresFile
     * @param standardizedStructFile
     * @param skippedStructures
     * @return
     * @throws IOException
     */
    public boolean standardizeUnknowns(Path unknownStructuresFile, Path standardizedStructFile, Path skippedStructures, boolean isStandardizeFromInchI) throws IOException {
        // Convenience overload that uses the four-column tab format and this importer's logger;
        // because StandardizationObjectReaderWriterImplementation is a non-static inner class, it
        // can only be created from an instance, which is why this overload is not static.
        return standardizeUnknowns(unknownStructuresFile, standardizedStructFile, skippedStructures, new StandardizationObjectReaderWriterImplementation(), isStandardizeFromInchI, Log());
    }

    /**
     * Standardizer the given structures saved in given file and store results in given output file. Skip structures that cannot be successfully standardized within a certain time and store them in given output file
     *
     *
     * @param unknownStructuresFile
     * @param standardizedStructFile
     * @param skippedStructures
     * @return
     * @throws IOException
     */

    public static boolean standardizeUnknowns(Path unknownStructuresFile, Path standardizedStructFile, Path skippedStructures,
                                              StandardizationObjectReaderWriter standardizationObjectReaderWriter, boolean isStandardizeFromInchI, Logger Log) throws IOException {
        // Upper bound on IOException retries for one structure; with the five-second pause between
        // tries, reaching the limit means about 100 × 5 s = 500 s of waiting before the whole run
        // is aborted.
        final int maxNumberOfReconnectionTrials = 100;

        // In InChI mode the input lines have no SMILES column, so this one flag tells the
        // reader/writer whether to parse or write the fourth column for the input and skipped
        // files.
        final boolean hasSmiles = !isStandardizeFromInchI;

        Path outfile = standardizedStructFile;

        // Results of an earlier run are loaded into memory first, because opening the output file
        // for writing below truncates it; they are written back before any new structure is
        // processed.
        List<StandardizationObject> structureWithSmiles = new ArrayList<>();
        if (Files.exists(outfile)) {
            BufferedReader reader = Files.newBufferedReader(outfile);
            String line;
            while ((line = reader.readLine()) != null) {
                // The output file always carries the SMILES column, since results are written with
                // hasSmiles true, so it is parsed with true in either mode.
                structureWithSmiles.add(standardizationObjectReaderWriter.parseFromLine(line, true));
            }
            reader.close();
        }

        BufferedReader reader = Files.newBufferedReader(unknownStructuresFile);
        BufferedWriter writer = Files.newBufferedWriter(outfile);
        // Ids that are already standardized or already recorded as skipped; input lines with such
        // an id are passed over, which makes a restarted run resume instead of repeating work.
        Set<String> knownIds = new HashSet<>();

        if (structureWithSmiles.size() > 0) {
            for (StandardizationObject structureWithSmile : structureWithSmiles) {
                standardizationObjectReaderWriter.writeLine(structureWithSmile, writer, true);
                knownIds.add(structureWithSmile.id);
            }
        }

        BufferedWriter skippedStructuresWriter;
        // The skipped file is appended to rather than truncated, so earlier SKIPPED and FAILED
        // entries stay; their ids join knownIds, so those structures are not retried either.
        if (Files.exists(skippedStructures)) {
            BufferedReader skippedSreader = Files.newBufferedReader(skippedStructures);
            String line;
            while ((line = skippedSreader.readLine()) != null) {
                // Skipped lines carry an extra status column after the regular ones; the parser
                // reads fixed column positions, so that trailing column is ignored.
                StandardizationObject structureWithSmile = standardizationObjectReaderWriter.parseFromLine(line, hasSmiles);
                knownIds.add(structureWithSmile.id);
            }
            skippedSreader.close();
            skippedStructuresWriter = Files.newBufferedWriter(skippedStructures, StandardOpenOption.APPEND);
        } else {
            skippedStructuresWriter = Files.newBufferedWriter(skippedStructures);
        }

        // A single worker thread runs one standardization at a time, and the returned Future lets
        // the loop bound each call with a timeout and cancel it.
        ExecutorService service = Executors.newFixedThreadPool(1);

        int counter = 0;
        int counterStdFailed = 0;
        String line;
        while ((line = reader.readLine()) != null) {
            StandardizationObject standardizationObject = standardizationObjectReaderWriter.parseFromLine(line, hasSmiles);

            // Duplicate ids in the input file are also caught here once the first occurrence has
            // been written, since only resumed ids are added to knownIds in this method.
            if (knownIds.contains(standardizationObject.id)) {
                continue;
            }

            // Only structures that carry an InChI get this precheck; with the id-and-SMILES reader
            // the InChI is null and every line goes straight to standardization.
            if (standardizationObject.inChI != null) {
                if (!PubChemStandardizer.isValidToBeIncludedIntoStructuresTableInChIOnly(standardizationObject.inChI)) {
                    standardizationObjectReaderWriter.writeLine(standardizationObject, skippedStructuresWriter, hasSmiles, "SKIPPED");
                    continue;
                }
            }
            String stdSmiles = null;
            //standardize and retry, if an IOException (e.g. "Connection reset") occurs
            int trial = 0;
            // Each pass submits a fresh task for the same structure; only an IOException cause
            // leads to another pass, while every other outcome either breaks out to the next input
            // line or returns.
            while (true) {
                // Once trial has reached the limit the submission is skipped and the check below
                // ends the run.
                if (trial < maxNumberOfReconnectionTrials) {
                    StandardizationTask task;
                    if (hasSmiles) {
                        task = new StandardizationTask(new Smiles(standardizationObject.smiles));
                    } else {
                        task = new StandardizationTask(standardizationObject.inChI);
                    }
                    Future<String> f = service.submit(task);
                    try {
                        // Waits up to one hour for the standardized SMILES; exceptions thrown
                        // inside the task arrive wrapped in an ExecutionException and are told
                        // apart by their cause.
                        stdSmiles = f.get(1, TimeUnit.HOURS);
                    } catch (ExecutionException e) {
                        // An IOException from the standardizer, such as a reset connection, is
                        // treated as transient: sleep five seconds, increment trial and resubmit
                        // the same structure.
                        if (e.getCause() instanceof IOException) {
                            Log.warn("IOException for " + standardizationObject.smiles + ", retry " + trial);
                            try {
                                Thread.sleep(5*1000);
                            } catch (InterruptedException e1) {
                                Log.error("Unexpected interruption during standardization");
                                closeAfterFailure(reader, writer, skippedStructuresWriter, service);
                                return false;
                            }
                            trial++;
                            continue;
                        } else if (e.getCause() instanceof ServiceException) {
                            Log.error("Error during standardization", e);
                            standardizationObjectReaderWriter.writeLine(standardizationObject, skippedStructuresWriter, hasSmiles, "FAILED");
                            closeAfterFailure(reader, writer, skippedStructuresWriter, service);
                            return false;
                        } else if (e.getCause() instanceof StandardizationFailedException) {
                            counterStdFailed++;
                            standardizationObjectReaderWriter.writeLine(standardizationObject, skippedStructuresWriter, hasSmiles, "FAILED_STANDARDIZATION");
                            break;
                        } else if (e.getCause() instanceof InterruptedException) {
                            Log.error("Error during standardization. Interrupted.", e);
                            standardizationObjectReaderWriter.writeLine(standardizationObject, skippedStructuresWriter, hasSmiles, "FAILED");
                            closeAfterFailure(reader, writer, skippedStructuresWriter, service);
                            return false;
                        } else {
                            Log.error("Unexpected error during standardization", e.getCause());
                            closeAfterFailure(reader, writer, skippedStructuresWriter, service);
                            return false;
                        }
                    } catch (TimeoutException e) {
                        // The hung task is cancelled with interruption so the single worker thread
                        // is freed for the next structure, which is recorded as FAILED_TIMEOUT.
                        f.cancel(true);
                        standardizationObjectReaderWriter.writeLine(standardizationObject, skippedStructuresWriter, hasSmiles, "FAILED_TIMEOUT");
                        break;
                    } catch (InterruptedException e) {
                        Log.error("Error during standardization. Interrupted.", e);
                        standardizationObjectReaderWriter.writeLine(standardizationObject, skippedStructuresWriter, hasSmiles, "FAILED");
                        closeAfterFailure(reader, writer, skippedStructuresWriter, service);
                        return false;
                    }
                }
                // Reached only after the retry branch has pushed trial to the limit: for example
                // at trial 99 another IOException sets trial to 100, the next pass skips
                // submission, and the whole run stops with FAILED_TOO_MANY_ATTEMPTS.
                if (trial == maxNumberOfReconnectionTrials) {
                    Log.error("Error during standardization: Too many reconnection attempts");
                    standardizationObjectReaderWriter.writeLine(standardizationObject, skippedStructuresWriter, hasSmiles, "FAILED_TOO_MANY_ATTEMPTS");
                    closeAfterFailure(reader, writer, skippedStructuresWriter, service);
                    return false;
                }

                // The standardized SMILES replaces the input SMILES in the same object, so the
                // output line holds the original id and InChI together with the new SMILES.
                standardizationObject.smiles = stdSmiles;
                standardizationObjectReaderWriter.writeLine(standardizationObject, writer, true);

                counter++;
                // Progress is logged whenever successes plus standardization failures reach a
                // multiple of ten, for example 7 successes and 3 failures; timeouts and SKIPPED
                // entries are not counted.
                if ((counter + counterStdFailed) % 10 == 0) {
                    Log.info("standardized " + counter + ". failed standardization: " + counterStdFailed);
                }
                break;
            }
        }

        // Normal end after all input lines are consumed; shutdown lets the idle worker thread
        // finish.
        writer.close();
        skippedStructuresWriter.close();

        reader.close();
        service.shutdown();
        return true;
    }

    /**
     * Called on every abort path; shutdownNow comes first so a task that may still be running is
     * interrupted before the streams are closed.
     */
    private static void closeAfterFailure(BufferedReader reader, BufferedWriter writer, BufferedWriter skippedStructuresWriter, ExecutorService service) throws IOException {
        service.shutdownNow();
        reader.close();
        writer.close();
        skippedStructuresWriter.close();
    }

    /**
     * Iterates over standardized compounds created by {@link #standardizeUnknowns()}. Standardized structures that are not in PubChem are only returned.
     *
     * @param idIsInteger
     * @param standardizedStructFiles
     * @return
     */
    protected Iterator<StructureTableElementWithID> getStandardizedCompoundsNotInPubChemDefault(boolean idIsInteger, Path... standardizedStructFiles) throws IOException {
        return getStandardizedCompoundsNotInPubChemDefault(idIsInteger, new StandardizationObjectReaderWriterImplementation(), standardizedStructFiles);
    }

    /**
     * Iterates over standardized compounds created by {@link #standardizeUnknowns()}. Standardized structures that are not in PubChem are only returned.
     *
     * @param idIsInteger
     * @param standardizationObjectReaderWriter
     * @param standardizedStructFiles
     * @return
     */
    protected Iterator<StructureTableElementWithID> getStandardizedCompoundsNotInPubChemDefault(boolean idIsInteger, StandardizationObjectReaderWriter standardizationObjectReaderWriter, Path... standardizedStructFiles) throws IOException {

        // The standardized files are read one after another in the order given.
        final Iterator<Path> fileIterator = Arrays.stream(standardizedStructFiles).iterator();

        // Look-ahead iterator: element always holds the next parsed structure, so hasNext only
        // tests it for null, and next returns it while parsing the following one.
        return new Iterator<StructureTableElementWithID>() {

            // Field initializers run in order when the iterator is created, so the first file is
            // opened and its first line parsed right away; an IOException there surfaces from this
            // method call. The reader field is still null while nextReader runs here, so nothing
            // is closed.
            BufferedReader reader = nextReader();
            StructureTableElementWithID element = nextStruct();

            @Override
            public boolean hasNext() {
                return element != null;
            }

            // Closes the current reader before opening the next file; when no file is left it
            // closes the current one and returns null, which ends iteration.
            private BufferedReader nextReader() throws IOException {
                if (fileIterator.hasNext()) {
                    if (reader != null) {
                        reader.close();
                    }
                    return Files.newBufferedReader(fileIterator.next());
                }
                if (reader != null) {
                    reader.close();
                }
                return null;
            }

            // Moves through files until a line is found, so files that are empty or used up are
            // passed over; with files holding two, zero and one lines, successive calls yield the
            // two lines of the first file, the line of the third, and then null.
            private StructureTableElementWithID nextStruct() throws IOException {
                if (reader == null) {
                    return null;
                }

                String line = reader.readLine();
                while (line == null && (reader = nextReader()) != null) {
                    line = reader.readLine();
                }

                if (line == null) {
                    return null;
                }
                // Parsed with the SMILES column, matching the output written by
                // standardizeUnknowns; the formula is derived from the InChI, and the last
                // constructor argument is passed as null.
                StandardizationObject s = standardizationObjectReaderWriter.parseFromLine(line, true);

                final StructureTableElementWithID element;
                if (idIsInteger) {
                    // With idIsInteger the id text must be a number; otherwise Integer.parseInt
                    // throws NumberFormatException from inside the iterator.
                    element = new StructureTableElementWithID(Integer.parseInt(s.id), s.inChI, s.inChI.extractFormula(), new Smiles(s.smiles), null);
                } else {
                    element = new StructureTableElementWithID(s.id, s.inChI, s.inChI.extractFormula(), new Smiles(s.smiles), null);
                }
                return element;


            }

            // After the last element, next returns null rather than throwing, since nextStruct
            // returns null once the reader is null.
            @Override
            public StructureTableElementWithID next() {
                StructureTableElementWithID curElement = element;
                try {
                    element = nextStruct();
                } catch (IOException e) {
                    // Iterator.next cannot declare checked exceptions, so read failures are
                    // rethrown unchecked.
                    throw new RuntimeException(e);
                }
                return curElement;
            }
        };
    }

    /**
     * Iterates over standardized compounds created by {@link #standardizeUnknowns()}. Standardized structures that are not in PubChem are only returned.
     *
     * @return
     */
    public abstract Iterator<StructureTableElementWithID>[] getStandardizedCompoundsNotInPubChem() throws IOException;

    public abstract boolean importTable() throws IOException;

    /**
     * Returns information, how database is built and how to obtain input data.
     *
     * @return
     */
    public abstract String getInstructions();

    /**
     * Returns name of database
     *
     * @return
     */
    public abstract String getName();

    /**
     * Returns the reference tables of this database.
     *
     * @return
     */
    public abstract RefTableWithFlag[] getRefTables();

    /**
     * Returns the tables that were built from standardized smiles, not from real inchis. Note that these tables have the same columns as structures table {@link RefTableWithFlag#STRUCTURES} DO NOT WRITE THEM INTO ANY DATABASE!
     * Return null if no such tables
     *
     * @return
     */
    public abstract RefTableWithFlag[] getRefTablesForStandardizedSmilesStructures();

    /**
     * Logger supplied by the subclass; the instance helpers use it, and the short
     * standardizeUnknowns overload passes it to the static version.
     */
    protected abstract Logger Log();


    /**
     * Mutable holder for one line of a standardization file; the standardization loop overwrites
     * smiles in place with the standardized result.
     */
    protected static class StandardizationObject {
        public String id;
        public InChI inChI;
        public String smiles;

        public StandardizationObject(String id, InChI inChI, String smiles) {
            this.id = id;
            this.inChI = inChI;
            this.smiles = smiles;
        }
    }

    /**
     * Interface for standardization of structures.
     */
    public interface StandardizationObjectReaderWriter {
        //create standardization object from line in file
        StandardizationObject parseFromLine(String line, boolean hasSmiles);

        //write results of standardization in given file
        void writeLine(DatabaseImporter.StandardizationObject standardizationObject, BufferedWriter writer, boolean hasSmiles, String... additionalColumns) throws IOException;
    }

    /**
     * Standardization object implementation that reads and writes standardized data in the following tab-separated format: id, inchikey2d, inchi, smiles (optional)
     */
    public class StandardizationObjectReaderWriterImplementation implements StandardizationObjectReaderWriter {

        @Override
        public StandardizationObject parseFromLine(String line, boolean hasSmiles) {
            String[] cols = line.split("\t");

            String id = cols[0];
            String inchikey2d = cols[1];
            String inchi = cols[2];
            String smiles = hasSmiles ? cols[3] : null;
            return new StandardizationObject(id, new InChI(inchikey2d, inchi), smiles);
        }

        /**
         * Writes id, key2D, in3D and optionally SMILES, then any status columns; for example
         * FAILED_TIMEOUT in SMILES mode gives five columns. Each line is flushed at once so that
         * completed results are on disk for the resume logic if the run dies.
         */
        @Override
        public void writeLine(StandardizationObject standardizationObject, BufferedWriter writer, boolean hasSmiles, String... additionalColumns) throws IOException {
            String id = standardizationObject.id;
            String inchikey2d = standardizationObject.inChI.key2D();
            String inchi = standardizationObject.inChI.in3D;
            if (hasSmiles) {
                String smiles = standardizationObject.smiles;
                writer.write(id + "\t" + inchikey2d + "\t" + inchi + "\t" + smiles);
            } else {
                writer.write(id + "\t" + inchikey2d + "\t" + inchi);
            }
            for (String ad : additionalColumns) {
                writer.write("\t" + ad);
            }

            writer.newLine();
            writer.flush();
        }
    }

    /**
     * Standardization object implementation that reads and writes standardized data in the following tab-separated format: id, smiles
     * When creating StandardizationObject it will not contain an InChI but only a smiles
     *
     */
    public static class StandardizationObjectReaderWriterOnlyIDAndSmiles implements StandardizationObjectReaderWriter {

        /**
         * Reads and writes only id and SMILES and rejects hasSmiles false with a RuntimeException,
         * so it cannot be used when standardizing from InChI; the objects it creates have a null
         * InChI.
         */
        @Override
        public StandardizationObject parseFromLine(String line, boolean hasSmiles) {
            if (!hasSmiles) {
                throw new RuntimeException("This parser always parses smiles");
            }
            String[] cols = line.split("\t");

            String id = cols[0];
            String smiles = cols[1];
            return new StandardizationObject(id, null, smiles);
        }

        @Override
        public void writeLine(StandardizationObject standardizationObject, BufferedWriter writer, boolean hasSmiles, String... additionalColumns) throws IOException {
            if (!hasSmiles) {
                throw new RuntimeException("This parser always writes smiles");
            }
            String id = standardizationObject.id;
            String smiles = standardizationObject.smiles;
            writer.write(id + "\t" + smiles);
            for (String ad : additionalColumns) {
                writer.write("\t" + ad);
            }

            writer.newLine();
            writer.flush();
        }
    }

    /**
     * Executes the given statement and returns first column of first row as a boolean. Before running the statement it will be formated with String.format() method.
     *
     * @param statement
     * @param arguments
     * @return
     */
    public Boolean querySingleResultBoolStatement(String statement, Object... arguments) throws InterruptedException, SQLException, IOException {
        // The statement text is filled in with String.format before it runs, so arguments are
        // inserted as text and a literal percent sign must be written as %%; the cast relies on
        // DatabaseUtils returning a Boolean for DataType.Boolean.
        String formattedStatement = String.format(statement, arguments);
        return (Boolean) DatabaseUtils.querySingleResultStatement(database, formattedStatement, DataType.Boolean);
    }

    /**
     * Executes the given statement and returns first column of first row as int. Before running the statement it will be formated with String.format() method.
     *
     * @param statement
     * @param arguments
     * @return
     */
    public Integer querySingleResultIntStatement(String statement, Object... arguments) throws InterruptedException, SQLException, IOException {
        // Same formatting rule as the boolean variant; the cast relies on DatabaseUtils returning
        // an Integer for DataType.Int.
        String formattedStatement = String.format(statement, arguments);
        return (Integer) DatabaseUtils.querySingleResultStatement(database, formattedStatement, DataType.Int);
    }

    /**
     * Executes the given statement and returns first column of first row as a String. Before running the statement it will be formated with String.format() method.
     *
     * @param statement
     * @param arguments
     * @return
     */
    public String querySingleResultStringStatement(String statement, Object... arguments) throws InterruptedException, SQLException, IOException {
        String formattedStatement = String.format(statement, arguments);
        return (String) DatabaseUtils.querySingleResultStatement(database, formattedStatement, DataType.String);
    }

    /**
     * Formats the given statement with given arguments with String.format and executes it
     *
     * @param statement
     * @throws InterruptedException
     * @throws SQLException
     * @throws IOException
     */
    public void executeStatement(String statement, Object... arguments) throws InterruptedException, SQLException, IOException {
        // Formats first, then delegates to the single-argument overload, which does not format
        // again.
        String formattedStatement = String.format(statement, arguments);
        executeStatement(formattedStatement);
    }

    /**
     * Executes given statement
     *
     * @param statement
     * @throws InterruptedException
     * @throws SQLException
     * @throws IOException
     */
    public void executeStatement(String statement) throws InterruptedException, SQLException, IOException {
        Log().info("run statement: " + statement);

        // If hasConnection(10) reports no usable connection, the connection is refreshed before
        // the statement is run.
        if (!database.hasConnection(10)) {
            Log().info("no connection. refresh");
            database.refresh();
        }

        database.useConnection(p -> {
            // The network timeout is raised to 24 × 60 × 60 × 1000 = 86,400,000 ms so that
            // long-running statements are not cut off; the previous value is restored in finally
            // even when execution throws.
            int netTimeout = p.connection.getNetworkTimeout();
            p.connection.setNetworkTimeout(Runnable::run, 24 * 60 * 60 * 1000);

            try (PreparedStatement preparedStatement = p.connection.prepareStatement(statement)){
                return preparedStatement.execute();
            } finally {
                p.connection.setNetworkTimeout(Runnable::run, netTimeout);
            }
        });
    }

    /**
     * Gets number of rows in given table
     *
     * @param schemaName
     * @param tableName
     * @return
     */
    public int getNumberOfRows(String schemaName, String tableName) throws InterruptedException, SQLException, IOException {
        // Joins schema and table as schema.table before counting.
        return getNumberOfRows(schemaName + "." + tableName);
    }

    /**
     * Gets number of rows in given table
     *
     * @param tableName
     * @return
     */
    public int getNumberOfRows(String tableName) throws InterruptedException, SQLException, IOException {
        return DatabaseUtils.getNumberOfRows(database, tableName);
    }

    /**
     * Checks whether table exists in given schema with at least given min number of rows
     *
     * @param schemaName
     * @param tableName
     * @param minRows
     * @return
     */
    public boolean existsWitMinNumberOfRows(String schemaName, String tableName, int minRows) throws InterruptedException, SQLException, IOException {
        return DatabaseUtils.existsWitMinNumberOfRows(database, schemaName, tableName, minRows);
    }

    protected void copyToDatabase(String insertStatementString, String schema, String dbName, Collection<? extends InsertableObject> insertableObjects)
            throws InterruptedException, SQLException, IOException {
        // Collection overload that delegates to the iterator version.
        copyToDatabase(insertStatementString, schema, dbName, insertableObjects.iterator());
    }

    /**
     * Number of rows per commit in both insert helpers; it is not final, so a subclass can change
     * it.
     */
    protected int BATCH_SIZE = 10000;

    /**
     * Runs given statement with given insertableObjects, committing after every BATCH_SIZE inserts. The statement must have exactly as many parameters as the declared object
     * and adds the parameters in the same order as the declared parameters.
     *
     * @param insertStatementString
     * @param insertableObjects
     * @throws InterruptedException
     * @throws SQLException
     */
    protected void copyToDatabase(String insertStatementString, String schema, String dbName, Iterator<? extends InsertableObject> insertableObjects)
            throws InterruptedException, SQLException, IOException {

        Log().info("copy to database: " + insertStatementString);

        // Each row is executed individually with auto-commit off and committed in batches; for
        // example 25,000 objects with BATCH_SIZE 10,000 are committed after 10,000, 20,000 and
        // 25,000 rows.
        database.useConnection(pooled -> {
            Connection c = pooled.connection;

            try (PreparedStatement insertStatement = c.prepareStatement(insertStatementString)) {
                c.setAutoCommit(false);
                int numberOfInsertsThisBatch = 0;
                //for debugging
                List<String> idList = new ArrayList<>();
                try {
                    while (insertableObjects.hasNext()) {
                        InsertableObject object = insertableObjects.next();
                        idList.add(object.getPrimaryKeyString());
                        object.setStatementParameters(insertStatement);
                        insertStatement.execute();
                        numberOfInsertsThisBatch++;
                        // Skips the commit unless the batch is full or the iterator has no further
                        // element, so the final partial batch is committed too.
                        if (numberOfInsertsThisBatch != BATCH_SIZE && insertableObjects.hasNext()) {
                            continue;
                        }
                        c.commit();
                        idList = new ArrayList<>();
                        numberOfInsertsThisBatch = 0;
                    }
                } catch (SQLException e) {
                    Log().error("Error for batch with ids: " + idList.stream().collect(Collectors.joining(",")));
                    Log().error("Error is " + e.getMessage());
                    throw e;
                } finally {
                    // Restores auto-commit on every exit path; under JDBC, switching auto-commit
                    // back on also commits any rows still pending.
                    c.setAutoCommit(true);
                }
            }
            return null;
        });

        // Runs only after the inserts complete; it counts the table's rows and reports them.
        writeTableSizeToDatabaseLog(schema, dbName);

    }

    /**
     * Works like copyToDatabase but filters structures first and counts what it skipped or
     * changed; the counters are single-element arrays because the lambda can only capture
     * effectively final locals.
     */
    protected void copyStructureToDatabase(String insertStatementString, String schema, String dbName, Iterator<? extends InsertableStructure> insertableObjects, boolean insertIsotopeCompounds, boolean trustInchiKey) throws InterruptedException, SQLException, IOException {

        int[] nullCount = {0};
        int[] diffCount = {0};
        int[] withIsotope = {0};
        database.useConnection((pooled) -> {
            Connection c = pooled.connection;

            try (PreparedStatement insertStatement = c.prepareStatement(insertStatementString)) {
                c.setAutoCommit(false);
                int batchCounter = 0;
                int numberOfInsertsThisBatch = 0;
                //for debugging
                List<String> idList = new ArrayList<>();
                try {
                    while (insertableObjects.hasNext()) {
                        InsertableStructure structure = insertableObjects.next();
                        // Null structures are skipped without being counted.
                        if (structure == null) continue;

                        // Structures with isotope information are always counted, but they are
                        // inserted only when insertIsotopeCompounds is true.
                        if (InChIUtils.hasIsotopes(structure.inChI.in3D)) {
                            withIsotope[0]++;
                            if (!insertIsotopeCompounds) {
                                continue;
                            }
                        }
                        // Unless the stored key is trusted, it is recomputed from the InChI: a
                        // null result skips the structure and counts it as unparsed, while a
                        // differing result replaces the key and counts it as a difference.
                        if (!trustInchiKey) {
                            String inchKey27Computed = InChIUtils.inchi2inchiKey(structure.inChI.in3D);
                            if (inchKey27Computed == null) {
                                Log().warn(String.format("Cannot compute inchi key. NULL: %s for %s.", structure.inChI.in3D, structure.getPrimaryKeyString()));
                                nullCount[0]++;
                                continue;
                            }
                            if (!structure.inChI.key.equals(inchKey27Computed)) {
                                Log().warn(String.format("Computed and reported inchi key differ: %s vs %s for %s.", structure.inChI.key, inchKey27Computed, structure.getPrimaryKeyString()));
                                // updateInChI returns a new object; the subclass version keeps the
                                // id type and the SMILES, so the corrected key is what gets
                                // inserted.
                                structure = structure.updateInChI(new InChI(inchKey27Computed, structure.inChI.in3D));
                                diffCount[0]++;
                            }
                        }
                        idList.add(structure.getPrimaryKeyString());
                        structure.setStatementParameters(insertStatement);
                        insertStatement.execute();
                        numberOfInsertsThisBatch++;
                        // Same batching rule as copyToDatabase; if the last structures are
                        // skipped, the pending rows are committed when auto-commit is switched
                        // back on in finally.
                        if (numberOfInsertsThisBatch != BATCH_SIZE && insertableObjects.hasNext()) {
                            continue;
                        }
                        c.commit();
                        Log().info("Inserted batch " + (++batchCounter));
                        idList = new ArrayList<>();
                        numberOfInsertsThisBatch = 0;
                    }
                } catch (SQLException e) {
                    Log().error("Error for batch with ids: " + idList.stream().collect(Collectors.joining(",")));
                    Log().error("Error is " + e.getMessage());
                    throw e;
                } finally {
                    c.setAutoCommit(true);
                }
            }
            return null;
        });

        // The summary adds the three filter counts to the final row count.
        writeTableSizeToDatabaseLog(schema, dbName, nullCount[0], diffCount[0], withIsotope[0]);
    }


    /**
     * Queries the current row count of schema.dbName and sends it as a completion message.
     */
    protected void writeTableSizeToDatabaseLog(String schema, String dbName) throws InterruptedException, SQLException, IOException {
        int rowCount = getNumberOfRows(schema, dbName);
        logToDatabase.addMessageAndSend(String.format("completed table %s.%s. number of rows: %d.", schema, dbName, rowCount));
    }

    protected void writeTableSizeToDatabaseLog(String schema, String dbName, int nullCount, int diffCount, int withIsotope) throws InterruptedException, SQLException, IOException {
        int rowCount = getNumberOfRows(schema, dbName);
        logToDatabase.addMessageAndSend(String.format("completed table %s.%s. number of rows: %d. unparsed inchis: %d. differing inchi key: %d. with isotope info: %d.", schema, dbName, rowCount, nullCount, diffCount, withIsotope));
    }


    /**
     * Selects all structures of this database whose inchi_key_1 is not among the given known keys and saves them to a file.
     *
     * @return
     */
    public abstract boolean selectAndSaveUnknownStructures(Set<String> knownInchiKeys2D);


    /**
     * Selects all Ids/inchis from given table and saves those ids, inchikeys and inchi to given output file
     * which are not in preprocessing db.
     *
     * @param knownInchiKeys2D
     * @return
     */
    public boolean selectAndSaveUnknownStructuresDefault(Set<String> knownInchiKeys2D, String dbName, String idColumnName, Path unknownStructuresFile, boolean keyIsNumber, boolean hasSmiles) {

        // The source table is always read from the tmpRef schema.
        String schemaRef = "tmpRef";

        //create statement
        String selectStatement;
        // Column order must match the indexes read in getUnknownStructures: id, inchi_key_1, inchi
        // and, optionally, smiles at position four.
        if (hasSmiles) {
            selectStatement = String.format("SELECT %s, inchi_key_1, inchi, smiles from  %s.%s", idColumnName, schemaRef, dbName);
        } else {
            selectStatement = String.format("SELECT %s, inchi_key_1, inchi from  %s.%s", idColumnName, schemaRef, dbName);
        }

        //query database: iterate over all pairs of inchikeys/inchis
        Iterator<InchKeyAndSomeStructure> unknowns;
        int numberOfStructures = 0;
        try {
            // All unknown rows are collected into memory before any are written.
            unknowns = getUnknownStructures(selectStatement, schemaRef, dbName, knownInchiKeys2D, keyIsNumber, hasSmiles).iterator();
        } catch (InterruptedException | SQLException | IOException e) {
            e.printStackTrace();
            Log().error("cannot select unknown structures", e);
            return false;
        }
        try (BufferedWriter writer = Files.newBufferedWriter(unknownStructuresFile)) {
            while (unknowns.hasNext()) {
                InchKeyAndSomeStructure someStructure = unknowns.next();
                String smiles = someStructure.getSomeStructureFormat();
                if (hasSmiles) {
                    // Structures with an absolute formal charge above 1 are dropped, for example
                    // -2 or +2, as are SMILES containing a dot, which separates disconnected
                    // components.
                    if (Math.abs(InChIUtils.getFormalChargeFromSmiles(smiles)) > 1) {
                        continue;
                    }

                    if (smiles.contains(".")) {
                        continue;
                    }
                    String inchi = someStructure.inchi.in3D;
                    String inchikey2D = someStructure.inchi.key2D();
                    // Writes the same four-column layout that
                    // StandardizationObjectReaderWriterImplementation parses, so this file can
                    // feed standardizeUnknowns directly.
                    writer.write(someStructure.getId() + "\t" + inchikey2D + "\t" + inchi + "\t" + smiles);
                } else {
                    String inchi = someStructure.inchi.in3D;
                    String inchikey2D = someStructure.inchi.key2D();

                    // Without SMILES, the charge is taken from the InChI and disconnected
                    // structures are detected with isConnected instead of by a dot in the SMILES.
                    if (Math.abs(InChIUtils.getFormalChargeFromInChI(someStructure.inchi)) > 1) {
                        continue;
                    }
                    if (!InChIUtils.isConnected(inchi)) {
                        continue;
                    }
                    writer.write(someStructure.getId() + "\t" + inchikey2D + "\t" + inchi);
                }
                numberOfStructures++;
                // A newline is written only while more rows remain, so the last written line has
                // no newline unless rows after it were filtered out.
                if (unknowns.hasNext()) {
                    writer.newLine();
                }
            }
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
            Log().error("cannot write unknown structures", e);
            return false;
        }

        // The reported number counts only the lines written, after the charge and connectivity
        // filters.
        logToDatabase.addMessageAndSend(String.format("%s.%s has %d structures not found in (cleaned) PubChem structures.", schemaRef, dbName, numberOfStructures));

        return true;
    }

    /**
     * Runs the given select statement and returns all structures whose inchi_key_1 is not among the given known keys.
     *
     * @param selectStatementString
     * @param schema
     * @param dbName
     * @param knownInchiKeys2D
     * @param keyIsNumber
     * @return
     * @throws InterruptedException
     * @throws SQLException
     * @throws IOException
     */
    protected List<InchKeyAndSomeStructure> getUnknownStructures(String selectStatementString, String schema, String dbName, Set<String> knownInchiKeys2D, boolean keyIsNumber, boolean hasStructureFormatBesidesInchi) throws InterruptedException, SQLException, IOException {
        // Reads the whole result set into a list; rows whose column-two key is exactly contained
        // in knownInchiKeys2D are dropped.
        Log().info(String.format("select unknown structures from %s.%s", schema, dbName));
        List<InchKeyAndSomeStructure> unknownStructures = new ArrayList<>();

        database.useConnection(pool -> {
            Connection c = pool.connection;
            try (PreparedStatement statement = c.prepareStatement(selectStatementString);
                 ResultSet resultSet = statement.executeQuery()) {

                while (resultSet.next()) {
                    String id;
                    if (keyIsNumber) {
                        // Numeric ids are read as int and converted to text, so every id has the
                        // same String form afterwards.
                        id = String.valueOf(resultSet.getInt(1));
                    } else {
                        id = resultSet.getString(1);
                    }
                    String inchikey = resultSet.getString(2);
                    String inchi = resultSet.getString(3);
                    if (knownInchiKeys2D.contains(inchikey)) {
                        continue;
                    }
                    if (hasStructureFormatBesidesInchi) {
                        String someStructureFormat = resultSet.getString(4);
                        unknownStructures.add(new InchKeyAndSomeStructure(id, new InChI(inchikey, inchi), someStructureFormat));
                    } else {
                        unknownStructures.add(new InchKeyAndSomeStructure(id, new InChI(inchikey, inchi), null));

                    }
                }
            }
            return null;
        });
        return unknownStructures;
    }


    /**
     * Returns, if any given argument is null
     *
     * @param objects
     * @return
     */
    protected boolean anyNull(Object... objects) {
        // Returns true at the first null; with no arguments it returns false.
        for (Object object : objects) {
            if (object == null) return true;
        }
        return false;
    }

    /**
     * Returns true, if all given arguments are null
     *
     * @param objects
     * @return
     */
    protected boolean allNull(Object... objects) {
        // Returns false at the first non-null; with no arguments it returns true.
        for (Object object : objects) {
            if (object != null) return false;
        }
        return true;
    }

    /**
     * One selected row: the id as text, the InChI built from key and InChI string, and the
     * optional fourth column, which is null when the query had none.
     */
    protected class InchKeyAndSomeStructure {
        protected final String id;
        protected final InChI inchi;
        protected final String someStructureFormat;

        public InchKeyAndSomeStructure(String id, InChI inchi, String someStructureFormat) {
            this.id = id;
            this.inchi = inchi;
            this.someStructureFormat = someStructureFormat;
        }

        public String getId() {
            return id;
        }


        public String getInchikey2D() {
            return inchi.key2D();
        }

        public InChI getInchi() {
            return inchi;
        }

        public String getSomeStructureFormat() {
            return someStructureFormat;
        }
    }

    /**
     * Adds SMILES as a fifth statement parameter, so its insert statement needs exactly five
     * placeholders in the order id, key, key2D, in3D, smiles.
     */
    public class InsertableStructureWithSmiles extends InsertableStructure {
        private String smiles;

        public InsertableStructureWithSmiles(String id, InChI inChI, String smiles) {
            super(id, inChI);
            this.smiles = smiles;
        }

        public InsertableStructureWithSmiles(int id, InChI inChI, String smiles) {
            super(id, inChI);
            this.smiles = smiles;
        }

        public String getSmiles() {
            return smiles;
        }

        public void setSmiles(String smiles) {
            this.smiles = smiles;
        }

        @Override
        public InsertableStructureWithSmiles updateInChI(InChI inChI) {
            // Rebuilds with the same id type and SMILES, so a key correction made during import
            // keeps the SMILES column.
            if (id.type == DataType.String) {
                return new InsertableStructureWithSmiles((String) id.value, inChI, smiles);
            }
            return new InsertableStructureWithSmiles((int) id.value, inChI, smiles);
        }

        @Override
        public void setStatementParameters(PreparedStatement insertStatement) throws SQLException {
            // Any id type other than Int or String throws, because only those two parameter
            // setters are handled.
            if (this.id.type == DataType.Int) {
                insertStatement.setInt(1, (int) this.id.value);
            } else if (this.id.type == DataType.String) {
                insertStatement.setString(1, (String) this.id.value);
            } else {
                throw new RuntimeException("unknown id type");
            }
            //key
            insertStatement.setString(2, this.inChI.key);
            //key1
            insertStatement.setString(3, this.inChI.key2D());
            //inchi
            insertStatement.setString(4, this.inChI.in3D);
            //smiles
            insertStatement.setString(5, this.smiles);
        }
    }

    /**
     * Base structure row with four statement parameters in the order id, full key, key2D, in3D.
     */
    public class InsertableStructure implements InsertableObject {
        protected final IntStringBool id;
        protected final InChI inChI;

        public InsertableStructure(IntStringBool id, InChI inChI) {
            this.id = id;
            this.inChI = inChI;
        }

        public InsertableStructure(int id, InChI inChI) {
            this.id = new IntStringBool(id);
            this.inChI = inChI;
        }

        public InsertableStructure(String id, InChI inChI) {
            this.id = new IntStringBool(id);
            this.inChI = inChI;
        }

        /**
         * Returns a new object that shares the id and does not change this one; callers must use
         * the returned value.
         */
        public InsertableStructure updateInChI(InChI inChI) {
            return new InsertableStructure(id, inChI);
        }

        @Override
        public String getPrimaryKeyString() {
            // The id value rendered as text, used when logging a failing batch.
            return String.valueOf(id.value);
        }

        public InChI getInChI() {
            return inChI;
        }

        @Override
        public void setStatementParameters(PreparedStatement insertStatement) throws SQLException {
            if (this.id.type == DataType.Int) {
                insertStatement.setInt(1, (int) this.id.value);
            } else if (this.id.type == DataType.String) {
                insertStatement.setString(1, (String) this.id.value);
            } else {
                throw new RuntimeException("unknown id type");
            }
            //key
            insertStatement.setString(2, this.inChI.key);
            //key1
            insertStatement.setString(3, this.inChI.key2D());
            //inchi
            insertStatement.setString(4, this.inChI.in3D);
        }
    }

    /**
     * Row of two ids bound as parameters one and two; each id may be an int or a String.
     */
    public class IdToId implements InsertableObject {
        private final IntStringBool id1;
        private final IntStringBool id2;

        public IdToId(String id1, int id2) {
            this.id1 = new IntStringBool(id1);
            this.id2 = new IntStringBool(id2);
        }

        public IdToId(String id1, String id2) {
            this.id1 = new IntStringBool(id1);
            this.id2 = new IntStringBool(id2);
        }

        public IdToId(int id1, int id2) {
            this.id1 = new IntStringBool(id1);
            this.id2 = new IntStringBool(id2);
        }

        @Override
        public String getPrimaryKeyString() {
            // Renders both ids with Arrays.toString, for example [A1, 5].
            return Arrays.toString(new String[]{String.valueOf(id1.value), String.valueOf(id2.value)});
        }

        @Override
        public void setStatementParameters(PreparedStatement insertStatement) throws SQLException {

            if (id1.type == DataType.Int) {
                insertStatement.setInt(1, (int) id1.value);
            } else if (id1.type == DataType.String) {
                insertStatement.setString(1, (String) id1.value);
            } else {
                throw new RuntimeException("unkown id type");
            }
            if (id2.type == DataType.Int) {
                insertStatement.setInt(2, (int) id2.value);
            } else if (id2.type == DataType.String) {
                insertStatement.setString(2, (String) id2.value);
            } else {
                throw new RuntimeException("unkown id type");
            }
        }
    }

    /**
     * Generic row whose parameters are bound in array order, with the key text built once from the
     * chosen indexes.
     */
    public class GeneralInsertableObject implements InsertableObject {
        IntStringBool[] values;
        String primaryKey;

        /**
         * Generates object that can easily be inserted into database. Specify a set of primary keys that are used as primary key for this object. Overwrite this class for custom insertable objects
         *
         * @param primaryKeyIndices which of the given values are the primary key of this object
         * @param values            all values of table.
         */
        public GeneralInsertableObject(int[] primaryKeyIndices, IntStringBool... values) {
            this.values = values;
            StringJoiner joiner = new StringJoiner(",");
            for (int i : primaryKeyIndices) {
                // For example, indexes 0 and 2 over the values X, 3 and true give the key
                // [X,true]; an index outside the values array throws
                // ArrayIndexOutOfBoundsException.
                joiner.add(values[i].value.toString());
            }
            this.primaryKey = "[" + joiner.toString() + "]";
        }

        @Override
        public String getPrimaryKeyString() {
            return primaryKey;
        }

        @Override
        public void setStatementParameters(PreparedStatement insertStatement) throws SQLException {
            // Parameter positions are one-based, so values[i] binds to position i + 1; only
            // String, Int and Boolean are handled and any other type throws.
            for (int i = 0; i < this.values.length; i++) {
                IntStringBool value = this.values[i];
                if (value.type == DataType.String) {
                    insertStatement.setString(i + 1, (String) value.value);
                } else if (value.type == DataType.Int) {
                    insertStatement.setInt(i + 1, (int) value.value);
                } else if (value.type == DataType.Boolean) {
                    insertStatement.setBoolean(i + 1, (boolean) value.value);
                } else throw new RuntimeException("unknown type");
            }
        }
    }

    /**
     * Contract used by the insert helpers: the key text is only for error logging, and
     * setStatementParameters must fill every placeholder of the prepared insert.
     */
    public interface InsertableObject {
        String getPrimaryKeyString();

        void setStatementParameters(PreparedStatement insertStatement) throws SQLException;
    }


    /**
     * One standardization job for the worker thread: it holds either a SMILES or an InChI string,
     * and any exception the standardizer throws reaches standardizeUnknowns as the cause of an
     * ExecutionException.
     */
    public static class StandardizationTask implements Callable<String> {

        private final String struct;
        private final boolean isInchi;

        public StandardizationTask(Smiles smiles) {
            this.struct = smiles.smiles;
            this.isInchi = false;
        }

        public StandardizationTask(InChI inChI) {
            this.struct = inChI.in3D;
            this.isInchi = true;
        }

        @Override
        public String call() throws Exception {
            // The isInchi flag set by the constructor picks between the InChI and the SMILES
            // standardizer; both return a standardized SMILES.
            if (this.isInchi) {
                return PubChemStandardizer.getStandardSmilesFromInChI(struct);
            } else {
                return PubChemStandardizer.getStandardSmilesFromSmiles(struct);
            }
        }
    }
}
