/*
 * Benchmarks fragmentation-tree heuristics against the exact tree builder, and measures how well a
 * heuristic prefilter followed by exact recomputation ranks a spectrum's known molecular formula.
 * The run entry point delegates to evaluation2, which preprocesses each spectrum file, sets a
 * tree-size bonus on the TreeSizeScorer and builds a graph per decomposition. It then writes one
 * tab-separated row of averaged timings and scores per decomposition, filled in through benchmark.
 * finalEvaluation walks a directory and calls either process (heuristic top-ten queue, then exact
 * recomputation) or processExact (exact trees, then recomputation). Both raise the tree-size bonus
 * step by step until a quality check accepts the top candidates.
 */
package de.cydaria.bioinf.fingerid.cli.tools.paper;

import de.cydaria.bioinf.ChemistryBase.algorithm.Scored;
import de.cydaria.bioinf.ChemistryBase.chem.FormulaConstraints;
import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.ms.Ms2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.MutableMs2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FGraph;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FTree;
import de.cydaria.bioinf.ChemistryBase.utils.FileUtils;
import de.cydaria.bioinf.FragmentationTreeConstruction.computation.DoubleEndWeightedQueue2;
import de.cydaria.bioinf.FragmentationTreeConstruction.computation.FragmentationPatternAnalysis;
import de.cydaria.bioinf.FragmentationTreeConstruction.computation.scoring.TreeSizeScorer;
import de.cydaria.bioinf.FragmentationTreeConstruction.computation.tree.TreeBuilderFactory;
import de.cydaria.bioinf.FragmentationTreeConstruction.ftheuristics.CriticalPathInsertionHeuristic;
import de.cydaria.bioinf.FragmentationTreeConstruction.ftheuristics.CriticalPathInsertionHeuristic2;
import de.cydaria.bioinf.FragmentationTreeConstruction.ftheuristics.ExtendedCriticalPathHeuristic;
import de.cydaria.bioinf.FragmentationTreeConstruction.ftheuristics.FastInsertionHeuristic;
import de.cydaria.bioinf.FragmentationTreeConstruction.ftheuristics.GreedyHeuristic;
import de.cydaria.bioinf.FragmentationTreeConstruction.ftheuristics.PrimStarHeuristic;
import de.cydaria.bioinf.FragmentationTreeConstruction.ftheuristics.TopDownHeuristic;
import de.cydaria.bioinf.FragmentationTreeConstruction.model.Decomposition;
import de.cydaria.bioinf.FragmentationTreeConstruction.model.DecompositionList;
import de.cydaria.bioinf.FragmentationTreeConstruction.model.ProcessedInput;
import de.cydaria.bioinf.FragmentationTreeConstruction.model.Whiteset;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;
import de.cydaria.bioinf.sirius.Sirius;

import gnu.trove.list.array.TDoubleArrayList;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Command-line tool with no instance fields; each method builds its own Sirius instance or
 * receives one as an argument.
 */
public class FTHeuristics implements CliTool {

    private static final double MAX_TREESIZE_INCREASE=3,TREE_SIZE_INCREASE=1;
    /**
     * Upper cap on the vertex count the quality checks demand: the actual requirement is
     * min(mergedPeaks - 2, 15), so a spectrum with 10 merged peaks needs only 8 vertices, and one
     * with 40 needs 15.
     */
    private static final int MIN_NUMBER_OF_EXPLAINED_PEAKS=15;
    /**
     * Fraction of spectrum intensity, from 0 to 1, that a candidate tree must explain to pass a
     * quality check.
     */
    private static final double MIN_EXPLAINED_INTENSITY=0.7;
    private static final int MIN_NUMBER_OF_TREES_CHECK_FOR_INTENSITY=5;

    @Override
    public void run(ToolSet tools, Configuration config, Reporter reporter) throws IOException {
        // Runs evaluation2 on the directory given as the first command-line argument with a
        // tree-size bonus of -0.5, then terminates the JVM with status 0.
        this.evaluation2(config.getArgs()[0],-0.5);
        System.exit(0);


        Sirius sirius = config.getSirius();

        // Per-heuristic times in milliseconds, accumulated over all spectra because the lists are
        // never cleared.
        TDoubleArrayList time1 = new TDoubleArrayList();
        TDoubleArrayList time2 = new TDoubleArrayList();
        TDoubleArrayList time3 = new TDoubleArrayList();

        // Per-heuristic tree weights, filled only for candidates that pass the score filter below,
        // while times are recorded for every candidate.
        TDoubleArrayList scores1 = new TDoubleArrayList();
        TDoubleArrayList scores2 = new TDoubleArrayList();
        TDoubleArrayList scores3 = new TDoubleArrayList();


        // Only the first 25 directory entries are taken; subList throws IndexOutOfBoundsException
        // when the directory holds fewer, and listFiles gives no guaranteed order.
        final Iterator<File> msFiles = Arrays.asList(new File("/home/exampleuser/data/datasets/eval/ms").listFiles()).subList(0,25).iterator();
        int spectraUsed=0;
        while (msFiles.hasNext()) {

            final File msFile = msFiles.next();

            // Files without the .ms suffix are skipped and not counted.
            if (!msFile.getName().endsWith(".ms")) continue;

            Ms2Experiment exp = sirius.parseExperiment(msFile).next();
            // Spectra above ion mass 800 are skipped before spectraUsed is incremented, so they do not
            // count toward the limit.
            if (exp.getIonMass()>800) continue;

            // The post-increment compares the old count, so spectra 1 to 51 pass (0>50 up to 50>50
            // are false) and the 52nd triggers the break.
            if (spectraUsed++>50) break;

            ProcessedInput pinp = sirius.getMs2Analyzer().preprocessing(exp);

            TreeBuilderFactory.getInstance();

            // The header is printed once per spectrum; each row below holds the candidate formula,
            // the three heuristic weights and their three times in milliseconds.
            System.out.println("formula\tExact\tA\tB\tC\tD\tE");


            TreeSizeScorer tss = FragmentationPatternAnalysis.getByClassName(TreeSizeScorer.class, sirius.getMs2Analyzer().getFragmentPeakScorers());
            List<Decomposition> dl =  pinp.getAnnotationOrThrow(DecompositionList.class).getDecompositions();
            // At most the first 500 decompositions of each spectrum are evaluated.
            for (Decomposition d : dl.subList(0, Math.min(dl.size(), 500))) {
                // One unreduced graph is shared by all three heuristics, so they solve identical
                // input and their weights are directly comparable.
                final FGraph graph = sirius.getMs2Analyzer().buildGraphWithoutReduction(pinp, d);

                // untimed warm-up run
                new ExtendedCriticalPathHeuristic(graph).solve().getTreeWeight();


                // The timestamps are taken back to back, so t2 both ends the first measurement and
                // starts the second; each interval includes constructing the heuristic as well as
                // solving.
                long t1 = System.nanoTime();
                double score1 = new ExtendedCriticalPathHeuristic(graph).solve().getTreeWeight();
                long t2 = System.nanoTime();

                double score2 = new CriticalPathInsertionHeuristic(graph).solve().getTreeWeight();
                long t3 = System.nanoTime();

                double score3 = new CriticalPathInsertionHeuristic2(graph).solve().getTreeWeight();
                long t4 = System.nanoTime();

                // Nanoseconds times 1e-6 gives milliseconds, e.g. 2,500,000 ns becomes 2.5 ms.
                double timeA = (t2-t1)*1e-6;
                double timeB = (t3-t2)*1e-6;
                double timeC = (t4-t3)*1e-6;

                time1.add(timeA);
                time2.add(timeB);
                time3.add(timeC);

                // A candidate contributes to the score sums only if at least one heuristic reaches
                // a weight above 10; for weights 4, 12 and 9 all three are added.
                if (Math.max(score3, Math.max(score1, score2)) > 10) {
                    scores1.add(score1);
                    scores2.add(score2);
                    scores3.add(score3);
                }

                System.out.printf(Locale.US, "%s\t%.1f\t%.1f\t%.1f\t%.1f\t%.1f\t%.1f\n", d.getCandidate().toString(),
                        score1, score2, score3, timeA, timeB, timeC);

            }
            // Running totals including all earlier spectra, since the lists keep growing across
            // the loop.
            System.out.println("############# TIME ##################");
            System.out.println(time1.sum());
            System.out.println(time2.sum());
            System.out.println(time3.sum());
            System.out.println("############# SCORES ##################");
            System.out.println(scores1.sum());
            System.out.println(scores2.sum());
            System.out.println(scores3.sum());
        }

        // Final totals over every processed spectrum.
        System.out.println("############# TIME ##################");
        System.out.println(time1.sum());
        System.out.println(time2.sum());
        System.out.println(time3.sum());
        System.out.println("############# SCORES ##################");
        System.out.println(scores1.sum());
        System.out.println(scores2.sum());
        System.out.println(scores3.sum());
    }

    /**
     * Writes one Result line per file to results_heuristic.csv or results_exact.csv and echoes it
     * to stdout; flushing after each line keeps the file current while later files are still being
     * processed.
     */
    public void finalEvaluation(File evalDir, boolean heuristic) throws IOException {
        try (PrintStream OUT = new PrintStream(new File("results_" + (heuristic ?  "heuristic.csv" : "exact.csv")))) {
            // A single Sirius instance serves all files, so settings changed on its analyzer, such
            // as setReduction(null), carry over from one file to the next.
            final Sirius sirius = new Sirius("qtof");
            for (File file : evalDir.listFiles()) {
                // Only the first experiment parsed from each file is evaluated.
                final MutableMs2Experiment exp = sirius.makeMutable(sirius.parseExperiment(file).next());
                Result r = heuristic ? process(sirius, exp, file) : processExact(sirius, exp, file);
                System.out.println(r.toString());
                OUT.println(r.toString());
                OUT.flush();
            }
        }
    }

    /**
     * Computes an exact tree for every decomposition, keeps the ten heaviest and recomputes them;
     * the result is the 1-based rank of the known formula, 11 if it is absent from those ten, and
     * 12 with bonus 0 after the loop.
     */
    private Result processExact(Sirius sirius, MutableMs2Experiment exp, File file) {
        // Formula constraints are CHNOPS extended by the elements of the experiment's known
        // formula, so the experiment must carry a molecular formula or this line fails.
        sirius.setFormulaConstraints(exp, new FormulaConstraints("CHNOPS").getExtendedConstraints(exp.getMolecularFormula().elementArray()));

        TreeBuilderFactory factory = TreeBuilderFactory.getInstance();
        final ProcessedInput pinp = sirius.getMs2Analyzer().preprocessing(exp);
        // Called after preprocessing and before any graph is built; the change stays on the shared
        // analyzer.
        sirius.getMs2Analyzer().setReduction(null);
        TreeSizeScorer tss = FragmentationPatternAnalysis.getByClassName(TreeSizeScorer.class, sirius.getMs2Analyzer().getFragmentPeakScorers());
        final double[] treeSizes = new double[]{-0.5, 0.5, 1.5, 2.5};
        // The clock starts after preprocessing, so reported times exclude it but include every
        // tree-size round that runs.
        final long time = System.nanoTime();
        for (double treeSize : treeSizes) {
            final List<FTree> trees = new ArrayList<>();
            // The bonus must be replaced before this round's graphs are built, because their
            // scores are computed under it.
            tss.fastReplace(pinp, new TreeSizeScorer.TreeSizeBonus(treeSize));
            for (Decomposition d : pinp.getAnnotationOrThrow(DecompositionList.class).getDecompositions()) {
                FTree tree =  factory.getTreeBuilder().computeTree().solve(pinp, sirius.getMs2Analyzer().buildGraph(pinp, d)).tree;
                // Only the Decomposition annotation is kept on the stored trees, which is enough
                // to rebuild the graph during recomputation.
                tree.removeAnnotation(ProcessedInput.class);
                tree.removeAnnotation(FGraph.class);
                tree.setAnnotation(Decomposition.class, d);
                trees.add(tree);
            }
            // Reversed comparison sorts by descending tree weight, so top10 holds the heaviest
            // trees.
            trees.sort((a, b)->Double.compare(b.getTreeWeight(),a.getTreeWeight()));
            final List<FTree> top10 = trees.subList(0, Math.min(10, trees.size()));
            // The 2.5 round is accepted without a check, so with this bonus array a result is
            // returned in the last round at the latest.
            if (treeSize >= 2.5 || checkForTreeQuality2(sirius.getMs2Analyzer(), pinp, top10)) {
                final List<FTree> optim = new ArrayList<>();
                for (FTree r : top10) {
                    // The graph is rebuilt from the stored decomposition, and the tree's weight
                    // minus 0.001 is passed along, e.g. 12.345 becomes 12.344.
                    final FTree tree = sirius.getMs2Analyzer().computeTree(sirius.getMs2Analyzer().buildGraph(pinp, r.getAnnotationOrThrow(Decomposition.class)), r.getTreeWeight() -0.001d, true);
                    optim.add(tree);
                }
                optim.sort((a, b)->Double.compare(b.getTreeWeight(),a.getTreeWeight()));
                // The known neutral formula is converted with the precursor ion type so it can be
                // compared with the formulas at tree roots.
                final MolecularFormula formula = pinp.getExperimentInformation().getPrecursorIonType().neutralMoleculeToMeasuredNeutralMolecule(exp.getMolecularFormula());
                // Ranks are 1-based: a match at index 0 is reported as rank 1.
                for (int rank=0; rank < optim.size(); ++rank) {
                    if (optim.get(rank).getRoot().getFormula().equals(formula)) {
                        final long time2 = System.nanoTime();
                        return new Result(file, rank+1, (time2-time)/1_000_000_000d, treeSize);
                    }
                }
                final long time2 = System.nanoTime();
                // Rank 11 marks an accepted round whose ten recomputed trees do not contain the
                // known formula.
                return new Result(file, 11, (time2-time)/1_000_000_000d, treeSize);
            }
        }
        final long time2 = System.nanoTime();
        return new Result(file, 12, (time2-time)/1_000_000_000d, 0d);
    }

    /**
     * One evaluation outcome, printed as file name, rank, seconds and the tree-size bonus of the
     * round that produced it.
     */
    public static class Result {
        private File file;
        private int rank;
        private double treeSize, timeInSeconds; // in seconds

        /**
         * The constructor takes the time before the tree size, the reverse of the field
         * declaration order, so callers must keep the arguments in this order.
         */
        public Result(File file, int rank, double timeInSeconds, double treeSize) {
            this.file = file;
            this.rank = rank;
            this.timeInSeconds = timeInSeconds;
            this.treeSize = treeSize;
        }

        @Override
        public String toString() {
            // Produces tab-separated text such as a.ms, 3, 1.25 and 0.5 joined by tabs.
            return file.getName() + "\t" + rank + "\t" + timeInSeconds + "\t" + treeSize;
        }
    }


    /**
     * Heuristic counterpart of processExact: each decomposition is solved with
     * ExtendedCriticalPathHeuristic, only the ten heaviest are kept in a bounded queue, and only
     * those are recomputed by the analyzer; the result after the loop is rank 11 with bonus -5.
     */
    public Result process(Sirius sirius, MutableMs2Experiment exp, File file) {
        sirius.setFormulaConstraints(exp, new FormulaConstraints("CHNOPS").getExtendedConstraints(exp.getMolecularFormula().elementArray()));
        final ProcessedInput pinp = sirius.getMs2Analyzer().preprocessing(exp);
        sirius.getMs2Analyzer().setReduction(null);
        TreeSizeScorer tss = FragmentationPatternAnalysis.getByClassName(TreeSizeScorer.class, sirius.getMs2Analyzer().getFragmentPeakScorers());
        final double[] treeSizes = new double[]{-0.5, 0.5, 1.5, 2.5};
        final long time = System.nanoTime();
        for (double treeSize : treeSizes) {
            tss.fastReplace(pinp, new TreeSizeScorer.TreeSizeBonus(treeSize));
            // The queue holds at most 10 entries; weights are passed separately when adding, and
            // the natural order of ExactResult is descending weight.
            final DoubleEndWeightedQueue2<ExactResult> queue = new DoubleEndWeightedQueue2<>(10, Comparator.naturalOrder());
            // forget nulls an entry's tree and graph when the queue invokes it, so later code may
            // only use entries still returned by getTrees.
            queue.setCallback(ExactResult::forget);
            for (Decomposition d : pinp.getAnnotationOrThrow(DecompositionList.class).getDecompositions()) {
                final FGraph graph = sirius.getMs2Analyzer().buildGraph(pinp, d);
                final FTree tree = new ExtendedCriticalPathHeuristic(graph, true, 1).solve();
                queue.add(new ExactResult(d, tree, graph), tree.getTreeWeight());
            }
            // The recomputation loop below reads r.graph and r.tree, which forget sets to null, so
            // it relies on the returned entries being retained ones.
            final List<ExactResult> top10 = new ArrayList<>(queue.getTrees());
            if (treeSize >= 2.5 || checkForTreeQuality(sirius.getMs2Analyzer(), pinp, top10)) {
                final List<FTree> optim = new ArrayList<>();
                for (ExactResult r : top10) {
                    // Reuses the graph built in this round instead of rebuilding it from the
                    // decomposition as processExact does; the weight is again lowered by 0.001.
                    final FTree tree = sirius.getMs2Analyzer().computeTree(r.graph, r.tree.getTreeWeight() -0.001d, true);
                    optim.add(tree);
                }
                // Sorts the recomputed trees by descending weight so the list index gives the
                // rank.
                optim.sort((a, b)->Double.compare(b.getTreeWeight(),a.getTreeWeight()));
                // Same ion-type conversion as in processExact so the root formulas can be
                // compared.
                final MolecularFormula formula = pinp.getExperimentInformation().getPrecursorIonType().neutralMoleculeToMeasuredNeutralMolecule(exp.getMolecularFormula());
                for (int rank=0; rank < optim.size(); ++rank) {
                    if (optim.get(rank).getRoot().getFormula().equals(formula)) {
                        final long time2 = System.nanoTime();
                        return new Result(file, rank+1, (time2-time)/1_000_000_000d, treeSize);
                    }
                }
                final long time2 = System.nanoTime();
                return new Result(file, 11, (time2-time)/1_000_000_000d, treeSize);
            }
        }
        final long time2 = System.nanoTime();
        // Returned only if no round returned inside the loop; bonus -5 sets this case apart from
        // any value in treeSizes.
        return new Result(file, 11, (time2-time)/1_000_000_000d, -5d);
    }

    /**
     * Returns true as soon as any tree explains at least 70% of the intensity and has enough
     * vertices, e.g. 30 merged peaks need 15 vertices and 8 merged peaks need 6; an empty list
     * yields false.
     */
    private boolean checkForTreeQuality(FragmentationPatternAnalysis analyzer, ProcessedInput pinput, List<ExactResult> results) {
        for (ExactResult r : results) {
            FTree tree = r.tree;
            // The ion passed along is taken from the decomposition kept in the ExactResult.
            final double explainedIntensity = analyzer.getIntensityRatioOfExplainedPeaksFromUnanotatedTree(pinput, tree,
                    r.decomposition.getIon());
            if (explainedIntensity >= MIN_EXPLAINED_INTENSITY && tree.numberOfVertices() >= (Math.min(pinput.getMergedPeaks().size()-2, MIN_NUMBER_OF_EXPLAINED_PEAKS)))
                return true;
        }
        return false;
    }

    /**
     * Same acceptance rule as checkForTreeQuality, but the ion comes from each tree's
     * Decomposition annotation, which getAnnotationOrThrow requires to be present.
     */
    private boolean checkForTreeQuality2(FragmentationPatternAnalysis analyzer, ProcessedInput pinput, List<FTree> results) {
        for (FTree tree : results) {
            final double explainedIntensity = analyzer.getIntensityRatioOfExplainedPeaksFromUnanotatedTree(pinput, tree, tree.getAnnotationOrThrow(Decomposition.class).getIon());
            if (explainedIntensity >= MIN_EXPLAINED_INTENSITY && tree.numberOfVertices() >= (Math.min(pinput.getMergedPeaks().size()-2, MIN_NUMBER_OF_EXPLAINED_PEAKS)))
                return true;
        }
        return false;
    }

    /**
     * Pairs a decomposition with its heuristic tree and graph so the graph can be reused for
     * recomputation without being rebuilt.
     */
    private static class ExactResult implements Comparable<ExactResult> {

        private FTree tree;
        private FGraph graph;
        /**
         * The only field that forget leaves in place, so the decomposition stays available after
         * eviction.
         */
        private final Decomposition decomposition;

        public ExactResult(Decomposition decomp, FTree tree, FGraph graph) {
            this.tree = tree;
            this.graph = graph;
            this.decomposition = decomp;
        }

        /**
         * Drops the references to tree and graph so they can be garbage collected; it always
         * reports success.
         */
        public boolean forget() {
            graph = null;
            tree = null;
            return true;
        }

        @Override
        public int compareTo(ExactResult o) {
            // Arguments are swapped to give descending order, e.g. a weight of 5 sorts before a
            // weight of 3; the tree must not have been cleared by forget.
            return Double.compare(o.tree.getTreeWeight(), tree.getTreeWeight());
        }
    }

    /**
     * Writes prefix + file name + .csv for each input file, with one row per decomposition
     * containing the candidate formula followed by 17 numbers that compare seven heuristics
     * against the exact solver.
     */
    public void evaluation(String prefix, String dir, double treeSize) throws IOException {
        final Sirius sirius = new Sirius("qtof");
        for (File file : new File(dir).listFiles()) {
            try (PrintStream out = new PrintStream(prefix + file.getName() + ".csv")) {
                MutableMs2Experiment exp = sirius.makeMutable(sirius.parseExperiment(file).next());
                sirius.setFormulaConstraints(exp, new FormulaConstraints("CHNOPS").getExtendedConstraints(exp.getMolecularFormula().elementArray()));
                final ProcessedInput pinp = sirius.getMs2Analyzer().preprocessing(exp);

                TreeBuilderFactory factory = TreeBuilderFactory.getInstance();
                sirius.getMs2Analyzer().setReduction(null);
                final TreeSizeScorer tss = FragmentationPatternAnalysis.getByClassName(TreeSizeScorer.class, sirius.getMs2Analyzer().getFragmentPeakScorers());
                tss.fastReplace(pinp, new TreeSizeScorer.TreeSizeBonus(treeSize));
                System.out.println("XXX mass: " + pinp.getExperimentInformation().getIonMass());
                System.out.println("#Decompositions: " + pinp.getAnnotationOrThrow(DecompositionList.class).getDecompositions().size());
                System.out.println("Ion Modes: " + pinp.getAnnotationOrThrow(DecompositionList.class).getFormulasPerIonMode().keySet().toString());
                for (Decomposition d : pinp.getAnnotationOrThrow(DecompositionList.class).getDecompositions()) {
                    // Layout: 0 to 6 are average heuristic times in ns, 7 is the exact solve time,
                    // 8 the graph build time, 9 to 15 the heuristic weights, and 16 the exact
                    // weight.
                    final double[] row = new double[17];
                    long ytime1 = System.nanoTime();
                    FGraph graph = sirius.getMs2Analyzer().buildGraph(pinp, d);
                    long ytime2 = System.nanoTime();
                    row[8] = ytime2 - ytime1;
                    // benchmark stores the averaged time in row[index] as a side effect and
                    // returns the weight, so the time slot and score slot of one heuristic are
                    // filled by the same call.
                    row[9] = benchmark(row, 0, () -> new ExtendedCriticalPathHeuristic(graph, true, 2).solve()).getScore();
                    row[10] = benchmark(row, 1, () -> new ExtendedCriticalPathHeuristic(graph, true, 1).solve()).getScore();
                    row[11] = benchmark(row, 2, () -> new ExtendedCriticalPathHeuristic(graph, true, 0).solve()).getScore();
                    row[12] = benchmark(row, 3, () -> new GreedyHeuristic(graph).solve()).getScore();
                    row[13] = benchmark(row, 4, () -> new PrimStarHeuristic(graph).solve()).getScore();
                    row[14] = benchmark(row, 5, () -> new FastInsertionHeuristic(graph).solve()).getScore();
                    row[15] = benchmark(row, 6, () -> new TopDownHeuristic(graph).solve()).getScore();
                    long xtime1 = System.nanoTime();
                    // The exact solver gets the same graph as the heuristics, so column 16 is
                    // directly comparable with columns 9 to 15.
                    FTree exact = factory.getTreeBuilder().computeTree().solve(pinp, graph).tree;
                    long xtime2 = System.nanoTime();
                    row[16] = new Scored(exact.getRoot().getFormula(), exact.getTreeWeight()).getScore();
                    // A single exact run in ns, whereas the heuristic times are averages over five
                    // runs.
                    row[7] = xtime2 - xtime1;
                    out.print(d.getCandidate().toString());
                    for (double val : row) {
                        out.print('\t');
                        out.print(val);
                    }
                    out.println("");
                }
            }
        }

    }


    /**
     * Variant of evaluation that writes into the __UPDATE2__ directory, builds graphs without
     * reduction and times only the two critical-path insertion heuristics; all other columns stay
     * zero, keeping the 17-column layout.
     */
    public void evaluation2(String dir, double treeSize) throws IOException {
        final Sirius sirius = new Sirius("qtof");
        // The output directory is created before any PrintStream opens a file in it.
        if (!new File("__UPDATE2__").exists()) new File("__UPDATE2__/").mkdirs();
        for (File file : new File(dir).listFiles()) {
            try (PrintStream out = new PrintStream("__UPDATE2__/" + file.getName() + ".csv")) {
                MutableMs2Experiment exp = sirius.makeMutable(sirius.parseExperiment(file).next());
                sirius.setFormulaConstraints(exp, new FormulaConstraints("CHNOPS").getExtendedConstraints(exp.getMolecularFormula().elementArray()));
                final ProcessedInput pinp = sirius.getMs2Analyzer().preprocessing(exp);

                TreeBuilderFactory.getInstance();
                final TreeSizeScorer tss = FragmentationPatternAnalysis.getByClassName(TreeSizeScorer.class, sirius.getMs2Analyzer().getFragmentPeakScorers());
                tss.fastReplace(pinp, new TreeSizeScorer.TreeSizeBonus(treeSize));
                System.out.println("mass: " + pinp.getExperimentInformation().getIonMass());
                System.out.println("#Decompositions: " + pinp.getAnnotationOrThrow(DecompositionList.class).getDecompositions().size());
                System.out.println("Ion Modes: " + pinp.getAnnotationOrThrow(DecompositionList.class).getFormulasPerIonMode().keySet().toString());
                for (Decomposition d : pinp.getAnnotationOrThrow(DecompositionList.class).getDecompositions()) {
                    final double[] row = new double[17];
                    long ytime1 = System.nanoTime();
                    FGraph graph = sirius.getMs2Analyzer().buildGraphWithoutReduction(pinp, d);
                    long ytime2 = System.nanoTime();
                    row[8] = ytime2 - ytime1;
                    // Its time lands in slot 0 and its weight in slot 9; the second heuristic uses
                    // slots 5 and 14.
                    row[9] = benchmark(row, 0, () -> new CriticalPathInsertionHeuristic(graph).solve()).getScore();
                    row[10] = 0d;
                    row[11] = 0d;
                    row[12] = 0d;
                    row[13] = 0d;
                    row[14] = benchmark(row, 5, () -> new CriticalPathInsertionHeuristic2(graph).solve()).getScore();
                    row[15] = 0d;
                    long xtime1 = System.nanoTime();
                    // The two timestamps are adjacent, so row[7] records only the gap between two
                    // clock reads.
                    long xtime2 = System.nanoTime();
                    row[16] = 0d;
                    row[7] = xtime2 - xtime1;
                    out.print(d.getCandidate().toString());
                    for (double val : row) {
                        out.print('\t');
                        out.print(val);
                    }
                    out.println("");
                }
            }
        }
    }

    /**
     * Reads missing.csv, where each row is a name and a formula, and groups the formulas by name;
     * for KEY it re-evaluates ms/KEY.ms restricted to those formulas and appends the new rows to
     * __UPDATE__/KEY.ms.csv.
     */
    public void evaluation3(String KEY, double treeSize) throws IOException {
        final Sirius sirius = new Sirius("qtof");

        HashMap<String, Set<MolecularFormula>> map = new HashMap<>();
        for (String[] line :FileUtils.readTable(new File("missing.csv"))) {
            String name = line[0];
            MolecularFormula f = MolecularFormula.parse(line[1]);
            // computeIfAbsent creates the set on first sight of a name, so repeated names collect
            // all their formulas and duplicates collapse.
            map.computeIfAbsent(name, x->new HashSet<>()).add(f);
        }

        // Iterates over the single given key.
        for (String key : Arrays.asList(KEY)) {
            Set<MolecularFormula> formulas = map.get(key);
            final File fname = new File("__UPDATE__/" + key + ".ms.csv");
            // The existing lines are read fully before the PrintStream truncates the same file;
            // they are then written back first, so the new rows are appended after them.
            final String[] table = FileUtils.readLines(fname);
            try (PrintStream out = new PrintStream(fname)) {
                for (String line : table) out.println(line);
                {
                    final File file = new File("ms/" + key + ".ms");
                    MutableMs2Experiment exp = sirius.makeMutable(sirius.parseExperiment(file).next());
                    sirius.setFormulaConstraints(exp, new FormulaConstraints("CHNOPS").getExtendedConstraints(exp.getMolecularFormula().elementArray()));
                    final Whiteset whiteset = new Whiteset(formulas);
                    // The whiteset is attached before preprocessing so that preprocessing can read
                    // it.
                    exp.setAnnotation(Whiteset.class, whiteset);
                    final ProcessedInput pinp = sirius.getMs2Analyzer().preprocessing(exp);
                    TreeBuilderFactory.getInstance();
                    final TreeSizeScorer tss = FragmentationPatternAnalysis.getByClassName(TreeSizeScorer.class, sirius.getMs2Analyzer().getFragmentPeakScorers());
                    tss.fastReplace(pinp, new TreeSizeScorer.TreeSizeBonus(treeSize));
                    System.out.println("XXX mass: " + pinp.getExperimentInformation().getIonMass());
                    System.out.println("#Decompositions: " + pinp.getAnnotationOrThrow(DecompositionList.class).getDecompositions().size());
                    System.out.println("Ion Modes: " + pinp.getAnnotationOrThrow(DecompositionList.class).getFormulasPerIonMode().keySet().toString());
                    for (Decomposition d : pinp.getAnnotationOrThrow(DecompositionList.class).getDecompositions()) {
                        final double[] row = new double[17];
                        long ytime1 = System.nanoTime();
                        FGraph graph = sirius.getMs2Analyzer().buildGraphWithoutReduction(pinp, d);
                        long ytime2 = System.nanoTime();
                        row[8] = ytime2 - ytime1;
                        // Same 17-column layout as evaluation; slots 0, 5 and 6 receive times, and
                        // slots 9, 14 and 15 the matching weights.
                        row[9] = benchmark(row, 0, () -> new ExtendedCriticalPathHeuristic(graph, true, 1).solve()).getScore();
                        row[10] = 0d;
                        row[11] = 0d;
                        row[12] = 0d;
                        row[13] = 0d;
                        row[14] = benchmark(row, 5, () -> new FastInsertionHeuristic(graph).solve()).getScore();
                        row[15] = benchmark(row, 6, () -> new TopDownHeuristic(graph).solve()).getScore();
                        long xtime1 = System.nanoTime();
                        long xtime2 = System.nanoTime();
                        row[16] = 0d;
                        row[7] = xtime2 - xtime1;
                        out.print(d.getCandidate().toString());
                        for (double val : row) {
                            out.print('\t');
                            out.print(val);
                        }
                        out.println("");
                    }
                }
            }
        }
    }

    /**
     * Calls f five times, stores the average duration per call in ns in ary[timeIndex], and
     * returns the root formula and weight of the last tree; a failing call is printed and rethrown
     * as RuntimeException, leaving the slot unwritten.
     */
    public Scored<MolecularFormula> benchmark(double[] ary, int timeIndex, Callable<FTree> f) {
        long time = System.nanoTime();
        FTree tree = null;
        double scorex = 0;
        for (int i=0; i < 5; ++i) {
            try {
                final FTree x = f.call();
                tree = x;
                scorex += x.getTreeWeight();
            } catch (Exception e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
        }
        long time2 = System.nanoTime();
        // Dividing by 5d keeps the fraction, e.g. 10,000,003 ns over five calls stores
        // 2,000,000.6.
        ary[timeIndex] = ((time2-time)/5d);
        return new Scored(tree.getRoot().getFormula(), tree.getTreeWeight());
    }

    @Override
    public String getName() {
        // Name under which this tool is reported to the CliTool interface.
        return "ft-heuristics";
    }

    @Override
    public String getDescription() {
        return "";
    }
}
