/*
 * Scores the C8H10N4O2 isomers of the example database with two Fingerblast scorers, the
 * CSI:FingerID scoring and a covariance scoring. It turns both rankings into confidence features
 * with CombinedFeatureCreatorBIODISTANCE, trains linear SVMs on them, and reloads the exported
 * JSON. Each isomer gives a sharp query, whose top CSI hit should be right, and a blurred one
 * leaning to the next isomer. The label of a row is whether the top CSI hit is the true structure.
 * The reloaded scaler and predictor must score the sharp rows above 0.5 and the blurred ones
 * below.
 */
package de.cydaria.bioinf.confidence_score;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cydaria.bioinf.ChemistryBase.algorithm.Scored;
import de.cydaria.bioinf.ChemistryBase.chem.CompoundWithAbstractFP;
import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.fp.CdkFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.CdkFingerprintVersion.USED_FINGERPRINTS;
import de.cydaria.bioinf.ChemistryBase.fp.Fingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.MaskedFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.PredictionPerformance;
import de.cydaria.bioinf.ChemistryBase.fp.ProbabilityFingerprint;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FTree;
import de.cydaria.bioinf.ChemistryBase.ms.ft.TreeScoring;
import de.cydaria.bioinf.ConfidenceScore.Predictor;
import de.cydaria.bioinf.ConfidenceScore.Scaler;
import de.cydaria.bioinf.chemdb.ChemicalDatabase;
import de.cydaria.bioinf.chemdb.DatasourceService;
import de.cydaria.bioinf.chemdb.FingerprintCandidate;
import de.cydaria.bioinf.confidence_score.svm.TrainedSVM;
import de.cydaria.bioinf.confidence_score_train.TrainConfidenceScore;
import de.cydaria.bioinf.fingerid.blast.CovarianceScoring;
import de.cydaria.bioinf.fingerid.blast.Fingerblast;
import de.cydaria.bioinf.fingerid.blast.ScoringMethodFactory;
import de.cydaria.bioinf.sirius.IdentificationResult;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Against the example database "pubchem" (bin/create-example-db): of its C8H10N4O2 structures only
 * caffeine is in a biological database.
 */
class CombinedFeatureCreatorTest {
    private static final MolecularFormula C8H10N4O2 = MolecularFormula.parse("C8H10N4O2");
    private static final MaskedFingerprintVersion VERSION = CdkFingerprintVersion.getDefault().getMaskFor(
            USED_FINGERPRINTS.SUBSTRUCTURE, USED_FINGERPRINTS.MACCS, USED_FINGERPRINTS.PUBCHEM, USED_FINGERPRINTS.KLEKOTA_ROTH);

    /**
     * 0.5 + strength * ((1 - lean) * truth + lean * other), with +1 for a set bit and -1 for an
     * unset one
     */
    private static ProbabilityFingerprint predicted(Fingerprint truth, Fingerprint other, double strength, double lean) {
        // Same construction as in EvalConfidenceScoreTest. Worked values for strength 0.3 and lean
        // 0.2: a bit set in both fingerprints gets 0.8, set only in the truth 0.68, set only in
        // the other 0.32, and set in neither 0.2.
        final double[] p = new double[VERSION.size()];
        for (int k = 0; k < p.length; ++k) {
            final int i = VERSION.getAbsoluteIndexOf(k);
            p[k] = 0.5 + strength * ((1 - lean) * (truth.isSet(i) ? 1 : -1) + lean * (other.isSet(i) ? 1 : -1));
        }
        return new ProbabilityFingerprint(VERSION, p);
    }

    @SuppressWarnings("unchecked")
    private static Scored<FingerprintCandidate>[] array(List<Scored<FingerprintCandidate>> list) {
        // A raw array is created because Java cannot create a generic array; the cast is
        // unchecked.
        return list.toArray(new Scored[0]);
    }

    @Test
    void featuresOfBothRankingsTrainAnExportedSvmThatTrustsSharpPredictions(@TempDir File dir) throws Exception {
        final PredictionPerformance[] performances = new PredictionPerformance[VERSION.size()];
        // Every fingerprint position gets the same statistics object.
        Arrays.fill(performances, new PredictionPerformance(40, 2, 55, 3));
        final FTree tree = new FTree(C8H10N4O2);
        tree.setAnnotation(TreeScoring.class, new TreeScoring());
        final IdentificationResult idResult = new IdentificationResult(tree, 1, 0d);
        final List<double[]> rows = new ArrayList<>();
        final List<Double> labels = new ArrayList<>();
        String[] names = null;
        try (ChemicalDatabase db = new ChemicalDatabase()) {
            final List<FingerprintCandidate> isomers = db.lookupStructuresAndFingerprintsByFormula(C8H10N4O2);
            final int n = isomers.size();
            final ProbabilityFingerprint[] trainPredicted = new ProbabilityFingerprint[n];
            final Fingerprint[] trainTruth = new Fingerprint[n];
            for (int i = 0; i < n; ++i) trainTruth[i] = VERSION.mask(isomers.get(i).getFingerprint());
            // Training data for the covariance scoring: each isomer mildly blurred towards the
            // next one, wrapping around at the end.
            for (int i = 0; i < n; ++i) trainPredicted[i] = predicted(trainTruth[i], trainTruth[(i + 1) % n], 0.3, 0.2);
            final CovarianceScoring covariance = new CovarianceScoring(performances, trainPredicted, trainTruth, new int[][]{{827, 872}});
            // Both scorers rank the same isomer list, so their rankings can be combined into one
            // feature row.
            final Fingerblast csi = new Fingerblast(ScoringMethodFactory.getCSIFingerIdScoringMethod(performances), db), cov = new Fingerblast(covariance, db);
            // per isomer a sharp prediction (its top hit right) and a blurred one leaning to the next isomer
            for (int i = 0; i < 2 * n; ++i) {
                // Even i gives a sharp query and odd i a blurred one, both for isomer i / 2; with
                // n isomers this makes 2n rows.
                final FingerprintCandidate truth = isomers.get(i / 2);
                final ProbabilityFingerprint fp = i % 2 == 0 ? predicted(truth.getFingerprint(), truth.getFingerprint(), 0.4, 0)
                        : predicted(truth.getFingerprint(), isomers.get((i / 2 + 1) % n).getFingerprint(), 0.1, 0.7);
                final Scored<FingerprintCandidate>[] csiScored = array(csi.score(isomers, fp)), covScored = array(cov.score(isomers, fp));
                final Utils utils = new Utils();
                // Condensing by flag 0 must leave the ranking unchanged.
                assertArrayEquals(csiScored, utils.condense_candidates_by_flag(csiScored, 0));
                // Under the biological flag only caffeine remains, as the class comment states.
                final Scored<FingerprintCandidate>[] bio = utils.condense_candidates_by_flag(csiScored, DatasourceService.BIOFLAG);
                assertEquals(1, bio.length);
                assertEquals("caffeine", bio[0].getCandidate().getName());
                final CombinedFeatureCreator features = new CombinedFeatureCreatorBIODISTANCE(csiScored, covScored, performances, covariance);
                // prepare is called before computeFeatures.
                features.prepare(performances);
                // The query is built without an InChI, so the features are computed from the
                // prediction alone.
                rows.add(features.computeFeatures(new CompoundWithAbstractFP<>(null, fp), idResult, 0));
                // The label is 1 when the top CSI hit has the truth's 2D InChI key, and -1
                // otherwise.
                labels.add(csiScored[0].getCandidate().getInchiKey2D().equals(truth.getInchiKey2D()) ? 1d : -1d);
                names = features.getFeatureNames();
            }
        }
        assertEquals(names.length, rows.get(0).length);
        final double[][] x = rows.toArray(new double[0][]);
        final double[] y = labels.stream().mapToDouble(Double::doubleValue).toArray();
        // The right and wrong top hits must be equally many.
        assertEquals(n(y, 1), n(y, -1));
        final TrainConfidenceScore train = new TrainConfidenceScore();
        // One SVM is trained with feature names and without evaluation, the other with
        // crossvalidation; each is checked the same way.
        for (TrainedSVM svm : List.of(train.trainLinearSVMNoEval(x, y, names), train.trainLinearSVMWithCV(x, y))) {
            // Both SVMs write the same file in turn, each read back before the next overwrites it.
            final File file = new File(dir, "svm.json");
            svm.exportAsJSON(file);
            final JSONObject json = new JSONObject(Files.readString(file.toPath()));
            assertEquals(names.length, json.getJSONArray("features").length());
            final Scaler scaler = Scaler.fromJSON(json.getJSONObject("scaler"));
            final Predictor predictor = Predictor.fromJSON(json.getJSONObject("svm"));
            // Steps by two because rows alternate sharp and blurred, so x[i] must score above 0.5
            // and x[i + 1] below.
            for (int i = 0; i < x.length; i += 2)
                assertTrue(predictor.score(scaler.scale(x[i])) > 0.5 && predictor.score(scaler.scale(x[i + 1])) < 0.5);
        }
    }

    private static long n(double[] y, double label) {
        // Comparing with == is exact here, since the labels are only ever 1 or -1.
        return Arrays.stream(y).filter(v -> v == label).count();
    }
}
