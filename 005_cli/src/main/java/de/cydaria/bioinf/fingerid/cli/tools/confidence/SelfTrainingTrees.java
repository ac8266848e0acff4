/*
 * Reads MS2 experiments from a spectra file and ranks candidate molecular formulas for each one
 * with Sirius. The candidates come either from a chemical database lookup or from decomposing the
 * precursor mass under element bounds. For every ranked result it writes the standard tree and the
 * beautified tree as JSON into two fresh directories, and appends one tab-separated row to a CSV
 * file in the working directory. Worker threads each build their own Sirius instance and poll
 * experiments from one shared queue. They share the database executor and the CSV writer, and
 * writing to the CSV is serialized by locking on the writer. Positional arguments are, in order:
 * the input file, the tree directory, the beautified tree directory and an optional file of names
 * already computed.
 */
package de.cydaria.bioinf.fingerid.cli.tools.confidence;

import de.cydaria.bioinf.ChemistryBase.chem.ChemicalAlphabet;
import de.cydaria.bioinf.ChemistryBase.chem.Element;
import de.cydaria.bioinf.ChemistryBase.chem.FormulaConstraints;
import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.chem.PeriodicTable;
import de.cydaria.bioinf.ChemistryBase.chem.PrecursorIonType;
import de.cydaria.bioinf.ChemistryBase.ms.Deviation;
import de.cydaria.bioinf.ChemistryBase.ms.Ms2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.MutableMs2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FTree;
import de.cydaria.bioinf.ChemistryBase.ms.ft.UnconsideredCandidatesUpperBound;
import de.cydaria.bioinf.ChemistryBase.ms.utils.SimpleMutableSpectrum;
import de.cydaria.bioinf.ChemistryBase.ms.utils.Spectrums;
import de.cydaria.bioinf.FragmentationTreeConstruction.computation.FragmentationPatternAnalysis;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * compute trees for self training.
 */
public class SelfTrainingTrees implements CliTool {

    final static int minNumberOfExplainedPeaks = 3;
    /**
     * Ion types handed to ionization guessing; the whole array is also the fallback when guessing
     * yields nothing and no prior ionization is known.
     */
    final static String[] ionTypStrings = new String[]{"[M+H]+", "[M+K]+", "[M+Na]+"};
    /**
     * Passed to Sirius identify as the number of ranked results to compute per experiment.
     */
    final static int maxRank = 100;
    /**
     * Default upper limit on the precursor ion mass; the --maxmass option overrides it for a run.
     */
    final static double maxMass = 1000d;
    final static boolean filterByScore = false;


    /**
     * Parses the arguments, validates and creates the output directories, sets up the optional
     * database pool, then runs the workers and waits for all of them before closing the CSV.
     * Options that take a value read the next argument through ++i, so a trailing option without a
     * value throws ArrayIndexOutOfBoundsException, and a non-numeric value for --nochimerics or
     * --maxmass throws NumberFormatException.
     */
    @Override
    public void run(ToolSet tools, Configuration config, Reporter reporter) {
        final String[] args = config.getArgs();

        // parse args
        File file = null;
        Path targetDirTmp = null;
        Path beautifulTargetDirTmp = null;
        Path alreadyComputedFile = null;
        String profile = "default";
        boolean hasIsotopes = false;

        boolean useDBTemp=false;
        boolean useBio=false;

        boolean chnopsOnly = false;
        boolean noSilicon = false;
        double excludeChimerics = -1;

        double maxMass = SelfTrainingTrees.maxMass;

        // Counts positional arguments in the order they appear; a fifth or later positional
        // argument matches no case and is ignored.
        int pos = 0;
        for(int i=0; i<args.length; ++i) {
            final String arg = args[i];
            if(!arg.startsWith("--")) {
                switch (pos++) {
                    case 0:
                        file = Paths.get(arg).toFile();
                        break;
                    case 1:
                        targetDirTmp = Paths.get(arg);
                        break;
                    case 2:
                        beautifulTargetDirTmp = Paths.get(arg);
                        break;
                    case 3:
                        alreadyComputedFile = Paths.get(arg);
                        break;
                }
            }else {
                // Options are compared after lower-casing, so "--UseDB" and "--usedb" behave the
                // same.
                if (arg.toLowerCase().equals("--usedb") || arg.toLowerCase().equals("--db")) {
                    useDBTemp = true;
                }else if(arg.toLowerCase().equals("--usebiodb") || arg.toLowerCase().equals("--biodb") || arg.toLowerCase().equals("--bio")){
                    useDBTemp = true;
                    useBio = true;
                }else if(arg.toLowerCase().equals("--chnops")){
                    chnopsOnly = true;
                    System.out.println("CHNOPS only");
                }else if(arg.toLowerCase().equals("--hasisotopes")){
                    hasIsotopes = true;
                    System.out.println("use isotopes");
                }
                else if(arg.toLowerCase().equals("--profile")){
                    profile = args[++i];
                }
                else if(arg.toLowerCase().equals("--nosi")){
                    noSilicon = true;
                }
                else if(arg.toLowerCase().equals("--nochimerics")){
                    // The value is the full width of an m/z window around the precursor; each side
                    // gets half of it. The check runs only for values above zero, so the default
                    // of -1 leaves it off.
                    excludeChimerics = Double.parseDouble(args[++i]);
                    System.out.println("exclude chimerics in window: " + excludeChimerics);

                }else if(arg.toLowerCase().equals("--maxmass")){
                    maxMass = Double.parseDouble(args[++i]);
                    System.out.println("max mass: " + maxMass);
                }
            }
        }

        // Final copies of the parsed settings, so the anonymous worker Runnable below can capture
        // them.
        final boolean useDB = useDBTemp;
        final boolean chnopsOnlyFinal = chnopsOnly;
        Path targetDir = targetDirTmp;
        Path beautifulTargetDir = beautifulTargetDirTmp;
        final String finalProfile = profile;
        final boolean hasIsotopesFinal = hasIsotopes;
        final boolean noSiliconFinal = noSilicon;
        final double excludeChimericsFinal = excludeChimerics;
        final double maxMassFinal = maxMass;

        final Element[] elements;
        final int[] upperBounds;

        // elements and upperBounds are parallel arrays, index for index. Integer.MAX_VALUE means
        // no cap, so setUpperBounds never lowers that element. In CHNOPS mode P and S are capped
        // at 10; otherwise at 3, and the halogens at 2.
        if (chnopsOnly) {
            elements = PeriodicTable.getInstance().getAllByName(new String[]{"C", "H", "N", "O", "P", "S"});
            upperBounds = new int[]{Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 10, 10};
        } else {
            elements = PeriodicTable.getInstance().getAllByName(new String[]{"C", "H", "N", "O", "P", "S", "Cl", "F", "I", "Br"});
            upperBounds = new int[]{Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, 3, 3, 2, 2, 2, 2};
        }
        // Used only when Sirius cannot predict element constraints from MS1, as the fallback
        // alphabet for decomposition.
        final ChemicalAlphabet chemicalAlphabet = new ChemicalAlphabet(elements);
        if(useDB){
            if (useBio)
                System.out.println("use bioDB");
            else
                System.out.println("use pubchem DB");
        }else {
            System.out.println("don't use db. use all possible formulas");
        }


        // Validation runs in order: input file, tree directory, beautified tree directory. The
        // first failure is reported and ends the run.
        if(file == null) { reporter.error(this,new FileNotFoundException("no input file (spectra) given")); return; }

        // Both output directories must not exist yet, because they are created fresh below; a
        // rerun therefore needs new directory names.
        if( !goodDirPath(targetDir, reporter)) return;
        if( !goodDirPath(beautifulTargetDir, reporter)) return;
        final Set<String> alreadyComputed;

        try{
            // createDirectory does not create missing parents, so a missing parent directory ends
            // the run with a reported IOException.
            Files.createDirectory(targetDir);
            Files.createDirectory(beautifulTargetDir);
            if(alreadyComputedFile != null){
                // Each line is one experiment name. Lines are compared with names after
                // cleanString, so they must be given in that cleaned form to cause skipping.
                alreadyComputed = new HashSet<>(Files.readAllLines(alreadyComputedFile, config.getCharset()));
                if(!alreadyComputed.isEmpty()) System.out.println(alreadyComputed.size() + " instances already computed. e.g. " + alreadyComputed.iterator().next());
            }else {
                alreadyComputed = new HashSet<>();
            }
        }catch (IOException e){
            reporter.error(this,e);
            return;
        }

        // Roughly one worker per 2.2 processors, halved on machines with more than 20. For
        // example, 8 processors give 3 workers (8/2.2 = 3.6), and 24 processors give 10 and then
        // 5. With 1 or 2 processors the result is 0, which the max below raises to 1.
        int workerCount = (int) (1*Runtime.getRuntime().availableProcessors()/2.2);
        if (Runtime.getRuntime().availableProcessors() > 20) {
            workerCount /= 2;
        }
        // at least one worker, also on machines with few processors
        workerCount = Math.max(1, workerCount);

        // Ion type strings are parsed once here and shared read-only by all workers.
        PrecursorIonType[] ionTypesTmp = new PrecursorIonType[ionTypStrings.length];
        for(int i=0; i<ionTypesTmp.length; ++i) ionTypesTmp[i] = PrecursorIonType.getPrecursorIonType(ionTypStrings[i]);
        final PrecursorIonType[] ionTypes = ionTypesTmp;

        final AbstractChemicalDatabaseSynchronousExecutor dbExecutor;
        if(useDB) {
            try {
                // The bio filter is set on the configured database before it is cloned; the
                // executor receives the original plus its clones.
                final ChemicalDatabase db = config.getChemDB();
                if(useBio) {
                    db.setBioFilter(BioFilter.ONLY_BIO);
                }else {
                    db.setBioFilter(BioFilter.ALL);
                }
                // About one database connection per 2.5 workers, at least one. For example, 5
                // workers give 2 databases, the original and one clone.
                int numberOfDatabases = Math.max(1, (int) (workerCount/2.5));
                AbstractChemicalDatabase[] databases = new AbstractChemicalDatabase[numberOfDatabases];
                databases[0] = db;
                for (int i = 1; i < databases.length; i++) {
                    databases[i] = db.clone();
                }
                dbExecutor = new AbstractChemicalDatabaseSynchronousExecutor(databases);
            }catch (DatabaseException e){
                // A database setup failure only prints the stack trace and returns; nothing is
                // reported through the reporter.
                e.printStackTrace();
                return;
            }
        }else {
            dbExecutor = null;
        }

        // Read once from the configured Sirius. It is set on each worker's own Sirius instance and
        // used as the tolerance for database lookups.
        final Deviation massDeviation = config.getSirius().getMs2Analyzer().getDefaultProfile().getAllowedMassDeviation();

        final CliTool this_tool=this;

        try {
            // The CSV is named after the last component of the tree directory and placed in the
            // current working directory. An existing file aborts the run before any spectra are
            // parsed.
            Path outFile = new File("self-training-output_" + targetDir.getFileName().toString() + ".csv").toPath();
            if(Files.exists(outFile)) { reporter.error(this_tool, new RuntimeException("output file already exists")); return; }
            MsExperimentParser parser = new MsExperimentParser();
            List<Ms2Experiment> allExperiments = parser.getParser(file).parseFromFile(file);
            final BufferedWriter bw = Files.newBufferedWriter(outFile, config.getCharset());
            // Header row. Each later row describes one written tree, and the beautifulTreesize
            // column holds NaN when no beautified tree exists.
            bw.write("name"+"\t"+"formula"+"\t"+"iontype"+"\t"+"treesize"+"\t" + "beautifulTreesize" + "\t" + "score" + "\t" + "mass" + "\n");
            // Shared work queue. poll hands each experiment to at most one worker, so no
            // experiment is computed twice.
            ConcurrentLinkedQueue<Ms2Experiment> queue = new ConcurrentLinkedQueue<>(allExperiments);
            System.out.println("start");
            // One Runnable is submitted per thread, and each runs until the queue is empty. The
            // futures are kept so the main thread can wait for all of them.
            ExecutorService executorService = Executors.newFixedThreadPool(workerCount);
            List<Future> futures = new ArrayList<>();
            for(int i=0; i < workerCount; ++i){
                int final_i=i;
                futures.add(executorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        // worker code:
                        final Sirius sirius;
                        // Each worker builds its own Sirius instance from the profile. A load
                        // failure becomes a RuntimeException that ends this worker only, and it
                        // later shows up as an ExecutionException in future.get.
                        try {
                            sirius = new Sirius(finalProfile);
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                        sirius.getMs2Analyzer().getDefaultProfile().setAllowedMassDeviation(massDeviation);

                        if(hasIsotopesFinal){
                            sirius.getMs2Analyzer().setIsotopeHandling(FragmentationPatternAnalysis.IsotopeInMs2Handling.ALWAYS);
                        }

                        // Another worker can take the last element between isEmpty and poll, so
                        // poll may return null; that case loops again and exits once the queue is
                        // empty.
                        while (!queue.isEmpty()){
                            Ms2Experiment experiment = queue.poll();
                            if(experiment == null) continue;
                            // The cleaned name is used for skipping, for messages and for output
                            // file names. The CSV rows use the uncleaned experiment name.
                            String name = cleanString(experiment.getName());
                            if(alreadyComputed.contains(name)){
                                System.out.println("already computed, skipping " + name);
                                continue;
                            }
                            if(experiment.getIonMass()>maxMassFinal) {
                                System.out.println("skipping, too high mass: " + name);
                                continue;
                            }
                            // Chimeric check on the first MS1 spectrum. It finds the most intense
                            // peak near the precursor mass, then walks outward in both directions
                            // within half the window. Any peak with at least one third of that
                            // peak's intensity marks the experiment as chimeric. Example: window
                            // 1.0, precursor peak at 300.10 with intensity 900. A peak at 300.55
                            // with intensity 300 lies inside and triggers the skip; a peak at
                            // 300.65 lies outside and is never looked at.
                            if(excludeChimericsFinal>0){
                                if(experiment.getMs1Spectra().isEmpty()){
                                    System.out.println("skipping, no MS1 spectrum: " + name);
                                    continue;
                                }
                                SimpleMutableSpectrum ms1=new SimpleMutableSpectrum(experiment.getMs1Spectra().get(0));
                                // Sorting by mass is needed because both scans step through
                                // neighbouring indices and stop at the first peak beyond the
                                // half-window.
                                Spectrums.sortSpectrumByMass(ms1);
                                int idx = Spectrums.mostIntensivePeakWithin(ms1, experiment.getIonMass(), new Deviation(50,0.1));
                                if(idx < 0){
                                    System.out.println("skipping, no MS1 peak at precursor mass: " + name);
                                    continue;
                                }
                                double intensity = ms1.getIntensityAt(idx);
                                double mass = ms1.getMzAt(idx);
                                boolean hasChimeric=false;
                                // The loop condition ends the scan at the first peak past mass
                                // plus half the window; this works only because the spectrum is
                                // sorted.
                                for(int j=idx+1; j < ms1.size() && ms1.getMzAt(j) <= mass+(excludeChimericsFinal/2); ++j){
                                    if(ms1.getIntensityAt(j) >= intensity/3){
                                        hasChimeric=true;
                                        break;
                                    }
                                }
                                for(int j=idx-1; j >= 0 && ms1.getMzAt(j) >= mass-(excludeChimericsFinal/2); --j){
                                    if(ms1.getIntensityAt(j) >= intensity/3){
                                        hasChimeric=true;
                                        break;
                                    }
                                }
                                if(hasChimeric){
                                    System.out.println("skipping, chimeric: " + name);
                                    continue;
                                }
                            }

                            // The mutable experiment gets the unknown ion type so that guessing
                            // and identification consider all ion types. The untouched experiment
                            // keeps the prior ion type for comparison.
                            MutableMs2Experiment experimentMutable = new MutableMs2Experiment(experiment);
                            // set precursor ion type to unknown (keeping the charge) to allow all ion types. guess them afterwards
                            experimentMutable.setPrecursorIonType(PrecursorIonType.unknown(experiment.getPrecursorIonType().getCharge()));
                            PrecursorIonType[] specificIontypes = sirius.guessIonization(experimentMutable, ionTypes);
                            PrecursorIonType priorIonType = experiment.getPrecursorIonType();
                            // The prior ion type is reduced to its ionization by dropping adduct
                            // and in-source parts. If it is known and among the guesses, it alone
                            // is used. If it is known but not guessed, a warning is logged and it
                            // is appended to the guesses, so the guesses G become G plus the prior
                            // ionization.
                            PrecursorIonType priorIonization = priorIonType.withoutAdduct().withoutInsource();
                            if (!priorIonization.isIonizationUnknown()){
                                if(!arrayContains(specificIontypes, priorIonization)){
                                    reporter.warn(this_tool, "guessed ionization contradicts prior one for " + name);
                                    specificIontypes = Arrays.copyOf(specificIontypes, specificIontypes.length+1);
                                    specificIontypes[specificIontypes.length-1] = priorIonization;
                                }else {
                                    specificIontypes = new PrecursorIonType[]{priorIonization};
                                }
                            }

                            // fallback
                            if(specificIontypes.length == 0){
                                specificIontypes = ionTypes;
                            }

                            System.out.println("guessed iontypes: " + Arrays.toString(specificIontypes) + " for " + name );

                            try{

                                // The map is keyed by formula, so a formula found under several
                                // ion types counts once. Its size becomes the number of candidates
                                // used for the unconsidered-candidates bound.
                                HashMap<MolecularFormula, FormulaCandidate> neutralMolecularFormulas = new HashMap<>();
                                List<List<FormulaCandidate>> candidates = null;
                                final int numberOfCandidateMF;
                                final List<IdentificationResult> resultList;

                                if(useDB) {
                                    try {
                                        // One lookup covers all chosen ion types; it returns one
                                        // candidate list per lookup group, and these are flattened
                                        // below.
                                        candidates = dbExecutor.lookupMolecularFormulas(experimentMutable.getIonMass(),
                                                massDeviation, specificIontypes);
                                    } catch (DatabaseException e) {
                                        reporter.warn(this_tool, "error searching MF in db for " + name);
                                        // Skips to the next experiment; the worker keeps running.
                                        continue;
                                    }
                                    // Only the outer list is checked, so inner lists that are all
                                    // empty pass this test and leave an empty candidate set for
                                    // identify.
                                    if (candidates.size()==0) {
                                        reporter.warn(this_tool, "no MF found for " + name);
                                        continue;
                                    }

                                    for (List<FormulaCandidate> list : candidates) {
                                        for (FormulaCandidate fc : list) {
                                            neutralMolecularFormulas.put(fc.getFormula(), fc);
                                        }
                                    }
                                    numberOfCandidateMF = neutralMolecularFormulas.size();

                                    // Ranks at most maxRank formulas, restricted to the database
                                    // formulas, with isotope patterns handled in both ways.
                                    resultList = sirius.identify(experimentMutable, maxRank, true, IsotopePatternHandling.both, neutralMolecularFormulas.keySet());
                                }else {
                                    // predict elements for fragmentation tree computation
                                    FormulaConstraints constraints = sirius.predictElementsFromMs1(experimentMutable);
                                    // Without MS1-based constraints, the fallback is the fixed
                                    // alphabet; the bounds below still cap it.
                                    if(constraints == null) {
                                        constraints = new FormulaConstraints(chemicalAlphabet);
                                    }else if(chnopsOnlyFinal){
                                        // remove fluorine and iodine in CHNOPS-only mode
                                        PeriodicTable table = PeriodicTable.getInstance();
                                        constraints.setUpperbound(table.getByName("F"), 0);
                                        constraints.setUpperbound(table.getByName("I"), 0);
                                    }

                                    // Only lowers the silicon bound when the constraints contain
                                    // silicon; otherwise they are left unchanged.
                                    if(noSiliconFinal){
                                        PeriodicTable table = PeriodicTable.getInstance();
                                        Element silicon = table.getByName("Si");
                                        if(constraints.hasElement(silicon)) {
                                            constraints.setUpperbound(silicon, 0);
                                        }
                                    }

                                    // Applied last, so the fixed caps also limit the predicted
                                    // constraints, but never raise them.
                                    setUpperBounds(constraints, elements, upperBounds);

                                    // decompose the precursor mass separately for each ion type
                                    Set<MolecularFormula> mfCandidatesSet = new HashSet<>();
                                    // Each ion type decomposes the ion mass with its own
                                    // ionization. The results are converted to neutral molecules
                                    // and collected in a set, so a formula reached through several
                                    // ion types appears once.
                                    for(PrecursorIonType ionType : specificIontypes ) {
                                        List<MolecularFormula> mfCandidates = sirius.decompose(
                                                experimentMutable.getIonMass(),
                                                ionType.getIonization(),
                                                constraints
                                                );
                                        for (MolecularFormula mfCandidate : mfCandidates) {
                                            mfCandidatesSet.add(ionType.measuredNeutralMoleculeToNeutralMolecule(mfCandidate));
                                        }
                                    }

                                    numberOfCandidateMF = mfCandidatesSet.size();
                                    resultList = sirius.identify(experimentMutable, maxRank, true, IsotopePatternHandling.both, mfCandidatesSet);
                                }

                                if(resultList.size()==0){
                                    reporter.warn(this_tool, "no tree found for " + name);
                                    continue;
                                }

                                // After the loop, lowestConsideredCandidatesScore holds the score
                                // of the last result, and numberOfUnconsideredCandidates equals
                                // the candidate count minus the number of results. For example,
                                // 250 candidates and 100 results give 150. Both values are updated
                                // before the null-tree check, so results without a tree still
                                // count as considered.
                                double lowestConsideredCandidatesScore = Double.POSITIVE_INFINITY;
                                int numberOfUnconsideredCandidates=0;
                                int resultRank=1;
                                for(IdentificationResult identificationResult : resultList) {

                                    double score = identificationResult.getScore();

                                    lowestConsideredCandidatesScore = score;
                                    numberOfUnconsideredCandidates = numberOfCandidateMF-resultRank;
                                    resultRank++;

                                    FTree tree = identificationResult.getStandardTree();
                                    if(tree==null) { System.out.println("error: A tree is null: " + experimentMutable.getName()); continue;}

                                    // Beautification stores its tree in the result; a failure is
                                    // only printed, and the write loop below then finds a null
                                    // beautified tree.
                                    boolean successful_beautification =
                                            sirius.beautifyTree(
                                                    identificationResult,
                                                    experimentMutable
                                            );
                                    if(!successful_beautification){
                                        System.out.println("beautification failed for " + experiment.getName() + " with " + tree.getRoot().getFormula().formatByHill());
                                    }
                                }
                                System.out.println("numberOfUnconsideredCandidates " + numberOfUnconsideredCandidates);
                                System.out.println("lowestConsideredCandidatesScore " + lowestConsideredCandidatesScore);
                                // Holding the writer's lock keeps the rows of one experiment
                                // together and stops lines from different workers from
                                // interleaving. The tree files of that experiment are written
                                // while the lock is held.
                                synchronized (bw){

                                    double bestScore = resultList.get(0).getScore();
                                    int rank=1;
                                    for(IdentificationResult identificationResult : resultList) {
                                        double score = identificationResult.getScore();
                                        FTree tree = identificationResult.getStandardTree();
                                        FTree beautifulTree = identificationResult.getBeautifulTree();
                                        if(tree == null) continue;
                                        // Every tree of the experiment gets the same bound,
                                        // telling how many candidates were left unranked and the
                                        // lowest score that was ranked. It is added before
                                        // writing, so it is saved into the JSON.
                                        UnconsideredCandidatesUpperBound unregardedCandidatesUpperBound = new UnconsideredCandidatesUpperBound(numberOfUnconsideredCandidates, lowestConsideredCandidatesScore);
                                        tree.addAnnotation(UnconsideredCandidatesUpperBound.class, unregardedCandidatesUpperBound);
                                        if(beautifulTree != null) {
                                            beautifulTree.addAnnotation(UnconsideredCandidatesUpperBound.class, unregardedCandidatesUpperBound);
                                        }

                                        // The ion type comes from the raw tree's annotation. The
                                        // file name is cleaned name, rank and cleaned ion type
                                        // joined by underscores; cleanString removes underscores,
                                        // so those separators are unambiguous.
                                        String ionString = identificationResult.getRawTree().getAnnotationOrNull(PrecursorIonType.class).toString();
                                        String cleanIonString = cleanString(ionString);
                                        // Both files share one name, so a standard tree and its
                                        // beautified tree pair up across the two directories.
                                        File treeTarget = targetDir.resolve(name + "_" + rank + "_" + cleanIonString + ".json").toFile();
                                        File beautifulTreeTarget = beautifulTargetDir.resolve(name + "_" + rank + "_" + cleanIonString + ".json").toFile();
                                        try {
                                            new FTJsonWriter().writeTreeToFile(treeTarget, tree);
                                            if(beautifulTree == null) {
                                                System.out.println("beautiful tree is null, skipping " + experimentMutable.getName() + " with " + tree.getRoot().getFormula().formatByHill());
                                                // The row is still written without a beautified
                                                // tree, with NaN as its size.
                                                bw.write(experimentMutable.getName() + "\t" + identificationResult.getMolecularFormula() + "\t" + ionString + "\t" + tree.numberOfVertices() + "\t" + Double.NaN + "\t" + score + "\t" + experimentMutable.getIonMass() + "\n");
                                            }else {
                                                new FTJsonWriter().writeTreeToFile(beautifulTreeTarget, beautifulTree);
                                                bw.write(experimentMutable.getName() + "\t" + identificationResult.getMolecularFormula() + "\t" + ionString + "\t" + tree.numberOfVertices() + "\t" + beautifulTree.numberOfVertices() + "\t" + score + "\t" + experimentMutable.getIonMass() + "\n");
                                            }
                                        } catch (IOException e) {
                                            reporter.warn(this_tool, "error saving tree for " + name + " with ionization " + ionString);
                                            continue; // rank is not increased if the tree could not be written
                                        }

                                        rank++;
                                    }
                                    try {
                                        // Flushed once per experiment, so completed experiments
                                        // are on disk even if the run stops later.
                                        bw.flush();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }catch (RuntimeException e){
                                e.printStackTrace();
                                reporter.warn(this_tool, "error while computing tree for " + name);
                            }
                        }
                    }
                }));
            }

            // Blocks until every worker has drained the queue. A worker failure is only reported
            // as a warning.
            for (Future future : futures) {
                try {
                    future.get();
                }catch (InterruptedException e){
                    e.printStackTrace();
                    reporter.warn(this, "problem with parallelization: InterruptedException");
                }catch (ExecutionException e){
                    reporter.warn(this, "problem with parallelization: ExecutionException");
                    e.printStackTrace();
                }
            }

            // The writer is closed only after all futures have finished, because the workers write
            // to it until then.
            bw.flush();
            bw.close();

            executorService.shutdown();

        }catch(IOException e){
            e.printStackTrace();
            reporter.error(this,file,e);
        }
    }

    /**
     * Tightens bounds only. Index i of upperBounds applies to elements[i], and a bound changes
     * only when the new value is lower. For example, a predicted bound of 5 for P with a cap of 3
     * becomes 3, while a cap of Integer.MAX_VALUE never changes anything.
     */
    private void setUpperBounds(FormulaConstraints constraints, Element[] elements, int[] upperBounds) {
        for (int i = 0; i < elements.length; ++i) {
            final Element element = elements[i];
            final int b = upperBounds[i];
            if (b < constraints.getUpperbound(element)) {
                constraints.setUpperbound(element, b);
            }
        }
    }

    /**
     * Calls equals on each array element, so a null element throws NullPointerException; an empty
     * array returns false.
     */
    private <T> boolean arrayContains(T[] array, T object){
        for (T obj:array) {
            if(obj.equals(object))return true;
        }
        return false;
    }



    /**
     * Accepts a path only if it was given and does not exist yet; otherwise it reports an error
     * and returns false so the caller stops.
     */
    private boolean goodDirPath(Path path, Reporter reporter){
        if(path == null) {
            reporter.error(this,new FileNotFoundException("no output dir given"));
            return false;
        }
        if(Files.exists(path)) {
            reporter.error(this,new RuntimeException("output dir already exists"));
            return false;
        }
        return true;
    }


    /**
     * Characters removed from names and ion strings before they are used in file names and
     * compared with the already-computed list.
     */
    private static TCharSet forbidden = new TCharHashSet(new char[]{ ' ',':','\\','/','[',']','_' });

    /**
     * Drops every forbidden character and keeps the rest in order; for example, "[M+H]+" becomes
     * "M+H+" and "a b_c" becomes "abc". Different inputs can therefore map to the same cleaned
     * string.
     */
    private String cleanString(String s){
        StringBuilder builder = new StringBuilder(s.length());
        final char[] chars= s.toCharArray();
        for (char c : chars){
            if(!forbidden.contains(c)){
                builder.append(c);
            }
        }
        return builder.toString();
    }

    @Override
    public String getName() {
        return "self-compute-trees";
    }

    @Override
    public String getDescription() {
        return "test data for self-training and maybe more";
    }
}
