/*
 * Runs a cross-validation evaluation of fingerprint prediction and candidate ranking over a set of
 * annotated MS/MS files, and writes a ranking table, a per-file Tanimoto table and, optionally,
 * the predicted fingerprints. Each file is routed to the first model that did not train on its
 * compound: the complete model when the compound is in no fold, otherwise the first fold model
 * whose training set lacks it. Fold models are rebuilt from the complete model's kernels and
 * training data plus per-fold predictor files. Files of each batch are processed as parallel jobs,
 * and each job predicts a fingerprint, searches candidates by known or SIRIUS-identified formulas
 * and ranks the true structure. A noise pool built from real spectra can optionally perturb the
 * input spectra first.
 */
package de.cydaria.bioinf.fingerid.cli.tools;

import com.google.common.collect.Range;

import de.cydaria.bioinf.ChemistryBase.algorithm.Scored;
import de.cydaria.bioinf.ChemistryBase.chem.ChemicalAlphabet;
import de.cydaria.bioinf.ChemistryBase.chem.Element;
import de.cydaria.bioinf.ChemistryBase.chem.FormulaConstraints;
import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.chem.PeriodicTable;
import de.cydaria.bioinf.ChemistryBase.chem.PrecursorIonType;
import de.cydaria.bioinf.ChemistryBase.chem.utils.FormulaVisitor;
import de.cydaria.bioinf.ChemistryBase.fp.BooleanFingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.Fingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.MaskedFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.PredictionPerformance;
import de.cydaria.bioinf.ChemistryBase.fp.ProbabilityFingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.Tanimoto;
import de.cydaria.bioinf.ChemistryBase.jobs.SiriusJobs;
import de.cydaria.bioinf.ChemistryBase.ms.Deviation;
import de.cydaria.bioinf.ChemistryBase.ms.Ms2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.Ms2Spectrum;
import de.cydaria.bioinf.ChemistryBase.ms.MutableMs2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.MutableMs2Spectrum;
import de.cydaria.bioinf.ChemistryBase.ms.Peak;
import de.cydaria.bioinf.ChemistryBase.ms.Spectrum;
import de.cydaria.bioinf.ChemistryBase.ms.utils.SimpleSpectrum;
import de.cydaria.bioinf.ChemistryBase.ms.utils.Spectrums;
import de.cydaria.bioinf.MassDecomposer.Chemistry.MassToFormulaDecomposer;
import de.cydaria.bioinf.MassDecomposer.Interval;
import de.cydaria.bioinf.babelms.json.FTJsonWriter;
import de.cydaria.bioinf.chemdb.BioFilter;
import de.cydaria.bioinf.chemdb.ChemicalDatabase;
import de.cydaria.bioinf.chemdb.DatabaseException;
import de.cydaria.bioinf.chemdb.FingerprintCandidate;
import de.cydaria.bioinf.fingerid.Fingerprinter;
import de.cydaria.bioinf.fingerid.KernelCentering;
import de.cydaria.bioinf.fingerid.KernelMatrix;
import de.cydaria.bioinf.fingerid.MatrixUtils;
import de.cydaria.bioinf.fingerid.Prediction;
import de.cydaria.bioinf.fingerid.Predictor;
import de.cydaria.bioinf.fingerid.SpectralPreprocessor;
import de.cydaria.bioinf.fingerid.TrainedCSIFingerId;
import de.cydaria.bioinf.fingerid.blast.Fingerblast;
import de.cydaria.bioinf.fingerid.blast.FingerblastScoringMethod;
import de.cydaria.bioinf.fingerid.blast.ScoringMethodFactory;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.CliUtils;
import de.cydaria.bioinf.fingerid.cli.Compound;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;
import de.cydaria.bioinf.jjobs.BasicJJob;
import de.cydaria.bioinf.jjobs.JJob;
import de.cydaria.bioinf.jjobs.JobManager;
import de.cydaria.bioinf.sirius.IdentificationResult;
import de.cydaria.bioinf.sirius.IsotopePatternHandling;
import de.cydaria.bioinf.sirius.Sirius;

import gnu.trove.list.array.TDoubleArrayList;
import gnu.trove.list.array.TIntArrayList;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;

import org.json.JSONException;

/**
 * Command-line tool that evaluates fingerprint prediction and structure ranking with
 * cross-validation models.
 */
public class PredictFromCrossval implements CliTool {

    /**
     * Assigned at the start of run and used by predictFromCrossval to submit the model-loading job
     * and the per-file jobs, so predictFromCrossval needs it set before it is called.
     */
    protected JobManager jobManager;

    /**
     * Derives the output prefix from --name, or "prediction" when it is absent, and treats every
     * argument not starting with "--" as an input file or directory. Any argument starting with
     * "--name" also consumes the following token, so with "--name run1 --bio data/" the files list
     * holds only data/. JSON and database errors are printed and end the run without rethrowing,
     * while IOException propagates to the caller.
     */
    @Override
    public void run(ToolSet tools, Configuration config, Reporter reporter) throws IOException {
        jobManager = SiriusJobs.getGlobalJobManager();
        String name;
        try {
            if (config.hasArg("--name")) name = config.getArg("--name");
            else name = "prediction";
            System.out.println("Write into files " + name + "_ranks.csv and " + name + "_performance.csv and " + name + "_prediction.csv");

            List<File> files = new ArrayList<>();
            String[] args = config.getArgs();
            for (int i = 0; i < args.length; ++i) {
                // skip the value following --name
                if (args[i].startsWith("--name")) ++i;
                else if (!args[i].startsWith("--")) files.add(new File(args[i]));
            }
            predictFromCrossval(tools,config,reporter, files,
                    new File(name + "_ranks.csv"), new File(name + "_performance.csv"), new File(name + "_prediction.csv"));


        } catch (JSONException e) {
            e.printStackTrace();
        } catch (DatabaseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as the full overload but passes null for the prediction file, so no
     * predicted-fingerprint table is written.
     */
    protected void predictFromCrossval(ToolSet tools, Configuration config, Reporter reporter,  List<File> args, File rankingFile, File performanceFile) throws JSONException, IOException, DatabaseException {
        predictFromCrossval(tools,config,reporter, args,rankingFile, performanceFile, null);
    }

    /**
     * The order of steps matters: the model loads in the background while files are sorted into
     * batches, and takeResult then blocks until it is ready. For each batch that has files, it
     * builds or reuses a model, submits one job per file, waits for all of them and flushes the
     * writers before the next batch starts. The writers are closed in the outer finally, even when
     * a batch fails.
     */
    protected void predictFromCrossval(ToolSet tools, Configuration config, Reporter reporter, List<File> args, File rankingFile, File performanceFile, File predictedFPFile) throws JSONException, IOException, DatabaseException {
        // the trees of every file go to mixed_training_trees/ in the project folder
        new File("mixed_training_trees").mkdirs();

        // --bio restricts the candidate database to biological compounds, --unknown-formula
        // replaces the annotated formula with SIRIUS formula candidates, and --disturb perturbs
        // every input spectrum with noise.
        final boolean searchInBio = config.hasArg("--bio");
        final boolean UNKNOWN_FORMULA = config.hasArg("--unknown-formula");
        final boolean UNKNOWN_BUT_KNOWN_IONTYPE = config.hasArg("--unknown-ion");
        final boolean DISTURB = config.hasArg("--disturb");

        // Started as a job so the possibly large model file is read in parallel with the file
        // sorting below.
        final BasicJJob<Prediction> loadInBackground = Prediction.asyncLoadFromFile(config.fingeridFile());
        jobManager.submitJob(loadInBackground);
        // The order of this list defines the training indices that buildCrossvalBatch uses on the
        // original model arrays.
        final List<Compound> compounds = config.getCompounds();

        List<Batch> batches = new ArrayList<>();
        ArrayList<ArrayList<File>> filesPerBatch = new ArrayList<>();
        HashSet<String> allKeys = new HashSet<>();
        // Batch 0 (id -1) stands for the complete model and shares the allKeys set by reference.
        // The loop below fills that set with the union of all fold training keys, so a compound
        // reaches batch 0 only when no fold trained on it.
        batches.add(new Batch(-1, allKeys));
        filesPerBatch.add(new ArrayList<>());
        // Batch i+1 holds fold i, and its key set lists the 2D InChI keys that fold i was trained
        // on.
        for (int i=0; i < config.getCrossvalidationFold(); ++i) {
            HashSet<String> inchikeys = new HashSet<>();
            for (InChI inchi : config.getCrossvalidationModelInchis(i)) {
                inchikeys.add(inchi.key2D());
            }
            batches.add(new Batch(i, inchikeys));
            filesPerBatch.add(new ArrayList<>());
            allKeys.addAll(inchikeys);
        }

        // Directories are expanded one level only; files inside subdirectories are added as
        // directory entries and not searched further.
        List<File> files = new ArrayList<>();
        for (File f : args) {
            if (f.isDirectory()) {
                for (File g : f.listFiles()) files.add(g);
            } else files.add(f);
        }

        final Sirius sirius = config.getSirius();

        // Built from at most 1000 randomly chosen input files and capped near 100000 noise peaks.
        // It stays null unless --disturb is given, which is the only case in which
        // disturbIfEnabled reads it.
        final NoisePool noisePool;
        if (DISTURB) {
            List<File> shuffled = new ArrayList<>(files);
            Collections.shuffle(shuffled);
            noisePool = generateNoisePool(sirius, shuffled.subList(0,Math.min(1000, shuffled.size())),100000);
        } else noisePool = null;

        System.out.println("Sort files into crossvalidation batches");
        try (final ChemicalDatabase database = config.getChemDB()){
            for (File f : files) {
                try {
                    System.out.println(f.getName());
                    // Only the first experiment of each file is used.
                    Ms2Experiment experiment = sirius.parseExperiment(f).next();
                    // Experiments whose precursor charge differs from the configured ion mode are
                    // skipped entirely.
                    if (experiment.getPrecursorIonType().getCharge() != config.getIonMode()) continue;
                    InChI inchi = experiment.getAnnotation(InChI.class, null);
                    if (inchi != null && inchi.key != null) {
                        boolean found = false;
                        // Picks the first batch whose training keys lack this compound. Example: a
                        // key absent from allKeys goes to batch 0, while a key in allKeys and in
                        // fold 0 but not in fold 1 skips batches 0 and 1 and goes to batch 2.
                        for (int i=0; i < batches.size(); ++i) {
                            if (batches.get(i).knownKeys.contains(inchi.key2D())) continue;
                            found = true;
                            // Heavier precursors (ion mass of 800 or more) are dropped silently,
                            // yet they still count as found, so no warning is printed for them.
                            if (experiment.getIonMass() < 800) {
                                filesPerBatch.get(i).add(f);
                            }
                            break;
                        }
                        // Reached only when the key is in allKeys and in the training set of every
                        // fold.
                        if (!found) System.err.println("WTF? " + inchi + " of file " + f + " is found in every batch????");
                    } else {
                        System.err.println("Ignore file " + f.getName() + " because InChI is unknown");
                    }
                } catch (IOException e) {
                    System.err.println("Ignore file " + f.getName() + " due to error");
                }
            }
            System.out.println("Start prediction phase");
            // Blocks until the background load finishes, and rethrows its failure if loading
            // failed.
            final Prediction csiFingerid = loadInBackground.takeResult();
            MaskedFingerprintVersion version = csiFingerid.getFingerid().getMaskedFingerprintVersion();
            final List<Compound> storage = new ArrayList<>();
            // The scoring method is chosen from the per-fingerprint prediction performances of the
            // complete model, and the same instance is shared by all jobs of all batches.
            final FingerblastScoringMethod scoringMethod = ScoringMethodFactory.getCSIFingerIdScoringMethod(csiFingerid.getFingerid().getPredictionPerformances()); ;
            System.out.println("Use " + scoringMethod.getClass().getSimpleName());
            final PredictionPerformance[] performances = csiFingerid.getFingerid().getPredictionPerformances();

            // The three writers are shared by all jobs; the per-file rows are written inside one
            // synchronized block so that lines of different files do not interleave.
            final PrintStream rankingWriter = new PrintStream(rankingFile);
            final PrintStream performanceWriter = new PrintStream(performanceFile);
            final PrintStream predictionWriter = predictedFPFile == null ? null : new PrintStream(predictedFPFile);
            try {

            // Only the ranking table gets a header; the performance and prediction tables are
            // written without one.
            rankingWriter.println("name\tstartRank\tendRank\tncandidates\toptScore\ttruthScore\ttanimotoOpt\ttanimotoTruth\ttanimotoOptVsTruth");
            for (int batchIdx=0; batchIdx < batches.size(); ++batchIdx) {
                final List<File> toCompute = filesPerBatch.get(batchIdx);
                // Sorting gives a deterministic submission order, but rows are written in
                // completion order, so output order can still vary between runs.
                Collections.sort(toCompute);
                if (toCompute.isEmpty()) continue;
                final Batch currentBatch = batches.get(batchIdx);
                final TIntArrayList bindizes = new TIntArrayList();
                for (int i=0; i < compounds.size(); ++i) {
                    // Indices refer to positions in config.getCompounds(). buildCrossvalBatch uses
                    // them directly on the original model's training arrays, so both must list
                    // compounds in the same order. Every compound is kept: the fold models of
                    // crossvalidation number their support vectors by the kernel columns of all
                    // training compounds.
                    bindizes.add(i);
                }
                final int[] indizes = bindizes.toArray();
                System.out.println("Compute batch " + batchIdx + " with " + toCompute.size() + " files");

                // Batch 0 reuses the loaded complete model, while each fold batch reads its
                // predictors from that fold's model directory and takes its kernels and training
                // data from the complete model.
                final Prediction batchPrediction = currentBatch.isCompleteModel() ? csiFingerid : new Prediction(buildCrossvalBatch(csiFingerid.getFingerid(), indizes, config.getCrossvalidationModelDir(currentBatch.id)));
                try {
                    List<BasicJJob> awaits = new ArrayList<>();
                    for (final File file : toCompute) {
                        // Each file is handled by its own job. compareTo returning 0 makes all
                        // these jobs compare as equal.
                        BasicJJob job = new BasicJJob(JJob.JobType.SCHEDULER) {
                            @Override
                            protected Object compute() throws Exception {
                                // Each job gets its own clone of the database connection, which
                                // the try-with-resources closes when the job ends. The Sirius
                                // instance is shared.
                                try (final ThreadingInstance instance = new ThreadingInstance(sirius, database, performances, scoringMethod)) {
                                    if (searchInBio)
                                        instance.database.setBioFilter(BioFilter.ONLY_BIO);
                                    // The experiment is parsed again here, independently of the
                                    // sorting phase, and perturbed only when --disturb is set.
                                    Ms2Experiment experiment = disturbIfEnabled(instance.sirius.parseExperiment(file).next(), noisePool,DISTURB);
                                    InChI inchi = experiment.getAnnotation(InChI.class);
                                    // The true fingerprint comes from the database if the InChI is
                                    // known there; otherwise it is computed from the 2D InChI with
                                    // the fingerprinter of the unmasked version.
                                    Fingerprint fp = instance.database.lookupFingerprintByInChI(inchi);
                                    if (fp == null) {
                                        System.out.println("Warning: do not find " + file.getName() + " with InChI key " + inchi.key2D() + " in database. Compute fingerprint on-the-fly.");
                                        Fingerprinter fingerprinter = Fingerprinter.getFor(csiFingerid.getFingerid().getMaskedFingerprintVersion().getMaskedFingerprintVersion());
                                        fp = new BooleanFingerprint(csiFingerid.getFingerid().getMaskedFingerprintVersion().getMaskedFingerprintVersion(),
                                                fingerprinter.fingerprintsToBooleans(fingerprinter.computeFingerprints(
                                                        fingerprinter.convertInchi2Mol(inchi.in2D)
                                                )));
                                    }
                                    // Masking keeps only the fingerprint positions the model
                                    // predicts, so the true fingerprint lines up index by index
                                    // with the predicted one.
                                    Fingerprint maskedFp = version.mask(fp);
                                    SpectralPreprocessor.Preprocessed pre;

                                    try {
                                        // The fragmentation tree is computed for the annotated
                                        // formula even when --unknown-formula is set, so the
                                        // reported Tanimoto always reflects prediction from the
                                        // correct formula. A failure here skips the file without
                                        // writing any row.
                                        pre = SpectralPreprocessor.preprocess(instance.sirius, sirius.compute(experiment, experiment.getMolecularFormula()), experiment);
                                    } catch (Exception e) {
                                        System.err.println("ERROR WHILE PROCESSING " + experiment.getName() + " in " + file.getName());
                                        e.printStackTrace();
                                        return null;
                                    }

                                    final ProbabilityFingerprint fingerprint = batchPrediction.predictProbabilityFingerprint(pre.spectrum, pre.tree, pre.precursorMz);

                                    // The expected Tanimoto between the predicted probabilities
                                    // and the true fingerprint; it fills the tanimotoTruth column
                                    // and the performance table.
                                    final double tanimoto = Tanimoto.probabilisticTanimoto(maskedFp, fingerprint).expectationValue();



                                    List<Scored<FingerprintCandidate>> clist;
                                    if (UNKNOWN_FORMULA) {
                                        System.out.println("attempting " + file.getName() + " - " + experiment.getIonMass());
                                        clist = new ArrayList<>();
                                        // Default element set, which is replaced below when an
                                        // isotope pattern allows an element prediction.
                                        FormulaConstraints constraints = new FormulaConstraints("CHNOP[2]FI");
                                        {
                                            // The merged MS1 spectrum is preferred and the first
                                            // MS1 spectrum is the fallback; without either, the
                                            // default constraints stay in use.
                                            SimpleSpectrum spec = experiment.getMergedMs1Spectrum() != null ? experiment.getMergedMs1Spectrum() : (!experiment.getMs1Spectra().isEmpty() ? new SimpleSpectrum(experiment.getMs1Spectra().get(0)) : null);
                                            if (spec != null) {
                                                final SimpleSpectrum iso = instance.sirius.getMs1Analyzer().extractPattern(spec,instance.sirius.getMs2Analyzer().getDefaultProfile(), experiment.getIonMass());
                                                if (iso != null) {
                                                    FormulaConstraints predictedConstraints = instance.sirius.getElementPrediction().predictConstraints(iso);
                                                    if (predictedConstraints != null) {
                                                        // After extending the default set with the predicted
                                                        // elements, phosphorus is bounded again to at most 2
                                                        // and iodine to at most 1.
                                                        constraints = constraints.getExtendedConstraints(predictedConstraints);
                                                        constraints.setBound(PeriodicTable.getInstance().getByName("P"),0,2);
                                                        constraints.setBound(PeriodicTable.getInstance().getByName("I"),0,1);
                                                    }
                                                }
                                            }
                                        }

                                        // Asks SIRIUS for up to 10 formula candidates using the
                                        // constraints, and the file is skipped when it returns
                                        // none.
                                        List<IdentificationResult> results = instance.sirius.identify(experiment,10,true, IsotopePatternHandling.both, constraints);
                                        if (results.size()==0) return null;
                                        ArrayList<IdentificationResult> filteredResults = new ArrayList<>();
                                        {
                                            IdentificationResult top = results.get(0);
                                            if (top!=null && top.getResolvedTree() != null) {
                                                filteredResults.add(top);
                                                // Candidates must score within max(5, 25% of the top
                                                // score) of the top score, with a negative top score
                                                // treated as 0. Example: top 40 gives threshold 40 -
                                                // 10 = 30, top 12 gives 12 - 5 = 7, and top -3 gives
                                                // 0 - 5 = -5.
                                                double threshold = Math.max(top.getScore(), 0d) - Math.max(5, top.getScore() * .25d);
                                                for (int i = 1; i < results.size(); ++i) {
                                                    final IdentificationResult candidateResult = results.get(i);
                                                    // Results arrive sorted by score, so the first one
                                                    // with no tree or a score below the threshold ends
                                                    // the scan.
                                                    if (candidateResult.getRawTree() == null || candidateResult.getScore() < threshold) {
                                                        break;
                                                    } else {
                                                        // A tree with a single vertex explains no fragment;
                                                        // it is skipped, but the scan continues with the
                                                        // next result.
                                                        if (candidateResult.getResolvedTree().numberOfVertices() > 1)
                                                            filteredResults.add(candidateResult);
                                                    }
                                                }
                                                boolean foundCorrect = false;
                                                for (IdentificationResult f : filteredResults){
                                                    SpectralPreprocessor.Preprocessed preResult = SpectralPreprocessor.preprocess(instance.sirius, f, experiment);
                                                    FTJsonWriter write_trees = new FTJsonWriter();
                                                    // Every candidate formula writes to the same path,
                                                    // so the file ends holding the tree of the last
                                                    // filtered result.
                                                    write_trees.writeTreeToFile(new File("mixed_training_trees/"+CliUtils.removeExtName(file)+".json"),preResult.tree);
                                                    final ProbabilityFingerprint fingerprint2 = batchPrediction.predictProbabilityFingerprint(preResult.spectrum, preResult.tree, preResult.precursorMz);
                                                    // foundCorrect only drives the diagnostic message
                                                    // below and does not change the ranking.
                                                    if (f.getMolecularFormula().equals(experiment.getMolecularFormula())) foundCorrect = true;
                                                    clist.addAll(fingerblast(instance,file,experiment,f.getMolecularFormula(),fingerprint2));
                                                }
                                                // Candidates of all formulas are merged into one
                                                // list and ranked together by score, highest first.
                                                Collections.sort(clist, Scored.desc());
                                                if (!foundCorrect) System.out.println("Do not find correct molecular formula for " + file.getName());
                                            } else {
                                                return null;
                                            }

                                        }

                                    } else {
                                    FTJsonWriter write_trees = new FTJsonWriter();
                                    write_trees.writeTreeToFile(new File("mixed_training_trees/"+CliUtils.removeExtName(file)+".json"),pre.tree);
                                        clist = fingerblast(instance,file,experiment,experiment.getMolecularFormula(), fingerprint);
                                    }


                                    // Stays negative infinity when the true structure is not among
                                    // the candidates.
                                    double truthScore = Double.NEGATIVE_INFINITY;
                                    for (Scored<FingerprintCandidate> fc : clist) {
                                        if (fc.getCandidate().getInchiKey2D().equals(inchi.key2D())) {
                                            truthScore = fc.getScore();
                                            break;
                                        }
                                    }

                                    final double optScore;
                                    final double optTanimoto;
                                    final double optVsTruthTanimoto;
                                    if (clist.isEmpty()) {
                                        optScore = Double.NEGATIVE_INFINITY;
                                        optTanimoto = Double.NEGATIVE_INFINITY;
                                        optVsTruthTanimoto = Double.NEGATIVE_INFINITY;
                                    } else {
                                        optScore = clist.get(0).getScore();
                                        // optTanimoto compares the predicted probabilities with
                                        // the top candidate, while optVsTruthTanimoto compares the
                                        // true fingerprint with the top candidate using the plain
                                        // Tanimoto.
                                        optTanimoto = Tanimoto.probabilisticTanimoto(fingerprint, clist.get(0).getCandidate().getFingerprint()).expectationValue();
                                        optVsTruthTanimoto = Tanimoto.tanimoto(maskedFp, clist.get(0).getCandidate().getFingerprint());
                                    }

                                    // A 1-based rank range that covers every candidate tied in
                                    // score with the true structure.
                                    Range<Integer> rank = search(clist, experiment.getAnnotation(InChI.class));

                                    // One lock on rankingWriter guards all three writers, so the
                                    // lines belonging to one file are written together.
                                    synchronized (rankingWriter) {
                                        if (clist.isEmpty()) {
                                            System.out.println("Predict " + file.getName() + " with tanimoto " + tanimoto + ". No candidate found in database. ");
                                            // With no candidates every numeric column holds the
                                            // sentinel 9999.
                                            rankingWriter.println(file.getName() + "\t" + 9999 + "\t" + 9999 + "\t" + 9999 + "\t" + 9999 + "\t" + 9999 + "\t" + 9999 + "\t" + 9999 + "\t" + 9999);
                                        } else {
                                            System.out.println("Predict " + file.getName() + " with tanimoto " + tanimoto + ". Found " + inchi.key2D() + " at rank " + printRank(rank) + " of " + clist.size() + " candidates. Opt candidate was " + clist.get(0).getCandidate().getInchiKey2D());
                                            rankingWriter.println(file.getName() + "\t" + rank.lowerEndpoint() + "\t" + rank.upperEndpoint() + "\t" + clist.size() + "\t" + optScore + "\t" + truthScore + "\t" + optTanimoto + "\t" + tanimoto + "\t" + optVsTruthTanimoto);
                                        }

                                        performanceWriter.println(file.getName() + "\t" + tanimoto);
                                        if (predictionWriter != null) {
                                            // Columns are the file name without extension, the
                                            // full InChI key, the 2D InChI, the true masked
                                            // fingerprint as a 0/1 string, and the predicted
                                            // probabilities separated by tabs.
                                            StringBuilder builder = new StringBuilder();
                                            builder.append(CliUtils.removeExtName(file));
                                            builder.append("\t");
                                            builder.append(inchi.key);
                                            builder.append("\t");
                                            builder.append(inchi.in2D);
                                            builder.append("\t");
                                            builder.append(maskedFp.toOneZeroString());
                                            builder.append("\t");
                                            builder.append(fingerprint.toTabSeparatedString());
                                            predictionWriter.println(builder.toString());
                                        }

                                    }


                                } catch (Throwable e) {
                                    // Any other failure, including errors from the database or the
                                    // fingerprinter, is printed here, and the file simply gets no
                                    // row.
                                    System.err.println("ERROR FOR INSTANCE '" + file.getName() + "'");
                                    e.printStackTrace();
                                }
                                return null;
                            }

                            @Override
                            public int compareTo(Object o) {
                                return 0;
                            }
                        };
                        awaits.add(job);
                        jobManager.submitJob(job);
                    }
                    // Waits for every job of this batch before its model is shut down and the next
                    // batch starts.
                    for (BasicJJob f : awaits) f.takeResult();
                } finally {
                    // For batch 0 this is the same object as csiFingerid.
                    batchPrediction.shutdown();
                    rankingWriter.flush();
                    performanceWriter.flush();
                }
            }
            } finally {
                rankingWriter.close();
                performanceWriter.close();
                if (predictionWriter != null) predictionWriter.close();
            }

            csiFingerid.shutdown();
        }
    }

    /**
     * Returns the experiment unchanged unless disturb is set; otherwise it returns a perturbed
     * copy. One m/z shift is drawn per call and applied to every spectrum, while each peak also
     * gets its own random jitter. Requires a non-empty noise pool whenever noise peaks are drawn,
     * because Random.nextInt throws on a bound of 0.
     */
    protected static Ms2Experiment disturbIfEnabled(Ms2Experiment next, NoisePool noisePool, boolean disturb) {
        if (!disturb) return next;
        MutableMs2Experiment mut = new MutableMs2Experiment(next);
        Random random = new Random();
        Deviation mz_sigma = new Deviation(1, 0.00025);
        Deviation mz_shift = new Deviation(random.nextGaussian()*3,random.nextGaussian()*0.0003);
        double absShiftIntSigma = 0.02;
        double relShiftIntSigma = 0.2;
        for (MutableMs2Spectrum ms2 : mut.getMs2Spectra()) {
            double maxIntensity = 0d;
            for (int i=0; i < ms2.size(); ++i) maxIntensity = Math.max(maxIntensity, ms2.getIntensityAt(i));
            // About half the peak count scaled by a Gaussian draw: with 20 peaks and a draw of 0.7
            // it adds round(7) = 7 noise peaks. A negative draw gives a negative count, so no
            // peaks are added.
            int numberOfNoise = (int)Math.round(ms2.size()*random.nextGaussian()/2d);
            for (int i=0; i < numberOfNoise; ++i) {
                // Noise intensities are relative values scaled by the largest original peak, and
                // they are added before the perturbation loop so they get jittered as well.
                ms2.addPeak(noisePool.drawNoise(maxIntensity));
            }
            for (int i=0; i < ms2.size(); ++i) {
                final double mz = ms2.getMzAt(i);
                final double intens = ms2.getIntensityAt(i);
                ms2.setMzAt(i, mz + mz_shift.absoluteFor(mz)+ random.nextGaussian()*mz_sigma.absoluteFor(mz));
                // Relative noise of 20% plus absolute noise of 2% of the original maximum.
                // Example: intensity 0.5, maximum 1 and draws of 1 and -1 give 0.5 + 0.1 - 0.02 =
                // 0.58.
                ms2.setIntensityAt(i, intens + intens*relShiftIntSigma*random.nextGaussian() + absShiftIntSigma * random.nextGaussian()*maxIntensity);
            }
            double maxint = Spectrums.getMaximalIntensity(ms2);
            // The baseline is 0.25% of the maximum after perturbation, so it is applied to the
            // perturbed intensities.
            Spectrums.applyBaseline(ms2,0.0025*maxint);
        }
        return mut;
    }


    /**
     * Searches the database candidates of one formula and scores them against the predicted
     * fingerprint. Only queryFormula and fingerprint are used here.
     */
    protected List<Scored<FingerprintCandidate>> fingerblast(ThreadingInstance instance,File fileToCompute, Ms2Experiment experiment, MolecularFormula queryFormula, ProbabilityFingerprint fingerprint) throws DatabaseException {
        return instance.fingerblast.search(queryFormula,fingerprint);
    }

    /**
     * A model choice for a group of files: an id below 0 means the complete model, and any other
     * id is the cross-validation fold whose training compounds are listed in knownKeys.
     */
    protected static class Batch {
        protected int id;
        protected HashSet<String> knownKeys;

        public Batch(int id, HashSet<String> knownKeys) {
            this.id = id;
            this.knownKeys = knownKeys;
        }

        public boolean isCompleteModel() {
            return id < 0;
        }
    }


    /**
     * Per-job bundle holding a cloned database connection and a Fingerblast search bound to that
     * connection. Closing it closes the clone only, leaving the shared Sirius instance and the
     * original database open.
     */
    protected static class ThreadingInstance implements Closeable, AutoCloseable {
        public final Fingerblast fingerblast;
        public final ChemicalDatabase database;
        public final Sirius sirius;

        public ThreadingInstance(Sirius sirius, ChemicalDatabase db, PredictionPerformance[] performances, FingerblastScoringMethod scoring) throws DatabaseException {
            this.database = db.clone();
            this.fingerblast = new Fingerblast(scoring, database);
            this.sirius = sirius;
        }

        @Override
        public void close() throws IOException {
            database.close();
        }
    }

    /**
     * Prints a single number when there is no tie, otherwise Guava's range text, such as "[2..4]".
     */
    protected String printRank(Range<Integer> range) {
        if (Objects.equals(range.lowerEndpoint(), range.upperEndpoint())) return String.valueOf(range.lowerEndpoint());
        return range.toString();
    }

    /**
     * Finds the first candidate with the same 2D InChI key and widens its 0-based position over
     * neighbours with an exactly equal score. It returns that span shifted to 1-based. Example:
     * scores 5, 3, 3, 3, 1 with the truth at index 2 give [2, 4]. When the truth is absent it
     * returns [1, n] for n candidates, or [0, 0] for an empty list.
     */
    protected Range<Integer> search(List<Scored<FingerprintCandidate>> candidates, InChI inchi) {
        for (int rank = 0; rank < candidates.size(); ++rank) {
            if (candidates.get(rank).getCandidate().getInchiKey2D().equals(inchi.key2D())) {
                double score = candidates.get(rank).getScore();
                int minRank = rank-1, maxRank = rank+1;
                for (; minRank>=0; --minRank) {
                    if (candidates.get(minRank).getScore() != score) break;
                }
                ++minRank;
                for (; maxRank < candidates.size(); ++maxRank) {
                    if (candidates.get(maxRank).getScore() != score) break;
                }
                --maxRank;
                return Range.closed(minRank+1,maxRank+1);
            }
        }
        return candidates.size() > 0 ? Range.closed(1,candidates.size()) : Range.closed(0,0);
    }

    /**
     * Assembles a fold model from per-index predictor files in modelDirectory, in the order of
     * allowedIndizes. The k-th predictor takes the performance statistics of the original's k-th
     * predictor. Kernel centering vectors, normalizations and training arrays are reduced to the
     * rows listed in indizes, in their given order, while the matrix average and the kernel
     * weights are copied unchanged.
     */
    protected TrainedCSIFingerId buildCrossvalBatch(TrainedCSIFingerId original, int[] indizes, File modelDirectory) throws IOException {
        final int M = indizes.length;
        final int F = original.numberOfFingerprints();
        final TrainedCSIFingerId newOne = new TrainedCSIFingerId(original.getMaskedFingerprintVersion(), M, original.numberOfKernels());
        System.out.println("Build crossval batch from " + modelDirectory.getName());
        int k = 0;
        for (int index : newOne.getMaskedFingerprintVersion().allowedIndizes()) {
            // The model file is named by the unmasked fingerprint index, for example 17.model,
            // while k counts the allowed positions.
            Predictor predictor = Predictor.parseModelFile(new File(modelDirectory, index + ".model" ), index);
            newOne.getPredictors()[k] = predictor;
            newOne.getPredictors()[k].setStatistics(original.getPredictors()[k].getPerformance());
            ++k;
        }
        System.out.println("Models are read. Build up prediction model.");
        for (k=0; k < newOne.numberOfKernels(); ++k) {
            KernelMatrix km = original.getKernels()[k];
            KernelCentering centering = km.getKernelCentering();
            // A null column-average or diagonal vector stays null instead of being selected.
            KernelCentering newCentering = new KernelCentering(
                    centering.getMatrixAverage(),
                    centering.getColumnAverages()==null ? null : MatrixUtils.selectGrid(centering.getColumnAverages(), indizes),
                    centering.getMainDiagonalAfterCentering()==null ? null : MatrixUtils.selectGrid(centering.getMainDiagonalAfterCentering(), indizes)
            );
            newOne.getKernels()[k] = new KernelMatrix(
                    km.getKernelName(),
                    newCentering,
                    MatrixUtils.selectGrid(km.getNormalizations(), indizes), km.getWeight()
            );
        }
        // copy training infos
        for (k=0; k < indizes.length; ++k) {
            newOne.getKernelNormalizationVector()[k] = original.getKernelNormalizationVector()[indizes[k]];
            newOne.getNames()[k] = original.getNames()[indizes[k]];
            newOne.getPrecursorMz()[k] = original.getPrecursorMz()[indizes[k]];
            newOne.getInchis()[k] = original.getInchis()[indizes[k]];
            newOne.getTrainingSpectra()[k] = original.getTrainingSpectra()[indizes[k]];
            newOne.getTrainingTrees()[k] = original.getTrainingTrees()[indizes[k]];
            newOne.getTrainingFingerprints()[k] = original.getTrainingFingerprints()[indizes[k]];
        }

        System.out.println("Ready to predict!");

        return newOne;

    }

    /**
     * Feeds files in the given order until the pool holds more than max intensities. The size is
     * checked after each whole experiment, so the final count can exceed max by up to one
     * experiment's noise peaks. A file that fails to parse is reported and skipped.
     */
    protected static NoisePool generateNoisePool(Sirius sirius, List<File> files, int max) {
        NoisePool pool = new NoisePool();
        for (File f : files) {
            try {
                pool.feed(sirius, sirius.parseExperiment(f).next());
                if (pool.intensities.size()>max) break;
            } catch (IOException e) {
                e.printStackTrace();
            }
            System.out.println(pool.intensities.size() + " peaks in pool");
        }
        System.out.println(pool.intensities.size() + " peaks in pool");

        System.out.println("Average intensity: " + pool.avgIntensity() + ", Median intensity: " + pool.medianIntensity());
        return pool;
    }

    /**
     * Parallel lists of noise peak masses and intensities, relative to their spectrum's maximum,
     * that share one index per peak.
     */
    protected static class NoisePool {
        private final TDoubleArrayList masses;
        private final TDoubleArrayList intensities;
        private final Random r;

        public NoisePool() {
            this.r = new Random();
            this.masses = new TDoubleArrayList(1000);
            this.intensities = new TDoubleArrayList(1000);
        }

        /**
         * Picks a stored peak uniformly at random and scales its relative intensity by scale, so a
         * peak stored at 0.1 drawn with scale 200 gets intensity 20.
         */
        public Peak drawNoise(double scale) {
            int i = r.nextInt(masses.size());
            return new Peak(masses.get(i), scale*intensities.get(i));
        }

        public double avgIntensity() {
            // Returns NaN for an empty pool.
            return intensities.sum()/intensities.size();
        }

        public double medianIntensity() {
            double[] xs = intensities.toArray();
            Arrays.sort(xs);
            // For an even count this is the upper of the two middle values, and an empty pool
            // throws.
            return xs[xs.length/2];
        }

        /**
         * Collects the peaks of each MS2 spectrum that cannot be fragments of the annotated
         * compound. Each element of the compound's formula is bounded from 0 to its count, so only
         * sub-formulas of the precursor formula count as explanations. Intensities are divided by
         * the spectrum's maximum intensity.
         */
        public void feed(Sirius sirius, Ms2Experiment experiment) {
            final ChemicalAlphabet alphabet = new ChemicalAlphabet(experiment.getMolecularFormula().elementArray());
            final MassToFormulaDecomposer decomp = sirius.getMs2Analyzer().getDecomposerFor(alphabet);
            final Map<Element, Interval> map = alphabet.toMap();
            experiment.getMolecularFormula().visit(new FormulaVisitor<Object>() {
                @Override
                public Object visit(Element element, int amount) {
                    map.put(element, new Interval(0, amount));
                    return null;
                }
            });
            PrecursorIonType ionType = experiment.getPrecursorIonType();
            Deviation dev = new Deviation(10);
            for (Ms2Spectrum spec : experiment.getMs2Spectra()) {
                double maxInt = Spectrums.getMaximalIntensity(spec);
                for (int i=0; i < spec.size(); ++i) {
                    double mz = spec.getMzAt(i);
                    // peaks above the precursor or without any decomposition count as noise
                    if (mz > spec.getPrecursorMz() + 0.5) {
                        masses.add(mz);
                        intensities.add(spec.getIntensityAt(i) / maxInt);
                        continue;
                    }
                    // The peak mass is converted to a neutral mass with the precursor ion type and
                    // decomposed within a deviation of 10; when no sub-formula fits, the peak
                    // counts as noise.
                    if (decomp.decomposeToFormulas(ionType.precursorMassToNeutralMass(mz), dev, map).isEmpty()) {
                        masses.add(mz);
                        intensities.add(spec.getIntensityAt(i) / maxInt);
                    }
                }

            }
        }
    }

    @Override
    public String getName() {
        return "predict-crossval";
    }

    @Override
    public String getDescription() {
        return "predict with crossvalidation models";
    }

}
