/*
 * Trains or cross-validates a confidence score for fingerprint predictions from three
 * tab-separated query files: a normal file, a good file and a bad file. run reads the arguments,
 * sets the database filter, and loads the trained predictor and the mask. It then builds two
 * index-aligned lists: predicted compounds carrying probability fingerprints, and the InChI each
 * one should match. Rows of the normal file are their own correct answer, while the good and bad
 * files give a predicted and a correct structure per row and are randomly cut down to at most 2000
 * rows. Each parser detects its column layout from the first or second line before reading the
 * rows, and the feature set is looked up by reflection on TrainConfidenceScore.
 */
package de.cydaria.bioinf.fingerid.cli.tools.confidence;

import de.cydaria.bioinf.ChemistryBase.chem.CompoundWithAbstractFP;
import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.fp.MaskedFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.PredictionPerformance;
import de.cydaria.bioinf.ChemistryBase.fp.ProbabilityFingerprint;
import de.cydaria.bioinf.ConfidenceScore.EvalConfidenceScore;
import de.cydaria.bioinf.ConfidenceScore.TrainConfidenceScore;
import de.cydaria.bioinf.chemdb.BioFilter;
import de.cydaria.bioinf.chemdb.ChemicalDatabase;
import de.cydaria.bioinf.chemdb.DatabaseException;
import de.cydaria.bioinf.fingerid.Mask;
import de.cydaria.bioinf.fingerid.Prediction;
import de.cydaria.bioinf.fingerid.TrainedCSIFingerId;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.procedure.TIntProcedure;

import java.io.BufferedReader;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class TrainConfidenceWithGoodAndBad implements CliTool {
    /**
     * Printed for help requests, wrong argument counts, an unrecognised solver choice and unknown
     * commands.
     */
    private static final String helpMessage =
            "usage: \n" +
                    "command 'train': train a model \n" +
                    "       train <queryFile> <path to outputModel> <solve 'primal' or 'dual'> <FeatureSet> [<maskfile>]\n" +
                    "command 'predict': predict using trained model\n" +
                    "       predict <queryFile> <modelFile> <outputFile> [<maskfile>]\n" +
                    "command 'crossvalidation': crossvalidation on a dataset \n" +
                    "       crossvalidation <queryFile> <outputFile> <solve 'primal' or 'dual'> <FeatureSet> [<maskfile>]\n" +
                    "or simply: 'train [primal|dual] <FeatureSet>' or 'predict' or 'crossvalidation [primal|dual] <FeatureSet>'\n"
                    +"adding --pubchem as last command causes the tool to search in whole pubchem";
    @Override
    public void run(ToolSet tools, Configuration config, Reporter reporter) {
        String[] args = config.getArgs();
        // No arguments, or a first argument of any number of dashes followed by "help" (such as
        // "help" or "--help"), prints usage and stops.
        if (args.length == 0 || args[0].matches("-*help")) {
            reporter.report(this, helpMessage);
            return;
        }

        ChemicalDatabase db = null;
        try {
            db = config.getFingerprintDb();
            // The flag is matched case-insensitively and then removed, so every later index and
            // count check sees the same layout with or without it; for example, 8 arguments ending
            // in --pubchem become 7.
            if (args[args.length-1].toLowerCase().equals("--pubchem")){
                db.setBioFilter(BioFilter.ALL);
                args = Arrays.copyOf(args, args.length-1);
            }else{
                db.setBioFilter(BioFilter.ONLY_BIO);
            }
        } catch (DatabaseException e) {
            reporter.error(this, e);
            return;
        }

        // A database that comes back null without an exception still stops the tool here.
        if (db == null) {
            reporter.error(this, new RuntimeException("no Chemical database found"));
            return;
        }

        // Every command reads args[1] to args[3] as the normal, good and bad files, so at least
        // four arguments must exist before those indexes are read; each command then checks its
        // exact count.
        if (args.length < 4) {
            reporter.report(this, "Wrong number of arguments.\n" + helpMessage);
            return;
        }
        Path normal = Paths.get(args[1]);
        Path good = Paths.get(args[2]);
        Path bad = Paths.get(args[3]);
        TrainedCSIFingerId fingerid;

        Mask crossvalMask;
        try {
            // The predictor supplies the per-fingerprint prediction performances and the masked
            // fingerprint version that both parsing and training use.
            fingerid = TrainedCSIFingerId.load(config.fingeridFile());
            crossvalMask = config.getMask();
        } catch (IOException e) {
            reporter.error(this, e);
            return;
        }

        PredictionPerformance[] statistics = fingerid.getPredictionPerformances();
        MaskedFingerprintVersion maskedFingerprintVersion = fingerid.getMaskedFingerprintVersion();

        try {
            if (args[0].toLowerCase().equals("train")) {
                // train starts from the configured mask, while crossvalidation starts from none;
                // in both, an eighth argument replaces it.
                Mask mask = crossvalMask;
                // Expected layout: command, normal, good, bad, output file, solver choice, feature
                // set name, optional mask file.
                if (args.length != 7 && args.length != 8) {
                    reporter.report(this, "Wrong number of arguments.\n" + helpMessage);
                    return;
                }
                Path outputFile = Paths.get(args[4]);
                boolean computeDual;
                // Matching is by substring, so any value containing "dual" selects dual and any
                // containing "prim" selects primal; dual wins if both appear.
                if (args[5].toLowerCase().contains("dual")) {
                    computeDual = true;
                } else if (args[5].toLowerCase().contains("prim")) {
                    computeDual = false;
                } else {
                    reporter.report(this, helpMessage);
                    return;
                }
                final String featuresSetName = args[6];
                // The flag is the negation of computeDual: primal passes true and dual passes
                // false.
                final TrainConfidenceScore trainConfidenceScore = getTrainConfidenceScoreByName(featuresSetName, !computeDual);
                if (args.length == 8) {
                    try (BufferedReader br = Files.newBufferedReader(Paths.get(args[7]), Charset.defaultCharset())) {
                        // Only the first line of the mask file is read; it is split on runs of
                        // whitespace and the tokens go to Mask.fromString.
                        mask = Mask.fromString(br.readLine().split("\\s+"));
                    }
                }

                // train needs all three files to exist, whereas crossvalidation only checks the
                // normal file.
                if (!normal.toFile().exists() || !good.toFile().exists() || ! bad.toFile().exists()){
                    reporter.error(this, new RuntimeException("file missing"));
                    return;
                }

                List<CompoundWithAbstractFP<ProbabilityFingerprint>> predictedQueries = new ArrayList<>();
                List<InChI> correctInchis = new ArrayList<>();

                // Only the normal file is parsed with the mask; the good and bad files are parsed
                // without one.
                List<CompoundWithAbstractFP<ProbabilityFingerprint>> normalQueries = parseQueries(normal, maskedFingerprintVersion, mask);
                List<CompoundWithAbstractFP<ProbabilityFingerprint>>[] goodArr = sample(parseQueriesCorrectAndPredicted(good, maskedFingerprintVersion, null),2000);
                List<CompoundWithAbstractFP<ProbabilityFingerprint>>[] badArr = sample(parseQueriesCorrectAndPredicted(bad, maskedFingerprintVersion, null),2000);

                // Each add appends to both lists together, so position i of predictedQueries
                // always pairs with position i of correctInchis; the order is normal rows, then
                // good, then bad.
                add(normalQueries, predictedQueries, correctInchis);
                add(goodArr, predictedQueries, correctInchis);
                add(badArr, predictedQueries, correctInchis);

                EvalConfidenceScore.train(predictedQueries, correctInchis, statistics, maskedFingerprintVersion, outputFile, db, trainConfidenceScore);
            } else if (args[0].toLowerCase().equals("crossvalidation")) {
                Mask mask = null;
                if (args.length != 7 && args.length != 8) {
                    reporter.report(this, "Wrong number of arguments.\n" + helpMessage);
                    return;
                }
                Path outputFile = Paths.get(args[4]);
                boolean computeDual;
                if (args[5].toLowerCase().contains("dual")) {
                    computeDual = true;
                } else if (args[5].toLowerCase().contains("prim")) {
                    computeDual = false;
                } else {
                    reporter.report(this, helpMessage);
                    return;
                }
                final String featuresSetName = args[6];
                final TrainConfidenceScore trainConfidenceScore = getTrainConfidenceScoreByName(featuresSetName, !computeDual);
                if (args.length == 8) {
                    try (BufferedReader br = Files.newBufferedReader(Paths.get(args[7]), Charset.defaultCharset())) {
                        mask = Mask.fromString(br.readLine().split("\\s+"));
                    }
                }
                // A missing good or bad file is not checked here; it surfaces as an IOException
                // when the reader opens it, which the catch below reports.
                if (!normal.toFile().exists()) {
                    reporter.error(this, new RuntimeException("no query file found: " + normal.toString()));
                    return;
                }
                List<CompoundWithAbstractFP<ProbabilityFingerprint>> predictedQueries = new ArrayList<>();
                List<InChI> correctInchis = new ArrayList<>();

                List<CompoundWithAbstractFP<ProbabilityFingerprint>> normalQueries = parseQueries(normal, maskedFingerprintVersion, mask);
                List<CompoundWithAbstractFP<ProbabilityFingerprint>>[] goodArr = sample(parseQueriesCorrectAndPredicted(good, maskedFingerprintVersion, null),2000);
                List<CompoundWithAbstractFP<ProbabilityFingerprint>>[] badArr = sample(parseQueriesCorrectAndPredicted(bad, maskedFingerprintVersion, null),2000);

                add(normalQueries, predictedQueries, correctInchis);
                add(goodArr, predictedQueries, correctInchis);
                add(badArr, predictedQueries, correctInchis);

                // Receives the same paired lists as train, but passes them to cross-validation
                // instead of training a single model.
                EvalConfidenceScore.crossvalidation(predictedQueries, correctInchis, statistics, maskedFingerprintVersion, outputFile, db, trainConfidenceScore);
            } else {
                reporter.report(this, helpMessage);
            }
        } catch (Exception e) {
            // Parsing, reflection and training exceptions are all reported here rather than
            // propagated.
            reporter.error(this, e);
        }
    }

    @Override
    public String getName() {
        return "confidence-extreme";
    }

    @Override
    public String getDescription() {
        return "learns a linear SVM for predicting the confidence of a csi-fingerid prediction.";
    }

    /**
     * Both lists in input are index-aligned, and the size is taken from input[0]; when sampleSize
     * is at least that size, the same array is returned unchanged. For example, with 5000 rows and
     * sampleSize 2000, the indexes 0 to 4999 are shuffled and the first 2000 are kept, and each
     * chosen index is copied from both lists so that the pairs stay together in shuffled order. A
     * new unseeded Random is used on each call, so the selection differs from run to run.
     */
    private List<CompoundWithAbstractFP<ProbabilityFingerprint>>[] sample(List<CompoundWithAbstractFP<ProbabilityFingerprint>>[] input, int sampleSize) {
        final int size = input[0].size();
        if (sampleSize >= size) return input;
        TIntArrayList list = new TIntArrayList();
        for (int i=0; i < size; ++i) list.add(i);
        shuffle(list, new Random());
        final TIntList indizes = list.subList(0, sampleSize);
        final List<CompoundWithAbstractFP<ProbabilityFingerprint>>[] output = new List[2];
        output[0] = new ArrayList<>();
        output[1] = new ArrayList<>();
        indizes.forEach(new TIntProcedure() {
            @Override
            public boolean execute(int value) {
                output[0].add(input[0].get(value));
                output[1].add(input[1].get(value));
                return true;
            }
        });
        return output;
    }

    /**
     * Swaps each position i with a random position from 0 to i, which is a forward Fisher–Yates
     * shuffle. replace returns the old value at i, and that value is written to randomIndex; when
     * randomIndex equals i, nothing changes. Example: for [0,1,2], i=2 with randomIndex 0 gives
     * [2,1,0].
     */
    private void shuffle(TIntList indizes, Random r) {
        final int size = indizes.size();
        for (int i=0; i < size; ++i) {
            final int randomIndex = r.nextInt(i+1);
            final int previous = indizes.replace(i, indizes.get(randomIndex));
            indizes.set(randomIndex, previous);
        }
    }

    /**
     * Rows of the normal file have no separate answer, so each query's own InChI is recorded as
     * the correct one.
     */
    private void add(List<CompoundWithAbstractFP<ProbabilityFingerprint>> queries, List<CompoundWithAbstractFP<ProbabilityFingerprint>> predictedQueries, List<InChI> correctInchis) {
        predictedQueries.addAll(queries);
        for (CompoundWithAbstractFP<ProbabilityFingerprint> query : queries) {
            correctInchis.add(query.getInchi());
        }
    }
    /**
     * Element [0] holds the predicted compounds with fingerprints and element [1] holds the
     * correct compounds, whose fingerprint is null; only the InChI is taken from [1]. The two
     * lists have equal length as produced by the parser and by sample.
     */
    private void add(List<CompoundWithAbstractFP<ProbabilityFingerprint>>[] queries, List<CompoundWithAbstractFP<ProbabilityFingerprint>> predictedQueries, List<InChI> correctInchis) {
        predictedQueries.addAll(queries[0]);
        List<CompoundWithAbstractFP<ProbabilityFingerprint>> correctQueries = queries[1];
        for (CompoundWithAbstractFP<ProbabilityFingerprint> query : correctQueries) {
            correctInchis.add(query.getInchi());
        }
    }

    /**
     * Returns one compound per data row, holding the row's InChI and key and a probability
     * fingerprint built from the scores after the 0/1 column.
     */
    private List<CompoundWithAbstractFP<ProbabilityFingerprint>> parseQueries(Path queryFile, MaskedFingerprintVersion maskedFingerprintVersion, Mask crossvalMask) throws IOException {
        List<CompoundWithAbstractFP<ProbabilityFingerprint>> queries = new ArrayList<>();
        String line = null, currentLine[];
        try (BufferedReader reader = Files.newBufferedReader(queryFile, Charset.forName("UTF-8"))) {
        //read first line to get the columns that include InChI and InChIKey and Fingerprint
        line = reader.readLine();
        // A file with no lines at all is rejected before any column detection.
        if (line == null) throw new RuntimeException("Empty query file");
        currentLine = line.split("\t");
        int[] colIndizes = new int[]{-1,-1,-1};
        // If the first line fails detection (for example, a header), the second line is tried.
        // Whichever line matched is also processed as the first data row, so a header is skipped
        // while a file without a header loses no row.
        if (!searchColumns(currentLine, colIndizes)) {
            // search again in the next line
            line = reader.readLine();
            if (line != null) currentLine = line.split("\t");
            if (line == null || !searchColumns(currentLine, colIndizes)) {
                throw new RuntimeException("Expect a tab separated file with an InChI column, an InChI-key in the column before that and a fingerprint (01) column");
            }
        }
        int inchiColumn = colIndizes[0];
        int inchiKeyColumn = colIndizes[1];
        int fpColumn = colIndizes[2];
        // Every field after the 0/1 column is a score. For example, with the fingerprint in field
        // 3 and 10 fields in a row, fields 4 to 9 give 6 scores. Each such field must parse as a
        // double, or a NumberFormatException ends the run. Each row takes its score count from its
        // own field count.
        int plattColumn = fpColumn+1;

        do {
            // All rows are read with the column indexes detected on one line, so they must share
            // that layout.
            currentLine = line.split("\t");
            String inchi = currentLine[inchiColumn];
            String inchkey = currentLine[inchiKeyColumn];
            double[] plattScores = new double[currentLine.length - plattColumn];
            for (int i = 0; i< plattScores.length; ++i){
                plattScores[i] = Double.parseDouble(currentLine[plattColumn+i]);
            }
            CompoundWithAbstractFP<ProbabilityFingerprint> c;
            // Without a mask the scores become the fingerprint directly; with one, they pass
            // through crossvalMask.unapply and then maskedFingerprintVersion.mask.
            if (crossvalMask == null) {
                c = new CompoundWithAbstractFP<ProbabilityFingerprint>(
                        new InChI(inchkey, inchi),
                        new ProbabilityFingerprint(maskedFingerprintVersion, plattScores)
                );
            } else {
                plattScores = crossvalMask.unapply(plattScores);
                ProbabilityFingerprint probabilityFingerprint = maskedFingerprintVersion.mask(plattScores);
                c = new CompoundWithAbstractFP<ProbabilityFingerprint>(
                        new InChI(inchkey, inchi),
                        probabilityFingerprint
                );
            }
            queries.add(c);
        } while ((line = reader.readLine()) != null);
        return queries;
        }
    }

    /**
     * Writes the InChI, key and 0/1 column indexes into columns in that order, leaving -1 where
     * nothing was found. It returns true only when both an InChI column and a 0/1 column were
     * found.
     */
    private boolean searchColumns(String[] tabs, int[] columns) {
        int inchiColumn = -1, inchiKeyColumn = -1, fpColumn = -1;
        columnLoop:for (int i=0; i < tabs.length; ++i) {
            final String s = tabs[i];
            if (inchiColumn < 0 && s.startsWith("InChI=")) {
                inchiColumn = i;
                // An InChI in the first field leaves no field for the key, so the whole line is
                // rejected.
                if (i==0) return false;
                String before = tabs[i-1];
                int length = before.length();
                // Three key forms are accepted: 14 uppercase letters; 25 characters with '-' at
                // index 14; or 27 characters with '-' at indexes 14 and 25, such as
                // ABCDEFGHIJKLMN-ABCDEFGHIJ-N. Any other length, or a digit or lowercase letter,
                // rejects the line.
                if (length == 14) {
                    for (int j=0; j < before.length(); ++j) {
                        final char c = before.charAt(j);
                        if (!(Character.isAlphabetic(c) && Character.isUpperCase(c))) {
                            return false;
                        }
                    }
                } else if (length == 25) {
                    for (int j=0; j < before.length(); ++j) {
                        final char c = before.charAt(j);
                        if (j==14) {
                            if (c != '-') return false;
                        } else if (!(Character.isAlphabetic(c) && Character.isUpperCase(c))) {
                            return false;
                        }
                    }
                } else if (length == 27) {
                    for (int j=0; j < before.length(); ++j) {
                        char c = before.charAt(j);
                        if (j==14 || j == 25) {
                            if (c != '-') return false;
                        } else if (!(Character.isAlphabetic(c) && Character.isUpperCase(c))) {
                            return false;
                        }
                    }
                } else return false;
                inchiKeyColumn = i-1;
            } else if (fpColumn < 0) {
                for (int k=0; k < s.length(); ++k) {
                    char c = s.charAt(k);
                    if (c != '0' && c != '1') continue columnLoop;
                }
                fpColumn = i;
            } else if (fpColumn >= 0 && inchiColumn >= 0) {
                break;
            }
        }
        columns[0] = inchiColumn;
        columns[1] = inchiKeyColumn;
        columns[2] = fpColumn;
        return (inchiColumn >= 0 && fpColumn >= 0);
    }

    /**
     * Works like parseQueries, but each row yields two compounds: a predicted one carrying the
     * fingerprint and a correct one with a null fingerprint. They are returned as element [0] and
     * element [1] of an array, aligned by index. Both callers in run pass a null mask, so only the
     * unmasked branch runs there.
     */
    private List<CompoundWithAbstractFP<ProbabilityFingerprint>>[] parseQueriesCorrectAndPredicted(Path queryFile, MaskedFingerprintVersion maskedFingerprintVersion, Mask crossvalMask) throws IOException {
        List<CompoundWithAbstractFP<ProbabilityFingerprint>> predictedQueries = new ArrayList<>();
        List<CompoundWithAbstractFP<ProbabilityFingerprint>> correctQueries = new ArrayList<>();
        String line = null, currentLine[];
        try (BufferedReader reader = Files.newBufferedReader(queryFile, Charset.forName("UTF-8"))) {
        //read first line to get the columns that include InChI and InChIKey and Fingerprint
        line = reader.readLine();
        if (line == null) throw new RuntimeException("Empty query file");
        currentLine = line.split("\t");
        int[] colIndizes = new int[]{-1,-1,-1,-1,-1};
        // Same header fallback as in parseQueries: the second line is tried, and whichever line
        // matched becomes the first data row.
        if (!searchColumnsCorrectAndPredicted(currentLine, colIndizes)) {
            // search again in the next line
            line = reader.readLine();
            if (line != null) currentLine = line.split("\t");
            if (line == null || !searchColumnsCorrectAndPredicted(currentLine, colIndizes)) {
                throw new RuntimeException("Expect a tab separated file with an InChI column, an InChI-key in the column before that and a fingerprint (01) column");
            }
        }
        int inchiColumn = colIndizes[0];
        int inchiKeyColumn = colIndizes[1];
        int inchiColumnPredicted = colIndizes[2];
        int inchiKeyColumnPredicted = colIndizes[3];
        int fpColumn = colIndizes[4];
        // As in parseQueries, every field after the 0/1 column is parsed as a score, and the count
        // varies with the row's length.
        int plattColumn = fpColumn+1;

        do {
            currentLine = line.split("\t");
            // The first InChI column found holds the correct structure and the second holds the
            // predicted one.
            String predictedInchi = currentLine[inchiColumnPredicted];
            String correctInchi = currentLine[inchiColumn];
            String inchkey = currentLine[inchiKeyColumn];
            String predictedKey = currentLine[inchiKeyColumnPredicted];
            double[] plattScores = new double[currentLine.length - plattColumn];
            for (int i = 0; i< plattScores.length; ++i){
                plattScores[i] = Double.parseDouble(currentLine[plattColumn+i]);
            }
            CompoundWithAbstractFP<ProbabilityFingerprint> predC, corC;
            if (crossvalMask == null) {
                predC = new CompoundWithAbstractFP<ProbabilityFingerprint>(
                        new InChI(predictedKey, predictedInchi),
                        new ProbabilityFingerprint(maskedFingerprintVersion, plattScores)
                );
                corC = new CompoundWithAbstractFP<ProbabilityFingerprint>(
                        new InChI(inchkey, correctInchi),
                        null
                );
            } else {
                plattScores = crossvalMask.unapply(plattScores);
                ProbabilityFingerprint probabilityFingerprint = maskedFingerprintVersion.mask(plattScores);
                predC = new CompoundWithAbstractFP<ProbabilityFingerprint>(
                        new InChI(predictedKey, predictedInchi),
                        probabilityFingerprint
                );
                corC = new CompoundWithAbstractFP<ProbabilityFingerprint>(
                        new InChI(inchkey, correctInchi),
                        null
                );
            }
            predictedQueries.add(predC);
            correctQueries.add(corC);
        } while ((line = reader.readLine()) != null);
        return new List[]{predictedQueries,correctQueries};
        }
    }


    /**
     * Fills columns with the correct InChI, its key, the predicted InChI, its key and the 0/1
     * column, in that order. It returns true only when both InChI columns and the 0/1 column were
     * found.
     */
    private boolean searchColumnsCorrectAndPredicted(String[] tabs, int[] columns) {
        int inchiColumn = -1, inchiKeyColumn = -1;
        int inchiColumnPredicted = -1, inchiKeyColumnPredicted = -1, fpColumn = -1;
        columnLoop:for (int i=0; i < tabs.length; ++i) {
            final String s = tabs[i];
            if (s.startsWith("InChI=")) {
                if (inchiColumn < 0) {
                    inchiColumn = i;
                } else {
                    // A third InChI column makes the line ambiguous, so it is rejected.
                    if (inchiColumnPredicted >= 0) return false;
                    inchiColumnPredicted = i;
                }
                // An InChI needs a key field before it, and here also a field after it, so the
                // first and last positions reject the line.
                if (i==0 || i==tabs.length-1) return false;
                String before = tabs[i-1];
                int length = before.length();
                if (length == 14) {
                    for (int j=0; j < before.length(); ++j) {
                        final char c = before.charAt(j);
                        if (!(Character.isAlphabetic(c) && Character.isUpperCase(c))) {
                            return false;
                        }
                    }
                } else if (length == 25) {
                    for (int j=0; j < before.length(); ++j) {
                        final char c = before.charAt(j);
                        if (j==14) {
                            if (c != '-') return false;
                        } else if (!(Character.isAlphabetic(c) && Character.isUpperCase(c))) {
                            return false;
                        }
                    }
                } else if (length == 27) {
                    for (int j=0; j < before.length(); ++j) {
                        char c = before.charAt(j);
                        if (j==14 || j == 25) {
                            if (c != '-') return false;
                        } else if (!(Character.isAlphabetic(c) && Character.isUpperCase(c))) {
                            return false;
                        }
                    }
                } else return false;
                // inchiColumnPredicted is set only when this is the second InChI column, which
                // decides which key slot receives i-1.
                if (inchiColumnPredicted < 0) {
                    inchiKeyColumn = i-1;
                } else {
                    inchiKeyColumnPredicted = i-1;
                }
            } else if (fpColumn < 0) {
                // As in searchColumns, the first all-'0'/'1' field (empty fields included) becomes
                // the fingerprint column.
                for (int k=0; k < s.length(); ++k) {
                    char c = s.charAt(k);
                    if (c != '0' && c != '1') continue columnLoop;
                }
                fpColumn = i;
            } else if (fpColumn >= 0 && inchiColumn >= 0 && inchiColumnPredicted>=0) {
                break;
            }
        }
        columns[0] = inchiColumn;
        columns[1] = inchiKeyColumn;
        columns[2] = inchiColumnPredicted;
        columns[3] = inchiKeyColumnPredicted;
        columns[4] = fpColumn;
        return (inchiColumn >= 0 && fpColumn >= 0 && inchiColumnPredicted >= 0);
    }

    /**
     * Passes no prediction, so a factory that needs one makes the three-argument version print an
     * error and return null.
     */
    private static TrainConfidenceScore getTrainConfidenceScoreByName(String methodName, boolean useLinearSVM) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return getTrainConfidenceScoreByName(methodName, useLinearSVM, null);
    }

    /**
     * Finds a method on TrainConfidenceScore whose name equals methodName, ignoring case, and that
     * takes one or two parameters; it calls that method with a null target. getMethods has no
     * defined order, so if a name has both arities, whichever comes first wins. Methods with other
     * parameter counts are ignored.
     */
    private static TrainConfidenceScore getTrainConfidenceScoreByName(String methodName, boolean useLinearSVM, Prediction prediction) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        TrainConfidenceScore trainConfidenceScore = null;
        final Method[] publicMethods = TrainConfidenceScore.class.getMethods();
        Method getTrainMethod = null;
        for (Method method : publicMethods) {
            if (method.getName().equalsIgnoreCase(methodName) && method.getParameterTypes().length == 1) {
                getTrainMethod = method;
                // useLinearSVM is boxed and passed as the single argument.
                trainConfidenceScore = (TrainConfidenceScore) getTrainMethod.invoke(null, useLinearSVM);
                break;
            } else if (method.getName().equalsIgnoreCase(methodName) && method.getParameterTypes().length == 2) {
                getTrainMethod = method;
                // Returns null instead of throwing, so the caller receives a null score object.
                if (prediction == null) {
                    System.err.println("prediction object missing but needed for method " + methodName);
                    return null;
                }
                trainConfidenceScore = (TrainConfidenceScore) getTrainMethod.invoke(null, useLinearSVM, prediction);
                break;
            }
        }
        // Stays null only when no method matched both the name and an arity of one or two, which
        // ends in NoSuchMethodException.
        if (getTrainMethod == null) throw new NoSuchMethodException(methodName + " in " + TrainConfidenceScore.class.getName());
        return trainConfidenceScore;
    }
}
