/*
 * Searches a chemical database with cross-validated fingerprint predictions and records the rank
 * at which each query's true structure appears. Every line of the prediction file goes into one
 * shared queue, and one worker per processor takes lines from it. Each worker rebuilds the
 * fingerprint, searches candidates with the same molecular formula, and looks for the candidate
 * whose 2D InChI key matches the query. It then widens that hit to the range of tied scores and
 * feeds the range into a shared ranking builder and a shared CSV writer. Top-1 to Top-10 summaries
 * are printed once all workers have finished.
 */
package de.cydaria.bioinf.fingerid.cli.tools;

import de.cydaria.bioinf.ChemistryBase.algorithm.Ranking;
import de.cydaria.bioinf.ChemistryBase.algorithm.Scored;
import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.fp.MaskedFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.ProbabilityFingerprint;
import de.cydaria.bioinf.chemdb.AbstractChemicalDatabase;
import de.cydaria.bioinf.chemdb.AbstractChemicalDatabaseSynchronousExecutor;
import de.cydaria.bioinf.chemdb.BioFilter;
import de.cydaria.bioinf.chemdb.ChemicalDatabase;
import de.cydaria.bioinf.chemdb.DatabaseException;
import de.cydaria.bioinf.chemdb.FingerprintCandidate;
import de.cydaria.bioinf.fingerid.Mask;
import de.cydaria.bioinf.fingerid.Prediction;
import de.cydaria.bioinf.fingerid.blast.Fingerblast;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class CrossvalSearch implements CliTool {
    @Override
    public void run(ToolSet tools, final Configuration config, final Reporter reporter) {
        // The only option read here is "--bio", which limits candidates to the ONLY_BIO filter;
        // without it the filter is ALL.
        boolean bio = false;
        for (String arg : config.getArgs()) {
            if (arg.equals("--bio")) bio=true;
        }
        // Built with 10, matching the ten Top-k lines printed after the search; workers update it
        // concurrently from their threads.
        final Ranking.Builder ranking = Ranking.build(10);
        // Try-with-resources closes the original database when the search ends or fails.
        try (ChemicalDatabase db = config.getFingerprintDb()) {
            if (bio) db.setBioFilter(BioFilter.ONLY_BIO);
            else db.setBioFilter(BioFilter.ALL);
            final int workerCount = Runtime.getRuntime().availableProcessors();
            // Half the processors, but at least one, get a database handle; for example, 8 cores
            // give 4 handles shared by 8 worker threads. Slot 0 holds db itself and every other
            // slot holds a clone.
            AbstractChemicalDatabase[] databases = new AbstractChemicalDatabase[Math.max(1, workerCount/2)];
            databases[0] = db;
            for (int i=1; i < databases.length; ++i) databases[i]=db.clone();
            final AbstractChemicalDatabaseSynchronousExecutor dbExecutor = new AbstractChemicalDatabaseSynchronousExecutor(databases);
            Prediction prediction = null;
            try {
            // "--bare" builds the prediction through TestF instead of loading it from the fingerid
            // file. The variable is declared outside this try so the finally block can shut it
            // down when it was created.
            prediction = config.hasArg("--bare") ? TestF.buildPrediction(config) : Prediction.loadFromFile(config.fingeridFile());
            final Fingerblast fpblast = new Fingerblast(config.getScoringMethod(prediction), dbExecutor);
            final MaskedFingerprintVersion fpversion = prediction.getFingerid().getMaskedFingerprintVersion();
            final Mask origMask = config.getMask();
            // The output file name is relative, so the file is written into the working directory
            // and replaces any earlier run's file.
            try (BufferedWriter bw = Files.newBufferedWriter(new File("crossvalidation_ranking.csv").toPath(), config.getCharset())) {
                bw.write("name\tinchikey\tscore\tminrank\tmaxrank\tncandidates\n");
                final CliTool thisTool = this;
                // The whole prediction file is read into memory up front. Because the queue is
                // concurrent, each line is polled by exactly one worker.
                final ConcurrentLinkedQueue<String> lineQueue = new ConcurrentLinkedQueue<>(Files.readAllLines(config.getCrossvalidationPredictionFile().toPath(), config.getCharset()));
                ExecutorService executorService = Executors.newFixedThreadPool(workerCount);
                List<Future> futureList = new ArrayList<>();
                // A one-element array lets the anonymous workers set this flag, which a plain
                // local variable used inside them could not allow. Once it is set, every worker
                // stops before taking its next line.
                final boolean[] stopAllThis = new boolean[]{false};
                for (int i=0; i < workerCount; ++i) {
                    futureList.add(executorService.submit(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                while (!lineQueue.isEmpty() && !stopAllThis[0]) {
                                    String line = lineQueue.poll();
                                    // Another worker can take the last line between isEmpty and
                                    // poll, so a null result is skipped.
                                    if (line==null) continue;
                                    String[] cols = line.split("\t");
                                    System.out.print(cols[0] + " \t");

                                    // Columns 0 to 3 hold the name, the two InChI parts and a
                                    // column this tool skips; the probabilities start at column 4,
                                    // so a line of 10 columns yields 6 values.
                                    final double[] fp = new double[cols.length-4];
                                    for (int k=4; k < cols.length; ++k) {
                                        fp[k-4] = Double.parseDouble(cols[k]);
                                    }
                                    // The raw values go first through the configured mask's
                                    // unapply and then through the prediction's masked fingerprint
                                    // version before they are scored.
                                    final ProbabilityFingerprint fingerprint = fpversion.mask(origMask.unapply(fp));
                                    InChI inchi = new InChI(cols[1], cols[2]);
                                    final String key2D = inchi.key2D();
                                    final MolecularFormula formula = inchi.extractFormula();
                                    List<Scored<FingerprintCandidate>> candidates = fpblast.search(formula, fingerprint);
                                    // If no candidate matches the key, nothing is written and the
                                    // ranking is not updated for this query.
                                    for (int k=0; k < candidates.size(); ++k) {
                                        if (candidates.get(k).getCandidate().getInchi().key2D().equals(key2D)) {
                                            // widen the rank to all candidates sharing the same score
                                            int minRank = k, maxRank = k;
                                            final double score = candidates.get(k).getScore();
                                            // Ties are taken as scores within 1e-12. For scores
                                            // [5, 3, 3, 3, 1] with the hit at k=2, minRank stops
                                            // at 0 and becomes 1, and maxRank stops at 4 and
                                            // becomes 3, so the output reads "rank 2 - 4 of 5".
                                            for (; minRank >= 0 && Math.abs(candidates.get(minRank).getScore()-score) < 1e-12; --minRank) ;
                                            ++minRank;
                                            for (; maxRank < candidates.size() && Math.abs(candidates.get(maxRank).getScore()-score) < 1e-12; ++maxRank) ;
                                            --maxRank;
                                            ranking.update(minRank, maxRank, candidates.size());
                                            System.out.println("found at rank " + (minRank + 1) + (maxRank > minRank ? (" - " + (maxRank + 1)) : "") + " of " + candidates.size() + " candidates");
                                            // All workers share one writer, so a whole row is
                                            // written under its lock, then flushed so that
                                            // finished rows reach the file.
                                            synchronized (bw) {
                                                bw.write(cols[0]);
                                                bw.write('\t');
                                                bw.write(inchi.key2D());
                                                bw.write('\t');
                                                bw.write(String.valueOf(score));
                                                bw.write('\t');
                                                bw.write(String.valueOf(minRank + 1));
                                                bw.write('\t');
                                                bw.write(String.valueOf(maxRank + 1));
                                                bw.write('\t');
                                                bw.write(String.valueOf(candidates.size()));
                                                bw.newLine();
                                                bw.flush();
                                            }
                                            // Only the first candidate with a matching key is
                                            // counted.
                                            break;
                                        }
                                    }
                                }
                            } catch (IOException e) {
                                // A read or write failure is reported, and the flag then halts all
                                // workers.
                                reporter.error(thisTool,e);
                                reporter.report(thisTool,"Please try again");
                                stopAllThis[0]=true;
                            }
                        }
                    }));

                }
                // Waits for every worker before the executor is closed and the summary printed;
                // failures are only printed.
                for (Future future : futureList) {
                    try {
                        future.get();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (ExecutionException e) {
                        e.printStackTrace();
                    }
                }
                executorService.shutdown();
            }

            } finally {
                // Runs even if the search throws, releasing the database executor and the
                // prediction when it was created.
                dbExecutor.close();
                if (prediction != null) prediction.shutdown();
            }
            final Ranking r = ranking.done();
            // Index k is reported as "Top k+1", next to the share expected by random choice.
            for (int k=0; k < 10; ++k) {
                System.out.println("Top " + (k+1) + ": " + r.withinTop(k) + " (" + r.withinTopByRandom(k) + " % random)");
            }
        } catch (DatabaseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getName() {
        return "crossval-search";
    }

    @Override
    public String getDescription() {
        return "search crossvalidated fingerprints in database";
    }
}
