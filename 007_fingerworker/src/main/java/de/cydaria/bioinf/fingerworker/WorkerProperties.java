/*
 * Extends Properties with fixed worker configuration keys and per-type lookups. A type-aware
 * getter first tries the key with "." and the type name appended, then the plain key, then the
 * defaults passed at construction, which getProperty itself searches. The int and double getters
 * parse the resolved string. When no value is found, Integer.valueOf throws NumberFormatException
 * and Double.valueOf throws NullPointerException, while Boolean.valueOf yields false. The parsed
 * command-line options travel along in cmdArgs.
 */
package de.cydaria.bioinf.fingerworker;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

public class WorkerProperties extends Properties {

    private final static String DEFAULT = "1";

    public static final String FINGER_WORKER_HOME = "de.cydaria.bioinf.fingerid.fingerworker.home";
    public static final String NUMBER_LOCAL_WORKERS = "de.cydaria.bioinf.fingerid.fingerworker.number.local";
    public static final String THREADS_LOCAL_WORKERS = "de.cydaria.bioinf.fingerid.fingerworker.threads.local";

    public static final String BACKUP_WORKERS_EXECUTOR = "de.cydaria.bioinf.fingerid.fingerworker.executor.backup";
    public static final String PATH_BACKUP_WORKERS = "de.cydaria.bioinf.fingerid.fingerworker.path.backup";
    public static final String Q_BACKUP_WORKERS ="de.cydaria.bioinf.fingerid.fingerworker.q.backup";
    public static final String THREADS_BACKUP_WORKERS ="de.cydaria.bioinf.fingerid.fingerworker.threads.backup";
    public static final String MAX_BACKUP_WORKERS ="de.cydaria.bioinf.fingerid.fingerworker.maxNumber.backup";
    public static final String MIN_BACKUP_WORKERS ="de.cydaria.bioinf.fingerid.fingerworker.minNumber.backup";
    public static final String INCREASE_BACKUP_WORKERS ="de.cydaria.bioinf.fingerid.fingerworker.increaseNumber.backup";
    public static final String THRESHOLD_TO_SPAWN_BACKUP_WORKERS ="de.cydaria.bioinf.fingerid.fingerworker.increaseThreshold.backup";
    public static final String DECREASE_PER_BACKUP_WORKER = "de.cydaria.bioinf.fingerid.fingerworker.decreasePerWorker.backup";

    /**
     * These per-type keys equal what getStringProperty(key, type) builds, e.g. PATH_BACKUP_WORKERS
     * plus ".SIRIUS".
     */
    public static final String PATH_BACKUP_WORKERS_SIRIUS = PATH_BACKUP_WORKERS + "."+Worker.WorkerType.SIRIUS.name();
    public static final String Q_BACKUP_WORKERS_SIRIUS ="de.cydaria.bioinf.fingerid.fingerworker.q.backup."+Worker.WorkerType.SIRIUS.name();
    public static final String THREADS_BACKUP_WORKERS_SIRIUS ="de.cydaria.bioinf.fingerid.fingerworker.threads.backup."+Worker.WorkerType.SIRIUS.name();
    public static final String MAX_BACKUP_WORKERS_SIRIUS ="de.cydaria.bioinf.fingerid.fingerworker.maxNumber.backup."+Worker.WorkerType.SIRIUS.name();
    public static final String MIN_BACKUP_WORKERS_SIRIUS ="de.cydaria.bioinf.fingerid.fingerworker.minNumber.backup."+Worker.WorkerType.SIRIUS.name();
    public static final String INCREASE_BACKUP_WORKERS_SIRIUS ="de.cydaria.bioinf.fingerid.fingerworker.increaseNumber.backup."+Worker.WorkerType.SIRIUS.name();
    public static final String THRESHOLD_TO_SPAWN_BACKUP_WORKERS_SIRIUS ="de.cydaria.bioinf.fingerid.fingerworker.increaseThreshold.backup."+Worker.WorkerType.SIRIUS.name();


    public static final String PATH_BACKUP_WORKERS_FINGER_ID = PATH_BACKUP_WORKERS + "."+Worker.WorkerType.FINGER_ID.name();
    public static final String Q_BACKUP_WORKERS_FINGER_ID ="de.cydaria.bioinf.fingerid.fingerworker.q.backup."+Worker.WorkerType.FINGER_ID.name();
    public static final String THREADS_BACKUP_WORKERS_FINGER_ID ="de.cydaria.bioinf.fingerid.fingerworker.threads.backup."+Worker.WorkerType.FINGER_ID.name();
    public static final String MAX_BACKUP_WORKERS_FINGER_ID ="de.cydaria.bioinf.fingerid.fingerworker.maxNumber.backup."+Worker.WorkerType.FINGER_ID.name();
    public static final String MIN_BACKUP_WORKERS_FINGER_ID ="de.cydaria.bioinf.fingerid.fingerworker.minNumber.backup."+Worker.WorkerType.FINGER_ID.name();
    public static final String INCREASE_BACKUP_WORKERS_FINGER_ID ="de.cydaria.bioinf.fingerid.fingerworker.increaseNumber.backup."+Worker.WorkerType.FINGER_ID.name();
    public static final String THRESHOLD_TO_SPAWN_BACKUP_WORKERS_FINGER_ID ="de.cydaria.bioinf.fingerid.fingerworker.increaseThreshold.backup."+Worker.WorkerType.FINGER_ID.name();


    /**
     * The command-line options this configuration was created with.
     */
    public final WorkerOpts cmdArgs;

    public WorkerProperties(WorkerOpts opts) {
        // With null defaults, only entries put into this object are found.
        this(null, opts);
    }

    public WorkerProperties(Properties defaults, WorkerOpts opts){
        super(defaults);
        this.cmdArgs = opts;
    }


    public String getStringProperty(String key, String backupKey, String defaultValue){
        // The backup lookup is evaluated first and passed as the default for the primary key.
        // Example: key "a.SIRIUS", backup "a", default "x" yields the value of a.SIRIUS if set,
        // else that of a, else "x".
        return getProperty(key, getProperty(backupKey, defaultValue));
    }

    public String getStringProperty(String key, String backupKey){
        return getStringProperty(key, backupKey, null);
    }

    public int getIntProperty(String key, String backupKey){
        return Integer.valueOf(getStringProperty(key, backupKey));
    }

    public double getDoubleProperty(String key, String backupKey){
        return Double.valueOf(getStringProperty(key, backupKey));
    }

    public boolean getBooleanProperty(String key, String backupKey){
        return Boolean.valueOf(getStringProperty(key, backupKey));
    }

    public String getStringProperty(String key, Worker.WorkerType type){
        // Example: getStringProperty(MAX_BACKUP_WORKERS, FINGER_ID) reads
        // MAX_BACKUP_WORKERS_FINGER_ID and falls back to MAX_BACKUP_WORKERS.
        return getStringProperty(key+"."+type.name(), key);
    }

    public int getIntProperty(String key, Worker.WorkerType type){
        return Integer.valueOf(getStringProperty(key, type));
    }

    public double getDoubleProperty(String key, Worker.WorkerType type){
        return Double.valueOf(getStringProperty(key, type));
    }

    public boolean getBooleanProperty(String key, Worker.WorkerType type){
        return Boolean.valueOf(getStringProperty(key, type));
    }

    public Path getFingerWorkerHome(){
        // Paths.get throws NullPointerException if the home key is unset here and in the defaults.
        return Paths.get(getProperty(FINGER_WORKER_HOME));
    }
}
