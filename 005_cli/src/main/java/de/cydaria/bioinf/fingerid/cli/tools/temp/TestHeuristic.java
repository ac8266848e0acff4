/*
 * Runs the exact and the heuristic tree builder on the same spectrum and formula and reports how
 * far the heuristic trees differ. One task per directory entry parses the file's first experiment
 * and takes the best formula and raw tree from exact identification. It then computes the
 * heuristic tree for that formula and compares both the raw and the beautified tree pairs through
 * compare. Each task creates its own two Sirius instances and uses the shared instance only for
 * parsing. Rows are written in submission order after all tasks are queued.
 */
package de.cydaria.bioinf.fingerid.cli.tools.temp;

import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.ms.Ms2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FTree;
import de.cydaria.bioinf.ChemistryBase.ms.ft.Fragment;
import de.cydaria.bioinf.ChemistryBase.ms.ft.TreeScoring;
import de.cydaria.bioinf.FragmentationTreeConstruction.computation.FragmentationPatternAnalysis;
import de.cydaria.bioinf.FragmentationTreeConstruction.ftheuristics.treebuilder.ExtendedCriticalPathHeuristicTreeBuilder;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;
import de.cydaria.bioinf.sirius.IdentificationResult;
import de.cydaria.bioinf.sirius.Sirius;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Compares the heuristic tree builder with the exact one on every .ms file in the directory given
 * as first argument, on a thread pool: one row per file in heuristic.csv.
 */
public class TestHeuristic implements CliTool {
    @Override
    public void run(final ToolSet tools, final Configuration config, final Reporter reporter) throws IOException {
        // Throws if no argument is given.
        final String arg = config.getArgs()[0];
        final Sirius sirius = new Sirius("qtof");
        final FragmentationPatternAnalysis analyzer = sirius.getMs2Analyzer();
        // Uses half the processors, at least one.
        final ExecutorService service = Executors.newFixedThreadPool(Math.max(1, Runtime.getRuntime().availableProcessors()/2));
        analyzer.getTreeBuilder();
        final List<Future<String>> futures = new ArrayList<>();

        try (final PrintStream out = new PrintStream("heuristic.csv")) {
            // The header has 20 columns: name, ion mass, then the nine compare values for the raw
            // trees and the nine for the beautified trees, prefixed with b.
            out.println("name\tmass\theuristic.score\texact.score\theuristic.rpeaks\texact.rpeaks\theuristic.npeaks\texact.npeaks\tjaccard\tfraction\tshared\theuristic.bscore\texact.bscore\theuristic.brpeaks\texact.brpeaks\theuristic.bnpeaks\texact.bnpeaks\tb.jaccard\tb.fraction\tb.shared");
            // listFiles gives null for a path that is not a directory, and the loop then throws a
            // NullPointerException.
            for (final File f : new File(arg).listFiles()) {
                futures.add(service.submit(new Callable<String>() {
                    @Override
                    public String call() throws Exception {
                        try {
                            if (!f.getName().endsWith(".ms")) return null;
                            // Only the first experiment in each file is compared.
                            Ms2Experiment exp = sirius.parseExperiment(f).next();
                            // the exact tree of the best formula and the heuristic tree of the same
                            // formula, then both beautified
                            final Sirius exact = new Sirius("qtof"), heuristic = new Sirius("qtof");
                            // Only this instance swaps its tree builder; exact keeps its tree
                            // builder unchanged.
                            heuristic.getMs2Analyzer().setTreeBuilder(new ExtendedCriticalPathHeuristicTreeBuilder());
                            final IdentificationResult best = exact.identify(exp);
                            // Both trees share the root formula chosen by exact identification, so
                            // their fragment sets are comparable.
                            final FTree e = best.getRawTree(), h = heuristic.compute(exp, best.getMolecularFormula()).getRawTree();
                            return f.getName() + "\t" + exp.getIonMass() + "\t" + compare(h, e) + "\t"
                                    + compare(heuristic.beautifyTree(h, exp, true), exact.beautifyTree(e, exp, true));
                        } catch (Exception e) {
                            // Any failure, including a missing TreeScoring annotation in compare,
                            // is reported here and yields no row.
                            System.err.println("Error for file " + f.getName());
                            e.printStackTrace();

                        }
                        return null;

                    }
                }));
            }
            for (Future<String> f : futures) {
                try {
                    // get blocks until that task finishes, so rows follow listFiles order, not
                    // completion order.
                    String line = f.get();
                    if (line != null) out.println(line); // no row for a file that is no .ms file
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } catch (ExecutionException e) {
                    e.printStackTrace();
                }
            }
            // Called only after every result has been read, so no task is still running.
            service.shutdown();
        }

    }

    /**
     * score, ratio of explained peaks and number of vertices of the heuristic and the exact tree,
     * then the Jaccard index of their fragment formulas, the fraction of the exact tree's
     * fragments the heuristic tree has and their number
     */
    private static String compare(FTree heuristic, FTree exact) {
        final TreeScoring h = heuristic.getAnnotationOrThrow(TreeScoring.class), e = exact.getAnnotationOrThrow(TreeScoring.class);
        final Set<MolecularFormula> hs = new HashSet<>(), es = new HashSet<>();
        for (Fragment f : heuristic.getFragments()) hs.add(f.getFormula());
        for (Fragment f : exact.getFragments()) es.add(f.getFormula());
        final Set<MolecularFormula> union = new HashSet<>(hs);
        union.addAll(es);
        // After retainAll, hs holds the shared formulas. With 4 heuristic and 5 exact formulas of
        // which 3 are shared, the union is 6, jaccard 0.5, fraction 0.6 and shared 3.
        hs.retainAll(es);
        return h.getOverallScore() + "\t" + e.getOverallScore() + "\t" + h.getRatioOfExplainedPeaks() + "\t" + e.getRatioOfExplainedPeaks() + "\t"
                + heuristic.numberOfVertices() + "\t" + exact.numberOfVertices() + "\t" + (double) hs.size() / union.size() + "\t"
                + (double) hs.size() / es.size() + "\t" + hs.size();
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
