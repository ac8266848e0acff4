/*
 * Runs a two-dimensional IOKRPredict by hand: a symmetric matrix and a scalar are read from
 * little-endian binary files, and the prediction is checked against a hand-computed vector. The
 * score of each training fingerprint is then checked against the closed form derived from the
 * kernel values. All fingerprints share a mask that first disables every bit, then enables them
 * again through enable(1, 5).
 */
package de.cydaria.bioinf.iokr;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.cydaria.bioinf.ChemistryBase.fp.ArrayFingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.CdkFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.MaskedFingerprintVersion;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IOKRTest {
    private static final MaskedFingerprintVersion V = MaskedFingerprintVersion.buildMaskFor(CdkFingerprintVersion.getDefault())
            .disableAll().enable(1, 5).toMask();

    /**
     * Indices are narrowed to short because that is the array type ArrayFingerprint takes here.
     */
    private static ArrayFingerprint fp(int... bits) {
        final short[] s = new short[bits.length];
        for (int i = 0; i < s.length; ++i) s[i] = (short) bits[i];
        return new ArrayFingerprint(V, s);
    }

    private static File doubles(Path file, double... values) throws IOException {
        // Eight bytes per double in little-endian order, which is the byte order the readers must
        // expect.
        final ByteBuffer b = ByteBuffer.allocate(8 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        for (double v : values) b.putDouble(v);
        return Files.write(file, b.array()).toFile();
    }

    @Test
    void predictAndScoreATinyModel(@TempDir Path dir) throws IOException {
        // C = [[1, 0.5], [0.5, 2]] stored as its lower triangle, in a little-endian file
        final double[] triangle = IOKRPredict.readBinaryVector(3, doubles(dir.resolve("C.bin"), 1, 0.5, 2));
        // The second weight, 2, is read back from its own one-value file.
        final IOKRPredict predict = new IOKRPredict(triangle, new double[]{0.5, IOKRPredict.readBinaryScalar(doubles(dir.resolve("w.bin"), 2))});
        // weighted rows 0.5*[2, 0] + 2*[0, 1] = [1, 2], times C
        final double[] h = predict.predict(new double[][]{{2, 0}, {0, 1}});
        assertArrayEquals(new double[]{2, 4.5}, h, 1e-12);

        // training fingerprints {1,2} and {3,4}: with gamma = ln 2 the output kernel is 2^-d,
        // 1/16 between them, so both row means are 17/32
        final IOKRModel model = new IOKRModel(V, predict, new IOKRScore(new ArrayFingerprint[]{fp(1, 2), fp(3, 4)}, new double[]{17 / 32d, 17 / 32d}, Math.log(2)));
        // the centred kernel of a training fingerprint is +-15/32 and so is its self-kernel
        final double expected = 2.5 * (15 / 32d) / Math.sqrt(15 / 32d);
        assertEquals(expected, model.getScorer().computeScore(fp(3, 4), h), 1e-12);
        assertEquals(-expected, model.getScorer().computeScore(fp(1, 2), h), 1e-12);

        // The file holds three doubles, 24 bytes, so asking for four, 32 bytes, must raise
        // IOException.
        assertThrows(IOException.class, () -> IOKRPredict.readBinaryVector(4, dir.resolve("C.bin").toFile()));
    }
}
