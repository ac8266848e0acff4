/*
 * Trains a weighted linear SVM that decides membership in one compound class from molecular
 * fingerprints. Compounds are added in one of two forms, and both are limited to the chosen
 * indices and extended with formula-derived features placed after the highest chosen index. One
 * form is a set of bit indices, which become binary features copied from a prototype of ones; the
 * other is a per-index probability vector. train picks C by five-fold cross-validation on a thread
 * pool, reports one held-out fold, then refits on every compound. autoSamplePlattAndTransform adds
 * synthetic probability copies of the lowest-scoring positives and highest-scoring negatives,
 * drawn by the nested Sampler, and setCModifier can scale their weight; close stops the pool.
 */
package de.cydaria.bioinf.fingerid;

import com.google.common.base.Function;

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
import de.cydaria.bioinf.fingerid.svm.linear.LinearSvmWithWeights;

import gnu.trove.list.array.TDoubleArrayList;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TrainCompoundClassesLinear implements Closeable {
    private final ExecutorService service;
    /**
     * filter(int[], double[]) and makeFeatures(Compound, double[]) pair position k of a
     * probability vector with the full index stored here at position k.
     */
    private final int[] usedIndizes;
    /**
     * usedIndizesMap[i] is true when i is a chosen index; its length F is the largest index plus
     * one, so a lookup needs i < F.
     */
    private final boolean[] usedIndizesMap;
    private final SvmInstance svm;
    /**
     * Not final because removeDuplicateEntries swaps in a new list.
     */
    private List<Compound> compounds;
    /**
     * Holds feature i with value 1 for every i below F; prototype.size() is also the offset where
     * the formula features start.
     */
    private FeatureList prototype;

    public int numberOfCompounds() {
        return compounds.size();
    }

    /**
     * Rescales probabilities in place on a log scale: minimalPlatt maps to 0, 0.5 stays 0.5 and 1
     * - minimalPlatt maps to 1, with values beyond these clamped. The upper half mirrors the lower
     * half through 1 - p. For minimalPlatt 0.01, a = 0.5/(ln 0.5 - ln 0.01) ≈ 0.128 and b ≈ 0.589,
     * so p = 0.1 becomes ≈ 0.294 and p = 0.9 becomes ≈ 0.706. Needs 0 < minimalPlatt < 0.5.
     */
    public static void transform(double[] platt, double minimalPlatt) {
        final double minimum = Math.log(minimalPlatt), maximum = Math.log(0.5);
        final double a = 0.5 / (maximum - minimum), b = -a * minimum;
        for (int k=0; k < platt.length; ++k) {
            if (platt[k] >= 0.5) platt[k] = Math.min(1, 1-(b+a*Math.log(Math.max(1-platt[k], minimalPlatt))));
            else platt[k]= Math.max(0, b+a*Math.log(Math.max(platt[k], minimalPlatt)));
        }
    }

    /**
     * Pairs a training sample with its decision value; the natural order is by ascending score.
     */
    private static class SampleWithScore implements Comparable<SampleWithScore> {
        private Sample sample;
        private double score;

        public SampleWithScore(Sample sample, double score) {
            this.sample = sample;
            this.score = score;
        }

        @Override
        public int compareTo(SampleWithScore o) {
            return Double.compare(score, o.score);
        }
    }
    /**
     * The weight function reads this field at each call, so a later setCModifier changes the
     * weight without installing a new function.
     */
    private double cmodifierValue = 0d;

    /**
     * Trains a quick model with C fixed at 0.0001 on all five folds and scores every training
     * compound. It then takes up to count positives and up to count negatives. For each one it
     * draws a synthetic probability vector from the cross-validation distributions in cvFile and
     * adds it as a new compound with null fingerprints, the group that the cmodifier weight
     * targets. This C stays in place until train replaces it.
     */
    public void autoSamplePlattAndTransform(int count, int[] usedIndizes, double linearTransform, final File cvFile, double cmodifier) throws IOException {
        // The vector length is the last entry of usedIndizes plus one, which is the full-index
        // size when the array is ascending.
        final int N = usedIndizes[usedIndizes.length-1]+1;
        svm.setParameter("c", 0.0001d);
        Crossvalidation<Compound> crossvalidation = new Crossvalidation<Compound>(compounds, 5, true, false);
        final Sample[] trainSamples = crossvalidation.getFoldsArray(0,1,2,3,4);
        svm.setSamples(trainSamples);
        SvmModel model = svm.train();
        List<SampleWithScore> positiveSamples = new ArrayList<SampleWithScore>();
        List<SampleWithScore> negativeSamples = new ArrayList<SampleWithScore>();
        for (Sample s : trainSamples) {
            double score = model.computeDecisionValue(s);
            if (s.getLabel()>0) positiveSamples.add(new SampleWithScore(s, score));
            else negativeSamples.add(new SampleWithScore(s, score));
        }
        // Ascending order for positives and descending order for negatives put first the compounds
        // that the model scores furthest toward the other class; the loops below take the first
        // count of each.
        Collections.sort(positiveSamples);
        Collections.sort(negativeSamples, Collections.<SampleWithScore>reverseOrder());
        final Sampler sampler = new Sampler(usedIndizes);
        sampler.setLinearTransform(linearTransform);
        sampler.readCrossvalidation(cvFile);
        for (int k=0; k < Math.min(count, positiveSamples.size()); ++k) {
            final Compound c = (Compound) positiveSamples.get(k).sample;
            // The compound's index array must be ascending for Sampler.sample(short[], int). The
            // new compound keeps its label and 2D InChI strings.
            addCompound(c.inchikey, c.inchi.in2D, c.classification, sampler.sample(c.fingerprints, N));
        }
        for (int k=0; k < Math.min(count, negativeSamples.size()); ++k) {
            final Compound c = (Compound) negativeSamples.get(k).sample;
            addCompound(c.inchikey, c.inchi.in2D, c.classification, sampler.sample(c.fingerprints, N));
        }
        setCModifier(cmodifier);
    }

    /**
     * Installs the weight function only for values other than 1. After that, compounds with null
     * fingerprints (those added from probability vectors) weigh cmodifier and all others weigh 1.
     * With 1 and no earlier call, no weight function is set. The cast relies on svm being the
     * LinearSvmWithWeights created in the constructor.
     */
    public void setCModifier(double cmodifier) {
        cmodifierValue = cmodifier;
        if (cmodifier!=1d) {
            ((LinearSvmWithWeights)svm).setWeightFunction(new Function<Sample, Double>() {
                @Override
                public Double apply(Sample input) {
                    final Compound c = (Compound)input;
                    if (c.fingerprints==null) return cmodifierValue;
                    else return ONE;
                }
            });
        }
    }

    /**
     * A shared boxed weight for fingerprint compounds, so no new Double is made per call.
     */
    private static final Double ONE = 1d;
    /**
     * The field keeps a sorted copy, so its last entry is the largest index, F-1. The caller's
     * array is left as it is.
     */
    public TrainCompoundClassesLinear(int[] usedIndizes) {
        // Sized to the processor count and used by CSelection in train; close shuts it down.
        service = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        this.usedIndizes = usedIndizes.clone();
        Arrays.sort(this.usedIndizes);
        this.compounds = new ArrayList<Compound>();
        this.svm = new LinearSvmWithWeights();
        svm.disableDebugMode();
        setParameters();
        // F is the largest chosen index plus one; prototype and usedIndizesMap both cover 0..F-1.
        final int F = this.usedIndizes[this.usedIndizes.length-1]+1;
        prototype = svm.newFeatureList(F);
        for (int i = 0; i< F; ++i) {
            prototype.add(i,1d);
        }
        usedIndizesMap = new boolean[F];
        for (int index : usedIndizes) {
            usedIndizesMap[index]=true;
        }
    }

    /**
     * Builds features from the given indices that are in usedIndizes. Reports
     * whether the predicted label, truncated to int, equals classification.
     */
    public boolean evalCompound(SvmModel model, String inchiKey, String inchi, int classification, short[] fingerprints) {
        Compound c = new Compound(new InChI(inchiKey, inchi), filter(usedIndizes, usedIndizesMap, fingerprints), classification);
        makeFeatures(c);
        double classif = model.predict(c);
        return (int)classif == classification;
    }

    /**
     * plattScores is indexed by full fingerprint position and must be longer than the largest
     * chosen index. Only the chosen entries become features; the prediction is truncated to int
     * and compared with classification.
     */
    public boolean evalCompound(SvmModel model, String inchiKey, String inchi, int classification, double[] plattScores) {
        Compound c = new Compound(new InChI(inchiKey, inchi), null, classification);
        makeFeatures(c, filter(usedIndizes, plattScores));
        double classif = model.predict(c);
        return (int)classif == classification;
    }


    public void writeModel(File file, SvmModel model) throws IOException {
        svm.writeModel(file, model);
    }

    private void setParameters() {
    }

    /**
     * Builds five folds over the current compounds, and CSelection tries 18 candidate C values
     * from 2^-15 to 2^6 on the pool, scored by F-score. It then trains on folds 0 to 3, prints the
     * performance on fold 4 and refits on every compound. Every sample must already have its
     * features, which each addCompound builds. An interruption during C selection is rethrown as a
     * RuntimeException.
     */
    public SvmModel train() {
        Crossvalidation<Compound> crossvalidation = new Crossvalidation<Compound>(compounds, 5, true, false);
        CSelection cs = new CSelection(service, Runtime.getRuntime().availableProcessors());
        cs.setPossibleCs(
                Math.pow(2, -15),
                Math.pow(2, -10),
                Math.pow(2, -9),
                Math.pow(2, -8),
                Math.pow(2, -7),
                Math.pow(2, -6),
                Math.pow(2, -5),
                Math.pow(2, -4),
                Math.pow(2, -3),
                Math.pow(2, -2),
                Math.pow(2, -1),
                1d,
                Math.pow(2, 1),
                Math.pow(2, 2),
                Math.pow(2, 3),
                Math.pow(2, 4),
                Math.pow(2, 5),
                Math.pow(2, 6)
        );
        try {
            double bestC;
            // learnC fills this with the performance of the chosen C.
            PredictionPerformance cperformance = new PredictionPerformance(0,0,0,0);
            bestC = cs.learnC(svm,crossvalidation, new OptimizationStrategy.ByFScore(), cperformance, 0, 1, 2, 3);
            svm.setParameter("c", bestC);
            System.out.println("Final Performance on c selection: " + cperformance.toString()+ " with c is " + bestC);

            // Fold 4 is left out here, so the printed figure comes from compounds this model did
            // not see.
            svm.setSamples(crossvalidation.getFoldsArray(0,1,2,3));
            SvmModel model = svm.train();
            Sample[] eval = crossvalidation.getFoldsArray(4);
            double[] results = model.predict(eval);
            PredictionPerformance performance = Svm.evaluateClassificationPerformance(eval, results);
            System.out.println("Performance on evaluation set: "+ performance);

            // learn on all compounds
            svm.setSamples(compounds.toArray(new Sample[compounds.size()]));
            final SvmModel finalModel = svm.train();

            return finalModel;

        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * TrainCompoundClasses.transformFingerprintToIntegerArray turns the boolean array into indices
     * against the sorted chosen indices, then binary features are built.
     */
    public void addCompound(String inchiKey, String inchi, int classification, boolean[] fingerprint) {
        Compound c = new Compound(new InChI(inchiKey,inchi), TrainCompoundClasses.transformFingerprintToIntegerArray(usedIndizes, fingerprint),classification);
        this.compounds.add(c);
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
     * filter drops indices outside the chosen set before the binary features are built.
     */
    public void addCompound(String inchiKey, String inchi, int classification, short[] fingerprints) {
        Compound c = new Compound(new InChI(inchiKey, inchi), filter(usedIndizes, usedIndizesMap, fingerprints), classification);
        this.compounds.add(c);
        makeFeatures(c);
    }

    /**
     * probabilities is indexed by full position. Only the chosen entries are kept, in ascending
     * index order, and they become real-valued features.
     */
    public void addCompound(String inchiKey, String inchi, int classification, double[] probabilities) {
        // Null fingerprints mark the compound for the cmodifier weight.
        Compound c = new Compound(new InChI(inchiKey, inchi), null, classification);
        probabilities = filter(usedIndizes, probabilities);
        makeFeatures(c, probabilities);

        this.compounds.add(c);
    }

    /**
     * Writes probability k at full index usedIndizes[k], so there must be one entry per chosen
     * index in that order. Formula features follow at F, F+1, and so on, where F =
     * prototype.size(), past every fingerprint index.
     */
    private void makeFeatures(Compound c, double[] probabilities) {
        final double[] additionalFeatures = TrainCompoundClasses.getAdditionalFingerprintsFor(c.formula);
        final int F = prototype.size();
        final FeatureList fl = svm.newFeatureList(F + additionalFeatures.length);
        for (int k=0; k < usedIndizes.length; ++k) {
            fl.add(usedIndizes[k], probabilities[k]);
        }
        for (int k=0; k < additionalFeatures.length; ++k) {
            fl.add(F+k, additionalFeatures[k]);
        }
        c.setFeatureList(fl);
    }


    /**
     * Keeps, in input order, the indices that are chosen and below the map length. Capacity is
     * min(input length, chosen count), which suffices while no index repeats. Example: chosen
     * {2,5,7} and input {1,2,7,9} give capacity 3; 2 and 7 are kept, and the array is trimmed to
     * {2,7}.
     */
    private static short[] filter(int[] usedIndizes, boolean[] usedIndizesMap, short[] fingerprints) {
        short[] list = new short[Math.min(fingerprints.length,usedIndizes.length)];
        int j=0;
        for (short fingerprint : fingerprints) {
            if (fingerprint<usedIndizesMap.length && usedIndizesMap[fingerprint]) {
                list[j++]=fingerprint;
            }
        }
        if (j < list.length)
            return Arrays.copyOf(list,j);
        else
            return list;
    }

    /**
     * Gathers fingerprints[usedIndizes[k]] into position k. With chosen {2,5} and input
     * {0.1,0.2,0.3,0.4,0.5,0.6}, the result is {0.3,0.6}.
     */
    private static double[] filter(int[] usedIndizes, double[] fingerprints) {
        final double[] platts = new double[usedIndizes.length];
        for (int k=0; k < platts.length; ++k) platts[k] = fingerprints[usedIndizes[k]];
        return platts;
    }

    /**
     * Copies feature value 1 from the prototype for each index in c.fingerprints, so
     * c.fingerprints must be non-null. Formula features are then appended after F, as in the
     * probability variant.
     */
    private void makeFeatures(Compound c) {
        final double[] additionalFeatures = TrainCompoundClasses.getAdditionalFingerprintsFor(c.formula);
        final int F = prototype.size();
        final FeatureList fl = svm.newFeatureList(c.fingerprints.length+additionalFeatures.length);
        for (int index : c.fingerprints) fl.addFeatureFrom(prototype, index);
        for (int k=0; k < additionalFeatures.length; ++k) {
            fl.add(F+k, additionalFeatures[k]);
        }
        c.setFeatureList(fl);
    }

    @Override
    public void close() throws IOException {
        // Stops the pool from accepting tasks, without waiting for running ones.
        service.shutdown();
    }
    //////////// removing duplicates functionality
    private static final class UniqueFingerprint {
        private final Compound compound;
        private final int hashCode;

        public UniqueFingerprint(Compound compound) {
            this.compound = compound;
            // Compounds without a fingerprint array are only equal to themselves.
            hashCode = compound.fingerprints == null ? System.identityHashCode(compound) : Arrays.hashCode(compound.fingerprints);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            UniqueFingerprint that = (UniqueFingerprint) o;

            // A cheap rejection before the arrays are compared.
            if (hashCode != that.hashCode) return false;
            if (compound.fingerprints == null || that.compound.fingerprints == null) return compound == that.compound;
            if (!Arrays.equals(compound.fingerprints, that.compound.fingerprints)) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return hashCode;
        }
    }

    /**
     * Keeps the first compound for each distinct fingerprint array and drops later ones, counting
     * them by their own label. missc counts dropped entries whose label differs from the kept one.
     * Compounds without fingerprints are never dropped.
     */
    public void removeDuplicateEntries() {
        final HashMap<UniqueFingerprint, Integer> map = new HashMap<UniqueFingerprint, Integer>();
        final ArrayList<Compound> compoundList = new ArrayList<Compound>();
        int posC=0;
        int negC=0;
        int missc=0;
        for (Compound c : compounds) {
            final UniqueFingerprint fc = new UniqueFingerprint(c);
            if (map.containsKey(fc)) {
                if (c.classification > 0) ++posC;
                else ++negC;
                // The stored value is the label of the first compound seen with this fingerprint.
                if (c.classification != map.get(fc).byteValue()) ++missc;

            } else {
                map.put(fc, (int)c.classification);
                compoundList.add(c);
            }
        }
        // Dropped compounds leave the list, and kept ones keep their feature lists.
        this.compounds = compoundList;
        System.out.println("Remove " + posC + " positive and " + negC + " negative duplicate entries. " + missc + " entries could not be distinguished between positive and negative sets.");
    }
    /**
     * Sample view of one training compound. The label is stored as a byte, so setLabel truncates
     * to int and then narrows; for example -1.0 becomes -1. The fold number is narrowed the same
     * way.
     */
    private static final class Compound implements Sample {
        private FeatureList featureList;
        private final short[] fingerprints;
        private final String inchikey;
        private byte classification;
        private final MolecularFormula formula;
        private InChI inchi;
        private byte fold;

        public Compound(InChI inchi, short[] fingerprint, int classification) {
            this.inchi = inchi;
            // This stored 2D key is what getGroup reports.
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
            this.featureList=list;
        }

        @Override
        public double getLabel() {
            return classification;
        }

        @Override
        public void setLabel(double label) {
            classification = (byte)(int) label;
        }

        @Override
        public int getBatchNum() {
            return fold;
        }

        @Override
        public void setBatchNum(int num) {
            fold = (byte)num;
        }

        @Override
        public String getGroup() {
            return inchikey;
        }
    }

    /**
     * For each chosen position j, keeps the predicted values seen for compounds that have the bit
     * (positives[j]) and for those that lack it (negatives[j]), and draws new values from them.
     * add and readCrossvalidation set dirty, and refresh sorts the lists once before sampling.
     */
    public static class Sampler {
        private int[] usedIndizes;
        private TDoubleArrayList[] positives;
        private TDoubleArrayList[] negatives;
        private boolean dirty=true;
        private double transform = 0d;

        public Sampler(int[] usedIndizes) {
            // Kept as given, neither copied nor sorted; sample(short[], int) needs it ascending.
            this.usedIndizes = usedIndizes;
            this.positives = new TDoubleArrayList[usedIndizes.length];
            this.negatives = new TDoubleArrayList[usedIndizes.length];
            for (int i=0; i < usedIndizes.length; ++i) {
                positives[i] = new TDoubleArrayList();
                negatives[i] = new TDoubleArrayList();
            }
        }

        public void setLinearTransform(double minPlatt) {
            this.transform = minPlatt;
        }
        /**
         * Merge walk that needs both fingerprint and usedIndizes ascending. Values land at full
         * positions; indices not in usedIndizes are skipped. Used positions after the last set bit
         * are drawn from the negatives. The log transform applies only when a positive minimum was
         * set.
         */
        public double[] sample(short[] fingerprint, int length) {
            refresh();
            final double[] platts = new double[length];

            // Example with chosen {1,3,4} and fingerprint {3}: f = 3 first fills position 1 from
            // negatives[0] and then position 3 from positives[1]. The tail loop fills 4 from
            // negatives[2]. Positions 0 and 2 stay 0, which transform leaves at 0.
            int i=0;
            for (int f : fingerprint) {
                 while (i < usedIndizes.length && usedIndizes[i]<f) {
                     platts[usedIndizes[i]] = sample(negatives[i]);
                     ++i;
                 }
                if (i < usedIndizes.length && usedIndizes[i]==f) {
                    platts[usedIndizes[i]] = sample(positives[i]);
                    ++i;
                }
            }
            for (; i < usedIndizes.length; ++i) {
                platts[usedIndizes[i]] = sample(negatives[i]);
            }
            if (transform>0) transform(platts, transform);
            return platts;
        }

        /**
         * Indexes both fingerprint and the result by full position. The array must be longer than
         * the largest chosen index, and unchosen positions stay 0.
         */
        public double[] sample(boolean[] fingerprint) {
            refresh();
            final double[] platts = new double[fingerprint.length];

            for (int j=0; j<usedIndizes.length; ++j) {
                final int i = usedIndizes[j];
                if (fingerprint[i]) {
                    platts[i] = sample(positives[j]);
                } else {
                    platts[i] = sample(negatives[j]);
                }
            }
            if (transform>0) transform(platts, transform);
            return platts;
        }

        // geometric mean of a random run of neighbouring values in the sorted distribution
        private double sample(TDoubleArrayList distribution) {
            refresh();
            final Random r = new Random();
            // k starts at 2 and grows while each draw is at least 0.6, so P(k=2) = 0.6, P(k=3) =
            // 0.24, and so on.
            int k=1;
            do {
                ++k;
            } while (!(r.nextDouble()<0.6));
            k = Math.min(k, distribution.size());
            // k is capped by the list size. The start j is random in [0, size-k), or 0 when the
            // run covers the whole list. Example: sorted {0.1,0.2,0.4,0.8} with k=2 and j=1 gives
            // sqrt(0.2*0.4) ≈ 0.283.
            int j = k == distribution.size() ? 0 : r.nextInt(distribution.size()-k);
            double platt = 1d;
            for (int n=j+k; j < n; ++j) {
                platt *= distribution.getQuick(j);
            }
            // An empty list leaves k at 0, which gives pow(1, Infinity), and that is NaN.
            return Math.pow(platt, 1d/k);
        }

        /**
         * Sorting lets sample(TDoubleArrayList) average a run of neighbouring, and hence similar,
         * values.
         */
        protected void refresh() {
            if (dirty) {
                for (TDoubleArrayList distr : positives) {
                    distr.sort();
                }
                for (TDoubleArrayList distr : negatives) {
                    distr.sort();
                }
                dirty = false;
            }
        }

        /**
         * real and platts are both indexed by full position; each chosen position's value goes to
         * the list that matches its true bit.
         */
        public void add(boolean[] real, double[] platts) {
            dirty = true;
            for (int i=0; i<usedIndizes.length; ++i) {
                if (real[usedIndizes[i]]) {
                    positives[i].add(platts[usedIndizes[i]]);
                } else {
                    negatives[i].add(platts[usedIndizes[i]]);
                }
            }
        }

        /**
         * Each tab-separated line has a 0/1 string in column 3 and predictions from column 4 on;
         * columns 0 to 2 are ignored. Column k pairs with character k-4 and with chosen position
         * k-4, not with a full index. A line can have at most usedIndizes.length prediction
         * columns, and its 0/1 string must be at least as long as their count.
         */
        public void readCrossvalidation(File crossvalidationFile) throws IOException {
            dirty = true;
            try (BufferedReader br = Files.newBufferedReader(crossvalidationFile.toPath(), Charset.forName("UTF-8"))) {
                String line;
                while ((line=br.readLine())!=null) {
                    final String[] columns = line.split("\t");
                    final String fingerprint = columns[3];
                    for (int k = 4; k < columns.length; ++k ) {
                        final int index = k-4;
                        final boolean real = fingerprint.charAt(index)=='1';
                        final double prediction = Double.parseDouble(columns[k]);
                        if (real) positives[index].add(prediction);
                        else negatives[index].add(prediction);
                    }
                }
            }
        }
    }
}
