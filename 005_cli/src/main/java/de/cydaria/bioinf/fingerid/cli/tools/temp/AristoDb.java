/*
 * Learns, for each compound class, a spectral similarity threshold, then predicts classes for new
 * compounds by comparing their spectrum with a merged consensus spectrum of each class. The calls
 * must come in order. add preprocesses and stores spectra keyed by the 2D InChI key. done then
 * builds the class-to-member map and drops classes with fewer than 10 or more than 2000 members.
 * makeThresholds computes leave-one-out scores, F1-optimal thresholds and consensus spectra, and
 * only after that does matchWithThresholds return results. Every comparison uses the normalised
 * peak product in dotProduct, optionally averaged with a neutral-loss variant.
 */
package de.cydaria.bioinf.fingerid.cli.tools.temp;

import de.cydaria.bioinf.ChemistryBase.ms.Deviation;
import de.cydaria.bioinf.ChemistryBase.ms.Ms2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.Ms2Spectrum;
import de.cydaria.bioinf.ChemistryBase.ms.MutableMs2Spectrum;
import de.cydaria.bioinf.ChemistryBase.ms.MutableSpectrum;
import de.cydaria.bioinf.ChemistryBase.ms.Normalization;
import de.cydaria.bioinf.ChemistryBase.ms.Peak;
import de.cydaria.bioinf.ChemistryBase.ms.Spectrum;
import de.cydaria.bioinf.ChemistryBase.ms.utils.SimpleSpectrum;
import de.cydaria.bioinf.ChemistryBase.ms.utils.Spectrums;
import de.cydaria.bioinf.fingerid.cli.Compound;
import de.cydaria.bioinf.sirius.Sirius;

import gnu.trove.list.array.TDoubleArrayList;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReentrantLock;

public class AristoDb {


    /**
     * A compound measured several times contributes several spectra under one key.
     */
    public HashMap<String, List<SimpleSpectrum>> trainData;
    /**
     * Class names per compound key; makeThresholds needs an entry here for every key in trainData.
     */
    public HashMap<String, HashSet<String>> classification;
    public HashMap<String, Double> thresholds;
    public HashSet<String> klasses;
    /**
     * Filled by done: each remaining class maps to the trainData keys that carry it.
     */
    final HashMap<String, HashSet<String>> reversedMap = new HashMap<>();

    /**
     * Per-class merge of all member spectra, filled by makeThresholds and read by
     * matchWithThresholds.
     */
    final HashMap<String, SimpleSpectrum> consensus = new HashMap<>();

    protected Sirius sirius;

    public AristoDb(Sirius sirius, HashSet<String> klasses, HashMap<String, HashSet<String>> classifications) {
        trainData = new HashMap<>();
        this.classification = classifications;
        // The class set is copied because done removes classes from it.
        this.klasses = new HashSet<>(klasses);
        this.sirius = sirius;
        this.thresholds = new HashMap<>();
    }

    public void makeThresholds() {
        final HashMap<String, Integer> indexMap = new HashMap<>();
        final HashMap<String, TDoubleArrayList> rightList = new HashMap<>();
        final HashMap<String, TDoubleArrayList> wrongList = new HashMap<>();
        for (String klass : klasses) {
            rightList.put(klass, new TDoubleArrayList());
            wrongList.put(klass, new TDoubleArrayList());
        }

        // Gives each compound a fixed index so that workers can recognise the left-out compound.
        final String[] keys = trainData.keySet().toArray(new String[trainData.size()]);
        for (int k=0; k < keys.length; ++k) {
            indexMap.put(keys[k], k);
        }
        final String[] kls = klasses.toArray(new String[klasses.size()]);

        new Random(19882110L);
        final ReentrantLock lock = new ReentrantLock();

        final ExecutorService service = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
        ArrayList<Future> futures = new ArrayList<>();
        // One task per training compound; each task scores that compound against every class.
        for (int _e=0; _e < keys.length; _e++) {
            final int e = _e;
            futures.add(service.submit(new Runnable() {
                @Override
                public void run() {
                    for (int k=0; k < kls.length; ++k) {
                        final String klassName = kls[k];
                        final boolean hasClass = classification.get(keys[e]).contains(klassName);
                        {
                            // Leave-one-out merge: all spectra of the class members except the
                            // compound being scored, so a compound's own spectra never raise its
                            // own score.
                            final List<SimpleSpectrum> toMerge = new ArrayList<>();
                            for (String member : reversedMap.get(klassName)) {
                                final int index = indexMap.get(member);
                                if (index == e) continue; // leave out the compound that is scored
                                for (SimpleSpectrum s : trainData.get(member)) {
                                    toMerge.add(s);
                                }
                            }
                            final SimpleSpectrum s = Spectrums.mergeSpectra(new Deviation(10, 0.002), true, true, toMerge);
                            for (SimpleSpectrum t : trainData.get(keys[e])) {
                                double score = dotProduct(s, t);
                                // The lock serialises appends to the score lists that all tasks
                                // share.
                                lock.lock();
                                if (hasClass) {
                                    rightList.get(klassName).add(score);
                                } else {
                                    wrongList.get(klassName).add(score);
                                }
                                lock.unlock();
                            }
                        }

                    }
                }
            }));
        }
        // shutdown only stops new submissions; the loop below waits for all tasks and rethrows the
        // first failure as a RuntimeException.
        service.shutdown();

        for (Future f : futures) {
            try {
                f.get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new RuntimeException(e);
            } catch (ExecutionException e) {
                throw new RuntimeException(e.getCause());
            }
        }

        for (String klass : klasses) {
            final TDoubleArrayList truthScores = rightList.get(klass);
            final TDoubleArrayList falseScores = wrongList.get(klass);

            // Both lists are sorted descending so the counting loop below can stop at the first
            // false score under the threshold.
            truthScores.sort();
            truthScores.reverse();
            falseScores.sort();
            falseScores.reverse();

            System.out.println(klass);
            System.out.println(truthScores.subList(0, Math.min(truthScores.size(), 100)));
            System.out.println(falseScores.subList(0, Math.min(falseScores.size(), 100)));

            double bestThreshold=0, bestF=0;

            // Each true score is tried as a threshold, counting i+1 true hits. Example: true {0.9,
            // 0.7} and false {0.8, 0.3}: threshold 0.9 gives recall 0.5, precision 1 and F1 0.667,
            // while 0.7 gives recall 1, precision 2/3 and F1 0.8, so 0.7 is chosen.
            for (int i=0; i < truthScores.size(); ++i) {
                final double threshold = truthScores.get(i);
                int found = i+1;
                int wrongly = 0;
                while (wrongly < falseScores.size() && falseScores.get(wrongly) >= threshold) ++wrongly;

                final double recall = (found == 0 || truthScores.size()==0) ? (0) : (found / (double)truthScores.size());
                final double precision = (found + wrongly == 0) ? (0) : (found / (double)(found + wrongly));
                final double f = (recall==0||precision==0) ? 0 : (recall*precision*2/(precision+recall));

                // The strict comparison keeps the higher threshold on ties, and a class with no
                // true scores keeps threshold 0.
                if (f > bestF) {
                    bestThreshold = threshold;
                    bestF = f;
                }
            }
            System.out.println("Best threshold for " + klass + " is " + bestThreshold + " with f1 = " + bestF);
            thresholds.put(klass, bestThreshold);

            // Merges every member with no one left out; matchWithThresholds compares query spectra
            // against these.
            for (int k=0; k < kls.length; ++k) {
                final String klassName = kls[k];
                {
                    final List<SimpleSpectrum> toMerge = new ArrayList<>();
                    for (String member : reversedMap.get(klassName)) {
                        indexMap.get(member).intValue();
                        for (SimpleSpectrum s : trainData.get(member)) {
                            toMerge.add(s);
                        }
                    }
                    final SimpleSpectrum s = Spectrums.mergeSpectra(new Deviation(10, 0.002), true, true, toMerge);
                    consensus.put(klassName, s);
                }
            }

        }



    }

    /**
     * Only the first experiment in the file is used. Its MS2 spectra are converted to neutral
     * masses, merged and normalised to sum 1. If no peak lies near the neutral parent mass, a
     * zero-intensity peak is added there. The spectrum is then cut at the parent mass, and a
     * baseline of 0.1% of the highest intensity is applied.
     */
    public SimpleSpectrum preprocess(Compound compound) throws IOException {
        // load compound
        final Ms2Experiment exp = sirius.parseExperiment(compound.getSpectraFile()).next();
        // preprocess spectrum
        final ArrayList<Spectrum<Peak>> xs = new ArrayList<>();
        for (Ms2Spectrum<Peak> s : exp.getMs2Spectra()) {
            xs.add(Spectrums.neutralMassSpectrum(s, exp.getPrecursorIonType()));
        }
        final SimpleSpectrum merged = Spectrums.getNormalizedSpectrum(Spectrums.mergeSpectra(new Deviation(10, 0.002), true, false, xs), Normalization.Sum(1));
        final double parentmass = exp.getPrecursorIonType().precursorMassToNeutralMass(exp.getIonMass());
        final int parentPeak = Spectrums.mostIntensivePeakWithin(merged, parentmass, new Deviation(10, 0.002));
        MutableSpectrum spec = new MutableMs2Spectrum(merged);
        if (parentPeak < 0) {
            spec.addPeak(parentmass, 0);
        }
        Spectrums.cutByMassThreshold(spec, parentmass);
        Spectrums.applyBaseline(spec, Spectrums.getMaximalIntensity(spec)*0.001);
        return new SimpleSpectrum(spec);
    }
    /**
     * Spectra with the same 2D key are grouped, so stereo variants of one structure share one
     * entry.
     */
    public void add(Compound compound) throws IOException {
        final SimpleSpectrum spec = preprocess(compound);
        //--------------------------
        // add to training set
        //--------------------------
        final String key = compound.getInchi().key2D();
        if (!trainData.containsKey(key)) trainData.put(key, new ArrayList<SimpleSpectrum>());
        trainData.get(key).add(spec);
    }

    /**
     * Must run after all add calls and before makeThresholds, since reversedMap only holds
     * compounds already in trainData.
     */
    public void done() {
        for (String klass : klasses) reversedMap.put(klass, new HashSet<String>());
        for (Map.Entry<String, HashSet<String>> entry : classification.entrySet()) {
            if (!trainData.containsKey(entry.getKey())) continue;
            for (String klass :  entry.getValue()) {
                reversedMap.get(klass).add(entry.getKey());
            }
        }
        for (Iterator<String> kliter = klasses.iterator(); kliter.hasNext();) {
            final int n = reversedMap.get(kliter.next()).size();
            // The iterator's remove lets the class set shrink during the loop.
            if (n < 10 || n > 2000) {
                kliter.remove();
            }
        }
    }

    /**
     * Returns each class whose consensus scores at least that class's threshold; before
     * makeThresholds, consensus is empty and so is the result.
     */
    public List<String> matchWithThresholds(Compound compound) throws IOException {
        final SimpleSpectrum spec = preprocess(compound);
        final List<String> prediction = new ArrayList<>();
        for (Map.Entry<String, SimpleSpectrum> cons : consensus.entrySet()) {
            if (dotProduct(spec, cons.getValue()) >= thresholds.get(cons.getKey())) prediction.add(cons.getKey());
        }
        return prediction;
    }

    /**
     * When true, dotProduct averages the peak cosine with a neutral-loss cosine.
     */
    public static boolean USE_LOSSES = false;

    /**
     * Divides the matched-peak product by the square root of each spectrum's self-product, so
     * identical spectra give 1; a spectrum with no peaks gives 0/0, which is NaN.
     */
    protected static double dotProduct(SimpleSpectrum left, SimpleSpectrum right) {
        final double normLeft = dotProduct1(left, left);
        final double normRight = dotProduct1(right, right);
        if (USE_LOSSES) {
            final double normLeft2 = dotProduct2(left, left);
            final double normRight2 = dotProduct2(right, right);
            return (dotProduct1(left, right)/Math.sqrt(normLeft*normRight) + dotProduct2(left, right)/Math.sqrt(normLeft2*normRight2))/2d;
        } else {
            return dotProduct1(left, right)/Math.sqrt(normLeft*normRight);
        }
    }
    /**
     * Each peak becomes a loss from the last peak's m/z, which serves as the precursor; losses
     * shrink as the index grows, so the side with the larger loss (diff > 0) advances.
     */
    protected static double dotProduct2(SimpleSpectrum left, SimpleSpectrum right) {
        int i=0, j=0;
        double dotProduct = 0d;
        final Deviation dev = new Deviation(10, 0.002);
        double precursorLeft = left.getMzAt(left.size()-1);
        double precursorRight = right.getMzAt(right.size()-1);
        while (i < left.size() && j < right.size()) {
            final double mzleft = precursorLeft-left.getMzAt(i);
            final double mzright = precursorRight-right.getMzAt(j);
            final double diff = mzleft - mzright;
            final double abs = Math.min(dev.absoluteFor(mzleft), dev.absoluteFor(mzright));
            if (Math.abs(diff) <= abs) {
                dotProduct += left.getIntensityAt(i)*right.getIntensityAt(j);
                ++i; ++j;
            } else {
                if (diff > 0) ++i;
                else ++j;
            }
        }
        return dotProduct;
    }
    /**
     * Two-pointer walk over both spectra sorted by m/z: peaks within the smaller of the two
     * tolerances pair once and add their intensity product, otherwise the side with the lower m/z
     * advances.
     */
    protected static double dotProduct1(SimpleSpectrum left, SimpleSpectrum right) {
        int i=0, j=0;
        double dotProduct = 0d;
        final Deviation dev = new Deviation(10, 0.002);
        while (i < left.size() && j < right.size()) {
            final double diff = left.getMzAt(i)-right.getMzAt(j);
            final double abs = Math.min(dev.absoluteFor(right.getMzAt(j)), dev.absoluteFor(left.getMzAt(i)));
            if (Math.abs(diff) <= abs) {
                dotProduct += left.getIntensityAt(i)*right.getIntensityAt(j);
                ++i; ++j;
            } else {
                if (diff > 0) ++j;
                else ++i;
            }
        }
        return dotProduct;
    }

}
