/*
 * Trains one SVM model per selected fingerprint index and writes each model, its chosen parameter
 * C and its confusion counts to disk. The fingerprint mask is narrowed in stages: configured
 * indices, the cache, command-line indices or ranges, and the "-p every/total" share. Each stage
 * only disables indices, so the result is their intersection. The remaining compounds' masked
 * fingerprints, InChIs and the kernel matrix feed a Train instance that uses either sequential
 * folds or batches from a cross-validation file. Model files are registered in the cache only
 * after they are written, and the cache file is saved once, after all models.
 */
package de.cydaria.bioinf.fingerid.cli.tools;

import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FTree;
import de.cydaria.bioinf.ChemistryBase.utils.FileUtils;
import de.cydaria.bioinf.fingerid.KernelToNumpyConverter;
import de.cydaria.bioinf.fingerid.Mask;
import de.cydaria.bioinf.fingerid.ParameterC;
import de.cydaria.bioinf.fingerid.Predictor;
import de.cydaria.bioinf.fingerid.Train;
import de.cydaria.bioinf.fingerid.cli.Cache;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.CliUtils;
import de.cydaria.bioinf.fingerid.cli.Compound;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;

import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.hash.TObjectIntHashMap;
import gnu.trove.set.hash.TIntHashSet;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;

import org.json.JSONException;

public class TrainModels implements CliTool {

    @Override
    public void run(ToolSet tools, Configuration config,Reporter reporter) {
        // "-p every/total" picks a share of the fingerprints, for example "-p 2/4" gives every=2
        // and total=4; without a slash both stay -1 and the sharding step below is skipped; a
        // non-numeric part throws NumberFormatException, which the catch at the end does not
        // handle.
        String ncores = config.getArg("-p");
        int every = -1, total=-1;
        if (ncores!=null && ncores.contains("/")) {
            String[] pts = ncores.split("/");
            every = Integer.parseInt(pts[0]);
            total = Integer.parseInt(pts[1]);
        }

        try {
            final List<Compound> compounds = config.getCompounds();
            final boolean[][] fingerprints = new boolean[compounds.size()][];
            final double[][] kernel = new KernelToNumpyConverter().readFromFile(config.getMKL());
            final Mask mask = config.getMask();

            // An empty selection leaves the mask untouched; otherwise every index not listed is
            // disabled.
            final int[] confIndizes = config.getSelectedFingerprintIndizes();
            if (confIndizes.length>0) {
                final TIntHashSet set = new TIntHashSet(confIndizes);
                for (int k=0; k < mask.numberOfFingerprints(); ++k) {
                    if (!set.contains(k)) mask.disableFingerprint(k);
                }
                reporter.report(this, "Restrict fingerprints to compute to: " + Arrays.toString(mask.usedIndizes()));
            }

            final Cache cache = Cache.readOrCreate(config, getName(), config.cache(config.modelDir()));
            // Fingerprints whose model file does not need a refresh are disabled, so only missing
            // or stale models are retrained.
            for (int f : mask.usedIndizes()) {
                if (!cache.needRefresh(config.modelFile(f))) {
                    mask.disableFingerprint(f);
                }
            }

            int[] batchNumbers = null;

            if (config.getArgs().length>0) {
                {
                    final TIntArrayList inds = new TIntArrayList();
                    for (String arg : config.getArgs()) {
                        // The "-p" value also appears among the plain arguments, so it must not be
                        // read as an index or a range.
                        if (arg.equals(ncores)) continue; // the value of "-p every/total"
                        // An argument naming an existing file is read as a cross-validation file
                        // with whitespace-separated "name batch" lines; if several files are
                        // given, the last one wins because batchNumbers is rebuilt each time.
                        if (Files.exists(Paths.get(arg))) {
                            final Path cvFile = Paths.get(arg);
                            final List<String> lines = Files.readAllLines(cvFile);
                            batchNumbers = new int[compounds.size()];
                            Arrays.fill(batchNumbers, -1);
                            final TObjectIntHashMap<String> compoundNameToIdx = new TObjectIntHashMap<>(compounds.size(), 0.8f, -1);
                            int k = 0;
                            for (Compound compound : compounds) {
                                compoundNameToIdx.put(compound.getName(), k++);
                            }
                            for (String line : lines) {
                                final String[] cols = line.split("\\s");
                                final String name = cols[0];
                                final int batch = Integer.parseInt(cols[1]);
                                batchNumbers[compoundNameToIdx.get(name)] = batch;
                            }
                            // Every compound must have a batch, since the array starts filled with
                            // -1; any gap aborts the whole run with only a warning.
                            for (int batchNumber : batchNumbers) {
                                if (batchNumber < 0) {
                                    reporter.warn(this, "the crossvalidation file doesn't contain all compounds");
                                    return;
                                }
                            }
                        } else {
                            // "3:7" or "3-7" adds 3, 4, 5, 6 and 7 (both ends inclusive);
                            // arguments starting with "-" are options and are skipped.
                            if (arg.contains(":") || arg.contains("-")) {
                                if (arg.startsWith("-")) continue;
                                final String[] parts = arg.split("(:|-)");
                                int a = Integer.parseInt(parts[0]);
                                final int b = Integer.parseInt(parts[1]);
                                for (; a <= b; ++a) inds.add(a);
                            } else {
                                inds.add(Integer.parseInt(arg));
                            }
                        }
                    }
                    // With no index arguments the mask stays as it is; otherwise only the listed
                    // indices survive.
                    if (!inds.isEmpty()) {
                        final BitSet allowed = new BitSet();
                        for (int index : inds.toArray()) allowed.set(index);
                        for (int i = 0; i < mask.numberOfFingerprints(); ++i) {
                            if (!allowed.get(i)) mask.disableFingerprint(i);
                        }
                    }
                }
            }

            if (every >= 0 && total > 0) {
                // The loop walks a copy of the used indices taken before any are disabled. The
                // k-th one is kept only when k % total == every, for example used [0,3,5,8,9] with
                // 1/2 keeps 3 and 8.
                final int[] indexes = mask.usedIndizes().clone();
                int k = 0;
                for (int i : indexes) {
                    if (k++ % total != every) mask.disableFingerprint(i);
                }
            }

            // predictors[p] below belongs to indizes[p]. The code relies on training returning
            // predictors in this order.
            final int[] indizes = mask.usedIndizes();
            for (int index : indizes) {
                System.out.println("train " + index);
            }
            // With nothing left to train the method returns before loading any fingerprints, and
            // the cache file is not rewritten.
            if (indizes.length==0) return;
            InChI[] inchis = new InChI[compounds.size()];
            for (int k=0; k < compounds.size(); ++k) {
                // mask.apply reduces each fingerprint to the enabled indices, so column k lines up
                // with indizes[k] and with predictor k in the decision-value dump.
                fingerprints[k] = mask.apply(config.getFingerprintArray(compounds.get(k)));
                inchis[k] = compounds.get(k).getInchi();
            }
            reporter.report(this, "Start training");

            Train train = new Train(inchis, fingerprints, kernel);
            // Without a cross-validation file the folds come from the configured fold count;
            // otherwise the explicit batch numbers decide them.
            if (batchNumbers==null) {
                train.sequentialCrossvalidation(config.getTrainFold());
            } else {
                train.setCrossvalidationBatches(batchNumbers);
            }
            train.setCSelections(config.getCSelection());
            Train.WeightMode sampleWeightMode = config.getSampleWeightMode();
            // Non-unit sample weighting needs a fragmentation tree for every compound; UNIT
            // weighting gets null.
            if (sampleWeightMode!= Train.WeightMode.UNIT) {
                FTree[] trees = new FTree[compounds.size()];
                for (int k=0; k < trees.length; ++k) trees[k] = config.getCompoundTree(compounds.get(k));
                train.setSampleWeightMode(config.getSampleWeightMode(), trees);
            } else {
                train.setSampleWeightMode(Train.WeightMode.UNIT,null);
            }
            if (config.useFixedCForTraining()) {
                ParameterC[] usedcs = new ParameterC[indizes.length];
                int c=0;
                for (int k : indizes) {
                    // The fixed C for each fingerprint is the first line of its cfile, kept in the
                    // same order as indizes.
                    usedcs[c++] = ParameterC.fromString(Files.readAllLines(config.cfile(k).toPath(),config.getCharset()).get(0));
                }
                reporter.report(this,"Fix parameter C");
                train.setCForFingerprints(usedcs);
            }
            final Predictor[] predictors = train.startTraining().predictors;
            for (int p = 0; p < predictors.length; p++) {
                final int f = indizes[p];
                // write model file
                try (
                        BufferedWriter bw = Files.newBufferedWriter(config.modelFile(f).toPath(), config.getCharset());
                ) {
                    predictors[p].writeModel(bw);
                }
                // A model is marked fresh only after its file is written; the cache itself is
                // saved once, after the loop.
                cache.refresh(config.modelFile(f));
            }
            cache.writeToFile(config.cache(config.modelDir()));
            // merge train statistics file
            final File trainStatistics = config.getTrainStatisticsFile();
            final double[][] matrix = new double[predictors.length][];
            for (int k=0; k < predictors.length; ++k) {
                // Each row holds tp, fp, tn and fn, and is merged into the statistics table under
                // its fingerprint index.
                matrix[k] = new double[]{predictors[k].getTp(), predictors[k].getFp(),predictors[k].getTn(), predictors[k].getFn()};
                try( BufferedWriter bw = FileUtils.getWriter(new File(config.cDir(), String.valueOf(indizes[k])+".param")); ) {
                    bw.write(predictors[k].getParameterC().toString());
                    bw.newLine();
                }
            }
            CliUtils.mergeTable(indizes,matrix,trainStatistics);
            // dump decision values to file
            if (config.hasArg("--dump-decision-values")) {
                // The dump directory is relative to the working directory; there is one CSV per
                // predictor, with rows of the true label (0 or 1), a tab, and the decision value
                // computed from that compound's kernel row.
                final File dec = new File("decisionValues");
                if (!dec.exists()) dec.mkdir();
                for (int k=0; k < predictors.length; ++k) {
                    final File decV = new File(dec, predictors[k].getRealIndex() + ".csv");
                    try (BufferedWriter bw = Files.newBufferedWriter(decV.toPath(), config.getCharset());) {
                        for (int c=0; c < compounds.size(); ++c) {
                            bw.write(String.valueOf(fingerprints[c][k] ? 1 : 0));
                            bw.write('\t');
                            bw.write(String.valueOf(predictors[k].predictValue(kernel[c])));
                            bw.newLine();
                        }
                    }
                }
            }
        } catch (IOException | JSONException e) {
             // IO and JSON failures are only printed, and the method returns normally.
             e.printStackTrace();
        }

    }


    private void parallelize(ToolSet tools, Configuration config,Reporter reporter, int ncores) {
        final File logs = new File("logs");
        logs.mkdirs();
        for (int i=0; i < ncores; ++i) {
        }
    }

    @Override
    public String getName() {
        return "train";
    }

    @Override
    public String getDescription() {
        return "train svms to predict fingerprints";
    }

}
