/*
 * Runs one confidence-score job (train, predict, crossvalidation or overfit) over fingerprint
 * predictions that are read from a tab-separated query file. run first fixes the compound
 * database's bio filter, then loads the trained fingerprint model and the configured mask. It then
 * dispatches on the first argument. Each branch resolves a query file, an output path and an
 * optional mask, has parseQueries turn the file into compounds with probability fingerprints, and
 * hands them to the matching EvalConfidenceScore call. searchColumns finds the InChI, InChIKey and
 * 0/1 fingerprint columns, and getTrainConfidenceScoreByName picks the feature set through a
 * reflective factory lookup.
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

public class ConfidenceScoreAdv implements CliTool {
    /**
     * Shown with no arguments, with a help flag, with an unknown command, with a wrong argument
     * count, or when the solver word contains neither "dual" nor "prim".
     */
    private static final String helpMessage = "usage: \n" +
            "command 'train': train a model \n" +
            "       train <queryFile> <path to outputModel> <solve 'primal' or 'dual'> <FeatureSet> [<maskfile>]\n" +
            "command 'predict': predict using trained model\n" +
            "       predict <queryFile> <modelFile> <outputFile> [<maskfile>]\n" +
            "command 'crossvalidation': crossvalidation on a dataset \n" +
            "       crossvalidation <queryFile> <outputFile> <solve 'primal' or 'dual'> <FeatureSet> [<maskfile>]\n" +
            "or simply: 'train [primal|dual] <FeatureSet>' or 'predict' or 'crossvalidation [primal|dual] <FeatureSet>'\n" +
            "adding --pubchem as last command causes the tool to search in whole pubchem";

    @Override
    public void run(ToolSet tools, Configuration config, Reporter reporter) {
        String[] args = config.getArgs();
        // String.matches needs the whole argument to match, so "help", "-help" and "--help" all
        // print usage, but "helpme" does not.
        if (args.length == 0 || args[0].matches("-*help")) {
            reporter.report(this, helpMessage);
            return;
        }

        //-- initialize Chemical Database --//
        ChemicalDatabase db = null;
        try {
            db = config.getFingerprintDb();
            //final setup: biofilter
            if(args[args.length-1].toLowerCase().equals("--pubchem")){
                db.setBioFilter(BioFilter.ALL);
                // The flag is removed so that the argument-count checks below never count it; for
                // example "predict --pubchem" becomes the one-element default form of predict.
                args = Arrays.copyOf(args, args.length-1);
            } else {
                // Without the flag, every search is limited to biological compounds.
                db.setBioFilter(BioFilter.ONLY_BIO);
            }
        } catch (DatabaseException e) {
            reporter.error(this, e);
            return;
        }
        if (db == null) {
            reporter.error(this, new RuntimeException("no Chemical database found"));
            return;
        }

        TrainedCSIFingerId fingerid;
        Mask crossvalMask;
        try {
            // The model and the configured mask are loaded for every command, but the mask is only
            // used by the short three-argument forms.
            fingerid = TrainedCSIFingerId.load(config.fingeridFile());
            crossvalMask = config.getMask();
        } catch (IOException e) {
            reporter.error(this,e);
            return;
        }

        // These per-position performance statistics go to train, crossvalidation and overfit;
        // predict does not take them.
        PredictionPerformance[] statistics = fingerid.getPredictionPerformances();

        MaskedFingerprintVersion maskedFingerprintVersion = fingerid.getMaskedFingerprintVersion();

        // Any failure from here on reaches the catch at the end and is reported as an error rather
        // than propagating. This covers reflection lookups, unreadable files, unparsable numbers
        // and mask files.
        try {
            //-- read command and find search strategy--//
            if(args[0].toLowerCase().equals("train")) {
                Path queryFile;
                Mask mask = null;
                Path outputFile; //path to outputModel
                TrainConfidenceScore trainConfidenceScore;
                // The short form needs exactly three arguments, and the second must name a solver.
                // Any other three-argument call falls through to the wrong-count message.
                if (args.length == 3 && (args[1].toLowerCase().contains("dual") || args[1].toLowerCase().contains("prim"))) {
                    // In short-form train the query file is the crossvalidation prediction file,
                    // read with the configured mask, as crossvalidation and overfit do.
                    queryFile = config.getCrossvalidationPredictionFile().toPath();
                    mask = crossvalMask;
                    outputFile = config.confidenceScoreModel().toPath();

                    boolean computeDual;
                    if (args[1].toLowerCase().contains("dual")) {
                        computeDual = true;
                    } else if (args[1].toLowerCase().contains("prim")) {
                        computeDual = false;
                    } else {
                        reporter.report(this, helpMessage);
                        return;
                    }
                    String featuresSetName = args[2];
                    // The flag is inverted: "primal" asks for a linear SVM. For example, "train
                    // primal X" resolves getTrainConfidenceScoreByName("X", true).
                    trainConfidenceScore = getTrainConfidenceScoreByName(featuresSetName, !computeDual);

                } else if (args.length == 5 || args.length == 6) {
                    // In the long form, all positions are fixed: query, model output, solver,
                    // feature set and an optional mask file.
                    queryFile = Paths.get(args[1]);
                    outputFile = Paths.get(args[2]);

                    boolean computeDual;
                    if (args[3].toLowerCase().contains("dual")) {
                        computeDual = true;
                    } else if (args[3].toLowerCase().contains("prim")) {
                        computeDual = false;
                    } else {
                        reporter.report(this, helpMessage);
                        return;
                    }

                    String featuresSetName = args[4];
                    trainConfidenceScore = getTrainConfidenceScoreByName(featuresSetName, !computeDual);

                    if (args.length == 6) {
                        // Only the first line of the mask file is read and split on whitespace. An
                        // empty file gives a null line, and the resulting exception is reported by
                        // the outer catch.
                        try (BufferedReader br = Files.newBufferedReader(Paths.get(args[5]), Charset.defaultCharset())) {
                        mask = Mask.fromString(br.readLine().split("\\s+"));
                        }
                    }
                } else {
                    reporter.report(this, "Wrong number of arguments.\n" + helpMessage);
                    return;
                }

                // This check runs before parsing, so a missing file is reported with its path
                // instead of as a bare I/O error.
                if (!queryFile.toFile().exists()) {
                    reporter.error(this, new RuntimeException("no query file found: " + queryFile.toString()));
                    return;
                }

                List<CompoundWithAbstractFP<ProbabilityFingerprint>> queries = this.parseQueries(queryFile, maskedFingerprintVersion, mask);
                // Trains on all parsed queries and writes the resulting model to outputFile.
                EvalConfidenceScore.train(queries, statistics, maskedFingerprintVersion, outputFile, db, trainConfidenceScore);
                return;
            }else if(args[0].toLowerCase().equals("predict")) {
                Path queryFile;
                Path modelFile;
                Path outputFile;
                Mask mask=null;
                // With no further arguments, every path comes from the configuration and no mask
                // is applied.
                if(args.length==1){
                    queryFile = config.getIndependentOutputFile().toPath();
                    modelFile =config.confidenceScoreModel().toPath();
                    // The result file always lands in the configured confidence directory under a
                    // fixed name.
                    outputFile = config.confidenceScoreDir().toPath().resolve("independent_confidenceScore.csv");;

                } else if (args.length == 4 || args.length == 5) {
                    queryFile = Paths.get(args[1]);
                    modelFile = Paths.get(args[2]);
                    outputFile = Paths.get(args[3]);

                    if (args.length == 5) {
                        try (BufferedReader br = Files.newBufferedReader(Paths.get(args[4]), Charset.defaultCharset())) {
                            mask = Mask.fromString(br.readLine().split("\\s+"));
                        }
                    }
                }else{
                    reporter.report(this, "Wrong number of arguments.\n" + helpMessage);
                    return;
                }

                List<CompoundWithAbstractFP<ProbabilityFingerprint>> queries = this.parseQueries(queryFile, maskedFingerprintVersion, mask);
                // Prediction reads an existing model file instead of building a
                // TrainConfidenceScore, so no solver or feature set is parsed here.
                EvalConfidenceScore.predict(queries, maskedFingerprintVersion, modelFile, outputFile, db);
                return;
            }else if(args[0].toLowerCase().equals("crossvalidation")) {
                Path queryFile;
                Mask mask = null;
                Path outputFile;
                TrainConfidenceScore trainConfidenceScore;
                // Argument handling matches train. The only differences are that the short form
                // writes a CSV into the confidence directory and the long form's second argument
                // is a result file, not a model.
                if (args.length == 3 && (args[1].toLowerCase().contains("dual") || args[1].toLowerCase().contains("prim"))) {
                    queryFile = config.getCrossvalidationPredictionFile().toPath();
                    mask = crossvalMask;
                    outputFile = config.confidenceScoreDir().toPath().resolve("crossvalidation_confidenceScore.csv");;

                    boolean computeDual;
                    if (args[1].toLowerCase().contains("dual")) {
                        computeDual = true;
                    } else if (args[1].toLowerCase().contains("prim")) {
                        computeDual = false;
                    } else {
                        reporter.report(this, helpMessage);
                        return;
                    }
                    String featuresSetName = args[2];
                    trainConfidenceScore = getTrainConfidenceScoreByName(featuresSetName, !computeDual);

                } else if (args.length == 5 || args.length == 6) {
                    queryFile = Paths.get(args[1]);
                    outputFile = Paths.get(args[2]);

                    boolean computeDual;
                    if (args[3].toLowerCase().contains("dual")) {
                        computeDual = true;
                    } else if (args[3].toLowerCase().contains("prim")) {
                        computeDual = false;
                    } else {
                        reporter.report(this, helpMessage);
                        return;
                    }

                    String featuresSetName = args[4];
                    trainConfidenceScore = getTrainConfidenceScoreByName(featuresSetName, !computeDual);

                    if (args.length == 6) {
                        try (BufferedReader br = Files.newBufferedReader(Paths.get(args[5]), Charset.defaultCharset())) {
                            mask = Mask.fromString(br.readLine().split("\\s+"));
                        }
                    }
                } else {
                    reporter.report(this, "Wrong number of arguments.\n" + helpMessage);
                    return;
                }

                if (!queryFile.toFile().exists()) {
                    reporter.error(this, new RuntimeException("no query file found: " + queryFile.toString()));
                    return;
                }

                List<CompoundWithAbstractFP<ProbabilityFingerprint>> queries = this.parseQueries(queryFile, maskedFingerprintVersion, mask);
                // The same queries and feature set as in training are used, but evaluated by
                // cross-validation.
                EvalConfidenceScore.crossvalidation(queries, statistics, maskedFingerprintVersion, outputFile, db, trainConfidenceScore);
                return;
            }else if(args[0].toLowerCase().equals("overfit")) {
                Path queryFile;
                Mask mask = null;
                Path outputFile;
                TrainConfidenceScore trainConfidenceScore;
                // Argument handling matches crossvalidation; only the default result file name
                // differs.
                if (args.length == 3 && (args[1].toLowerCase().contains("dual") || args[1].toLowerCase().contains("prim"))) {
                    queryFile = config.getCrossvalidationPredictionFile().toPath();
                    mask = crossvalMask;
                    outputFile = config.confidenceScoreDir().toPath().resolve("overfit_confidenceScore.csv");;

                    boolean computeDual;
                    if (args[1].toLowerCase().contains("dual")) {
                        computeDual = true;
                    } else if (args[1].toLowerCase().contains("prim")) {
                        computeDual = false;
                    } else {
                        reporter.report(this, helpMessage);
                        return;
                    }
                    String featuresSetName = args[2];
                    trainConfidenceScore = getTrainConfidenceScoreByName(featuresSetName, !computeDual);

                } else if (args.length == 5 || args.length == 6) {
                    queryFile = Paths.get(args[1]);
                    outputFile = Paths.get(args[2]);

                    boolean computeDual;
                    if (args[3].toLowerCase().contains("dual")) {
                        computeDual = true;
                    } else if (args[3].toLowerCase().contains("prim")) {
                        computeDual = false;
                    } else {
                        reporter.report(this, helpMessage);
                        return;
                    }

                    String featuresSetName = args[4];
                    trainConfidenceScore = getTrainConfidenceScoreByName(featuresSetName, !computeDual);

                    if (args.length == 6) {
                        try (BufferedReader br = Files.newBufferedReader(Paths.get(args[5]), Charset.defaultCharset())) {
                            mask = Mask.fromString(br.readLine().split("\\s+"));
                        }
                    }
                } else {
                    reporter.report(this, "Wrong number of arguments.\n" + helpMessage);
                    return;
                }

                if (!queryFile.toFile().exists()) {
                    reporter.error(this, new RuntimeException("no query file found: " + queryFile.toString()));
                    return;
                }

                List<CompoundWithAbstractFP<ProbabilityFingerprint>> queries = this.parseQueries(queryFile, maskedFingerprintVersion, mask);
                // Uses the same inputs as crossvalidation, but evaluated through the overfit
                // routine.
                EvalConfidenceScore.overfit(queries, statistics, maskedFingerprintVersion, outputFile, db, trainConfidenceScore);
                return;
            } else{
                // An unknown command, including "--pubchem" left alone, only prints usage.
                reporter.report(this, helpMessage);
                return;

            }
        } catch (Exception e) {
            // Errors are reported, not rethrown, so the tool returns normally even after a
            // failure.
            reporter.error(this, e);
        }
    }

    @Override
    public String getName() {
        // This name is the tool's fixed identifier, returned unchanged on every call.
        return "confidence_adv";
    }

    @Override
    public String getDescription() {
        return "learns a linear SVM for predicting the confidence of a csi-fingerid prediction.";
    }

    /**
     * Reads one compound per row from the first row whose columns match. If the first line does
     * not match, the second is tried, so a single header row is skipped. A null mask keeps the
     * parsed scores as they are.
     */
    private List<CompoundWithAbstractFP<ProbabilityFingerprint>> parseQueries(Path queryFile, MaskedFingerprintVersion maskedFingerprintVersion, Mask crossvalMask) throws IOException {
        List<CompoundWithAbstractFP<ProbabilityFingerprint>> queries = new ArrayList<>();
        String line = null;
        // The query file is decoded as UTF-8, while mask files in run use the platform default
        // charset.
        try (final BufferedReader reader = Files.newBufferedReader(queryFile, Charset.forName("UTF-8"))) {
        line = reader.readLine();

        // guess input format
        if (line == null) {
            // An empty file is rejected before any column detection.
            throw new RuntimeException("Empty query file");
        }
        String[] currentLine = line.split("\t");
        int[] colIndizes = new int[]{-1, -1, -1};
        // When the first row fails detection it is treated as a header and dropped. If the second
        // row also fails, or is absent, the file is rejected.
        if (!searchColumns(currentLine, colIndizes)) {
            line = reader.readLine();
            if (line != null) {
                currentLine = line.split("\t");
            }
            if (line == null || !searchColumns(currentLine, colIndizes)) {
                throw new RuntimeException("Expect a tab separated file with an InChI column, an InChI-key in the column before that and a fingerprint (01) column");
            }
        }
        final int inchiColumn = colIndizes[0];
        final int inchiKeyColumn = colIndizes[1];
        final int fpColumn = colIndizes[2];
        // Every column after the 0/1 fingerprint column is read as a probability. For example,
        // "KEY\tInChI=...\t0101\t0.9\t0.1" gives InChIKey 0, InChI 1, fingerprint 2 and scores
        // from column 3 onward.
        final int plattColumn = fpColumn+1;
        // read remaining query lines
        do {
            // The first pass re-splits the row that matched detection, so that row is parsed as
            // data too; later passes split each newly read line.
            currentLine = line.split("\t");

            String inchi = (currentLine[inchiColumn]);
            String inchkey = (currentLine[inchiKeyColumn]);
            // The score count comes from each row's own column count, so rows with different
            // widths give fingerprints of different lengths.
            double[] plattScores = new double[currentLine.length - plattColumn];
            for (int i = 0; i < plattScores.length; i++) {
                plattScores[i] = Double.parseDouble(currentLine[plattColumn+i]);
            }
            CompoundWithAbstractFP<ProbabilityFingerprint> c;
            if(crossvalMask==null) {
                c = new CompoundWithAbstractFP<>(new InChI(inchkey, inchi), new ProbabilityFingerprint(maskedFingerprintVersion, plattScores));
            }else{
                // With a mask, the raw scores first go through the mask's unapply and are then
                // reduced through the fingerprint version's mask method.
                plattScores=crossvalMask.unapply(plattScores);
                ProbabilityFingerprint probabilityFingerprint = maskedFingerprintVersion.mask(plattScores);
                c = new CompoundWithAbstractFP<>(new InChI(inchkey,inchi),probabilityFingerprint);
            }
            queries.add(c);
        } while ((line = reader.readLine()) != null);
        return queries;
        }
    }

    /**
     * Given a query specified as set of columns in a tab separated file, find the columns for InChI, InChIKey and Fingerprint
     */
    private boolean searchColumns(String[] tabs, int[] indices) {
        // Detection works on one row at a time; any column not already claimed by the InChI test
        // can become the fingerprint column.
        int inchiColumn=-1, inchiKeyColumn=-1, fpColumn=-1;

        // The label lets the inner character loop skip to the next column as soon as a non-0/1
        // character is seen.
        columns:
        for (int i = 0; i < tabs.length; i++) {
            String s = tabs[i];
            // Only the first column starting with "InChI=" is taken. The column before it must
            // look like an InChIKey, or detection fails at once.
            if (inchiColumn < 0 && s.startsWith("InChI=")) {
                inchiColumn = i;
                // check inchiKeyColumn
                if (i==0) return false;
                else {
                    String before = tabs[i-1];
                    // should follow the inchi key format
                    int length = before.length();
                    // Three key shapes are accepted: 14 upper-case letters; 25 characters with a
                    // hyphen at index 14; and 27 characters with hyphens at indices 14 and 25.
                    // Digits or lower-case letters anywhere reject the row.
                    if (length==14) {
                        for (int j = 0; j < before.length(); j++) {
                            char c = before.charAt(j);
                            if (!Character.isAlphabetic(c) || !Character.isUpperCase(c)) {
                                return false;
                            }
                        }
                    } else if (length==25){
                        // For 25 characters, this is a 14-letter block, a hyphen, then 10 letters.
                        for (int j = 0; j < before.length(); j++) {
                            char c = before.charAt(j);
                            if (j == 14) {
                                if (c != '-')
                                    return false;
                            } else {
                                if (!Character.isAlphabetic(c) || !Character.isUpperCase(c))
                                    return false;
                            }
                        }
                    } else if (length==27) {
                        // For 27 characters, this is 14 letters, a hyphen, 10 letters, a hyphen,
                        // then one letter.
                        for (int j = 0; j < before.length(); j++) {
                            char c = before.charAt(j);
                            if (j == 14 || j==25) {
                                if (c != '-')
                                    return false;
                            } else {
                                if (!Character.isAlphabetic(c) || !Character.isUpperCase(c))
                                    return false;
                            }
                        }
                    } else return false;
                }
                // Early returns above skip these assignments and leave indices untouched, so
                // callers must rely on the boolean result.
                inchiKeyColumn = i-1;
            } else if (fpColumn < 0) {
                // only a column made of 0s and 1s is a fingerprint
                for (int k = 0; k < s.length(); k++) {
                    // An empty column has no characters to reject, so it also qualifies as a
                    // fingerprint column.
                    char c = s.charAt(k);
                    if (!(c=='0' || c=='1')) {
                        continue columns;
                    }
                }
                // Only the first all-0/1 column is kept, and it may come before or after the InChI
                // column.
                fpColumn=i;
            } else if (fpColumn >= 0 && inchiColumn >= 0) {
                // Scanning stops at the first column seen after both InChI and fingerprint are
                // known.
                break;
            }
        }
        indices[0]=inchiColumn;
        indices[1]=inchiKeyColumn;
        indices[2]=fpColumn;
        // A row succeeds only with both an InChI and a fingerprint column; the InChIKey column is
        // always set when the InChI column is.
        return inchiColumn >= 0 && fpColumn >= 0;
    }

    /**
     * Passes no prediction, so factories that need two parameters make the lookup return null
     * instead of a trainer.
     */
    private static TrainConfidenceScore getTrainConfidenceScoreByName(String methodName, boolean useLinearSVM) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return getTrainConfidenceScoreByName(methodName, useLinearSVM, null);
    }

    private static TrainConfidenceScore getTrainConfidenceScoreByName(String methodName, boolean useLinearSVM, Prediction prediction) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
        TrainConfidenceScore trainConfidenceScore = null;

        // getMethods includes inherited public methods, and their order is unspecified. If one
        // name has both a one- and a two-parameter variant, either may be chosen.
        Method[] methods = TrainConfidenceScore.class.getMethods();
        Method getTrainMethod = null;
        for (Method method : methods) {
            // Names are compared case-insensitively, so "myfeatures" and "MyFeatures" pick the
            // same factory.
            if (method.getName().equalsIgnoreCase(methodName) && method.getParameterTypes().length == 1) {
                getTrainMethod = method;
                // The null receiver means the factory must be static, and the boolean is passed as
                // its only argument.
                trainConfidenceScore = (TrainConfidenceScore) getTrainMethod.invoke(null, useLinearSVM);
                break;
            } else if (method.getName().equalsIgnoreCase(methodName) && method.getParameterTypes().length == 2) {
                getTrainMethod = method;
                // A missing prediction is reported on standard error and yields null rather than
                // an exception.
                if (prediction == null) {
                    System.err.println("prediction object missing but needed for method "+methodName);
                    return null;
                }
                trainConfidenceScore = (TrainConfidenceScore) getTrainMethod.invoke(null, useLinearSVM, prediction);
                break;
            }
        }
        // An unknown feature-set name throws here, and run's outer catch reports it.
        if (getTrainMethod == null) throw new NoSuchMethodException(methodName + " in " + TrainConfidenceScore.class.getName());
        return trainConfidenceScore;
    }
}
