/*
 * Experimental command-line tool that bundles standalone evaluation and visualisation routines for
 * formula identification, fingerprint prediction and structure search. Most routines load a
 * trained fingerprint predictor or Sirius instances, parse spectrum files from a directory and
 * compute formulas, trees or probabilistic fingerprints. They then compare the results with the
 * formula or with a fingerprint computed from the experiment's InChI annotation, and print ranks,
 * Tanimoto values or tab-separated rows. The depiction helpers map fingerprint properties to atom
 * and bond regions, through SMARTS matches and ECFP atom sets, and draw those regions into PNG
 * images. Several evaluations run their per-file work as jobs on the global job manager and
 * collect the results in submission order.
 */
package de.cydaria.bioinf.fingerid.cli.tools;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterators;
import com.google.common.collect.Range;

import de.cydaria.bioinf.ChemistryBase.algorithm.Ranking;
import de.cydaria.bioinf.ChemistryBase.algorithm.Scored;
import de.cydaria.bioinf.ChemistryBase.chem.FormulaConstraints;
import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.chem.Ionization;
import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.chem.PeriodicTable;
import de.cydaria.bioinf.ChemistryBase.chem.PrecursorIonType;
import de.cydaria.bioinf.ChemistryBase.fp.ArrayFingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.BooleanFingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.CdkFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.ClassyfireProperty;
import de.cydaria.bioinf.ChemistryBase.fp.ExtendedConnectivityProperty;
import de.cydaria.bioinf.ChemistryBase.fp.FPIter;
import de.cydaria.bioinf.ChemistryBase.fp.FPIter2;
import de.cydaria.bioinf.ChemistryBase.fp.Fingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.MaskedFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.MolecularProperty;
import de.cydaria.bioinf.ChemistryBase.fp.PredictionPerformance;
import de.cydaria.bioinf.ChemistryBase.fp.ProbabilityFingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.SubstructureProperty;
import de.cydaria.bioinf.ChemistryBase.fp.Tanimoto;
import de.cydaria.bioinf.ChemistryBase.jobs.SiriusJobs;
import de.cydaria.bioinf.ChemistryBase.ms.Deviation;
import de.cydaria.bioinf.ChemistryBase.ms.Ms2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.MsInstrumentation;
import de.cydaria.bioinf.ChemistryBase.ms.MutableMeasurementProfile;
import de.cydaria.bioinf.ChemistryBase.ms.MutableMs2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.MutableMs2Spectrum;
import de.cydaria.bioinf.ChemistryBase.ms.Peak;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FGraph;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FTree;
import de.cydaria.bioinf.ChemistryBase.ms.ft.Fragment;
import de.cydaria.bioinf.ChemistryBase.ms.ft.Score;
import de.cydaria.bioinf.ChemistryBase.ms.ft.TreeScoring;
import de.cydaria.bioinf.ChemistryBase.ms.utils.SimpleSpectrum;
import de.cydaria.bioinf.ChemistryBase.utils.FileUtils;
import de.cydaria.bioinf.FragmentationTreeConstruction.computation.FragmentationPatternAnalysis;
import de.cydaria.bioinf.FragmentationTreeConstruction.computation.scoring.TreeSizeScorer;
import de.cydaria.bioinf.FragmentationTreeConstruction.computation.tree.TreeBuilderFactory;
import de.cydaria.bioinf.FragmentationTreeConstruction.ftheuristics.CriticalPathInsertionHeuristic;
import de.cydaria.bioinf.FragmentationTreeConstruction.model.Decomposition;
import de.cydaria.bioinf.FragmentationTreeConstruction.model.DecompositionList;
import de.cydaria.bioinf.FragmentationTreeConstruction.model.ProcessedInput;
import de.cydaria.bioinf.IsotopePatternAnalysis.IsotopePattern;
import de.cydaria.bioinf.IsotopePatternAnalysis.scoring.IsotopePatternScorer;
import de.cydaria.bioinf.IsotopePatternAnalysis.scoring.NormalDistributedIntensityScorer;
import de.cydaria.bioinf.babelms.ms.JenaMsWriter;
import de.cydaria.bioinf.canopus.Canopus;
import de.cydaria.bioinf.chemdb.DatabaseException;
import de.cydaria.bioinf.chemdb.FingerprintCandidate;
import de.cydaria.bioinf.fingerid.Fingerprinter;
import de.cydaria.bioinf.fingerid.Prediction;
import de.cydaria.bioinf.fingerid.SpectralPreprocessor;
import de.cydaria.bioinf.fingerid.TrainedCSIFingerId;
import de.cydaria.bioinf.fingerid.blast.CovarianceScoring;
import de.cydaria.bioinf.fingerid.blast.Fingerblast;
import de.cydaria.bioinf.fingerid.blast.FingerblastScoring;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.Compound;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;
import de.cydaria.bioinf.fingerid.fingerprints.ECFPFingerprinter;
import de.cydaria.bioinf.jjobs.BasicJJob;
import de.cydaria.bioinf.jjobs.JobManager;
import de.cydaria.bioinf.sirius.IdentificationResult;
import de.cydaria.bioinf.sirius.IsotopePatternHandling;
import de.cydaria.bioinf.sirius.Sirius;

import gnu.trove.list.array.TDoubleArrayList;
import gnu.trove.list.array.TIntArrayList;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.openscience.cdk.depict.DepictionGenerator;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.fingerprint.CircularFingerprinter;
import org.openscience.cdk.inchi.InChIGeneratorFactory;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.interfaces.IChemObject;
import org.openscience.cdk.renderer.color.CDK2DAtomColors;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;
import org.openscience.cdk.smiles.smarts.SMARTSQueryTool;

/**
 * Implements CliTool through run, getName and getDescription. The other methods are helpers that
 * mostly read their inputs from fixed relative files and directories and write their results to
 * standard output or to files in the working directory.
 */
public class Lab implements CliTool {

    /**
     * Atom property key read by DoNotDisplayColorer; any non-null value stored under this key
     * makes that atom's colour fully transparent.
     */
    private static final String DO_NOT_DISPLAY = "$DO_NOT_DISPLAY";
    private static final boolean UNIQ_ENUM=true;

    /**
     * For every file in testDir, parses the first experiment, takes the best formula from the qtof
     * Sirius and predicts a CSI probability fingerprint from the preprocessed spectrum and tree.
     * CANOPUS then predicts from formula plus fingerprint: its decision values are printed, and so
     * is every property that cps[0] reports as present, as a percentage. Experiments with an InChI
     * annotation are also scored against their true structure, per fingerprint family, using both
     * the plain CSI prediction and the CANOPUS output cps[1]. testDir must be an existing
     * directory, because listFiles returns null otherwise.
     */
    public static void testCanopus(File testDir) throws IOException {
        Canopus canopus = Canopus.loadFromFile(new File("canopus.data.gz"));
        Prediction csi = Prediction.loadFromFile(new File("fingerid.data"));
        Sirius sirius = new Sirius("qtof");
        for (File f : testDir.listFiles()) {
            // Only the first experiment of each file is evaluated.
            Ms2Experiment exp = sirius.parseExperiment(f).next();
            IdentificationResult ir = sirius.identify(exp);
            SpectralPreprocessor.Preprocessed pre = SpectralPreprocessor.preprocess(sirius, ir, exp);
            ProbabilityFingerprint fp = csi.predictProbabilityFingerprint(pre.spectrum, pre.tree, pre.precursorMz);
            System.out.println(Arrays.toString(canopus.predictDecisionValues(ir.getMolecularFormula(), fp, false)));
            ProbabilityFingerprint[] cps = canopus.predict(ir.getMolecularFormula(), fp);
            System.out.println("PREDICT " + f.getName());
            // Probabilities are shown multiplied by 100, so 0.87 is printed as 87.0 %.
            for (FPIter x : cps[0].presentFingerprints()) {
                System.out.println(((ClassyfireProperty) x.getMolecularProperty()).getName() + " => " + x.getProbability() * 100 + " %");
            }
            // Only these two fingerprint families are compared; each one gets its own masked
            // Tanimoto below.
            final CdkFingerprintVersion.USED_FINGERPRINTS[] checks = new CdkFingerprintVersion.USED_FINGERPRINTS[] {
                    CdkFingerprintVersion.USED_FINGERPRINTS.PUBCHEM,
                    CdkFingerprintVersion.USED_FINGERPRINTS.MACCS
            };
            // The first line of the mask file is split on tabs. Field i describes position i of
            // the complete CDK fingerprint, and a field that starts with a digit names the
            // predicted index whose value position i should copy. Each field must be non-empty,
            // because charAt(0) is read.
            final String[] maske = Files.readAllLines(new File("fingerprints/fingerprints.mask").toPath(), Charset.forName("UTF-8")).get(0).split("\t");
            final HashMap<Integer,TIntArrayList> duplicates = new HashMap<>();
            // Keys are exactly the indices the trained model predicts, so mask entries that point
            // to any other index are dropped by the containsKey test below.
            for (int index : csi.getFingerid().getFingerprintIndizes()) duplicates.put(index, new TIntArrayList());
            // Example: if field 7 is "3" and index 3 is predicted, duplicates.get(3) receives 7,
            // and the loop below then writes the probability of index 3 into pred1[7] as well.
            for (int i=0; i < maske.length; ++i) {
                if (!Character.isDigit(maske[i].charAt(0))) continue;
                final int mapping = Integer.parseInt(maske[i]);
                if (duplicates.containsKey(mapping)) {
                    duplicates.get(mapping).add(i);
                }
            }
            // The complete CDK version defines the full index space, so pred1 and corr1 hold one
            // slot for every CDK property.
            CdkFingerprintVersion CDK = CdkFingerprintVersion.getComplete();
            if (exp.getAnnotation(InChI.class)!=null) {
                System.out.println(exp.getAnnotation(InChI.class));
                try {
                    final Fingerprinter fingerprinter = Fingerprinter.getFor(CdkFingerprintVersion.getComplete());
                    // The true fingerprint comes from the 2D InChI layer and is converted to array
                    // form over the complete CDK version, so that it can be masked like the
                    // predictions.
                    final Fingerprint realFingerprint = new BooleanFingerprint(CDK, fingerprinter.fingerprintsToBooleans(fingerprinter.computeFingerprints(fingerprinter.convertInchi2Mol(exp.getAnnotation(InChI.class).in2D)))).asArray();
                    final double[] pred1 = new double[CDK.size()];
                    final double[] corr1 = new double[pred1.length];
                    // x.getIndex() is used directly as a position in the complete space. Positions
                    // that are neither predicted nor listed as duplicates keep probability 0.
                    for (FPIter x : fp) {
                        pred1[x.getIndex()] = x.getProbability();
                        if (duplicates.get(x.getIndex())!=null) {
                            for (int i : duplicates.get(x.getIndex()).toArray()) {
                                pred1[i] = x.getProbability();
                            }
                        }
                    }
                    // The second CANOPUS output is copied into the same complete index space as
                    // the CSI prediction.
                    for (FPIter x : cps[1]) corr1[x.getIndex()] = x.getProbability();
                    final ProbabilityFingerprint predicted = new ProbabilityFingerprint(CDK, pred1);
                    final ProbabilityFingerprint corrected = new ProbabilityFingerprint(CDK, corr1);
                    // For each family, a mask that keeps only that family's bits is built, and the
                    // truth and both predictions are projected onto it. The two Tanimoto values
                    // are therefore computed over identical bit sets.
                    for (CdkFingerprintVersion.USED_FINGERPRINTS check : checks) {
                        final MaskedFingerprintVersion mv = CDK.getMaskFor(new CdkFingerprintVersion.USED_FINGERPRINTS[]{check});
                        final ProbabilityFingerprint pred = mv.mask(pred1);
                        final ProbabilityFingerprint cor = mv.mask(corrected);
                        final Fingerprint FP = mv.mask(realFingerprint);
                        System.out.println(check.toString());
                        System.out.println("Tanimoto CSI:     " + Tanimoto.probabilisticTanimoto(FP,pred ));
                        System.out.println("Tanimoto CANOPUS: " + Tanimoto.probabilisticTanimoto(FP, cor));
                    }
                } catch (CDKException e) {
                    e.printStackTrace();
                }

            }
        }
        // Releases the predictor once all files are processed.
        csi.shutdown();
    }

    /**
     * Evaluates CSI fingerprint prediction on every file in testDir that has an InChI annotation.
     * For each one it prints the confusion statistics between the true and the predicted bits, the
     * probabilistic Tanimoto, and the covariance score that the true fingerprint gets against the
     * prediction. Files without an InChI are only announced.
     */
    public static void testCSI(File testDir) throws IOException {
        Prediction csi = Prediction.loadFromFile(new File("fingerid.data"));
        Sirius sirius = new Sirius("qtof");
        // The covariance scoring is read from a tree file over the model's masked fingerprint
        // version. The third argument is 1/(0.5 + number of training compounds); with 1000
        // training compounds it is 1/1000.5, about 0.0009995.
        CovarianceScoring cov = CovarianceScoring.readScoringFromFile(new File("treeWithCovariance.tree").toPath(), csi.getFingerid().getMaskedFingerprintVersion(),1d/ (0.5 + csi.getFingerid().numberOfTrainingData()));
        for (File f : testDir.listFiles()) {
            Ms2Experiment exp = sirius.parseExperiment(f).next();
            IdentificationResult ir = sirius.identify(exp);
            SpectralPreprocessor.Preprocessed pre = SpectralPreprocessor.preprocess(sirius, ir, exp);
            ProbabilityFingerprint fp = csi.predictProbabilityFingerprint(pre.spectrum, pre.tree, pre.precursorMz);
            System.out.println("PREDICT " + f.getName());
            CdkFingerprintVersion CDK = CdkFingerprintVersion.getComplete();
            if (exp.getAnnotation(InChI.class)!=null) {
                System.out.println(exp.getAnnotation(InChI.class));
                try {
                    final Fingerprinter fingerprinter = Fingerprinter.getFor(CdkFingerprintVersion.getComplete());
                    // The true fingerprint is masked with the model's own version, so it lines up
                    // index by index with fp in foreachPair and in the scoring.
                    final Fingerprint realFingerprint = csi.getFingerid().getMaskedFingerprintVersion().mask(new BooleanFingerprint(CDK, fingerprinter.fingerprintsToBooleans(fingerprinter.computeFingerprints(fingerprinter.convertInchi2Mol(exp.getAnnotation(InChI.class).in2D)))).asArray());
                    PredictionPerformance.Modify perf = new PredictionPerformance().modify();
                    // Each property updates the counts with the truth as the left value and the
                    // prediction as the right value.
                    for (FPIter2 x : realFingerprint.foreachPair(fp)) perf.update(x.isLeftSet(),x.isRightSet());
                    System.out.println(perf.done().toString());
                    System.out.println("Tanimoto: " + Tanimoto.probabilisticTanimoto(realFingerprint, fp));
                    // The scorer is prepared with the predicted fingerprint first; the true
                    // fingerprint is then scored as a candidate against that prepared query.
                    final FingerblastScoring sc=  cov.getScoring();
                    sc.prepare(fp);
                    System.out.println("Score: "+sc.score(fp, realFingerprint));
                } catch (CDKException e) {
                    e.printStackTrace();
                }

            }
        }
        csi.shutdown();
    }

    /**
     * Unpacks a lower-triangular matrix, diagonal included, from vec. The matrix is stored row by
     * row, with row i contributing i+1 values. For n=3, vec {a,b,c,d,e,f} gives rows {a}, {b,c}
     * and {d,e,f}, and the upper triangle stays 0. vec must hold at least n(n+1)/2 values, or an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    protected static double[][] tri2m(int n, double[] vec) {
        double[][] M = new double[n][n];
        int k=0;
        for (int i=0; i < n; ++i) {
            for (int j=0; j <= i; ++j)
                M[i][j] = vec[k++];
        }
        return M;
    }

    /**
     * Inverse of tri2m: packs the lower triangle and diagonal of a square matrix row by row into
     * n(n+1)/2 values, for example 6 values when n is 3. Entries above the diagonal are ignored,
     * so m2tri(tri2m(n, v)) returns the first n(n+1)/2 entries of v.
     */
    protected static double[] m2tri(double[][] m) {
        final int N = m.length*(m.length+1)/2;
        int k=0;
        final double[] vec = new double[N];
        for (int i=0; i < m.length; ++i) {
            for (int j=0; j <= i; ++j)
                vec[k++] = m[i][j];
        }
        return vec;
    }

    /**
     * Atom colourer that prints each queried atom's id and flag. It returns a colour with alpha 0
     * for atoms carrying the DO_NOT_DISPLAY property, which makes their symbols invisible, and the
     * default CDK colour for every other atom.
     */
    private static class DoNotDisplayColorer extends CDK2DAtomColors {
        @Override
        public Color getAtomColor(IAtom atom) {
            System.out.println(atom.getID() + ": " + atom.getProperty(DO_NOT_DISPLAY, Boolean.class));
            if ((atom.getProperty(DO_NOT_DISPLAY))!=null) return new Color(255,255,0,0);
            else return super.getAtomColor(atom);
        }
    }

    /**
     * Returns the induced substructure of the given atom indices: the atoms themselves plus every
     * bond whose two endpoints are both among them. Repeated indices collapse in the set. The list
     * order follows HashSet iteration and is therefore unspecified.
     */
    protected static List<IChemObject> getRegion(IAtomContainer mol, List<Integer> atomIds) {
        final HashSet<IChemObject> objs = new HashSet<>();
        for (int i : atomIds) objs.add(mol.getAtom(i));
        // Bonds are found only through the listed atoms, and a bond leading to an atom outside the
        // set fails the endpoint test, so the region never extends beyond the given atoms.
        for (int i : atomIds) for (IBond b : mol.getConnectedBondsList(mol.getAtom(i))) if (objs.contains(b.getAtom(0)) && objs.contains(b.getAtom(1))) objs.add(b);
        return new ArrayList<>(objs);
    }

    /**
     * For every set bit of fp, finds where the property occurs in molecule m. Substructure
     * properties are found by SMARTS matching, with one region per match. ECFP properties are
     * found by looking up their hash among the circular fingerprints that CDK computes for m. The
     * result holds all distinct regions. When matchers is non-null, it also receives, per
     * fingerprint index, the list of regions of that property. fp's version must be a
     * MaskedFingerprintVersion, or the cast throws.
     */
    protected static List<List<IChemObject>> getAllMatchingFingerprints(IAtomContainer m, final Fingerprint fp, HashMap<Integer,List<List<IChemObject>>> matchers) throws CDKException {
        ECFPFingerprinter ecfpFingerprinter = new ECFPFingerprinter();
        // Called for its side effect: it fills the per-environment details that
        // getFingerprintDetails reads next, so it must come first.
        ecfpFingerprinter.getBitFingerprint(m);
        final CircularFingerprinter.FP[] fpary = ecfpFingerprinter.getFingerprintDetails();
        final HashMap<Integer, CircularFingerprinter.FP> ecfpMap = new HashMap<>();
        for (CircularFingerprinter.FP x : fpary) {
            // Environments are keyed by hash code; when two environments share a hash, the later
            // one replaces the earlier one, so each hash maps to one atom set.
            if (x!=null) ecfpMap.put(x.hashCode, x);
        }
        // One query tool serves all properties: its initial pattern is replaced through setSmarts
        // before every match.
        final SMARTSQueryTool Q = new SMARTSQueryTool("C#C", SilentChemObjectBuilder.getInstance());

        HashSet<List<IChemObject>> allMatches = new HashSet<List<IChemObject>>();
        MaskedFingerprintVersion version = (MaskedFingerprintVersion)fp.getFingerprintVersion();
        for (FPIter iter : fp.presentFingerprints()) {
            final MolecularProperty property = iter.getMolecularProperty();
            if (property instanceof SubstructureProperty) {
                final List<List<IChemObject>> matchingAtoms = new ArrayList<List<IChemObject>>();
                // The entry is registered before matching, so a substructure property that does
                // not match still maps to an empty list. An ECFP property gets an entry only when
                // its hash is found.
                if (matchers!=null )matchers.put(iter.getIndex(), matchingAtoms);
                final SubstructureProperty prop = (SubstructureProperty) property;
                final String smarts = prop.getSmarts();
                Q.setSmarts(smarts);
                if (Q.matches(m)) {
                    final HashSet<Integer> atomIds = new HashSet<>();
                    // Each match becomes its own region. atomIds is cleared after every match so
                    // that regions do not accumulate atoms from earlier matches.
                    for (List<Integer> is : Q.getMatchingAtoms()) {
                        atomIds.addAll(is);
                        final List<IChemObject> region = getRegion(m, new ArrayList<>(atomIds));
                        allMatches.add(region);
                        atomIds.clear();
                        if (matchers!=null) matchingAtoms.add(region);
                    }
                }
            } else if (property instanceof ExtendedConnectivityProperty) {
                final ExtendedConnectivityProperty ecfp = (ExtendedConnectivityProperty) property;
                if (ecfpMap.containsKey(ecfp.getHash())) {
                    // ECFP regions come from getSurroundingBonds, so, unlike SMARTS regions, they
                    // also include bonds that lead from the environment to neighbouring atoms.
                    List<IChemObject> region = getSurroundingBonds(m,ecfpMap.get(ecfp.getHash()).atoms);
                    allMatches.add(region);
                    if (matchers!=null)matchers.put(iter.getIndex(), Arrays.asList(region));
                }
            }
        }
        return new ArrayList<>(allMatches);
    }

    /**
     * Collects the given atoms together with every bond attached to any of them, so bonds to atoms
     * outside the list are included.
     */
    private static List<IChemObject> getSurroundingBonds(IAtomContainer mol, int[] atomIds) {
        final HashSet<IChemObject> objs = new HashSet<>();
        for (int i : atomIds) {
            objs.add(mol.getAtom(i));
            objs.addAll(mol.getConnectedBondsList(mol.getAtom(i)));
        }
        for (int i : atomIds) for (IBond b : mol.getConnectedBondsList(mol.getAtom(i))) if (objs.contains(b.getAtom(0)) && objs.contains(b.getAtom(1))) objs.add(b);
        return new ArrayList<>(objs);
    }

    /**
     * Pairs a rendered image with the number of atoms and bonds it highlights. The natural order
     * is ascending by that size, so Collections.reverseOrder puts the largest regions first.
     */
    private static class Depic implements Comparable<Depic> {
        BufferedImage img;
        int size;

        public Depic(BufferedImage img, int size){
            this.img = img;
            this.size = size;
        }

        @Override
        public int compareTo(Depic o) {
            return Integer.compare(this.size, o.size);
        }
    }

    /**
     * Colours the atoms and bonds of a structure by how confidently the prediction recovers the
     * properties that the structure really has. The InChI is parsed, its true fingerprint is
     * masked to the prediction's version, and the regions of every true property are located. Each
     * region object then collects (p - 0.5) * weight, where weight is 1/sqrt(number of regions of
     * that property). Example: p = 0.9 over 4 regions adds 0.4 * 0.5 = 0.2 to each object in those
     * regions. Failures are printed, not rethrown. predicted must carry a
     * MaskedFingerprintVersion.
     */
    protected static void displayProbabilisticFp(Configuration config, String name,  String inchi, ProbabilityFingerprint predicted) {
        try {
            final IAtomContainer c = InChIGeneratorFactory.getInstance().getInChIToStructure(inchi, SilentChemObjectBuilder.getInstance()).getAtomContainer();
            Fingerprinter fingerprinter = Fingerprinter.getFor(CdkFingerprintVersion.getComplete());
            final BooleanFingerprint truth = new BooleanFingerprint(CdkFingerprintVersion.getComplete(), fingerprinter.fingerprintsToBooleans(fingerprinter.computeFingerprints(c)));
            final MaskedFingerprintVersion v = (MaskedFingerprintVersion)predicted.getFingerprintVersion();
            final ArrayFingerprint truthMasked = ((BooleanFingerprint) v.mask(truth)).asArray();
            DepictionGenerator d = new DepictionGenerator();
            d=d.withAtomColors(new CDK2DAtomColors());
            final HashMap<IChemObject, TDoubleArrayList> positiveIndications = new HashMap<>();
            final HashMap<IChemObject, TDoubleArrayList> negativeIndications = new HashMap<>();
            final HashMap<Integer, List<List<IChemObject>>> fpMap = new HashMap<>();
            // Fills fpMap with the regions of every property that is set in the true structure.
            getAllMatchingFingerprints(c,truthMasked, fpMap);
            final double OFFSET = 0.5;
            // The predicted fingerprint is the left side and the truth the right side, paired by
            // index.
            for (FPIter2 f : predicted.foreachPair(truthMasked)) {
                final double probability = f.getLeftProbability();
                // Only properties that are present in the true structure and have a located region
                // contribute, so predictions for absent properties never affect the colours.
                if (f.isRightSet() && fpMap.containsKey(f.getIndex())) {
                    final List<List<IChemObject>> allist = fpMap.get(f.getIndex());
                    final double weight = 1d / Math.sqrt(allist.size());
                    for (List<IChemObject> o : allist) {
                        for (IChemObject oo : o) {
                            TDoubleArrayList avg = positiveIndications.get(oo);
                            if (avg==null) {
                                avg = new TDoubleArrayList();
                                positiveIndications.put(oo, avg);
                            }
                            avg.add((probability-0.5)*weight);
                        }
                    }
                }
            }
            // the mean weighted deviation from 0.5 decides the highlight colour of each atom/bond
            final List<IChemObject> greens = new ArrayList<>();
            final List<IChemObject> yellows = new ArrayList<>();
            final List<IChemObject> reds = new ArrayList<>();
            // A mean below -0.1 is red, a mean from -0.1 up to but not including 0.1 is yellow,
            // and anything higher is green. For example, contributions 0.2 and -0.4 average to
            // -0.1, which is yellow.
            for (Map.Entry<IChemObject, TDoubleArrayList> entry : positiveIndications.entrySet()) {
                final double val = entry.getValue().sum()/entry.getValue().size();
                if (val < -0.1) reds.add(entry.getKey());
                else if (val < 0.1) yellows.add(entry.getKey());
                else greens.add(entry.getKey());
            }
            // Only the red and green sets are passed as highlights, so yellow objects keep the
            // default rendering. The PNG is written under img/ in the working directory.
            new DepictionGenerator().withHighlight(reds, Color.red).withHighlight(greens, Color.green).withOuterGlowHighlight().depict(c).writeTo("png", "img/" + name + ".png");

        } catch (CDKException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Renders one image per fingerprint region of a SMILES structure and tiles up to 240 of them
     * into a 16-column PNG named after name. Each tile highlights everything outside the region in
     * white, so the region stands out. The fingerprint is masked with the given version, or with
     * the configuration's version when version is null. Failures, including an empty image list,
     * are printed, not rethrown.
     */
    protected static void displayFP(Configuration config, String name, String smiles, MaskedFingerprintVersion version) {
        try {
            final IAtomContainer c = new SmilesParser(SilentChemObjectBuilder.getInstance()).parseSmiles(smiles);
            final Fingerprinter fingerprinter = Fingerprinter.getFor(CdkFingerprintVersion.getComplete());
            final BooleanFingerprint fp = new BooleanFingerprint(CdkFingerprintVersion.getComplete(), fingerprinter.fingerprintsToBooleans(fingerprinter.computeFingerprints(c)));
            final MaskedFingerprintVersion v = version==null ? config.getMaskedFingerprintVersion() : version;
            DepictionGenerator d = new DepictionGenerator();
            d=d.withAtomColors(new CDK2DAtomColors());
            // all holds every atom and bond of the molecule; invert subtracts a region from it to
            // get the objects that are painted white.
            final HashSet<IChemObject> all = new HashSet<>();
            for (IAtom a : c.atoms()) all.add(a);
            for (IBond b : c.bonds()) all.add(b);
            List<Depic> images = new ArrayList<>();
            int k=0;
            for (List<IChemObject> alist : getAllMatchingFingerprints(c, ((BooleanFingerprint) v.mask(fp)).asArray(), null)) {
                // Regions with at most 3 objects, such as two atoms and their bond, are skipped.
                if (alist.size()<=3) continue;
                ++k;
                images.add(new Depic(d.withHighlight(invert(all,alist), Color.WHITE).depict(c).toImg(), alist.size()));
            }
            final int n = images.size();
            // Every tile is assumed to have the size of the first image. With no qualifying
            // region, get(0) throws, and the generic catch prints the exception, so no file is
            // written.
            final int W = images.get(0).img.getWidth(), H = images.get(0).img.getHeight();
            // Rows hold 16 tiles, and nrows is 1 + min(n,240)/16. For example, 40 images give 3
            // rows with 48 slots, and 240 images give 16 rows, the last of which stays empty.
            final int nrows = 1+Math.min(n, 240)/16, ncols=16;
            final BufferedImage compl = new BufferedImage(16*W, nrows*H, BufferedImage.TYPE_4BYTE_ABGR);
            // Sorting largest first and then trimming from the end keeps the 240 largest regions;
            // the shuffle then places them in random order.
            Collections.sort(images, Collections.reverseOrder());
            while (images.size()>240) {images.remove(images.size()-1);
            }
            Collections.shuffle(images);
            int imgid=0;
            final Graphics2D drawe = compl.createGraphics();
            // Slots beyond the available images are left untouched and stay transparent, because a
            // new ABGR image starts with all pixels at alpha 0.
            for (int row=0; row < nrows; ++row) {
                for (int col=0; col < 16; ++col) {
                    if (imgid < images.size()) drawe.drawImage(images.get(imgid).img, col * W, row * H, W, H, null);
                    ++imgid;
                }
            }
            drawe.dispose();
            ImageIO.write(compl, "png", new File(name + ".png"));
        } catch (CDKException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a lazy view of all without the objects in alist. Membership is tested against a
     * HashSet copy of alist made now, while all is re-read on every iteration.
     */
    private static Iterable<? extends IChemObject> invert(final HashSet<IChemObject> all, final List<IChemObject> alist) {
        final HashSet<IChemObject> aa = new HashSet<>(alist);
        return new Iterable<IChemObject>() {
            @Override
            public Iterator<IChemObject> iterator() {
                return  Iterators.filter(all.iterator(), new Predicate<IChemObject>() {
                    @Override
                    public boolean apply(IChemObject input) {
                        return !aa.contains(input);
                    }
                });
            }
        };
    }


    /**
     * Ranks isotope-pattern formula candidates for every MS1 file in a directory. Each file is
     * preprocessed with the qtof instance, element constraints are predicted from its extracted
     * pattern, and deisotoping produces scored formula candidates. The rank of the true formula
     * among those candidates is recorded. Finally it prints the top-1 count, the counters and a
     * log-discounted score.
     */
    public static void main(String[] args) {
        try {
        System.exit(0);
            casmi();
        System.exit(0);
        int top1Count=0;
        int total=0;
        int unknownInst=0, orbiInst=0, qtofInst=0;
        TIntArrayList ranks = new TIntArrayList();
        Sirius siriusQtof = new Sirius("tqtof");
        Sirius siriusOrbi = new Sirius("orbitrap");
            // The scorer is taken from the qtof analyzer's own list and changed in place, so the
            // narrower sigmas apply to all later deisotoping with siriusQtof.
            List<IsotopePatternScorer> scorers = siriusQtof.getMs1Analyzer().getIsotopePatternScorers();
            NormalDistributedIntensityScorer isoS = FragmentationPatternAnalysis.getByClassName(NormalDistributedIntensityScorer.class, scorers);
            isoS.setSigmaA(0.03);
            isoS.setSigmaR(0.05);
        for (File f : new File("/home/user/data/ms/ms1/").listFiles()) {
            try {
                // Files are parsed with the orbitrap instance but analysed with siriusQtof.
                MutableMs2Experiment exp = new MutableMs2Experiment(siriusOrbi.parseExperiment(f).next());
                Sirius sirius = siriusQtof;

                // A missing formula is taken from the InChI annotation when one is present.
                if (exp.getMolecularFormula()==null && exp.getAnnotation(InChI.class, null)!=null) {
                    exp.setMolecularFormula(exp.getAnnotation(InChI.class, null).extractFormula());
                }
                // An experiment without MS/MS spectra gets one spectrum with a single peak, so
                // preprocessing always receives at least one MS2 spectrum.
                if (exp.getMs2Spectra().isEmpty()) {
                    exp.getMs2Spectra().add(new MutableMs2Spectrum());
                    exp.getMs2Spectra().get(0).addPeak(new Peak(10,10));
                }
                final ProcessedInput pinp = sirius.getMs2Analyzer().preprocessing(exp);
                // Later steps work on the preprocessed experiment returned by preprocessing.
                exp = pinp.getExperimentInformation();
                SimpleSpectrum spec = sirius.getMs1Analyzer().extractPattern(exp, exp.getIonMass());
                if (spec==null) {
                    System.err.println("Do not find isotope pattern of " + f.getName());
                }
                // The constraints predicted from the extracted pattern go into a copy of the
                // default profile, which bounds the candidates that deisotope generates.
                FormulaConstraints constraints = sirius.getElementPrediction().predictConstraints(spec);
                MutableMeasurementProfile prof = new MutableMeasurementProfile(sirius.getMs2Analyzer().getDefaultProfile());
                prof.setFormulaConstraints(constraints);
                List<IsotopePattern> results = sirius.getMs1Analyzer().deisotope(
                        exp,
                        prof
                        );
                // Candidates are sorted best first, so the 1-based position in this list is the
                // rank.
                Collections.sort(results, Scored.desc());
                if (exp.getMolecularFormula()==null || pinp.getExperimentInformation().getPrecursorIonType()==null) {
                    System.err.println("Do not find ion type for " + f.getName());
                } else {
                    // The neutral formula is converted with the precursor ion type before it is
                    // compared with the candidates.
                    final MolecularFormula formula = pinp.getExperimentInformation().getPrecursorIonType().neutralMoleculeToMeasuredNeutralMolecule(exp.getMolecularFormula());
                    int rank=0;
                    boolean found=false;
                    for (IsotopePattern pat : results) {
                        ++rank;
                        if (pat.getCandidate().equals(formula)) {
                            if (rank==1) ++top1Count;
                            ranks.add(rank);
                            found=true;
                            System.out.println(rank + " / " + results.size());
                            break;
                        }
                    }
                    if (!found) {
                        System.err.println("ERROR: Do not find " + exp.getMolecularFormula() + " in " + f.getName());
                    } else {
                        // total counts only compounds whose formula was found, so the printed
                        // ratio is top-1 hits among found compounds.
                        total++;
                    }
                }
            } catch (RuntimeException e) {
                System.err.println("Error for " + f.getName());
                e.printStackTrace();
            }
        }
        System.out.println("-----------------------");
        System.out.println(top1Count + " / " + total);
        System.out.println("Instrument unknown for " + unknownInst + "\nqtof for " + qtofInst + "\norbi for " + orbiInst);
        double score=0d;
        // Each rank adds 1/(1+ln rank): rank 1 adds 1.0, rank 2 about 0.591 and rank 10 about
        // 0.303.
        for (int rank :ranks.toArray())  score+=(1/(1+Math.log(rank)));
        System.out.println(score);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Formula identification benchmark over a directory of challenge files. Each file is analysed
     * with the qtof or orbitrap instance, chosen from its instrumentation annotation.
     * Identification runs twice, once with the ion type derived from the known formula and once
     * with an alternative adduct, and the two candidate lists are merged. The merged list is
     * ranked by score, the rank of the true formula is recorded, and top-1 to top-5 rates plus
     * per-instrument top-1 counts are printed.
     */
    protected static void casmi()  {
        try {
            Sirius siriusQtof = new Sirius("./tqtof2.json");
            Sirius siriusOrbi = new Sirius("./torbitrap2.json");

            TIntArrayList ranks = new TIntArrayList();
            // Ranks are recorded on a scale up to 1000; a file whose formula is not found is
            // entered as rank 1000.
            final Ranking.Builder ranking = Ranking.build(1000);
            int top1Orbi = 0;
            int top1Qtof = 0;
            int totalorbi=0, totalQtof=0;
            File casmi2016 = new File("/home/user/data/ms/casmi2016ms");
            for (File f : casmi2016.listFiles()) {
                try {
                    Ms2Experiment exp =  siriusOrbi.parseExperiment(f).next();
                    MutableMs2Experiment mexp = new MutableMs2Experiment(exp);
                    if (f.getName().equals("Challenge-203.ms")) System.err.println("!");
                    final MolecularFormula formula;
                    if (exp.getMolecularFormula()==null) {
                        // Without a formula in the file, the formula is taken from the InChI
                        // annotation, and getAnnotationOrThrow throws if that is missing too.
                        formula = exp.getAnnotationOrThrow(InChI.class).extractFormula();
                    } else formula= exp.getMolecularFormula();
                    // The instrumentation annotation must be present, because its isInstrument
                    // result selects the instance.
                    Sirius sirius = exp.getAnnotation(MsInstrumentation.class).isInstrument("qtof") ? siriusQtof : siriusOrbi;
                    // An ion mass of 0 means none was given; the mass found by preprocessing is
                    // used instead.
                    if (mexp.getIonMass()==0d) mexp.setIonMass(sirius.getMs2Analyzer().preprocessing(mexp).getExperimentInformation().getIonMass());

                    // The base alphabet is C, H, N, O, P and F. When the qtof instance predicts
                    // elements from MS1, the alphabet is extended by them.
                    FormulaConstraints fc = new FormulaConstraints("CHNOPF");
                    FormulaConstraints g = siriusQtof.predictElementsFromMs1(mexp);
                    if (g!=null) {
                        fc = fc.getExtendedConstraints(g);
                    }
                    // Iodine and phosphorus are capped at 5 and 2 only when they are already
                    // allowed; otherwise their bounds stay unchanged.
                    if (fc.getUpperbound(PeriodicTable.getInstance().getByName("I")) > 0) fc.setBound(PeriodicTable.getInstance().getByName("I"),0, 5);
                    if (fc.getUpperbound(PeriodicTable.getInstance().getByName("P")) > 0) fc.setBound(PeriodicTable.getInstance().getByName("P"),0, 2);
                    // The constraints are set on the shared instance on every iteration, so each
                    // file is identified under its own constraints.
                    sirius.setFormulaConstraints(fc);
                    // The adduct is chosen from the mass difference between the measured ion and
                    // the neutral formula, within 0.003 Da. For example, a difference of about
                    // 1.0073 Da in positive mode corresponds to [M+H]+. The experiment's own ion
                    // type must be non-null, because its charge is read.
                    final PrecursorIonType ionType = PeriodicTable.getInstance().ionByMass(exp.getIonMass()-formula.getMass(),0.003, exp.getPrecursorIonType().getCharge());
                    mexp.setPrecursorIonType(ionType);
                    // The formula is cleared before identify, so that candidates are searched
                    // rather than fixed to the known formula.
                    mexp.setMolecularFormula(null);
                    List<IdentificationResult> results = sirius.identify(mexp, 10, true, IsotopePatternHandling.both);

                    final List<Scored<MolecularFormula>> resultList = new ArrayList<>();
                    for (IdentificationResult ir : results) {
                        resultList.add(new Scored<MolecularFormula>(ir.getMolecularFormula(),ir.getScore()));
                    }
                    // The best result's ionization selects the alternative adduct. In positive
                    // mode, [M+Na]+ switches to [M+H]+ and any other ionization switches to
                    // [M+Na]+. In negative mode, [M+Cl]- switches to [M-H]- and anything else
                    // switches to [M+Cl]-. An empty result list makes get(0) throw, and the
                    // per-file catch reports it.
                    final Ionization ion = results.get(0).getRawTree().getAnnotationOrThrow(PrecursorIonType.class).getIonization();
                    final PrecursorIonType newIon;
                    if (ion.getCharge()>0){
                        final PrecursorIonType hplus = PrecursorIonType.getPrecursorIonType("[M+H]+");
                        final PrecursorIonType na = PrecursorIonType.getPrecursorIonType("[M+Na]+");
                        if (ion.equals(na.getIonization())) {
                            newIon=hplus;
                        } else newIon=na;
                    } else {
                        final PrecursorIonType hplus = PrecursorIonType.getPrecursorIonType("[M-H]-");
                        final PrecursorIonType na = PrecursorIonType.getPrecursorIonType("[M+Cl]-");
                        if (ion.equals(na.getIonization())) {
                            newIon=hplus;
                        } else newIon=na;
                    }
                    mexp.setPrecursorIonType(newIon);
                    mexp.setMolecularFormula(null);
                    // The merged list can hold the same formula twice, once under each ion type.
                    results.addAll(sirius.identify(mexp, 10, true, IsotopePatternHandling.both));
                    {
                        // treeSize becomes the smallest TreeSizeScorer contribution of the
                        // fragment at index 1 over all trees with more than one vertex. It stays
                        // positive infinity if every tree is a single vertex.
                        double treeSize = Double.POSITIVE_INFINITY;
                        for (IdentificationResult r : results) {
                            if (r.getRawTree().numberOfVertices()>1) {
                                treeSize = Math.min(treeSize, r.getRawTree().getFragmentAnnotationOrThrow(Score.class).get(r.getRawTree().getFragmentAt(1)).get("TreeSizeScorer").doubleValue());
                            }
                        }
                        resultList.clear();
                        for (IdentificationResult r : results) {
                            // Candidates more than 5 ppm away from the measured ion mass are left
                            // out of the rescored list.
                            final Deviation dev = Deviation.fromMeasurementAndReference(exp.getIonMass(), r.getRawTree().getAnnotationOrThrow(PrecursorIonType.class).neutralMassToPrecursorMass(r.getMolecularFormula().getMass()));
                            if (dev.getPpm()>5) continue;
                            double score = r.getScore();
                            if (r.getRawTree().numberOfVertices()>1) {
                                double sz = r.getRawTree().getFragmentAnnotationOrThrow(Score.class).get(r.getRawTree().getFragmentAt(1)).get("TreeSizeScorer");
                                double penalty=sz-treeSize;
                                // Each edge is penalised by how much the tree's size score exceeds
                                // the minimum. For example, sz 0.5, minimum 0.2 and 8 edges lower
                                // the score by 2.4.
                                score -= r.getRawTree().numberOfEdges()*penalty;
                            }
                            resultList.add(new Scored<MolecularFormula>(r.getMolecularFormula(),score));
                        }
                    }

                    // The ranking itself uses the original scores, sorted in descending order.
                    Collections.sort(results, new Comparator<IdentificationResult>() {
                        @Override
                        public int compare(IdentificationResult o1, IdentificationResult o2) {
                            return Double.compare(o2.getScore(), o1.getScore());
                        }
                    });
                    int k=0;
                    boolean found=false;
                    // k is the 1-based position of the first merged result whose formula equals
                    // the true one.
                    for (IdentificationResult r : results) {
                        ++k;
                        if (r.getMolecularFormula().equals(formula)) {
                            ranks.add(k);
                            ranking.update(k, k, 1000);
                            found=true;
                            System.out.println(f.getName() + ((sirius==siriusOrbi) ? " orbi " : " qtof ") + ": " +r.getRawTree().getAnnotationOrThrow(PrecursorIonType.class) + "\t" + formula+"\t" + k );
                            System.out.println(f.getName() + ((sirius==siriusOrbi) ? " orbi " : " qtof ") + ": " + r.getRawTree().getAnnotationOrThrow(PrecursorIonType.class) + "\t" + formula+"\t" + results.get(0).getMolecularFormula() + "\t" + k );
                            if (k==1) {
                                if (sirius==siriusOrbi) top1Orbi++; else top1Qtof++;
                            }
                            break;
                        }
                    }
                    // Totals count every file that reaches this point, whether or not its formula
                    // was found.
                    if (sirius==siriusOrbi) totalorbi++; else totalQtof++;
                    if (!found) {
                        ranks.add(1000);
                        ranking.update(1000, 1000, 1000);
                        System.out.println(f.getName() + ((sirius==siriusOrbi) ? " orbi " : " qtof ") + ": " + "*");
                        final FormulaConstraints fcc = siriusQtof.predictElementsFromMs1(mexp);
                        System.err.println(fcc);
                    }
                } catch (Exception e) {
                    System.err.println("Error for " + f.getName());
                    e.printStackTrace();
                }
            }
            // withinTop(n) reports the share of files ranked n or better.
            final Ranking fr = ranking.done();
            System.out.println("Top 1: " + fr.withinTop(1));
            System.out.println("Top 2: " + fr.withinTop(2));
            System.out.println("Top 3: " + fr.withinTop(3));
            System.out.println("Top 4: " + fr.withinTop(4));
            System.out.println("Top 5: " + fr.withinTop(5));
            System.out.println("------");
            System.out.println("Top 1 Orbitrap: " + top1Orbi + " / " + totalorbi);
            System.out.println("Top 1 Q-ToF: " + top1Qtof + " / " + totalQtof);
            System.out.println(Arrays.toString(ranks.toArray()));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Extends the two-pass formula benchmark of casmi with a structure search. For positive-mode
     * files with an InChI, it predicts fingerprints for the best formula candidates, searches the
     * structure database with covariance scoring, and records the rank range of the true 2D
     * InChIKey. Structures whose key appears among the configured training compounds are reported
     * as known, and all others as novel.
     */
    protected static void casmi2(Configuration config)  throws IOException {
        Prediction prediction = Prediction.loadFromFile(new File("./fingerid.data"));
        try {
            final HashSet<String> knownKeys = new HashSet<>();
            // Training compound keys are collected once, for the known/novel label printed per
            // file.
            for (Compound c : config.getCompounds()) knownKeys.add(c.getInchi().key2D());
            final Fingerblast blast = new Fingerblast(config.getCovarianceScoringMethod(prediction), config.getChemDB());

            Sirius siriusQtof = new Sirius("tqtof");
            Sirius siriusOrbi = new Sirius("torbitrap");

            TIntArrayList ranks = new TIntArrayList();
            // Formula ranks use a scale of 1000, while csiRanks below allows structure ranks up to
            // 1000000.
            final Ranking.Builder ranking = Ranking.build(1000);
            int top1Orbi = 0;
            int top1Qtof = 0;
            int totalorbi=0, totalQtof=0;

            final Ranking.Builder csiRanks = Ranking.build(1000000);
            File casmi2016 = new File("../huge2/casmi/casmi2016ms");
            for (File f : casmi2016.listFiles()) {
                try {
                    final Ms2Experiment exp =  siriusOrbi.parseExperiment(f).next();
                    final MutableMs2Experiment mexp = new MutableMs2Experiment(exp);
                    if (f.getName().equals("Challenge-203.ms")) System.err.println("!");
                    final MolecularFormula formula;
                    if (exp.getMolecularFormula()==null) {
                        formula = exp.getAnnotationOrThrow(InChI.class).extractFormula();
                    } else formula= exp.getMolecularFormula();
                    Sirius sirius = exp.getAnnotation(MsInstrumentation.class).isInstrument("qtof") ? siriusQtof : siriusOrbi;
                    if (mexp.getIonMass()==0d) mexp.setIonMass(sirius.getMs2Analyzer().preprocessing(mexp).getExperimentInformation().getIonMass());

                    FormulaConstraints fc = new FormulaConstraints("CHNOPF");
                    FormulaConstraints g = siriusQtof.predictElementsFromMs1(mexp);
                    if (g!=null) {
                        fc = fc.getExtendedConstraints(g);
                    }
                    if (fc.getUpperbound(PeriodicTable.getInstance().getByName("I")) > 0) fc.setBound(PeriodicTable.getInstance().getByName("I"),0, 5);
                    if (fc.getUpperbound(PeriodicTable.getInstance().getByName("P")) > 0) fc.setBound(PeriodicTable.getInstance().getByName("P"),0, 2);
                    sirius.setFormulaConstraints(fc);
                    final InChI inchi = exp.getAnnotation(InChI.class);
                    final PrecursorIonType ionType = PeriodicTable.getInstance().ionByMass(exp.getIonMass()-formula.getMass(),0.003, exp.getPrecursorIonType().getCharge());
                    mexp.setPrecursorIonType(ionType);
                    mexp.setMolecularFormula(null);
                    List<IdentificationResult> results = sirius.identify(mexp, 10, true, IsotopePatternHandling.both);

                    final List<Scored<MolecularFormula>> resultList = new ArrayList<>();
                    for (IdentificationResult ir : results) {
                        resultList.add(new Scored<MolecularFormula>(ir.getMolecularFormula(),ir.getScore()));
                    }
                    final Ionization ion = results.get(0).getRawTree().getAnnotationOrThrow(PrecursorIonType.class).getIonization();
                    final PrecursorIonType newIon;
                    if (ion.getCharge()>0){
                        final PrecursorIonType hplus = PrecursorIonType.getPrecursorIonType("[M+H]+");
                        final PrecursorIonType na = PrecursorIonType.getPrecursorIonType("[M+Na]+");
                        if (ion.equals(na.getIonization())) {
                            newIon=hplus;
                        } else newIon=na;
                    } else {
                        final PrecursorIonType hplus = PrecursorIonType.getPrecursorIonType("[M-H]-");
                        final PrecursorIonType na = PrecursorIonType.getPrecursorIonType("[M+Cl]-");
                        if (ion.equals(na.getIonization())) {
                            newIon=hplus;
                        } else newIon=na;
                    }
                    mexp.setPrecursorIonType(newIon);
                    mexp.setMolecularFormula(null);
                    results.addAll(sirius.identify(mexp, 10, true, IsotopePatternHandling.both));
                    {
                        double treeSize = Double.POSITIVE_INFINITY;
                        for (IdentificationResult r : results) {
                            if (r.getRawTree().numberOfVertices()>1) {
                                treeSize = Math.min(treeSize, r.getRawTree().getFragmentAnnotationOrThrow(Score.class).get(r.getRawTree().getFragmentAt(1)).get("TreeSizeScorer").doubleValue());
                            }
                        }
                        resultList.clear();
                        for (IdentificationResult r : results) {
                            final Deviation dev = Deviation.fromMeasurementAndReference(exp.getIonMass(), r.getRawTree().getAnnotationOrThrow(PrecursorIonType.class).neutralMassToPrecursorMass(r.getMolecularFormula().getMass()));
                            if (dev.getPpm()>5) continue;
                            double score = r.getScore();
                            if (r.getRawTree().numberOfVertices()>1) {
                                double sz = r.getRawTree().getFragmentAnnotationOrThrow(Score.class).get(r.getRawTree().getFragmentAt(1)).get("TreeSizeScorer");
                                double penalty=sz-treeSize;
                                score -= r.getRawTree().numberOfEdges()*penalty;
                            }
                            resultList.add(new Scored<MolecularFormula>(r.getMolecularFormula(),score));
                        }
                    }

                    Collections.sort(results, new Comparator<IdentificationResult>() {
                        @Override
                        public int compare(IdentificationResult o1, IdentificationResult o2) {
                            return Double.compare(o2.getScore(), o1.getScore());
                        }
                    });
                    int k=0;
                    boolean found=false;
                    for (IdentificationResult r : results) {
                        ++k;
                        if (r.getMolecularFormula().equals(formula)) {
                            ranks.add(k);
                            ranking.update(k, k, 1000);
                            found=true;
                            System.out.println(f.getName() + ((sirius==siriusOrbi) ? " orbi " : " qtof ") + ": " +r.getRawTree().getAnnotationOrThrow(PrecursorIonType.class) + "\t" + formula+"\t" + k );
                            System.out.println(f.getName() + ((sirius==siriusOrbi) ? " orbi " : " qtof ") + ": " + r.getRawTree().getAnnotationOrThrow(PrecursorIonType.class) + "\t" + formula+"\t" + results.get(0).getMolecularFormula() + "\t" + k );
                            if (k==1) {
                                if (sirius==siriusOrbi) top1Orbi++; else top1Qtof++;
                            }
                            break;
                        }
                    }
                    // Structure search runs only for positive-mode experiments that have an InChI,
                    // and the charge is taken from the second identification pass.
                    if (mexp.getPrecursorIonType().getCharge()>0 && inchi!=null) {
                        final ArrayList<IdentificationResult> filteredResults = new ArrayList<>();
                        final IdentificationResult top = results.get(0);
                        if (top != null && top.getResolvedTree() != null) {
                        filteredResults.add(top);
                        // The score cut-off is max(top,0) - max(5, 0.25*top). A top score of 40
                        // gives 30, a top of 12 gives 7, and a top of -3 gives -5.
                        final double threshold = Math.max(top.getScore(), 0) - Math.max(5d, top.getScore() * 0.25d);
                        // The results are sorted best first, so the loop stops at the first score
                        // below the threshold. Candidates whose resolved tree has a single vertex
                        // are skipped.
                        for (k = 1; k < results.size(); ++k) {
                            final IdentificationResult e = results.get(k);
                            if (e.getScore() < threshold) break;
                            if (e.getResolvedTree().numberOfVertices() > 1) {
                                filteredResults.add(e);
                            }
                        }
                        final List<Scored<FingerprintCandidate>> fpcs = new ArrayList<>();
                        // Each kept formula gets its own predicted fingerprint, and its database
                        // hits are pooled with those of the other formulas before the common sort.
                        for (IdentificationResult result : filteredResults) {
                            SpectralPreprocessor.Preprocessed pre = SpectralPreprocessor.preprocess(sirius, result, mexp);
                            ProbabilityFingerprint fingerprint = prediction.predictProbabilityFingerprint(pre.spectrum, pre.tree, pre.precursorMz);
                            final MolecularFormula F = result.getMolecularFormula();
                            fpcs.addAll(blast.search(F, fingerprint));
                        }
                        Collections.sort(fpcs, Scored.desc());
                        final Predicate<FingerprintCandidate> foundKey = new Predicate<FingerprintCandidate>() {
                            @Override
                            public boolean apply(FingerprintCandidate fingerprintCandidate) {
                                return fingerprintCandidate.getInchiKey2D().equals(inchi.key2D());
                            }
                        };
                        // The predicate marks hits with the true 2D key. getRankFor returns a
                        // range, because hits with tied scores share positions.
                        csiRanks.update(fpcs, foundKey);
                        final Range<Integer> rank = csiRanks.getRankFor(fpcs, foundKey);
                        System.out.println(f.getName() + "\t found correct structure at " + rank.lowerEndpoint() + " .. " + rank.upperEndpoint() + ". Structure is " + (knownKeys.contains(inchi.key2D()) ? "known." : "novel."));
                        }
                    }
                    if (sirius==siriusOrbi) totalorbi++; else totalQtof++;
                    if (!found) {
                        ranks.add(1000);
                        ranking.update(1000, 1000, 1000);
                        System.out.println(f.getName() + ((sirius==siriusOrbi) ? " orbi " : " qtof ") + ": " + "*");
                        final FormulaConstraints fcc = siriusQtof.predictElementsFromMs1(mexp);
                        System.err.println(fcc);
                    }
                } catch (Exception e) {
                    System.err.println("Error for " + f.getName());
                    e.printStackTrace();
                }
            }
            final Ranking fr = ranking.done();
            System.out.println("Top 1: " + fr.withinTop(1));
            System.out.println("Top 2: " + fr.withinTop(2));
            System.out.println("Top 3: " + fr.withinTop(3));
            System.out.println("Top 4: " + fr.withinTop(4));
            System.out.println("Top 5: " + fr.withinTop(5));
            System.out.println("------");
            System.out.println("Top 1 Orbitrap: " + top1Orbi + " / " + totalorbi);
            System.out.println("Top 1 Q-ToF: " + top1Qtof + " / " + totalQtof);
            System.out.println(Arrays.toString(ranks.toArray()));
            System.out.println("############## CSI FINGERID #################");
            final Ranking csiRank = csiRanks.done();

            // The fraction of top-1 hits times the number of searchable files gives the count of
            // top-1 hits.
            final double n1hits = csiRank.withinTop(1)*csiRank.size();
            System.out.println("searchable: " + csiRank.size());
            System.out.println("Top 1: " + csiRank.withinTop(1) + " ( " + n1hits + " )");
            System.out.println("Top 2: " + csiRank.withinTop(2));
            System.out.println("Top 3: " + csiRank.withinTop(3));
            System.out.println("Top 4: " + csiRank.withinTop(4));
            System.out.println("Top 5: " + csiRank.withinTop(5));
        } catch (DatabaseException e) {
            e.printStackTrace();
        } finally {
            // The predictor is shut down even when a DatabaseException ends the evaluation.
            prediction.shutdown();
        }
    }


    /**
     * Inspects one fixed spectrum. It computes the true masked fingerprint from the InChI and a
     * tree for the known formula, then prints the values of each kernel and the Tanimoto between
     * the truth and the prediction. On a CDK failure the predictor is shut down and the method
     * returns early.
     */
    public void run2(ToolSet tools, Configuration config, Reporter reporter) throws IOException {
        Prediction prediction = Prediction.loadFromFile(new File("fingerid.data"));
        System.out.println(prediction.getFingerid().getNames()[0]);
        Sirius sirius = config.getSirius();

        // The spectrum must carry an InChI annotation, because its 2D layer is converted right
        // below.
        Ms2Experiment exp = sirius.parseExperiment(new File("spectra/CCMSLIB00000001604.ms")).next();
        Fingerprint fp;
        try {
            Fingerprinter fingerprinter = Fingerprinter.getFor(CdkFingerprintVersion.getComplete());
            fp = prediction.getFingerid().getMaskedFingerprintVersion().mask(new BooleanFingerprint(CdkFingerprintVersion.getComplete(), fingerprinter.fingerprintsToBooleans(fingerprinter.computeFingerprints(fingerprinter.convertInchi2Mol(exp.getAnnotation(InChI.class).in2D)))).asArray());
        } catch (CDKException e) {
            e.printStackTrace();
            prediction.shutdown();
            return;
        }
        IdentificationResult ir = sirius.compute(exp, exp.getMolecularFormula());
        SpectralPreprocessor.Preprocessed pre = SpectralPreprocessor.preprocess(sirius, ir, exp);
        // values[k] belongs to kernel k of the trained model, which is why the kernel name is
        // printed with each row.
        double[][] values = prediction.computeKernelValues(pre.spectrum, pre.tree, pre.precursorMz);
        for (int k=0; k < values.length; ++k) {
            System.out.println(prediction.getFingerid().getKernels()[k].getKernelName());
            System.out.println(Arrays.toString(values[k]));
        }
        System.out.println(Tanimoto.probabilisticTanimoto(fp, prediction.predictProbabilityFingerprint(pre.spectrum, pre.tree, pre.precursorMz)));
        prediction.shutdown();

    }

    /**
     * Writes a noise-disturbed copy of every evaluation file into the test directory. The noise
     * pool is built from the shuffled file list, and the files are shuffled again before writing,
     * so the output order differs from the order of the pool.
     */
    public void testDisturb(ToolSet tools, Configuration config, Reporter reporter) throws IOException {
        final List<File> files = new ArrayList<>(Arrays.asList(new File("../evaluation_set").listFiles()));
        Collections.shuffle(files);
        final Sirius sirius = config.getSirius();
        PredictFromCrossval.NoisePool pool = PredictFromCrossval.generateNoisePool(sirius, files, 100000);
        new File("test").mkdirs();
        Collections.shuffle(files);
        for (File f : files) {
            Ms2Experiment exp = sirius.parseExperiment(f).next();
            // Each copy keeps its source file name, and the writer is closed by try-with-resources
            // after each file.
            try (BufferedWriter bw = FileUtils.getWriter(new File("test", f.getName()))){
                new JenaMsWriter().write(bw, PredictFromCrossval.disturbIfEnabled(exp, pool, true));
            }
        }

    }



    /**
     * For every spectrum in pot, a job computes the MKL kernel values against all training
     * compounds. It reports the best-matching training compound and the highest value among
     * compounds with a different 2D InChIKey. Rows go to duplicates.csv and to standard output.
     */
    public void addDiff(ToolSet tools, Configuration config, Reporter reporter) throws IOException {
        final Prediction prediction = Prediction.loadFromFile(new File("fingerid.data"));
        final List<Compound> compounds = config.getCompounds();
        final Sirius sirius = config.getSirius();
        final PrintStream outStream = new PrintStream("duplicates.csv");
        List<BasicJJob<String>> jobs = new ArrayList<>();
        for (final File f : new File("pot").listFiles()) {
            BasicJJob<String> job = new BasicJJob<String>() {
              @Override
              protected String compute() throws Exception {
                  Ms2Experiment exp = sirius.parseExperiment(f).next();
                  // The tree is computed for the file's own formula and ion type.
                  SpectralPreprocessor.Preprocessed pre = SpectralPreprocessor.preprocess(sirius, sirius.compute(exp, exp.getMolecularFormula(), true), exp, exp.getPrecursorIonType());
                  double[] values = prediction.computeMKL(pre.spectrum, pre.tree, pre.precursorMz);
                  final String inchikey; if (exp.getAnnotation(InChI.class,null)!=null) inchikey = exp.getAnnotation(InChI.class).key2D(); else inchikey="";
                  int maximum = 0;
                  int closest = -1;
                  // values[i] is assumed to belong to compounds.get(i) and getNames()[i]. maximum
                  // starts at 0, and closest stays -1 until a compound with a different key is
                  // seen.
                  for (int i=0; i < values.length; ++i) {
                    if (values[i]>values[maximum]) maximum=i;
                    if (!compounds.get(i).getInchi().key2D().equals(inchikey)) {
                        if (closest < 0 || values[i] > values[closest]) closest = i;
                    }
                  }
                  // If every compound shares the query key, closest stays -1 and building the row
                  // throws; the collecting loop below prints that exception and skips the row.
                  return f.getName()+"\t"+inchikey+"\t"+values[maximum] + "\t" + prediction.getFingerid().getNames()[maximum] + "\t" + compounds.get(maximum).getInchi().key2D() + "\t" + values[closest];
              }
            };
            SiriusJobs.getGlobalJobManager().submitJob(job);
            jobs.add(job);
        }
        outStream.println("name\tInChIKey\tmaxKernelValue\tnearestNeighbour\tNeighbourInChIKey\tclosesKernelValueFromDifferentCompound");
        System.out.println("name\tInChIKey\tmaxKernelValue\tnearestNeighbour\tNeighbourInChIKey\tclosesKernelValueFromDifferentCompound");
        // Results are taken in submission order, so rows follow the file listing no matter which
        // job finishes first.
        for (BasicJJob<String> job : jobs) {
            try {
                final String out = job.takeResult();
                outStream.println(out);
                System.out.println(out);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        outStream.close();
        prediction.shutdown();
    }

    /**
     * Formula identification evaluation over the ms directory. Each file becomes an identification
     * job whose constraints are extended by the elements of the file's own formula, so the true
     * formula is allowed. Per-file CSVs list every candidate's formula, ion type, tree weight and
     * overall score, and summary.csv records the rank of the true formula. The tree of the correct
     * candidate is written as JSON when it was ranked.
     */
    public void testSiriusEval() throws IOException {
        final JobManager sj = SiriusJobs.getGlobalJobManager();
        final Sirius sirius = new Sirius();
        List<Sirius.SiriusIdentificationJob> jobs = new ArrayList<>();
        for (File f : new File("ms").listFiles()) {
            try {
                MutableMs2Experiment exp = sirius.makeMutable(sirius.parseExperiment(f).next());
                // The file must carry a molecular formula, because its elements extend the CHNOPS
                // alphabet.
                sirius.setFormulaConstraints(exp,new FormulaConstraints("CHNOPS").getExtendedConstraints(exp.getMolecularFormula().elementArray()));
                jobs.add(sirius.makeIdentificationJob(exp, Integer.MAX_VALUE, false));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        new File("results").mkdirs();
        new File("result_trees").mkdirs();
        final PrintStream overview = new PrintStream("summary.csv");
        Iterator<Sirius.SiriusIdentificationJob> iter = jobs.iterator();
        List<Sirius.SiriusIdentificationJob> batch = new ArrayList<>(15);
        while (iter.hasNext()) {
            Sirius.SiriusIdentificationJob xj = iter.next();
            // Jobs are removed from the list once taken, so each job is held only by the current
            // batch.
            iter.remove();
            batch.add(xj);
            sj.submitJob(xj);
            // Up to 40 jobs are submitted, and all of their results are taken before the next
            // batch starts, which bounds the number of jobs running at once.
            if (batch.size() >= 40 || !iter.hasNext()) {
                for (Sirius.SiriusIdentificationJob j : batch) {
                    List<IdentificationResult> results = j.takeResult();
                    final String name = new File(j.getExperiment().getSource().getFile()).getName();
                    System.out.println(name);
                    try (PrintStream stream = new PrintStream(("results/" + name + ".csv"))) {
                        int correctRank = -1;
                        for (IdentificationResult ir : results) {
                            stream.print(ir.getMolecularFormula());
                            stream.print('\t');
                            stream.print(ir.getPrecursorIonType().toString());
                            stream.print('\t');
                            stream.print(ir.getRawTree().getTreeWeight());
                            stream.print('\t');
                            stream.println(ir.getRawTree().getAnnotationOrThrow(TreeScoring.class).getOverallScore());
                            // correctRank is treated as 1-based, because the matching tree is read
                            // from index correctRank-1.
                            if (ir.getMolecularFormula().equals(j.getExperiment().getMolecularFormula())) correctRank=ir.getRank();
                        }
                        if (results.size()>0) {
                            IdentificationResult top = results.get(0);
                            // The summary adds the TreeSizeScorer value of the fragment in the
                            // middle of the top tree's fragment list, at index numberOfVertices/2.
                            overview.println(name + "\t" + correctRank + "\t" +top.getRawTree().getFragmentAnnotationOrThrow(Score.class).get(top.getRawTree().getFragments().get(top.getRawTree().numberOfVertices()/2)).get("TreeSizeScorer")   );
                        }
                        if (correctRank>=1) {
                            results.get(correctRank-1).writeTreeToFile(new File("result_trees/" + name + ".json"));
                        }
                    }
                }
                batch.clear();
            }
        }
        overview.close();
    }

    /**
     * Compares exact and heuristic fragmentation trees for the known formula of each file in dir,
     * under a TreeSizeScorer with the given value. Each row holds both trees' vertex counts,
     * weights and explained intensity ratios, the Tanimoto of their fragment formulas and of their
     * loss formulas, and the ion mass. Files without a usable decomposition return null and are
     * left out.
     */
    public void testSiriusEval2(final File dir, double treeSize) throws IOException {
        final JobManager sj = SiriusJobs.getGlobalJobManager();
        final Sirius sirius = new Sirius();

        // The existing TreeSizeScorer is replaced by one built with treeSize, so every tree below
        // is scored with that value.
        sirius.getMs2Analyzer().getFragmentPeakScorers().remove(FragmentationPatternAnalysis.getByClassName(TreeSizeScorer.class, sirius.getMs2Analyzer().getFragmentPeakScorers()));
        sirius.getMs2Analyzer().getFragmentPeakScorers().add(new TreeSizeScorer(treeSize));
        final List<BasicJJob<String>> jobs = new ArrayList<>();
        final TreeBuilderFactory factory =TreeBuilderFactory.getInstance();
        // The file name embeds treeSize*10 truncated to an int; for example, 1.25 gives 12.
        try (PrintStream out = new PrintStream("test_fragments2_" + dir.getName() + "_" + (int)(treeSize*10)  + ".csv")){
            out.println("name\texactSize\theuristicSize\texactScore\theuristicScore\texactInt\theuristicInt\ttanimotoFragments\ttanimotoLosses\tmass");
            for (final File f : dir.listFiles()) {
                jobs.add(new BasicJJob<String>() {
                    @Override
                    protected String compute() throws Exception {
                        try {
                            System.out.println(f.getName());
                            MutableMs2Experiment exp = sirius.makeMutable(sirius.parseExperiment(f).next());
                            sirius.setFormulaConstraints(exp, new FormulaConstraints("CHNOPS").getExtendedConstraints(exp.getMolecularFormula().elementArray()));
                            final MolecularFormula formula = exp.getPrecursorIonType().neutralMoleculeToMeasuredNeutralMolecule(exp.getMolecularFormula());
                            // The search list holds only the file's formula, so the first
                            // decomposition is expected to equal the measured neutral formula
                            // checked below.
                            sirius.setFormulaSearchList(exp,new MolecularFormula[]{exp.getMolecularFormula()});
                            ProcessedInput pinp = sirius.getMs2Analyzer().preprocessing(exp);
                            final List<Decomposition> decompositionList = pinp.getAnnotation(DecompositionList.class, null).getDecompositions();
                            if (decompositionList.size()==0) {
                                System.err.println("No Decomp for " + f.getName() + " with neutral formula " + formula + " and in-file formula " +exp.getMolecularFormula());
                                return null;
                            }
                            Decomposition decomposition = decompositionList.get(0);
                            if (!decomposition.getCandidate().equals(formula)){
                                System.err.println("Warning. Formula differs " + formula.toString() + " vs " + decomposition.getCandidate().toString() + " for " + f.getName());
                                return null;
                            }
                            FGraph graph = sirius.getMs2Analyzer().buildGraph(pinp, decomposition);
                            // The exact tree is solved with 4 threads and the heuristic tree on
                            // the same graph. Both then receive the same tree annotations before
                            // their explained intensity is measured.
                            FTree exact = factory.getTreeBuilder().computeTree().withMultithreading(4).solve(pinp, graph).tree;
                            FTree heuristic = new CriticalPathInsertionHeuristic(graph).solve();
                            sirius.getMs2Analyzer().addTreeAnnotations(graph, exact);
                            sirius.getMs2Analyzer().addTreeAnnotations(graph, heuristic);

                            HashSet<MolecularFormula> hset = new HashSet<>(); HashSet<MolecularFormula> eset = new HashSet<>();
                            for (Fragment g : exact) eset.add(g.getFormula());
                            for (Fragment g : heuristic) hset.add(g.getFormula());

                            HashSet<MolecularFormula> hset2 = new HashSet<>(); HashSet<MolecularFormula> eset2 = new HashSet<>();
                            // Loss sets are built from the incoming edge formula of every non-root
                            // fragment.
                            for (Fragment g : exact.getFragmentsWithoutRoot()) eset2.add(g.getIncomingEdge().getFormula());
                            for (Fragment g : heuristic.getFragmentsWithoutRoot()) hset2.add(g.getIncomingEdge().getFormula());
                            final double ep = sirius.getMs2Analyzer().getIntensityRatioOfExplainedPeaks(pinp, exact);
                            final double hp = sirius.getMs2Analyzer().getIntensityRatioOfExplainedPeaks(pinp, heuristic);
                            // Locale.US keeps a point as the decimal separator, so the
                            // tab-separated columns read the same under any default locale.
                            return String.format(Locale.US, "%s\t%d\t%d\t%f\t%f\t%f\t%f\t%f\t%f\t%f", f.getName(),exact.numberOfVertices(), heuristic.numberOfVertices(), exact.getTreeWeight(), heuristic.getTreeWeight(), ep, hp, tanimoto(hset,eset), tanimoto(hset2,eset2), exp.getIonMass());
                        } catch (IOException e) {
                            e.printStackTrace();
                            return null;
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                            return null;
                        }
                    }
                });
            }
            // All jobs are built before any is submitted, and results are taken in creation order,
            // so rows follow the directory listing.
            for (BasicJJob<String> job : jobs) {
                sj.submitJob(job);
            }
            for (BasicJJob<String> job : jobs) {
                String line = job.takeResult();
                if (line!=null)
                out.println(line);
            }
        }
    }



    /**
     * Jaccard index of two sets, computed as |intersection| / |union|. For example, {a,b,c} and
     * {b,c,d} give 2/4 = 0.5. Two empty sets give 0.0/0.0, which is NaN.
     */
    protected  <T> double tanimoto(Set<T> left, Set<T> right) {
        HashSet<T> intersection = new HashSet<>(left);
        intersection.retainAll(right);
        HashSet<T> union = new HashSet<>(left);
        union.addAll(right);
        return  (double)intersection.size()/(double)union.size();
    }

    /**
     * Writes four tab-separated statistics files from the compound trees of the configuration.
     * They hold every fragment formula, every edge loss, every loss from the root to a fragment,
     * and every cumulative loss along the path from a fragment towards the root. Each row holds
     * the formula, its mass and its RDBE.
     */
    private void makeSomeStats(Configuration c) throws IOException {
        new File("stats").mkdirs();
        PrintStream fragments = new PrintStream("stats/fragments.csv"); // 0:formula, 1:mass, 2: rdbe
        PrintStream losses = new PrintStream("stats/losses.csv");
        PrintStream rootLosses = new PrintStream("stats/rootLosses.csv");
        PrintStream paths = new PrintStream("stats/paths.csv");
        for (Compound compound : c.getCompounds()){
            FTree tree = c.getCompoundTree(compound);
            for (Fragment f : tree) {
                MolecularFormula F = f.getFormula();
                fragments.println(F + "\t" + F.getMass() + "\t" + F.rdbe());
            }
            for (Fragment f : tree) {
                if (!f.isRoot()) {
                    // The root loss is the root formula minus the fragment formula, which is the
                    // total neutral loss needed to reach this fragment.
                    MolecularFormula F = tree.getRoot().getFormula().subtract(f.getFormula());
                    rootLosses.println(F + "\t" + F.getMass() + "\t" + F.rdbe());
                    F = f.getIncomingEdge().getFormula();
                    losses.println(F + "\t" + F.getMass() + "\t" + F.rdbe());
                    Fragment u = f;
                    F = MolecularFormula.emptyFormula();
                    // Walks from the fragment towards the root and adds each incoming edge loss.
                    // For a chain root, A, B, fragment B prints loss(B) and then loss(B)+loss(A).
                    // The fragment is not the root, so it has at least one incoming edge.
                    do {
                        F = F.add(u.getIncomingEdge().getFormula());
                        paths.println(F + "\t" + F.getMass() + "\t" + F.rdbe());
                        u = u.getParent();
                    } while (!u.isRoot());
                }
            }
        }
        fragments.close();
        losses.close();
        rootLosses.close();
        paths.close();
    }
    @Override
    public void run(ToolSet tools, Configuration config, Reporter reporter) throws IOException {


        // Runs testSiriusEval2 on the ms directory with the tree size parsed from the first
        // argument, so that argument must exist and be a number.
        testSiriusEval2(new File("ms"), Double.parseDouble(config.getArgs()[0]));
        System.exit(0);
        final String path;
        if (config.getArgs().length > 0) {
            path = config.getArgs()[0];
        } else {
            path = "/home/user/temp/project/derepneu/nochmalneu/ms_derep/";
        }
        addDiff(tools, config, reporter);
        System.exit(0);

        try {
            new DepictionGenerator().withAtomColors()
                    .depict(new SmilesParser(SilentChemObjectBuilder.getInstance()).parseSmiles("COC(=O)C1=NC=CN=C1"))
                    .writeTo("svg", "example.svg");
        } catch ( CDKException e) {
            e.printStackTrace();
        }
        System.exit(0);




        final TrainedCSIFingerId csiFingerId = TrainedCSIFingerId.load(config.fingeridFile());
        final MaskedFingerprintVersion version = csiFingerId.getMaskedFingerprintVersion();
        final List<String> lines = Files.readAllLines(new File("prediction_prediction.csv").toPath());
        for (String line : lines) {
            final String[] pts = line.split("\t");
            final double[] vs = new double[version.size()];
            // Columns from index 4 on hold the probabilities in the version's index order; column
            // 0 names the compound and column 2 holds the InChI.
            for (int i = 4; i < pts.length; ++i) {
                vs[i - 4] = Double.parseDouble(pts[i]);
            }
            ProbabilityFingerprint fp = new ProbabilityFingerprint(version, vs);
            String inchi = pts[2];
            if (line.startsWith("Challenge-089")) {
                // The fingerprint is drawn as a grid of 32 rows, with cols = size/32 using integer
                // division. Each property becomes one grey pixel, black at probability 0 and white
                // at 1, inside a black border one pixel wide.
                final int rows = 32;
                final int cols = fp.getFingerprintVersion().size() / rows;
                BufferedImage img = new BufferedImage(cols + 2, rows + 2, BufferedImage.TYPE_4BYTE_ABGR);
                Graphics2D gfx = (Graphics2D) img.getGraphics();
                gfx.setColor(Color.black);
                gfx.fillRect(0, 0, cols + 2, rows + 2);
                int k = 0;
                for (FPIter x : fp) {
                    final int r = (k / cols), c = (k % cols);
                    final float prob = (float) x.getProbability();
                    gfx.setColor(new Color(prob, prob, prob));
                    gfx.drawRect(1 + c, 1 + r, 1, 1);
                    ++k;
                }
                gfx.dispose();
                ImageIO.write(img, "png", new File("test.png"));
                return;
            }
            displayProbabilisticFp(config, pts[0], inchi, fp);
        }
    }

    @Override
    public String getName() {
        return "lab";
    }

    @Override
    public String getDescription() {
        return "experimental";
    }



}
