/*
 * Trains and evaluates a kernel SVM classifier over compounds. Each compound is described either
 * by its set fingerprint indices, giving binary features, or by per-index probability scores,
 * giving real-valued features. Either way, only a sorted list of used indices is kept, and
 * features derived from the molecular formula are added. Compounds are added one at a time, each
 * gets its feature list built at once, and the list can be deduplicated by fingerprint before
 * train() runs. Training searches gamma and C by cross-validation on four of five folds, reports
 * performance on the fifth, then retrains on all compounds; the shared thread pool must be
 * released with close().
 */
package de.cydaria.bioinf.fingerid;

import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.fp.PredictionPerformance;
import de.cydaria.bioinf.fingerid.svm.CSelection;
import de.cydaria.bioinf.fingerid.svm.Crossvalidation;
import de.cydaria.bioinf.fingerid.svm.FeatureList;
import de.cydaria.bioinf.fingerid.svm.Sample;
import de.cydaria.bioinf.fingerid.svm.Svm;
import de.cydaria.bioinf.fingerid.svm.SvmInstance;
import de.cydaria.bioinf.fingerid.svm.SvmModel;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// This class support two modes, using soft kernels from PlattScores or using hard kernels from boolean vectors
public class TrainCompoundClassesKernel implements Closeable {
    /**
     * Fixed pool sized to the processor count; it is handed to CSelection in train() and stays
     * alive until close().
     */
    private final ExecutorService service;
    private final SvmInstance svm;
    private List<Compound> compounds;
    /**
     * Sorted copy of the constructor's indices; its last element decides the feature range, so the
     * array must not be empty.
     */
    private final int[] usedIndizes;
    /**
     * Lookup table of length largest index + 1, true at each used index, so the short-array filter
     * tests membership in constant time.
     */
    private final boolean[] usedIndizesMap;
    /**
     * Holds 1.0 at every position from 0 to the largest used index; its size also marks where the
     * formula-derived features start.
     */
    private FeatureList prototype;

    public TrainCompoundClassesKernel(int[] usedIndizes){
        this.service = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        this.usedIndizes = usedIndizes.clone();
        // Sorting puts the highest index last for the range computation below and makes
        // probability features go in ascending index order.
        Arrays.sort(this.usedIndizes);
        this.compounds = new ArrayList<>();
        this.svm = Svm.getKernelSvm();
        svm.disableDebugMode();
        setParameters();

        // Example: used indices {2, 5, 9} give F = 10.
        final int F = this.usedIndizes[this.usedIndizes.length-1]+1;
        this.prototype = svm.newFeatureList(F);
        for (int i=0; i < F; ++i) {
            // add a dummy to the dense feature vector
            prototype.add(i, 1.0d);
        }
        this.usedIndizesMap = new boolean[F];
        for (int k : usedIndizes)
            usedIndizesMap[k] = true;
    }

    /**
     * Classifies one compound in hard-kernel mode without storing it, building features as
     * addCompound does for short arrays; the prediction is truncated to int before comparing with
     * the label.
     */
    public boolean evalCompound(SvmModel model, String inchikey, String inchi, int classification, short[] fingerprints) {
        final Compound c = new Compound(new InChI(inchikey, inchi), filter(usedIndizes, usedIndizesMap, fingerprints), classification);
        makeFeatures(c);
        final double classif = model.predict(c);
        return (int)classif == classification;
    }

    /**
     * Soft-kernel counterpart: plattScores is indexed by absolute fingerprint position and must
     * reach past the largest used index, since only the used positions are picked out.
     */
    public boolean evalCompound(SvmModel model, String inchikey, String inchi, int classification, double[] plattScores) {
        final Compound c = new Compound(new InChI(inchikey, inchi), null, classification);
        makeFeatures(c,filter(usedIndizes, plattScores));
        final double classif = model.predict(c);
        return (int)classif == classification;
    }

    public void writeModel(File file, SvmModel model) throws IOException {
        svm.writeModel(file, model);
    }

    /**
     * Kernel settings applied at construction; gamma and C are not set here but chosen in train().
     */
    private void setParameters() {
        svm.setParameter("kernel_type", 2.);
        svm.setParameter("cache_size", 5096.d);
    }

    /**
     * Uses whatever compounds are present at call time, so removeDuplicateEntries must run first
     * to have an effect.
     */
    public SvmModel train(){
        // Five folds: folds 0 to 3 drive the parameter search and the first model, fold 4 is held
        // out for the printed evaluation.
        Crossvalidation<Compound> crossvalidation = new Crossvalidation<>(compounds, 5, true, false);
        final CSelection cs = new CSelection(service, Runtime.getRuntime().availableProcessors());
        // Seven candidate C values, from 0.125 up to 8 in powers of two.
        cs.setPossibleCs(Math.pow(2d, -3d), Math.pow(2d,-2d), Math.pow(2d, -1d), 1d, Math.pow(2d, 1d), Math.pow(2d, 2d), Math.pow(2d, 3d));

        try{
            double bestGamma = -1d;
            double bestC = 0d;
            PredictionPerformance gammaPerformance = null;
            final Comparator<PredictionPerformance> pcomp = new OptimizationStrategy.ByFScore().getComparator();
            // Grid search: for each of six gamma values, CSelection picks the best C on folds 0 to
            // 3 and fills cperformance; the gamma ranked highest by F-score wins, and a tie keeps
            // the earlier gamma because only a strictly better result replaces the current best.
            for (double gamma : new double[]{0.001,0.01,0.1,1,10,100}) {
                // Fresh per gamma so scores from one gamma do not carry into the next.
                PredictionPerformance cperformance = new PredictionPerformance(0d,0d,0d,0d);
                svm.setParameter("gamma", gamma);
                final double c = cs.learnC(svm, crossvalidation, new OptimizationStrategy.ByFScore(), cperformance, 0,1,2,3);
                System.out.printf(Locale.US, "Performance of c=%.4f and gamma=%.4f is F1=%.2f", c, gamma, cperformance.getF());
                if (gammaPerformance == null || pcomp.compare(cperformance, gammaPerformance)>0 ) {
                    gammaPerformance = cperformance; bestC = c; bestGamma = gamma;
                }
            }
            // gammaPerformance is set on the first pass, so the print below never sees null.
            svm.setParameter("c", bestC);
            svm.setParameter("gamma", bestGamma);
            System.out.println("Final Performance on c selection: " + gammaPerformance.toString() + " with c is " + bestC);
            // This model sees only folds 0 to 3, so fold 4 gives an estimate on unseen compounds.
            svm.setSamples(crossvalidation.getFoldsArray(0,1,2,3));
            SvmModel model = svm.train();
            Sample[] eval = crossvalidation.getFoldsArray(4);
            double[] results = model.predict(eval);
            final PredictionPerformance performance = Svm.evaluateClassificationPerformance(eval, results);
            System.out.println("Performance on evaluation set: " + performance);
            // The returned model is retrained on all compounds with the chosen C and gamma; the
            // held-out model only feeds the printout.
            svm.setSamples(compounds.toArray(new Sample[compounds.size()]));
            SvmModel finalModel = svm.train();
            return finalModel;

        } catch (InterruptedException e){
            // Interruption during parallel C selection is rethrown unchecked so train() needs no
            // throws clause.
            throw new RuntimeException(e);
        }
    }

    /**
     * Hard-kernel input given as a boolean vector; TrainCompoundClasses turns it into indices
     * using the used index list.
     */
    public void addCompound(String inchikey, String inchi, int classification, boolean[] fingerprint) {
        Compound c = new Compound(new InChI(inchikey, inchi), TrainCompoundClasses.transformFingerprintToIntegerArray(usedIndizes, fingerprint), classification);
        compounds.add(c);
        makeFeatures(c);
    }

    public void setBias(double bias) {
        svm.setParameter("bias", bias);
    }

    public void setEpsilon(double epsilon) {
        svm.setParameter("epsilon", epsilon);
    }

    public void setDebugMode(boolean flag) {
        if (flag) svm.enableDebugMode();
        else svm.disableDebugMode();
    }

    /**
     * Hard-kernel input given as set indices; indices outside the used set are dropped before
     * features are built.
     */
    public void addCompound(String inchikey, String inchi, int classification, short[] fingerprints) {
        Compound c = new Compound(new InChI(inchikey, inchi), filter(usedIndizes, usedIndizesMap, fingerprints), classification);
        compounds.add(c);
        makeFeatures(c);
    }

    /**
     * Soft-kernel input; the compound keeps no index array, so removeDuplicateEntries never merges
     * such compounds.
     */
    public void addCompound(String inchikey, String inchi, int classification, double[] probabilities) {
        final Compound c = new Compound(new InChI(inchikey, inchi), null, classification);
        probabilities = filter(usedIndizes, probabilities);
        makeFeatures(c, probabilities);
        compounds.add(c);
    }


    /**
     * Score k goes to absolute index usedIndizes[k], and formula features follow at F, F+1 and so
     * on. With used {2, 5, 9}, scores land at 2, 5 and 9 and formula features start at 10, so the
     * two groups never overlap.
     */
    private void makeFeatures(Compound c, double[] probabilities) {
        final double[] additionalFeatures = TrainCompoundClasses.getAdditionalFingerprintsFor(c.formula);
        final int F = prototype.size();
        final FeatureList fl = svm.newFeatureList(F + additionalFeatures.length);
        for (int k=0; k < usedIndizes.length; ++k) {
            fl.add(usedIndizes[k], probabilities[k]);
        }
        for (int k=0; k < additionalFeatures.length; ++k)
            fl.add(F+k,additionalFeatures[k]);
        c.setFeatureList(fl);
    }

    /**
     * Keeps input order and drops indices beyond the table or not marked as used. Example with
     * used {2, 5, 9}: input {1, 5, 12} keeps only 5, since 1 is unmarked and 12 is beyond the
     * table of length 10, and the result is trimmed to length 1.
     */
    private static short[] filter(int[] usedIndizes, boolean[] usedIndizesMap, short[] fingerprints) {
        short[] list = new short[Math.min(fingerprints.length, usedIndizes.length)];
        int j = 0;
        for (short fingerprint : fingerprints) {
            if (fingerprint < usedIndizesMap.length && usedIndizesMap[fingerprint])
                list[j++] = fingerprint;
        }
        if (j < list.length) return Arrays.copyOf(list, j);
        else return list;
    }

    /**
     * Picks scores at the used positions in sorted index order; input {0.1, 0.2, 0.3, 0.4} with
     * used {1, 3} gives {0.2, 0.4}.
     */
    private static double[] filter(int[] usedIndizes, double[] fingerprints) {
        final double[] platts = new double[usedIndizes.length];
        for (int k=0; k < platts.length; ++k) {
            platts[k] = fingerprints[usedIndizes[k]];
        }
        return platts;
    }

    /**
     * Binary features: each index the compound holds takes its entry from the prototype, which is
     * 1.0 everywhere, and absent indices get no entry; formula features follow the prototype range
     * as in the soft mode.
     */
    private void makeFeatures(Compound c) {
        final double[] additionalFeatures = TrainCompoundClasses.getAdditionalFingerprintsFor(c.formula);
        final int F = prototype.size();
        final FeatureList fl = svm.newFeatureList(c.fingerprints.length + additionalFeatures.length);
        for (short index : c.fingerprints) {
            fl.addFeatureFrom(prototype, index);
        }
        for (int k=0; k < additionalFeatures.length; ++k)
            fl.add(F+k,additionalFeatures[k]);
        c.setFeatureList(fl);
    }

    @Override
    public void close() throws IOException {
        // Stops the pool passed to CSelection, so train() should not be called after close().
        service.shutdown();
    }


    /**
     * Map key under which compounds are equal when their index arrays have the same contents; used
     * by removeDuplicateEntries.
     */
    private final static class UniqueFingerprint {
        private final Compound compound;

        private final int hashCode;

        public UniqueFingerprint(Compound compound) {
            this.compound = compound;
            // The hash is computed once from the fingerprint array, so that array must not change
            // while the key is in a map. Compounds without a fingerprint array are only equal to themselves.
            this.hashCode = compound.fingerprints == null ? System.identityHashCode(compound) : Arrays.hashCode(compound.fingerprints);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            UniqueFingerprint that = (UniqueFingerprint) o;
            // Differing cached hashes reject cheaply before the arrays are compared.
            if (hashCode!=that.hashCode) return false;
            if (this.compound.fingerprints == null || that.compound.fingerprints == null) return this.compound == that.compound;

            return Arrays.equals(this.compound.fingerprints, that.compound.fingerprints);
        }

        @Override
        public int hashCode() {
            return hashCode;
        }
    }

    /**
     * Keeps the first compound for each distinct index array, preserving order, and drops the
     * rest. Each dropped one counts as positive when its label is above zero and negative
     * otherwise, so a label of 0 counts as negative. It also counts in missc when its label
     * differs from the kept compound's.
     */
    public void removeDuplicateEntries() {
        final HashMap<UniqueFingerprint,Integer> map = new HashMap<>();
        final ArrayList<Compound> compoundList = new ArrayList<>();
        int posC = 0, negC=0, missc=0;
        for (Compound c : compounds) {
            final UniqueFingerprint fc = new UniqueFingerprint(c);
            if (map.containsKey(fc)) {
                if (c.classification > 0) ++posC;
                else ++negC;
                if (c.classification!= map.get(fc).byteValue()) ++missc;
            }
            else {
                // Stores the first occurrence's label for comparison with later duplicates.
                map.put(fc, (int) c.classification);
                compoundList.add(c);
            }
        }
        // Compounds keep their already built feature lists.
        this.compounds = compoundList;
        System.out.println("Remove " + posC + " positive and " + negC + " negative duplicate entries. " + missc + " entries could not be distinguished between positive and negative sets.");
    }

    /**
     * Training sample storing label and fold as bytes, so labels outside -128 to 127 wrap and
     * fractional labels given to setLabel are truncated.
     */
    private final static class Compound implements Sample {

        /**
         * Null until makeFeatures runs, which every addCompound and evalCompound overload does
         * right after construction.
         */
        private FeatureList featureList;
        /**
         * Filtered set indices in hard-kernel mode, null in soft-kernel mode.
         */
        private final short[] fingerprints;
        private final String inchikey;
        private byte classification;
        private final MolecularFormula formula;
        private byte fold;

        public Compound(InChI inchi, short[] fingerprint, int classification) {
            this.inchikey = inchi.key2D();
            this.formula = inchi.extractFormula();
            this.fingerprints = fingerprint;
            this.classification = (byte)classification;
        }

        @Override
        public FeatureList getFeatureList() {
            return featureList;
        }

        @Override
        public void setFeatureList(FeatureList list) {
            featureList = list;
        }

        @Override
        public double getLabel() {
            return classification;
        }

        @Override
        public void setLabel(double label) {
            this.classification = (byte)label;
        }

        @Override
        public int getBatchNum() {
            return fold;
        }

        @Override
        public void setBatchNum(int num) {
            this.fold = (byte)num;
        }

        /**
         * Compounds with the same key2D value of their InChI report the same group.
         */
        @Override
        public String getGroup() {
            return inchikey;
        }


    }

}
