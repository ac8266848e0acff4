/*
 * Measures how Tanimoto similarities are spread inside each property class of the masked
 * fingerprint version, plus the whole set, and compares a compound dataset against a size-matched
 * reference drawn from the chemical database. run gathers fingerprints for the listed InChI keys,
 * and computeClumping turns them into one ClumpingInfo per property. computeFromDB repeats the
 * work on database structures, sampling each class down to the dataset's class size five times and
 * merging the repetitions. The two result arrays are paired by position and written as one
 * tab-separated table. With --db only the database side is computed and written, without a header.
 */
package de.cydaria.bioinf.fingerid.cli.tools;

import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.fp.BooleanFingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.CdkFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.Fingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.MaskedFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.MolecularProperty;
import de.cydaria.bioinf.ChemistryBase.utils.PooledConnection;
import de.cydaria.bioinf.chemdb.ChemicalDatabase;
import de.cydaria.bioinf.chemdb.DatabaseException;
import de.cydaria.bioinf.chemdb.FingerprintCandidate;
import de.cydaria.bioinf.clumping.Clumping;
import de.cydaria.bioinf.clumping.TanimotoSimilarity;
import de.cydaria.bioinf.fingerid.Fingerprinter;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.CliUtils;
import de.cydaria.bioinf.fingerid.cli.Compound;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TDoubleArrayList;
import gnu.trove.list.array.TIntArrayList;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.openscience.cdk.exception.CDKException;

public class FingerprintClumping implements CliTool {

    /**
     * Largest number of pairwise similarities computed exhaustively for a class; above it,
     * computeClumping asks Clumping for this many sampled similarities instead.
     */
    private static int SAMPLING_SIZE = 100000;

    /**
     * When true, a property's class is the fingerprints whose bit is not set instead of those
     * whose bit is set. It is assigned only in run; runOverDatabase leaves it at the field
     * default, false.
     */
    private boolean negativeClass;

    /**
     * Positional arguments: InChI key file, comma-separated thresholds, output file, InChI file,
     * and an optional boolean choosing the negative class. Any IOException is rethrown wrapped in
     * a RuntimeException.
     */
    @Override
    public void run(ToolSet tools, Configuration config, Reporter reporter) {
        try {
            // The database-only mode reads just the threshold argument and skips the dataset
            // comparison.
            if (config.hasArg("--db")) {
                runOverDatabase(config);
                return;
            }
            String[] args = config.getArgs();
            // get fingerprints
            Path inchiKeyPath = Paths.get(args[0]);
            TDoubleArrayList t_thresList = new TDoubleArrayList();
            // Thresholds are sorted ascending, so the coefficient columns come out in increasing
            // threshold order whatever order was given.
            for (String s : args[1].split(",")) t_thresList.add(Double.parseDouble(s));
            t_thresList.sort();
            double[] threshold = t_thresList.toArray();
            Path outputPath = Paths.get(args[2]);
            Path inchisPath = Paths.get(args[3]);
            boolean useNegativeClass = false;
            if (args.length > 4 && Boolean.parseBoolean(args[4]))
                useNegativeClass = true;
            negativeClass = useNegativeClass;
            Fingerprint[] fingerprints;
            if (inchiKeyPath == null) {
                List<Compound> compounds = config.getCompounds();
                HashMap<String, Fingerprint> cmps = new HashMap<>();
                for (Compound c : compounds)
                    cmps.put(c.getInchi().key2D(), config.getFingerprint(c));
                fingerprints = cmps.values().toArray(new Fingerprint[cmps.size()]);
            } else {
                // The key file and the InChI file are read line by line and must be aligned: the
                // InChI on line i is used when key i has no fingerprint in the database.
                List<String> inchikey = Files.readAllLines(inchiKeyPath, config.getCharset());
                List<String> inchis = Files.readAllLines(inchisPath, config.getCharset());
                List<Fingerprint> tmp_fingerprints = new ArrayList<>();
                try {
                    ChemicalDatabase db = config.getFingerprintDb();
                    TIntArrayList notFound = new TIntArrayList();
                    for (int i = 0; i < inchikey.size(); ++i) {
                        String key = inchikey.get(i);
                        // The lookup is keyed by the InChI key alone. Keys without a hit are
                        // remembered by index so the fallback can fetch the InChI from the same
                        // line number.
                        Fingerprint fp = db.lookupFingerprintByInChI(new InChI(key,null));
                        if (fp == null) notFound.add(i);
                        else tmp_fingerprints.add(fp);
                    }
                    // The database is closed before the fallback computation, which needs only the
                    // CDK fingerprinter.
                    db.close();
                    Set<String> found = new HashSet<>();
                    System.out.println(found.size());
                    if (notFound.size() > 0) {
                        Fingerprinter fp = config.getFingerprinter();
                        for (int i=0; i < notFound.size(); ++i) {
                            final int idx = notFound.get(i);
                            final String key = inchikey.get(idx);
                            final String inchi = inchis.get(idx);
                            System.out.println("xx");
                            try {
                                // The fingerprint is computed from a CDK molecule built from the
                                // 2D InChI. Its booleans are wrapped with the default CDK
                                // fingerprint version, not the database's.
                                Fingerprint f = new BooleanFingerprint(CdkFingerprintVersion.getDefault(), fp.fingerprintsToBooleans(fp.computeFingerprints(CliUtils.inchi2mol(new InChI(key,inchi).in2D))));
                                tmp_fingerprints.add(f);
                            } catch (CDKException e) {
                                // A molecule that CDK cannot handle is reported and skipped, so
                                // its compound simply has no fingerprint.
                                reporter.report(this,e.getMessage());
                            }

                        }
                    }
                } catch (DatabaseException e) {
                    e.printStackTrace();
                    reporter.error(this,e);
                }
                // A mismatch means some compounds were dropped, either by a database error or a
                // CDK failure. Processing continues with the fingerprints obtained.
                if (tmp_fingerprints.size() != inchikey.size()) {
                    reporter.warn(this, "number of inchiKeys (" + inchikey.size() + ") and number of fingerprints (" + tmp_fingerprints.size()+ ") differs");
                }
                fingerprints = tmp_fingerprints.toArray(new Fingerprint[0]);
            }
            //get fingerprint version
            MaskedFingerprintVersion v = config.getMaskedFingerprintVersion();
            //compute coefficients
            ClumpingInfo[] clumpingInfos = computeClumping(fingerprints, threshold, v);

            // Entry i is the class size of the i-th property in the dataset, including the
            // trailing whole-set entry. computeFromDB uses it as the sample size for the matching
            // database entry.
            int[] classSizes = new int[clumpingInfos.length];
            for (int i = 0; i < classSizes.length; i++)
                classSizes[i] = clumpingInfos[i].classSize;
            ClumpingInfo[] clumpingInfosOnDB = computeFromDB(config, threshold, classSizes);
            // Both arrays come from the same masked version, so their lengths match unless the
            // version changes between calls. On mismatch nothing is written.
            if (clumpingInfos.length != clumpingInfosOnDB.length) {
                reporter.warn(this, "clumpingInfos differ in length: " + clumpingInfos.length + " vs. " + clumpingInfosOnDB.length);
                return;
            }
            //write
            try (BufferedWriter bw = Files.newBufferedWriter(outputPath, config.getCharset())) {

                // Header layout: for each threshold a dataset/database pair of clumping
                // coefficients, then a pair of clustering coefficients, then the less-diverse
                // score. A single "bins" heading stands over all the histogram columns that
                // follow.
                bw.write("absIdx\tproperty\tclassSize\tclassSizeDB");
                for (double t : threshold) {
                    bw.write("\tclumpingCoeff_" + t);
                    bw.write("\tclumpingCoeffDB_" + t);
                }
                for (double t : threshold) {
                    bw.write("\tclusteringCoeff_" + t);
                    bw.write("\tclusteringCoeffDB_" + t);
                }
                bw.write("\tlessDivScore\tbins\n");
                for (int i = 0; i < clumpingInfos.length; i++) {
                    ClumpingInfo clumpingInfo = clumpingInfos[i];
                    ClumpingInfo clumpingInfoDB = clumpingInfosOnDB[i];
                    // Rows are matched by position, so differing absolute indices abort the write.
                    // Rows already written stay in the file.
                    if (clumpingInfo.absIdx != clumpingInfoDB.absIdx) {
                        reporter.warn(this, "abs indices differ");
                        return;
                    }
                    // No row is written for such a property, so the table can have fewer rows than
                    // properties.
                    if (clumpingInfo.classSize < 2)
                        reporter.report(this, "classSize too small. continue with next.");
                    else if (clumpingInfoDB.classSize < clumpingInfo.classSize) {
                        reporter.warn(this, "less Examples in DB than in dataset for property with abd idx " + clumpingInfo.absIdx);
                        bw.write(String.valueOf(clumpingInfo.absIdx));
                        bw.write("\t" + clumpingInfo.property.getDescription());
                        bw.write("\t" + clumpingInfo.classSize);
                        bw.write("\t" + clumpingInfoDB.classSize);
                        for (double t : threshold) {
                            // Four tabs per threshold leave the four empty coefficient cells (two
                            // clumping, two clustering) that the header declares for it.
                            bw.write("\t\t");
                            bw.write("\t\t");
                        }
                        // Empty cell for the less-diverse score column.
                        bw.write("\t");
                        for (int w : clumpingInfo.binning) {
                            bw.write('\t');
                            bw.write(String.valueOf(w));
                        }
                        bw.newLine();
                    } else {
                        bw.write(String.valueOf(clumpingInfo.absIdx));
                        bw.write("\t" + clumpingInfo.property.getDescription());
                        bw.write("\t" + clumpingInfo.classSize);
                        bw.write("\t" + clumpingInfoDB.classSize);
                        for (int j = 0; j < clumpingInfo.clumpingCoeffs.length; j++) {
                            bw.write("\t" + String.valueOf(clumpingInfo.clumpingCoeffs[j]));
                            bw.write("\t" + String.valueOf(clumpingInfoDB.clumpingCoeffs[j]));
                        }
                        for (int j = 0; j < clumpingInfo.clusteringCoefficients.length; j++) {
                            bw.write("\t" + String.valueOf(clumpingInfo.clusteringCoefficients[j]));
                            bw.write("\t" + String.valueOf(clumpingInfoDB.clusteringCoefficients[j]));
                        }
                        // The database similarities are passed first and the dataset's second.
                        // These are the raw similarity values kept in ClumpingInfo.samples.
                        double lessDiversScore = Clumping.computeLessDiverseScore(clumpingInfoDB.samples, clumpingInfo.samples);
                        bw.write("\t" + String.valueOf(lessDiversScore));
                        for (int w : clumpingInfo.binning) {
                            bw.write('\t');
                            bw.write(String.valueOf(w));
                        }
                        bw.newLine();
                    }
                }
            }


        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    /**
     * Writes to db_clumping.txt in the working directory. No class sizes are passed, so every
     * database class is used whole, without sampling.
     */
    public void runOverDatabase(Configuration config) {
        TDoubleArrayList t_thresList = new TDoubleArrayList();
        for (String s : config.getArgs()[1].split(",")) t_thresList.add(Double.parseDouble(s));
        t_thresList.sort();
        double[] thresholds = t_thresList.toArray();
        ClumpingInfo[] clumpingInfos = computeFromDB(config, thresholds);
        writeClumpingInfo(new File("db_clumping.txt").toPath(), clumpingInfos, config.getCharset());
    }

    private ClumpingInfo[] computeFromDB(Configuration config, double[] thresholds) {
        return computeFromDB(config, thresholds, null);
    }

    /**
     * With classSizes null each database class is used whole. Otherwise classSizes[f] fingerprints
     * are drawn per property index f. Checked exceptions are wrapped in a RuntimeException.
     */
    private ClumpingInfo[] computeFromDB(Configuration config, double[] thresholds, int[] classSizes) {
        try {
            List<Fingerprint> fingerprints = new ArrayList<>();
            ChemicalDatabase db = config.getFingerprintDb();
            List<String> keys = new ArrayList<>();
            try (PooledConnection<Connection> c = db.getConnection()) {
                // Selects the first key block of every structure whose flags share at least one
                // bit with the mask.
                try (PreparedStatement st = c.connection.prepareStatement("SELECT inchi_key_1 FROM structures WHERE (flags & 35128) != 0")) {
                    try (ResultSet set = st.executeQuery()) {
                        while (set.next()) {
                            keys.add(set.getString(1));
                        }
                    }
                }
            }
            List<FingerprintCandidate> fps = db.lookupManyFingerprintsByInchis(keys);
            for (FingerprintCandidate f : fps)
                fingerprints.add(f.getFingerprint());
            // All fingerprints are already in memory, so the database can be closed before the
            // computation starts.
            db.close();
            MaskedFingerprintVersion v = config.getMaskedFingerprintVersion();
            return computeClumping(fingerprints.toArray(new Fingerprint[0]), thresholds, v, classSizes);
        } catch (IOException | SQLException | InterruptedException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    private ClumpingInfo[] computeClumping(Fingerprint[] fingerprints, double[] thresholds, MaskedFingerprintVersion v) {
        return computeClumping(fingerprints, thresholds, v, null);
    }

    /**
     * Yields v.size() + 1 entries, one per masked property in relative-index order, then one for
     * the whole set with absolute index -1. A non-null classSizes must therefore have at least
     * that many entries. The thread pool is shut down on normal return.
     */
    private ClumpingInfo[] computeClumping(Fingerprint[] fingerprints, double[] thresholds, MaskedFingerprintVersion v, int[] classSizes) {
        List<ClumpingInfo> clumpingInfos = new ArrayList<>();
        // computation
        ExecutorService service = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());

        Clumping clumping = new Clumping(fingerprints, new TanimotoSimilarity(), service);
        // Below 15000 fingerprints the shared Clumping is cached. The sampled branch builds fresh,
        // uncached Clumping objects instead.
        if (fingerprints.length < 15000) {
            System.out.println("cache");
            clumping.cache();
        }
        System.out.println("start computations");
        for (int f=0; f <= v.size(); f++) {
            // The extra final iteration, where f equals v.size(), uses -1 to mean no property, and
            // the class becomes every fingerprint.
            final int abs = f == v.size() ? -1 :   v.getAbsoluteIndexOf(f);
            System.out.println("property "+ abs);
            System.out.println("sampling size " + SAMPLING_SIZE);
            MolecularProperty p;
            if (abs >= 0) p = v.getMolecularProperty(abs);
            else p = new MolecularProperty() {
                @Override
                public String getDescription() {
                    return "complete dataset";
                }
            };

            if (classSizes != null) {
                // Five independent random samples are taken, and merge averages their coefficients
                // and pools their histograms and similarities.
                int repetitions = 5;
                ClumpingInfo[] cIs = new ClumpingInfo[repetitions];
                for (int i = 0; i < repetitions; i++) {
                    Fingerprint[] sampled;
                    try {
                        // sampleFingerprints throws when the class holds fewer than the requested
                        // number. The whole array is then used, which yields the smaller database
                        // class size that run later detects.
                        sampled = sampleFingerprints(fingerprints, classSizes[f], abs);
                    } catch (RuntimeException e) {
                        System.out.println("warning: "+ e.getMessage());
                        sampled = fingerprints;
                    }
                    clumping = new Clumping(sampled, new TanimotoSimilarity(), service);
                    clumping.setProperty(abs, negativeClass);
                    int classSize = clumping.getClassSize(abs, negativeClass);
                    System.out.println("classSize "+ classSize);
                    final double[] similarities;
                    // Exhaustive only when the number of unordered pairs n(n-1)/2 stays below
                    // SAMPLING_SIZE. For example, 447 gives 99681 pairs (all computed), while 448
                    // gives 100128 (sampled). An int product that wraps negative for very large
                    // classes also leads to sampling.
                    if (classSize * (classSize-1) >= 0 && classSize * (classSize-1d)/2d < SAMPLING_SIZE) similarities = clumping.getAllPairwiseSimilarities(abs, negativeClass);
                    else similarities = clumping.getSampledSimilarities(abs, SAMPLING_SIZE, negativeClass);
                    System.out.println("classSize2 "+ similarities.length);
                    final double[] clumpingCoefficients = new double[thresholds.length];
                    for (int j = 0; j < thresholds.length; j++) {
                        final double threshold = thresholds[j];
                        // One clumping coefficient per threshold, all from the same similarity
                        // array and class size.
                        final double coeff = clumping.clumpingCoefficient(similarities, threshold, classSize);
                        clumpingCoefficients[j] = coeff;
                    }

                    final double[] clusteringCoefficients = clumping.clusteringCoefficients(abs, negativeClass, thresholds);
                    final int[] bins = clumping.binData(similarities, 100, 0, 1);
                    final ClumpingInfo clumpingInfo = new ClumpingInfo(abs, p, classSize, clumpingCoefficients, clusteringCoefficients, bins, similarities);
                    cIs[i] = clumpingInfo;
                }
                System.out.println("repetitions " + repetitions);
                clumpingInfos.add(ClumpingInfo.merge(cIs));
            } else {
                // Same computation as one sampled repetition, but on the shared Clumping over all
                // fingerprints.
                clumping.setProperty(abs, negativeClass);
                final int classSize = clumping.getClassSize(abs, negativeClass);
                final double[] similarities;
                if (classSize * (classSize-1) >= 0 && classSize * (classSize-1d)/2d < SAMPLING_SIZE) similarities = clumping.getAllPairwiseSimilarities(abs, negativeClass);
                else similarities = clumping.getSampledSimilarities(abs, SAMPLING_SIZE, negativeClass);
                final double[] clumpingCoefficients = new double[thresholds.length];
                for (int i = 0; i < thresholds.length; i++) {
                    final double threshold = thresholds[i];
                    final double coeff = clumping.clumpingCoefficient(similarities, threshold, classSize);
                    clumpingCoefficients[i] = coeff;
                }
                final double[] clusteringCoefficients = clumping.clusteringCoefficients(abs, negativeClass, thresholds);
                final int[] bins = clumping.binData(similarities, 100, 0, 1);
                final ClumpingInfo clumpingInfo = new ClumpingInfo(abs, p, classSize, clumpingCoefficients, clusteringCoefficients, bins, similarities);
                clumpingInfos.add(clumpingInfo);
            }
        }

        service.shutdown();
        return clumpingInfos.toArray(new ClumpingInfo[0]);
    }

    /**
     * Selects newLength fingerprints at random from the class of property, or from all of them
     * when property is negative. The chosen ones keep their original relative order. For example,
     * ten class members and newLength 4 give four distinct random indices, sorted ascending.
     */
    private Fingerprint[] sampleFingerprints(Fingerprint[] fingerprints, int newLength, int property) {
        TIntArrayList list = new TIntArrayList();
        for (int i = 0; i < fingerprints.length; i++) {
            // With negativeClass false a fingerprint qualifies if its bit is set; with it true, if
            // the bit is clear.
            if (property < 0 || (!negativeClass == fingerprints[i].isSet(property)))
                list.add(i);
        }
        if (newLength > list.size()) throw new RuntimeException("new length greater than old one for property " + property + ": " + newLength + " vs. "+ list.size());
        shuffle(list, new Random());
        // After the shuffle, any prefix is a random subset. Sorting it keeps the sampled array in
        // input order.
        TIntList indizes = list.subList(0, newLength);
        indizes.sort();
        Fingerprint[] sampled = new Fingerprint[newLength];
        for (int i = 0; i < indizes.size(); i++) {
            int idx = indizes.get(i);
            sampled[i] = fingerprints[idx];
        }
        return sampled;
    }

    /**
     * Each position is swapped with one drawn from the positions up to and including it. An empty list is left
     * unchanged.
     */
    protected void shuffle(TIntList indizes, Random r) {
        final int size = indizes.size();
        for (int i = 0; i < size; ++i) {
            int p = r.nextInt(i + 1);
            // replace returns the value previously at i, which is then written to p, completing
            // the swap.
            int tmp = indizes.replace(i, indizes.get(p));
            indizes.set(p, tmp);
        }
    }

    /**
     * Writes no header, and only absolute index, description, class size, clumping coefficients
     * and histogram counts. Clustering coefficients and raw similarities are left out.
     */
    private void writeClumpingInfo(Path output, ClumpingInfo[] clumpingInfos, Charset charset) {
        try (BufferedWriter bw = Files.newBufferedWriter(output, charset)) {
            for (int i = 0; i < clumpingInfos.length; i++) {
                ClumpingInfo clumpingInfo = clumpingInfos[i];
                bw.write(String.valueOf(clumpingInfo.absIdx));
                bw.write("\t" + clumpingInfo.property.getDescription());
                bw.write("\t" + clumpingInfo.classSize);
                for (int j = 0; j < clumpingInfo.clumpingCoeffs.length; j++) {
                    double coeff = clumpingInfo.clumpingCoeffs[j];
                    bw.write("\t" + String.valueOf(coeff));
                }
                for (int w : clumpingInfo.binning) {
                    bw.write('\t');
                    bw.write(String.valueOf(w));
                }
                bw.newLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }


    /**
     * Width of one histogram bin in percentage points of Tanimoto similarity.
     */
    private final double BANDWIDTH = 1d;
    /**
     * Counts each unordered pair of the given indices once (j < i) in a histogram of Tanimoto
     * values scaled to 0..100. For example, 0.347 becomes 34.7 and lands in bin 34. A similarity
     * of exactly 1 maps to bin 100, which is why there are 101 bins.
     */
    private double[] binning(TIntArrayList indizes, double[][] tanimoto) {
        // get bins
        final double[] bins = new double[101];
        for (int i=0; i < indizes.size(); ++i) {
            for (int j=0; j < i; ++j) {
                final double tm = 100d*tanimoto[indizes.get(i)][indizes.get(j)];
                final int bin = (int)(tm/BANDWIDTH);
                bins[bin] += 1d;
            }
        }
        return bins;
    }

    @Override
    public String getName() {
        // Name under which this tool is selected in the command-line tool set.
        return "fp-clump" ;
    }

    @Override
    public String getDescription() {
        return "compute tanimoto distribution for each fingerprint";
    }

    /**
     * Results for one property class: absolute index (-1 for the whole set), class size, one
     * clumping and clustering coefficient per threshold, histogram counts, and the similarity
     * values they came from.
     */
    private static class ClumpingInfo {
        private int absIdx;
        private MolecularProperty property;
        private int classSize;
        private double[] clumpingCoeffs;
        private double[] clusteringCoefficients;
        int[] binning;
        double[] samples;

        private ClumpingInfo(int absIdx, MolecularProperty property, int classSize, double[] clumpingCoeffs, double[] clusteringCoefficients, int[] binning, double[] samples) {
            this.absIdx = absIdx;
            this.property = property;
            this.classSize = classSize;
            this.clumpingCoeffs = clumpingCoeffs;
            this.clusteringCoefficients = clusteringCoefficients;
            this.binning = binning;
            this.samples = samples;
        }

        /**
         * Averages the coefficients, sums the histogram counts and concatenates the similarity
         * samples. Index, property and class size come from the first entry. Needs at least one
         * entry, and throws if any adjacent pair is incompatible.
         */
        static ClumpingInfo merge(ClumpingInfo ... clumpingInfos) {
            for (int i = 0; i < clumpingInfos.length-1; i++) {
                if (!isCompatible(clumpingInfos[i], clumpingInfos[i+1]))
                    throw new RuntimeException("cannot merge ClumpingInfos");
            }
            double[] newClumpingCoeffs = new double[clumpingInfos[0].clumpingCoeffs.length];
            double[] newClusteringCoeffs = new double[clumpingInfos[0].clusteringCoefficients.length];
            int[] newBinning = new int[clumpingInfos[0].binning.length];
            TDoubleArrayList newSamples = new TDoubleArrayList();
            for (int i = 0; i < clumpingInfos.length; i++) {
                ClumpingInfo clumpingInfo = clumpingInfos[i];
                for (int j = 0; j < clumpingInfo.clusteringCoefficients.length; j++) {
                    newClusteringCoeffs[j] += clumpingInfo.clusteringCoefficients[j];
                }
                for (int j = 0; j < clumpingInfo.clumpingCoeffs.length; j++) {
                    newClumpingCoeffs[j] += clumpingInfo.clumpingCoeffs[j];
                }
                int[] bins = clumpingInfo.binning;
                for (int j = 0; j < bins.length; j++) {
                    newBinning[j] += bins[j];
                }
                newSamples.addAll(clumpingInfo.samples);
            }
            for (int i = 0; i < newClumpingCoeffs.length; i++) {
                newClumpingCoeffs[i] /= (double) clumpingInfos.length;
            }
            for (int i = 0; i < newClusteringCoeffs.length; i++) {
                newClusteringCoeffs[i] /= (double) clumpingInfos.length;
            }
            return new ClumpingInfo(clumpingInfos[0].absIdx, clumpingInfos[0].property, clumpingInfos[0].classSize, newClumpingCoeffs, newClusteringCoeffs, newBinning, newSamples.toArray());
        }

        /**
         * Coefficient array lengths are not compared, so merging assumes every entry was built
         * with the same threshold list.
         */
        private static boolean isCompatible(ClumpingInfo clumpingInfo1, ClumpingInfo clumpingInfo2) {
            return clumpingInfo1.absIdx == clumpingInfo2.absIdx
                    && clumpingInfo1.property.getDescription().equals(clumpingInfo2.property.getDescription())
                    && clumpingInfo1.classSize == clumpingInfo2.classSize
                    && clumpingInfo1.binning.length == clumpingInfo2.binning.length;
        }

    }

}
