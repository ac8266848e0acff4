/*
 * Evaluates dereplication by fingerprint. A candidate table is given combined MACCS and PubChem
 * bits and cached in a file. Each spectrum file in the dereplication folder then goes through
 * SIRIUS with its own formula, and the predicted probabilistic fingerprint is widened to the same
 * combined layout. Candidates are ranked by probabilistic Tanimoto on all bits, on MACCS only and
 * on PubChem only. When a spectrum carries an InChI, its true fingerprint is computed to report
 * prediction quality, the order exact Tanimoto would give, and the closest training compounds by
 * fingerprint, kernel and spectral cosine. run must build the cache before dereplicate reads it.
 */
package de.cydaria.bioinf.fingerid.cli.tools.temp;

import com.google.common.base.Function;

import de.cydaria.bioinf.ChemistryBase.algorithm.Scored;
import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.fp.ArrayFingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.BooleanFingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.CdkFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.FPIter;
import de.cydaria.bioinf.ChemistryBase.fp.FPIter2;
import de.cydaria.bioinf.ChemistryBase.fp.Fingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.FingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.MaskedFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.PredictionPerformance;
import de.cydaria.bioinf.ChemistryBase.fp.ProbabilityFingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.Tanimoto;
import de.cydaria.bioinf.ChemistryBase.ms.Deviation;
import de.cydaria.bioinf.ChemistryBase.ms.Ms2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.utils.SimpleSpectrum;
import de.cydaria.bioinf.ChemistryBase.ms.utils.Spectrums;
import de.cydaria.bioinf.ChemistryBase.utils.FileUtils;
import de.cydaria.bioinf.fingerid.Fingerprinter;
import de.cydaria.bioinf.fingerid.FormulaBits;
import de.cydaria.bioinf.fingerid.Kernel;
import de.cydaria.bioinf.fingerid.Prediction;
import de.cydaria.bioinf.fingerid.SpectralPreprocessor;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.CliUtils;
import de.cydaria.bioinf.fingerid.cli.Compound;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;
import de.cydaria.bioinf.sirius.IdentificationResult;
import de.cydaria.bioinf.sirius.Sirius;

import gnu.trove.list.array.TShortArrayList;
import gnu.trove.procedure.TObjectProcedure;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.inchi.InChIGeneratorFactory;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

public class Dereplication implements CliTool {

    /**
     * When set, each spectrum with a known structure also gets a per-property dump of predicted
     * probability next to the true bit.
     */
    protected static boolean VERBOSE = false;
    /**
     * Static and set by run from the --fixed-length flag, so it switches every probabilistic
     * Tanimoto in the static helpers between the fixed-length and the standard computation.
     */
    protected static boolean FIXED_LENGTH = false;
    /**
     * When set, the probabilistic Tanimoto pushes near-certain probabilities to exactly 0 or 1
     * before comparing.
     */
    protected static boolean ROUND = true;

    @Override
    public void run(ToolSet tools, Configuration config, Reporter reporter) throws IOException {
        // Must be read before any scoring, since the static tanimoto helpers consult it on every
        // call.
        FIXED_LENGTH = config.hasArg("--fixed-length");
        // Writes the candidate fingerprint cache only if it is missing; dereplicate reads that
        // file and fails without it.
        computeFingerprints(config);
        try {
            dereplicate(config);
        } catch (CDKException e) {
            throw new RuntimeException(e);
        }

    }

    private void dereplicateLeaveOneOut(Configuration config) throws IOException, CDKException {
        List<Compound> compounds = config.getCompounds();
        final List<Fingerprint> fingerprints = new ArrayList<>();
        for (Compound c : compounds) {
            fingerprints.add(downgrade(config, config.getFingerprint(c)));
        }
        final FingerprintVersion version = new CdkFingerprintVersion(CdkFingerprintVersion.USED_FINGERPRINTS.PUBCHEM);
        Fingerprinter.getFor(version);
        // read dereplication
        File derep = new File(config.getRootDirectory(), "dereplication");
        File fplist = new File(derep, "dereplication.csv.fpt");
        List<Struct> structs = FileUtils.mapTable(fplist, new Function<String[], Struct>() {
            @Override
            public Struct apply(String[] cols) {
                return new Struct(Integer.parseInt(cols[0]), cols[1], new InChI(cols[3], cols[2]), Fingerprint.fromOneZeroString(version, cols[4]).asArray());
            }
        });
        // sirius
        Sirius sirius = config.getSirius();
        for (File file : (new File(derep, "ms")).listFiles()) {

        }
    }

    private void dereplicate(Configuration config) throws IOException, CDKException {
        // Each single-type fingerprinter computes one block; the combined version lays out MACCS
        // and PubChem together, and its two masks select either block for the per-type scores.
        final Fingerprinter pubchemFingerprinter = Fingerprinter.getFor(new CdkFingerprintVersion(CdkFingerprintVersion.USED_FINGERPRINTS.PUBCHEM));
        final Fingerprinter maccsFingerprinter = Fingerprinter.getFor(new CdkFingerprintVersion(CdkFingerprintVersion.USED_FINGERPRINTS.MACCS));
        final CdkFingerprintVersion version = new CdkFingerprintVersion(CdkFingerprintVersion.USED_FINGERPRINTS.MACCS, CdkFingerprintVersion.USED_FINGERPRINTS.PUBCHEM);
        final MaskedFingerprintVersion maccsVersion = version.getMaskFor(CdkFingerprintVersion.USED_FINGERPRINTS.MACCS);
        final MaskedFingerprintVersion pubchemVersion = version.getMaskFor(CdkFingerprintVersion.USED_FINGERPRINTS.PUBCHEM);

        // read dereplication
        File derep = new File(config.getRootDirectory(), "dereplication");
        // Reads the cache written by computeFingerprints, whose columns are the candidate row
        // followed by InChI key and bit string. Here that means id, name, InChI, key and bits,
        // which holds only when the candidate CSV has exactly three columns. The bits are parsed
        // against the combined version, so their length must match it.
        File fplist = new File(derep, "dereplication.csv.fpt.gz");
        final List<Struct> structs = FileUtils.mapTable(fplist, new Function<String[], Struct>() {
            @Override
            public Struct apply(String[] cols) {
                return new Struct(Integer.parseInt(cols[0]), cols[1], new InChI(cols[3], cols[2]), Fingerprint.fromOneZeroString(version, cols[4]).asArray());
            }
        });
        // sirius
        final Sirius sirius = config.getSirius();
        // The predictor is shut down in the finally block below whether or not a spectrum fails.
        final Prediction prediction = Prediction.loadFromFile(config.fingeridFile());
        try {
        for (File f : (new File(derep, "ms")).listFiles()) {
            // Only the first experiment of each file is used.
            Ms2Experiment experiment = sirius.parseExperiment(f).next();
            System.out.println(f.getName()+" ("+experiment.getName()+")");

            // The tree is computed for the experiment's annotated formula, which must therefore be
            // present.
            IdentificationResult r = sirius.compute(experiment, experiment.getMolecularFormula());
            SpectralPreprocessor.Preprocessed pre = SpectralPreprocessor.preprocess(sirius, r, experiment);

            // The predictor returns probabilities in its own masked layout; upgrade moves them
            // into the combined MACCS+PubChem layout so they line up with the candidate bits.
            ProbabilityFingerprint fp = upgrade(version, experiment.getMolecularFormula(), prediction.predictProbabilityFingerprint(pre.spectrum, pre.tree, pre.precursorMz));

            // Trees go to the trees folder under the spectrum file's name without extension.
            r.writeTreeToFile(new File(derep, "trees/"+ CliUtils.removeExtName(f)+".json"));
            ArrayFingerprint truth;
            if (experiment.getAnnotation(InChI.class, null) != null) {
                final InChI inchi = experiment.getAnnotation(InChI.class, null);
                System.out.println(inchi.key2D() + "\t" + inchi.in2D);

                // Element 0 of the returned pair is the combined fingerprint; the InChI key in
                // element 1 is not needed here.
                truth = ((Fingerprint) computePubchemAndMaccs(maccsFingerprinter, pubchemFingerprinter, version, inchi.in2D)[0]).asArray();
                PredictionPerformance.Modify m = new PredictionPerformance().modify();
                // Each bit updates the counter twice, with flag true and probability p, and with
                // flag false and 1 - p. Every bit is therefore weighted by its predicted
                // probability instead of a hard cut.
                for (FPIter2 pair : fp.foreachPair(truth)) {
                    m.update(pair.isRightSet(), true, pair.getLeftProbability());
                    m.update(pair.isRightSet(), false, 1 - pair.getLeftProbability());
                }
                Tanimoto.ProbabilisticTanimoto pbt = tanimoto(fp, truth);
                System.out.println("Predicted with tanimoto = " + pbt.expectationValue() + " (sigma = " + pbt.standardDeviation() + ") and " + m.done());
                {
                    // Same statistics restricted to the MACCS block by masking both the prediction
                    // and the truth.
                    PredictionPerformance.Modify m1 = new PredictionPerformance().modify();
                    for (FPIter2 pair : maccsVersion.mask(fp).foreachPair(maccsVersion.mask(truth))) {
                        m1.update(pair.isRightSet(), true, pair.getLeftProbability());
                        m1.update(pair.isRightSet(), false, 1 - pair.getLeftProbability());
                    }
                    Tanimoto.ProbabilisticTanimoto pbt2 = tanimoto(fp, truth, maccsVersion);
                    System.out.println("MACCS = " + pbt2.expectationValue() + " (sigma = " + pbt2.standardDeviation() + ") and " + m1.done());
                }
                {
                    // Same statistics restricted to the PubChem block.
                    PredictionPerformance.Modify m1 = new PredictionPerformance().modify();
                    for (FPIter2 pair : pubchemVersion.mask(fp).foreachPair(pubchemVersion.mask(truth))) {
                        m1.update(pair.isRightSet(), true, pair.getLeftProbability());
                        m1.update(pair.isRightSet(), false, 1 - pair.getLeftProbability());
                    }
                    Tanimoto.ProbabilisticTanimoto pbt2 = tanimoto(fp, truth, pubchemVersion);
                    System.out.println("PubChem = " + pbt2.expectationValue() + " (sigma = " + pbt2.standardDeviation() + ") and " + m1.done());
                }
                // Kernel values are computed from the same preprocessed spectrum, tree and
                // precursor m/z the prediction used, so they describe this query.
                findNearestNeighbour(config, prediction, truth, prediction.getKernelMethods(), prediction.computeCenteredNormalizedKernelValues(pre.spectrum, pre.tree, pre.precursorMz), pre);
                // The preprocessed spectrum is saved under spectra with the input file's name,
                // only for spectra with a known structure.
                BufferedWriter bw = FileUtils.getWriter(new File(derep, "spectra/" + f.getName()));
                try {
                    bw.write(pre.spectrum.toString());
                } finally {
                    bw.close();
                }

            } else truth = null;

            System.out.println("--------- MACCS + PubChem ---------");
            // A null mask scores on the whole combined fingerprint; without truth the rankings
            // still print, with truth comparisons shown as unknown.
            rankAndOrder(structs, fp, truth, null);
            System.out.println("--------- MACCS ---------");
            rankAndOrder(structs, fp, truth, maccsVersion);
            System.out.println("--------- PubChem ---------");
            rankAndOrder(structs, fp, truth, pubchemVersion);

            if (VERBOSE && truth != null) {
                System.out.println("## PREDICTION ##");
                for (FPIter2 iter : fp.foreachPair(truth))
                    System.out.println(iter.getMolecularProperty().getDescription() + "\t" + iter.getLeftProbability() + "\t" + (iter.isRightSet() ? "1" : "0"));
            }

            System.out.println("####################################################");
        }
        } finally {
            // Runs even when a spectrum throws, so the predictor is always released.
            prediction.shutdown();
        }
    }

    /**
     * Scores every candidate by the expected probabilistic Tanimoto, sorts descending and prints
     * the first ten with their standard deviation and, when known, the exact
     * truth-versus-candidate Tanimoto. With a truth, the list is rebuilt on exact Tanimoto to show
     * the best five achievable. At least ten candidates are needed, else subList throws
     * IndexOutOfBoundsException.
     */
    private void rankAndOrder(List<Struct> structs, ProbabilityFingerprint fp, ArrayFingerprint truth, MaskedFingerprintVersion mask) {
        List<Scored<Struct>> ranked = new ArrayList<>();
        for (Struct s : structs)
            ranked.add(new Scored<Struct>(s, tanimoto(fp, s.fp, mask).expectationValue()));
        Collections.sort(ranked, Scored.desc());
        for (Scored<Struct> s : ranked.subList(0, 10)) {
            System.out.println(s.getCandidate() + " with tanimoto = " + s.getScore() + " (sigma = " + tanimoto(fp, s.getCandidate().fp, mask).standardDeviation() + "), truth tanimoto is " + (truth == null ? "unknown" : tanimoto(truth, s.getCandidate().fp, mask)));
        }
        if (truth != null) {
            ranked.clear();
            for (Struct s : structs)
                ranked.add(new Scored<Struct>(s, tanimoto(truth, s.fp, mask)));
        }
        System.out.println("## CORRECT ORDER WOULD BE ##");
        Collections.sort(ranked, Scored.desc());
        for (Scored<Struct> s : ranked.subList(0, 5)) {
            System.out.println(s.getCandidate() + " with tanimoto = " + s.getScore());
        }
    }


    /**
     * One candidate row of the cached table with its combined MACCS+PubChem bits; toString prints
     * id, 2D InChI key and name, as the ranking output shows them.
     */
    protected static class Struct {
        protected ArrayFingerprint fp;
        protected String name;
        protected int id;
        protected InChI inchi;

        public Struct(int id, String name, InChI inchi, ArrayFingerprint fp) {
            this.fp = fp;
            this.name = name;
            this.id = id;
            this.inchi = inchi;
        }

        @Override
        public String toString() {
            return id + " (" + inchi.key2D() + "): " + name;
        }
    }


    /**
     * With ROUND set, probabilities below 0.05 become 0 and those above 0.95 become 1, so 0.03,
     * 0.5 and 0.97 become 0, 0.5 and 1. A new fingerprint is built from the adjusted array with
     * the same version, so bit positions are unchanged.
     */
    private static Tanimoto.ProbabilisticTanimoto tanimoto(ProbabilityFingerprint a, ArrayFingerprint b) {
        if (ROUND) {
            double[] probs = a.toProbabilityArray();
            for (int i = 0; i < probs.length; ++i) {
                if (probs[i] < 0.05) probs[i] = 0;
                else if (probs[i] > 0.95) probs[i] = 1;
            }
            a = new ProbabilityFingerprint(a.getFingerprintVersion(), probs);
        }
        if (FIXED_LENGTH)
            return Tanimoto.probabilisticTanimotoFixedLength(a, b);
        else return Tanimoto.probabilisticTanimoto(a, b);
    }

    /**
     * Exact Tanimoto; a null mask compares all bits, otherwise both sides are first reduced to the
     * masked bits.
     */
    private static double tanimoto(Fingerprint a, Fingerprint b, MaskedFingerprintVersion version) {
        if (version == null) return Tanimoto.tanimoto(a, b);
        return Tanimoto.tanimoto(version.mask(a), version.mask(b));
    }

    /**
     * Masked probabilistic variant; the casts assume mask returns the same fingerprint kind it was
     * given and throw ClassCastException otherwise.
     */
    private static Tanimoto.ProbabilisticTanimoto tanimoto(ProbabilityFingerprint a, ArrayFingerprint b, MaskedFingerprintVersion version) {
        if (version == null) return tanimoto(a, b);
        return tanimoto((ProbabilityFingerprint) version.mask(a), (ArrayFingerprint) version.mask(b));
    }

    final protected CdkFingerprintVersion PUBCHEM = new CdkFingerprintVersion(CdkFingerprintVersion.USED_FINGERPRINTS.PUBCHEM);
    final protected CdkFingerprintVersion MACCS = new CdkFingerprintVersion(CdkFingerprintVersion.USED_FINGERPRINTS.MACCS);

    /**
     * Masks with the PubChem block of the complete CDK version, not the combined version
     * dereplicate builds.
     */
    private static Tanimoto.ProbabilisticTanimoto tanimotoPubchem(ProbabilityFingerprint a, ArrayFingerprint b) {
        return tanimoto(a, b, CdkFingerprintVersion.getComplete().getMaskFor(CdkFingerprintVersion.USED_FINGERPRINTS.PUBCHEM));
    }

    /**
     * Same as above for the MACCS block of the complete CDK version.
     */
    private static Tanimoto.ProbabilisticTanimoto tanimotoMaccs(ProbabilityFingerprint a, ArrayFingerprint b) {
        return tanimoto(a, b, CdkFingerprintVersion.getComplete().getMaskFor(CdkFingerprintVersion.USED_FINGERPRINTS.MACCS));
    }

    /**
     * Copies each predicted probability into a dense array for version, moving index i to i -
     * shift. For example, if MACCS began at offset 100 in the predictor's layout, predicted index
     * 103 fills slot 3. The target version must start with MACCS and cover every shifted index.
     * Slots with no prediction stay 0.0 unless restoreFingerprints, given the array and the
     * formula, writes them.
     */
    private ProbabilityFingerprint upgrade(FingerprintVersion version, MolecularFormula formula, ProbabilityFingerprint fp) throws CDKException {
        final MaskedFingerprintVersion mask = ((MaskedFingerprintVersion) fp.getFingerprintVersion());
        double[] completeFp = new double[version.size()];
        // indices of the predicted fingerprint are shifted so that MACCS starts at 0
        final int shift = ((CdkFingerprintVersion) mask.getMaskedFingerprintVersion()).getOffsetFor(CdkFingerprintVersion.USED_FINGERPRINTS.MACCS);
        for (FPIter iter : fp) {
            completeFp[iter.getIndex() - shift] = iter.getProbability();
        }
        new FormulaBits().restoreFingerprints(Fingerprinter.getFor(version), completeFp, formula);
        return new ProbabilityFingerprint(version, completeFp);
    }


    /**
     * Builds a PubChem-only fingerprint and the InChI key from an InChI after configuring atom
     * types, applying CDK legacy aromaticity and making hydrogens explicit. Both are returned as a
     * two-element array.
     */
    private Object[] computePubchem(Fingerprinter fingerprinter, FingerprintVersion version, String inchi) throws CDKException {
        final IAtomContainer mol = fingerprinter.convertInchi2Mol(inchi, false);
        AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(mol);
        Aromaticity.cdkLegacy().apply(mol);
        AtomContainerManipulator.convertImplicitToExplicitHydrogens(mol);

        return new Object[]{new BooleanFingerprint(version, fingerprinter.fingerprintsToBooleans(fingerprinter.computeFingerprints(mol))).asArray(), InChIGeneratorFactory.getInstance().getInChIGenerator(mol).getInchiKey()};
    }

    private Object[] computePubchemAndMaccs(Fingerprinter fingerprinterMaccs, Fingerprinter fingerprinterPubchem, CdkFingerprintVersion version, String inchi) throws CDKException {
        final IAtomContainer mol = fingerprinterMaccs.convertInchi2Mol(inchi, false);
        AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(mol);
        Aromaticity.cdkLegacy().apply(mol);
        // MACCS bits are taken before hydrogens are made explicit and PubChem bits after, so
        // moving that conversion would change what one fingerprinter sees.
        final boolean[] maccs = fingerprinterMaccs.fingerprintsToBooleans(fingerprinterMaccs.computeFingerprints(mol));
        AtomContainerManipulator.convertImplicitToExplicitHydrogens(mol);
        final boolean[] pubchem = fingerprinterPubchem.fingerprintsToBooleans(fingerprinterPubchem.computeFingerprints(mol));
        // Each block's set bits are copied to its own offset in the combined layout: with PubChem
        // at offset p, PubChem bit 5 sets position p + 5.
        final int pubchemOffset = version.getOffsetFor(CdkFingerprintVersion.USED_FINGERPRINTS.PUBCHEM);
        final int maccsOffset = version.getOffsetFor(CdkFingerprintVersion.USED_FINGERPRINTS.MACCS);
        boolean[] fp = new boolean[version.size()];
        for (int i = 0; i < maccs.length; ++i) {
            if (maccs[i]) fp[maccsOffset + i] = true;
        }
        for (int i = 0; i < pubchem.length; ++i) {
            if (pubchem[i]) fp[pubchemOffset + i] = true;
        }
        // The key is generated from the hydrogen-explicit molecule.
        final String inchikey = InChIGeneratorFactory.getInstance().getInChIGenerator(mol).getInchiKey();
        final BooleanFingerprint fingerprint = new BooleanFingerprint(version, fp);
        return new Object[]{fingerprint, inchikey};

    }

    /**
     * Inverse of the shift in upgrade. Every set bit gets the MACCS offset of the configuration's
     * underlying layout added, so with offset 100 set bit 3 becomes index 103 before masking into
     * the configuration's version. Indices are stored as short, so each must stay at most 32767.
     */
    private ArrayFingerprint downgrade(Configuration config, Fingerprint pubchemFingerprint) {
        final MaskedFingerprintVersion mask = config.getMaskedFingerprintVersion();
        final int offset = ((CdkFingerprintVersion) mask.getMaskedFingerprintVersion()).getOffsetFor(CdkFingerprintVersion.USED_FINGERPRINTS.MACCS);
        final TShortArrayList list = new TShortArrayList(pubchemFingerprint.cardinality());
        for (FPIter f : pubchemFingerprint.presentFingerprints()) {
            list.add((short) (offset + f.getIndex()));
        }
        return mask.mask(list.toArray());
    }

    /**
     * Compares the query with every training compound in three ways: exact Tanimoto of its truth
     * against the masked training fingerprints, the MKL kernel value, and cosine of plain and
     * precursor-inverted spectra. Prints the ten best by Tanimoto plus any kernel or spectral best
     * not among them. kv is indexed [kernel][training compound].
     */
    public void findNearestNeighbour(Configuration config, Prediction pred, Fingerprint truth, Kernel[] kernels, double[][] kv, SpectralPreprocessor.Preprocessed spec) {
        ArrayFingerprint[] xs = pred.getFingerid().getTrainingFingerprints();
        final MaskedFingerprintVersion version = config.getMaskedFingerprintVersion();
        // The truth arrives in the combined layout and is moved into the configuration's masked
        // version so both sides share bit positions.
        truth = downgrade(config, truth);

        ArrayList<Scored<Integer>> ranked = new ArrayList<>();
        for (int i = 0; i < xs.length; ++i) {
            final ArrayFingerprint fp = xs[i];
            // Position i holds training compound i until ranked is sorted.
            ranked.add(new Scored<Integer>(i, Tanimoto.tanimoto(version.mask(fp), truth)));
        }

        double[] mkl = pred.computeMKL(spec.spectrum, spec.tree, spec.precursorMz);
        // This loop keeps the index with the largest MKL kernel value; ties keep
        // the lower index.
        int largest = 0;
        for (int i = 0; i < mkl.length; ++i) {
            if (mkl[i] > mkl[largest]) largest = i;
        }
        // ranked is still in training-index order here, so get(largest) is the entry for that
        // index; after the sort below this lookup would return a different entry.
        Scored<Integer> topKernel = ranked.get(largest);

        Collections.sort(ranked, Scored.desc());
        // Needs at least ten training compounds; copied so later additions leave ranked untouched.
        List<Scored<Integer>> topList = new ArrayList<>(ranked.subList(0, 10));
        if (!topList.contains(topKernel)) topList.add(topKernel);


        // An index of -1 means no match yet. Updates need a cosine strictly above a best that
        // starts at 0, so an index stays -1 when every cosine is 0 or no name starts with myxo,
        // and it prints as -1.
        int maxCosine = -1, maxInverse = -1;
        double maxCosinev = 0, maxInversev = 0;

        int maxCosineMyxo = -1, maxInverseMyxo = -1;
        double maxCosineMyxov = 0, maxInverseMyxov = 0;

        // The query is inverted once against its precursor; each training spectrum is inverted
        // against its own precursor m/z.
        SimpleSpectrum inverted = Spectrums.getInversedSpectrum(spec.spectrum, spec.precursorMz);
        for (int i = 0; i < xs.length; ++i) {
            double c = Spectrums.cosineProduct(pred.getFingerid().getTrainingSpectra()[i], spec.spectrum, new Deviation(10));
            // Names starting with myxo are tracked separately, so the best match inside that
            // subset is reported even when another compound wins overall.
            if (pred.getFingerid().getNames()[i].startsWith("myxo")) {
                if (c > maxCosineMyxov) {
                    maxCosineMyxo = i;
                    maxCosineMyxov = c;
                }
            }
            if (c > maxCosinev) {
                maxCosine = i;
                maxCosinev = c;
            }
            c = Spectrums.cosineProduct(Spectrums.getInversedSpectrum(pred.getFingerid().getTrainingSpectra()[i], pred.getFingerid().getPrecursorMz()[i]), inverted, new Deviation(10));
            if (pred.getFingerid().getNames()[i].startsWith("myxo")) {
                if (c > maxInverseMyxov) {
                    maxInverseMyxo = i;
                    maxInverseMyxov = c;
                }
            }
            if (c > maxInversev) {
                maxInverse = i;
                maxInversev = c;
            }
        }

        // Slots hold the Tanimoto of the overall cosine, overall inverse, myxo cosine and myxo
        // inverse best, in that order; a slot whose index is -1 stays 0 because no candidate index
        // is negative.
        double[] tanimotos = new double[4];
        // Walks the sorted list, so spectral bests missing from the top ten are appended to
        // topList in Tanimoto order.
        for (Scored<Integer> x : ranked) {
            if (x.getCandidate() != maxCosine && x.getCandidate() != maxInverse && x.getCandidate() != maxCosineMyxo && x.getCandidate() != maxInverseMyxo)
                continue;
            if (!topList.contains(x)) topList.add(x);
            if (x.getCandidate() == maxCosine) tanimotos[0] = x.getScore();
            if (x.getCandidate() == maxInverse) tanimotos[1] = x.getScore();
            if (x.getCandidate() == maxCosineMyxo) tanimotos[2] = x.getScore();
            if (x.getCandidate() == maxInverseMyxo) tanimotos[3] = x.getScore();
        }

        System.out.printf("max cosine = %d with %.3f (tanimoto = %.3f), max inverse = %d with %.2f (tanimoto = %.3f), myxo cosine = %d with %.2f (tanimoto = %.3f), myxo inverse = %d with %.2f (tanimoto = %.3f)\n",
                maxCosine, maxCosinev, tanimotos[0], maxInverse, maxInversev, tanimotos[1], maxCosineMyxo, maxCosineMyxov, tanimotos[2]
                , maxInverseMyxo, maxInverseMyxov, tanimotos[3]
        );
        for (Scored<Integer> top : topList) {
            final int i = top.getCandidate();
            final String desc;
            // Angle brackets mark a spectral best and asterisks the kernel best, so an index that
            // is both, say 7, prints as <*7*>. The identity check works because topList holds the
            // same objects as ranked.
            if (i == maxInverse || i == maxCosine || i == maxCosineMyxo || i == maxInverseMyxo) {
                if (top == topKernel) {
                    desc = "<*" + i + "*>";
                } else desc = "<" + i + ">";
            } else {
                if (top == topKernel) {
                    desc = "*" + i + "*";
                } else desc = String.valueOf(i);
            }
            String cname = "?", inchikey = "?";
            try {
                // Name and 2D InChI key come from the training .ms file named after the compound;
                // on IOException both stay ? and the stack trace is printed.
                final Ms2Experiment comp = config.getSirius().parseExperiment(new File(config.getSpectraDir(), pred.getFingerid().getNames()[i] + ".ms")).next();
                cname = comp.getName();
                inchikey = comp.getAnnotationOrThrow(InChI.class).key2D();
            } catch (IOException e) {
                e.printStackTrace();
            }

            System.out.print("\t" + desc + ".) " + pred.getFingerid().getNames()[i] + "\t" + cname + "\t" + inchikey + "\n\t\tTanimoto = " + top.getScore());
            // One value per kernel, taken from the precomputed kv for this training compound.
            for (int k = 0; k < kernels.length; ++k) {
                System.out.printf("\t%s = %.5f", kernels[k].getName(), kv[k][i]);
            }
            System.out.print("\tkernel = " + mkl[i]);
            // Cosine values are recomputed here with the same deviation of 10 used in the search
            // above.
            System.out.print("\tcosine = " + Spectrums.cosineProduct(pred.getFingerid().getTrainingSpectra()[i], spec.spectrum, new Deviation(10)));
            System.out.print("\tinv.cosine = " + Spectrums.cosineProduct(Spectrums.getInversedSpectrum(pred.getFingerid().getTrainingSpectra()[i], pred.getFingerid().getPrecursorMz()[i]), Spectrums.getInversedSpectrum(spec.spectrum, spec.precursorMz), new Deviation(10)));
            System.out.println("");
        }
    }


    /**
     * Acts as a cache: an existing output file is reused as it is, even if the candidate CSV has
     * changed. Otherwise each CSV row is echoed tab-separated, followed by the InChI key and the
     * 0/1 string of the combined fingerprint built from the InChI in the third column.
     */
    private void computeFingerprints(Configuration config) throws IOException {
        File derep = new File(config.getRootDirectory(), "dereplication");
        File candidates = new File(derep, "dereplication.csv");
        File fplist = new File(derep, "dereplication.csv.fpt.gz");

        final CdkFingerprintVersion version = new CdkFingerprintVersion(CdkFingerprintVersion.USED_FINGERPRINTS.PUBCHEM,
                CdkFingerprintVersion.USED_FINGERPRINTS.MACCS);
        if (!fplist.exists()) try {
            final Fingerprinter fingerprinterPubchem = Fingerprinter.getFor(new CdkFingerprintVersion(CdkFingerprintVersion.USED_FINGERPRINTS.PUBCHEM));
            final Fingerprinter fingerprinterMaccs = Fingerprinter.getFor(new CdkFingerprintVersion(CdkFingerprintVersion.USED_FINGERPRINTS.MACCS));
            final BufferedWriter w = FileUtils.getWriter(fplist);
            boolean done = false;
            try {
                FileUtils.eachRow(candidates, new TObjectProcedure<String[]>() {
                    @Override
                    public boolean execute(String[] cols) {
                        // Checked exceptions are wrapped because the row callback cannot throw
                        // them; any one aborts the whole pass.
                        try {
                            for (String col : cols) {
                                w.write(col);
                                w.write('\t');
                            }
                            final String inchi = cols[2];
                            Object[] x = computePubchemAndMaccs(fingerprinterMaccs, fingerprinterPubchem, version, inchi);
                            w.write(x[1].toString());
                            w.write('\t');
                            w.write(((Fingerprint) x[0]).toOneZeroString());
                            w.newLine();
                            return true;
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        } catch (CDKException e) {
                            throw new RuntimeException(e);
                        }
                    }
                });
                // Set only after every row has been written.
                done = true;
            } finally {
                w.close();
                // A failed pass deletes the partial file, so the next run rebuilds it instead of
                // reading a truncated cache.
                if (!done) fplist.delete();
            }

        } catch (CDKException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getName() {
        // Tool name reported through the CliTool interface.
        return "dereplication";
    }

    @Override
    public String getDescription() {
        return "Dereplication paper evaluation";
    }
}
