/*
 * Parses the command line and runs one of three tasks: list the registered workers from the
 * FingerID database, flag workers there for shutdown, or start workers in this process. Starting
 * prepares a java.util.logging config file and a worker properties file under the install
 * directory, then starts a watcher on the properties file. It then either runs a Guardian in the
 * calling thread or submits FingerID and SIRIUS web workers to a shared cached thread pool and
 * waits for them. The static fields keep the home path, properties, watcher and pool so that
 * shutdown, which main calls from its finally block, can stop them and exit the JVM with the
 * status main recorded.
 */
package de.cydaria.bioinf.fingerworker;

import com.lexicalscope.jewel.cli.CliFactory;

import de.cydaria.bioinf.ChemistryBase.properties.PropertyFileWatcher;
import de.cydaria.bioinf.ChemistryBase.properties.PropertyManager;
import de.cydaria.bioinf.chemdb.DatabaseException;
import de.cydaria.bioinf.fingeriddb.FingerIdDB;
import de.cydaria.bioinf.fingerworker.executor.LocalExecutor;
import de.cydaria.bioinf.jjobs.JobManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.LogManager;
import java.util.stream.Collectors;

import net.efabrika.util.DBTablePrinter;

import org.slf4j.LoggerFactory;

public class FingerWorkerMain {

    /**
     * Set by main before run is called; runStart resolves logging.properties, the log directory
     * and worker.properties against it, so run needs main to have set it first.
     */
    public static Path FINGER_WORKER_HOME;


    private static PropertyFileWatcher WORKER_PROPERTY_WATCHER;
    private static WorkerProperties WORKER_PROPS;
    /**
     * Created when the class loads, also for SHOW and STOP, which never submit work; shutdown then
     * shuts down an empty pool.
     */
    private static ExecutorService WORKER_THREADS = Executors.newCachedThreadPool();

    public static void main(String[] args) {
        int exit = 0;
        try {
            // For code located at home/lib/worker.jar, the first getParent gives home/lib and the
            // second gives home.
            FINGER_WORKER_HOME = Paths.get(FingerWorkerMain.class.
                    getProtectionDomain().getCodeSource().getLocation().toURI().getPath()).
                    getParent().getParent().toAbsolutePath();

            WorkerOpts opts = CliFactory.createCliUsingInstance(new WorkerOpts()).parseArguments(args);
            new FingerWorkerMain().run(opts);
        } catch (Throwable e) {
            e.printStackTrace();
            exit = 1;
        } finally {
            FingerWorkerMain.shutdown(exit);
        }
    }

    /**
     * Each of the three stop steps catches its own InterruptedException, so a later step still
     * runs after an earlier one is interrupted; the interruption is only recorded. The method
     * never returns normally because it ends in System.exit.
     */
    public static void shutdown(int exit) {
        boolean ex = false;
        try {
            JobManager.shutDownAllInstances();
        } catch (InterruptedException e) {
            e.printStackTrace();
            ex = true;
        }

        try {
            if (WORKER_THREADS != null) {
                WORKER_THREADS.shutdown();
                // Waits at most one minute; after a normal START run the pool has already
                // terminated, so this returns at once.
                WORKER_THREADS.awaitTermination(1, TimeUnit.MINUTES);
            }
            LoggerFactory.getLogger(FingerWorkerMain.class).info("All Worker threads finished. Stopping Process!");
        } catch (InterruptedException e) {
            LoggerFactory.getLogger(FingerWorkerMain.class).warn("Unexpected Worker Termination", e);
            ex = true;
        }

        try {
            if (WORKER_PROPERTY_WATCHER != null) {
                WORKER_PROPERTY_WATCHER.stopThread();
                WORKER_PROPERTY_WATCHER.join();
            }
            LoggerFactory.getLogger(FingerWorkerMain.class).info("File Watcher Service properly stopped");
        } catch (InterruptedException e) {
            LoggerFactory.getLogger(FingerWorkerMain.class).warn("Unexpected File Watcher Termination", e);
            ex = true;
        }

        if (ex) {
            //re interrupt if InterruptedException got caught
            Thread.currentThread().interrupt();
        }
        // The exit status is the caller's value even when an interruption was caught above.
        System.exit(exit);
    }

    public void run(WorkerOpts opts) throws IOException, SQLException, DatabaseException {
        //todo add task parameter
        switch (opts.task) {
            case START:
                runStart(opts);
                break;
            case SHOW:
                runShow(opts);
                break;
            case STOP:
                runStop(opts);
                break;
            default:
                // Only reached for a task other than the three handled ones; a null task makes the
                // switch itself throw NullPointerException, which main turns into exit status 1.
                System.err.print("Please specify a task you want to execute " + Arrays.toString(WorkerOpts.TaskType.values()));
        }
    }

    private void runShow(WorkerOpts opts) throws DatabaseException, IOException, SQLException {

        final FingerIdDB fingerIdDB = new FingerIdDB();
        // The worker-type enum constants are turned into their names, because the database query
        // filters by type name strings alongside prefixes and version.
        ResultSet result = fingerIdDB.getRegisteredWorkers(opts.prefixe, opts.version, opts.workerTypes().stream().map(Enum::name).collect(Collectors.toList()), null);
        DBTablePrinter.printResultSet(result);


    }

    private void runStop(WorkerOpts opts) throws DatabaseException, IOException, SQLException {
        final FingerIdDB fingerIdDB = new FingerIdDB();

        //prevent all. better stop workers explicitly by version
        int workerID = opts.id;
        // A negative id means no single worker was chosen. Then either every worker of the version
        // is flagged, or each combination of type and prefix gets its own call; for example, 2
        // types and 3 prefixes give 6 shutdownWorkers calls.
        if (workerID < 0) {
            if (opts.all) {
                fingerIdDB.shutdownWorkersByVersion(opts.version);
            } else {
                for (Worker.WorkerType workerType : opts.workerTypes()) {
                    for (String prefix : opts.prefixes()) {
                        fingerIdDB.shutdownWorkers(prefix, opts.version, workerType.name(), opts.isBackup);
                    }
                }
            }
        } else {
            fingerIdDB.shutdownWorker(workerID);
        }
    }

    private void runStart(WorkerOpts opts) throws DatabaseException, IOException, SQLException {
        //todo opts toString

        final Path loggingPropFile = FINGER_WORKER_HOME.resolve("logging.properties");

        // The file is written only when absent, so edits made to it survive restarts. A missing
        // classpath template gives a null stream, which Properties.load rejects with
        // NullPointerException, hence that catch.
        if (Files.notExists(loggingPropFile)) {
            try (InputStream input = getClass().getResourceAsStream("/logging.properties");) {
//                todo java logging also uses parents directory
                final Path loggingDir = FINGER_WORKER_HOME.resolve("log").resolve("worker.log");
                Files.createDirectories(loggingDir.getParent());
                Properties pros = new Properties();
                pros.load(input);
                // Points the FileHandler at the absolute path home/log/worker.log; the directory
                // was created just before so the handler can open its file there.
                pros.setProperty("java.util.logging.FileHandler.pattern", loggingDir.toAbsolutePath().toString());
                try (Writer out = Files.newBufferedWriter(loggingPropFile, StandardOpenOption.CREATE)) {
                    pros.store(out, "Worker logging Properties");
                }

            } catch (IOException | NullPointerException e) {
                System.err.println("Could not set logging properties, using default java logging properties and directories");
                e.printStackTrace();
            }
        }
        if (Files.exists(loggingPropFile)) {
            // readConfiguration reads the file named by this system property, so the property must
            // be set before the call.
            System.setProperty("java.util.logging.config.file", loggingPropFile.toString());
            try {
                LogManager.getLogManager().readConfiguration();
            } catch (IOException e) {
                System.err.println("Could not read logging configuration.");
                e.printStackTrace();
            }
        }


        // Values from the options come first, and the bundled worker.properties is then loaded on
        // top of them.
        WORKER_PROPS = new WorkerProperties(opts);

        try (final InputStream input = getClass().getResourceAsStream("/worker.properties");
        ) {
            // If the resource is missing, the InputStreamReader constructor throws
            // NullPointerException; it is logged and the option-derived values stay.
            WORKER_PROPS.load(new InputStreamReader(input, Charset.forName("UTF-8")));
        } catch (IOException | NullPointerException e) {
            LoggerFactory.getLogger(getClass()).error("could not load Hardcoded Worker Properties", e);
        }
        final Path props = FINGER_WORKER_HOME.resolve("worker.properties");
        // On first start the merged values are written out, seeding a file that is not overwritten
        // on later starts.
        if (Files.notExists(props)) {
            try (OutputStream w = Files.newOutputStream(props);) {
                WORKER_PROPS.store(w, "Creates at: " + new Date());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Without a readable file no watcher exists, and shutdown skips the null watcher. The
        // file's settings apply from the start; the watcher reloads them when the file changes.
        if (Files.isReadable(props)) {
            WORKER_PROPERTY_WATCHER = new PropertyFileWatcher(props, WORKER_PROPS);
        } else {
            WORKER_PROPERTY_WATCHER = null;
        }
        // Set after the file was stored, so on first creation the home path is not written into
        // worker.properties.
        WORKER_PROPS.setProperty(WorkerProperties.FINGER_WORKER_HOME, FINGER_WORKER_HOME.toAbsolutePath().toString());

        if (opts.localhost) {
            // Points both database hosts at this machine on the standard PostgreSQL and MySQL
            // ports, overriding the global configuration.
            PropertyManager.PROPERTIES.setProperty("de.cydaria.bioinf.fingerid.chemical_db.host", "localhost:5432");
            PropertyManager.PROPERTIES.setProperty("de.cydaria.bioinf.fingerid.fingerid_db.host", "localhost:3306");
        }

        if (WORKER_PROPERTY_WATCHER != null) {
            // Started only once all properties are in place.
            WORKER_PROPERTY_WATCHER.start();
        }
        //todo guardian threads configuration?
        if (opts.isGuardian()) {
            // The guardian runs in the calling thread and returns only when it stops; the worker
            // pool stays unused and is shut down later by shutdown.
            LocalExecutor.setGlobalWorkerProperties(WORKER_PROPS);
            runAsGuardian(opts);
        } else {

            final String prefix = opts.prefix() == null ? "Default" : opts.prefix();


            if (opts.isFingerid()) {
                //FingerID Worker
                //todo do i want to limit fingerid workers to 3 total?
                int threads = opts.getThreads(WORKER_PROPS, Worker.WorkerType.FINGER_ID);
                // Zero or negative thread counts start no FingerID worker. Extra workers come from
                // the copy constructor on the first one; for example, threads = 3 gives the first
                // plus two copies, and each gets the backup flag set on its own.
                if (threads > 0) {
                    FingerIdWebWorker first = new FingerIdWebWorker(prefix, opts.getPredictors(), opts.fingerIdData(), opts.confidenceBio, opts.confidencePubchem, opts.covarianceTree());
                    first.setBackup(opts.isBackup);
                    WORKER_THREADS.submit(first);
                    for (int i = 1; i < threads; i++) {
                        FingerIdWebWorker w = new FingerIdWebWorker(first);
                        w.setBackup(opts.isBackup);
                        WORKER_THREADS.submit(w);
                    }
                }
            }

            if (opts.isSirius()) {
                //SIRIUS Worker
                int threads = opts.getThreads(WORKER_PROPS, Worker.WorkerType.SIRIUS);
                // Unlike the FingerID workers, each SIRIUS worker is built on its own from the
                // prefix and profile.
                for (int i = 0; i < threads; i++) {
                    SiriusWebWorker w = new SiriusWebWorker(prefix, opts.profile);
                    w.setBackup(opts.isBackup);
                    WORKER_THREADS.submit(w);
                }
            }

            // Stops new submissions but lets the running workers finish; the wait of
            // Long.MAX_VALUE days blocks until all of them return, after which main's finally
            // calls shutdown.
            WORKER_THREADS.shutdown();

            try {
                WORKER_THREADS.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
                LoggerFactory.getLogger(getClass()).info("All Worker threads finished. Stopping Process!");
            } catch (InterruptedException e) {
                LoggerFactory.getLogger(getClass()).warn("Unexpected Worker Termination", e);
            }
        }
    }

    private void runAsGuardian(WorkerOpts opts) throws SQLException {
        final Guardian guardian = new Guardian(!opts.notWatchWorkers, !opts.noStats);
        // GUARDIAN is removed so a guardian never manages guardians; one manager is added for each
        // remaining type and prefix pair, and the guardian's set drops managers that compare
        // equal.
        final EnumSet<Worker.WorkerType> noGuards = EnumSet.copyOf(opts.workerTypes());
        noGuards.remove(Worker.WorkerType.GUARDIAN);
        for (Worker.WorkerType type : noGuards) {
            for (String prefix : opts.prefixes()) {
                guardian.addWorkerType(new WorkerManager(prefix, type, WORKER_PROPS));
            }
        }
        guardian.run();
    }

}
