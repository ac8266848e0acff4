package de.cydaria.bioinf.fingerid.blast;

import de.cydaria.bioinf.ChemistryBase.fp.Fingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.FingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.MaskedFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.PredictionPerformance;
import de.cydaria.bioinf.ChemistryBase.fp.ProbabilityFingerprint;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Scoring over a tree of properties (bits), whose edges join properties whose predictors err
 * together.
 * <p>
 * Per bit i the prediction agrees with a candidate with probability a_i = q_i if the candidate
 * has the bit and 1 - q_i if not, where q_i = (p_i + alpha) / (1 + 2 alpha) is the Platt
 * probability with a pseudo count. Without edges the score is sum_i log a_i, as in
 * {@link ProbabilityEstimateScoring}. For an edge u -> v the agreement of v is taken given the
 * agreement of u: its term log a_v becomes log(J_uv / a_u), with the joint agreement
 * J_uv = a_u a_v + s cov_uv(c_u, c_v), where c_u, c_v are the candidate's bits, cov_uv(c_u, c_v)
 * the covariance of the Platt probabilities of u and v over the training compounds whose true
 * bits are (c_u, c_v), and s = +1 if c_u = c_v, else -1 (the agreement of an unset bit is
 * 1 - p). J_uv is kept within its possible range [max(alpha a_u a_v, a_u + a_v - 1), min(a_u, a_v)].
 * <p>
 * Each covariance starts from the four pseudo points (0,0), (0,1), (1,0), (1,1), which pull the
 * covariance of sparse cells towards zero (as in the covariance tree tool).
 */
public class CovarianceScoring implements FingerblastScoringMethod {

    private static final Pattern EDGE = Pattern.compile("(\\d+)\\s*->\\s*(\\d+)");
    private static final String HEADER = "#parent\tchild\tcov(1,1)\tcov(1,0)\tcov(0,1)\tcov(0,0)";

    private final FingerprintVersion version;
    private final double alpha;
    /**
     * per edge the relative indices of parent and child
     */
    private final int[][] edges;
    /**
     * per edge the covariances for the true bits (1,1), (1,0), (0,1), (0,0) of parent and child
     */
    private final double[][] covariances;
    private final boolean[] isChild;

    /**
     * @param treeFile a tree of absolute indices: lines "u->v;" or a dot file
     */
    public CovarianceScoring(PredictionPerformance[] performances, ProbabilityFingerprint[] predicted, Fingerprint[] truth, File treeFile) throws IOException {
        this(performances, predicted, truth, parseTreeFromDotFile(treeFile.toPath()));
    }

    /**
     * estimates the covariances from cross-validation predictions and the true fingerprints of
     * the same compounds; alpha is one over the number of compounds
     *
     * @param performances one per bit of the predicted fingerprints (only checked)
     * @param treeEdges    {parent, child} absolute indices
     */
    public CovarianceScoring(PredictionPerformance[] performances, ProbabilityFingerprint[] predicted, Fingerprint[] truth, int[][] treeEdges) {
        if (predicted.length == 0 || predicted.length != truth.length)
            throw new IllegalArgumentException(predicted.length + " predicted but " + truth.length + " true fingerprints");
        this.version = predicted[0].getFingerprintVersion();
        if (performances != null) CandidateBits.checkLength(performances.length, version.size());
        this.alpha = 1d / predicted.length;
        this.edges = toRelative(version, treeEdges);
        this.isChild = children(version, edges);
        // per edge and cell: n, sum x, sum y, sum xy
        final double[][][] sums = new double[edges.length][4][];
        for (double[][] cells : sums)
            for (int c = 0; c < 4; ++c) cells[c] = new double[]{4, 2, 2, 1};
        for (int i = 0; i < predicted.length; ++i) {
            if (!predicted[i].getFingerprintVersion().compatible(version))
                throw new IllegalArgumentException("predicted fingerprints of different versions");
            final double[] p = predicted[i].toProbabilityArray();
            final boolean[] bits = CandidateBits.align(version, truth[i]);
            for (int e = 0; e < edges.length; ++e) {
                final int u = edges[e][0], v = edges[e][1];
                final double[] s = sums[e][cell(bits[u], bits[v])];
                s[0] += 1;
                s[1] += p[u];
                s[2] += p[v];
                s[3] += p[u] * p[v];
            }
        }
        this.covariances = new double[edges.length][4];
        for (int e = 0; e < edges.length; ++e)
            for (int c = 0; c < 4; ++c) {
                final double[] s = sums[e][c];
                covariances[e][c] = s[3] / s[0] - (s[1] / s[0]) * (s[2] / s[0]);
            }
    }

    private CovarianceScoring(FingerprintVersion version, double alpha, int[][] edges, double[][] covariances) {
        this.version = version;
        this.alpha = alpha;
        this.edges = edges;
        this.covariances = covariances;
        this.isChild = children(version, edges);
    }

    /**
     * reads a file of {@link #writeTreeWithCovToFile}
     *
     * @param fingerprintVersion the version of the predictions to score
     * @param alpha   the pseudo count of the Platt probabilities, e.g. one over the number of
     *                training compounds
     */
    public static CovarianceScoring readScoringFromFile(Path file, FingerprintVersion fingerprintVersion, double alpha) throws IOException {
        final MaskedFingerprintVersion version = fingerprintVersion instanceof MaskedFingerprintVersion
                ? (MaskedFingerprintVersion) fingerprintVersion : MaskedFingerprintVersion.buildMaskFor(fingerprintVersion).enableAll().toMask();
        final List<int[]> edges = new ArrayList<>();
        final List<double[]> covariances = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            final String[] cols = line.split("\t");
            if (cols.length != 6) throw new IOException("expected 6 columns in covariance tree line: " + line);
            try {
                edges.add(new int[]{Integer.parseInt(cols[0]), Integer.parseInt(cols[1])});
                final double[] cov = new double[4];
                for (int c = 0; c < 4; ++c) cov[c] = Double.parseDouble(cols[2 + c]);
                covariances.add(cov);
            } catch (NumberFormatException e) {
                throw new IOException("not a covariance tree line: " + line, e);
            }
        }
        return new CovarianceScoring(version, alpha, toRelative(version, edges.toArray(new int[0][])), covariances.toArray(new double[0][]));
    }

    /**
     * the edges "u -> v" of a dot file or a file of "u->v;" lines, as {u, v}; other lines are
     * skipped
     */
    public static int[][] parseTreeFromDotFile(Path file) throws IOException {
        final List<int[]> edges = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            final Matcher m = EDGE.matcher(line);
            while (m.find()) edges.add(new int[]{Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2))});
        }
        return edges.toArray(new int[0][]);
    }

    /**
     * writes the tree with its covariances: a header line, then per edge the absolute indices of
     * parent and child and the covariances for the true bits (1,1), (1,0), (0,1), (0,0),
     * separated by tabs
     */
    public void writeTreeWithCovToFile(Path file) throws IOException {
        try (BufferedWriter w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            w.write(HEADER);
            w.newLine();
            for (int e = 0; e < edges.length; ++e) {
                w.write(version.getAbsoluteIndexOf(edges[e][0]) + "\t" + version.getAbsoluteIndexOf(edges[e][1]));
                for (double c : covariances[e]) w.write("\t" + c);
                w.newLine();
            }
        }
    }

    /**
     * a scoring with the estimated covariances; the statistics are not needed
     */
    @Override
    public FingerblastScoring getScoring(PredictionPerformance[] performances) {
        return new Scoring();
    }

    /**
     * 0 for the true bits (1,1), 1 for (1,0), 2 for (0,1), 3 for (0,0)
     */
    private static int cell(boolean parent, boolean child) {
        return (parent ? 0 : 2) + (child ? 0 : 1);
    }

    private static int[][] toRelative(FingerprintVersion version, int[][] absoluteEdges) {
        final int[][] edges = new int[absoluteEdges.length][];
        for (int e = 0; e < edges.length; ++e) {
            final int u = version.getRelativeIndexOf(absoluteEdges[e][0]), v = version.getRelativeIndexOf(absoluteEdges[e][1]);
            if (u < 0 || v < 0)
                throw new IllegalArgumentException("edge " + absoluteEdges[e][0] + "->" + absoluteEdges[e][1] + " joins a property that " + version + " lacks");
            edges[e] = new int[]{u, v};
        }
        return edges;
    }

    private static boolean[] children(FingerprintVersion version, int[][] edges) {
        final boolean[] isChild = new boolean[version.size()];
        for (int[] e : edges) {
            if (isChild[e[1]])
                throw new IllegalArgumentException("property " + version.getAbsoluteIndexOf(e[1]) + " has two parents in the tree");
            isChild[e[1]] = true;
        }
        return isChild;
    }

    private class Scoring implements FingerblastScoring {
        private double[] q;

        @Override
        public void prepare(ProbabilityFingerprint fingerprint) {
            // the fingerprint's bits of the statistics' version: a prediction of that version or a
            // database structure's fingerprint
            q = new double[version.size()];
            for (int k = 0; k < q.length; ++k) q[k] = ProbabilityEstimateScoring.laplace(fingerprint.getProbability(version.getAbsoluteIndexOf(k)), alpha);
        }

        @Override
        public double score(ProbabilityFingerprint fingerprint, Fingerprint candidate) {
            if (q == null) throw new IllegalStateException("prepare the scoring with the predicted fingerprint first");
            final boolean[] bits = CandidateBits.align(version, candidate);
            final double[] agree = new double[bits.length];
            double score = 0d;
            for (int k = 0; k < bits.length; ++k) {
                agree[k] = bits[k] ? q[k] : 1d - q[k];
                if (!isChild[k]) score += Math.log(agree[k]);
            }
            for (int e = 0; e < edges.length; ++e) {
                final int u = edges[e][0], v = edges[e][1];
                final double sign = bits[u] == bits[v] ? 1d : -1d;
                final double independent = agree[u] * agree[v];
                double joint = independent + sign * covariances[e][cell(bits[u], bits[v])];
                joint = Math.max(joint, Math.max(alpha * independent, agree[u] + agree[v] - 1d));
                joint = Math.min(joint, Math.min(agree[u], agree[v]));
                score += Math.log(joint) - Math.log(agree[u]);
            }
            return score;
        }
    }
}
