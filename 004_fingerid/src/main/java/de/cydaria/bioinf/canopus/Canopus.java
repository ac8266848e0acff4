package de.cydaria.bioinf.canopus;

import de.bwaldvogel.liblinear.SolverType;
import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.fp.ClassyFireFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.ClassyfireProperty;
import de.cydaria.bioinf.ChemistryBase.fp.Fingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.FingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.MaskedFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.PredictionPerformance;
import de.cydaria.bioinf.ChemistryBase.fp.ProbabilityFingerprint;
import de.cydaria.bioinf.fingerid.OptimizationStrategy;
import de.cydaria.bioinf.fingerid.Predictor;
import de.cydaria.bioinf.fingerid.Train;
import de.cydaria.bioinf.fingerid.TrainCompoundClasses;
import de.cydaria.bioinf.fingerid.svm.CSelection;
import de.cydaria.bioinf.fingerid.svm.Crossvalidation;
import de.cydaria.bioinf.fingerid.svm.FeatureList;
import de.cydaria.bioinf.fingerid.svm.Sample;
import de.cydaria.bioinf.fingerid.svm.SimpleSample;
import de.cydaria.bioinf.fingerid.svm.Svm;
import de.cydaria.bioinf.fingerid.svm.SvmInstance;
import de.cydaria.bioinf.fingerid.svm.SvmModel;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * CANOPUS: predicts ClassyFire compound classes from a predicted (Platt) fingerprint and the
 * molecular formula, and corrects the fingerprint with the predicted classes.
 * <p>
 * Class layer: per class a linear SVM over the features x = (the Platt values of the input bits,
 * then the formula features of {@link TrainCompoundClasses#getAdditionalFingerprintsFor}); its
 * decision value f = w.x + bias becomes the class probability by Platt's sigmoid
 * 1/(1+exp(A f + B)). Classes without two positive and two negative training compounds get no
 * model and are left out of the classification fingerprint, whose version is a mask of the
 * ClassyFire version over the trained classes.
 * <p>
 * Correction layer: per input bit a logistic regression on (logit of the bit's Platt value,
 * clamped to [0.001, 0.999], the decision values of all trained classes); the corrected probability is
 * 1/(1+exp(-(v.z + bias))). Bits that were constant in the training data keep their Platt value.
 * <p>
 * File format (gzip-compressed UTF-8 text, tab-separated, whatever the file name):
 * <pre>
 * fingerprint  i_1 ... i_n                 absolute indices of the input bits read as features
 * classyfire   m                           followed by the m classes of the ClassyFire version:
 * chemont-id   name   parent-id   description      (parent -1 for the root)
 * class        index   A   B   bias   w_1 ... w_(n+8)      one line per trained class, ascending
 * bit          index   bias   v_platt   v_1 ... v_K         one line per corrected input bit
 * </pre>
 * where a class index is the position in the ClassyFire version, a bit index an absolute
 * fingerprint index, and v_k belongs to the k-th class line.
 */
public class Canopus {

    /**
     * the candidates for C of the class SVMs, chosen per class by cross-validated F-score
     */
    private static final double[] POSSIBLE_CS = {0.0625, 0.25, 1d, 4d, 16d};
    /**
     * C of the per-bit logistic regressions
     */
    private static final double CORRECTION_C = 1d;
    private static final int FOLDS = 5;
    private static final double MIN_PLATT = 1e-3;
    private static final int FORMULA_FEATURES = TrainCompoundClasses.getAdditionalFingerprintsFor(MolecularFormula.emptyFormula()).length;

    private final ClassyFireFingerprintVersion classyFireVersion;
    private final MaskedFingerprintVersion classificationVersion;
    private final int[] inputIndizes;
    private final ClassModel[] classModels;
    private final BitModel[] bitModels;

    private static final class ClassModel {
        private final int index;
        private final double probA, probB, bias;
        private final double[] weights;

        private ClassModel(int index, double probA, double probB, double bias, double[] weights) {
            this.index = index;
            this.probA = probA;
            this.probB = probB;
            this.bias = bias;
            this.weights = weights;
        }
    }

    private static final class BitModel {
        private final int index;
        private final double bias, plattWeight;
        private final double[] classWeights;

        private BitModel(int index, double bias, double plattWeight, double[] classWeights) {
            this.index = index;
            this.bias = bias;
            this.plattWeight = plattWeight;
            this.classWeights = classWeights;
        }
    }

    private Canopus(ClassyFireFingerprintVersion classyFireVersion, int[] inputIndizes, ClassModel[] classModels, BitModel[] bitModels) {
        this.classyFireVersion = classyFireVersion;
        this.inputIndizes = inputIndizes;
        this.classModels = classModels;
        this.bitModels = bitModels;
        final MaskedFingerprintVersion.Builder mask = MaskedFingerprintVersion.buildMaskFor(classyFireVersion).disableAll();
        for (ClassModel m : classModels) mask.enable(m.index);
        this.classificationVersion = mask.toMask();
    }

    /**
     * The decision value of each trained class, in the order of the classification fingerprint.
     * Like all predictions it needs every input bit of the model in fp (else an
     * IndexOutOfBoundsException).
     *
     * @param binary give 1 for a positive decision value (class predicted) and 0 otherwise,
     *               instead of the raw decision values
     */
    public double[] predictDecisionValues(MolecularFormula formula, ProbabilityFingerprint fp, boolean binary) {
        final double[] x = features(inputIndizes, formula, fp);
        final double[] values = new double[classModels.length];
        for (int k = 0; k < classModels.length; ++k) {
            final double f = dot(classModels[k].weights, x) + classModels[k].bias;
            values[k] = binary ? (f > 0 ? 1d : 0d) : f;
        }
        return values;
    }

    /**
     * the probability of each trained class; the properties are {@link ClassyfireProperty}s
     */
    public ProbabilityFingerprint predictClassificationFingerprint(MolecularFormula formula, ProbabilityFingerprint fp) {
        return classification(predictDecisionValues(formula, fp, false));
    }

    /**
     * the class probabilities and the corrected input fingerprint (same version as fp)
     */
    public ProbabilityFingerprint[] predict(MolecularFormula formula, ProbabilityFingerprint fp) {
        final double[] decisionValues = predictDecisionValues(formula, fp, false);
        final double[] corrected = fp.toProbabilityArray();
        final FingerprintVersion version = fp.getFingerprintVersion();
        for (BitModel bit : bitModels) {
            final int rel = version.getRelativeIndexOf(bit.index);
            corrected[rel] = sigmoid(bit.bias + bit.plattWeight * logit(corrected[rel]) + dot(bit.classWeights, decisionValues));
        }
        return new ProbabilityFingerprint[]{classification(decisionValues), new ProbabilityFingerprint(version, corrected)};
    }

    private ProbabilityFingerprint classification(double[] decisionValues) {
        final double[] probabilities = new double[classModels.length];
        for (int k = 0; k < probabilities.length; ++k)
            probabilities[k] = Predictor.sigmoid_predict(decisionValues[k], classModels[k].probA, classModels[k].probB);
        return new ProbabilityFingerprint(classificationVersion, probabilities);
    }

    /**
     * the Platt values of the input bits, then the formula features
     */
    private static double[] features(int[] inputIndizes, MolecularFormula formula, ProbabilityFingerprint fp) {
        final double[] formulaFeatures = TrainCompoundClasses.getAdditionalFingerprintsFor(formula);
        final double[] x = new double[inputIndizes.length + formulaFeatures.length];
        for (int k = 0; k < inputIndizes.length; ++k) x[k] = fp.getProbability(inputIndizes[k]);
        System.arraycopy(formulaFeatures, 0, x, inputIndizes.length, formulaFeatures.length);
        return x;
    }

    private static double dot(double[] w, double[] x) {
        double sum = 0d;
        for (int k = 0; k < w.length; ++k) sum += w[k] * x[k];
        return sum;
    }

    private static double logit(double p) {
        p = Math.min(1d - MIN_PLATT, Math.max(MIN_PLATT, p));
        return Math.log(p / (1d - p));
    }

    private static double sigmoid(double z) {
        return 1d / (1d + Math.exp(-z));
    }

    //////////////////////////////////////////////////////////////////////
    // training
    //////////////////////////////////////////////////////////////////////

    /**
     * a training compound with its position in the input arrays
     */
    private static final class Compound extends SimpleSample {
        private final int index;

        private Compound(int index) {
            this.index = index;
        }
    }

    /**
     * Trains both layers. The class SVMs are liblinear L2-loss SVCs with C chosen per class by
     * {@link CSelection} over 5 stratified folds (fewer with fewer compounds); their Platt sigmoids
     * are fitted ({@link Train#sigmoid_train}) to decision values cross-validated over the same
     * folds, and these decision values are also the training input of the per-bit liblinear
     * logistic regressions (C = 1). The predicted fingerprints should be cross-validated ones.
     *
     * @param predicted one per compound, all of one version; its bits are the model's input bits
     * @param truth     the true fingerprints, read at the same absolute indices
     * @param labels    per compound one value per class of the version: is it in the class
     */
    public static Canopus train(ClassyFireFingerprintVersion classes, MolecularFormula[] formulas, ProbabilityFingerprint[] predicted, Fingerprint[] truth, boolean[][] labels) {
        final int n = formulas.length;
        if (predicted.length != n || truth.length != n || labels.length != n)
            throw new IllegalArgumentException("expected " + n + " predicted and true fingerprints and labels");
        if (n < 2) throw new IllegalArgumentException("training needs at least two compounds, not " + n);
        final FingerprintVersion inputVersion = predicted[0].getFingerprintVersion();
        final int[] inputIndizes = new int[inputVersion.size()];
        for (int k = 0; k < inputIndizes.length; ++k) inputIndizes[k] = inputVersion.getAbsoluteIndexOf(k);
        final double[][] X = new double[n][];
        for (int i = 0; i < n; ++i) {
            if (!inputVersion.compatible(predicted[i].getFingerprintVersion()))
                throw new IllegalArgumentException("predicted fingerprint " + i + " has another version than the first");
            if (labels[i].length != classes.size())
                throw new IllegalArgumentException("expected " + classes.size() + " class labels for compound " + i + " but got " + labels[i].length);
            X[i] = features(inputIndizes, formulas[i], predicted[i]);
        }
        final int folds = Math.min(FOLDS, n);
        final int[] allFolds = new int[folds];
        for (int f = 0; f < folds; ++f) allFolds[f] = f;
        final List<ClassModel> classModels = new ArrayList<>();
        final List<double[]> crossvalidatedValues = new ArrayList<>();
        final ExecutorService service = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        try {
            for (int c = 0; c < classes.size(); ++c) {
                final boolean[] y = new boolean[n];
                for (int i = 0; i < n; ++i) y[i] = labels[i][c];
                final SvmInstance svm = Svm.getLinearSvm();
                svm.disableDebugMode();
                final List<Compound> samples = samples(svm, X, y);
                if (samples == null) continue;
                final Crossvalidation<Compound> crossvalidation = new Crossvalidation<>(samples, folds, true, false);
                final CSelection selection = new CSelection(service, Runtime.getRuntime().availableProcessors());
                selection.setPossibleCs(POSSIBLE_CS);
                svm.setParameter("c", selection.learnC(svm, crossvalidation, new OptimizationStrategy.ByFScore(), new PredictionPerformance(), allFolds));
                final double[] values = new double[n];
                for (int f : allFolds) {
                    svm.setSamples(crossvalidation.getFoldsArrayWithout(new int[]{f}));
                    final SvmModel model = svm.train();
                    for (Sample s : crossvalidation.getFoldsArray(f)) values[((Compound) s).index] = model.computeDecisionValue(s);
                }
                final double[] signs = new double[n];
                for (int i = 0; i < n; ++i) signs[i] = y[i] ? 1d : -1d;
                final double[] ab = new double[2];
                Train.sigmoid_train(n, values, signs, ab);
                svm.setSamples(samples.toArray(new Sample[samples.size()]));
                final double[] w = weights(svm.train(), X[0].length);
                classModels.add(new ClassModel(c, ab[0], ab[1], w[w.length - 1], Arrays.copyOf(w, w.length - 1)));
                crossvalidatedValues.add(values);
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        } finally {
            service.shutdown();
        }
        final List<BitModel> bitModels = new ArrayList<>();
        for (int k = 0; k < inputIndizes.length; ++k) {
            final double[][] Z = new double[n][1 + crossvalidatedValues.size()];
            final boolean[] y = new boolean[n];
            for (int i = 0; i < n; ++i) {
                Z[i][0] = logit(X[i][k]);
                for (int c = 0; c < crossvalidatedValues.size(); ++c) Z[i][1 + c] = crossvalidatedValues.get(c)[i];
                y[i] = truth[i].isSet(inputIndizes[k]);
            }
            final SvmInstance regression = Svm.getLinearSvm();
            regression.setParameter("Solver", SolverType.L2R_LR.getId());
            regression.setParameter("c", CORRECTION_C);
            final List<Compound> samples = samples(regression, Z, y);
            if (samples == null) continue;
            regression.setSamples(samples.toArray(new Sample[samples.size()]));
            final double[] v = weights(regression.train(), Z[0].length);
            bitModels.add(new BitModel(inputIndizes[k], v[v.length - 1], v[0], Arrays.copyOfRange(v, 1, v.length - 1)));
        }
        return new Canopus(classes, inputIndizes, classModels.toArray(new ClassModel[classModels.size()]), bitModels.toArray(new BitModel[bitModels.size()]));
    }

    /**
     * Dense samples, the positives first so that liblinear's first label (to which decision values
     * and weights refer) is +1; null without two positives and two negatives.
     */
    private static List<Compound> samples(SvmInstance svm, double[][] X, boolean[] y) {
        final List<Compound> positives = new ArrayList<>(), negatives = new ArrayList<>();
        for (int i = 0; i < X.length; ++i) {
            final Compound s = new Compound(i);
            s.setLabel(y[i] ? 1 : -1);
            final FeatureList features = svm.newFeatureList(X[i].length);
            for (int j = 0; j < X[i].length; ++j) features.add(j, X[i][j]);
            s.setFeatureList(features);
            (y[i] ? positives : negatives).add(s);
        }
        if (positives.size() < 2 || negatives.size() < 2) return null;
        positives.addAll(negatives);
        return positives;
    }

    /**
     * the d feature weights of a two-class liblinear model and, last, its intercept
     */
    private static double[] weights(SvmModel model, int d) {
        final double[] w = model.getFeatureWeights();
        final double[] result = Arrays.copyOf(w, d + 1);
        result[d] = model.getBias() > 0 ? w[d] * model.getBias() : 0d;
        return result;
    }

    //////////////////////////////////////////////////////////////////////
    // file
    //////////////////////////////////////////////////////////////////////

    public void writeToFile(File file) throws IOException {
        try (BufferedWriter w = new BufferedWriter(new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(file)), StandardCharsets.UTF_8))) {
            final StringBuilder line = new StringBuilder("fingerprint");
            for (int index : inputIndizes) line.append('\t').append(index);
            writeLine(w, line);
            writeLine(w, new StringBuilder("classyfire\t").append(classyFireVersion.size()));
            for (int k = 0; k < classyFireVersion.size(); ++k) {
                final ClassyfireProperty p = classyFireVersion.getMolecularProperty(k);
                writeLine(w, new StringBuilder().append(p.getChemontIdentifier()).append('\t').append(clean(p.getName()))
                        .append('\t').append(p.getParentId()).append('\t').append(clean(p.getDescription())));
            }
            for (ClassModel m : classModels) {
                line.setLength(0);
                line.append("class\t").append(m.index).append('\t').append(m.probA).append('\t').append(m.probB).append('\t').append(m.bias);
                writeLine(w, append(line, m.weights));
            }
            for (BitModel b : bitModels) {
                line.setLength(0);
                line.append("bit\t").append(b.index).append('\t').append(b.bias).append('\t').append(b.plattWeight);
                writeLine(w, append(line, b.classWeights));
            }
        }
    }

    private static String clean(String text) {
        return text == null ? "" : text.replaceAll("[\t\r\n]", " ");
    }

    private static StringBuilder append(StringBuilder line, double[] values) {
        for (double v : values) line.append('\t').append(v);
        return line;
    }

    private static void writeLine(BufferedWriter w, CharSequence line) throws IOException {
        w.append(line);
        w.newLine();
    }

    /**
     * reads a model written by {@link #writeToFile}
     */
    public static Canopus loadFromFile(File file) throws IOException {
        try (FileInputStream in = new FileInputStream(file);
             BufferedReader r = new BufferedReader(new InputStreamReader(new GZIPInputStream(in), StandardCharsets.UTF_8))) {
            final int[] inputIndizes = Arrays.stream(fields(r, "fingerprint", -1)).mapToInt(Integer::parseInt).toArray();
            final ClassyfireProperty[] properties = new ClassyfireProperty[Integer.parseInt(fields(r, "classyfire", 1)[0])];
            for (int k = 0; k < properties.length; ++k) {
                final String line = r.readLine();
                final String[] cols = line == null ? new String[0] : line.split("\t", -1);
                if (cols.length != 4) throw new IOException("expected " + properties.length + " class lines, malformed: " + line);
                properties[k] = new ClassyfireProperty(Integer.parseInt(cols[0]), cols[1], cols[3], Integer.parseInt(cols[2]));
            }
            final List<ClassModel> classModels = new ArrayList<>();
            final List<BitModel> bitModels = new ArrayList<>();
            final int d = inputIndizes.length + FORMULA_FEATURES;
            String line;
            while ((line = r.readLine()) != null) {
                if (line.isEmpty()) continue;
                final String[] cols = line.split("\t");
                if (cols[0].equals("class") && cols.length == 5 + d) {
                    final double[] v = numbers(cols, 2);
                    classModels.add(new ClassModel(Integer.parseInt(cols[1]), v[0], v[1], v[2], Arrays.copyOfRange(v, 3, v.length)));
                } else if (cols[0].equals("bit") && cols.length == 4 + classModels.size()) {
                    final double[] v = numbers(cols, 2);
                    bitModels.add(new BitModel(Integer.parseInt(cols[1]), v[0], v[1], Arrays.copyOfRange(v, 2, v.length)));
                } else {
                    throw new IOException("malformed model line: " + (line.length() > 80 ? line.substring(0, 80) + "..." : line));
                }
            }
            return new Canopus(new ClassyFireFingerprintVersion(properties), inputIndizes, classModels.toArray(new ClassModel[classModels.size()]), bitModels.toArray(new BitModel[bitModels.size()]));
        }
    }

    /**
     * the fields after the keyword of the next line; count -1 for any number
     */
    private static String[] fields(BufferedReader r, String keyword, int count) throws IOException {
        final String line = r.readLine();
        final String[] cols = line == null ? new String[0] : line.split("\t");
        if (cols.length == 0 || !cols[0].equals(keyword) || (count >= 0 && cols.length != count + 1))
            throw new IOException("expected a '" + keyword + "' line but got: " + line);
        return Arrays.copyOfRange(cols, 1, cols.length);
    }

    private static double[] numbers(String[] cols, int from) {
        final double[] v = new double[cols.length - from];
        for (int k = 0; k < v.length; ++k) v[k] = Double.parseDouble(cols[from + k]);
        return v;
    }
}
