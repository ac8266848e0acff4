/*
 * For each criterion id, picks the lowest-scoring batch assignment among the .wccvs files under
 * the second argument and writes it as a name-to-batch table. Print names come from the .fpt files
 * under the first argument, in sorted order. The i-th batch number of the chosen line is paired
 * with the i-th name, so stored assignments must follow that same sorted order. Output goes to
 * fpt-<id>.wccv in the .wccvs directory, replacing any existing file.
 */
package de.cydaria.bioinf.fingerid.cli.tools.wc_cross_validation;

import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;

import gnu.trove.map.TIntIntMap;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import joptsimple.internal.Strings;

/**
 * Picks the best scoring cross validation batches per criterion and writes them out per compound name.
 */
public class CollectTopWCCV implements CliTool {
    @Override
    public void run(ToolSet tools, Configuration config, Reporter reporter) {
        Path printsFiles = Paths.get(config.getArgs()[0]);
        Path wccvFiles = Paths.get(config.getArgs()[1]);

        try {
            AtomicInteger dimension = new AtomicInteger();
            // Only the keys of the prints map are used here.
            Map<String, TIntIntMap> prints = ClusteringUtils.readPrints(printsFiles, dimension, null);
            List<String> printNames = prints.keySet().stream().sorted().collect(Collectors.toList());
            Map<String, int[]> wccvs = new HashMap<>();
            Map<String, Double> scores = new HashMap<>();
            try (Stream<Path> walk = Files.walk(wccvFiles)) {
            walk.filter(f -> Files.isRegularFile(f) && f.getFileName().toString().endsWith(".wccvs")).forEach(wccvsFile -> {
                try {
                    // The id is the second to fifth dash-separated parts of the file name, e.g.
                    // a-b-c-d-e-f.wccvs gives b-c-d-e.
                    String[] names = wccvsFile.getFileName().toString().split("-");
                    String id = Strings.join(Arrays.copyOfRange(names, 1, 5), "-");
                    String type = names[3];
                    try (BufferedReader br = Files.newBufferedReader(wccvsFile)) {
                        // Only the first line is read: a score followed by one batch number per
                        // print, all tab-separated.
                        String line = br.readLine();
                        String[] words = line.split("\t");
                        double score = Double.valueOf(words[0]);
                        // Scores count unlearnable properties and create-wccv sorts them ascending, so
                        // only a strictly lower score replaces the entry; on ties the file the walk
                        // visits first wins.
                        if (scores.get(id) == null || scores.get(id) > score) {
                            scores.put(id, score);
                            // Batch numbers start after the score column, e.g. "3\t0\t1\t0" keeps
                            // score 3 and batches [0, 1, 0].
                            wccvs.put(id, Arrays.stream(Arrays.copyOfRange(words, 1, words.length)).mapToInt(v -> Integer.valueOf(v)).toArray());
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            });
            }

            for (String id : wccvs.keySet()){
                String filename = "fpt-" + id + ".wccv";
                Path outfile = wccvFiles.resolve(filename);
                int[] batches = wccvs.get(id);
                // This check runs only when assertions are enabled.
                assert batches.length == printNames.size();
                // CREATE with TRUNCATE_EXISTING overwrites an earlier table for the same id.
                try (BufferedWriter bw = Files.newBufferedWriter(outfile, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
                    for (int i = 0; i < batches.length; i++) {
                        bw.write(printNames.get(i));
                        bw.write("\t");
                        bw.write(String.valueOf(batches[i]));
                        bw.newLine();
                    }
                    bw.flush();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getName() {
        return "collect-best-wccv";
    }

    @Override
    public String getDescription() {
        return "collecs best cross validation batches for the given criterion and maps it back to the compound names";
    }
}
