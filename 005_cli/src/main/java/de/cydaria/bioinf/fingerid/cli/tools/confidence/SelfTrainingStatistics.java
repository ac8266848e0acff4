/*
 * Reads a list of property indices, loads a trained fingerprint predictor and writes one header
 * line and one data row of tab-separated statistics. The row begins with the kernel weights, their
 * variance, the training size, the fingerprint count and F-score summaries from the predictor's
 * own stored performances. If the cross-validation file has one line per compound, three more
 * blocks follow: one for the cross-validation predictions and one for each of two subsets of an
 * independent results file. For each block, worker threads search candidates for every line and
 * fill a shared ranking builder and shared per-property counters, and then the block's top-k hit
 * rates and F-score summaries are appended.
 */
package de.cydaria.bioinf.fingerid.cli.tools.confidence;

import de.cydaria.bioinf.ChemistryBase.algorithm.Ranking;
import de.cydaria.bioinf.ChemistryBase.algorithm.Scored;
import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.fp.MaskedFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.PredictionPerformance;
import de.cydaria.bioinf.ChemistryBase.fp.ProbabilityFingerprint;
import de.cydaria.bioinf.ChemistryBase.math.Statistics;
import de.cydaria.bioinf.chemdb.BioFilter;
import de.cydaria.bioinf.chemdb.ChemicalDatabase;
import de.cydaria.bioinf.chemdb.CompoundCandidate;
import de.cydaria.bioinf.chemdb.DatabaseException;
import de.cydaria.bioinf.chemdb.FingerprintCandidate;
import de.cydaria.bioinf.fingerid.Mask;
import de.cydaria.bioinf.fingerid.Prediction;
import de.cydaria.bioinf.fingerid.blast.Fingerblast;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;

import gnu.trove.set.hash.TIntHashSet;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Command-line tool whose run call fills the fields below once, and the private helpers then read
 * them from worker threads.
 */
public class SelfTrainingStatistics implements CliTool {

    private static final String SEP = "\t";

    private Configuration config;
    private Reporter reporter;
    private Prediction prediction;
    /**
     * Set only by the argument "--bio", and it makes every worker's database use the ONLY_BIO
     * filter instead of ALL.
     */
    private boolean bio;
    /**
     * Used both as the thread pool size and as the number of tasks submitted, each of which drains
     * the same shared queue.
     */
    private int workerCount;
    private MaskedFingerprintVersion fpversion;
    /**
     * Absolute fingerprint indices, one per line of the given file, used only for the "common"
     * F-score average.
     */
    private TIntHashSet commonProperties;

    @Override
    public void run(ToolSet tools, Configuration config, Reporter reporter) {
        Path commonPropertiesFile = null;
        bio = false;
        // Any argument other than "--bio" that names an existing path is taken as the properties
        // file, so if several do, the last one wins.
        for (String arg : config.getArgs()) {
            if (arg.equals("--bio")) {
                bio = true;
            } else if (Files.exists(Paths.get(arg))) {
                commonPropertiesFile = Paths.get(arg);
            }
        }
        if (commonPropertiesFile==null) {
            reporter.report(this, "no file of common properties given");
            return;
        }
        try {
            // Each line must parse as a single integer, or parseInt throws and the tool stops.
            commonProperties = new TIntHashSet(Files.readAllLines(commonPropertiesFile).stream()
                    .mapToInt(propNum->Integer.parseInt(propNum)).toArray());
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        this.config = config;
        this.reporter = reporter;
        BufferedWriter bw = null;
        try {
            // Half the available processors, but never below one, so a single-core machine still
            // gets one worker.
            workerCount = Math.max(1, Runtime.getRuntime().availableProcessors()/2);
            prediction = Prediction.loadFromFile(config.fingeridFile());
            fpversion = prediction.getFingerid().getMaskedFingerprintVersion();
            // Always written to this fixed name in the working directory.
            bw = Files.newBufferedWriter(Paths.get("self-training-statistics.csv"), config.getCharset());
            bw.write(Arrays.stream(prediction.getKernelMethods()).map(k->k.getName()).collect(Collectors.joining("\t")));
            bw.write("\talignF_variance\ttraining_data\tused_properties\ttrain_Fscore_mean_top100\ttrain_Fscore_mean_top1000\ttrain_Fscore_mean_all\ttrain_Fscore_mean_common");
            // One-based ranks for the hit-rate columns, and computeAndWrite converts each one to a
            // zero-based index.
            int[] hitpos = new int[]{1, 2, 5, 10};
            // For each source, four top-k columns and then four F-score columns, in the same order
            // that computeAndWrite and writeFscoreStats emit values.
            for (String s : new String[]{"cv", "agilent", "metlin"}) {
                for (int pos : hitpos) {
                    bw.write("\t" + s + "_top" + String.valueOf(pos));
                }
                bw.write("\t"+s + "_Fscore_mean_top100\t"+s + "_Fscore_mean_top1000\t"+s + "_Fscore_mean_all\t"+s + "_Fscore_mean_common");
            }
            bw.newLine();
            double[] kernelWeights = Arrays.stream(prediction.getFingerid().getKernels()).mapToDouble(k->k.getWeight()).toArray();
            bw.write(Arrays.stream(kernelWeights).mapToObj(w->String.valueOf(w)).collect(Collectors.joining("\t")));
            writeDoubles(bw, Statistics.variance(kernelWeights));
            bw.write("\t"+prediction.getFingerid().numberOfTrainingData());
            bw.write("\t"+prediction.getFingerid().numberOfFingerprints());
            writeFscoreStats(bw, commonProperties, fpversion, prediction.getFingerid().getPredictionPerformances());
            int numberOfLines;
            // Counts the lines in a stream closed by try-with-resources, so the size check happens
            // before any search runs.
            try (Stream<String> lineStream = Files.lines(config.getCrossvalidationPredictionFile().toPath(), config.getCharset())) {
                numberOfLines = (int) lineStream.count();
            }
            int numberOfCompounds = config.getCompounds().size();
            // On a mismatch the tool stops, and the finally block still closes the writer, leaving
            // the header and the partial first row in the file.
            if (numberOfCompounds!=numberOfLines) {
                reporter.report(this, "lines in crossvalidation file ("+numberOfLines+") differs from number of compounds ("+numberOfCompounds+"). exit.");
                prediction.shutdown();
                return;
            }
            List<String> lines = Files.readAllLines(config.getCrossvalidationPredictionFile().toPath(), config.getCharset());
            // Only cross-validation lines are filtered by name and unmasked with the configured
            // mask, because their stored values need re-masking to fpversion.
            computeAndWrite(lines, hitpos, bw, true, config.getMask());
            lines = Files.readAllLines(Paths.get("independent_search_results.csv"), config.getCharset());
            // Lines starting with "apos" form the agilent block and lines starting with "mpos" the
            // metlin block, matching the header order, and all other lines are ignored.
            List<String> agiLines = lines.parallelStream().filter(l -> l.startsWith("apos")).collect(Collectors.toList());
            List<String> metLines = lines.parallelStream().filter(l -> l.startsWith("mpos")).collect(Collectors.toList());
            computeAndWrite(agiLines, hitpos, bw, false, null);
            computeAndWrite(metLines, hitpos, bw, false, null);
            bw.flush();
            // The finally block closes the writer again, and closing a BufferedWriter that is
            // already closed has no effect.
            bw.close();
            prediction.shutdown();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bw != null) {
                try {
                    bw.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Each call gets a fresh ranking and fresh counters, so the three blocks never mix their
     * results.
     */
    private void computeAndWrite(List<String> lines, int[] hitpos, BufferedWriter bw, boolean skip, Mask crossvalMask) throws IOException {
        Ranking.Builder ranking = Ranking.build(10);
        PredictionPerformance.Modify[] performances = new PredictionPerformance.Modify[prediction.getFingerid().numberOfFingerprints()];
        // One zeroed confusion counter per fingerprint property, indexed by relative position in
        // the masked version.
        for (int k=0; k < performances.length; ++k) performances[k] = (new PredictionPerformance(0d,0d,0d,0d).modify());
        computeRankings(lines, ranking, performances, skip, crossvalMask);
        Ranking r = ranking.done();
        for (int pos : hitpos) {
            // withinTop takes a zero-based rank, so pos 1 asks for index 0 (first place).
            bw.write("\t" + String.valueOf(r.withinTop(pos - 1)));
        }
        writeFscoreStats(bw, commonProperties, fpversion, Arrays.stream(performances).map(m->m.done()).toArray(s->new PredictionPerformance[s]));
    }

    /**
     * Fills the given ranking and performances in place from all lines and returns only after
     * every worker has finished.
     */
    private void computeRankings(List<String> lines, Ranking.Builder ranking, PredictionPerformance.Modify[] performances, boolean skip, Mask crossvalMask) throws IOException {
        MaskedFingerprintVersion fpversion = prediction.getFingerid().getMaskedFingerprintVersion();
        // The queue is shared by all workers, and each one keeps polling until it is empty.
        ConcurrentLinkedQueue<String> queue = new ConcurrentLinkedQueue<>(lines);
        ExecutorService executorService = Executors.newFixedThreadPool(workerCount);
        List<Future> futures = new ArrayList<>();
        SelfTrainingStatistics thisTool = this;
        for (int i=0; i < workerCount; ++i) {
            futures.add(executorService.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Each worker opens its own database and Fingerblast and closes the
                        // database when it is done, so no connection is shared between threads.
                        ChemicalDatabase db = config.getFingerprintDb();
                        if (bio) db.setBioFilter(BioFilter.ONLY_BIO);
                        else db.setBioFilter(BioFilter.ALL);
                        Fingerblast fpblast = new Fingerblast(config.getScoringMethod(prediction), db);
                        try {
                            while (!queue.isEmpty()) {
                                String line = queue.poll();
                                // Between isEmpty and poll another worker may take the last line,
                                // so a null result is skipped.
                                if (line==null) continue;
                                // Column 0 is the instance name, columns 1 and 2 build the InChI,
                                // column 3 isn't read, and columns from index 4 on are the
                                // predicted fingerprint values.
                                String[] cols = line.split("\t");
                                // Cross-validation lines whose name starts with "scannumber" (in
                                // any case) are left out entirely.
                                if (skip && skipInstance(cols[0])) continue;
                                double[] fp = new double[cols.length - 4];
                                for (int k = 4; k < cols.length; ++k) {
                                    fp[k - 4] = Double.parseDouble(cols[k]);
                                }
                                ProbabilityFingerprint fingerprint;
                                if (crossvalMask!=null) {
                                    fingerprint = fpversion.mask(crossvalMask.unapply(fp));
                                } else fingerprint = new ProbabilityFingerprint(fpversion, fp);
                                InChI inchi = new InChI(cols[1], cols[2]);
                                String in2D = inchi.key2D();
                                MolecularFormula formula = inchi.extractFormula();
                                List<Scored<FingerprintCandidate>> candidates = fpblast.search(formula, fingerprint);
                                for (int k=0; k < candidates.size(); ++k) {
                                    // The correct candidate is matched by its 2D InChI key, so
                                    // candidates that differ only in stereochemistry count as the
                                    // same hit.
                                    if (candidates.get(k).getCandidate().getInchi().key2D().equals(in2D)) {
                                        // widen the rank to all candidates sharing the same score
                                        int minRank=k;
                                        int maxRank=k;
                                        double score = candidates.get(k).getScore();
                                        // The tie walk assumes equal scores sit next to each
                                        // other: for scores [5,4,4,4,3] with the hit at k=2,
                                        // minRank stops at 0 and becomes 1, maxRank stops at 4 and
                                        // becomes 3, and the printed rank is "2 - 4 of 5".
                                        for (;minRank >= 0 && Math.abs(candidates.get(minRank).getScore() - score) < 1e-12; --minRank);

                                        ++minRank;
                                        for (;maxRank < candidates.size() && Math.abs(candidates.get(maxRank).getScore() - score) < 1e-12; ++maxRank);
                                        --maxRank;
                                        // The builder is shared by all workers, and holding the
                                        // lock also keeps each printed line together with its
                                        // update.
                                        synchronized (ranking) {
                                            ranking.update(minRank, maxRank, candidates.size());
                                            System.out.println(cols[0] + "\tfound at rank "+(minRank+1)+(maxRank>minRank ? (" - "+(maxRank+1)) : "")+" of " + candidates.size()+" candidates");
                                        }
                                        // load true fingerprint
                                        List<FingerprintCandidate> fpsc = db.lookupFingerprintsByInchi(Arrays.asList(new CompoundCandidate(inchi)));
                                        // If the true fingerprint is missing, the compound still
                                        // counts in the ranking but adds nothing to the
                                        // performances.
                                        if (fpsc.size() == 0) break;
                                        // The true fingerprint is masked to the same version, so
                                        // its indices line up with the predicted probabilities.
                                        boolean[] real = fpversion.mask(fpsc.get(0).getFingerprint()).asBooleans().toBooleanArray();
                                        double[] platt = fingerprint.toProbabilityArray();
                                        synchronized (performances) {
                                            for (int i=0; i < platt.length; ++i) {
                                                // A probability of at least 0.5 counts as a positive
                                                // prediction, and each property's counter is updated
                                                // with the true and predicted bit.
                                                performances[i].update(real[i], platt[i]>=0.5);
                                            }
                                        }
                                        // Only the first matching candidate counts, and a compound
                                        // with no matching candidate adds nothing to either
                                        // result.
                                        break;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // The database is closed before the rethrow, so a failing worker
                            // doesn't leave its connection open, and the lines it hasn't taken
                            // remain for the other workers.
                            try {
                                db.close();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                            throw e;
                        }
                        try {
                            db.close();
                        } catch (IOException e) {e.printStackTrace();}
                    } catch (DatabaseException e) {
                        e.printStackTrace();
                    }
                }
            }));
        }
        // Waits for all workers, and a failed one is reported but doesn't stop the rest, so the
        // results then cover only the lines that were processed.
        for (Future future : futures) {
            try {
                future.get();
            } catch (InterruptedException e) {
                e.printStackTrace();
                reporter.error(thisTool, e);
            } catch (ExecutionException e) {
                e.printStackTrace();
                reporter.error(thisTool, e);
            }
        }
        executorService.shutdown();
    }

    private boolean skipInstance(String name) {
        return name.toLowerCase().startsWith("scannumber");
    }

    /**
     * Returns the means of the 100 and 1000 highest values and of all values: with 1500 scores,
     * stats[0] sums indices 1499 down to 1400. With fewer than 100 values stats[0] stays 0, and an
     * empty array gives NaN for the mean of all values.
     */
    private double[] getFScoreStats(double[] fscores) {
        double[] stats = new double[3];
        // Sorting ascending and then reading from the end visits the values from highest to
        // lowest, and it sorts the caller's array in place.
        Arrays.sort(fscores);
        double sum=0.0;
        int length=fscores.length;
        for (int i=0; i < fscores.length; ++i) {
            double fscore = fscores[length-i-1];
            sum += fscore;
            if (i==99) {
                stats[0] = sum/100;
            } else if (i==999) {
                stats[1] = sum/1000;
            }
        }
        stats[2] = sum/length;
        return stats;
    }

    private void writeFscoreStats(BufferedWriter bw, TIntHashSet commonProperties, MaskedFingerprintVersion fpversion, PredictionPerformance... predictionPerformances) throws IOException {
        double[] fscores = Arrays.stream(predictionPerformances).mapToDouble(p->p.getF()).toArray();
        double[] stats = getFScoreStats(fscores);
        writeDoubles(bw, stats);
        // allowedIndizes gives absolute indices and getRelativeIndexOf maps them into the
        // performance array, and with no common properties the mean falls back to 0.0.
        double meanF_commonProps = Arrays.stream(fpversion.allowedIndizes()).filter(idx->commonProperties.contains(idx))
                .map(idx->fpversion.getRelativeIndexOf(idx)).mapToDouble(idx->predictionPerformances[idx].getF())
                .average().orElseGet(()->0.0);
        writeDoubles(bw, meanF_commonProps);
    }

    private void writeDoubles(BufferedWriter bw, double... doubles) throws IOException {
        // A tab before each value continues the current row, since each row's first value is
        // written without one.
        for (double d : doubles) bw.write("\t"+String.valueOf(d));
    }

    @Override
    public String getName() {
        return "self-statistics";
    }

    @Override
    public String getDescription() {
        return "create some statistics for the computed data";
    }
}
