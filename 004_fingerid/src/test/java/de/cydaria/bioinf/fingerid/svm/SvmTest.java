package de.cydaria.bioinf.fingerid.svm;

import de.cydaria.bioinf.ChemistryBase.fp.PredictionPerformance;
import de.cydaria.bioinf.fingerid.OptimizationStrategy;
import de.cydaria.bioinf.fingerid.svm.linear.LinearSvmWithWeights;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.junit.jupiter.api.Assertions.*;

class SvmTest {

    @BeforeAll
    static void quiet() {
        // both libraries print through one static switch each
        Svm.getLinearSvm().disableDebugMode();
        Svm.getKernelSvm().disableDebugMode();
    }

    /**
     * a sample of a named group
     */
    private static class GroupedSample extends SimpleSample {
        private final int group;

        GroupedSample(int group) {
            this.group = group;
        }

        @Override
        public Object getGroup() {
            return group;
        }
    }

    /**
     * Sparse samples: positives have feature 3, negatives feature 4, and all share one of the
     * features 5 to 7. The k-th sample is in group k/groupSize.
     */
    private static List<GroupedSample> samples(SvmInstance svm, int n, int groupSize, int positiveGroups) {
        final List<GroupedSample> samples = new ArrayList<>();
        for (int k = 0; k < n; ++k) {
            final GroupedSample s = new GroupedSample(k / groupSize);
            final boolean positive = k / groupSize < positiveGroups;
            s.setLabel(positive ? 1 : -1);
            final FeatureList features = svm.newFeatureList(2);
            features.add(positive ? 3 : 4, 1d);
            features.add(5 + k % 3, 0.5d);
            s.setFeatureList(features);
            samples.add(s);
        }
        return samples;
    }

    private static double[] labels(Sample[] samples) {
        final double[] labels = new double[samples.length];
        for (int i = 0; i < samples.length; ++i) labels[i] = samples[i].getLabel();
        return labels;
    }

    @Test
    void linearAndKernelSvmsPredictTheirTrainingSamplesBack(@TempDir File dir) throws IOException {
        for (SvmInstance svm : new SvmInstance[]{Svm.getLinearSvm(), Svm.getKernelSvm()}) {
            final Sample[] samples = samples(svm, 12, 1, 6).toArray(new Sample[0]);
            svm.setSamples(samples);
            final SvmModel model = svm.train();
            assertArrayEquals(labels(samples), model.predict(samples));
            // the first label of the model is +1, so positives get positive decision values
            assertTrue(model.computeDecisionValue(samples[0]) > 0 && model.computeDecisionValue(samples[11]) < 0);
            // a written model predicts the same
            final File file = new File(dir, "model");
            svm.writeModel(file, model);
            assertArrayEquals(labels(samples), svm.readModel(file).predict(samples));
        }
    }

    @Test
    void crossvalidationKeepsGroupsTogetherAndCSelectionRatesTheGivenFolds() throws InterruptedException {
        final SvmInstance svm = Svm.getLinearSvm();
        // 20 groups of 2 samples, 8 groups positive
        final List<GroupedSample> samples = samples(svm, 40, 2, 8);
        final Crossvalidation<GroupedSample> cv = new Crossvalidation<>(samples, 5, true, true);
        final Map<Object, Integer> foldOfGroup = new HashMap<>();
        for (GroupedSample s : samples) assertEquals(foldOfGroup.computeIfAbsent(s.getGroup(), g -> s.getBatchNum()), s.getBatchNum());
        for (int f = 0; f < 5; ++f) {
            final PredictionPerformance labelsInFold = Svm.evaluateClassificationPerformance(cv.getFoldsArray(f), labels(cv.getFoldsArray(f)));
            // stratified: 8 positive groups of 2 over 5 folds, 12 negative ones
            assertTrue(labelsInFold.getTp() >= 2 && labelsInFold.getTn() >= 4, labelsInFold.toString());
            assertEquals(40 - cv.getFoldsArray(f).length, cv.getFoldsArrayWithout(new int[]{f}).length);
        }

        final ExecutorService service = Executors.newFixedThreadPool(3);
        try {
            final CSelection selection = new CSelection(service, 3);
            selection.setPossibleCs(0.01, 1, 100);
            final PredictionPerformance performance = new PredictionPerformance(0, 0, 0, 0);
            final double c = selection.learnC(svm, cv, new OptimizationStrategy.ByFScore(), performance, 0, 1, 2, 3);
            assertTrue(c == 0.01 || c == 1 || c == 100);
            // every sample of folds 0 to 3 predicted once, fold 4 left out
            assertEquals(cv.getFoldsArray(0, 1, 2, 3).length, performance.getTp() + performance.getFp() + performance.getTn() + performance.getFn());
            assertEquals(1d, performance.getF());
        } finally {
            service.shutdown();
        }
    }

    @Test
    void instanceWeightsDecideBetweenContradictingSamples() {
        final LinearSvmWithWeights svm = new LinearSvmWithWeights();
        final Sample[] samples = new Sample[]{new SimpleSample(), new SimpleSample()};
        for (int i = 0; i < 2; ++i) {
            final FeatureList features = svm.newFeatureList(1);
            features.add(0, 1d);
            samples[i].setFeatureList(features);
            samples[i].setLabel(i == 0 ? 1 : -1);
        }
        svm.setSamples(samples);
        svm.setWeightFunction(s -> s == samples[0] ? 3d : 1d);
        assertEquals(1d, svm.train().predict(samples[1]));
        svm.setWeightFunction(s -> s == samples[0] ? 1d : 3d);
        assertEquals(-1d, svm.train().predict(samples[0]));
    }

    @Test
    void linearModelNamesTheFeatureOfEachWeight() {
        final SvmInstance svm = Svm.getLinearSvm();
        svm.setSamples(samples(svm, 12, 1, 6).toArray(new Sample[0]));
        final SvmModel model = svm.train();
        final double[] weights = model.getFeatureWeights();
        final int[] features = model.getSupportVectors();
        assertEquals(weights.length, features.length);
        int strongest = 0, weakest = 0;
        for (int i = 0; i < weights.length; ++i) {
            if (weights[i] > weights[strongest]) strongest = i;
            if (weights[i] < weights[weakest]) weakest = i;
        }
        // feature 3 marks the positives, feature 4 the negatives
        assertEquals(3, features[strongest]);
        assertEquals(4, features[weakest]);
    }
}
