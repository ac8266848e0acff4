/*
 * Checks Kernels, which prepares per-kernel data from training spectra, precursor masses and
 * fragmentation trees, then builds training matrices, query rows, self values and test rows from
 * that data. preprocessTrainKernels, or loading a cache, must come first; the returned
 * PreprocessedData feeds every later call, and the tests check those calls agree with each other.
 * The three fixture arrays are indexed alike, so compound i has trees[i], spectra[i] and
 * precursors[i].
 */
package de.cydaria.bioinf.fingerid;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FTree;
import de.cydaria.bioinf.ChemistryBase.ms.ft.Fragment;
import de.cydaria.bioinf.ChemistryBase.ms.utils.SimpleSpectrum;
import de.cydaria.bioinf.fingerid.kernels.UFS;
import de.cydaria.bioinf.fingerid.utils.FormulaWeighter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class KernelsTest {
    private static final double SHIFT = 14.01565;
    /**
     * One Kernels instance, built with argument 2, shared by a test and released in shutdown()
     * after it.
     */
    private final Kernels kernels = new Kernels(2);
    // T1 and T2 share the root and one fragment (NB = 2); T1 loses C2H3NO once, T2 twice (LB = 2);
    // T1 and T3 share the loss CH2O (LB = 1). Spectrum 4 is spectrum 1 shifted by CH2.
    private final FTree[] trees = {tree("C8H10N4O2", "C6H7N3O", "C5H5N3", null, "C7H7N4O"), tree("C8H10N4O2", "C6H7N3O", "C4H4N2", null, null),
            tree("C6H12O6", "C6H10O5", "C5H8O4", null, null), tree("C9H12N4O2", "C7H9N3O", "C6H7N3", null, null)};
    /**
     * Precursor masses in the order of trees; the fourth is the first moved by SHIFT, like its
     * spectrum.
     */
    private final double[] precursors = {195.0877, 195.0877, 181.0707, 195.0877 + SHIFT};
    /**
     * Each spectrum is built from a shift and then m/z, intensity pairs; spectra 1 and 4 list the
     * same peaks, the fourth moved by SHIFT.
     */
    private final SimpleSpectrum[] spectra = {spectrum(0, 138.0662, 1, 110.0713, 0.3, 195.0877, 0.6), spectrum(0, 138.0665, 0.8, 110.0710, 0.4, 83.0604, 0.1),
            spectrum(0, 163.0601, 1, 145.0495, 0.5, 127.0390, 0.2), spectrum(SHIFT, 138.0662, 1, 110.0713, 0.3, 195.0877, 0.6)};

    @AfterEach
    void shutdown() {
        kernels.shutdown();
    }

    @Test
    void trainMatricesAreSymmetricPsdAndAgreeWithQueryRowsAndNorms() {
        // Kernels are chosen by name; every later call uses this data, so trees, spectra and
        // precursors must stay in this order.
        final Kernels.PreprocessedData data = kernels.preprocessTrainKernels(spectra, precursors, trees, Arrays.asList(Kernels.getKernelsByNames(new String[]{"LB", "NB", "PPKr", "UFS"})));
        final Map<String, double[][]> matrices = trainMatrices(data);
        assertEquals(4, matrices.size());
        // Row and self value of compound 1, computed as for a new query; they must equal row 1 and
        // entry (1,1) of each training matrix.
        final Map<String, double[]> rows = kernels.computeKernelFor(data, trees[1], spectra[1], precursors[1]);
        final Map<String, Double> norms = kernels.computeNorms(data, trees[1], spectra[1], precursors[1]);
        final Map<String, double[]> testRows = new HashMap<>();
        // Test rows arrive through a callback per kernel, one row per test compound; compound 2 is
        // passed, so its row must equal training row 2.
        kernels.computeTestKernel(data, new FTree[]{trees[2]}, new SimpleSpectrum[]{spectra[2]}, new double[]{precursors[2]}, (k, m) -> testRows.put(k.getName(), m[0]));
        for (Map.Entry<String, double[][]> e : matrices.entrySet()) {
            final double[][] K = e.getValue();
            assertPsd(K);
            for (int i = 0; i < K.length; ++i) {
                for (int j = 0; j < K.length; ++j) assertEquals(K[i][j], K[j][i], 1e-12, e.getKey());
            }
            assertArrayEquals(K[1], rows.get(e.getKey()), 1e-12, e.getKey());
            assertEquals(K[1][1], norms.get(e.getKey()), 1e-12, e.getKey());
            assertArrayEquals(K[2], testRows.get(e.getKey()), 1e-12, e.getKey());
        }
        // The root and C6H7N3O are the fragments shared by the first two trees.
        assertEquals(2, matrices.get("NB")[0][1]);
        assertEquals(2, matrices.get("LB")[0][1]);
        assertEquals(1, matrices.get("LB")[0][2]);
        // PPKr: spectrum 4 has none of spectrum 1's peaks, but all of its losses from the precursor
        assertEquals(matrices.get("PPKr")[0][0] / 2, matrices.get("PPKr")[0][3], 1e-9);
    }

    @Test
    void ufsWeighsSubformulasByTheDepthTheyStayWhole() {
        // Depth limit 3: each formula weighs the depth of the deepest fragment still containing
        // it, over 3; C5H5N3 is inside fragment b at depth 2, giving 2/3, while C6H7N3O and N4
        // last only to depth 1, giving 1/3.
        final FormulaWeighter v = UFS.getVector(formulas("C5H5N3", "C6H7N3O", "N4", "C8H10N4O2", "C6H12O6"), trees[0], 3);
        assertEquals(2 / 3d, v.get(MolecularFormula.parse("C5H5N3")), 1e-12);
        assertEquals(1 / 3d, v.get(MolecularFormula.parse("C6H7N3O")), 1e-12);
        assertEquals(1 / 3d, v.get(MolecularFormula.parse("N4")), 1e-12);
        // the root's own formula does not stay whole below the root; glucose is not in caffeine
        assertEquals(3, v.getFormulas().size());
    }

    @Test
    void registryKeepsOrderDropsUnknownNamesAndComputesHighorderKernelsFromTheirUnderlyingKernel() {
        // A name with ~ and a number yields a high-order kernel over the named base kernel;
        // unknown base names, with or without ~, are dropped, and the others keep their order.
        final Kernel[] ks = Kernels.getKernelsByNames(new String[]{"NB~0.5", "foo", "PPKr", "foo~1"});
        assertEquals("NB~0.5 PPKr", ks[0].getName() + " " + ks[1].getName());
        assertEquals(2, ks.length);
        final HighorderKernel rbf = (HighorderKernel) ks[0];
        // Only the high-order kernel is requested, yet the training matrices hold its base under
        // the name NB.
        final Kernels.PreprocessedData data = kernels.preprocessTrainKernels(spectra, precursors, trees, List.of(rbf));
        final double[][] nb = trainMatrices(data).get("NB");
        final Map<String, double[]> rows = kernels.computeKernelFor(data, trees[0], spectra[0], precursors[0]);
        final Map<String, Double> norms = kernels.computeNorms(data, trees[0], spectra[0], precursors[0]);
        // Rows come for the base kernel only; the high-order row is derived from them with
        // computeRow.
        assertFalse(rows.containsKey("NB~0.5"));
        assertEquals(nb[0][0], norms.get("NB~0.5"));
        final double[] target = new double[4];
        // computeRow takes the training diagonal, the query's self value and its base row, fills
        // columns 0 to 4 of target, and must match row 0 of the RBF matrix with parameter 0.5.
        rbf.computeRow(new double[]{nb[0][0], nb[1][1], nb[2][2], nb[3][3]}, norms.get("NB~0.5"), rows.get("NB"), 0, 4, target);
        assertArrayEquals(MatrixUtils.rbf(nb, 0.5)[0], target, 1e-12);
        // After the RBF transform a compound's self value is 1.
        assertEquals(1d, rbf.computeNorm(norms.get("NB~0.5")));
    }

    @Test
    void cacheServesThePreparedDataItHoldsAndTheRestIsPrepared() throws Exception {
        // Only the trees are reversed; spectra and precursors keep their order.
        final FTree[] reversed = {trees[3], trees[2], trees[1], trees[0]};
        final Kernels.PreprocessedData reversedData = kernels.preprocessTrainKernels(spectra, precursors, reversed, Arrays.asList(Kernels.getKernelsByNames(new String[]{"NB"})));
        final ByteArrayOutputStream cache = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(cache)) {
            // Only the prepared part is serialised, as a cache file would hold it.
            out.writeObject(reversedData.prepared);
        }
        // NB is found in the cache and taken from it; LB is not, so it is prepared from the
        // arguments.
        final Kernels.PreprocessedData data = kernels.loadFromFileAndRecomputeTheRest(new ByteArrayInputStream(cache.toByteArray()), spectra, precursors, trees,
                Arrays.asList(Kernels.getKernelsByNames(new String[]{"NB", "LB"})));
        final Map<String, double[]> rows = kernels.computeKernelFor(data, trees[0], spectra[0], precursors[0]);
        // NB from the cache, which holds the trees in reverse order; LB prepared for the given order
        assertArrayEquals(new double[]{0, 0, 2, 4}, rows.get("NB"), 1e-12);
        // LB follows the given order: tree 0 has three losses; C2H3NO, lost twice in tree 1, gives
        // 2; CH2O, shared with tree 2, gives 1; tree 3 shares both for 2.
        assertArrayEquals(new double[]{3, 2, 1, 2}, rows.get("LB"), 1e-12);
    }

    private Map<String, double[][]> trainMatrices(Kernels.PreprocessedData data) {
        final Map<String, double[][]> matrices = new HashMap<>();
        // computeTrainKernel reports each kernel's matrix through the callback, collected here by
        // kernel name.
        kernels.computeTrainKernel(data, (k, m) -> matrices.put(k.getName(), m));
        return matrices;
    }

    /**
     * Cholesky decomposition of K + 1e-9 I: succeeds iff every eigenvalue of K is above -1e-9
     */
    static void assertPsd(double[][] K) {
        final int n = K.length;
        final double[][] L = new double[n][n];
        for (int i = 0; i < n; ++i) {
            for (int j = 0; j <= i; ++j) {
                double s = K[i][j] + (i == j ? 1e-9 : 0);
                // Cholesky step: subtract the products of the already-filled entries of rows i and
                // j before dividing or taking the root.
                for (int k = 0; k < j; ++k) s -= L[i][k] * L[j][k];
                if (i == j) {
                    // A non-positive remainder on the diagonal means no real square root exists,
                    // so K fails the check.
                    assertTrue(s > 0, "not positive semi-definite");
                    L[i][i] = Math.sqrt(s);
                } else {
                    L[i][j] = s / L[j][j];
                }
            }
        }
    }

    /**
     * a root with child a; a with child b; the root with further children c and d (if not null)
     */
    private static FTree tree(String root, String a, String b, String c, String d) {
        // The root counts as a fragment, so trees[0] has four fragments and the other three trees
        // three each.
        final FTree tree = new FTree(MolecularFormula.parse(root));
        final Fragment fa = tree.addFragment(tree.getRoot(), MolecularFormula.parse(a));
        tree.addFragment(fa, MolecularFormula.parse(b));
        for (String x : new String[]{c, d}) if (x != null) tree.addFragment(tree.getRoot(), MolecularFormula.parse(x));
        return tree;
    }

    private static SimpleSpectrum spectrum(double shift, double... peaks) {
        // peaks alternates m/z and intensity, so its length halves; an odd trailing value is
        // ignored.
        final double[] mz = new double[peaks.length / 2], intensities = new double[peaks.length / 2];
        for (int i = 0; i < mz.length; ++i) {
            // Only m/z moves by the shift; intensities stay as given.
            mz[i] = peaks[2 * i] + shift;
            intensities[i] = peaks[2 * i + 1];
        }
        return new SimpleSpectrum(mz, intensities);
    }

    private static Set<MolecularFormula> formulas(String... formulas) {
        final Set<MolecularFormula> set = new HashSet<>();
        for (String f : formulas) set.add(MolecularFormula.parse(f));
        return set;
    }
}
