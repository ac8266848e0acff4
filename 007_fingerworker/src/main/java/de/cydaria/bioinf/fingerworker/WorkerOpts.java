/*
 * Holds the command-line options, bound by JewelCli through the @Option setters and the @Unparsed
 * file list, and derives defaults from them. workerTypes() picks a default set by task: all types
 * for START, none for SHOW, every type but GUARDIAN otherwise. The isGuardian, isSirius and
 * isFingerid checks build on workerTypes(), so task must be set before any of them is called,
 * since a switch on a null enum throws NullPointerException. The predictor set feeds
 * covarianceTree() and fingerIdData(), which choose files under FINGER_WORKER_HOME/data. A
 * positive CSI_FINGERID predictor takes precedence over a negative one.
 */
package de.cydaria.bioinf.fingerworker;

import com.lexicalscope.jewel.cli.Option;
import com.lexicalscope.jewel.cli.Unparsed;

import de.cydaria.bioinf.fingerid.utils.FingerIDProperties;
import de.cydaria.bioinf.fingeriddb.job.PredictorType;

import java.io.File;
import java.nio.file.Files;
import java.util.EnumSet;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class WorkerOpts {
    /**
     * Every worker type except GUARDIAN; used as the default when no types are given for STOP.
     */
    private static final EnumSet<Worker.WorkerType> NO_GUARDIAN_LIST = EnumSet.complementOf(EnumSet.of(Worker.WorkerType.GUARDIAN));

    enum TaskType {START, SHOW, STOP}

    @Option(shortName = "t", description = "specify the task you want to execute")
    void setTask(TaskType task) {
        this.task =  task;
    }

    TaskType task = null;

    private EnumSet<Worker.WorkerType> workerTypes;
    private List<PredictorType> predictorTypes;

    @Option(shortName = "w", description = "Specify the Workertype", defaultToNull = true)
    void setWorkerTypes(List<Worker.WorkerType> type) {
        // An empty list is stored as null, so workerTypes() applies its default. This also avoids
        // EnumSet.copyOf, which throws IllegalArgumentException on an empty non-EnumSet
        // collection.
        workerTypes = type==null || type.isEmpty()?null: EnumSet.copyOf(type);
    }

    /**
     * Example: "-t SHOW" without "-w" yields an empty set, so all three type checks below return
     * false. An explicit "-w" set is returned unchanged for every task.
     */
    public EnumSet<Worker.WorkerType> workerTypes(){
        switch (task){
            case START:
                return (workerTypes == null || workerTypes.isEmpty())? EnumSet.allOf(Worker.WorkerType.class) : workerTypes;
            case SHOW:
                return (workerTypes == null || workerTypes.isEmpty())? EnumSet.noneOf(Worker.WorkerType.class) : workerTypes;
            default:
                return (workerTypes == null || workerTypes.isEmpty())? NO_GUARDIAN_LIST : workerTypes;

        }
    }

    @Option(shortName = "P", description = "Specify the predictors that should be used by the fingerid worker", defaultToNull = true)
    void setPredictorType(List<PredictorType> type) {
        predictorTypes = type;
    }

    private EnumSet<PredictorType> predictors = null;

    boolean isBackup;
    boolean all;
    boolean notWatchWorkers;
    boolean noStats;
    boolean localhost;

    List<String> prefixe;

    /**
     * The set from -P, or PredictorType.defaultPredictorSet() when none is given, is cached once
     * it is non-empty. PredictorType.makeValid is still applied on every call and its result is
     * stored back.
     */
    public EnumSet<PredictorType> getPredictors() {
        if(predictors==null || predictors.isEmpty()){
            predictors = predictorTypes == null || predictorTypes.isEmpty() ? PredictorType.defaultPredictorSet() : EnumSet.copyOf(predictorTypes);
        }
        predictors = PredictorType.makeValid(predictors);
        return predictors;
    }

    boolean isGuardian(){
        return workerTypes().contains(Worker.WorkerType.GUARDIAN);
    }
    boolean isSirius(){ return workerTypes().contains(Worker.WorkerType.SIRIUS); }
    boolean isFingerid(){
        return workerTypes().contains(Worker.WorkerType.FINGER_ID);
    }



    @Option(description = "this worker will shutdown itself as soon as the job queue is empty")
    void setBackup(boolean isBackup) {
        this.isBackup = isBackup;
    }

    @Option( description = "This will stop local and backup workers of the given specs")
    void setAll(boolean all) {
        this.all =all;
    }

    @Option( description = "If set, the quardian will NOT automatically start and restart local workers")
    void setNoLocalWorkerRestart(boolean noWatchWorkers) {
        this.notWatchWorkers = noWatchWorkers;
    }

    @Option( description = "If set, the guardian will not make usage stats and doe not clean the job lists")
    void setNoStats(boolean noStats) {
        this.noStats = noStats;
    }

    @Option(description = "If set, the worker will search at localhost for all db connections. This is needed that local workers survive the IP-float")
    void setLocalhost(boolean localhost) {
        this.localhost = localhost;
    }

    @Option(shortName = "x", description = "this worker will only process jobs with the given prefix", defaultToNull = true)
    public void setPrefix(List<String> prefixe) {
        this.prefixe =  prefixe;
    }

    /**
     * Only the first given prefix, or null when none is given; compare prefixes(), which falls
     * back to "Default".
     */
    String prefix(){
        return prefixe==null || prefixe.isEmpty()? null: prefixe.get(0);
    }

    /**
     * The given prefixes, or Default (the prefix of a worker started without one) if none is
     * given.
     */
    List<String> prefixes(){
        return prefixe==null || prefixe.isEmpty()? List.of("Default"): prefixe;
    }

    @Option( description = "Specify the version of a worker to shutdown, this allows to delete outdated workers from the db", defaultToNull = true)
    public void setVersion(String version) {
        // A null version resets the field to the running fingerid version.
        this.version = version==null? FingerIDProperties.fingeridVersion(): version;
    }

    String version = FingerIDProperties.fingeridVersion();

    int id;

    String profile;

    File confidencePubchem;
    File confidenceBio;
    private File covarianceTree;
    @Option(shortName = "i", description = "Stop worker with specific ID", defaultValue = "-1")
    public void setId(int id) {
        this.id = id;
    }
    @Option(shortName = "p", description = "either orbitrap, qtof or fticr", defaultValue = "qtof")
    public void setProfile(String profile) {
        this.profile = profile;
    }
    @Option(longName = "confidence_pubchem", description = "file of confidence predictors", defaultToNull = true)
    public void setConfidencePubchem(File confidencePubchem) {
        this.confidencePubchem = confidencePubchem;
    }
    @Option(longName = "confidence_bio", description = "file of confidence predictors", defaultToNull = true)
    public void setConfidenceBio(File confidenceBio) {
        this.confidenceBio = confidenceBio;
    }


    @Option(longName = "covariance_tree", description = "file with covariance tree description", defaultToNull = true)
    public void setCovarianceTree(File covarianceTree) {
        this.covarianceTree = covarianceTree;
    }

    @Nullable
    File covarianceTree() {
        if(covarianceTree == null){
            if(getPredictors().contains(PredictorType.CSI_FINGERID_POSITIVE)){
                covarianceTree=FingerWorkerMain.FINGER_WORKER_HOME.resolve("data").resolve("treeWithCovariance.tree").toFile();
            } else if(getPredictors().contains(PredictorType.CSI_FINGERID_NEGATIVE)){
                covarianceTree=FingerWorkerMain.FINGER_WORKER_HOME.resolve("data").resolve("treeWithCovariance_neg.tree").toFile();
            }
        }
        if (covarianceTree!=null && !Files.notExists(covarianceTree.toPath())) {
            return covarianceTree;
        } else {
            return null;
        }
    }

    @Option(description = "number of parallel workers", defaultValue = "0")
    public void setThreads(int threads) {
        this.threads = threads;
    }

    private int threads = 0;

    /**
     * A positive --threads value wins. Otherwise the per-type property applies, read through
     * WorkerProperties: THREADS_BACKUP_WORKERS for backup workers, THREADS_LOCAL_WORKERS
     * otherwise.
     */
    public int getThreads(WorkerProperties props, Worker.WorkerType type){
        if(threads > 0) return threads;
        else{
            if(isBackup)
                return props.getIntProperty(WorkerProperties.THREADS_BACKUP_WORKERS, type);
            else
                return props.getIntProperty(WorkerProperties.THREADS_LOCAL_WORKERS, type);
        }
    }

    List<File> files;

    @Unparsed
    public void setFiles(List<File> files) {
        this.files = files;
    }

    @Nullable
    File fingerIdData(){
        if(files==null || files.isEmpty()){
            if(getPredictors().contains(PredictorType.CSI_FINGERID_POSITIVE)){
                return FingerWorkerMain.FINGER_WORKER_HOME.resolve("data").resolve("fingerid.data").toFile();
            } else if(getPredictors().contains(PredictorType.CSI_FINGERID_NEGATIVE)){
                return FingerWorkerMain.FINGER_WORKER_HOME.resolve("data").resolve("fingerid_neg.data").toFile();
            } else {
                return null;
            }
        } else {
            return files.get(0);
        }
    }
}
