/*
 * Runs one fold of a ten-fold cross-validation for fingerprint prediction, then ranks candidate
 * structures against the fold's predictions. The fold number is the first command-line argument,
 * and fold labels, InChI keys, InChI strings with fingerprints and kernel matrices come from files
 * under a relative data directory. runy averages every kernel file into train and test kernels,
 * trains predictors on masked fingerprints, and writes models, test predictions and per-bit
 * statistics into a per-fold folder. run calls runy, reads those outputs back, scores every
 * candidate with the true compound's formula, and records the true compound's rank. Both methods
 * rebuild the same fold split and mask, so prediction column j refers to the same masked bit in
 * each.
 */
package de.cydaria.bioinf.fingerid.cli.tools.temp;

import de.cydaria.bioinf.ChemistryBase.algorithm.Scored;
import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.fp.BooleanFingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.CdkFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.Fingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.MaskedFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.PredictionPerformance;
import de.cydaria.bioinf.chemdb.CompoundCandidate;
import de.cydaria.bioinf.fingerid.KernelCentering;
import de.cydaria.bioinf.fingerid.KernelToNumpyConverter;
import de.cydaria.bioinf.fingerid.Mask;
import de.cydaria.bioinf.fingerid.MatrixUtils;
import de.cydaria.bioinf.fingerid.ParameterC;
import de.cydaria.bioinf.fingerid.Predictor;
import de.cydaria.bioinf.fingerid.Train;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.set.hash.TIntHashSet;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class EvalForEric implements CliTool {

    /**
     * Trains and evaluates one fold and leaves three kinds of output in the fold folder: one model
     * file per predictor, predictions.txt and stats.txt. Those last two files are what run reads
     * afterwards.
     */
    public void runy(ToolSet tools, Configuration config, Reporter reporter) {
        try {
            // The argument selects both the output folder and the fold; it must lie in 0..9
            // because only ten batches exist.
            final int INDEX = Integer.parseInt(config.getArgs()[0]);
            final File dir = new File("./nora/" + INDEX);
            // mkdir creates only the last path element, so the parent data directory must already
            // exist.
            if (!dir.exists()) dir.mkdir();

            // One fold label per compound, already shifted to zero-based by readIntVector; a label
            // outside 0..9 makes the loop below throw ArrayIndexOutOfBoundsException.
            final int[] indizes = readIntVector(new File("nora/cv_ind.txt"));
            // compute train and test indizes
            final TIntArrayList[] testBatches = new TIntArrayList[10], trainBatches = new TIntArrayList[10];
            for (int k = 0; k < testBatches.length; ++k) {
                testBatches[k] = new TIntArrayList();
                trainBatches[k] = new TIntArrayList();
            }
            // A compound whose label is 3 joins test batch 3 and the train batch of every other
            // fold. Train batch k therefore holds exactly the compounds not in test batch k.
            for (int i=0; i < indizes.length; ++i) {
                int testbatch = indizes[i];
                testBatches[testbatch].add(i);
                for (int j=0; j < 10; ++j) {
                    if (j!=testbatch) trainBatches[j].add(i);
                }
            }
            final ArrayList<Fingerprint> fingerprints = new ArrayList<>();
            final ArrayList<InChI> inchis = new ArrayList<>();

            // Raw unmasked bit vectors, kept only to compute the mask below.
            final boolean[][] fps = new boolean[indizes.length][];

            {
                // Line k of both files must describe compound k of the fold file; a shorter file
                // makes get(k) throw IndexOutOfBoundsException.
                final List<String> keys = Files.readAllLines(new File("nora/inchikeys.txt").toPath(), Charset.forName("UTF-8"));
                final List<String> inchiLines = Files.readAllLines(new File("nora/inchi.fpt.csv").toPath(), Charset.forName("UTF-8"));
                for (int k = 0; k < indizes.length; ++k) {
                    final String inchikey = keys.get(k).trim();
                    final String[] parts = inchiLines.get(k).split("\t");
                    final String inchi = parts[0];
                    final String fingerprint = parts[1];
                    inchis.add(new InChI(inchikey, inchi));
                    // The second tab-separated field is a string of 0 and 1 characters for the
                    // default CDK fingerprint version.
                    final Fingerprint fp = BooleanFingerprint.fromOneZeroString(CdkFingerprintVersion.getDefault(), fingerprint);
                    fps[k] = fp.toBooleanArray();
                    fingerprints.add(fp);
                }
            }
            // The mask is computed from all compounds, test ones included, and every fingerprint
            // is then cut down to the indices it reports as used.
            final Mask m = Mask.compute(fps, 10);
            MaskedFingerprintVersion.Builder fm = MaskedFingerprintVersion.buildMaskFor(CdkFingerprintVersion.getDefault());
            fm.disableAll();
            for (int index : m.usedIndizes()) {
                fm.enable(index);
            }
            // The masked version fixes the number and order of bit columns; run builds it the same
            // way so that its columns match the stored predictions and statistics.
            MaskedFingerprintVersion version = fm.toMask();
            for (int i =0; i < fingerprints.size(); ++i) {
                fingerprints.set(i, version.mask(fingerprints.get(i)));
            }

            //compute UNIMKL KERNEL for train and test data
            final Iterator<File> kiter = Arrays.asList(new File("nora/kernels").listFiles()).iterator();
            // The first kernel file in the directory listing starts the running sum; the others
            // are added in the loop below.
            double[][] UNIMKL = new KernelToNumpyConverter().readFromFile(kiter.next());

            // Sorting gives a fixed row and column order for the submatrices, so test row i lines
            // up with position i in the sorted test batch used by run.
            trainBatches[INDEX].sort();
            testBatches[INDEX].sort();
            final int[] trainIndizes = trainBatches[INDEX].toArray(), testIndizes = testBatches[INDEX].toArray();
            // The test kernel has rows for test compounds and columns for train compounds, the
            // shape a predictor needs to score a test compound against the training set.
            final double[][] testMatrix = MatrixUtils.selectSubmatrix(UNIMKL,testIndizes, trainIndizes);
            final double[][] trainMatrix = MatrixUtils.selectGrid(UNIMKL, trainIndizes);
            KernelCentering centering = new KernelCentering(trainMatrix, false);
            // The test block is transformed with the centering derived from the train block, which
            // also needs each test compound's self-kernel value from the diagonal. The test block
            // is handled before the train block.
            centering.applyToKernelMatrix(testMatrix, MatrixUtils.selectDiagonal(UNIMKL, testIndizes));
            centering.applyToTrainMatrix(trainMatrix);

            System.out.println("UNIMKL!");
            System.out.flush();
            // Train compounds and their masked fingerprints are gathered in the same order as the
            // rows of the train kernel.
            final InChI[] trainCompounds = new InChI[trainIndizes.length];
            final boolean[][] trainFingerprints = new boolean[trainIndizes.length][];
            for (int k = 0; k < trainCompounds.length; ++k) {
                trainCompounds[k] =inchis.get(trainIndizes[k]);
                trainFingerprints[k] = fingerprints.get(trainIndizes[k]).toBooleanArray();
            }
            // add the remaining kernels and average them
            int num=1;
            // Each further kernel is sliced and centered on its own before summing, so every
            // kernel contributes its centered values.
            while (kiter.hasNext()) {
                UNIMKL = new KernelToNumpyConverter().readFromFile(kiter.next());
                // split into train and test matrix; compute centered train and test kernel
                final double[][] testMatrix2 = MatrixUtils.selectSubmatrix(UNIMKL,testIndizes, trainIndizes);
                final double[][] trainMatrix2 = MatrixUtils.selectGrid(UNIMKL, trainIndizes);
                KernelCentering centering2 = new KernelCentering(trainMatrix2, false);
                centering2.applyToKernelMatrix(testMatrix2, MatrixUtils.selectDiagonal(UNIMKL, testIndizes));
                centering2.applyToTrainMatrix(trainMatrix2);

                // apply this testkernel to overall kernel

                MatrixUtils.applySum(trainMatrix, trainMatrix2);
                MatrixUtils.applySum(testMatrix, testMatrix2);
                ++num;
            }
            // Dividing by the kernel count turns the sum into a mean; with four kernel files num
            // is 4 and each entry is scaled by 0.25.
            MatrixUtils.applyScale(trainMatrix,1d/num);
            MatrixUtils.applyScale(testMatrix,1d/num);


            System.out.println("Train and Predict");
            System.out.flush();

            // The training set consists of the train compounds, their masked fingerprints and the
            // averaged, centered train kernel.
            final Train t = new Train(trainCompounds, trainFingerprints, trainMatrix);
            // Ten candidate values of C with constant growth are handed to the trainer, and the
            // ten-fold sequential cross-validation inside the training set is used to choose among
            // them.
            t.setCSelections(new double[]{0.05,0.1,0.5,1,2,4,8,16,32,64}, new ParameterC.GROW[]{ParameterC.GROW.CONSTANT});
            t.sequentialCrossvalidation(10);
            // Predictor k is written to k.model in the fold folder, in the order the trainer
            // returns them.
            final Predictor[] predictors = t.startTraining().predictors;
            for (int k=0; k < predictors.length; ++k) {
                try (
                    BufferedWriter bw = Files.newBufferedWriter(new File(dir,k + ".model").toPath(), Charset.forName("UTF-8"))
                ) {
                    predictors[k].writeModel(bw);
                }
            }
            // Row i holds the estimated probabilities for the i-th sorted test compound, one
            // column per predictor.
            final double[][] predictedFingerprints = new double[testIndizes.length][predictors.length];
            for (int i=0; i < testIndizes.length; ++i) {
                for (int j=0; j < predictors.length; ++j) {
                    predictedFingerprints[i][j] = predictors[j].estimateProbability(testMatrix[i]);
                }
            }
            // The predictions are saved as a plain matrix; run reads them back with the same
            // converter.
            new KernelToNumpyConverter().writeToFile(new File(dir,"predictions.txt"), predictedFingerprints);
            try(final BufferedWriter bw = new BufferedWriter(new FileWriter(new File(dir,"stats.txt")))) {

                // One header line, then one row per predictor; run skips the header and reads
                // recall, specificity and F1 from columns 2, 3 and 4.
                bw.write("index\tprecision\trecall\tspecitivity\tf1\n");
                for (Predictor p : predictors) {
                    bw.write(String.valueOf(p.getRealIndex()));
                    bw.write('\t');
                    PredictionPerformance perf = p.getPerformance();
                    bw.write(String.valueOf(perf.getPrecision()));
                    bw.write('\t');
                    bw.write(String.valueOf(perf.getRecall()));
                    bw.write('\t');
                    bw.write(String.valueOf(perf.getSpecitivity()));
                    bw.write('\t');
                    bw.write(String.valueOf(perf.getF()));
                    bw.newLine();
                }
            }

        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
    /**
     * Reads whitespace-separated numbers from every line and returns them as zero-based ints. For
     * example "3.0 1" gives [2, 0]. Numbers are parsed as doubles and truncated, and empty tokens
     * from blank lines are skipped.
     */
    private int[] readIntVector(File f) throws IOException{
        final TIntArrayList indizes = new TIntArrayList();
        for (String line : Files.readAllLines(f.toPath(), Charset.forName("UTF-8"))) {
            for (String part : line.trim().split("\\s+")) {
                if (part.length()>0)
                    indizes.add((int)Double.parseDouble(part)-1);
            }
        }
        return indizes.toArray();
    }


    @Override
    public void run(ToolSet tools, Configuration config, Reporter reporter) {
        // trains the fold's models first: they write what the evaluation below reads
        runy(tools, config, reporter);
        try {
            final File candidates = new File("/vol/nonBackup/clusterdata/fingerprint_computation/candidates_compl");
            // The fold split and mask below are rebuilt from the same input files, so they match
            // what runy used for training.
            final int INDEX = Integer.parseInt(config.getArgs()[0]);
            final File dir = new File("./nora/" + INDEX);
            if (!dir.exists()) dir.mkdir();

            final int[] indizes = readIntVector(new File("nora/cv_ind.txt"));
            // compute train and test indizes
            final TIntArrayList[] testBatches = new TIntArrayList[10], trainBatches = new TIntArrayList[10];
            for (int k = 0; k < testBatches.length; ++k) {
                testBatches[k] = new TIntArrayList();
                trainBatches[k] = new TIntArrayList();
            }
            for (int i=0; i < indizes.length; ++i) {
                int testbatch = indizes[i];
                testBatches[testbatch].add(i);
                for (int j=0; j < 10; ++j) {
                    if (j!=testbatch) trainBatches[j].add(i);
                }
            }


            testBatches[INDEX].sort();
            int[] testIndizes = testBatches[INDEX].toArray();

            // Only test compounds listed in this file are evaluated; the others in the fold are
            // skipped.
            final TIntHashSet allowedIndizes = new TIntHashSet();
            for (int i : readIntVector(new File("nora/ind_eval.txt"))) {
                allowedIndizes.add(i);
            }

            // Row i corresponds to the i-th entry of the sorted test batch, which is why the loop
            // below indexes predictions by i rather than by compound index.
            final double[][] prediction = new KernelToNumpyConverter().readFromFile(new File(dir,"predictions.txt"));


            final ArrayList<Fingerprint> fingerprints = new ArrayList<>();
            final ArrayList<InChI> inchis = new ArrayList<>();

            final boolean[][] fps = new boolean[indizes.length][];

            {
                final List<String> keys = Files.readAllLines(new File("nora/inchikeys.txt").toPath(), Charset.forName("UTF-8"));
                final List<String> inchiLines = Files.readAllLines(new File("nora/inchi.fpt.csv").toPath(), Charset.forName("UTF-8"));
                for (int k = 0; k < indizes.length; ++k) {
                    final String inchikey = keys.get(k).trim();
                    final String[] parts = inchiLines.get(k).split("\t");
                    final String inchi = parts[0];
                    final String fingerprint = parts[1];
                    inchis.add(new InChI(inchikey, inchi));
                    final Fingerprint fp = BooleanFingerprint.fromOneZeroString(CdkFingerprintVersion.getDefault(), fingerprint);
                    fps[k] = fp.toBooleanArray();
                    fingerprints.add(fp);
                }
            }
            final Mask m = Mask.compute(fps, 10);
            MaskedFingerprintVersion.Builder fm = MaskedFingerprintVersion.buildMaskFor(CdkFingerprintVersion.getDefault());
            fm.disableAll();
            for (int index : m.usedIndizes()) {
                fm.enable(index);
            }
            MaskedFingerprintVersion version = fm.toMask();
            for (int i =0; i < fingerprints.size(); ++i) {
                fingerprints.set(i, version.mask(fingerprints.get(i)));
            }

            // Statistic arrays are sized by the masked fingerprint length and filled by position,
            // one row of stats.txt per entry.
            double[] specitivity = new double[version.size()];
            double[] recall = new double[version.size()];
            double[] fs = new double[version.size()];
            {
                final List<String> lines = Files.readAllLines(new File(dir,"stats.txt").toPath(), Charset.forName("UTF-8"));
                // Starting at 1 skips the header line, so line k fills entry k-1.
                for (int k=1; k < lines.size(); ++k) {
                    String[] tabs = lines.get(k).split("\t");
                    recall[k-1] = Double.parseDouble(tabs[2]);
                    specitivity[k-1] = Double.parseDouble(tabs[3]);
                    fs[k-1] = Double.parseDouble(tabs[4]);
                }
            }


            // The first line of the header file supplies compound names as tab-separated fields,
            // indexed by compound position.
            final String[] names = Files.readAllLines(new File("nora/header.txt").toPath(), Charset.forName("UTF-8")).get(0).split("\t");


            // Maps masked bit j back to its position in the full fingerprint, which is how
            // candidate bit strings are read.
            final int[] fpIndizes = version.allowedIndizes();
            System.out.println("START SEARCH");
            try(final BufferedWriter bw = Files.newBufferedWriter(new File(dir,"results.csv").toPath(),Charset.forName("UTF-8"))) {
                bw.write("name\tinchikey\tscore\trankStart\trankEnd\n");

                int[] testBatch = testBatches[INDEX].toArray();
                for (int i=0; i < testBatch.length; ++i) {
                    final int testIndex = testBatch[i];
                    // A skipped compound writes no output line, but i still advances so that
                    // prediction rows stay aligned.
                    if (!allowedIndizes.contains(testIndex)) continue;
                    final double[] tp = new double[version.size()];
                    final double[] tn = new double[version.size()];
                    final double[] fp = new double[version.size()];
                    final double[] fn = new double[version.size()];
                    // Four log-weights are built per bit: 0.75 times the log of the smoothed
                    // probability, plus, for matching outcomes, 0.25 times the log of one minus
                    // recall or specificity capped at 0.99. With recall 0.8 the tp extra term is
                    // 0.25·log 0.2, about −0.40; the cap keeps the log finite when a statistic
                    // equals 1.
                    for (int j=0; j < version.size(); ++j) {
                        double platt = laplaceSmoothing(prediction[i][j]);
                        double logplatt = Math.log(platt);
                        double lognotplatt = Math.log(1-platt);
                        tp[j] = 0.75*logplatt + 0.25*Math.log(1-Math.min(0.99, recall[j]));
                        fp[j] = 0.75*lognotplatt;
                        tn[j] = 0.75*lognotplatt + 0.25*Math.log(1-Math.min(0.99, specitivity[j]));
                        fn[j] = 0.75*logplatt;
                    }
                    // Each result row holds the name, the 2D InChI key, then either the true
                    // compound's score and rank range or the values written when it is not found.
                    bw.write(names[testIndex]);
                    bw.write('\t');
                    final InChI realCompound = inchis.get(testIndex);
                    bw.write(realCompound.key2D());
                    bw.write('\t');
                    // read candidates
                    final List<String> candidateList = Files.readAllLines(new File(candidates, realCompound.extractFormula().toString()+".csv").toPath(),Charset.forName("UTF-8"));
                    final List<Scored<CompoundCandidate>> results = new ArrayList<>();
                    for (String line : candidateList) {
                        final String[] tab = line.split("\t");
                        // The third tab field of a candidate line is a 0/1 string over the full
                        // fingerprint; the first two fields form its InChI.
                        final boolean[] bits = readBooleanArray(tab[2]);
                        double score = 0d;
                        for (int j=0; j < version.size(); ++j) {
                            // Bits whose F1 is below 0.25 add nothing to any candidate's score.
                            if (fs[j]<0.25) continue;
                            // Comparing the candidate's actual bit with the thresholded prediction
                            // selects one of the four weights; a probability of exactly 0.5 counts
                            // as predicted present.
                            final boolean truth = bits[fpIndizes[j]];
                            final boolean predicted = prediction[i][j]>=0.5d;
                            if (truth) {
                                if (predicted) score+=tp[j];
                                else score+=fn[j];
                            } else {
                                if (predicted) score+=fp[j];
                                else score+=tn[j];
                            }
                        }
                        results.add(new Scored<>(new CompoundCandidate(new InChI(tab[0],tab[1])), score));
                    }

                    // Sorted so the highest score comes first, making list position k a zero-based
                    // rank.
                    Collections.sort(results, Scored.<CompoundCandidate>desc());
                    boolean found = false;
                    // Candidates are matched by 2D InChI key, so stereo variants of the true
                    // compound are also counted as a match.
                    for (int k=0; k < results.size(); ++k) {
                        if (results.get(k).getCandidate().getInchiKey2D().equals(realCompound.key2D())) {
                            double realScore = results.get(k).getScore();
                            int minRank = k, maxRank = k;
                            // Ties span a range of ranks: walk outward while scores stay equal,
                            // then step back once. For scores 5,3,3,3,1 with the match at k=2,
                            // minRank ends at 1 and maxRank at 3, written as ranks 2 and 4.
                            while (minRank>=0 && results.get(minRank).getScore()==realScore) {
                                --minRank;
                            }
                            ++minRank;
                            while (maxRank<results.size() && results.get(maxRank).getScore()==realScore) {
                                ++maxRank;
                            }
                            --maxRank;
                            final Fingerprint truth = fingerprints.get(testIndex);
                            final boolean[] pred = new boolean[version.size()];
                            for (int m1=0; m1 < version.size(); ++m1) {
                                pred[m1] = prediction[i][m1]>=0.5;
                            }
                            // Prints the per-compound prediction quality of thresholded
                            // predictions against the true masked fingerprint.
                            System.out.println(new PredictionPerformance().modify().update(truth.toBooleanArray(),pred).done());
                            bw.write(String.valueOf(realScore));
                            bw.write('\t');
                            bw.write(String.valueOf(minRank+1));
                            bw.write('\t');
                            bw.write(String.valueOf(maxRank+1));
                            bw.newLine();
                            found = true;
                            break;
                        }
                    }

                    // When no candidate matches, the row gets score 0 and the rank range 1 to the
                    // number of candidates.
                    if (found) continue;
                    // real compound is not among the candidates
                    bw.write("0\t");
                    bw.write("1\t");
                    bw.write(String.valueOf(results.size()));
                    bw.newLine();
                }
            }

        } catch (IOException e) {
            // Read or write failures are printed and end the search; rows already written stay in
            // the results file.
            e.printStackTrace();
        }
    }

    /**
     * Characters other than '1' become false, so the array is as long as the string.
     */
    private static boolean[] readBooleanArray(String fp) {
        final boolean[] ary = new boolean[fp.length()];
        for (int k=0; k < fp.length(); ++k) {
            if (fp.charAt(k)=='1') ary[k]=true;
        }
        return ary;
    }

    /**
     * Moves every probability a little away from 0 and 1 so that both log(p) and log(1−p) stay
     * finite.
     */
    private static double laplaceSmoothing(double probability) {
        probability = (probability + 0.0002416626389560174) / 1.000483325277912;
        return probability;
    }

    @Override
    public String getName() {
        // The value returned here is the tool's command name, and getDescription supplies its
        // short description.
        return "nora";
    }

    @Override
    public String getDescription() {
        return "nora-eval";
    }
}
