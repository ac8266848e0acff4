package de.cydaria.bioinf.fingerid.cli;

import com.google.common.base.Function;
import com.google.common.base.Joiner;

import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.chem.PrecursorIonType;
import de.cydaria.bioinf.ChemistryBase.fp.BooleanFingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.CdkFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.Fingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.MaskedFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.ProbabilityFingerprint;
import de.cydaria.bioinf.ChemistryBase.ms.Deviation;
import de.cydaria.bioinf.ChemistryBase.ms.Ms2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FTree;
import de.cydaria.bioinf.ChemistryBase.ms.ft.IonTreeUtils;
import de.cydaria.bioinf.ChemistryBase.ms.utils.SimpleSpectrum;
import de.cydaria.bioinf.ChemistryBase.utils.FileUtils;
import de.cydaria.bioinf.FragmentationTreeConstruction.computation.FragmentationPatternAnalysis;
import de.cydaria.bioinf.babelms.GenericParser;
import de.cydaria.bioinf.babelms.json.FTJsonReader;
import de.cydaria.bioinf.babelms.ms.JenaMsParser;
import de.cydaria.bioinf.chemdb.AbstractChemicalDatabase;
import de.cydaria.bioinf.chemdb.ChemicalDatabase;
import de.cydaria.bioinf.chemdb.DatabaseException;
import de.cydaria.bioinf.fingerid.Fingerprinter;
import de.cydaria.bioinf.fingerid.Kernel;
import de.cydaria.bioinf.fingerid.KernelToNumpyConverter;
import de.cydaria.bioinf.fingerid.Kernels;
import de.cydaria.bioinf.fingerid.Mask;
import de.cydaria.bioinf.fingerid.ParameterC;
import de.cydaria.bioinf.fingerid.Prediction;
import de.cydaria.bioinf.fingerid.SpectralPreprocessor;
import de.cydaria.bioinf.fingerid.Train;
import de.cydaria.bioinf.fingerid.blast.CSIFingerIdScoring;
import de.cydaria.bioinf.fingerid.blast.CovarianceScoring;
import de.cydaria.bioinf.fingerid.blast.FingerblastScoring;
import de.cydaria.bioinf.fingerid.blast.FingerblastScoringMethod;
import de.cydaria.bioinf.fingerid.blast.ScoringMethodFactory;
import de.cydaria.bioinf.fingerid.fingerprints.FixedMACCSFingerprinter;
import de.cydaria.bioinf.fingerid.fingerprints.OpenBabelFingerprinter;
import de.cydaria.bioinf.fingerworker.CustomFingerprintDatabaseWrapper;
import de.cydaria.bioinf.sirius.Sirius;

import gnu.trove.list.array.TDoubleArrayList;
import gnu.trove.list.array.TIntArrayList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.fingerprint.IFingerprinter;
import org.openscience.cdk.fingerprint.KlekotaRothFingerprinter;
import org.openscience.cdk.fingerprint.PubchemFingerprinter;
import org.openscience.cdk.fingerprint.SubstructureFingerprinter;
import org.openscience.cdk.interfaces.IAtomContainer;

public class Configuration {

    /**
     * Parsed configuration; all setting getters read from it on each call, so changing it changes
     * later results.
     */
    protected JSONObject json;
    /**
     * Base directory that every relative data path in this class hangs off, except covariance.tree
     * and fingerid.data.
     */
    protected File rootDirectory;

    /**
     * Raw command line arguments that hasArg and getArg search.
     */
    protected String[] args;

    public String[] getArgs() {
        return args;
    }

    /**
     * Matches an argument that equals value ignoring case, or starts with value case-sensitively,
     * so "--db" matches both "--db=x" and "--dbfoo".
     */
    public boolean hasArg(String value) {
        for (String arg : args) {
            if (arg.equalsIgnoreCase(value) || arg.startsWith(value)) return true;
        }
        return false;
    }

    /**
     * Takes the first argument that starts with value. The form value=x yields "x" trimmed;
     * otherwise the next argument is returned trimmed, or null if none follows. For example
     * ["--db","pubchem"] and ["--db=pubchem"] both give "pubchem", and ["--dbx","y"] gives "y"
     * because of the prefix match.
     */
    public String getArg(String value) {
        for (int i = 0; i < args.length; ++i) {
            if (args[i].startsWith(value)) {
                String kw = value + "=";
                if (args[i].startsWith(kw)) {
                    return args[i].substring(kw.length()).trim();
                } else return i + 1 < args.length ? args[i + 1].trim() : null;
            }
        }
        return null;
    }

    public Configuration(File rootDirectory) throws IOException, JSONException {
        this.rootDirectory = rootDirectory;
        // Reads root/config.json in the platform default charset and joins its lines with '\n'
        // before parsing, so a missing file fails with IOException and invalid JSON fails with
        // JSONException.
        final String lines = Joiner.on('\n').join(Files.readAllLines(new File(rootDirectory, "config.json").toPath(), Charset.defaultCharset()));
        this.json = new JSONObject(lines);
    }

    /**
     * Uses an already parsed JSON object and skips reading config.json.
     */
    Configuration(JSONObject obj, File rootDirectory) throws IOException, JSONException {
        this.rootDirectory = rootDirectory;
        this.json = obj;
    }

    public File getRootDirectory() {
        return rootDirectory;
    }


    /////////////
    // Compound
    ////////////

    /**
     * Return a list of all known compounds without their fingerprints.
     * Compound names are retrieved from the names of all available spectrum files (.ms).
     *
     * @throws IOException will be thrown if the .ms files can not be accessed or read
     */
    public List<Compound> getCompounds() throws IOException {
        return getCompounds(false);
    }

    /**
     * Returns a list of all known compounds. Compound names are retrieved from the names of all available spectrum files (.ms)
     *
     * @param withFingerprint  Will also add fingerprints to the Compounds if set to true
     * @throws IOException will be thrown if the .ms files (or .fpt files, in case withFingerprint=true) can not be accessed or read
     */
    @SuppressWarnings("Guava")
    public List<Compound> getCompounds(boolean withFingerprint) throws IOException {

        // One worker per available processor; each tree file is loaded in its own task.
        ExecutorService service = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        try {

            // The trees directory must exist, because listFiles returns null otherwise and
            // trees.length is read directly.
            final File[] trees = getTreeDir().listFiles(CliUtils.filterByExtensionIgnoreCache(".json"));
            final List<Compound> compounds = new ArrayList<>(trees.length);

            final File specDir = getSpectraDir();

            // Futures are kept in submission order, but the final order comes from the sort below.
            List<Future<Compound>> futures = new ArrayList<>(trees.length);
            for (int k=0; k < trees.length; ++k) {
                final int K = k;
                //for file in trees
                futures.add(service.submit(new Callable<Compound>() {
                    @Override
                    public Compound call() throws Exception {

                        // The spectrum file is found in spectra/ by the tree file's base name; a
                        // tree without a matching .ms file yields null and is skipped.
                        final File specFile = new File(specDir, CliUtils.removeExtName(trees[K])+".ms");
                        //specFile is expected to have the same name
                        if (specFile.exists()) {
                            final InChI inchi = CliUtils.extractInChIFromMsFile(specFile);
                            // A spectrum without an InChI aborts the whole listing: the exception
                            // reaches fc.get as an ExecutionException and is rethrown.
                            if (inchi == null) throw new RuntimeException("No InChI given in spectral file: " + specFile.getName());

                            final String name = CliUtils.removeExtName(specFile);
                            final Compound c = new Compound(name, inchi, trees[K], specFile, newFingerprintFile(name));

                            if (withFingerprint) {
                                // Fingerprints are loaded only when the .fpt file exists, so
                                // compounds without one keep a null fingerprint.
                                if (c.fingerprintFile.exists()) {
                                    getFingerprint(c);
                                }
                            }

                            // Parses and preprocesses the spectrum and tree now, so every returned
                            // Compound already carries its tree, spectrum and precursor mass.
                            getCompoundTree(c);
                            return c;
                        }
                        return null;
                    }
                }));
            }
        for (Future<Compound> fc : futures) {
            try {
                Compound c = fc.get();
                if (c!=null)
                    compounds.add(c);
            } catch (InterruptedException | ExecutionException e) {
                // Any failed task ends the call; compounds that were already collected are
                // dropped.
                throw new RuntimeException(e);
            }
            }
            // Sorting by Compound's natural order gives a stable order that
            // getCovarianceScoringMethod relies on when it matches compounds to prediction rows.
            Collections.sort(compounds);
            return compounds;

        } finally {
            // The pool is shut down even when a task fails; tasks already running are not
            // interrupted.
            service.shutdown();
        }
    }

    public boolean isEnableIsotopesInMs2()  {
        try {
            // Missing or non-boolean sirius/ms2-isotopes gives false; a JSONException is printed
            // and treated as false instead of being thrown.
            return getBoolean(json, "sirius","ms2-isotopes");
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    public File getGnpsDir() {
        return file("gnps-mgf");
    }

    public File getMsDir() {
        return file("ms");
    }

    public File getTreeDir() {
        return file("trees");
    }


    public File getSpectraDir() {
        return file("spectra");
    }

    /**
     * Adds the extension through CliUtils.ensureExtName, so callers may pass a name with or
     * without it.
     */
    public File newTreeFile(String name) {
        return file("trees", CliUtils.ensureExtName(name, ".json"));
    }

    public File newSpecFile(String name) {
        return file("spectra", CliUtils.ensureExtName(name, ".ms"));
    }

    public File newMsFile(String name) {
        return file("ms", CliUtils.ensureExtName(name, ".ms"));
    }

    public File newFingerprintFile(String name) {
        return file("fingerprints", CliUtils.ensureExtName(name, ".fpt"));
    }

    private File file(String name) {
        return new File(rootDirectory, name);
    }

    /**
     * Joins each name as a nested path element, so file("trees","a.json") is root/trees/a.json.
     */
    private File file(String... names) {
        File f = rootDirectory;
        for (String name : names) {
            f = new File(f, name);
        }
        return f;
    }

    public ChemicalDatabase getChemDB() throws DatabaseException {
        try {
            // A missing chemical-database section becomes an empty object, so every value below
            // falls back to null and the method returns null.
            JSONObject db = getDict(json, "chemical-database");
            final String username = getString(db, null, "username");
            final String password = getString(db, null, "password");
            final String jdbc = getString(db, null, "jdbc");
            String host = getString(db, null, "host");
            if (host == null && jdbc != null) {
                Matcher m = Pattern.compile("jdbc:postgresql://(.+)/pubchem").matcher(jdbc);
                if (m.find()) host = m.group(1);
            }
            if (host == null) return null;
            else return new ChemicalDatabase(host, username, password);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same host lookup as getChemDB, but the result also carries the configured fingerprint
     * version for fingerprint queries.
     */
    public ChemicalDatabase getFingerprintDb() throws DatabaseException {
        try {
            JSONObject db = getDict(json, "chemical-database");
            final String username = getString(db, null, "username");
            final String password = getString(db, null, "password");
            final String jdbc = getString(db, null, "jdbc");
            String host = getString(db, null, "host");
            if (host == null && jdbc != null) {
                Matcher m = Pattern.compile("jdbc:postgresql://(.+)/pubchem").matcher(jdbc);
                if (m.find()) host = m.group(1);
            }
            if (host == null) return null;
            else return new CustomFingerprintDatabaseWrapper(getFingerprintVersion(), host, username, password);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public Ms2Experiment getExperiment(Compound c) throws IOException {
        // Parses the compound's .ms file and keeps only its first experiment; an empty file makes
        // get(0) throw.
        return  new GenericParser<Ms2Experiment>(new JenaMsParser()).parseFromFile(c.spectraFile).get(0);
    }

    /**
     * Computes and caches the preprocessed spectrum, neutral tree and precursor mass together, so
     * a compound with a cached spectrum is returned at once without reparsing.
     */
    public SimpleSpectrum getSpectrum(Compound c) throws IOException {
        if (c.spectrum != null) return c.spectrum;
        Ms2Experiment exp =  new GenericParser<Ms2Experiment>(new JenaMsParser()).parseFromFile(c.spectraFile).get(0);
        // Builds a fresh Sirius from the configuration on every uncached call and uses its MS2
        // analyzer for preprocessing.
        SpectralPreprocessor proc = new SpectralPreprocessor(getSirius().getMs2Analyzer());
        FTree tree = new GenericParser<FTree>(new FTJsonReader()).parseFromFile(c.treeFile).get(0);
        // The tree is converted to a neutral tree before preprocessing, and both preprocess and
        // getPrecursorMass use this converted tree.
        tree = new IonTreeUtils().treeToNeutralTree(tree);
        try{

            // Trees are preprocessed before the spectrum, because preprocess(exp, tree) uses the
            // processed tree.
            proc.preprocessTrees(tree);
            c.tree = tree;
            c.spectrum = proc.preprocess(exp,tree);
            c.precursor = proc.getPrecursorMass(tree);
        }catch (RuntimeException e)  {
            // Prints the compound name and its 2D InChI key before rethrowing, so the failing
            // input can be identified in logs.
            System.err.println("Error in " + c.getName() +" (" + c.getInchi().key2D() + ")");
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        return c.spectrum;
    }

    /**
     * Fills the cache through getSpectrum first; reading c.precursor directly could give an unset
     * value.
     */
    public double getPrecursorMass(Compound c) throws IOException {
        getSpectrum(c);
        return c.precursor;
    }

    public FTree getCompoundTree(Compound c) throws IOException {
        getSpectrum(c);
        return c.tree;
    }

    public EnumSet<DBRestrictions> getDBRestrictions() {
        final EnumSet<DBRestrictions> set = EnumSet.noneOf(DBRestrictions.class);
        try {
            // A missing chemical-database/contains section gives an empty object, so each flag
            // reads false and the set is empty.
            JSONObject d = getDict(json, "chemical-database", "contains");
            if (getBoolean(d, "cids")) set.add(DBRestrictions.CIDS);
            if (getBoolean(d, "fingerprints")) set.add(DBRestrictions.FINGERPRINTS);
            if (getBoolean(d, "structures")) set.add(DBRestrictions.STRUCTURES);
            if (getBoolean(d, "synonyms")) set.add(DBRestrictions.SYNONYMS);
            return set;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public double getMaximalAllowedMass() {
        try {
            // Without sirius/max-mass the limit is positive infinity, so no mass is excluded.
            return getDouble(json, Double.POSITIVE_INFINITY,"sirius", "max-mass");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }


    public FingerblastScoring getScoring(Prediction csiFingerid) {
        try {
            // The first string after json is the default value, not a path key: the path is
            // dbsearch/scoring and it defaults to "csi". Any value other than "csi" or
            // "covariance" throws.
            String scoringType = getString(json, "csi","dbsearch","scoring");

            if (scoringType.equals("csi")) {
                return new CSIFingerIdScoring(csiFingerid.getFingerid().getPredictionPerformances());
            } else if (scoringType.equals("covariance")) {
                return getCovarianceScoring(csiFingerid);
            } else {
                throw new RuntimeException("Unknown scoring type '" + scoringType + "'");
            }

        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

    }

    public FingerblastScoringMethod getScoringMethod(Prediction csiFingerid) {
        try {
            // Same lookup and default as getScoring, but it returns a scoring method instead of a
            // scoring instance.
            String scoringType = getString(json, "csi","dbsearch","scoring");

            if (scoringType.equals("csi")) {
                return ScoringMethodFactory.getCSIFingerIdScoringMethod(csiFingerid.getFingerid().getPredictionPerformances());
            } else if (scoringType.equals("covariance")) {
                return getCovarianceScoringMethod(csiFingerid);
            } else {
                throw new RuntimeException("Unknown scoring type '" + scoringType + "'");
            }

        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

    }

    public FingerblastScoring getCovarianceScoring(Prediction csiFingerid) {
        // Builds the full covariance model and asks it for a scoring with a null argument.
        return getCovarianceScoringMethod(csiFingerid).getScoring(null);
    }

    public String getScoringMethodName() {
        try {
            // Returns dbsearch/scoring, or "csi" when it is missing.
            return getString(json, "csi","dbsearch","scoring");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public CovarianceScoring getCovarianceScoringMethod(Prediction csiFingerid) {
        // Only the indices the model's mask allows are used, and column i of the arrays below
        // holds the property at absIndices[i].
        final MaskedFingerprintVersion fpversion = csiFingerid.getFingerid().getMaskedFingerprintVersion();
        final int[] absIndices = fpversion.allowedIndizes();
        try {
            // The instance count is the number of data lines in the Platt file of the first
            // allowed index, header excluded. This needs at least one allowed index.
            final int numOfInstances = parsePlattPredictionFile(absIndices[0]).length;

            // Every listed compound needs a readable .fpt file; its full fingerprint is masked to
            // the allowed indices.
            final List<Compound> compounds = getCompounds();
            final boolean[][] refPropertiesArray = new boolean[compounds.size()][absIndices.length];
            int pos = 0;
            for (Compound compound : compounds) {
                refPropertiesArray[pos++] = fpversion.mask(getFingerprintArray(compound)).toBooleanArray();
            }

            // The number of compounds must equal the number of Platt rows; otherwise rows and
            // compounds could not be paired.
            if (numOfInstances != pos || refPropertiesArray[0].length != absIndices.length)
                throw new RuntimeException("unexpected size");

            // Line i of crossvalidation.csv, counted from the first line, must have the name of
            // sorted compound i in its first tab-separated field. This is what ties prediction
            // rows to reference fingerprints.
            String[] names = Files.readAllLines(getCrossvalidationPredictionFile().toPath()).stream().map(l -> l.split("\t")[0]).toArray(s -> new String[s]);
            for (int i = 0; i < names.length; i++) {
                if (!names[i].equals(compounds.get(i).getName()))
                    throw new RuntimeException("different names for index " + i + " , " + names[i] + " and " + compounds.get(i).getName());
            }

            System.out.println("instances: " + numOfInstances + " | properties: " + absIndices.length);

            // The predictions matrix is instance by property. Each Platt file fills one column:
            // for allowed indices [4, 9], platt/4.csv fills column 0 and platt/9.csv fills column
            // 1.
            double[][] predictions = new double[numOfInstances][absIndices.length];
            for (int i = 0; i < absIndices.length; i++) {
                int index = absIndices[i];
                double[] platts = parsePlattPredictionFile(index);
                for (int j = 0; j < platts.length; j++) {
                    double p = platts[j];
                    predictions[j][i] = p;
                }
            }

            // Pairs each predicted probability fingerprint with the reference fingerprint of the
            // same compound; row j of both arrays is the same compound.
            ProbabilityFingerprint[] predictedFPs = new ProbabilityFingerprint[numOfInstances];
            Fingerprint[] reference = new Fingerprint[numOfInstances];
            for (int i = 0; i < predictions.length; i++) {
                double[] plattFP = predictions[i];
                boolean[] binaryFP = refPropertiesArray[i];
                predictedFPs[i] = new ProbabilityFingerprint(fpversion, plattFP);
                reference[i] = new BooleanFingerprint(fpversion, binaryFP);
            }
            return new CovarianceScoring(csiFingerid.getFingerid().getPredictionPerformances(), predictedFPs, reference, propertiesCovarianceTreeFile());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public double[] parsePlattPredictionFile(int absIndex) throws IOException {
        File plattFile = plattPredictionFile(absIndex);
        // Skips the header line and parses each remaining line as a double; a blank or non-numeric
        // line throws NumberFormatException.
        return Files.readAllLines(plattFile.toPath()).stream().skip(1).mapToDouble(s -> Double.parseDouble(s)).toArray();
    }

    public boolean[] parseBinaryPredictionFile(int absIndex) throws IOException {
        File binaryFile = binaryPredictionFile(absIndex);
        final List<String> lines = Files.readAllLines(binaryFile.toPath());
        // Drops the header line; after that only lines exactly equal to "1" are true, so "0",
        // "1.0" or " 1" are false.
        lines.remove(0);
        boolean[] booleans = new boolean[lines.size()];
        for (int i=0; i < lines.size(); ++i) {
            final String l = lines.get(i);
            booleans[i] = l.equals("1");
        }
        return booleans;
    }

    public Sirius getSirius() {
        try {
            // The profile is read from sirius/profile and defaults to "qtof", since the first
            // string is the default value.
            final Sirius sirius = new Sirius(getString(json, "qtof", "sirius","profile"));
            final int ppm = getInt(json, 0, "sirius", "max-ppm");
            // A max-ppm of 0, which is also the default, keeps the profile's own allowed mass
            // deviation.
            if (ppm > 0) {
                sirius.getMs2Analyzer().getDefaultProfile().setAllowedMassDeviation(new Deviation(ppm));
            }
            // When sirius/ms2-isotopes is true, isotope peaks in MS2 are handled in BRUKER_ONLY
            // mode.
            if (isEnableIsotopesInMs2()) {
                sirius.getMs2Analyzer().setIsotopeHandling(FragmentationPatternAnalysis.IsotopeInMs2Handling.BRUKER_ONLY);
            }
            return sirius;
        } catch (IOException | JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public Kernel[] getKernels() {
        try {
            final List<String> kernelNames = getStringList(json, "kernels", "use");
            final Kernel[] kernels = Kernels.getKernelsByNames(kernelNames.toArray(new String[kernelNames.size()]));
            // Fewer kernels than names means some names were not recognized. The unknown ones are
            // the names left after removing every returned kernel's name, for example
            // ["PPK","foo"] with only PPK found warns about [foo].
            if (kernels.length<kernelNames.size()){
                final HashSet<String> names = new HashSet<>(kernelNames);
                for (Kernel k : kernels) {
                    names.remove(k.getName());
                }
                System.out.println("Warning! The following kernels are unknown: " + names.toString());
            }
            // Kernels are sorted by name ignoring case, so the result order does not depend on the
            // order in the configuration.
            Arrays.sort(kernels, new Comparator<Kernel>() {
                @Override
                public int compare(Kernel o1, Kernel o2) {
                    return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
                }
            });
            return kernels;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Reads the weight file chosen by the kernels/alignf flag. Each line has the form
     * name<TAB>weight, for example "PPK\t0.25" maps PPK to 0.25. Empty lines and lines without a
     * tab are skipped, and a repeated name keeps its last weight.
     */
    public Map<String, Double> getWeightMap() throws IOException {
        final HashMap<String,Double> kernelMap = new HashMap<>();
        final List<String> weights = Files.readAllLines(alignfWeightFile().toPath(), getCharset());
        for (String line : weights) {
            if (line.isEmpty()) continue;
            int tab = line.indexOf('\t');
            if (tab < 0) continue;
            final String kname = line.substring(0, tab);
            final Double weight = Double.parseDouble(line.substring(tab + 1));
            kernelMap.put(kname, weight);
        }
        return kernelMap;
    }

    public double[][] getKernelMatrix(String name) throws IOException {
        return new KernelToNumpyConverter().readFromFile(getKernelFile(name));
    }

    public boolean isALIGNF() {
        try {
            return getBoolean(json, "kernels", "alignf");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public boolean isRemovingDuplicatesFromAlignf() {
        try {
            return getBoolean(json, "kernels", "removeDuplicatesFromAlignf");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public File getMKL() {
        // The ALIGNF flag chooses between the two combined kernel files in the mkl directory.
        if (isALIGNF()) return new File(mklDir(), "ALIGNF.kernel");
        else return new File(mklDir(), "UNIMKL.kernel");
    }

    public boolean isUsingDefaultFingerprints() {
        // Compares the fingerprinter classes position by position, so the same classes in a
        // different order count as non-default.
        final List<IFingerprinter> defaultFingerprinters = Fingerprinter.createListOfFingerprints();
        final List<IFingerprinter> usedFingerprinters = getFingerprinter().getFingerprinters();
        if (defaultFingerprinters.size() != usedFingerprinters.size()) return false;
        for (int k=0; k < defaultFingerprinters.size(); ++k) {
            if (!defaultFingerprinters.get(k).getClass().equals(usedFingerprinters.get(k).getClass())) return false;
        }
        return true;
    }

    public CdkFingerprintVersion getFingerprintVersion() {
        try {
            // Each name in fingerprints/use is upper-cased and mapped to the enum constant with
            // that name, keeping the configured order. An unknown name throws
            // IllegalArgumentException from valueOf.
            final List<String> elems = getStringList(json, "fingerprints", "use");
            final CdkFingerprintVersion.USED_FINGERPRINTS[] fps = new CdkFingerprintVersion.USED_FINGERPRINTS[elems.size()];
            for (int k=0; k < fps.length; ++k) {
                fps[k] = CdkFingerprintVersion.USED_FINGERPRINTS.valueOf(elems.get(k).toUpperCase());
            }
            return new CdkFingerprintVersion(fps);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public MaskedFingerprintVersion getMaskedFingerprintVersion() {
        CdkFingerprintVersion version = getFingerprintVersion();
        try {
            Mask m = getMask();
            final MaskedFingerprintVersion.Builder builder = MaskedFingerprintVersion.buildMaskFor(version);
            // Starts with every bit disabled, so exactly the indices listed in the mask file end
            // up enabled.
            builder.disableAll();
            for (int index : m.usedIndizes())
                builder.enable(index);
            return builder.toMask();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static boolean[] mergeDatabaseAndCDKFingerprints(Fingerprinter fp, final InChI inchi, boolean[] database) {

        // For the exact default set the database array is returned as it is, not copied.
        if (isDefaultSetOfFingerprints(fp)) return database;
        IAtomContainer atomContainer = null;

        final List<IFingerprinter> defaultFingerprinters = Fingerprinter.createListOfFingerprints();
        final int[] offsets = new int[defaultFingerprinters.size()];
        // offsets[k] is where default fingerprinter k starts in the database array. With default
        // sizes a, b and c the offsets are 0, a and a+b.
        for (int k=1; k < offsets.length; ++k) {
            offsets[k] = offsets[k-1] + defaultFingerprinters.get(k-1).getSize();
        }
        final boolean[] bits = new boolean[fp.numberOfFingerprints()];
        int offset = 0;
        // bits of default fingerprinters are copied from the database, all others are computed
        fingerprinters:
        for (IFingerprinter f : fp.getFingerprinters()) {
            for (int j=0; j < defaultFingerprinters.size(); ++j) {
                // Matching uses exact class equality, so a subclass of a default fingerprinter is
                // computed rather than copied.
                if (defaultFingerprinters.get(j).getClass().equals(f.getClass())) {
                    System.arraycopy(database, offsets[j], bits,offset, f.getSize());
                    offset += f.getSize();
                    continue fingerprinters;
                }
            }
            // The molecule is built from the 2D InChI only once, and only when at least one
            // configured fingerprinter is not a default one.
            if (atomContainer==null) atomContainer = CliUtils.inchi2mol(inchi.in2D);
            try {
                final Fingerprinter ifp = new Fingerprinter(Arrays.asList(f));
                final boolean[] bits2 = ifp.fingerprintsToBooleans(ifp.computeFingerprints(atomContainer));
                // Computed bits are appended right after the previous block, so the output keeps
                // the configured fingerprinter order and totals fp.numberOfFingerprints() bits.
                System.arraycopy(bits2, 0, bits, offset, ifp.numberOfFingerprints());
                offset += ifp.numberOfFingerprints();
            } catch (CDKException e) {
                throw new RuntimeException(e);
            }
        }
        return bits;

    }

    public Fingerprinter getFingerprinter() {
        try {
            final List<String> elems = getStringList(json, "fingerprints", "use");
            final List<IFingerprinter> fingerprinters = new ArrayList<>(elems.size());
            for (String elem : elems)
                fingerprinters.add(Fingerprinter.getFingerprinterByName(elem));
            return new Fingerprinter(fingerprinters);
        } catch (JSONException | CDKException e) {
            throw new RuntimeException(e);
        }

    }

    public File getCrossvalidationModelDir() {
        return new File(rootDirectory, "crossvalidation_models");
    }

    public List<InChI> getCrossvalidationModelInchis(int batch) throws IOException {
        // Reads crossvalidation_models/<batch>.csv and builds each InChI from the first two
        // columns of a row.
        return FileUtils.mapTable(new File(getCrossvalidationModelDir(), batch + ".csv"), new Function<String[], InChI>() {
            @Override
            public InChI apply(String[] input) {
                return new InChI(input[0], input[1]);
            }
        });
    }

    public File getCrossvalidationModelDir(int batch) {
        return new File(getCrossvalidationModelDir(), String.valueOf(batch));
    }

    public double getLambda() {
        try {
            // Without iokr/lambda the value defaults to 1.
            return getDouble(json, 1d, "iokr", "lambda");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Missing keys and non-boolean values both give false, so a misspelled flag reads as disabled.
     */
    public boolean getBoolean(Object root, String... path) throws JSONException {
        Object s = resolvePathElements(root, path);
        if (s!=null&&s instanceof Boolean) return (Boolean)s;
        return false;
    }

    /**
     * Returns a fresh empty object when the path is missing or not an object, so callers can chain
     * lookups without null checks.
     */
    public JSONObject getDict(Object root, String... path) throws JSONException {
        Object s = resolvePathElements(root, path);
        if (s!=null&& s instanceof JSONObject) return (JSONObject)s;
        else return new JSONObject();
    }

    public JSONArray getList(Object root, String... path) throws JSONException {
        Object s = resolvePathElements(root, path);
        if (s!=null&& s instanceof JSONArray) return (JSONArray)s;
        else return new JSONArray();
    }

    /**
     * Returns defaultValue only when the path is missing; a present value that is not a string
     * throws ClassCastException.
     */
    public String getString(Object root, String defaultValue, String... path) throws JSONException {
        Object s = resolvePathElements(root, path);
        if (s==null) return defaultValue;
        else return (String)s;
    }

    /**
     * A missing path gives an empty list; a present value that is not an array throws
     * ClassCastException.
     */
    public List<String> getStringList(Object root, String... path) throws JSONException {
        Object s = resolvePathElements(root, path);
        final ArrayList<String> elems = new ArrayList<>();
        if (s!=null) {
            JSONArray ary = (JSONArray)s;
            for (int k=0; k < ary.length(); ++k)
                elems.add(ary.getString(k));
        }
        return elems;
    }

    public double[] getDoubleList(Object root, String... path) throws JSONException {
        final TDoubleArrayList elems = new TDoubleArrayList();
        Object s = resolvePathElements(root, path);
        if (s!=null) {
            JSONArray ary = (JSONArray)s;
            for (int k=0; k < ary.length(); ++k)
                elems.add(ary.getDouble(k));
        }
        return elems.toArray();
    }

    public int[] getIntList(Object root, String... path) throws JSONException {
        final TIntArrayList elems = new TIntArrayList();
        Object s = resolvePathElements(root, path);
        if (s!=null) {
            JSONArray ary = (JSONArray)s;
            for (int k=0; k < ary.length(); ++k)
                elems.add(ary.getInt(k));
        }
        return elems.toArray();
    }


    /**
     * A missing path gives defaultValue; a present number is truncated, for example 2.7 becomes 2.
     */
    public int getInt(Object root, int defaultValue, String... path) throws JSONException {
        Object s = resolvePathElements(root, path);
        if (s==null) return defaultValue;
        else return ((Number)s).intValue();
    }

    public double getDouble(Object root, double defaultValue, String... path) throws JSONException {
        Object s = resolvePathElements(root, path);
        if (s==null) return defaultValue;
        else return ((Number)s).doubleValue();
    }

    /**
     * Splits a slash-separated path, so "sirius/max-ppm" resolves json.sirius["max-ppm"], and a
     * numeric part such as "kernels/use/0" indexes an array.
     */
    public Object resolvePath(String path) throws JSONException {
        final String[] paths = path.split("/");
        return resolvePathElements(json, paths);
    }

    //////////////
    // PRIVATE
    /////////////



    private static boolean isDefaultSetOfFingerprints(Fingerprinter fp) {
        final List<IFingerprinter> fps = fp.getFingerprinters();
        // Only this exact five-entry order counts as default. The entry at index 1 must be exactly
        // SubstructureFingerprinter, while the other positions also accept subclasses through
        // instanceof.
        return fps.size() == 5 &&    (
                (fps.get(0) instanceof OpenBabelFingerprinter) &&
                        (fps.get(1).getClass().equals(SubstructureFingerprinter.class)) &&
                        (fps.get(2) instanceof FixedMACCSFingerprinter) &&
                        (fps.get(3) instanceof PubchemFingerprinter) &&
                        (fps.get(4) instanceof KlekotaRothFingerprinter));
    }


    /**
     * Walks one key per step: object keys by name, array elements by a parsed integer index. A
     * missing key or an index past the end gives null, and a non-numeric array step throws
     * NumberFormatException. When a scalar is reached before the path ends, the remaining steps
     * are skipped and that scalar is returned.
     */
    private Object resolvePathElements(Object root, String... paths) throws JSONException {
        for (String p : paths) {
            if (root instanceof JSONObject) {
                final JSONObject obj = (JSONObject) root;
                if (!obj.has(p)) return null;
                root = obj.get(p);
            } else if (root instanceof JSONArray) {
                final int i = Integer.parseInt(p);
                final JSONArray array = (JSONArray) root;
                if (array.length()<=i)
                    return null;
                root = array.get(i);
            }
        }
        return root;
    }

    /////////
    // ANY

    public int getNumberOfThreads() {
        return Runtime.getRuntime().availableProcessors();
    }

    public File getKernelFile(String name) {
        return new File(file("kernels"), name + ".kernel");
    }

    public File maskFile() {
        return new File(fingerprintDir(), "fingerprints.mask");
    }

    public int getFingerprintThreshold() {
        try {
            // Without fingerprints/threshold the value defaults to 1.
            return getInt(json, 1, "fingerprints","threshold");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public Mask getMask() throws IOException {
        try (BufferedReader br = Files.newBufferedReader(maskFile().toPath(), getCharset())){
            // Only the first line of the mask file is read and split on runs of whitespace.
            return Mask.fromString(br.readLine().split("\\s+"));
        }
    }

    /**
     * Collects file names while walking up the parents until the root directory is reached, so
     * with root /r the file /r/a/b.json gives "a/b.json". File.equals compares paths as written,
     * so a relative and an absolute form of the root do not match.
     */
    public String relative(File ofile) {
        final ArrayList<String> names = new ArrayList<>();
        File file = ofile;
        while (file != null && !file.equals(rootDirectory)) {
            names.add(file.getName());
            file = file.getParentFile();
        }
        Collections.reverse(names);
        return Joiner.on('/').join(names);
    }

    public File cache(File subDir) {
        return new File(subDir, "cache.json");
    }

    /**
     * Every requested restriction must be present; with no arguments the result is true.
     */
    public boolean ensureDBRestrictions(DBRestrictions... restr) {
        final EnumSet<DBRestrictions> rs = getDBRestrictions();
        for (DBRestrictions restriction : restr) {
            if (!rs.contains(restriction)) return false;
        }
        return true;
    }


    public JSONObject getJson() {
        return json;
    }

    /**
     * Only the first line of the .fpt file is used, with one bit per character where only '1' is
     * true. The array length is the line length.
     */
    public boolean[] getFingerprintArray(Compound c) throws IOException {
        final File f = c.fingerprintFile;
        try (BufferedReader br = Files.newBufferedReader(f.toPath(), Charset.defaultCharset())){
            final String fp = br.readLine();
            final boolean[] xs = new boolean[fp.length()];
            for (int k=0; k < xs.length; ++k) {
                xs[k] = fp.charAt(k) == '1';
            }
            return xs;
        }
    }

    public Fingerprint getFingerprint(Compound c) throws IOException {
        // The raw bits are cached on the compound, but each call wraps them in a new
        // BooleanFingerprint built from the current fingerprint version.
        if (c.fingerprint != null) return new BooleanFingerprint(getFingerprintVersion(), c.fingerprint);
        c.fingerprint = getFingerprintArray(c);
        return new BooleanFingerprint(getFingerprintVersion(), c.fingerprint);
    }

    //////////
    //// FILE STUFF

    /*
    TRAINING STUFF
     */

    public boolean isRandomizedCrossvalidation() {
        try {
            return getBoolean(json, "crossvalidation","randomized");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public int getCrossvalidationFold() throws JSONException {
        // Without crossvalidation/fold the value defaults to 5.
        return getInt(json, 5, "crossvalidation", "fold");
    }

    public int getTrainFold() throws JSONException {
        // Without training/fold the value defaults to 5.
        return getInt(json, 5, "training", "fold");
    }

    public File getFile(String path) {
        return new File(rootDirectory, path);
    }

    public File kernelDir() {
        return new File(rootDirectory, "kernels");
    }
    public File mklDir() {
        return new File(rootDirectory, "mkl");
    }
    public File fingerprintDir() {
        return new File(rootDirectory, "fingerprints");
    }

    public File modelDir() {
        return new File(rootDirectory, "models");
    }

    public File modelFile(int f) {
        return new File(modelDir(), String.valueOf(f) + ".model");
    }

    public File alignfWeightFile() {
        // The weight file name follows the kernels/alignf flag, matching getMKL.
        return new File(mklDir(), isALIGNF() ?  "ALIGNF.weights" : "UNIMKL.weights");
    }

    public File mklNormFile() {
        return new File(mklDir(), isALIGNF() ?  "ALIGNF.norm" : "UNIMKL.norm");
    }

    public File statDir() {
        return new File(rootDirectory, "statistics");
    }

    public File statFile(String name) {
        return new File(statDir(), name);
    }

    public File predictionDir() {
        return new File(rootDirectory, "predictions");
    }

    public File predictionFile(String s) {
        return new File(predictionDir(), s);
    }

    public File confidenceScoreDir() {
        return new File(rootDirectory, "confidenceScore");
    }

    public File confidenceScoreModel() {
        return new File(confidenceScoreDir(), "confidence.model");
    }

    public File propertiesCovarianceTreeFile() {
        // A relative path resolved against the working directory, not the root directory.
        return new File("covariance.tree");
    }

    public File plattPredictionFile(int k) {
        // Layout predictions/platt/<index>.csv, one file per absolute fingerprint index;
        // parsePlattPredictionFile reads it.
        return new File(new File(predictionDir(), "platt"), k + ".csv");
    }

    public File cfile(int k) {
        return new File(cDir(), k+".param");
    }

    public File cDir() {
        return new File(paramDir(), "c");
    }

    public File paramDir() {
        return new File(rootDirectory, "parameters");
    }




    public File binaryPredictionFile(int k) {
        return new File(new File(predictionDir(), "binary"), k + ".csv");
    }

    public File decisionValuePredictionFile(int k) {
        return new File(new File(predictionDir(), "raw"),k + ".csv");
    }

    public boolean isAlignfCrossvalidation() throws JSONException {
        return getBoolean(json, "kernels", "alignfCrossval");
    }


    /**
     * UTF-8 charset returned by getCharset for the mask and weight files; some other reads in this
     * class use the platform default instead.
     */
    Charset UTF8 = Charset.forName("UTF-8");

    public Charset getCharset() {
        return UTF8;
    }

    public String getPathToPythonInterpreter() {
        try {
            // Reads kernels/python and defaults to "python", since the first string is the default
            // value.
            return  getString(json, "python", "kernels", "python");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Fills the given array in order from the normalization file, one double per line. The array
     * must have at least as many slots as the file has lines, and slots beyond the last line are
     * left untouched.
     */
    public void writeNormalizationVector(double[] kernelNormalizationVector) throws IOException {
        final File f = mklNormFile();
        try (BufferedReader br = new BufferedReader(new FileReader(f))) {
            int k=0;
            for (String line; (line=br.readLine())!=null;) {
                kernelNormalizationVector[k++] = Double.parseDouble(line);
            }
        }
    }

    public File fingeridFile() {
        // Also relative to the working directory rather than the root directory.
        return new File("fingerid.data");
    }

    public boolean useFixedCForTraining() {
        try {
            return getBoolean(json, "training", "fixedC");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public ParameterC getCFor(int index) throws IOException {
        // Only the first line of parameters/c/<index>.param is parsed.
        return ParameterC.fromString(Files.readAllLines(new File(cDir(), index+".param").toPath(), Charset.forName("UTF-8")).get(0));
    }


    public ParameterC[] getCSelection() throws JSONException {
        final ArrayList<ParameterC.GROW> modes = new ArrayList<>();
        double[] weights = getDoubleList(json, "training", "c", "weights");
        // Without training/c/weights a fixed list of eight weights is used.
        if (weights.length==0) {
            weights = new double[]{2d/64d, 0.5d, 1d, 2, 4, 8, 16, 32};
        }
        List<String> names = getStringList(json, "training", "c", "modes");
        for (String name : names) {
            modes.add(ParameterC.GROW.valueOf(name.toUpperCase()));
        }
        // When no modes are configured, only CONSTANT is used; the result combines each weight
        // with each mode.
        if (modes.isEmpty()) modes.add(ParameterC.GROW.CONSTANT);
        return ParameterC.combinations(weights, modes.toArray(new ParameterC.GROW[modes.size()]));
    }

    public Train.WeightMode getSampleWeightMode() throws JSONException {
        // training/c/weightSamples defaults to "UNIT" and is upper-cased before the enum lookup,
        // so an unknown value throws IllegalArgumentException.
        String mode = getString(json, "UNIT", "training", "c", "weightSamples");
        return Train.WeightMode.valueOf(mode.toUpperCase());
    }


    public boolean useFixedCForCrossvalidation() {
        try {
            return getBoolean(json, "crossvalidation", "fixedC");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public int[] getSelectedFingerprintIndizes() throws JSONException {
        // Returns an empty array when training/fingerprints is missing.
        return getIntList(json, "training", "fingerprints");
    }

    public File[] getIndependentFiles() {
        // Returns null when the independent directory does not exist.
        return new File(rootDirectory, "independent").listFiles();
    }

    public File getIndependentOutputFile() {
        return new File(predictionDir(), "independent.csv");
    }
    public File getIndependentNovelOutputFile() {
        return new File(predictionDir(), "independent_novel.csv");
    }

    public File getCrossvalidationPredictionFile() {
        return predictionFile("crossvalidation.csv");
    }

    public File getStatisticsDir() {
        return new File(rootDirectory, "statistics");
    }

    public File getIndependentStatisticsFile() {
        return new File(new File(rootDirectory, "statistics"), "independent.csv");
    }

    public File getTrainStatisticsFile() {
        return new File(new File(rootDirectory, "statistics"), "train.csv");
    }

    public File[] getStatisticsFiles() {
        return new File(rootDirectory, "statistics").listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Matches the .csv suffix case-sensitively.
                return name.endsWith(".csv");
            }
        });
    }

    public int getMinNumberOfExplainedPeaks() {
        try {
            // Without sirius/minNumberOfExplainedPeaks the value defaults to 4.
            return getInt(json, 4, "sirius", "minNumberOfExplainedPeaks");
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public int getIonMode() {
        try {
            // Defaults to "positive" and is lower-cased first, so "Negative" gives -1. Any value
            // other than positive or negative throws.
            final String ionMode = getString(json, "positive", "sirius", "ionMode").toLowerCase();
            if (ionMode.equals("positive")) {
                return 1;
            } else if (ionMode.equals("negative")){
                return -1;
            } else {
                throw new RuntimeException("Unknown ion mode '"+ionMode+"'");
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public Set<PrecursorIonType> getAllowedPrecursorIonTypes() {
        HashSet<PrecursorIonType> ionTypes = new HashSet<>();
        // Collecting into a set removes duplicate ionizations listed in the configuration.
        for (String ion : getAllowedIonizations()) {
            ionTypes.add(PrecursorIonType.getPrecursorIonType(ion));
        }
        return ionTypes;
    }

    public List<String> getAllowedIonizations() {
        try {
            final int ionMode = getIonMode();
            // The ion mode chooses which list is read; a missing list gives an empty result.
            if (ionMode==1) {
                return getStringList(json,"sirius","allowedIonizationsPositive");
            } else {
                return getStringList(json, "sirius","allowedIonizationsNegative");
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public AnnotateData getAnnotateData(AbstractChemicalDatabase db) {
        final int ionMode = getIonMode();
        final List<String> ionizations = getAllowedIonizations();
        // At least one ionization for the current ion mode is required; otherwise the method
        // throws.
        if (ionizations.size() > 0) {
            return new AnnotateData(db, getSirius(), ionMode, ionizations.toArray(new String[ionizations.size()]));
        } else {
            throw new RuntimeException("No ionization specified!");
        }
    }

    public File getSearchPerformanceFile() {
        return new File(rootDirectory, "search_crossvalidation.csv");
    }


    public File getIndependentSearchPerformanceFile() {
        return new File(rootDirectory, "search_independent.csv");
    }
}
