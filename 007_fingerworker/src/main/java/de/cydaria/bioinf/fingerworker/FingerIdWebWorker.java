/*
 * Polls a job database for two kinds of FingerID jobs and answers them with a loaded prediction
 * model. startUpWorker must run before listen, since it sets up the model, preprocessor,
 * fingerprint version, performances and tree scoring that both job paths read. The model is either
 * loaded from a file or, for a worker built from an origin, taken from that origin once it is
 * registered and has finished starting. listen first tries a fingerblast job: a fingerprint is
 * predicted from a stored tree and candidate structures of the root formula are searched and
 * ranked. Only if that returns false does it try a prediction job, which stores Platt
 * probabilities and optionally an IOKR vector. A job that fails is marked crashed with the error
 * message.
 */
package de.cydaria.bioinf.fingerworker;

import com.google.common.base.Joiner;

import de.cydaria.bioinf.ChemistryBase.algorithm.Scored;
import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.fp.CdkFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.Fingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.MaskedFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.PredictionPerformance;
import de.cydaria.bioinf.ChemistryBase.fp.ProbabilityFingerprint;
import de.cydaria.bioinf.ChemistryBase.ms.Ms2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.MutableMs2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.Peak;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FTree;
import de.cydaria.bioinf.ChemistryBase.ms.utils.SimpleSpectrum;
import de.cydaria.bioinf.babelms.json.FTJsonReader;
import de.cydaria.bioinf.babelms.ms.JenaMsParser;
import de.cydaria.bioinf.chemdb.BioFilter;
import de.cydaria.bioinf.chemdb.ChemicalDatabase;
import de.cydaria.bioinf.chemdb.DatabaseException;
import de.cydaria.bioinf.chemdb.FingerprintCandidate;
import de.cydaria.bioinf.fingerid.Prediction;
import de.cydaria.bioinf.fingerid.SpectralPreprocessor;
import de.cydaria.bioinf.fingerid.TrainedCSIFingerId;
import de.cydaria.bioinf.fingerid.blast.CovarianceScoring;
import de.cydaria.bioinf.fingerid.blast.Fingerblast;
import de.cydaria.bioinf.fingerid.blast.FingerblastScoringMethod;
import de.cydaria.bioinf.fingerid.blast.ScoringMethodFactory;
import de.cydaria.bioinf.fingerid.utils.FingerIDProperties;
import de.cydaria.bioinf.fingeriddb.DBCandidate;
import de.cydaria.bioinf.fingeriddb.FingerIdInstance;
import de.cydaria.bioinf.fingeriddb.MolecularFeatureStats;
import de.cydaria.bioinf.fingeriddb.job.FingerIdJob;
import de.cydaria.bioinf.fingeriddb.job.JobState;
import de.cydaria.bioinf.fingeriddb.job.PredictorType;
import de.cydaria.bioinf.fingeriddb.job.SiriusPredictionJob;
import de.cydaria.bioinf.sirius.Sirius;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This script listens to FingerID jobs
 */
public class FingerIdWebWorker extends WebWorker {

    private static final Logger LOGGER = LoggerFactory.getLogger(FingerIdWebWorker.class);
    // worker
    protected Prediction prediction = null;
    /**
     * Created once in startUpWorker and shared by both job paths to preprocess trees and spectra.
     */
    protected SpectralPreprocessor preprocessor = null;
    /**
     * Chooses the bio filter in fpblast; startUpWorker ends with it set to false, after any copy
     * from the origin.
     */
    protected boolean enforceBio = false;
    /**
     * Taken from the model when still null; it sets the layout of predicted probabilities and
     * decides which database fpblast searches.
     */
    protected MaskedFingerprintVersion fpVersion = null;
    /**
     * One performance per predicted fingerprint, in model order, filled by makeStatistics and used
     * by the default tree scoring.
     */
    protected PredictionPerformance[] performances;
    protected File confidenceFileBio, confidenceFilePubChem;
    protected File covarianceTreeFile = null;
    /**
     * Bit set of predictor types; used to register, to fetch only matching prediction jobs, to
     * submit statistics and to decide whether IOKR is loaded.
     */
    private long predictorBits;
    /**
     * Set to null once the model is loaded.
     */
    private File fingerIdFile = null;
    /**
     * Worker whose model this one shares; set to null after the model is copied.
     */
    private FingerIdWebWorker origin = null;
    private FingerblastScoringMethod treeScoring= null;

    /**
     * Only stores the files and predictor bits; no model is loaded until startUpWorker.
     */
    public FingerIdWebWorker(String prefix, EnumSet<PredictorType> predictors, File fingerIdFile, File confidenceFileBio, File confidenceFilePubChem, File covarianceTreeFile) throws IOException, DatabaseException, SQLException {
        super(prefix);
        this.confidenceFileBio = confidenceFileBio;
        this.confidenceFilePubChem = confidenceFilePubChem;
        this.covarianceTreeFile = covarianceTreeFile;
        this.fingerIdFile = fingerIdFile;
        this.predictorBits = PredictorType.getBits(predictors);
    }

    /**
     * Shares the prefix, files and predictor bits. fingerIdFile stays null, so this worker can
     * only get its model from the origin.
     */
    public FingerIdWebWorker(FingerIdWebWorker origin) throws SQLException, IOException, DatabaseException {
        super(origin.prefix);
        this.origin = origin;
        this.confidenceFilePubChem = origin.confidenceFilePubChem;
        this.confidenceFileBio = origin.confidenceFileBio;
        this.covarianceTreeFile = origin.covarianceTreeFile;
        this.predictorBits = origin.predictorBits;
    }

    @Override
    protected void startUpWorker() throws DatabaseException, IOException, SQLException, InterruptedException {
        super.startUpWorker();
        if (prediction==null) {
            // Polls every ten seconds until the origin is registered and has finished starting,
            // then shares its model instead of loading another.
            if (origin!=null) {
                while (origin.id < 0 || fingerIdDB().isStarting(origin.id)) Thread.sleep(NUMBER_OF_MILLISECONDS_TEN_SECONDS);
                if (origin.prediction == null) throw new IOException("The first FingerID worker could not load its model");
                this.prediction = origin.prediction;
                this.enforceBio = origin.enforceBio;
                this.origin = null; // throw away origin
            } else {
                if (fingerIdFile==null) throw new IOException("No FingerID File given (NULL)");
                // The IOKR part of the model is loaded only when IOKR_POSITIVE is among the
                // predictor bits.
                this.prediction = Prediction.loadFromFile(fingerIdFile, PredictorType.IOKR_POSITIVE.isBitSet(predictorBits));
                this.fingerIdFile = null; // throw away fingerIdFile
            }
        }
        LOGGER.info("Prediction loaded");
        if (preprocessor==null) {
            this.preprocessor = new SpectralPreprocessor(new Sirius("qtof").getMs2Analyzer());
        }
        enforceBio = false;
        if (fpVersion == null) {
            this.fpVersion = prediction.getFingerid().getMaskedFingerprintVersion();
        }
        // Fills performances and the per-fingerprint statistics; the default scoring below needs
        // the performances.
        makeStatistics(confidenceFileBio, confidenceFilePubChem, covarianceTreeFile);
        // With a covariance file, scoring is read from it with weight 1 divided by the number of
        // training compounds, so 5000 compounds give 0.0002. Without one, the CSI scoring is built
        // from the per-fingerprint performances.
        this.treeScoring = (covarianceTreeFile != null) ? CovarianceScoring.readScoringFromFile(covarianceTreeFile.toPath(), this.fpVersion, 1d/prediction.getFingerid().numberOfTrainingData())
                : new ScoringMethodFactory.CSIFingerIdScoringMethod(performances);
    }

    /**
     * Builds a new Fingerblast on each call. A version compatible with the default searches this
     * worker's chemDb(); any other version searches a CustomFingerprintDatabaseWrapper for the
     * masked version, made with its plain constructor. The bio filter is set on the search engine,
     * which must be a ChemicalDatabase.
     */
    private Fingerblast fpblast() throws DatabaseException {
        final Fingerblast fpblast;
        if (fpVersion.getMaskedFingerprintVersion().compatible(CdkFingerprintVersion.getDefault())) {
            fpblast = new Fingerblast(treeScoring, chemDb());
        } else {
            System.out.println("Custom fingerprint db wrapper!?");
            fpblast = new Fingerblast(treeScoring,new CustomFingerprintDatabaseWrapper((CdkFingerprintVersion)fpVersion.getMaskedFingerprintVersion()));
        }
        ((ChemicalDatabase) fpblast.getSearchEngine()).setBioFilter(enforceBio ? BioFilter.ONLY_BIO : BioFilter.ALL);
        return fpblast;
    }

    @Override
    public WorkerType getWorkerType() {
        return WorkerType.FINGER_ID;
    }

    @Override
    protected int registerToDB(String prefix, boolean isBackup) throws SQLException {

        // add PredictorTypes
        return fingerIdDB().addWorker(
                prefix,
                FingerIDProperties.fingeridVersion(),
                getWorkerType().name(),
                PredictorType.bitsToNames(predictorBits),
                isBackup);


    }

    /**
     * For each model fingerprint k it records the absolute index and the tp, fp, tn and fn counts,
     * and it keeps the performances even on backup workers. Only non-backup workers then read the
     * three optional files, with lines joined by newlines, and submit them. A failed submit is
     * only logged, so startup goes on.
     */
    protected void makeStatistics(File confidenceFileBio, File confidenceFilePubchem, File covarianceTreeFile) throws IOException {
        final TrainedCSIFingerId fingerid = prediction.getFingerid();
        final MolecularFeatureStats[] stats = new MolecularFeatureStats[fingerid.numberOfFingerprints()];
        this.performances = new PredictionPerformance[fingerid.numberOfFingerprints()];
        for (int k = 0; k < fingerid.numberOfFingerprints(); ++k) {
            final int absoluteIndex = fingerid.getFingerprintIndizes()[k];
            final PredictionPerformance performance = fingerid.getPredictors()[k].getPerformance();
            stats[k] = new MolecularFeatureStats(absoluteIndex, performance.getTp(), performance.getFp(), performance.getTn(), performance.getFn());
            this.performances[k] = performance;
        }

        if (isBackup) return;
        String confidenceJsonBio;
        if (confidenceFileBio != null) {
            confidenceJsonBio = Joiner.on('\n').join(Files.readAllLines(confidenceFileBio.toPath(), Charset.forName("UTF-8")));
        } else confidenceJsonBio = null;

        String confidenceJsonPubchem;
        if (confidenceFilePubchem != null) {
            confidenceJsonPubchem = Joiner.on('\n').join(Files.readAllLines(confidenceFilePubchem.toPath(), Charset.forName("UTF-8")));
        } else confidenceJsonPubchem = null;

        String covarianceTreeCsv;
        if (covarianceTreeFile != null) {
            covarianceTreeCsv = Joiner.on('\n').join(Files.readAllLines(covarianceTreeFile.toPath(), Charset.forName("UTF-8")));
        } else covarianceTreeCsv = null;
        try {
            fingerIdDB().submitStatistics(prefix, predictorBits, stats, FingerIDProperties.fingeridVersion(), fingerid.getVersion(), confidenceJsonBio, confidenceJsonPubchem, covarianceTreeCsv);
        } catch (SQLException e) {
            LOGGER.warn("Submitting statistics file failed! Hopefully somebody else has already submitted it.", e);
        }
    }

    public Prediction getPredictionModel() {
        return prediction;
    }

    @Override
    protected void shutdown() {
        super.shutdown();
        try {
            this.prediction.shutdown();
        } catch (Throwable e) {

        }
    }

    @Override
    public boolean listen() throws SQLException, DatabaseException {
        // Short-circuits: a prediction job is only fetched when no fingerblast job was handled.
        return listenToFingerblastJob() || listenToFingerIdJob();
    }


    public boolean listenToFingerblastJob() throws SQLException, DatabaseException {

        final FingerIdJob job = fingerIdDB().fetchLastFingerIdJob(prefix);
        if (job==null) return false;
        // The search engine is built only after a job was actually fetched.
        final Fingerblast fpblast = fpblast();
        LOGGER.info("incoming web-fingerid request with id " + job.getInstanceId() + " | " + job.getCandidateId());
        try {
            final String jsonTree = fingerIdDB().getTree(job.getInstanceId(), job.getCandidateId());
            // A missing tree marks the job crashed and returns false, so listen goes on to fetch a
            // prediction job in the same call.
            if (jsonTree==null) {
                job.setErrorMessage("selected tree does not exist.");
                job.setState(JobState.CRASHED);
                fingerIdDB().updateFingerIdJobFinished(job);
                return false;
            }
            final FTree tree = new FTJsonReader().parse(new BufferedReader(new StringReader(jsonTree)), null);
            final FingerIdInstance instance = fingerIdDB().getInstanceNoSecurityCheck(job.getInstanceId());
            final MutableMs2Experiment experiment = SiriusWebWorker.fingerInstance2Ms2Experiment(instance.input);
            ArrayList<DBCandidate> candidates = predictAndSearch(tree, experiment, fpblast);
            fingerIdDB().submitFingerIdResults(job, candidates);
            fingerIdDB().setNumberOfCompoundCandidates(job.getInstanceId(), job.getCandidateId(), candidates.size());
        } catch (Throwable e) {
            job.setErrorMessage(e.getMessage());
            job.setState(JobState.CRASHED);
            fingerIdDB().updateFingerIdJobFinished(job);
            LOGGER.warn("request processing crashed", e);
        }
        LOGGER.info("request processed");
        return true;
    }

    /**
     * Turns the Platt values into a probability fingerprint for the search and into a
     * deterministic fingerprint for the match score. Ranks start at 1 in search order. The score
     * comes from Fingerblast, while the match score is the Tanimoto between the candidate's stored
     * fingerprint and the deterministic prediction.
     */
    public ArrayList<DBCandidate> search(MolecularFormula formula, double[] prediction, Fingerblast fpblast) throws ExecutionException, InterruptedException, DatabaseException, IOException {
        final ArrayList<DBCandidate> candidates = new ArrayList<>();
        ProbabilityFingerprint prob = new ProbabilityFingerprint(fpVersion, prediction);
        final Fingerprint binfp = prob.asDeterministic();
        int rank = 0;
        for (Scored<FingerprintCandidate> fp : fpblast.search(formula, prob)) {
            final DBCandidate c = new DBCandidate();
            c.setFlags(fp.getCandidate().getBitset());
            c.setSmiles(fp.getCandidate().getSmiles());
            c.setInchi(fp.getCandidate().getInchi().in2D);
            c.setInchKey2D(fp.getCandidate().getInchiKey2D());
            c.setName(fp.getCandidate().getName());
            c.setRank(++rank);
            c.setScore(fp.getScore());
            c.setMatchScore(fp.getCandidate().getFingerprint().tanimoto(binfp));
            candidates.add(c);
        }
        return candidates;
    }
    

    public ArrayList<DBCandidate> predictAndSearch(FTree tree, Ms2Experiment experiment, Fingerblast fpblast) throws InterruptedException, ExecutionException, DatabaseException, IOException {
        // Trees must be preprocessed before the spectrum and precursor mass are derived from them;
        // the root formula then limits the search.
        preprocessor.preprocessTrees(tree);
        final SimpleSpectrum spectrum = preprocessor.preprocess(experiment, tree);
        final double precursor = preprocessor.getPrecursorMass(tree);
        final double[] platts = prediction.predictPlatts(spectrum, tree, precursor);
        return search(tree.getRoot().getFormula(), platts, fpblast);
    }

    /**
     * Treats values above 0.5 as set and returns shared set bits over bits set in either array. rf
     * {T,T,F} with {0.9,0.2,0.7} gives 1 shared of 3, so 0.333. rf must be at least as long as
     * fingerprint, and when neither has a set bit the division is 0/0 and returns NaN.
     */
    public double calculateJaccard(boolean[] rf, double[] fingerprint){
        int shared=0;
        int features = 0;
        for (int k=0; k < fingerprint.length; ++k) {
            boolean isset = (fingerprint[k] > 0.5);
            if (rf[k] && isset) ++shared;
            if (isset || rf[k]) ++features;
        }
        return ((double)shared)/features;
    }

    public boolean listenToFingerIdJob() throws SQLException {

        // Fetches only prediction jobs that match this worker's predictor bits.
        final SiriusPredictionJob job = fingerIdDB().fetchLastSiriusPredictionJob(prefix, predictorBits);
        if (job == null) return false;

        LOGGER.info("incoming sirius-fingerid request with id " + job.getJobId());

        try {
            //load tree from db
            final String jsonTree = job.getJsonTree();
            if (jsonTree == null) {
                fingerIdDB().updateSiriusPredictionJobFinished(job.getJobId(), JobState.CRASHED, "Tree is null.", null, null);
                return false;
            }
            final FTree tree = new FTJsonReader().parse(new BufferedReader(new StringReader(jsonTree)), null);
            // A tree with no edges whose root peak has no positive intensity is rejected before
            // any preprocessing.
            if (tree.numberOfEdges() == 0 && tree.getFragmentAnnotationOrThrow(Peak.class).get(tree.getRoot()).getIntensity() <= 0) {
                fingerIdDB().updateSiriusPredictionJobFinished(job.getJobId(), JobState.CRASHED, "Tree contains no edges and Root node has intensity <= 0", null, null);
                return false;
            }
            preprocessor.preprocessTrees(tree);

            //load experiment from db
            final Ms2Experiment experiment = new JenaMsParser().parse(new BufferedReader(new StringReader(job.getMs())), null);
            final SimpleSpectrum spectrum = preprocessor.preprocess(experiment, tree);
            final double precursor = preprocessor.getPrecursorMass(tree);
            // The kernels are computed once and used for both the Platt values and the IOKR
            // vector.
            final double[][] kernels = prediction.computeCenteredNormalizedKernelValues(spectrum, tree, precursor);
            final double[] platts = prediction.predictPlattsFromCenteredNormalizedKernels(kernels);
            final double[] iokrVector;
            if (job.containsPredictor(PredictorType.IOKR_POSITIVE)) {
                iokrVector = prediction.getFingerid().getIOKRModel().getPredictor().predict(kernels);
            } else iokrVector = null;

            fingerIdDB().updateSiriusPredictionJobFinished(job.getJobId(), JobState.DONE, "", platts, iokrVector);
            return true;
        } catch (Throwable e) {
            // Database failures leave the method as SQLException, with DatabaseException wrapped,
            // so the caller sees them. Any other error marks the job crashed and returns false.
            if (e instanceof SQLException) throw (SQLException) e;
            else if (e instanceof DatabaseException) throw new SQLException(e);
            else {
                LOGGER.error(e.getMessage(), e);
                fingerIdDB().updateSiriusPredictionJobFinished(job.getJobId(), JobState.CRASHED, e.getMessage(), null, null);
                return false;
            }
        }
    }

}
