package de.cydaria.bioinf.ConfidenceScore;

import de.cydaria.bioinf.ChemistryBase.chem.CompoundWithAbstractFP;
import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.fp.Fingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.MaskedFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.PredictionPerformance;
import de.cydaria.bioinf.ChemistryBase.fp.ProbabilityFingerprint;
import de.cydaria.bioinf.chemdb.ChemicalDatabase;
import de.cydaria.bioinf.chemdb.FingerprintCandidate;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Trains and evaluates confidence models on queries: predicted fingerprints whose InChI gives the
 * formula whose structures in the database (with the database's bio filter) are the candidates.
 * A query's structure is its own InChI unless a list of correct InChIs is given (for queries
 * whose formula is itself predicted).
 * <p>
 * Predictions are written as a tab-separated table with the columns inchikey, inchi (2D),
 * candidates, tophit (InChI key of the best candidate), correct (1 if the top hit is the
 * structure) and confidence (NaN for a query that the model cannot judge, e.g. one without
 * candidates).
 */
public class EvalConfidenceScore {

    private static final int FOLDS = 10;

    private EvalConfidenceScore() {
    }

    public static void train(List<CompoundWithAbstractFP<ProbabilityFingerprint>> queries, PredictionPerformance[] statistics, MaskedFingerprintVersion version,
                             Path modelFile, ChemicalDatabase db, TrainConfidenceScore trainConfidenceScore) throws IOException {
        train(queries, inchis(queries), statistics, version, modelFile, db, trainConfidenceScore);
    }

    /**
     * with the feature set {@link TrainConfidenceScore#AllLong}
     */
    public static void train(List<CompoundWithAbstractFP<ProbabilityFingerprint>> queries, PredictionPerformance[] statistics, MaskedFingerprintVersion version,
                             Path modelFile, boolean useLinearSVM, ChemicalDatabase db) throws IOException {
        train(queries, statistics, version, modelFile, db, TrainConfidenceScore.AllLong(useLinearSVM));
    }

    /**
     * trains a model on all queries and writes it
     *
     * @param correct per query its structure
     */
    public static void train(List<CompoundWithAbstractFP<ProbabilityFingerprint>> queries, List<InChI> correct, PredictionPerformance[] statistics,
                             MaskedFingerprintVersion version, Path modelFile, ChemicalDatabase db, TrainConfidenceScore trainConfidenceScore) throws IOException {
        trainConfidenceScore.train(statistics, search(queries, statistics, version, db), correct).writeToFile(modelFile);
    }

    public static void predict(List<CompoundWithAbstractFP<ProbabilityFingerprint>> queries, MaskedFingerprintVersion version, Path modelFile,
                               Path outputFile, ChemicalDatabase db) throws IOException {
        predict(queries, inchis(queries), version, modelFile, outputFile, db);
    }

    /**
     * judges the queries with the model (which brings the statistics of the CSI scoring) and writes
     * the predictions
     */
    public static void predict(List<CompoundWithAbstractFP<ProbabilityFingerprint>> queries, List<InChI> correct, MaskedFingerprintVersion version,
                               Path modelFile, Path outputFile, ChemicalDatabase db) throws IOException {
        final QueryPredictor model = QueryPredictor.loadFromFile(modelFile);
        final List<Ranking> rankings = search(queries, model.getStatistics(), version, db);
        final double[] confidences = new double[rankings.size()];
        for (int i = 0; i < confidences.length; ++i) confidences[i] = confidence(model, rankings.get(i));
        write(outputFile, rankings, correct, confidences);
    }

    public static void crossvalidation(List<CompoundWithAbstractFP<ProbabilityFingerprint>> queries, PredictionPerformance[] statistics, MaskedFingerprintVersion version,
                                       Path outputFile, ChemicalDatabase db, TrainConfidenceScore trainConfidenceScore) throws IOException {
        crossvalidation(queries, inchis(queries), statistics, version, outputFile, db, trainConfidenceScore);
    }

    /**
     * with the feature set {@link TrainConfidenceScore#AllLong}
     */
    public static void crossvalidation(List<CompoundWithAbstractFP<ProbabilityFingerprint>> queries, PredictionPerformance[] statistics, MaskedFingerprintVersion version,
                                       Path outputFile, boolean useLinearSVM, ChemicalDatabase db) throws IOException {
        crossvalidation(queries, statistics, version, outputFile, db, TrainConfidenceScore.AllLong(useLinearSVM));
    }

    /**
     * Ten-fold cross-validation (fewer folds for fewer than ten structures): the queries of one
     * structure stay in one fold; each fold is judged by a model trained on the others, and the
     * predictions of all queries are written.
     */
    public static void crossvalidation(List<CompoundWithAbstractFP<ProbabilityFingerprint>> queries, List<InChI> correct, PredictionPerformance[] statistics,
                                       MaskedFingerprintVersion version, Path outputFile, ChemicalDatabase db, TrainConfidenceScore trainConfidenceScore) throws IOException {
        final List<Ranking> rankings = search(queries, statistics, version, db);
        final Map<String, Integer> structures = new HashMap<>();
        final int[] structure = new int[correct.size()];
        for (int i = 0; i < structure.length; ++i) {
            final InChI inchi = correct.get(i);
            structure[i] = structures.computeIfAbsent(inchi.key != null ? inchi.key2D() : inchi.in2D, s -> structures.size());
        }
        final int folds = Math.min(FOLDS, structures.size());
        if (folds < 2) throw new IllegalArgumentException("cross-validation needs queries of at least two structures");
        final double[] confidences = new double[rankings.size()];
        for (int fold = 0; fold < folds; ++fold) {
            final List<Ranking> trainRankings = new ArrayList<>();
            final List<InChI> trainCorrect = new ArrayList<>();
            for (int i = 0; i < structure.length; ++i) {
                if (structure[i] % folds == fold) continue;
                trainRankings.add(rankings.get(i));
                trainCorrect.add(correct.get(i));
            }
            final QueryPredictor model = trainConfidenceScore.train(statistics, trainRankings, trainCorrect);
            for (int i = 0; i < structure.length; ++i) {
                if (structure[i] % folds == fold) confidences[i] = confidence(model, rankings.get(i));
            }
        }
        write(outputFile, rankings, correct, confidences);
    }

    /**
     * trains on all queries and judges the same queries
     */
    public static void overfit(List<CompoundWithAbstractFP<ProbabilityFingerprint>> queries, PredictionPerformance[] statistics, MaskedFingerprintVersion version,
                               Path outputFile, ChemicalDatabase db, TrainConfidenceScore trainConfidenceScore) throws IOException {
        final List<InChI> correct = inchis(queries);
        final List<Ranking> rankings = search(queries, statistics, version, db);
        final QueryPredictor model = trainConfidenceScore.train(statistics, rankings, correct);
        final double[] confidences = new double[rankings.size()];
        for (int i = 0; i < confidences.length; ++i) confidences[i] = confidence(model, rankings.get(i));
        write(outputFile, rankings, correct, confidences);
    }

    private static List<InChI> inchis(List<CompoundWithAbstractFP<ProbabilityFingerprint>> queries) {
        final List<InChI> inchis = new ArrayList<>(queries.size());
        for (CompoundWithAbstractFP<ProbabilityFingerprint> q : queries) inchis.add(q.getInchi());
        return inchis;
    }

    /**
     * per query the database's structures of its formula (looked up once per formula, fingerprints
     * masked to the version) ranked against its prediction
     */
    private static List<Ranking> search(List<CompoundWithAbstractFP<ProbabilityFingerprint>> queries, PredictionPerformance[] statistics,
                                        MaskedFingerprintVersion version, ChemicalDatabase db) throws IOException {
        final Map<MolecularFormula, CompoundWithAbstractFP<Fingerprint>[]> candidatesByFormula = new HashMap<>();
        final List<Ranking> rankings = new ArrayList<>(queries.size());
        for (CompoundWithAbstractFP<ProbabilityFingerprint> query : queries) {
            final MolecularFormula formula = query.getInchi().extractFormula();
            CompoundWithAbstractFP<Fingerprint>[] candidates = candidatesByFormula.get(formula);
            if (candidates == null) {
                final List<FingerprintCandidate> found = db.lookupStructuresAndFingerprintsByFormula(formula);
                @SuppressWarnings("unchecked") final CompoundWithAbstractFP<Fingerprint>[] array = new CompoundWithAbstractFP[found.size()];
                for (int i = 0; i < array.length; ++i)
                    array[i] = new CompoundWithAbstractFP<>(found.get(i).getInchi(), Ranking.inVersion(version, found.get(i).getFingerprint()));
                candidates = array;
                candidatesByFormula.put(formula, candidates);
            }
            rankings.add(Ranking.of(statistics, query.getFingerprint(), candidates));
        }
        return rankings;
    }

    private static double confidence(QueryPredictor model, Ranking ranking) {
        try {
            return model.estimateProbability(ranking);
        } catch (PredictionException e) {
            return Double.NaN;
        }
    }

    private static void write(Path outputFile, List<Ranking> rankings, List<InChI> correct, double[] confidences) throws IOException {
        try (BufferedWriter w = Files.newBufferedWriter(outputFile, StandardCharsets.UTF_8)) {
            w.write("inchikey\tinchi\tcandidates\ttophit\tcorrect\tconfidence");
            w.newLine();
            for (int i = 0; i < rankings.size(); ++i) {
                final Ranking r = rankings.get(i);
                final InChI inchi = correct.get(i);
                final String topHit = r.size() > 0 ? r.candidates[0].getCandidate().getInchi().key : "";
                w.write(String.join("\t", Arrays.asList(inchi.key, inchi.in2D, String.valueOf(r.size()), topHit,
                        r.size() > 0 && r.topHitIs(inchi) ? "1" : "0", String.valueOf(confidences[i]))));
                w.newLine();
            }
        }
    }
}
