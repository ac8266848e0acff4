/*
 * Runs cross-validated training of one model per fingerprint position and writes every
 * per-fingerprint and per-compound result file. `run` gathers the compounds, their masked
 * fingerprints and the precomputed kernel matrix, and assigns folds from a user file, a seeded
 * random split or a sequential split. It then hands everything to `Train` and writes per-fold
 * models through a callback. Fingerprints whose Platt file the cache marks as current are left out
 * of training. `extendFingerprints` and `getPlattFromFile` later reload those values from disk, so
 * the final prediction table still covers every position of the full mask.
 */
package de.cydaria.bioinf.fingerid.cli.tools;

import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.fp.MaskedFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.PredictionPerformance;
import de.cydaria.bioinf.ChemistryBase.utils.FileUtils;
import de.cydaria.bioinf.fingerid.CrossvalidationResult;
import de.cydaria.bioinf.fingerid.KernelToNumpyConverter;
import de.cydaria.bioinf.fingerid.Mask;
import de.cydaria.bioinf.fingerid.ParameterC;
import de.cydaria.bioinf.fingerid.Predictor;
import de.cydaria.bioinf.fingerid.Train;
import de.cydaria.bioinf.fingerid.cli.Cache;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.Compound;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;

import gnu.trove.map.hash.TObjectIntHashMap;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;

public class Crossvalidation implements CliTool {


    /**
     * Both dependency steps must run before the kernel and C files are read further down: the
     * kernel file is built if absent, and C values are learned when fixed C is configured.
     */
    @Override
    public void run(ToolSet tools, Configuration config, Reporter reporter) {
        if (!config.getMKL().exists()) tools.getAlignf().require(tools, config, reporter.getDependencyReporter());
        if (config.useFixedCForCrossvalidation()) tools.getLearnC().run(tools, config, reporter.getDependencyReporter());

        try {
            final List<Compound> compounds = config.getCompounds();
            final boolean[][] fingerprints = new boolean[compounds.size()][];
            final double[][] kernel = new KernelToNumpyConverter().readFromFile(config.getMKL());
            final Mask mask = config.getMask();


            // The cache is tied to this tool's name and the prediction directory, and decides per
            // fingerprint whether its Platt file is stale.
            final Cache cache = Cache.readOrCreate(config, getName(), config.cache(config.predictionDir()));
            // Disabling up-to-date fingerprints narrows the mask, so only stale positions are
            // retrained; the narrowed index list becomes `indizes`, and every per-fingerprint
            // result array below is aligned with it.
            for (int f : mask.usedIndizes()) {
                if (!cache.needRefresh(config.plattPredictionFile(f))) {
                    mask.disableFingerprint(f);
                }
            }
            final int[] indizes = mask.usedIndizes();

            // Row k of `fingerprints` and `inchis` belongs to compound k, which is the same order
            // used for the kernel rows and every output file.
            final InChI[] inchis = new InChI[compounds.size()];
            for (int k = 0; k < compounds.size(); ++k) {
                fingerprints[k] = mask.apply(config.getFingerprintArray(compounds.get(k)));
                inchis[k] = compounds.get(k).getInchi();
            }

            reporter.report(this, "Start crossvalidation computation");
            final Train train = new Train(inchis, fingerprints, kernel);
            // A first argument names a fold file; otherwise folds are random or sequential,
            // depending on the configuration.
            if (config.getArgs().length > 0) {
                final Path cvFile = Paths.get(config.getArgs()[0]);
                final List<String> lines = Files.readAllLines(cvFile);
                final int[] batchNumbers = new int[compounds.size()];
                Arrays.fill(batchNumbers, -1);
                // The map's no-entry value is -1, so a name that is not among the compounds yields
                // -1 and the line is ignored.
                final TObjectIntHashMap<String> compoundNameToIdx = new TObjectIntHashMap<String>(compounds.size(), 0.8f, -1);
                int k = 0;
                for (Compound c : compounds) compoundNameToIdx.put(c.getName(), (k++));
                for (String line : lines) {
                    // Each line is split on single whitespace characters; column 0 is the compound
                    // name and column 1 the integer batch. A line with fewer than two columns
                    // makes the index or parse step throw.
                    final String[] cols = line.split("\\s");
                    final String name = cols[0];
                    final int batch = Integer.parseInt(cols[1]);
                    final int idx = compoundNameToIdx.get(name);
                    if (idx >= 0) batchNumbers[idx] = batch;
                }
                // All compounds need a batch: one left at -1 aborts the whole run after a warning,
                // before any training.
                for (int batchNumber : batchNumbers) {
                    if (batchNumber < 0) {
                        reporter.warn(this, "the crossvalidation file doesn't contain all compounds");
                        return;
                    }
                }
                train.setCrossvalidationBatches(batchNumbers);
            } else if (config.isRandomizedCrossvalidation()) {
                // The fixed seed makes the random fold assignment repeat identically across runs.
                train.randomizedCrossValidation(12719812l, config.getCrossvalidationFold());
            } else {
                reporter.report(this, "Use sequential crossvalidation!");
                train.sequentialCrossvalidation(config.getCrossvalidationFold());
            }

            train.setCSelections(config.getCSelection());

            // `usedcs[c]` is read from the first line of the C file for `indizes[c]`, so it lines
            // up with training column c.
            if (config.useFixedCForCrossvalidation()) {
                final ParameterC[] usedcs = new ParameterC[indizes.length];
                int c = 0;
                for (int k : indizes) {
                    usedcs[c++] = ParameterC.fromString(Files.readAllLines(config.cfile(k).toPath(), config.getCharset()).get(0));
                }
                reporter.report(this, "Fix parameter C");
                train.setCForFingerprints(usedcs);
            }
            // Models go below the root directory. The fold table at the next step is written
            // relative to the working directory instead.
            final File cvModels = new File(config.getRootDirectory(), "crossvalidation_models");
            cvModels.mkdirs();
            final MaskedFingerprintVersion version = config.getMaskedFingerprintVersion();
            // Writes one line per compound: name, 2D key and the fold tag that `Train` assigned.
            try (final BufferedWriter bw = FileUtils.getWriter(new File("crossvalidation_folds.txt"))) {
                final int[] tags = train.getCrossvalidationFolds();
                for (int i = 0; i < compounds.size(); ++i) {
                    bw.write(compounds.get(i).getName());
                    bw.write('\t');
                    bw.write(compounds.get(i).getInchi().key2D());
                    bw.write('\t');
                    bw.write(String.valueOf(tags[i]));
                    bw.newLine();
                }
            }
            // The callback runs once per fold and stores that fold's training InChIs and its
            // models.
            final CrossvalidationResult results = train.startCrossvalidation(new CrossvalidationResult.IntermediateResult() {
                // Counts finished folds. The numbers follow the order in which calls arrive.
                protected int fold = 0;

                @Override
                public void run(final InChI[] inchisForTrain, Predictor[] models, PredictionPerformance[] performanceOnFold, InChI[] inchisForTest, boolean[][] realFingerprints, double[][] predictedFingerprints) {
                    final int currentFold;
                    // The synchronized read-and-increment gives each call its own fold number even
                    // if calls overlap on several threads.
                    synchronized (this) {
                        currentFold = this.fold;
                        ++this.fold;
                    }
                    // IO errors here are printed and swallowed, so the model files are still
                    // attempted.
                    try (final BufferedWriter bw = FileUtils.getWriter(new File(cvModels, currentFold + ".csv"))) {
                        for (final InChI inchi : inchisForTrain) {
                            bw.write(inchi.key2D());
                            bw.write('\t');
                            bw.write(inchi.in3D);
                            bw.newLine();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    final File foldDir = new File(cvModels, String.valueOf(currentFold));
                    foldDir.mkdirs();
                    // Each model file is named by the absolute fingerprint index, which is mapped
                    // from the model's masked index through the masked fingerprint version.
                    for (int k = 0; k < models.length; ++k) {
                        try (final BufferedWriter bw = FileUtils.getWriter(new File(foldDir,
                                String.valueOf(version.getAbsoluteIndexOf(models[k].getRealIndex())) + ".model"))) {

                            models[k].writeModel(bw);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            // `f` indexes the result arrays, whose order matches `indizes`. For example, with
            // indizes {4, 17}, row 1 is written to the files of fingerprint 17.
            for (int f = 0; f < results.fingerprintPerformances.length; ++f) {
                final int findex = indizes[f];
                final PredictionPerformance r = results.fingerprintPerformances[f];
                // Only fingerprints with a positive F score are logged, but files are written for
                // every one.
                if (r.getF() > 0) {
                    reporter.report(this, findex + ": f=" + r.getF() + " accuracy=" + r.getAccuracy() + " TP=" + r.getTp() + " of " + (r.getTp() + r.getFn()));
                }
                // The '#' header line holds the performance summary. `getPlattFromFile` skips it
                // when reloading, followed by one Platt value per compound.
                try (final BufferedWriter bw = Files.newBufferedWriter(config.plattPredictionFile(findex).toPath(), config.getCharset())) {
                    final double[] platt = results.plattPredictions[f];
                    bw.write('#');
                    bw.write(r.toString());
                    bw.newLine();
                    for (double p : platt) {
                        bw.write(String.valueOf(p));
                        bw.newLine();
                    }
                }
                // Has the same layout as the Platt file, with predictions written as '1' or '0'.
                try (final BufferedWriter bw = Files.newBufferedWriter(config.binaryPredictionFile(findex).toPath(), config.getCharset())) {
                    final boolean[] binary = results.predictions[f];
                    bw.write('#');
                    bw.write(r.toString());
                    bw.newLine();
                    for (boolean p : binary) {
                        bw.write(p ? '1' : '0');
                        bw.newLine();
                    }
                }
                // Index 0 only locates the decision-value directory, so this assumes all these
                // files share one parent. `mkdir` creates just that last directory level.
                if (!config.decisionValuePredictionFile(0).getParentFile().exists())
                    config.decisionValuePredictionFile(0).getParentFile().mkdir();
                try (final BufferedWriter bw = Files.newBufferedWriter(config.decisionValuePredictionFile(findex).toPath(), config.getCharset())) {
                    final double[] decisionValues = results.decisionValues[f];
                    for (double p : decisionValues) {
                        bw.write(String.valueOf(p));
                        bw.newLine();
                    }
                }
            }
            // Rows are fingerprints and columns are compounds, covering every position of the full
            // mask.
            final double[][] plattsTransposed = extendFingerprints(config, results.plattPredictions, indizes, compounds);
            final BufferedWriter w = Files.newBufferedWriter(config.getCrossvalidationPredictionFile().toPath(), config.getCharset());
            // write:
            final Mask origMask = config.getMask();
            // A fresh mask from the configuration restores the positions that were disabled for
            // caching above.
            final int[] totalIndizes = origMask.usedIndizes();
            for (int i = 0; i < compounds.size(); ++i) {
                final Compound c = compounds.get(i);
                w.write(c.getName());
                w.write('\t');
                w.write(c.getInchi().key);
                w.write('\t');
                w.write(c.getInchi().in2D);
                w.write('\t');
                // Each row holds name, full InChI key, 2D InChI, the true fingerprint as a 0/1
                // string, then one tab-separated Platt value per used fingerprint.
                final boolean[] truefp = origMask.apply(config.getFingerprintArray(c));
                for (boolean f : truefp)
                    w.write(f ? '1' : '0');

                for (int k = 0; k < totalIndizes.length; ++k) {
                    w.write('\t');
                    w.write(String.valueOf(plattsTransposed[k][i]));
                }
                w.newLine();
            }
            w.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the retrained rows unchanged when nothing was skipped. Otherwise it builds one row
     * per used position of the full mask.
     */
    private double[][] extendFingerprints(Configuration c, double[][] platts, int[] indizes, List<Compound> compounds) throws IOException {
        final Mask mask = c.getMask();
        final int[] totalIndizes = mask.usedIndizes();
        // Arrays.equals alone would already decide this; the length check only short-circuits.
        if (indizes.length == totalIndizes.length && Arrays.equals(indizes, totalIndizes)) return platts;
        else {
            final double[][] matrix = new double[totalIndizes.length][compounds.size()];
            for (int f = 0; f < totalIndizes.length; ++f) {
                int oi;
                // The binary search requires `indizes` to be in ascending order. Example: with
                // full indices {3, 5, 9} and indizes {5}, row 1 is `platts[0]`, and rows 0 and 2
                // are read from the files for 3 and 9.
                if ((oi = Arrays.binarySearch(indizes, totalIndizes[f])) >= 0) {
                    matrix[f] = platts[oi];
                } else {
                    matrix[f] = getPlattFromFile(c, totalIndizes[f], compounds);
                }
            }
            return matrix;
        }
    }

    /**
     * Reads the Platt file written by an earlier run, ignoring empty lines and the '#' header, and
     * keeps values in file order as compound order.
     */
    private double[] getPlattFromFile(Configuration c, int k, List<Compound> compounds) throws IOException {
        final double[] predictions = new double[compounds.size()];
        int i = 0;
        try (final BufferedReader br = Files.newBufferedReader(c.plattPredictionFile(k).toPath(), c.getCharset())) {
            String line;
            while ((line = br.readLine()) != null) {
                if (line.isEmpty() || line.charAt(0) == '#') continue;
                predictions[i++] = Double.parseDouble(line);
            }
        }
        // Fewer values than compounds is rejected. More values than compounds fail earlier, at the
        // array store.
        if (i < compounds.size()) throw new RuntimeException("compound size differs");
        return predictions;
    }

    public Mask simpleMask(Mask mask) {
        final String inuse = "x";
        final String nouse = "f";
        final String[] entries = mask.toString().split("\t");
        for (int k = 0; k < entries.length; ++k) entries[k] = nouse;
        entries[2] = inuse;
        return Mask.fromString(entries);
    }

    @Override
    public String getName() {
        return "crossvalidation";
    }

    @Override
    public String getDescription() {
        return "start crossvalidation";
    }

}
