/*
 * Builds per-position confusion counts from cross-validation files and writes them to the
 * statistics directory. Input comes from the files named as arguments or, with none given, from
 * every file in the prediction directory, and only names ending in "crossvalidation.csv" are used.
 * Each line's column 3 is a string of '0'/'1' true bits, and the columns from 4 onward hold
 * probabilities. Each position's counts are written on one line, tab-separated, after the mask's
 * used index for that position.
 */
package de.cydaria.bioinf.fingerid.cli.tools;

import de.cydaria.bioinf.ChemistryBase.fp.PredictionPerformance;
import de.cydaria.bioinf.fingerid.Mask;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;

public class CrossvalStatistics implements CliTool {
    @Override
    public void run(ToolSet tools, Configuration config, Reporter reporter) {
        try {
            final File[] files;
            if (config.getArgs().length > 0) {
                files = new File[config.getArgs().length];
                for (int k=0; k < config.getArgs().length; ++k) {
                    files[k] = new File(config.getArgs()[k]);
                }
            } else files = config.predictionDir().listFiles();
            for (File f : files) {
                Mask mask = config.getMask();
                if (f.getName().endsWith("crossvalidation.csv")) {
                    File stats = new File(config.getStatisticsDir(), f.getName());
                    // Files that already have a statistics file are skipped, so a rerun only fills
                    // the missing ones.
                    if (stats.exists()) continue;
                    PredictionPerformance.Modify[] performances = null;
                    try (BufferedReader br = Files.newBufferedReader(f.toPath(), Charset.forName("UTF-8"))) {
                        String line;
                        while((line=br.readLine()) != null) {
                            final String[] parts = line.split("\t");
                            // The number of positions is the length of column 3 in the first line;
                            // the counters are created once, sized to that length.
                            final int length = parts[3].length();
                            if (performances==null) {
                                performances = new PredictionPerformance.Modify[length];
                                for (int k=0; k < performances.length; ++k) {
                                    performances[k] = new PredictionPerformance(0d,0d,0d,0d).modify();
                                }
                            }
                            for (int i=0; i < length; ++i) {
                                // Each position receives whether its true bit is '1' and whether
                                // its probability is at least 0.5. For example, a bit of '1' with
                                // probability 0.7 passes (true, true), while a '0' with 0.4 passes
                                // (false, false).
                                performances[i].update(parts[3].charAt(i) == '1', Double.parseDouble(parts[4+i])>=0.5);
                            }
                        }
                    }
                    // An empty file leaves no counters, so no statistics file is written for it.
                    if (performances == null) continue;
                    final int[] indizes = mask.usedIndizes();
                    // Position i is written under indizes[i], so the mask's used indices must
                    // match the bit-string length one for one.
                    if (indizes.length != performances.length) throw new RuntimeException("Indizes length differ!");
                    try (BufferedWriter bw = Files.newBufferedWriter(stats.toPath(), Charset.forName("UTF-8"))) {
                        for (int i=0; i < performances.length; ++i) {
                            PredictionPerformance p = performances[i].done();
                            bw.write(String.valueOf(indizes[i]));
                            bw.write('\t');
                            bw.write(String.valueOf(p.getTp()));
                            bw.write('\t');
                            bw.write(String.valueOf(p.getFp()));
                            bw.write('\t');
                            bw.write(String.valueOf(p.getTn()));
                            bw.write('\t');
                            bw.write(String.valueOf(p.getFn()));
                            bw.write('\n');
                        }
                    }
                }
            }

        } catch (IOException e) {
            // I/O failures are rethrown unchecked, which ends the whole run at the first failing
            // file.
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getName() {
        return "update-statistics";
    }

    @Override
    public String getDescription() {
        return "workaround for updating statistics after crossvalidation";
    }
}
