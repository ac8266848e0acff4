/*
 * Pulls one pending tree job at a time from the job database, turns its stored input into an MS2
 * experiment, and lets SIRIUS rank molecular formulas for it. listen builds the mass tolerance,
 * the element constraints, the allowed ionizations and a whitelist of database formulas. It then
 * configures the shared Sirius instance with them, runs the identification and stores only
 * candidates that carry database flags. WebProgress writes progress into the job row and rejects
 * runs whose formula count exceeds a mass-dependent cap taken from SIZES and MAXNUMBEROFTREES.
 * startUpWorker must run before listen, since it creates the Sirius instance that listen
 * configures.
 */
package de.cydaria.bioinf.fingerworker;

import de.cydaria.bioinf.ChemistryBase.chem.FormulaConstraints;
import de.cydaria.bioinf.ChemistryBase.chem.Ionization;
import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.chem.PeriodicTable;
import de.cydaria.bioinf.ChemistryBase.chem.PrecursorIonType;
import de.cydaria.bioinf.ChemistryBase.jobs.SiriusJobs;
import de.cydaria.bioinf.ChemistryBase.ms.CollisionEnergy;
import de.cydaria.bioinf.ChemistryBase.ms.Deviation;
import de.cydaria.bioinf.ChemistryBase.ms.Ms2Spectrum;
import de.cydaria.bioinf.ChemistryBase.ms.MutableMs2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.MutableMs2Spectrum;
import de.cydaria.bioinf.ChemistryBase.ms.Peak;
import de.cydaria.bioinf.ChemistryBase.ms.Spectrum;
import de.cydaria.bioinf.ChemistryBase.ms.utils.ArrayWrapperSpectrum;
import de.cydaria.bioinf.ChemistryBase.ms.utils.SimpleSpectrum;
import de.cydaria.bioinf.chemdb.DatabaseException;
import de.cydaria.bioinf.chemdb.FormulaCandidate;
import de.cydaria.bioinf.fingeriddb.FingerCandidate;
import de.cydaria.bioinf.fingeriddb.FingerIdInstance;
import de.cydaria.bioinf.fingeriddb.FingerSpectrum;
import de.cydaria.bioinf.fingeriddb.FingerTreeResult;
import de.cydaria.bioinf.fingeriddb.MsInput;
import de.cydaria.bioinf.fingeriddb.job.JobState;
import de.cydaria.bioinf.fingeriddb.job.TreeJob;
import de.cydaria.bioinf.sirius.Feedback;
import de.cydaria.bioinf.sirius.IdentificationResult;
import de.cydaria.bioinf.sirius.IsotopePatternHandling;
import de.cydaria.bioinf.sirius.Progress;
import de.cydaria.bioinf.sirius.Sirius;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Worker of type SIRIUS; the run loop inherited from WebWorker calls listen again and again until
 * the job database reports a shutdown.
 */
public class SiriusWebWorker extends WebWorker {

    /**
     * Created from profile in startUpWorker, not in the constructor, and reused for every job;
     * each listen call sets its options again for the new experiment.
     */
    protected Sirius sirius;
    protected String profile;
    private static final Logger LOGGER = LoggerFactory.getLogger(SiriusWebWorker.class);

    public SiriusWebWorker(String prefix, String profile) throws SQLException, DatabaseException, IOException {
        super(prefix);
        this.profile = profile;
    }

    @Override
    protected void startUpWorker() throws DatabaseException, IOException, SQLException, InterruptedException {
        super.startUpWorker();
        sirius = new Sirius(profile);
    }

    @Override
    public WorkerType getWorkerType() {
        return WorkerType.SIRIUS;
    }

    @Override
    public boolean listen() throws SQLException, DatabaseException {
        // look for work
        final TreeJob job = fingerIdDB().fetchLastTreeJob(prefix);
        // No pending job: returning false makes the run loop sleep one second before it polls
        // again.
        if (job == null) {
            return false;
        }
        LOGGER.info("incoming request");
        final FingerIdInstance instance = fingerIdDB().getInstanceNoSecurityCheck(job.getInstanceId());
        final MutableMs2Experiment experiment = fingerInstance2Ms2Experiment(instance.input);

        final Deviation massDeviation = new Deviation(instance.input.maxPPM, 0.0002);
        FormulaConstraints constraints = null;
        // ALL, and any value not handled below, leaves constraints null; null also turns off the
        // isViolated filter on the whitelist.
        switch (instance.input.allowedElements) {
            case ALL:
                constraints = null;
                break;
            case HALOGENS:
                constraints = new FormulaConstraints("CHNOPSClBrIF");
                break;
            case CHNOPS:
                constraints = new FormulaConstraints("CHNOPS");
                break;
        }
        // Each ionization string is parsed to a PrecursorIonType and reduced to its bare
        // Ionization; the same strings are parsed again below for the database lookup.
        final Ionization[] allowedIons = Arrays.stream(instance.input.ionizations)
                .map(it->PrecursorIonType.getPrecursorIonType(it).getIonization())
                .toArray(Ionization[]::new);
        // Whitelist: for every ionization the database is asked for formulas matching the ion mass
        // within massDeviation. The HashSet merges formulas found under several ionizations, and
        // constraints, when set, drop formulas with disallowed elements. Lookups here, before the
        // try, propagate out of listen instead of crashing the job.
        final Set<MolecularFormula> whiteForms = new HashSet<>();
        for (String ion : instance.input.ionizations) {
            final PrecursorIonType ionType = PrecursorIonType.getPrecursorIonType(ion);
            final List<FormulaCandidate> candidates = chemDb().lookupMolecularFormulas(experiment.getIonMass(), massDeviation, ionType);
            for (FormulaCandidate fc : candidates) {
                if (constraints == null || !constraints.isViolated(fc.getFormula()))
                    whiteForms.add(fc.getFormula());
            }
        }
        try {

            // The cap depends on the ion mass; for example a mass of 350 gives 500 trees. A new
            // WebProgress is made per job because the cap and the job row change each time.
            sirius.setProgress(new WebProgress(job, getMaxNumberOfTrees(experiment.getIonMass())));
            sirius.setIsotopeMode(experiment, IsotopePatternHandling.score);
            sirius.enableRecalibration(experiment, true);
            sirius.setAllowedIonModes(experiment, allowedIons);
            // Adducts are rebuilt from the bare Ionization values, not from the original
            // ionization strings.
            sirius.setAllowedAdducts(experiment, Arrays.stream(allowedIons).map(PrecursorIonType::getPrecursorIonType).toArray(PrecursorIonType[]::new));
            sirius.setAllowedMassDeviation(experiment, massDeviation);
            sirius.setFormulaConstraints(experiment, constraints);
            sirius.setFormulaSearchList(experiment, whiteForms);
            // Submits the identification to the global job manager and blocks in takeResult until
            // the ranked results are ready.
            final List<IdentificationResult> results = ((Sirius.SiriusIdentificationJob)SiriusJobs.getGlobalJobManager().submitJob(sirius.makeIdentificationJob(experiment, 20))).takeResult();
            FingerTreeResult treeResult = new FingerTreeResult();
            treeResult.candidates = new ArrayList<>();
            for ( final IdentificationResult result : results ) {
                // If the flag lookup fails, the error reaches the catch below and the job crashes.
                long flags = 0L;
                try {
                    flags = chemDb().getFlagsByFormula(result.getMolecularFormula());
                } catch (DatabaseException e2) {
                   LOGGER.error("Error while fetching db flag for formula");
                   throw e2;
                }
                // A zero flag value drops the candidate, so formulas without database flags never
                // reach the stored result.
                if (flags != 0L) {
                    FingerCandidate fc = new FingerCandidate(
                            result.getNeutralizedJSONTree(),
                            result.getMolecularFormula().toString(),
                            result.getScore(),
                            result.getTreeScore(),
                            result.getIsotopeScore(),
                            result.getRank(),
                            flags
                    );
                    treeResult.candidates.add(fc);
                }
            }
            // Stores the collected candidates, which may be an empty list.
            fingerIdDB().submitTreeResults(job, treeResult);
        } catch (Throwable t) {
            job.setErrorMessage(t.getMessage());
            job.setState(JobState.CRASHED);
            fingerIdDB().updateTreeJobFinished(job);
            LOGGER.warn("request processing crashed", t);
        }
        LOGGER.info("request processed");


        // True even after a crash, so the run loop polls again at once without sleeping.
        return true;
    }

    /**
     * Progress callback bound to one job; it reaches the job database through the enclosing
     * worker's fingerIdDB().
     */
    protected class WebProgress implements Progress {
        protected final TreeJob job;
        protected final int maxNumberOfTrees;
        /**
         * Time of the last progress write in milliseconds; set in init and 0 before it.
         */
        protected long lastUpdate;

        public WebProgress(TreeJob job, int maxNumberOfTrees) {
            this.job = job;
            this.maxNumberOfTrees = maxNumberOfTrees;
        }

        @Override
        public void init(double maxProgress) {
            // Rejects the run when the announced total exceeds the cap; at mass 1200 or more the
            // cap is 0, so any positive total is rejected.
            if (maxProgress > maxNumberOfTrees) throw new RuntimeException("Too high mass and/or too many possible molecular formulas");
            lastUpdate = System.currentTimeMillis();
        }

        @Override
        public void update(double currentProgress, double maxProgress, String value, Feedback feedback) {
            final long newTime = System.currentTimeMillis();
            // Writes to the database at most once per ten seconds and drops the updates in
            // between; finished() writes nothing, so the stored counts can lag behind the real
            // ones.
            if (newTime - lastUpdate > NUMBER_OF_MILLISECONDS_TEN_SECONDS) {
                lastUpdate = newTime;
                updateJobStatus(currentProgress, maxProgress);
            }
        }

        /**
         * Counts are truncated to int; SQL failures are logged and swallowed, so progress
         * reporting never aborts the identification.
         */
        private void updateJobStatus(double currentProgress, double maxProgress) {
            try {
                job.setNumberOfProcessedCandidates((int)currentProgress);
                job.setNumberOfCandidates((int)maxProgress);
                fingerIdDB().updateTreeJobProgress(job);
            } catch (SQLException e) {
                LOGGER.error("Error when updating Job status", e);
            }
        }

        @Override
        public void finished() {

        }

        @Override
        public void info(String value) {

        }
    }

    /**
     * Parallel arrays: the first SIZES entry above the mass selects the MAXNUMBEROFTREES entry at
     * the same index.
     */
    private static int[] SIZES = new int[]{200, 400, 600, 800, 1000, 1200};
    private static int[] MAXNUMBEROFTREES = new int[]{1000, 500, 300, 200, 100, 50};

    /**
     * Linear scan: mz 150 gives 1000, and mz 350 gives 500 because 350 < 400 at index 1. mz 1199
     * gives 50, and 1200 or more falls through to 0.
     */
    private static int getMaxNumberOfTrees(double mz) {
        for (int k=0; k < SIZES.length; ++k) {
            if (mz < SIZES[k]) {
                return MAXNUMBEROFTREES[k];
            }
        }
        return 0;
    }

    /**
     * MS1 entries become plain spectra; every other entry becomes an MS2 spectrum with no
     * collision energy and the job's parentMass as precursor.
     */
    static MutableMs2Experiment fingerInstance2Ms2Experiment(MsInput fi) {
        final List<Ms2Spectrum<Peak>> spectra = new ArrayList<>(fi.spectra.size());
        final List<Spectrum<Peak>> ms1Spectra = new ArrayList<>();
        for (FingerSpectrum spec : fi.spectra) {
            if (spec.isMs1()) ms1Spectra.add(new SimpleSpectrum(spec.getMz(), spec.getIntens()));
            else {
                MutableMs2Spectrum ms2 = new MutableMs2Spectrum(new ArrayWrapperSpectrum(spec.getMz(), spec.getIntens()));
                ms2.setCollisionEnergy(CollisionEnergy.none());
                ms2.setPrecursorMz(fi.parentMass);
                spectra.add(ms2);
            }
        }
        final MutableMs2Experiment ms2exp = new MutableMs2Experiment();
        // Only the charge of the first ionization is used, and an empty ionizations array throws
        // here; apart from that charge, the ion type stays unknown.
        int charge = PeriodicTable.getInstance().ionByName(fi.ionizations[0]).getCharge();
        ms2exp.setPrecursorIonType(PrecursorIonType.unknown(charge));
        ms2exp.setIonMass(fi.parentMass);
        // A null or empty formula string leaves the formula unset.
        if (fi.molecularFormula != null && !fi.molecularFormula.isEmpty()) {
            ms2exp.setMolecularFormula(MolecularFormula.parse(fi.molecularFormula));
        }
        // Spectra are copied into new objects before they are added to the experiment's lists.
        for (Spectrum<Peak> s : ms1Spectra) ms2exp.getMs1Spectra().add(new SimpleSpectrum(s));
        for (Spectrum<Peak> s : spectra) ms2exp.getMs2Spectra().add(new MutableMs2Spectrum(s));
        // The first MS1 spectrum serves as the merged MS1; without MS1 data none is set.
        if (ms2exp.getMs1Spectra().size() > 0) ms2exp.setMergedMs1Spectrum(ms2exp.getMs1Spectra().get(0));
        return ms2exp;
    }
}
