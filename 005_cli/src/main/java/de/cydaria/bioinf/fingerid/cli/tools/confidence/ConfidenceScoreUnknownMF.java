/*
 * Command-line tool that trains, applies or cross-validates a confidence score model for
 * fingerprint-based structure predictions. run first chooses the database filter: a trailing
 * --pubchem means ALL, otherwise ONLY_BIO. It then loads the trained fingerprint model and the
 * configured mask, and dispatches on the first argument. Each command takes its file paths from
 * configuration defaults (short form) or from explicit arguments. It reads the tab-separated query
 * file through parseQueries, which locates its columns with searchColumns, and passes predicted
 * compounds plus correct InChIs to EvalConfidenceScore. The trainer object comes from
 * getTrainConfidenceScoreByName, which looks up a factory method on TrainConfidenceScore by
 * feature-set name.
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

public class ConfidenceScoreUnknownMF implements CliTool {
    /**
     * Shown for a help request, for a wrong argument count, for an unrecognised primal/dual word
     * and for an unknown command.
     */
    private final static String helpMessage = "" +
            "usage: \n" +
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
        // matches() must match the whole argument, so "help", "-help" and "--help" all show usage,
        // but "helpme" does not.
        if (args.length == 0 || args[0].matches("-*help")) {
            reporter.report(this, helpMessage);
            return;
        }
        // get ChemicalDatabase
        ChemicalDatabase db = null;
        try{
            db = config.getFingerprintDb();
            // The flag is compared case-insensitively and cut off the array here, so the
            // argument-count checks below never see it.
            if (args[args.length-1].toLowerCase().equals("--pubchem")) {
                db.setBioFilter(BioFilter.ALL);
                args = Arrays.copyOf(args, args.length-1);
            } else {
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
            // The loaded model supplies the prediction statistics and masked fingerprint version
            // used by every command; the configured mask is the default for the short train and
            // crossvalidation forms.
            fingerid = TrainedCSIFingerId.load(config.fingeridFile());
            crossvalMask = config.getMask();
        } catch (IOException e) {
            reporter.error(this, e);
            return;
        }
        PredictionPerformance[] statistics = fingerid.getPredictionPerformances();
        MaskedFingerprintVersion maskedFingerprintVersion = fingerid.getMaskedFingerprintVersion();

        try{

            // Short form "train primal|dual <FeatureSet>" needs exactly three arguments and reads
            // the crossvalidation prediction file and model path from the configuration. Any other
            // shape needs the explicit five- or six-argument form.
            if (args[0].toLowerCase().equals("train")) {
                Mask mask = crossvalMask;
                Path queryFile, outputFile;
                TrainConfidenceScore trainConfidenceScore;

                // search files in out directory
                if (args.length == 3 && (args[1].toLowerCase().contains("dual") || args[1].toLowerCase().contains("prim"))) {
                    queryFile = config.getCrossvalidationPredictionFile().toPath();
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
                    final String featuresSetName = args[2];

                    // The flag is inverted: "primal" gives computeDual false, so true is passed as
                    // useLinearSVM, while "dual" passes false.
                    trainConfidenceScore = getTrainConfidenceScoreByName(featuresSetName, !computeDual);
                } else {
                // take specified files
                    if (args.length != 5 && args.length != 6) {
                        reporter.report(this, "Wrong number of arguments.\n" + helpMessage);
                        return;
                    }
                    queryFile = Paths.get(args[1]);
                    outputFile = Paths.get(args[2]);

                    boolean computeDual;
                    // The match is by substring and "dual" is tested first, so a word such as
                    // "dualprimal" selects dual.
                    if (args[3].toLowerCase().contains("dual")){
                        computeDual = true;
                    } else if (args[3].toLowerCase().contains("prim")) {
                        computeDual = false;
                    } else {
                        reporter.report(this, helpMessage);
                        return;
                    }

                    String featuresSetName = args[4];
                    trainConfidenceScore = getTrainConfidenceScoreByName(featuresSetName, !computeDual);

                    // Only the first line of the mask file is read; it is split on runs of
                    // whitespace and the tokens go to Mask.fromString, replacing the configured
                    // mask.
                    if(args.length == 6){
                        try (BufferedReader br = Files.newBufferedReader(Paths.get(args[5]), Charset.defaultCharset())) {
                            mask = Mask.fromString(br.readLine().split("\\s+"));
                        }
                    }
                }

                // Checked before parsing so a missing file is reported by path instead of
                // surfacing as an I/O exception from the reader.
                if(!queryFile.toFile().exists()){
                    reporter.error(this, new RuntimeException("no query file found: " + queryFile.toString()));
                    return;
                }

                List<CompoundWithAbstractFP<ProbabilityFingerprint>>[] arr = parseQueries(queryFile, maskedFingerprintVersion, mask);
                List<CompoundWithAbstractFP<ProbabilityFingerprint>> predictedQueries = arr[0]; List<CompoundWithAbstractFP<ProbabilityFingerprint>> correctQueries = arr[1];
                // Only the InChIs of the correct compounds are kept; parseQueries always gives
                // them a null fingerprint, so nothing else is lost.
                List<InChI> correctInchis = new ArrayList<>(); for(CompoundWithAbstractFP<ProbabilityFingerprint> query : correctQueries){correctInchis.add(query.getInchi());}

                de.cydaria.bioinf.ConfidenceScore.EvalConfidenceScore.train(predictedQueries, correctInchis, statistics, maskedFingerprintVersion, outputFile, db, trainConfidenceScore);
                return;
            }

            if (args[0].toLowerCase().equals("predict")){
                // The mask starts null and the short form leaves it null, so default predictions
                // are parsed without any mask, unlike the short train and crossvalidation forms.
                Path queryFile, modelFile, outputFile; Mask mask = null;

                // search files in out directory
                if (args.length == 1) {
                    // The short form needs no further arguments: the independent predictions, the
                    // trained model and a fixed output name in the confidence score directory.
                    queryFile = config.getIndependentOutputFile().toPath();
                    modelFile = config.confidenceScoreModel().toPath();
                    outputFile = config.confidenceScoreDir().toPath().resolve("independent_confidenceScore.csv");
                } else {
                // take specified files
                    if (args.length != 4 && args.length != 5) {
                        reporter.report(this, "Wrong number of arguments.\n" + helpMessage);
                        return;
                    }
                    queryFile = Paths.get(args[1]);
                    modelFile = Paths.get(args[2]);
                    outputFile = Paths.get(args[3]);
                    if(args.length == 5){
                        try (BufferedReader br = Files.newBufferedReader(Paths.get(args[4]), Charset.defaultCharset())) {
                            mask = Mask.fromString(br.readLine().split("\\s+"));
                        }
                    }

                }

                List<CompoundWithAbstractFP<ProbabilityFingerprint>>[] arr = parseQueries(queryFile, maskedFingerprintVersion, mask);
                List<CompoundWithAbstractFP<ProbabilityFingerprint>> predictedQueries = arr[0]; List<CompoundWithAbstractFP<ProbabilityFingerprint>> correctQueries = arr[1];
                List<InChI> correctInchis = new ArrayList<>(); for(CompoundWithAbstractFP<ProbabilityFingerprint> query : correctQueries){correctInchis.add(query.getInchi());}

                // Prediction needs neither the performance statistics nor a trainer, only the
                // stored model file.
                EvalConfidenceScore.predict(predictedQueries, correctInchis, maskedFingerprintVersion, modelFile, outputFile, db);
                return;
            }

            if (args[0].toLowerCase().equals("crossvalidation")){
                Path queryFile, outputFile; Mask mask = null;
                TrainConfidenceScore trainConfidenceScore;
                // search files in out directory
                if (args.length == 3 && (args[1].toLowerCase().contains("dual") || args[1].toLowerCase().contains("prim"))) {
                    queryFile = config.getCrossvalidationPredictionFile().toPath();
                    mask = crossvalMask;
                    // The default output has a fixed name inside the confidence score directory,
                    // beside the independent prediction output.
                    outputFile = config.confidenceScoreDir().toPath().resolve("crossvalidation_confidenceScore.csv");
                    boolean computeDual;
                    if (args[1].toLowerCase().contains("dual")) {
                        computeDual = true;
                    } else if (args[1].toLowerCase().contains("prim")) {
                        computeDual = false;
                    } else {
                        reporter.report(this, helpMessage);
                        return;
                    }

                    final String featuresSetName = args[2];

                    trainConfidenceScore = getTrainConfidenceScoreByName(featuresSetName, !computeDual);

                } else {
                // take specified files
                    if (args.length != 5 && args.length != 6) {
                        reporter.report(this, "Wrong number of arguments.\n" + helpMessage);
                        return;
                    }
                    queryFile = Paths.get(args[1]);
                    outputFile = Paths.get(args[2]);

                    boolean computeDual;
                    if (args[3].toLowerCase().contains("dual")){
                        computeDual = true;
                    } else if (args[3].toLowerCase().contains("prim")) {
                        computeDual = false;
                    } else {
                        reporter.report(this, helpMessage);
                        return;
                    }

                    String featuresSetName = args[4];

                    trainConfidenceScore = getTrainConfidenceScoreByName(featuresSetName, !computeDual);

                    if(args.length == 6){
                        try (BufferedReader br = Files.newBufferedReader(Paths.get(args[5]), Charset.defaultCharset())) {
                            mask = Mask.fromString(br.readLine().split("\\s+"));
                        }
                    }
                }
                if(!queryFile.toFile().exists()){
                    reporter.error(this, new RuntimeException("no query file found: " + queryFile.toString()));
                    return;
                }

                List<CompoundWithAbstractFP<ProbabilityFingerprint>>[] arr = parseQueries(queryFile, maskedFingerprintVersion, mask);
                List<CompoundWithAbstractFP<ProbabilityFingerprint>> predictedQueries = arr[0]; List<CompoundWithAbstractFP<ProbabilityFingerprint>> correctQueries = arr[1];
                List<InChI> correctInchis = new ArrayList<>(); for(CompoundWithAbstractFP<ProbabilityFingerprint> query : correctQueries){correctInchis.add(query.getInchi());}

                EvalConfidenceScore.crossvalidation(predictedQueries, correctInchis, statistics, maskedFingerprintVersion, outputFile, db, trainConfidenceScore);
                return;
            }

            // Reached only when the first argument names none of the three commands.
            reporter.report(this, helpMessage);
          } catch (Exception e) {
              reporter.error(this, e);
              return;
          }
    }

    @Override
    public String getName() {
        return "confidence_unknown-mf";
    }

    @Override
    public String getDescription() {
        return "learns a linear SVM for predicting the confidence of a csi-fingerid prediction.";
    }

    /**
     * Returns two index-aligned lists: element 0 holds predicted compounds with probability
     * fingerprints, element 1 the correct compounds with null fingerprints, one entry of each per
     * data line.
     */
    private List<CompoundWithAbstractFP<ProbabilityFingerprint>>[] parseQueries(Path queryFile, MaskedFingerprintVersion maskedFingerprintVersion, Mask crossvalMask) throws IOException {
        List<CompoundWithAbstractFP<ProbabilityFingerprint>> predictedQueries = new ArrayList<>();
        List<CompoundWithAbstractFP<ProbabilityFingerprint>> correctQueries = new ArrayList<>();
        String line = null;
        try (BufferedReader reader = Files.newBufferedReader(queryFile, Charset.forName("UTF-8"))) {
        line = reader.readLine();
        // An empty file is rejected at once, because column detection needs at least one line.
        if (line == null) throw new RuntimeException("Empty query file");
        String[] currentLine = line.split("\t");
        int[] colIndizes = new int[]{-1, -1, -1, -1, -1};
        // The first line is tried as data; if its columns cannot be found it is treated as a
        // header and the second line must match instead.
        if (!searchColumns(currentLine, colIndizes)) {
            line = reader.readLine();
            if (line != null) currentLine = line.split("\t");
            if (line == null || !searchColumns(currentLine, colIndizes)) {
                throw new RuntimeException("Expect a tab separated file with an InChI column, an InChI-key in the column before that and a fingerprint (01) column");
            }
        }
        // prepare predictions for the following internal confidence score learning:
        final int inchiColumn = colIndizes[0], inchiKeyColumn = colIndizes[1];
        final int inchiColumnPredicted = colIndizes[2], inchiKeyColumnPredicted = colIndizes[3];
        // Platt scores begin in the column after the 0/1 fingerprint and run to the end of each
        // line. Example: with fpColumn 4 and ten fields, scores are read from columns 5 to 9, five
        // values.
        final int fpColumn = colIndizes[4], plattColumn = fpColumn + 1;
        // A do-while, so the line used to detect the columns is also parsed as data; column
        // positions stay fixed for all later lines.
        do {
            currentLine = line.split("\t");
            final String predictedInchi = currentLine[inchiColumnPredicted], correctInchi = currentLine[inchiColumn], inchkey = currentLine[inchiKeyColumn], predictedKey = currentLine[inchiKeyColumnPredicted];
            double[] plattScores = new double[currentLine.length-plattColumn];
            for (int i = 0; i < plattScores.length; ++i) {
                plattScores[i] = Double.parseDouble(currentLine[plattColumn+i]);
            }
            CompoundWithAbstractFP<ProbabilityFingerprint> predC, corC;
            // Without a mask the score vector is wrapped directly with the model's masked
            // fingerprint version, so its length must already fit that version.
            if (crossvalMask == null) {
                predC = new CompoundWithAbstractFP<ProbabilityFingerprint>(
                        new InChI(predictedKey, predictedInchi),
                        new ProbabilityFingerprint(maskedFingerprintVersion, plattScores)                );

                corC = new CompoundWithAbstractFP<ProbabilityFingerprint>(
                        new InChI(inchkey, correctInchi),
                        null);
            } else {
                // With a mask the scores pass through crossvalMask.unapply and then
                // maskedFingerprintVersion.mask, mapping the row from the mask's layout to the
                // loaded model's fingerprint version.
                plattScores = crossvalMask.unapply(plattScores);
                ProbabilityFingerprint probabilityFingerprint = maskedFingerprintVersion.mask(plattScores);
                predC = new CompoundWithAbstractFP<ProbabilityFingerprint>(
                        new InChI(predictedKey, predictedInchi),
                        probabilityFingerprint);

                corC = new CompoundWithAbstractFP<ProbabilityFingerprint>(
                        new InChI(inchkey, correctInchi),
                        null);

            }

            predictedQueries.add(predC);
            correctQueries.add(corC);
        } while ((line = reader.readLine()) != null);
        }
        // A raw generic array is created, hence the unchecked conversion to the declared return
        // type.
        return new List[]{predictedQueries, correctQueries};
    }

    /**
     * Scans one tab-split line. The first field starting with "InChI=" is taken as the correct
     * InChI and the second as the predicted one, each with its key in the field just before it.
     * The first all-0/1 field is taken as the fingerprint. Returns true only when all three are
     * found.
     */
    private boolean searchColumns(String[] tabs, int[] columnIndices) {
        int inchiColumn = -1, inchiKeyColumn = -1;
        int inchiColumnPredicted = -1, inchiKeyColumnPredicted = -1;
        int fpColumn = -1;
        outer: for (int i=0; i < tabs.length; ++i){
            String s = tabs[i];
            if (s.startsWith("InChI=")) {
                if (inchiColumn < 0) {
                    inchiColumn = i;
                } else if (inchiColumnPredicted < 0) {
                    inchiColumnPredicted = i;
                } else return false;
                // An InChI in the first column has no key column before it, and one in the last
                // column would leave no room for the fingerprint and scores after it.
                if (i == 0) return false;
                if (i == tabs.length-1) return false;
                final String before = tabs[i-1];
                final int length = before.length();
                // Accepted key shapes: 14 uppercase letters; 25 characters with '-' at index 14;
                // or 27 characters with '-' at indices 14 and 25. Any other length rejects the
                // line.
                if (length == 14) {
                    for (int j=0; j < before.length(); ++j) {
                        char c = before.charAt(j);
                        // Character.isUpperCase accepts any Unicode uppercase letter, not only A
                        // to Z.
                        if (Character.isAlphabetic(c) && Character.isUpperCase(c)) continue;
                        else return false;
                    }
                } else if (length==25) {
                    for (int j=0; j < before.length(); ++j) {
                        char c = before.charAt(j);
                        if (j==14) {
                            if (c=='-') continue;
                            else return false;
                        }
                        if (Character.isAlphabetic(c) && Character.isUpperCase(c)) continue;
                        else return false;
                    }
                } else if (length==27) {
                    for (int j=0; j < before.length(); ++j) {
                        char c = before.charAt(j);
                        if (j==14||j==25) {
                            if (c=='-') continue;
                            else return false;
                        }
                        if (Character.isAlphabetic(c) && Character.isUpperCase(c)) continue;
                        else return false;
                    }
                } else {
                    return false;
                }
                // inchiColumnPredicted is assigned before this test, so a negative value here
                // means the field just accepted was the correct InChI.
                if (inchiColumnPredicted < 0) {
                    inchiKeyColumn = i - 1;
                }else {
                    inchiKeyColumnPredicted = i-1;
                }
            } else {
                if (fpColumn < 0) {
                    // An empty field also passes, since the loop has no characters to reject. Key
                    // fields fail here because they contain letters.
                    for (int k=0; k <  s.length(); ++k) {
                        char c = s.charAt(k);
                        if (c!='0' && c!='1') continue outer;
                    }
                    fpColumn = i;
                } else if (fpColumn >= 0 && (inchiColumn >= 0 && inchiColumnPredicted>=0)) {
                    break;
                }
            }
        }
        // Written only when the loop finishes; the early false returns above leave the caller's
        // array unchanged.
        columnIndices[0] = inchiColumn;
        columnIndices[1] = inchiKeyColumn;
        columnIndices[2] = inchiColumnPredicted;
        columnIndices[3] = inchiKeyColumnPredicted;
        columnIndices[4] = fpColumn;
        return inchiColumn >= 0 && fpColumn >= 0 && inchiColumnPredicted >= 0;
    }

    /**
     * Passes a null prediction, so a factory that takes a second parameter makes the overload
     * below print a message and return null.
     */
    private static TrainConfidenceScore getTrainConfidenceScoreByName(String methodName, boolean useLinearSVM) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return getTrainConfidenceScoreByName(methodName, useLinearSVM, null);
    }

    /**
     * Looks through the public methods of TrainConfidenceScore, case-insensitively by name, and
     * invokes the first match statically with a null target. A one-parameter method gets only the
     * boolean; a two-parameter method also gets the prediction.
     */
    private static TrainConfidenceScore getTrainConfidenceScoreByName(String methodName, boolean useLinearSVM, Prediction prediction) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {

        TrainConfidenceScore trainConfidenceScore = null;
        Method[] methods = TrainConfidenceScore.class.getMethods();
        Method getTrainMethod = null;
        // getMethods returns methods in no guaranteed order, so when one- and two-parameter
        // methods share the name, which one is used is not fixed.
        for (Method method : methods) {
            if (method.getName().equalsIgnoreCase(methodName) && method.getParameterTypes().length == 1) {
                {
                    getTrainMethod = method;
                    // The boolean is autoboxed for invoke, so the factory's single parameter must
                    // accept a boolean.
                    trainConfidenceScore = (TrainConfidenceScore) getTrainMethod.invoke(null, useLinearSVM);
                    break;
                }
            } else if (method.getName().equalsIgnoreCase(methodName) && method.getParameterTypes().length == 2) {
                getTrainMethod = method;
                if(prediction == null){
                    System.err.println("prediction object missing but needed for method " + methodName);
                    return null;
                }
                trainConfidenceScore = (TrainConfidenceScore) getTrainMethod.invoke(null, useLinearSVM, prediction);
                break;
            }
        }
        // No method of the given name means NoSuchMethodException, which run's outer catch
        // reports.
        if (getTrainMethod != null) {
            return trainConfidenceScore;
        } else throw new NoSuchMethodException(methodName + " in " + TrainConfidenceScore.class.getName());
    }

}
