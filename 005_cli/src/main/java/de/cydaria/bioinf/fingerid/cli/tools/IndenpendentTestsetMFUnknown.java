/*
 * Evaluates a trained fingerprint predictor on an independent set of annotated spectra, with each
 * compound's molecular formula and structure withheld. run reads the first experiment of each
 * input file and derives the true fingerprint from its InChI. It then strips formula and InChI,
 * lets Sirius choose among database formulas that match the precursor mass, and predicts a
 * probability fingerprint from the resulting tree. Unless searching is switched off, it also ranks
 * database candidates for the chosen formula. Each row written to a tab-separated file is read
 * back after the loop to compute independent F1, which is reported beside the cross-validation F1
 * and the top-1/2/5/10 rank counts.
 */
package de.cydaria.bioinf.fingerid.cli.tools;

import de.cydaria.bioinf.ChemistryBase.algorithm.Scored;
import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.chem.PrecursorIonType;
import de.cydaria.bioinf.ChemistryBase.fp.ArrayFingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.BooleanFingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.CdkFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.Fingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.MaskedFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.PredictionPerformance;
import de.cydaria.bioinf.ChemistryBase.fp.ProbabilityFingerprint;
import de.cydaria.bioinf.ChemistryBase.ms.Ms2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.MutableMs2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FTree;
import de.cydaria.bioinf.ChemistryBase.ms.utils.SimpleSpectrum;
import de.cydaria.bioinf.babelms.MsExperimentParser;
import de.cydaria.bioinf.chemdb.BioFilter;
import de.cydaria.bioinf.chemdb.ChemicalDatabase;
import de.cydaria.bioinf.chemdb.FingerprintCandidate;
import de.cydaria.bioinf.chemdb.FormulaCandidate;
import de.cydaria.bioinf.fingerid.Fingerprinter;
import de.cydaria.bioinf.fingerid.Prediction;
import de.cydaria.bioinf.fingerid.SpectralPreprocessor;
import de.cydaria.bioinf.fingerid.blast.Fingerblast;
import de.cydaria.bioinf.fingerid.cli.AnnotateData;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.CliUtils;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.StatisticsFromPredictions;
import de.cydaria.bioinf.fingerid.cli.ToolSet;
import de.cydaria.bioinf.sirius.IdentificationResult;
import de.cydaria.bioinf.sirius.IsotopePatternHandling;
import de.cydaria.bioinf.sirius.Progress;
import de.cydaria.bioinf.sirius.Sirius;

import gnu.trove.list.array.TIntArrayList;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

import org.openscience.cdk.exception.CDKException;

/**
 * Has no fields, so all state for one evaluation lives in the locals of run.
 */
public class IndenpendentTestsetMFUnknown implements CliTool {


    @Override
    public void run(ToolSet tools, Configuration config, Reporter reporter) {
        boolean bio=false, nosearch = false, onlyNovel = false;
        final List<File> files = new ArrayList<>();
        // "--bio" and "--novel" are flags; any other argument naming an existing path adds that
        // file, or every entry of that directory without recursing. Paths that do not exist are
        // ignored without a message.
        for (String arg : config.getArgs()) {
            if (arg.equals("--no-search")) nosearch = true;
            if (arg.equals("--bio")) bio=true;
            else if (arg.equals("--novel")) onlyNovel = true;
            else {
                final File f = new File(arg);
                if (f.exists()) {
                    if (f.isDirectory()) files.addAll(Arrays.asList(f.listFiles()));
                    else files.add(f);
                }
            }
        }
        // The configured independent test files are used only when no argument yielded a file.
        if (files.isEmpty()) files.addAll(Arrays.asList(config.getIndependentFiles()));

        Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

        Prediction prediction;
        ChemicalDatabase db;
        Fingerblast fpblast;
        MaskedFingerprintVersion fpversion;
        PredictionPerformance[] crossvalStats;
        // A failure while loading the model or database is reported, and run returns before the
        // result file is created.
        try {
            prediction = Prediction.loadFromFile(config.fingeridFile());
            db = config.getFingerprintDb();
            // The filter is set on the same database object that is then handed to Fingerblast and
            // used for formula lookups.
            if (bio) db.setBioFilter(BioFilter.ONLY_BIO);
            fpblast = new Fingerblast( config.getScoringMethod(prediction), db);
            // This masked version reduces true fingerprints to the properties the model predicts,
            // so the two fingerprint columns of a row line up.
            fpversion = prediction.getFingerid().getMaskedFingerprintVersion();
            crossvalStats = prediction.getFingerid().getPredictionPerformances();
        } catch (IOException e) {
            reporter.error(this,e);
            return;
        }

        final Fingerprinter fp = config.getFingerprinter();
        // Copies the model's training fingerprints, one per training compound, into the array form
        // that findNearestNeighbours takes.
        ArrayFingerprint[] trainFps =  new ArrayFingerprint[prediction.getFingerid().numberOfTrainingData()];
        for (int k=0; k < trainFps.length; ++k) trainFps[k] = prediction.getFingerid().getTrainingFingerprints()[k];

        final AnnotateData annotateData = new AnnotateData(db, config.getSirius(), config.getIonMode(), config.getAllowedIonizations());
        MsExperimentParser parser = new MsExperimentParser();

        SpectralPreprocessor preprocessor = new SpectralPreprocessor(config.getSirius().getMs2Analyzer());

        // 2D InChIs of the training compounds, used to tell novel from known compounds
        HashSet<String> knownInchis = new HashSet<>();
        for (String inchi: prediction.getFingerid().getInchis()){
            knownInchis.add(InChI.inchi2d(inchi));
        }


        // The top counters are cumulative, so a rank of 1 increments all four; overall counts
        // files that reach the candidate search.
        int top1 = 0, top2 = 0, top5 = 0, top10 = 0, overall = 0;
        // The name of this tab-separated file is repeated when statistics are read back after the
        // loop; both must stay equal. Each row holds name, InChIKey, 2D InChI, the true fingerprint
        // masked to the predicted properties, then the predicted probabilities (the layout that
        // StatisticsFromPredictions reads).
        try (BufferedWriter bw = Files.newBufferedWriter(new File("independent_search_results_unknwonMF.csv").toPath(), config.getCharset()) ) {
            for (File f : files) {
                try {
                    // Only the first experiment parsed from each file is used, after annotation
                    // against the database and the configured ion mode and ionizations.
                    Ms2Experiment experiment = annotateData.annotateData( parser.getParser(f).parseFromFile(f).get(0));
                    if (experiment.getAnnotation(InChI.class) == null) { reporter.reportSkip(this,f); continue; }

                    Fingerprint realFp;
                    // The true fingerprint is the first database entry sharing the 2D InChIKey; if
                    // none exists, it is computed with CDK from the 2D InChI, and a CDK failure
                    // skips the file.
                    List<FingerprintCandidate> fingerprintCandidates = db.lookupFingerprintsByInchis(Arrays.asList(experiment.getAnnotation(InChI.class).key2D()));
                    if (fingerprintCandidates.isEmpty()) {
                        System.out.println("COMPUTE "+ f.getName() + " WITH CDK");
                        try {
                            realFp = new BooleanFingerprint(CdkFingerprintVersion.getDefault(), fp.fingerprintsToBooleans(fp.computeFingerprints(CliUtils.inchi2mol(experiment.getAnnotation(InChI.class).in2D)))  );
                        } catch (CDKException e) {
                            reporter.reportSkipDueToError(this,f,e.getMessage());
                            continue;
                        }
                    } else {
                        realFp = fingerprintCandidates.get(0).getFingerprint().asArray();
                    }

                    InChI inchi = experiment.getAnnotation(InChI.class);
                    // A known formula is still required, even though it is removed before
                    // identification.
                    if (experiment.getMolecularFormula() == null || inchi == null) {
                        reporter.reportSkip(this,f);
                        continue;
                    }

                    // Works on a copy, so that clearing the formula forces Sirius to determine it
                    // and the prediction runs without the known structure attached.
                    MutableMs2Experiment experimentMutable = new MutableMs2Experiment(experiment);

                    MolecularFormula formula = experiment.getMolecularFormula();
                    experimentMutable.setMolecularFormula(null);

                    experimentMutable.setAnnotation(InChI.class, null );

                    // Novel means the 2D InChI is absent from the training set; with --novel,
                    // known compounds are dropped before any tree is computed.
                    boolean novel = !knownInchis.contains(inchi.in2D);
                    if (!novel && onlyNovel) continue;
                    reporter.report(this, "process " + (novel?  "novel" : "known") + " compound " + f.getName());
                 IdentificationResult result;
                try {
                    // compute formula candidate set
                    HashMap<MolecularFormula, FormulaCandidate> neutralMolecularFormulas = new HashMap<>();

                    PrecursorIonType ionType = experimentMutable.getPrecursorIonType();
                    // Collects database formulas within the default profile's allowed mass
                    // deviation of the ion mass for this ion type; keying the map by formula drops
                    // duplicates, and a later candidate replaces an earlier one.
                    final List<FormulaCandidate> candidates = db.lookupMolecularFormulas(experiment.getIonMass(), config.getSirius().getMs2Analyzer().getDefaultProfile().getAllowedMassDeviation(), ionType);
                    for (FormulaCandidate fc : candidates) {
                        neutralMolecularFormulas.put(fc.getFormula(), fc);
                    }

                    Sirius sirius = config.getSirius();
                    sirius.setProgress(new Progress.Quiet());
                    // Asks for only the best explanation, restricted to the collected formulas. If
                    // Sirius returns nothing, get(0) throws IndexOutOfBoundsException, which the
                    // handler below turns into a warning and a skipped file.
                    List<IdentificationResult> results = sirius.identify(experimentMutable, 1, true, IsotopePatternHandling.score, neutralMolecularFormulas.keySet());
                    result = results.get(0);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    reporter.warn(this,f,"error while computing tree");
                    continue;
                }
                    FTree tree = result.getResolvedTree();
                    if (tree == null) {
                        reporter.warn(this,f,"no tree found for molecular formula: "+ experimentMutable.getMolecularFormula());
                        continue;
                    }

                    // Trees are preprocessed before the spectrum and precursor mass are taken from
                    // them.
                    preprocessor.preprocessTrees(tree);

                    SimpleSpectrum spectrum = preprocessor.preprocess(experimentMutable, tree);
                    double precursor = preprocessor.getPrecursorMass(tree);

                    ProbabilityFingerprint platts = prediction.predictProbabilityFingerprint(spectrum,tree,precursor);
                    // The InChI is put back before ranking, because the candidate match below
                    // reads it with getAnnotationOrThrow.
                    experimentMutable.setAnnotation(InChI.class, inchi);


                    // Without search, a row is written and the prediction performance printed, but
                    // overall and the top counters stay untouched, so the rank table then shows
                    // zeros.
                    if (nosearch) {
                        bw.write(CliUtils.removeExtName(f));
                        bw.write('\t');
                        bw.write(inchi.key);
                        bw.write('\t');
                        bw.write(inchi.in2D);
                        bw.write('\t');
                        bw.write(fpversion.mask(realFp.asBooleans()).toOneZeroString());
                        bw.write('\t');
                        bw.write(platts.toTabSeparatedString());
                        bw.write('\n');
                        System.out.println(platts.getPerformance(fpversion.mask(realFp.asBooleans()).asBooleans())+"\n");
                        continue;
                    }
                    // Candidates are looked up for the formula at the tree root, which is the one
                    // Sirius picked, and scored against the predicted probabilities.
                    List<Scored<FingerprintCandidate>> results = fpblast.search(tree.getRoot().getFormula(), platts);

                    // search correct result in candidate list
                    int rank = -1;
                    // Rank is the 1-based position of the first candidate with the true 2D
                    // InChIKey, for example index 2 gives rank 3, and stays -1 if no candidate
                    // matches.
                    for (int k = 0; k < results.size(); ++k) {
                        final Scored<FingerprintCandidate> res = results.get(k);
                        if (res.getCandidate().getInchiKey2D().equals(experimentMutable.getAnnotationOrThrow(InChI.class).key2D())) {
                            rank = k + 1;
                            break;
                        }
                    }

                    // Incremented before the empty check, so files without candidates lower every
                    // top percentage even though they add no row to the F1 statistics.
                    ++overall;
                    // if there is no candidate, warn
                    if (results.size() == 0) {
                        reporter.warn(this,f,"no candidates found for estimated formula");
                        // Files without candidates get no row.
                        continue;
                    } else if (rank < 0) {
                        reporter.warn(this, f, "correct compound not found in candidate List");
                    } else {
                        // otherwise print success/ failure
                        reporter.report(this, "found " + (novel ? "novel" : "known") + " compound at rank " + rank + " / " + results.size() + " with score " + results.get(rank - 1).getScore() + " and prediction performance " + platts.getPerformance(fpversion.mask(realFp.asBooleans()).asBooleans()) + "\n");
                    }

                    // Cumulative counting: rank 3 increments only top5 and top10, and rank 12
                    // increments none.
                    if (rank > 0) {
                        if (rank == 1) ++top1;
                        if (rank <= 2) ++top2;
                        if (rank <= 5) ++top5;
                        if (rank <= 10) ++top10;
                    }

                    // A row is written even when the correct compound is missing from the list, so
                    // such files still enter the F1 statistics.
                    bw.write(CliUtils.removeExtName(f));
                    bw.write('\t');
                    bw.write(inchi.key);
                    bw.write('\t');
                    bw.write(inchi.in2D);
                    bw.write('\t');
                    bw.write(fpversion.mask(realFp.asBooleans()).toOneZeroString());
                    bw.write('\t');
                    bw.write(platts.toTabSeparatedString());
                    bw.write('\n');
                } catch (IOException e) {
                    // An I/O failure for one file is reported, and the loop continues with the
                    // next file.
                    reporter.error(this,f,e);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs in finally, so the model is shut down even if writing the result file fails.
            prediction.shutdown();
        }

        // Percent per counted file: overall 40 gives 2.5, so top1 = 10 prints 25 %. With overall
        // 0, 100/0 is Infinity, Infinity*0 is NaN, and the int cast yields 0.
        final double overallf = (100d/(double)overall);

        PredictionPerformance[] independentStats;
        try {
            // Reads back the file written above, including rows from runs without search.
            independentStats = StatisticsFromPredictions.makeStatistics(new File("independent_search_results_unknwonMF.csv"));
            // Average F1 values are scaled to percent and truncated by the int cast, so 0.678
            // prints as 67.
            reporter.report(this, String.format(Locale.US, "Results:\nCrossvalidation F1=%3d %%\nIndependent: F1=%3d %%\nIndependent ranks:\nTop 1 = %d of %d (%3d %%)\nTop 2 = %d of %d (%3d %%)\nTop 5 = %d of %d (%3d %%)\nTop 10 = %d of %d (%3d %%)\n",(int)(100*PredictionPerformance.averageF1(crossvalStats)),(int)(100*PredictionPerformance.averageF1(independentStats)),
                    top1, overall, (int)(overallf * top1), top2, overall, (int)(overallf * top2), top5, overall, (int)(overallf * top5), top10, overall, (int)(overallf * top10) ));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the indices of all training fingerprints tied at the highest Tanimoto similarity to
     * fp; an empty training array gives an empty result.
     */
    private int[] findNearestNeighbours(Fingerprint fp, Prediction pred, ArrayFingerprint[] trainFps) {
        int bestTanimoto = -1;
        final TIntArrayList best = new TIntArrayList();
        for (int k=0; k < trainFps.length; ++k) {
            // Rounding to whole percent makes close values tie, for example 0.874 and 0.866 both
            // become 87.
            int tanimoto = (int)Math.round(100d*fp.tanimoto(trainFps[k]));
            // Starting at -1 guarantees that the first training fingerprint is taken; a strictly
            // higher score clears the earlier ties before the new index is added.
            if (tanimoto >= bestTanimoto) {
                if (tanimoto > bestTanimoto) best.clear();
                best.add(k);
                bestTanimoto = tanimoto;
            }
        }
        return best.toArray();
    }

    @Override
    public String getName() {
        return "independent-unknown-mf";
    }

    @Override
    public String getDescription() {
        return "predict fingerprints on independent testset";
    }
}
