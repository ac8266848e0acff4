package de.cydaria.bioinf.fingerid.cli.tools.temp;

import de.cydaria.bioinf.ChemistryBase.ms.Ms2Experiment;
import de.cydaria.bioinf.FragmentationTreeConstruction.computation.FragmentationPatternAnalysis;
import de.cydaria.bioinf.FragmentationTreeConstruction.computation.TreeComputationInstance;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;
import de.cydaria.bioinf.sirius.Sirius;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Parses every .ms file in the directory given as first argument and builds a tree computation
 * instance for it, on a thread pool.
 */
public class TestHeuristic implements CliTool {
    @Override
    public void run(final ToolSet tools, final Configuration config, final Reporter reporter) throws IOException {
        final String arg = config.getArgs()[0];
        final Sirius sirius = new Sirius("qtof");
        final FragmentationPatternAnalysis analyzer = sirius.getMs2Analyzer();
        // Uses half the processors. With a single processor the size is 0, and newFixedThreadPool
        // throws IllegalArgumentException.
        final ExecutorService service = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors()/2);
        analyzer.getTreeBuilder();
        final List<Future<String>> futures = new ArrayList<>();

        try (final PrintStream out = new PrintStream("heuristic.csv")) {
            // Tab-separated header; rows are written below in the order the files were submitted.
            out.println("name\tmass\theuristic.score\texact.score\theuristic.rpeaks\texact.rpeaks\theuristic.npeaks\texact.npeaks\tjaccard\tfraction\tshared\theuristic.bscore\texact.bscore\theuristic.brpeaks\texact.brpeaks\theuristic.bnpeaks\texact.bnpeaks\tb.jaccard\tb.fraction\tb.shared");
            for (final File f : new File(arg).listFiles()) {
                futures.add(service.submit(new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        try {
                            // Files not ending in ".ms" yield null without being parsed.
                            if (!f.getName().endsWith(".ms")) return null;
                            Ms2Experiment exp = (Ms2Experiment) sirius.parseExperiment(f).next();
                            new TreeComputationInstance(analyzer, exp, 1);
                        } catch (Exception e) {
                            System.err.println("Error for file " + f.getName());
                            e.printStackTrace();

                        }
                        return null;

                    }
                }));
            }
            for (Future<String> f : futures) {
                try {
                    // Blocks until this file's task finishes, so results are written in listFiles
                    // order.
                    String line = f.get();
                    out.println(line);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }
            service.shutdown();
        }

    }

    @Override
    public String getName() {
        return "test-heuristic";
    }

    @Override
    public String getDescription() {
        return "";
    }
}
