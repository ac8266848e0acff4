/*
 * Reads MS/MS experiments from one input file, computes up to a hundred ranked fragmentation trees
 * per compound with Sirius, and writes each standard tree and each beautified tree as JSON into
 * two new directories, plus a tab-separated summary in the working directory. run first parses
 * options and positional paths, checks that both output directories are absent, and optionally
 * opens several copies of the chemical database. It then shuffles the experiments into one
 * concurrent queue that a fixed pool of workers drains. Each worker filters an experiment, guesses
 * its ionizations, builds candidate formulas from the database or by mass decomposition,
 * identifies and beautifies trees, and writes files and summary rows while holding the writer's
 * lock. The main thread waits on every worker's future before closing the summary writer.
 */
package de.cydaria.bioinf.fingerid.cli.tools.temp.zodiacEval;

import de.cydaria.bioinf.ChemistryBase.chem.ChemicalAlphabet;
import de.cydaria.bioinf.ChemistryBase.chem.Element;
import de.cydaria.bioinf.ChemistryBase.chem.FormulaConstraints;
import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.chem.PeriodicTable;
import de.cydaria.bioinf.ChemistryBase.chem.PrecursorIonType;
import de.cydaria.bioinf.ChemistryBase.ms.Deviation;
import de.cydaria.bioinf.ChemistryBase.ms.IsolationWindow;
import de.cydaria.bioinf.ChemistryBase.ms.Ms2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.MutableMs2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.Spectrum;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FTree;
import de.cydaria.bioinf.ChemistryBase.ms.ft.UnconsideredCandidatesUpperBound;
import de.cydaria.bioinf.ChemistryBase.ms.utils.SimpleMutableSpectrum;
import de.cydaria.bioinf.ChemistryBase.ms.utils.Spectrums;
import de.cydaria.bioinf.FragmentationTreeConstruction.computation.FragmentationPatternAnalysis;
import de.cydaria.bioinf.FragmentationTreeConstruction.ftheuristics.treebuilder.ExtendedCriticalPathHeuristicTreeBuilder;
import de.cydaria.bioinf.babelms.MsExperimentParser;
import de.cydaria.bioinf.babelms.json.FTJsonWriter;
import de.cydaria.bioinf.chemdb.AbstractChemicalDatabase;
import de.cydaria.bioinf.chemdb.AbstractChemicalDatabaseSynchronousExecutor;
import de.cydaria.bioinf.chemdb.BioFilter;
import de.cydaria.bioinf.chemdb.ChemicalDatabase;
import de.cydaria.bioinf.chemdb.DatabaseException;
import de.cydaria.bioinf.chemdb.FormulaCandidate;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;
import de.cydaria.bioinf.sirius.IdentificationResult;
import de.cydaria.bioinf.sirius.IsotopePatternHandling;
import de.cydaria.bioinf.sirius.Ms2DatasetPreprocessor;
import de.cydaria.bioinf.sirius.Sirius;

import gnu.trove.set.TCharSet;
import gnu.trove.set.hash.TCharHashSet;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ComputeTreesZodiac implements CliTool {

    final static int minNumberOfExplainedPeaks = 3;
    /**
     * Ionizations tried when guessing and used as the fallback whenever the guess yields no ion
     * type; parsed once in run into PrecursorIonType objects.
     */
    final static String[] ionTypStrings = new String[]{"[M+H]+", "[M+K]+", "[M+Na]+", "[M+NH4]+"};
    /**
     * Passed to identify as the number of results to return per compound, so each compound gets at
     * most this many rank-numbered tree files.
     */
    final static int maxRank = 100;
    /**
     * Default upper bound on the precursor ion mass; --maxmass overrides it through a local
     * variable of the same name.
     */
    final static double maxMass = 1000;
    final static boolean filterByScore = false;

    @Override
    public void run(ToolSet tools, final Configuration config, final Reporter reporter) {
        final String[] args = config.getArgs();
        File file = null;
        Path targetDirTmp = null;
        Path beautifulTargetDirTmp = null;
        Path alreadyComputedFile = null;
        boolean hasIsotopes = false;

        boolean useDBTemp = false;
        boolean useBio = false;
        boolean chnopsOnly = false;

        boolean noSilicon = false;
        double excludeChimerics = -1;
        double maxMass = ComputeTreesZodiac.maxMass;
        boolean preprocess = false;
        double excludeLowIntensity = -1;
        boolean useTreeHeuristic = false;

        // pos counts positional arguments in order: input spectra file, tree directory, beautified
        // tree directory, and an optional file of already computed names; any later positional
        // arguments are ignored. Options are matched case-insensitively and unknown "--" options
        // are silently ignored. Options that take a value consume the next argument through ++i,
        // so a missing value makes the array access throw.
        int pos = 0;
        for (int i = 0; i < args.length; i++) {
            final String arg = args[i];
            if (arg.startsWith("--")) {
                if (arg.toLowerCase().equals("--usedb") || arg.toLowerCase().equals("--db")) {
                    useDBTemp = true;
                } else if (arg.toLowerCase().equals("--usebiodb") || arg.toLowerCase().equals("--biodb") || arg.toLowerCase().equals("--bio")) {
                    useDBTemp = true;
                    useBio = true;
                } else if (arg.toLowerCase().equals("--chnops")) {
                    chnopsOnly = true;
                    System.out.println("CHNOPS only");
                } else if (arg.toLowerCase().equals("--hasisotopes")) {
                    hasIsotopes = true;
                    System.out.println("use isotopes");
                } else if (arg.toLowerCase().equals("--nosi")) {
                    noSilicon = true;
                    System.out.println("exclude silicon");
                } else if (arg.toLowerCase().equals("--nochimerics")) {
                    // The value is the full window width in Daltons; the chimeric check later
                    // searches half of it on each side of the precursor.
                    excludeChimerics = Double.parseDouble(args[++i]);
                    System.out.println("exclude chimerics in window: " + excludeChimerics);
                } else if (arg.toLowerCase().equals("--maxmass")) {
                    maxMass = Double.parseDouble(args[++i]);
                    System.out.println("max mass: " + maxMass);
                } else if (arg.toLowerCase().equals("--preprocess")) {
                    preprocess = true;
                    System.out.println("do preprocessing");
                } else if (arg.equalsIgnoreCase("--excludelowintensity")) {
                    excludeLowIntensity = Double.parseDouble(args[++i]);
                    System.out.println("exclude compounds with intensity lower than " + excludeLowIntensity);
                } else if (arg.equalsIgnoreCase("--heuristic")) {
                    useTreeHeuristic = true;
                    System.out.println("use heuristic to compute trees.");
                }
            } else {
                switch (pos) {
                    case 0:
                        file = Paths.get(args[i]).toFile();
                        pos++;
                        break;
                    case 1:
                        targetDirTmp = Paths.get(args[i]);
                        pos++;
                        break;
                    case 2:
                        beautifulTargetDirTmp = Paths.get(args[i]);
                        pos++;
                        break;
                    case 3:
                        alreadyComputedFile = Paths.get(args[i]);
                        pos++;
                        break;
                }
            }
        }


        // Final copies exist so that the anonymous worker Runnable can capture these values.
        final boolean useDB = useDBTemp;
        final boolean chnopsOnlyFinal = chnopsOnly;
        final Path targetDir = targetDirTmp;
        final Path beautifulTargetDir = beautifulTargetDirTmp;
        final boolean hasIsotopesFinal = hasIsotopes;
        final boolean noSiliconFinal = noSilicon;
        final double excludeChimericsFinal = excludeChimerics;
        final double maxMassFinal = maxMass;
        final boolean preprocessFinal = preprocess;
        final boolean useTreeHeuristicFinal = useTreeHeuristic;
        final double excludeLowIntensityFinal = excludeLowIntensity;


        // elements and upperBounds are parallel arrays, where index i caps element i;
        // setUpperBounds only ever lowers existing bounds, so Integer.MAX_VALUE leaves C, H, N and
        // O untouched. With --chnops, the caps for Cl, F, I, Br, B, Si and Se are 0, which removes
        // them from decomposition.
        final Element[] elements;
        final int[] upperBounds;
        if (chnopsOnly) {
            elements = PeriodicTable.getInstance().getAllByName(new String[]{"C", "H", "N", "O", "P", "S", "Cl", "F", "I", "Br", "B", "Si", "Se"});
            upperBounds = new int[]{Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 5, 1000, 0, 0, 0, 0, 0, 0, 0};
        } else {
            elements = PeriodicTable.getInstance().getAllByName(new String[]{"C", "H", "N", "O", "P", "S", "Cl", "F", "I", "Br", "B", "Si", "Se"});
            upperBounds = new int[]{Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 5, 1000, 1000, 2, 2, 1000, 1000, 1000, 1000};
        }

        // Alphabet used when Sirius predicts no element constraints from MS1 for a compound.
        final ChemicalAlphabet backupChemicalAlphabet = new ChemicalAlphabet(PeriodicTable.getInstance().getAllByName(new String[]{"C", "H", "N", "O", "P"}));

        if (useDB) {
            if (useBio)
                System.out.println("use bioDB");
            else
                System.out.println("use pubchem DB");
        } else {
            System.out.println("don't use db. use all possible formulas");
        }


        if (file == null) {
            reporter.error(this, new FileNotFoundException("no input file (spectra) given"));
            return;
        }

        // Both directories must be given and must not exist yet, so the createDirectory calls
        // below start from empty output folders and never mix in results from an earlier run.
        if (!(goodDirPath(targetDir, reporter) && goodDirPath(beautifulTargetDir, reporter)))
            return;

        final Set<String> alreadyComputed;
        try {
            Files.createDirectory(targetDir);
            Files.createDirectory(beautifulTargetDir);
            if (alreadyComputedFile != null) {
                // Each line must equal a cleaned experiment name (forbidden characters removed),
                // because workers compare it with cleanString(experiment.getName()).
                alreadyComputed = new HashSet<>(Files.readAllLines(alreadyComputedFile, config.getCharset()));
                System.out.println(alreadyComputed.size() + " instances already computed." + (alreadyComputed.isEmpty() ? "" : " e.g. " + alreadyComputed.iterator().next()));
            } else {
                alreadyComputed = new HashSet<>();
            }
        } catch (IOException e) {
            reporter.error(this, e);
            return;
        }


        // Example: 8 processors give 8/2.5=3.2, so 3 workers; 32 processors give 12, which is
        // halved to 6 because there are more than 20; 1 processor gives 0, which is raised to 1.
        int workerCount = Math.max(1, (int) (1.0 * Runtime.getRuntime().availableProcessors() / 2.5));
        if (Runtime.getRuntime().availableProcessors() > 20)
            workerCount /= 2;
        System.out.println("using " + workerCount + " workers");

        final PrecursorIonType[] ionTypes;
        ionTypes = new PrecursorIonType[ionTypStrings.length];
        for (int i = 0; i < ionTypes.length; i++) {
            ionTypes[i] = PrecursorIonType.getPrecursorIonType(ionTypStrings[i]);
        }


        final AbstractChemicalDatabaseSynchronousExecutor dbExecutor;
        if (useDB) {
            try {
                final ChemicalDatabase db = config.getChemDB();
                if (useBio) {
                    db.setBioFilter(BioFilter.ONLY_BIO);
                } else {
                    db.setBioFilter(BioFilter.ALL);
                }


                // One database connection per roughly 2.5 workers, with at least one: 6 workers
                // give 2 connections and 3 workers give 1. Index 0 is the configured database and
                // the rest are clones; the synchronous executor shares them among all workers.
                AbstractChemicalDatabase[] databases = new AbstractChemicalDatabase[Math.max(1, (int) (workerCount / 2.5))];
                databases[0] = db;
                for (int i = 1; i < databases.length; i++) {
                    databases[i] = db.clone();
                }
                dbExecutor = new AbstractChemicalDatabaseSynchronousExecutor(databases);
            } catch (DatabaseException e) {
                e.printStackTrace();
                return;
            }
        } else {
            dbExecutor = null;
        }


        // Read once from the configuration's Sirius and re-applied in every worker, so that all
        // workers use the same allowed deviation for database lookups and tree computation.
        final Deviation massDeviation = config.getSirius().getMs2Analyzer().getDefaultProfile().getAllowedMassDeviation();

        final CliTool tool = this;
        final long startTime = System.currentTimeMillis();

        try {
            // The summary file is named after the tree directory and placed in the current working
            // directory; an existing file stops the run instead of being overwritten.
            Path outFile = new File("mf-output_" + targetDir.getFileName().toString() + ".csv").toPath();
            if (Files.exists(outFile)) {
                reporter.error(tool, new RuntimeException("output file already exists"));
                return;
            }
            try (final BufferedWriter bw = Files.newBufferedWriter(outFile, config.getCharset())) {
            bw.write("name\tformula\tiontype\ttreesize\tbeautifulTreesize\tscore\tmass\n");
            MsExperimentParser parser = new MsExperimentParser();
            // The parser is picked from the input file; experiments without any MS2 spectrum are
            // dropped before preprocessing and queuing.
            List<Ms2Experiment> allExperiments = parser.getParser(file).parseFromFile(file);
            List<Ms2Experiment> nonEmptyExperiments = new ArrayList<>();
            for (Ms2Experiment experiment : allExperiments) {
                if (experiment.getMs2Spectra().size() > 0)
                    nonEmptyExperiments.add(experiment);
            }
            allExperiments = nonEmptyExperiments;


            if (preprocess) {
                Ms2DatasetPreprocessor preprocessor = new Ms2DatasetPreprocessor(true);
                allExperiments = preprocessor.preprocess(allExperiments);
                // The isolation-window statistics are only printed, taken from the first
                // experiment, so this branch expects at least one experiment carrying an
                // IsolationWindow annotation.
                IsolationWindow isolationWindow = allExperiments.get(0).getAnnotation(IsolationWindow.class);
                System.out.println("isolation window");
                System.out.println("size: " + isolationWindow.getEstimatedWindowSize() + " | shift " + isolationWindow.getEstimatedMassShift());
                System.out.println("ratio at 1: " + isolationWindow.getIntensityRatio(0, 1));
                System.out.println("  at 2: " + isolationWindow.getIntensityRatio(0, 2));
                System.out.println("ratio at -1: " + isolationWindow.getIntensityRatio(0, -1));
            }


            System.out.println("shuffle experiments");
            // Shuffling randomizes the order in which workers take compounds; the queue then gives
            // each experiment to exactly one worker through poll.
            Collections.shuffle(allExperiments);
            final ConcurrentLinkedQueue<Ms2Experiment> queue = new ConcurrentLinkedQueue<>(allExperiments);

            System.out.println("start");
            final ExecutorService executorService = Executors.newFixedThreadPool(workerCount);
            List<Future> futures = new ArrayList<>();

            for (int i = 0; i < workerCount; ++i) {
                final int workerIndex = i;


                // Each worker loops until the queue is empty. All per-compound failures end in
                // continue, so a worker only stops on an exception thrown outside the inner try
                // block.
                futures.add(executorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        // Tree builder, mass deviation and isotope handling are set on this Sirius
                        // before any compound is taken from the queue.
                        final Sirius sirius = config.getSirius();
                        if (useTreeHeuristicFinal)
                            sirius.getMs2Analyzer().setTreeBuilder(new ExtendedCriticalPathHeuristicTreeBuilder());
                        sirius.getMs2Analyzer().getDefaultProfile().setAllowedMassDeviation(massDeviation);
                        if (hasIsotopesFinal)
                            sirius.getMs2Analyzer().setIsotopeHandling(FragmentationPatternAnalysis.IsotopeInMs2Handling.ALWAYS);

                        // Another worker can take the last item between isEmpty and poll, in which
                        // case poll returns null and the loop simply checks the queue again.
                        while (!queue.isEmpty()) {
                            Ms2Experiment experiment = queue.poll();
                            if (experiment == null)
                                continue;

                            // The cleaned name is used both for the already-computed lookup and as
                            // the prefix of every output file for this compound.
                            String name = cleanString(experiment.getName());
                            if (alreadyComputed.contains(name)) {
                                System.out.println("already computed, skipping " + name);
                                continue;
                            }
                            if (experiment.getIonMass() > maxMassFinal){
                                System.out.println("skipping, too high mass: " + name);
                                continue;
                            }
                            // Finds the most intense MS1 peak within 50 ppm or 0.1 Da of the ion
                            // mass, then scans outward on both sides within half the window. Any
                            // peak with at least a third of the precursor's intensity marks the
                            // spectrum as chimeric. Example: window 1.0, precursor at 300.10 with
                            // intensity 900; a peak at 300.50 with intensity 300 excludes the
                            // compound, while one at 300.70 does not. Only the first MS1 spectrum
                            // is used.
                            if (excludeChimericsFinal > 0){
                                SimpleMutableSpectrum ms1 = new SimpleMutableSpectrum(experiment.getMs1Spectra().get(0));
                                Spectrums.sortSpectrumByMass(ms1);
                                int idx = Spectrums.mostIntensivePeakWithin(ms1, experiment.getIonMass(), new Deviation(50, 0.1));
                                double intensity = ms1.getIntensityAt(idx);
                                double mass = ms1.getMzAt(idx);
                                boolean chimeric = false;
                                // The spectrum was sorted by mass, so the scan can stop at the
                                // first peak beyond mass plus half the window.
                                for (int j=idx+1; j < ms1.size() && ms1.getMzAt(j) <= mass+excludeChimericsFinal/2.0; ++j) {
                                    if (ms1.getIntensityAt(j) >= intensity/3) {
                                        System.out.println("exclude chimeric spectrum: " + name);
                                        chimeric = true;
                                        break;
                                    }
                                }
                                for (int j=idx-1; j >=0 && ms1.getMzAt(j) >= mass-excludeChimericsFinal/2.0; --j) {
                                    if (ms1.getIntensityAt(j) >= intensity/3) {
                                        System.out.println("exclude chimeric spectrum: " + name);
                                        chimeric = true;
                                        break;
                                    }
                                }
                                if (chimeric)
                                    continue;

                            }
                            // Excludes a compound when its precursor peak is weak relative to the
                            // strongest MS1 peak. Example: threshold 0.05, precursor intensity 40,
                            // maximum 1000 gives 0.04, so the compound is skipped.
                            if (excludeLowIntensityFinal > 0) {
                                SimpleMutableSpectrum ms1 = new SimpleMutableSpectrum(experiment.getMs1Spectra().get(0));
                                Spectrums.sortSpectrumByMass(ms1);
                                int idx = Spectrums.mostIntensivePeakWithin(ms1, experiment.getIonMass(), new Deviation(50, 0.1));
                                double intensity = ms1.getIntensityAt(idx);
                                double maxIntensity = Spectrums.getMaximalIntensity(ms1);
                                if ((intensity/maxIntensity) < excludeLowIntensityFinal) {
                                    System.out.println("exclude low intensity spectrum: " + name);
                                    continue;
                                }
                            }


                            // The copy gets an unknown ion type that keeps only the charge, so
                            // guessIonization is not steered by the annotated adduct; the original
                            // experiment still holds the prior type, which is read next.
                            MutableMs2Experiment experimentMutable = new MutableMs2Experiment(experiment);
                            experimentMutable.setPrecursorIonType(PrecursorIonType.unknown(experiment.getPrecursorIonType().getCharge()));

                            PrecursorIonType[] specificIontypes = sirius.guessIonization(experimentMutable, ionTypes);
                            // If the annotated ionization (with adduct and in-source parts
                            // stripped) is known, it narrows the guess to itself when the guess
                            // contains it, and is appended with a warning when the guess does not
                            // contain it. An unknown prior keeps the guess as is.
                            PrecursorIonType priorIonType = experiment.getPrecursorIonType();
                            PrecursorIonType priorIonization = priorIonType.withoutAdduct().withoutInsource();
                            if (!priorIonization.isIonizationUnknown()) {
                                if (!arrayContains(specificIontypes, priorIonization)) {
                                    reporter.warn(tool, "guessed ionization contradicts prior one for " + name);
                                    specificIontypes = Arrays.copyOf(specificIontypes, specificIontypes.length + 1);
                                    specificIontypes[specificIontypes.length - 1] = priorIonization;
                                } else {
                                    specificIontypes = new PrecursorIonType[]{priorIonization};
                                }
                            }
                            if (specificIontypes.length == 0)
                                specificIontypes = ionTypes;
                            System.out.println("guessed iontypes: " + Arrays.toString(specificIontypes) + " for " + name);


                            try {
                                HashMap<MolecularFormula, FormulaCandidate> neutralMolecularFormulas = new HashMap<>();
                                List<List<FormulaCandidate>> candidates = null;
                                final int numberOfCandidateMF;
                                final List<IdentificationResult> resultList;

                                // Database path: one lookup for all chosen ion types; formulas are
                                // pooled in a map keyed by neutral formula, so a formula found for
                                // several ion types counts once in numberOfCandidateMF.
                                if (useDB) {
                                    try {
                                        candidates = dbExecutor.lookupMolecularFormulas(experimentMutable.getIonMass(), massDeviation, specificIontypes);
                                    } catch (DatabaseException e) {
                                        reporter.warn(tool, "error searching MF in db for " + name);
                                        continue;
                                    }
                                    // Only the outer list is checked, so a result whose inner
                                    // lists are all empty passes here and reaches identify with an
                                    // empty formula set.
                                    if (candidates.size() == 0) {
                                        reporter.warn(tool, "no MF found for " + name);
                                        continue;
                                    }
                                    for (List<FormulaCandidate> list : candidates) {
                                        for (FormulaCandidate fc : list) {
                                            neutralMolecularFormulas.put(fc.getFormula(), fc);
                                        }
                                    }

                                    numberOfCandidateMF = neutralMolecularFormulas.size();
                                    resultList = sirius.identify(experimentMutable, maxRank, true, IsotopePatternHandling.both, neutralMolecularFormulas.keySet());
                                } else { // use all mf

                                    // Decomposition path: element constraints are predicted from
                                    // MS1 and then capped by the --nosi option and the element
                                    // table from the top of run.
                                    FormulaConstraints constraints = sirius.predictElementsFromMs1(experimentMutable);
                                    if (constraints == null) {
                                        System.out.println("no constraints predicted for " + name);
                                        constraints = new FormulaConstraints(backupChemicalAlphabet);
                                    }
                                    if (noSiliconFinal) {
                                        PeriodicTable table = PeriodicTable.getInstance();
                                        Element silicon = table.getByName("Si");
                                        if (constraints.hasElement(silicon)) {
                                            constraints.setUpperbound(silicon, 0);
                                        }
                                    }
                                    setUpperBounds(constraints, elements, upperBounds);
                                    System.out.println("estimated element constraint for " + name + ": " + constraints.toString());


                                    // Each ionization gets its own decomposition of the ion mass;
                                    // converting each result to the neutral molecule and
                                    // collecting it in a set merges formulas reached through
                                    // different ion types.
                                    Set<MolecularFormula> mfCandidatesSet = new HashSet<>();
                                    for (PrecursorIonType ionType : specificIontypes) {
                                        List<MolecularFormula> mfCandidates = sirius.decompose(experimentMutable.getIonMass(), ionType.getIonization(), constraints);
                                        for (MolecularFormula mfCandidate : mfCandidates)
                                            mfCandidatesSet.add(ionType.measuredNeutralMoleculeToNeutralMolecule(mfCandidate));
                                    }
                                    numberOfCandidateMF = mfCandidatesSet.size();
                                    System.out.println("number of candidate MFs: " + numberOfCandidateMF);
                                    System.out.println(Arrays.toString(mfCandidatesSet.stream().limit(10).toArray(MolecularFormula[]::new)));


                                    // Restricts identify to exactly the decomposed candidate set
                                    // instead of passing the set as an argument, as the database
                                    // path does.
                                    sirius.setFormulaSearchList(experimentMutable, mfCandidatesSet);
                                    resultList = sirius.identify(experimentMutable, maxRank, true, IsotopePatternHandling.both);
                                }

                                if (resultList.size() == 0) {
                                    reporter.warn(tool, "no tree found for " + name);
                                    continue;
                                }

                                // After this loop, lowestConsideredCandidatesScore holds the score
                                // of the last returned result and numberOfUnconsideredCandidates
                                // equals the candidate count minus the number of results. Example:
                                // 250 candidates and 100 results give 150 and the score of result
                                // 100. The same loop beautifies every result; a failed
                                // beautification is only logged and the result is still written.
                                double lowestConsideredCandidatesScore = Double.POSITIVE_INFINITY;
                                int numberOfUnconsideredCandidates = 0;
                                int rank = 1;
                                for (IdentificationResult identificationResult : resultList) {
                                    final double minScore = resultList.get(0).getScore();
                                    final double score = identificationResult.getScore();
                                    lowestConsideredCandidatesScore = score;
                                    numberOfUnconsideredCandidates = numberOfCandidateMF - rank;
                                    ++rank;


                                    FTree tree = identificationResult.getStandardTree();
                                    if (tree == null) {
                                        System.out.println("error: A tree is null: " + experimentMutable.getName());
                                        continue;
                                    }
                                    if (!sirius.beautifyTree(identificationResult, experimentMutable)) {
                                        System.out.println("beautification failed for " + experiment.getName() + " with " + tree.getRoot().getFormula().formatByHill());
                                    }
                                }
                                System.out.println("numberOf"      +      "UnconsideredCandidates "+   numberOfUnconsideredCandidates);
                                System.out.println("lowestConsideredCandidatesScore "+   lowestConsideredCandidatesScore);

                                // Holding the writer's lock keeps the summary rows and tree files
                                // of one compound together and stops workers from interleaving
                                // lines.
                                synchronized (bw) {
                                    final double minScore = resultList.get(0).getScore();
                                    rank = 1;
                                    for (IdentificationResult identificationResult : resultList) {
                                        final double score = identificationResult.getScore();

                                        FTree tree = identificationResult.getStandardTree();
                                        if (tree == null)
                                            continue;
                                        FTree beautifulTree = identificationResult.getBeautifulTree();
                                        // The bound is attached only if the tree lacks one; an
                                        // existing bound must match in score (within 1e-15) and in
                                        // count, otherwise the RuntimeException is caught by the
                                        // outer handler and the rest of this compound is skipped,
                                        // although files already written for it stay on disk.
                                        UnconsideredCandidatesUpperBound unregardedCandidatesUpperBound = new UnconsideredCandidatesUpperBound(numberOfUnconsideredCandidates, lowestConsideredCandidatesScore);
                                        if (tree.getAnnotationOrNull(UnconsideredCandidatesUpperBound.class)==null){
                                            tree.addAnnotation(UnconsideredCandidatesUpperBound.class, unregardedCandidatesUpperBound);
                                            if (beautifulTree != null)
                                                beautifulTree.addAnnotation(UnconsideredCandidatesUpperBound.class, unregardedCandidatesUpperBound);
                                        } else {
                                            UnconsideredCandidatesUpperBound unregardedCandidatesUpperBound2 = tree.getAnnotationOrThrow(UnconsideredCandidatesUpperBound.class);
                                            double ls1 = unregardedCandidatesUpperBound.getLowestConsideredCandidateScore();
                                            double ls2 = unregardedCandidatesUpperBound2.getLowestConsideredCandidateScore();
                                            if (Math.abs(ls1-ls2) > 1E-15) {
                                                throw new RuntimeException(String.format("UnregardedCandidatesUpperBound lowest scores differ: %f vs %f%n", ls1, ls2));
                                            }
                                            int n1 = unregardedCandidatesUpperBound.getNumberOfUnconsideredCandidates();
                                            int n2 = unregardedCandidatesUpperBound2.getNumberOfUnconsideredCandidates();
                                            if (!(n1==n2)){
                                                throw new RuntimeException(String.format("UnregardedCandidatesUpperBound candidate size differs: %d vs %d%n", n1, n2));
                                            }
                                            if (beautifulTree != null && beautifulTree.getAnnotationOrNull(UnconsideredCandidatesUpperBound.class)==null){
                                                beautifulTree.addAnnotation(UnconsideredCandidatesUpperBound.class, unregardedCandidatesUpperBound2);
                                            }
                                        }


                                        // The ion type comes from the raw tree's annotation and is
                                        // cleaned before use in file names, e.g. "[M+H]+" becomes
                                        // "M+H+".
                                        String ionString = identificationResult.getRawTree().getAnnotationOrNull(PrecursorIonType.class).toString();
                                        String cleanIonString = cleanString(ionString);

                                        // File names follow name_rank_ion.json. Because
                                        // cleanString strips underscores from both name and ion
                                        // string, the two added underscores are the only ones in
                                        // the file name.
                                        File treeTarget = targetDir.resolve(name + "_" + rank + "_" + cleanIonString + ".json").toFile();
                                        File beautifulTreeTarget = beautifulTargetDir.resolve(name + "_" + rank + "_" + cleanIonString + ".json").toFile();
                                        try {
                                            new FTJsonWriter().writeTreeToFile(treeTarget, tree);
                                            // Without a beautified tree only the standard tree is
                                            // saved, and the summary row records NaN as the
                                            // beautified tree size.
                                            if (beautifulTree == null) {
                                                System.out.println("beautiful tree is null, skipping " + experimentMutable.getName() + " with " + tree.getRoot().getFormula().formatByHill());
                                                bw.write(experimentMutable.getName() + "\t" + identificationResult.getMolecularFormula() + "\t" + ionString + "\t" + tree.numberOfVertices() + "\t" + Double.NaN + "\t" + score + "\t" + experimentMutable.getIonMass() + "\n");
                                            } else {
                                                new FTJsonWriter().writeTreeToFile(beautifulTreeTarget, beautifulTree);
                                                bw.write(experimentMutable.getName() + "\t" + identificationResult.getMolecularFormula() + "\t" + ionString + "\t" + tree.numberOfVertices() + "\t" + beautifulTree.numberOfVertices() + "\t" + score + "\t" + experimentMutable.getIonMass() + "\n");
                                            }
                                        } catch (IOException e) {
                                            reporter.warn(tool, "error saving tree for " + name + " with ionization " + ionString);
                                            // This continue skips rank++, so rank numbers stay
                                            // consecutive over the trees actually written; a
                                            // failed write or a null tree does not use up a rank.
                                            continue;
                                        }
                                        rank++;
                                    }
                                    try {
                                        // Flushing after each compound keeps the summary file up
                                        // to date on disk while other workers are still running.
                                        bw.flush();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }

                            } catch (
                                    RuntimeException e
                                    ) {
                                // Any runtime failure for one compound is logged and the worker
                                // moves on to the next experiment from the queue.
                                e.printStackTrace();
                                reporter.warn(tool, "error while computing tree for " + name);
                                continue;
                            }
                        }
                    }
                }));
            }

            // Waits for every worker to finish; exceptions that escaped a worker surface here as
            // ExecutionException and are only logged, so the summary file is still flushed and
            // closed.
            for (Future future : futures) {
                try {
                    future.get();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    reporter.warn(this, "problem with parallelization: InterruptedException");
                } catch (ExecutionException e) {
                    reporter.warn(this, "problem with parallelization: ExecutionException");
                    e.printStackTrace();
                }
            }

            // All futures have completed at this point, so shutdown just releases the pool
            // threads; closing the writer here before try-with-resources closes it again has no
            // further effect.
            executorService.shutdown();
            bw.flush();
            bw.close();
            System.out.println("overall runtime: " + (System.currentTimeMillis() - startTime) / 1000d);
            }

        } catch (IOException e) {
            e.printStackTrace();
            reporter.error(this, file, e);
        }
    }

    /**
     * Lowers each listed element's bound in place, but only when the table value is smaller.
     * Example: with --chnops, a predicted Cl bound of 5 becomes 0, while a predicted S bound of 3
     * stays 3 because 1000 is larger.
     */
    private void setUpperBounds(FormulaConstraints constraints, Element[] elements, int[] upperBounds) {
        for (int i = 0; i < elements.length; i++) {
            Element element = elements[i];
            int b = upperBounds[i];
            if (b < constraints.getUpperbound(element)) {
                constraints.setUpperbound(element, b);
            }
        }
    }

    /**
     * Compares with equals on each array element, so a null element in the array throws a
     * NullPointerException; an empty array gives false.
     */
    private <T> boolean arrayContains(T[] array, T object) {
        for (T obj : array) {
            if (obj.equals(object))
                return true;
        }
        return false;
    }

    /**
     * Reports the error itself and returns false both for a missing path and for a path that
     * already exists, so the caller only needs to return.
     */
    private boolean goodDirPath(Path path, Reporter reporter) {
        if (path == null) {
            reporter.error(this, new FileNotFoundException("no output dir given"));
            return false;
        }
        if (Files.exists(path)) {
            reporter.error(this, new RuntimeException("output dir already exists"));
            return false;
        }
        return true;
    }

    /**
     * Characters removed from experiment names and ion strings, which keeps file names free of
     * separators, spaces and brackets.
     */
    private static TCharSet forbidden = new TCharHashSet(new char[]{' ', ':', '\\', '/', '[', ']', '_'});

    /**
     * Drops every forbidden character and keeps the remaining characters in order. Example:
     * "sample 1:a_b" becomes "sample1ab".
     */
    private String cleanString(String s) {
        StringBuilder builder = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            if (!forbidden.contains(c))
                builder.append(c);
        }
        return builder.toString();
    }

    @Override
    public String getName() {
        // Name under which this tool is registered in the tool set.
        return "zodiac-compute-trees";
    }

    @Override
    public String getDescription() {
        return "compute trees";
    }
}
