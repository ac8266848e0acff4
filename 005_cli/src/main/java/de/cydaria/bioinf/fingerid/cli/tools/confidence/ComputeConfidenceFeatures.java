/*
 * Command-line tool that turns a file of predicted query fingerprints into per-model confidence
 * feature tables. run picks the candidate database filter from an optional trailing --pubchem
 * flag, loads the trained model, scoring and a query predictor, then parses the query file with
 * parseQueries, which finds its columns through searchColumns. For each query it searches
 * candidates of the formula from the query's own InChI, lets the predictor choose a compatible
 * feature creator and appends one tab-separated row to features_<index>.csv in the output
 * directory. Writers are opened lazily, one per predictor index, and all opened ones are closed in
 * a finally block.
 */
package de.cydaria.bioinf.fingerid.cli.tools.confidence;

import de.cydaria.bioinf.ChemistryBase.algorithm.Scored;
import de.cydaria.bioinf.ChemistryBase.chem.CompoundWithAbstractFP;
import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.fp.Fingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.MaskedFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.ProbabilityFingerprint;
import de.cydaria.bioinf.ConfidenceScore.QueryPredictor;
import de.cydaria.bioinf.chemdb.BioFilter;
import de.cydaria.bioinf.chemdb.ChemicalDatabase;
import de.cydaria.bioinf.chemdb.DatabaseException;
import de.cydaria.bioinf.chemdb.FingerprintCandidate;
import de.cydaria.bioinf.fingerid.Mask;
import de.cydaria.bioinf.fingerid.Prediction;
import de.cydaria.bioinf.fingerid.TrainedCSIFingerId;
import de.cydaria.bioinf.fingerid.blast.Fingerblast;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ComputeConfidenceFeatures implements CliTool {

    @Override
    public void run(ToolSet tools, Configuration config, Reporter reporter) {
        System.out.println("start");
        String[] args = config.getArgs();
        ChemicalDatabase db = null;
        try {
            db = config.getFingerprintDb();
            // The flag is recognized only as the last argument, case-insensitively; it switches to
            // BioFilter.ALL and is stripped, so "q.tsv m.model out --PubChem" leaves three
            // positional arguments. Without it the search is limited to ONLY_BIO.
            if (args.length > 0 && args[args.length - 1].toLowerCase().equals("--pubchem")) {
                db.setBioFilter(BioFilter.ALL);
                args = Arrays.copyOf(args, args.length-1);
            } else db.setBioFilter(BioFilter.ONLY_BIO);
        } catch (DatabaseException e) {
            reporter.error(this, e);
            return;
        }
        if (db == null) {
            reporter.error(this, new RuntimeException("no Chemical database found"));
            return;
        }
        TrainedCSIFingerId fingerid;
        try {
            // The same fingerid file feeds both the trained model here and the Prediction below;
            // the model is used only for its masked fingerprint version, which fixes the layout of
            // the parsed query fingerprints.
            fingerid = TrainedCSIFingerId.load(config.fingeridFile());
            config.getMask();
        } catch (IOException e) {
            reporter.error(this, e);
            return;
        }
        Prediction prediction;
        Fingerblast fpblast;
        try {
            prediction = Prediction.loadFromFile(config.fingeridFile());
            // Fingerblast scores candidates with the method derived from the prediction, against
            // the database whose filter was set above.
            fpblast = new Fingerblast(config.getScoringMethod(prediction), db);
        } catch (IOException e) {
            reporter.error(this, e);
            return;
        }
        final MaskedFingerprintVersion maskedFingerprintVersion = fingerid.getMaskedFingerprintVersion();
        try {
            // Arguments: query file, model file, output directory, optional mask file
            Path queryFile;
            Path modelFile;
            Path outputDir;
            Mask crossvalMask = null;

            if (args.length == 3 || args.length == 4) {
                queryFile = Paths.get(args[0]);
                modelFile = Paths.get(args[1]);
                outputDir = Paths.get(args[2]);
                // The output directory must already exist; feature files are resolved inside it,
                // and no directory is created.
                if (!Files.isDirectory(outputDir)) {
                    reporter.error(this, new RuntimeException("no output dir given."));
                    return;
                }
                if (args.length == 4) {
                    // mask file
                    try (BufferedReader br = Files.newBufferedReader(Paths.get(args[3]), Charset.defaultCharset())) {
                    // Only the first line of the mask file is read, split on whitespace and passed
                    // to Mask.fromString; an empty mask file gives a null line here, and the
                    // resulting exception is reported by the outer catch.
                    final String[] split = br.readLine().split("\\s+");
                    crossvalMask = Mask.fromString(split);
                    }

                }
            } else {
                reporter.report(this, "Wrong number of arguments.\n");
                return;
            }

            List<CompoundWithAbstractFP<ProbabilityFingerprint>> predictedQueries = new ArrayList<>();
            List<InChI> correctInchis = new ArrayList<>();

            // Each parsed query carries its correct InChI, so the query file acts as labeled data
            // for deciding whether the first search result is right.
            List<CompoundWithAbstractFP<ProbabilityFingerprint>> queries = parseQueries(queryFile, maskedFingerprintVersion, crossvalMask);
            add(queries, predictedQueries, correctInchis);

            QueryPredictor predictor = QueryPredictor.loadFromFile(modelFile);
            // One writer slot per predictor index; a slot stays null until a query is routed to
            // that index, so only feature creators that were actually chosen produce a file.
            BufferedWriter[] writers = new BufferedWriter[predictor.numberOfPredictors()];
            try {
            for (CompoundWithAbstractFP<ProbabilityFingerprint> query : queries) {
                // Candidates are restricted to the molecular formula extracted from the query's
                // own InChI; a query with no candidate of that formula is skipped and leaves no
                // row.
                List<Scored<FingerprintCandidate>> results = fpblast.search(query.getInchi().extractFormula(), query.getFingerprint());
                if (results.size() == 0) continue;
                // convert to smaller class
                CompoundWithAbstractFP<Fingerprint>[] candidates = convert(results);
                // The returned index selects both the output file and the feature names written in
                // its header.
                int i = predictor.findCompatibleFeatureCreator(query, candidates);
                double[] scaled_features = predictor.computeScaledFeatures(query, candidates);
                // The first row for index i opens features_i.csv with default options, which
                // truncate an existing file, and writes inchiKey, inchi2d, correct and then the
                // creator's feature names, tab-separated.
                if (writers[i] == null) {
                    writers[i] = Files.newBufferedWriter(outputDir.resolve("features_" + i + ".csv"), Charset.defaultCharset());
                    StringBuilder builder = new StringBuilder();
                    builder.append("inchiKey\tinchi2d\tcorrect");
                    for (String featureName : predictor.getFeatureCreators()[i].getFeatureNames()) {
                        builder.append("\t");
                        builder.append(featureName);
                    }
                    builder.append("\n");
                    writers[i].write(builder.toString());
                }
                BufferedWriter writer = writers[i];
                StringBuilder builder = new StringBuilder();
                builder.append(query.getInchi().key2D() + "\t" + query.getInchi().in2D);
                // correct is 1 when the 2D InChI key of the first search result equals the query's
                // own 2D key, otherwise 0.
                builder.append("\t" + (query.getInchi().key2D().equals(results.get(0).getCandidate().getInchiKey2D()) ? "1" : "0"));
                for (double aDouble : scaled_features) {
                    builder.append("\t");
                    builder.append(aDouble);
                }
                builder.append("\n");
                writer.write(builder.toString());

            }
            } finally {
            // Closing in finally flushes every file opened so far even when a later query throws;
            // the exception then reaches the outer catch.
            for (int i=0; i < writers.length; ++i) if (writers[i]!=null) writers[i].close();
            }
        } catch (Exception e) {
            reporter.error(this, e);
            return;
        }

        prediction.shutdown();
    }

    @Override
    public String getName() {
        return "confidence-features";
    }

    @Override
    public String getDescription() {
        return "compute confidence features.";
    }

    /**
     * Repackages each scored candidate as a plain InChI plus fingerprint pair in list order,
     * dropping the score, because the predictor takes CompoundWithAbstractFP<Fingerprint> arrays.
     */
    private CompoundWithAbstractFP<Fingerprint>[] convert(List<Scored<FingerprintCandidate>> fingerprintcandidates) {
        // Java forbids creating a generic array, so a raw array is created and assigned unchecked.
        final CompoundWithAbstractFP<Fingerprint>[] candidates = new CompoundWithAbstractFP[fingerprintcandidates.size()];
        int pos = 0;
        for (Scored<FingerprintCandidate> fingerprintcandidate : fingerprintcandidates) {
            candidates[pos++] = new CompoundWithAbstractFP<>(fingerprintcandidate.getCandidate().getInchi(), fingerprintcandidate.getCandidate().getFingerprint());
        }
        return candidates;
    }

    /**
     * Copies all queries into predictedQueries and their InChIs, in the same order, into
     * correctInchis, so both lists line up index by index.
     */
    private void add(List<CompoundWithAbstractFP<ProbabilityFingerprint>> queries, List<CompoundWithAbstractFP<ProbabilityFingerprint>> predictedQueries, List<InChI> correctInchis) {
        predictedQueries.addAll(queries);
        for (CompoundWithAbstractFP<ProbabilityFingerprint> query : queries) {
            correctInchis.add(query.getInchi());
        }
    }

    /**
     * Reads a UTF-8 tab-separated file; column positions come from the first line, or from the
     * second when the first is a header, and the same positions are applied to every later line.
     */
    private List<CompoundWithAbstractFP<ProbabilityFingerprint>> parseQueries(Path queryFile, MaskedFingerprintVersion maskedFingerprintVersion, Mask crossvalMask) throws IOException {
        List<CompoundWithAbstractFP<ProbabilityFingerprint>> queries = new ArrayList<>();
        String line = null;
        try (final BufferedReader reader = Files.newBufferedReader(queryFile, Charset.forName("UTF-8"))) {
        line = reader.readLine();
        if (line==null) throw new RuntimeException("Empty query file");
        String[] currentLine = line.split("\t");
        // searchColumns fills this as InChI, InChI key and fingerprint index; -1 marks a column
        // not found.
        int[] colIndizes = new int[]{-1,-1,-1};
        if (!searchColumns(currentLine, colIndizes)) {
            // When the first line does not match it is treated as a header and the second line is
            // tried; that second line then becomes the first data row of the loop, whereas a
            // matching first line is itself parsed as data.
            line = reader.readLine();
            if (line!=null) currentLine = line.split("\t");
            if (line==null || !searchColumns(currentLine, colIndizes))
                throw new RuntimeException("Expect a tab separated file with an InChI column, an InChI-key in the column before that and a fingerprint (01) column");
        }
        int inchiColumn=colIndizes[0];
        int inchiKeyColumn=colIndizes[1];
        int fpColumn=colIndizes[2];
        // Probabilities start right after the 0/1 fingerprint column, which itself is never
        // parsed; a fingerprint in column 3 puts them from column 4 on.
        int plattColumn=fpColumn+1;
        System.out.println("cols: " + inchiColumn + " "+inchiKeyColumn + " "+fpColumn+" "+plattColumn);
        System.err.println("cols: " + inchiColumn + " "+inchiKeyColumn + " "+fpColumn+" "+plattColumn);
        do {
            currentLine = line.split("\t");
            String inchi = currentLine[inchiColumn];
            String inchkey = currentLine[inchiKeyColumn];
            // The length follows each line's own column count, e.g. a 10-column line with
            // plattColumn 4 yields six values.
            double[] plattScores = new double[currentLine.length-plattColumn];
            for (int i=0; i < plattScores.length; ++i) {
                plattScores[i] = Double.parseDouble(currentLine[plattColumn + i]);
            }
            final CompoundWithAbstractFP<ProbabilityFingerprint> c;
            if (crossvalMask == null) {
                c = new CompoundWithAbstractFP<>(new InChI(inchkey, inchi), new ProbabilityFingerprint(maskedFingerprintVersion, plattScores));
            } else {
                // With a cross-validation mask the stored values are first expanded by
                // Mask.unapply and then reduced by the masked fingerprint version, instead of
                // being wrapped directly as in the unmasked branch.
                plattScores = crossvalMask.unapply(plattScores);
                final ProbabilityFingerprint probabilityFingerprint = maskedFingerprintVersion.mask(plattScores);
                c = new CompoundWithAbstractFP<>(new InChI(inchkey, inchi), probabilityFingerprint);
            }
            queries.add(c);
        } while((line=reader.readLine())!=null);
        }
        return queries;
    }

    /**
     * Scans fields left to right: the InChI column is the first field starting with "InChI=" whose
     * left neighbor looks like an InChI key, and the fingerprint column is the first field longer
     * than 100 characters made only of 0 and 1. An InChI in column 0 or a neighbor that fails the
     * key check returns false at once without writing indices.
     */
    private boolean searchColumns(final String[] tabs, final int[] indices) {
        int inchiColumn=-1, inchiKeyColumn=-1, fpColumn=-1;
        searchColumns:
        for (int i=0; i < tabs.length; ++i) {
            final String s = tabs[i];
            if (inchiColumn < 0 && s.startsWith("InChI=")) {
                inchiColumn = i;
                if (i == 0) return false;
                String before = tabs[i - 1];
                final int length = before.length();
                // Every character must be an uppercase letter, so a 14-character block containing
                // a digit or a lowercase letter rejects the line.
                if (length == 14) { // only the first block of an InChI key
                    for (int j = 0; j < before.length(); ++j) {
                        char c = before.charAt(j);
                        if (!Character.isAlphabetic(c) || !Character.isUpperCase(c)) return false;
                    }
                } else if (length == 25) { // InChI key without the protonation part
                    for (int j = 0; j < before.length(); ++j) {
                        char c = before.charAt(j);
                        // Position 14 must hold the dash between the first two key blocks; in the
                        // 27-character form position 25 holds the second dash.
                        if (j == 14) {
                            if (c != '-') return false;
                        } else {
                            if (!Character.isAlphabetic(c) || !Character.isUpperCase(c)) return false;
                        }
                    }
                } else if (length == 27) { // Full InChI key
                    for (int j = 0; j < before.length(); ++j) {
                        char c = before.charAt(j);
                        if (j == 14 || j == 25) {
                            if (c != '-') return false;
                        } else {
                            if (!Character.isAlphabetic(c) || !Character.isUpperCase(c)) return false;
                        }
                    }
                } else {
                    return false;
                }
                inchiKeyColumn = i - 1;
            } else if (fpColumn < 0 && s.length() > 100) {
                for (int k = 0; k < s.length(); ++k) {
                    char c = s.charAt(k);
                    if (c!='0' && c!='1') continue searchColumns;
                }
                fpColumn = i;
            } else if (fpColumn>=0 && inchiColumn>=0) break;
        }
        indices[0]=inchiColumn;
        indices[1]=inchiKeyColumn;
        indices[2]=fpColumn;
        // Success needs the InChI and fingerprint columns; the key column is then the field just
        // left of the InChI.
        return inchiColumn>=0 && fpColumn>=0;
    }

}
