/*
 * Turns fragmentation trees stored as JSON into beautified trees. It matches each tree file to an
 * MS2 experiment through the id prefix of the file name. run parses all experiments into a map
 * keyed by cleaned name, then puts the tree files into a shared queue that a fixed pool of workers
 * drains. Each worker reads a tree, neutralizes and preprocesses it, and asks Sirius to beautify
 * it against its experiment. It then carries over the original score and writes the result to the
 * output directory. The main thread waits on every future before shutting the pool down.
 */
package de.cydaria.bioinf.fingerid.cli.tools;

import de.cydaria.bioinf.ChemistryBase.chem.PrecursorIonType;
import de.cydaria.bioinf.ChemistryBase.ms.Ms2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.MutableMs2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FTree;
import de.cydaria.bioinf.ChemistryBase.ms.ft.IonTreeUtils;
import de.cydaria.bioinf.ChemistryBase.ms.ft.TreeScoring;
import de.cydaria.bioinf.babelms.GenericParser;
import de.cydaria.bioinf.babelms.MsExperimentParser;
import de.cydaria.bioinf.babelms.json.FTJsonReader;
import de.cydaria.bioinf.babelms.json.FTJsonWriter;
import de.cydaria.bioinf.fingerid.SpectralPreprocessor;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;
import de.cydaria.bioinf.sirius.Sirius;

import gnu.trove.set.TCharSet;
import gnu.trove.set.hash.TCharHashSet;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class BeautifyTrees implements CliTool {


    @Override
    public void run(final ToolSet tools, final Configuration config, final Reporter reporter) {
        final File experimentFile = Paths.get(config.getArgs()[0]).toFile();
        final Path treeDir = Paths.get(config.getArgs()[1]);
        final Path outDir = Paths.get(config.getArgs()[2]);

        if (!Files.exists(treeDir)){
            reporter.warn(this, "tree dir doesn't exist");
            return;
        }

        if (!goodDirPath(outDir, reporter)) {
            return;
        }


        final int numberOfCpus = Runtime.getRuntime().availableProcessors();
        // The pool gets about one thread per 2.2 cores, and never fewer than one. With 8 cores,
        // 8/2.2 is 3.6, which truncates to 3. With 32 cores the count is 14, and the check below
        // halves it to 7.
        int numberOfThreads = Math.max(1, (int)(1.0*numberOfCpus/2.2));
        if (Runtime.getRuntime().availableProcessors()>20){
            // use fewer threads on machines with many cores
            numberOfThreads /= 2;
        }

        // Inside the anonymous Runnable, this refers to the Runnable, so the tool reference is
        // kept here for the reporter.
        final BeautifyTrees this_tool = this;
        try {
            // A missing parent directory makes this throw IOException, which ends run through the
            // outer catch.
            Files.createDirectory(outDir);

            MsExperimentParser parser = new MsExperimentParser();
            List<Ms2Experiment> allExperiments = parser.getParser(experimentFile).parseFromFile(experimentFile);
            final Map<String, Ms2Experiment> experimentMap = new HashMap<>();
            for (Ms2Experiment experiment : allExperiments) {
                String name = cleanString(experiment.getName());
                // Names are cleaned before this check, so "a_b" and "ab" count as duplicates and
                // abort the whole run.
                if (experimentMap.containsKey(name)){
                    throw new RuntimeException("experiment name duplicate");
                }
                experimentMap.put(name, experiment);
            }


            final List<Path> treePaths;
            // Depth 2 finds .json files in the tree directory and in its direct subdirectories.
            try (Stream<Path> treeStream = Files.find(treeDir, 2, (p, bfa) -> p.toString().endsWith(".json"))) {
                treePaths = treeStream.collect(Collectors.toList());
            }
            final ConcurrentLinkedQueue<Path> queue = new ConcurrentLinkedQueue<>(treePaths);

            System.out.println("start");
            final ExecutorService executorService = Executors.newFixedThreadPool(numberOfThreads);
            List<Future> futures = new ArrayList<>();
            // Submits one task per thread, and each task keeps looping until the queue is drained.
            for (int i = 0; i < numberOfThreads; ++i) {
                final int finalI = i;

                futures.add(executorService.submit(new Runnable() {

                    @Override
                    public void run() {
                        final Sirius sirius = config.getSirius();
                        final SpectralPreprocessor preprocessor = new SpectralPreprocessor(new Sirius().getMs2Analyzer());
                        // Another worker can take the last element between isEmpty and poll, so
                        // poll may return null, which is skipped below.
                        while (!queue.isEmpty()) {
                            Path treePath = queue.poll();

                            if (treePath == null) continue;
                            String name = treePath.getFileName().toString();

                            // The file name needs at least one underscore. For example,
                            // "abc_3_M+H+.json" gives id "abc" and rank "3".
                            String[] split = name.split("_");
                            String id = split[0];
                            String rank = split[1];

                            assert id.length() > 0;

                            Ms2Experiment experiment = experimentMap.get(id);

                            // Throwing here ends only this worker. Its future then reports an
                            // ExecutionException in the wait loop below, while the other workers
                            // keep draining the queue.
                            if (experiment==null){
                                throw new RuntimeException("cannot find experiment");
                            }
                            MutableMs2Experiment experimentMutable = new MutableMs2Experiment(experiment);
                            // copy of the experiment with an unknown ion type of the same charge
                            experimentMutable.setPrecursorIonType(PrecursorIonType.unknown(experiment.getPrecursorIonType().getCharge()));

                            FTree tree = null;
                            try {
                                // Only the first tree in the file is used. A RuntimeException
                                // while parsing skips the file, while an IOException ends this
                                // worker.
                                tree=(FTree)new GenericParser(new FTJsonReader()).parseFromFile(treePath.toFile()).get(0);
                            } catch (RuntimeException e){
                                System.out.println("cannot read tree " +treePath.getFileName().toString());
                                continue;
                            } catch (IOException e) {
                                throw new RuntimeException(e);
                            }

                            {
                                IonTreeUtils treeUtils = new IonTreeUtils();
                                // The neutral tree, not the one read from the file, is what gets
                                // preprocessed, beautified and compared below.
                                tree = treeUtils.treeToNeutralTree(tree);
                            }

                            try {
                                preprocessor.preprocessTrees(tree);
                            }catch (RuntimeException e) {
                                System.out.println("error:" + e.getMessage() + ", vertices " + tree.numberOfVertices());
                                continue;
                            }

                            FTree beautifulTree = sirius.beautifyTree(tree, experiment, true);

                            if (beautifulTree!=null) {
                                TreeScoring beautifulScoring = beautifulTree.getAnnotationOrThrow(TreeScoring.class);
                                TreeScoring treeScoring = tree.getAnnotationOrThrow(TreeScoring.class);

                                // The penalty is the beautified score minus the original score,
                                // and the overall score is then reset to the original. For
                                // example, an original 10.0 and a beautified 8.5 give a penalty of
                                // -1.5 and an overall score of 10.0.
                                beautifulScoring.setBeautificationPenalty(
                                        beautifulScoring.getOverallScore()-treeScoring.getOverallScore());
                                beautifulScoring.setOverallScore(treeScoring.getOverallScore());

                                String ionString = beautifulTree.getAnnotationOrNull(PrecursorIonType.class).toString();
                                String cleanIonString = cleanString(ionString);
                                // Rebuilds the input name from the id, the rank and the cleaned
                                // ion string. For example, "[M+H]+" becomes "M+H+".
                                File beautifulTreeTarget = outDir.resolve(id+"_"+rank+"_"+cleanIonString+".json" ).toFile();
                                if (beautifulTree.numberOfVertices()<tree.numberOfVertices()) {
                                    reporter.warn(this_tool, "tree got smaller for " + name + " with ionization " + ionString+": filenames differ");
                                    continue;
                                }
                                // The tree is written only when the rebuilt name equals the input
                                // file name, meaning the input name already ends with the
                                // beautified tree's cleaned ion string.
                                if (!beautifulTreeTarget.getName().toString().equals(name)) {
                                    reporter.warn(this_tool, "error saving tree for " + name + " with ionization " + ionString+": filenames differ: new" + beautifulTreeTarget.getName()+" vs " +name);
                                    continue;
                                }
                                try {
                                    new FTJsonWriter().writeTreeToFile(beautifulTreeTarget, beautifulTree);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    reporter.warn(this_tool, "error saving tree for " + name + " with ionization " + ionString);
                                }

                            }
                        }
                    }
                }));
            }
            // Blocks until every worker has finished. A failed worker is reported, but waiting
            // continues for the rest.
            for (Future future : futures) {
                try {
                    future.get();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    reporter.warn(this, "problem with parallelization: InterruptedException");
                } catch (ExecutionException e) {
                    reporter.warn(this, "problem with parallelization: ExecutionException");
                    e.printStackTrace();
                }
            }
            executorService.shutdown();

        } catch (IOException e) {
            e.printStackTrace();
            reporter.error(this, e);
        }

    }


    /**
     * cleanString drops these characters. Dropping the underscore keeps cleaned names from adding
     * separators to id_rank_ion file names.
     */
    private static TCharSet forbidden = new TCharHashSet(new char[]{
            ' ',
            ':',
            '\\',
            '/',
            '[',
            ']',
            '_'
    });

    /**
     * Returns s with the forbidden characters removed and the order kept.
     */
    private String cleanString(String s) {
        StringBuilder builder = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            if (!forbidden.contains(c)) builder.append(c);
        }
        return builder.toString();
    }

    /**
     * Reports an error and returns false when the path is null or already exists, so an existing
     * directory is never written into.
     */
    private boolean goodDirPath(Path path, final Reporter reporter) {
        if (path == null) {
            reporter.error(this, new FileNotFoundException("no output dir given"));
            return false;
        } else if (Files.exists(path)) {
            reporter.error(this, new RuntimeException("output dir already exists"));
            return false;
        }
        return true;
    }



    @Override
    public String getName() {
        return "beautify";
    }

    @Override
    public String getDescription() {
        return "beautify tree";
    }

}
