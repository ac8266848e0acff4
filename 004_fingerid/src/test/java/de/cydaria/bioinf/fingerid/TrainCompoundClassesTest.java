package de.cydaria.bioinf.fingerid;

import de.cydaria.bioinf.fingerid.svm.SvmModel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class TrainCompoundClassesTest {

    private static final int[] USED = {0, 1, 2, 3, 4, 5};
    private static final String[] INCHIS = {"InChI=1S/C6H6O/c7-6-4-2-1-3-5-6/h1-5,7H", "InChI=1S/C7H8O/c1-6-2-4-7(8)5-3-6/h2-5,8H,1H3", "InChI=1S/C6H7N/c7-6-4-2-1-3-5-6/h1-5H,7H2"};

    /**
     * Compound k is in the class when k is even: members have bit 1, the others bit 0, and both
     * have the bits of k/2 at positions 2 to 5.
     */
    private static boolean[] fingerprint(int k) {
        final boolean[] fp = new boolean[6];
        fp[k % 2 == 0 ? 1 : 0] = true;
        for (int b = 0; b < 4; ++b) fp[2 + b] = ((k / 2) >> b & 1) == 1;
        return fp;
    }

    private static short[] setBits(boolean[] fp) {
        return TrainCompoundClasses.transformFingerprintToIntegerArray(USED, fp);
    }

    private static String key(int k) {
        return String.format("AAAAAAAAAAAA%02d-UHFFFAOYSA-N", k);
    }

    private static int label(int k) {
        return k % 2 == 0 ? 1 : -1;
    }

    @Test
    void linearTrainerLearnsAClassAlsoWithSampledPlattCompounds(@TempDir File dir) throws IOException {
        // cross-validated predictions for the Platt sampler: each position is 1 in every second line
        final List<String> lines = new ArrayList<>();
        for (int j = 0; j < 10; ++j) {
            final StringBuilder line = new StringBuilder("x\ty\tz\t");
            for (int i = 0; i < 6; ++i) line.append((i + j) % 2 == 0 ? '1' : '0');
            for (int i = 0; i < 6; ++i) line.append('\t').append((i + j) % 2 == 0 ? 0.9 - 0.01 * j : 0.1 + 0.01 * j);
            lines.add(line.toString());
        }
        final File cvFile = new File(dir, "crossvalidation.csv");
        Files.write(cvFile.toPath(), lines, StandardCharsets.UTF_8);

        try (TrainCompoundClassesLinear trainer = new TrainCompoundClassesLinear(USED.clone())) {
            for (int k = 0; k < 20; ++k) trainer.addCompound(key(k), INCHIS[k % 3], label(k), fingerprint(k));
            trainer.addCompound(key(0), INCHIS[0], label(0), setBits(fingerprint(0)));
            trainer.removeDuplicateEntries();
            assertEquals(20, trainer.numberOfCompounds());
            // 3 positives and 3 negatives again, with Platt values drawn from the file and weight 0.5
            trainer.autoSamplePlattAndTransform(3, USED, 0.01, cvFile, 0.5);
            assertEquals(26, trainer.numberOfCompounds());
            final SvmModel model = trainer.train();
            for (int k = 0; k < 20; ++k) assertTrue(trainer.evalCompound(model, key(k), INCHIS[k % 3], label(k), setBits(fingerprint(k))), "compound " + k);
            assertTrue(trainer.evalCompound(model, key(20), INCHIS[0], 1, new double[]{0.05, 0.95, 0.05, 0.95, 0.05, 0.05}));
            final File modelFile = new File(dir, "linear.model");
            trainer.writeModel(modelFile, model);
            assertTrue(Files.readAllLines(modelFile.toPath()).get(0).startsWith("solver_type"));
        }
    }

    @Test
    void kernelTrainerLearnsAClass(@TempDir File dir) throws IOException {
        try (TrainCompoundClassesKernel trainer = new TrainCompoundClassesKernel(USED.clone())) {
            for (int k = 0; k < 20; ++k) trainer.addCompound(key(k), INCHIS[k % 3], label(k), setBits(fingerprint(k)));
            final SvmModel model = trainer.train();
            for (int k = 0; k < 20; ++k) assertTrue(trainer.evalCompound(model, key(k), INCHIS[k % 3], label(k), setBits(fingerprint(k))), "compound " + k);
            final File modelFile = new File(dir, "kernel.model");
            trainer.writeModel(modelFile, model);
            assertEquals("svm_type c_svc", Files.readAllLines(modelFile.toPath()).get(0));
        }
    }

    @Test
    void kernelTrainerEvaluatesFingerprintsWithUnusedBits() throws IOException {
        try (TrainCompoundClassesKernel trainer = new TrainCompoundClassesKernel(USED.clone())) {
            for (int k = 0; k < 20; ++k) trainer.addCompound(key(k), INCHIS[k % 3], label(k), setBits(fingerprint(k)));
            final SvmModel model = trainer.train();
            // bit 9 is set but not used: it is left out as in training
            assertTrue(trainer.evalCompound(model, key(0), INCHIS[0], label(0), new short[]{1, 9}));
        }
    }

    @Test
    void samplerFillsEveryUsedPositionAndTransforms() {
        final TrainCompoundClassesLinear.Sampler sampler = new TrainCompoundClassesLinear.Sampler(new int[]{0, 2, 4});
        // one value per distribution: 0.9 where the bit is set, 0.1 where it is not
        sampler.add(new boolean[]{true, false, true, false, true}, new double[]{0.9, 0, 0.9, 0, 0.9});
        sampler.add(new boolean[]{false, false, false, false, false}, new double[]{0.1, 0, 0.1, 0, 0.1});
        // position 4 lies after the last set bit and is drawn from the negatives
        assertArrayEquals(new double[]{0.1, 0, 0.9, 0, 0.1}, sampler.sample(new short[]{2}, 5), 1e-12);
        // a set bit beyond the used positions is skipped
        assertArrayEquals(new double[]{0.1, 0, 0.1, 0, 0.1, 0}, sampler.sample(new short[]{5}, 6), 1e-12);
        // with a minimal Platt value of 0.01, 0.1 becomes about 0.294 and 0.9 about 0.706
        sampler.setLinearTransform(0.01);
        final double[] transformed = sampler.sample(new short[]{0}, 5);
        assertEquals(0.706, transformed[0], 1e-3);
        assertEquals(0.294, transformed[4], 1e-3);
    }
}
