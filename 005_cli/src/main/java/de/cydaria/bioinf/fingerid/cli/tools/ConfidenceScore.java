/*
 * Command-line tool that trains, applies or cross-validates a confidence score model on
 * CSI:FingerID predictions. The run method picks the chemical database filter from a trailing
 * --pubchem flag and loads the trained predictor and a mask from the configuration. It then sends
 * control to one of three subcommands. Each subcommand takes its file paths either from
 * configuration defaults (short form) or from explicit arguments. It reads the tab-separated query
 * file through parseQueries, which uses searchColumns to find the columns, and hands the parsed
 * compounds to EvalConfidenceScore. Failures are passed to the Reporter instead of being thrown.
 */
package de.cydaria.bioinf.fingerid.cli.tools;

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
import de.cydaria.bioinf.fingerid.TrainedCSIFingerId;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;

import gnu.trove.set.hash.TIntHashSet;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConfidenceScore implements CliTool {

    /**
     * Usage text shown for a help request, an empty argument list, an unknown command or a wrong
     * argument count.
     */
    private static final String helpMessage = "usage: \n" +
            "command 'train': train a model \n" +
            "       train <queryFile> <path to outputModel> <solve 'primal' or 'dual'> [<maskfile>]\n" +
            "command 'predict': predict using trained model\n" +
            "       predict <queryFile> <modelFile> <outputFile> [<maskfile>]\n" +
            "command 'crossvalidation': crossvalidation on a dataset \n" +
            "       crossvalidation <queryFile> <outputFile> <solve 'primal' or 'dual'> [<maskfile>]\n" +
            "or simply: 'train [primal|dual]' or 'predict' or 'crossvalidation [primal|dual]'\n" +
            "adding --pubchem as last command causes the tool to search in whole pubchem";

    @Override
    public void run(ToolSet tools, Configuration config, Reporter report) {
        String[] args = config.getArgs();

        // The pattern matches any number of leading dashes before "help", so "help", "-help" and
        // "--help" all print usage.
        if (args.length == 0 || args[0].matches("-*help")) {
            report.report(this, helpMessage);
            return;
        }
        ChemicalDatabase db = null;
        try {
            db = config.getFingerprintDb();
            // The flag is recognised only as the last argument and is stripped, so the argument
            // counts below see only positional arguments; for example "train dual --pubchem" is
            // checked as two arguments. Without the flag the search is limited to ONLY_BIO.
            if (args[args.length - 1].toLowerCase().equals("--pubchem")) {
                db.setBioFilter(BioFilter.ALL);
                args = Arrays.copyOf(args, args.length - 1);
            } else {
                db.setBioFilter(BioFilter.ONLY_BIO);
            }
        } catch (DatabaseException e) {
            report.error(this, e);
            return;
        }
        if (db == null) {
            report.error(this, new RuntimeException("no Chemical database found"));
            return;
        }

        final TrainedCSIFingerId fingerid;
        Mask crossvalMask;
        try {
            // Both the predictor and the cross-validation mask come from configuration, and an
            // IOException from either ends the run with a report.
            fingerid = TrainedCSIFingerId.load(config.fingeridFile());
            crossvalMask = config.getMask();
        } catch (IOException e) {
            report.error(this, e);
            return;
        }
        // The performance statistics and the masked fingerprint version are shared by all three
        // subcommands.
        final PredictionPerformance[] statistics = fingerid.getPredictionPerformances();
        final MaskedFingerprintVersion maskedFingerprintVersion = fingerid.getMaskedFingerprintVersion();
        try {

            if (args[0].toLowerCase().equals("train")) {
                final Path queryFile, outputFile;
                final boolean computeDual;
                // Training uses the configured mask by default; only a fifth argument replaces it.
                Mask mask = crossvalMask;
                // Short form: exactly two arguments, with the second containing "dual" or "prim"
                // as a substring, so "primal", "PRIM" or "dual" all match. Paths then come from
                // the configuration.
                if (args.length == 2 && (args[1].toLowerCase().contains("dual") || args[1].toLowerCase().contains("prim"))) {
                    queryFile = config.getCrossvalidationPredictionFile().toPath();
                    outputFile = config.confidenceScoreModel().toPath();
                    if (args[1].toLowerCase().contains("dual")) {
                        computeDual = true;
                    } else if (args[1].toLowerCase().contains("prim")) {
                        computeDual = false;
                    } else {
                        report.report(this, helpMessage);
                        return;
                    }
                } else if (args.length == 4 || args.length == 5) {
                    queryFile = Paths.get(args[1]);
                    outputFile = Paths.get(args[2]);
                    // "dual" is tested first, so an argument containing both substrings selects
                    // dual.
                    if (args[3].toLowerCase().contains("dual")) {
                        computeDual = true;
                    } else if (args[3].toLowerCase().contains("prim")) {
                        computeDual = false;
                    } else {
                        report.report(this, helpMessage);
                        return;
                    }
                    if (args.length == 5) {
                        // With --nomask the mask covers the full fingerprint length but disables
                        // every index the predictor does not use; for example, with n = 10 and
                        // used indices {2, 5}, eight positions are disabled.
                        if (args[4].equals("--nomask")) {
                            final int n = fingerid.getMaskedFingerprintVersion().getMaskedFingerprintVersion().size();
                            mask = new Mask(n);
                            // only use fingerprint which are used within the predictor!
                            final TIntHashSet usedIndizes = new TIntHashSet(fingerid.getFingerprintIndizes());
                            for (int mi=0; mi < n; ++mi) {
                                if (!usedIndizes.contains(mi)) mask.disableFingerprint(mi);
                            }

                        } else {
                            // Any other fifth argument is a mask file path. Only its first line is
                            // read and split on whitespace into tokens for Mask.fromString.
                            try (BufferedReader br = Files.newBufferedReader(Paths.get(args[4]), Charset.defaultCharset())) {
                                mask = Mask.fromString(br.readLine().split("\\s+"));
                            }
                        }
                    }
                } else {
                    report.report(this, "Wrong number of arguments." + "\n" + helpMessage);
                    return;
                }

                // The file is checked before parsing so a missing file gives a readable error
                // instead of an I/O exception.
                if (!queryFile.toFile().exists()) {
                    report.error(this, new RuntimeException("no query file found: " + queryFile.toString()));
                    return;
                }
                final List<CompoundWithAbstractFP<ProbabilityFingerprint>> queries = parseQueries(queryFile, maskedFingerprintVersion, mask);

                // Under the ALL filter (--pubchem), training goes through the
                // TrainConfidenceScore.AllLong variant. In both branches the boolean passed is the
                // negation of computeDual, so "primal" passes true.
                if (db.getBioFilter() == BioFilter.ALL) {
                    EvalConfidenceScore.train(queries, statistics, maskedFingerprintVersion, outputFile, db, TrainConfidenceScore.AllLong(computeDual ? false : true));
                } else {
                    EvalConfidenceScore.train(queries, statistics, maskedFingerprintVersion, outputFile, computeDual ? false : true, db);
                }

            } else if (args[0].toLowerCase().equals("predict")) {
                final Path queryFile;
                final Path modelFile;
                final Path outputFile;
                // Prediction uses no mask unless a fifth argument names a mask file. With a null
                // mask, parseQueries takes the scores directly as the fingerprint.
                Mask mask = null;
                // A lone "predict" reads the independent output file and writes
                // independent_confidenceScore.csv into the confidence score directory.
                if (args.length == 1) {
                    queryFile = config.getIndependentOutputFile().toPath();
                    modelFile = config.confidenceScoreModel().toPath();
                    outputFile = config.confidenceScoreDir().toPath().resolve("independent_confidenceScore.csv");
                } else if (args.length == 4 || args.length == 5) {
                    queryFile = Paths.get(args[1]);
                    modelFile = Paths.get(args[2]);
                    outputFile = Paths.get(args[3]);

                    if (args.length == 5) {
                        try (BufferedReader br = Files.newBufferedReader(Paths.get(args[4]), Charset.defaultCharset())) {
                            mask = Mask.fromString(br.readLine().split("\\s+"));
                        }
                    }
                } else {
                    report.report(this, "Wrong number of arguments." + "\n" + helpMessage);
                    return;
                }


                // No existence check is done here. A missing query file makes
                // Files.newBufferedReader throw, and the outer catch reports it.
                final List<CompoundWithAbstractFP<ProbabilityFingerprint>> queries = parseQueries(queryFile, maskedFingerprintVersion, mask);
                EvalConfidenceScore.predict(queries, maskedFingerprintVersion, modelFile, outputFile, db);

            } else if (args[0].toLowerCase().equals("crossvalidation")) {
                final Path queryFile, outputFile;
                final boolean computeDual;
                // In the long form, cross-validation applies a mask only when a fifth argument is
                // given, and --nomask has no special meaning here. The short form uses the
                // configured mask.
                Mask mask = null;
                if (args.length == 2 && (args[1].toLowerCase().contains("dual") || args[1].toLowerCase().contains("prim"))) {
                    queryFile = config.getCrossvalidationPredictionFile().toPath();
                    mask = crossvalMask;
                    outputFile = config.confidenceScoreDir().toPath().resolve("crossvalidation_confidenceScore.csv");
                    if (args[1].toLowerCase().contains("dual")) {
                        computeDual = true;
                    } else if (args[1].toLowerCase().contains("prim")) {
                        computeDual = false;
                    } else {
                        report.report(this, helpMessage);
                        return;
                    }
                } else if (args.length == 4 || args.length == 5) {
                    queryFile = Paths.get(args[1]);
                    outputFile = Paths.get(args[2]);
                    if (args[3].toLowerCase().contains("dual")) {
                        computeDual = true;
                    } else if (args[3].toLowerCase().contains("prim")) {
                        computeDual = false;
                    } else {
                        report.report(this, helpMessage);
                        return;
                    }

                    if (args.length == 5) {
                        try (BufferedReader br = Files.newBufferedReader(Paths.get(args[4]), Charset.defaultCharset())) {
                            mask = Mask.fromString(br.readLine().split("\\s+"));
                        }
                    }
                } else {
                    report.report(this, "Wrong number of arguments." + "\n" + helpMessage);
                    return;
                }

                if (!queryFile.toFile().exists()) {
                    report.error(this, new RuntimeException("no query file found: " + queryFile.toString()));
                    return;
                }
                final List<CompoundWithAbstractFP<ProbabilityFingerprint>> queries = parseQueries(queryFile, maskedFingerprintVersion, mask);

                // Chooses between the two overloads by database filter, as training does.
                if (db.getBioFilter() == BioFilter.ALL) {
                    EvalConfidenceScore.crossvalidation(queries, statistics, maskedFingerprintVersion, outputFile, db, TrainConfidenceScore.AllLong(computeDual ? false : true));

                } else {
                    EvalConfidenceScore.crossvalidation(queries, statistics, maskedFingerprintVersion, outputFile, computeDual ? false : true, db);
                }
            } else {
                report.report(this, helpMessage);
            }
        } catch (Exception e) {
            report.error(this, e);
        }
    }

    @Override
    public String getName() {
        // Command name under which this tool is selected.
        return "confidence";
    }

    @Override
    public String getDescription() {
        return "learns a linear SVM for predicting the confidence of a csi-fingerid prediction.";
    }

    /**
     * parses the query file
     * columns are tabs
     * fingerprint specified as 0/1
     * checks the first two lines to identify columns, expects an inchi column with an inchi-key column before it
     * and a fingerprint column followed by the platt score columns
     * it does not matter if the first line is a header or data
     */
    private List<CompoundWithAbstractFP<ProbabilityFingerprint>> parseQueries(Path queryFile, MaskedFingerprintVersion maskedFingerprintVersion, Mask crossvalMask) throws IOException {
        final List<CompoundWithAbstractFP<ProbabilityFingerprint>> queries = new ArrayList<>();

        // Declared outside the try block, so the same variable carries the detection line into the
        // read loop.
        String line = null;
        try (final BufferedReader reader = Files.newBufferedReader(queryFile, Charset.forName("UTF-8"))) {

        line = reader.readLine();
        if (line == null) {
            // An empty file is rejected before any column detection.
            throw new RuntimeException("Empty query file");
        }
        String[] currentLine = line.split("\t");
        int[] colIndizes = new int[]{-1, -1, -1};
        // Columns are sought on the first line. If that fails, the first line is treated as a
        // header and the second line is tried. If the first line succeeds, it is read as data,
        // because the loop below starts with the current line.
        if (!searchColumns(currentLine, colIndizes)) {
            line = reader.readLine();
            if (line != null) currentLine = line.split("\t");
            if ((line == null)
                    || !searchColumns(currentLine, colIndizes)) {
                throw new RuntimeException("Expect a tab separated file with an InChI column, an InChI-key in the column before that and a fingerprint (01) column");
            }
        }

        // Indices found on one line are applied to every row. A row with fewer fields makes the
        // array access throw ArrayIndexOutOfBoundsException.
        final int inchiColumn = colIndizes[0];
        final int inchiKeyColumn = colIndizes[1];
        final int fpColumn = colIndizes[2];
        // Every field after the fingerprint column, up to the end of the row, is a Platt score.
        // For example, with the fingerprint in column 3 and 8 fields, the scores are columns 4 to
        // 7, giving 4 values.
        final int plattColumn = fpColumn + 1;

        do {
            currentLine = line.split("\t");
            String inchi = currentLine[inchiColumn];
            String inchkey = currentLine[inchiKeyColumn];


            double[] plattScores = new double[currentLine.length - plattColumn];
            for (int i = 0; i < plattScores.length; ++i) {
                // A non-numeric score field makes parseDouble throw NumberFormatException, which
                // stops the whole parse.
                plattScores[i] = Double.parseDouble(currentLine[plattColumn + i]);
            }
            final CompoundWithAbstractFP<ProbabilityFingerprint> c;
            if (crossvalMask == null) {
                c = new CompoundWithAbstractFP<>(new InChI(inchkey, inchi), new ProbabilityFingerprint(maskedFingerprintVersion, plattScores));
            } else {
                // With a mask, each row's scores first pass through the mask's unapply before
                // maskedFingerprintVersion builds the fingerprint. The same file is therefore read
                // differently depending on whether a mask is given.
                plattScores = crossvalMask.unapply(plattScores);
                final ProbabilityFingerprint probabilityFingerprint = maskedFingerprintVersion.mask(plattScores);
                c = new CompoundWithAbstractFP<>(new InChI(inchkey, inchi), probabilityFingerprint);
            }


            queries.add(c);

        } while ((line = reader.readLine()) != null);
        return queries;
        }
    }

    /**
     * Scans one split line for the InChI, InChI-key and 0/1 fingerprint columns, writes their
     * indices (-1 where absent) into colIndizes and returns true only if the InChI and fingerprint
     * columns were both found. For example, the fields [key, "InChI=...", "0101", "0.2", "0.9"]
     * give InChI 1, key 0 and fingerprint 2.
     */
    private boolean searchColumns(String[] tabs, int[] colIndizes) {
        int inchiColumn = -1;
        int inchiKeyColumn = -1;
        int fpColumn = -1;
        search:
        for (int i = 0; i < tabs.length; ++i) {
            String s = tabs[i];
            // Only the first field starting with "InChI=" counts. Its left neighbour is taken as
            // the key column, so an InChI in column 0 fails at once.
            if ((inchiColumn < 0) && s.startsWith("InChI=")) {
                inchiColumn = i;
                if (i == 0) return false;
                final String before = tabs[i - 1];
                int length = before.length();
                // The neighbour is accepted in three shapes: 14 uppercase letters, 25 characters
                // with '-' at index 14, or 27 characters with '-' at indices 14 and 25. Any other
                // length or character rejects the whole line, not just this field.
                if (length == 14) {
                    for (int j = 0; j < before.length(); ++j) {
                        char c = before.charAt(j);
                        if (!Character.isAlphabetic(c) || !Character.isUpperCase(c)) {
                            return false;
                        }
                    }
                } else if (length == 25) {
                    for (int j = 0; j < before.length(); ++j) {
                        char c = before.charAt(j);
                        if (j == 14) {
                            if (c != '-') return false;
                        } else {
                            if (!Character.isAlphabetic(c) || !Character.isUpperCase(c)) {
                                return false;
                            }
                        }
                    }
                } else if (length == 27) {
                    for (int j = 0; j < before.length(); ++j) {
                        char c = before.charAt(j);
                        if ((j == 14) || (j == 25)) {
                            if (c != '-') return false;
                        } else {
                            if (!Character.isAlphabetic(c) || !Character.isUpperCase(c)) {
                                return false;
                            }
                        }
                    }
                } else {
                    return false;
                }
                inchiKeyColumn = i - 1;
            } else if (fpColumn < 0) {
                // The first field made only of '0' and '1' becomes the fingerprint column, even if
                // it comes before the InChI. An empty field also qualifies, because the loop does
                // not run.
                for (int k = 0; k < s.length(); ++k) {
                    char c = s.charAt(k);
                    if (c != '0' && c != '1') {
                        // A field with any other character skips straight to the next field.
                        continue search;
                    }
                }
                fpColumn = i;
            } else {
                // Once both columns are known, the first field that is neither ends the scan
                // early.
                if (fpColumn >= 0 && inchiColumn >= 0) {
                    break;
                }
            }
        }
        colIndizes[0] = inchiColumn;
        colIndizes[1] = inchiKeyColumn;
        colIndizes[2] = fpColumn;
        return inchiColumn >= 0 && fpColumn >= 0;
    }

}
