/*
 * Turns raw .ms files into annotated spectrum files and fragmentation-tree JSON files, using a
 * pool of worker threads that drain one shared queue. requireAll queues raw files whose spectrum
 * output is missing and existing spectrum files whose tree is missing, or all of them when forced,
 * then waits for every worker. Each worker owns its own Sirius instance, database connection and
 * annotator. It feeds each file through processMs, which parses the first compound, and then
 * processExperiment, which annotates and filters it, computes and writes the tree, and writes the
 * annotated spectrum. Problems with one file are reported as skips and do not stop the others.
 */
package de.cydaria.bioinf.fingerid.cli.tools;

import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.ms.Ms2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.MutableMs2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.Peak;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FTree;
import de.cydaria.bioinf.ChemistryBase.ms.ft.Fragment;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FragmentAnnotation;
import de.cydaria.bioinf.babelms.json.FTJsonWriter;
import de.cydaria.bioinf.babelms.ms.JenaMsParser;
import de.cydaria.bioinf.babelms.ms.JenaMsWriter;
import de.cydaria.bioinf.chemdb.ChemicalDatabase;
import de.cydaria.bioinf.fingerid.KernelToNumpyConverter;
import de.cydaria.bioinf.fingerid.cli.AnnotateData;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.CliUtils;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;
import de.cydaria.bioinf.sirius.IdentificationResult;
import de.cydaria.bioinf.sirius.Sirius;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class ComputeTrees implements CliTool {

    @Override
    public void run(ToolSet tools, Configuration config, final Reporter reporter) {
        requireAll(tools, config, reporter);
    }

    /**
     * Returns true when any file was queued, whether or not its processing then succeeded.
     */
    public boolean requireAll(ToolSet tools, final Configuration config, final Reporter reporter) {
        try {
            // Builds a qtof Sirius instance up front and discards it; an IOException here is only
            // printed, and the run continues.
            new Sirius("qtof").getMs2Analyzer().getTreeBuilder();
        } catch (IOException e) {
            e.printStackTrace();
        }
        config.getGnpsDir();
        final File ms = config.getMsDir();


        // Either -f or --force queues every file again, even if its outputs exist.
        boolean forceRecompute = config.hasArg("-f") || config.hasArg("--force");
        boolean anyChange = false;
        int workerCount;
        // A first argument made only of digits sets the worker count. Otherwise half the
        // processors are used, with a minimum of one: 8 cores give 4 workers, and 1 core gives 1.
        if (config.getArgs().length >= 1 && config.getArgs()[0].matches("\\d+")) {
            workerCount = Integer.parseInt(config.getArgs()[0]);
        } else {
            workerCount = Math.max(1, Runtime.getRuntime().availableProcessors()/2);
        }

        final ExecutorService executorService = Executors.newFixedThreadPool(workerCount);
        final List<Future> futureList = new ArrayList<>();
        // Shared work list polled concurrently by the workers; each queued entry is handed to one
        // worker.
        final ConcurrentLinkedQueue<File> queue = new ConcurrentLinkedQueue<>();
        // queue all .ms files whose spectrum or tree output is missing
        for (File f : ms.listFiles(CliUtils.filterByExtensionIgnoreCache(".ms"))) {
            final File specFile = new File(config.getSpectraDir(), CliUtils.removeExtName(f) + ".ms");
            if ((!specFile.exists() || forceRecompute)) {
                queue.add(f);
                anyChange = true;
            }
        }
        // Spectrum files are listed now, before any worker runs, so spectrum files written in this
        // run are not queued by this scan. processExperiment writes their trees anyway when they
        // are missing.
        for (File f : config.getSpectraDir().listFiles(CliUtils.filterByExtensionIgnoreCache(".ms"))) {
            final File treeFile = new File(config.getTreeDir(), CliUtils.removeExtName(f) + ".json");
            if (!treeFile.exists() || forceRecompute) {
                queue.add(f);
                anyChange = true;
            }
        }

        System.out.println(queue.size() + " entries in job queue");

        // add several workers
        for (int i=0; i < workerCount; ++i) {
            futureList.add(executorService.submit(new Runnable() {
                @Override
                public void run() {
                    // initialize resources
                    Sirius sirius = config.getSirius();

                    // Each worker opens its own database connection and annotator, which are
                    // closed when the worker ends. An IOException ends only this worker and is
                    // printed.
                    try (final ChemicalDatabase db = config.getChemDB()) {
                        final AnnotateData annotation = config.getAnnotateData(db);

                        while (!queue.isEmpty()) {
                            final File f = queue.poll();
                            // Another worker can take the last entry between isEmpty and poll, so
                            // a null result is skipped and the loop checks the queue again.
                            if (f == null) continue;
                            processMs(reporter, config, annotation, sirius, f);
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                return;
                }
            }));
        }
        // wait until all workers have finished
        for (Future future : futureList) {
            try {
                // Blocks until this worker ends; worker failures are printed, not rethrown.
                future.get();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (ExecutionException e) {
                e.printStackTrace();
            }
        }
        // Entries left in the queue mean a worker stopped early, for example after failing to open
        // its database.
        if (queue.size() > 0)
            reporter.error(this, new RuntimeException("not all trees have been computed."));
        executorService.shutdown();
        return anyChange;
    }

    private void processMs(Reporter reporter, Configuration config, AnnotateData annotation, Sirius sirius, File f) {
        JenaMsParser parser = new JenaMsParser();
        // The reader stays open across both parse calls, so the second call continues after the
        // first compound.
        try (BufferedReader reader = KernelToNumpyConverter.getReader(f)) {
            try {
                Ms2Experiment exp = parser.parse(reader, f.toURI().toURL());
                if (exp != null) {
                    final String name = CliUtils.removeExtName(f);
                    processExperiment(reporter, config, annotation, sirius, f, name, exp);
                } else {
                    reporter.warn(this, f, "Cannot parse " + f.getAbsolutePath());
                }
                // A second successful parse on the same reader means the file holds more than one
                // compound; only the first one was processed.
                if (parser.parse(reader, f.toURI().toURL()) != null)
                    reporter.warn(this, f, "Multiple compounds within one .ms file are forbidden! These additional compounds will be ignored.");
            } catch (Exception e1) {
                // Any parse or processing exception skips only this file.
                e1.printStackTrace();
                reporter.reportSkipDueToError(this, f, e1.getMessage());
            }
        } catch (IOException e) {
            // Only failures in opening or closing the reader land here, and they are printed.
            e.printStackTrace();
        }
    }

    private void processExperiment(Reporter reporter, Configuration config, AnnotateData annotation, Sirius sirius, File f, String name, Ms2Experiment exp) {
        try {
            MutableMs2Experiment exp2;
            try {
                // An annotation failure skips the file. The annotated copy exp2 is used for the
                // checks and the tree computation below.
                exp2 = annotation.annotateData(exp);
            } catch (RuntimeException e) {
                e.printStackTrace();
                reporter.reportSkipDueToError(this, f, e.getMessage());
                return;
            }
            // Files above the configured maximal mass are skipped before any tree is computed.
            if (exp2.getIonMass() > config.getMaximalAllowedMass()) {
                reporter.reportSkipDueToError(this, f, "too large mass (" + exp.getIonMass() + ")");
                return;
            }
            final int minNumberOfExplainedPeaks = config.getMinNumberOfExplainedPeaks();
            // An InChI annotation is required on the annotated experiment; without one, no output
            // is written.
            if (exp2.getAnnotation(InChI.class) == null) {
                reporter.reportSkipDueToError(this, f, "no InChI found (" + name + ")");
                return;
            }

            // Holds the free-text fields of the source file. An empty map is the default when none
            // are present, which leads to the file-name fallback below.
            final Map<String, String> fields = (Map<String, String>)exp.getAnnotation(Map.class, new HashMap<String,String>());

            final String newName;
            // When SPECTRUMID is present, it becomes the output name instead of the file name.
            if (fields.containsKey("SPECTRUMID"))  {
                newName = fields.get("SPECTRUMID");

            } else newName = CliUtils.toFileName(CliUtils.removeExtName(f));

            // compute trees
            final File treeTarget = config.newTreeFile(newName);
            final File target = config.newSpecFile(newName);
            // An existing tree file is kept and not recomputed; only the spectrum file may still
            // be written.
            if (!treeTarget.exists()) {
                final IdentificationResult result = sirius.compute(exp2, exp2.getMolecularFormula(), true);
                sirius.beautifyTree(result, exp2);
                final FTree tree = result.getBeautifulTree();
                final FTree resolved = result.getResolvedTree();
                // Three checks apply: the beautified tree must exist, it must have at least the
                // configured number of vertices, and the resolved tree must explain more than one
                // peak. For example, with a minimum of 3, a five-vertex tree whose resolved tree
                // has one peak with positive intensity is still skipped. A skip here returns
                // before the spectrum file is written.
                if (tree == null || tree.numberOfVertices() < minNumberOfExplainedPeaks || numberOfExplainedPeaks(resolved) <= 1) {
                    reporter.reportSkipDueToError(this, target, "not enough peaks explained (" + name + ")");
                    return;
                }

                reporter.reportWriteFile(this, target, treeTarget);

                // The resolved tree, not the beautified one, is stored as JSON.
                new FTJsonWriter().writeTreeToFile(treeTarget, resolved);

            }
            // Written whenever it is missing, even if the tree already existed from an earlier
            // run.
            if (!target.exists()) {
                reporter.reportWriteFile(this, f, target);
                // write .ms file
                try (final BufferedWriter w = Files.newBufferedWriter(target.toPath(), Charset.forName("UTF-8"))) {
                    new JenaMsWriter().write(w, exp2);
                }
            }
        } catch (IOException e) {
            // I/O errors while writing are reported against the input file and end processing of
            // this file only.
            reporter.error(this, f, e);
        }
    }

    /**
     * Counts fragments whose Peak annotation exists and has positive intensity; fragments without
     * a peak, or with zero intensity, do not count.
     */
    private int numberOfExplainedPeaks(FTree tree) {
        FragmentAnnotation<Peak> ano = tree.getFragmentAnnotationOrNull(Peak.class);
        int x = 0;
        for (Fragment f : tree) {
            if (ano.get(f)!=null && ano.get(f).getIntensity()>0d) ++x;
        }
        return x;
    }



    @Override
    public String getName() {
        return "compute-trees";
    }

    @Override
    public String getDescription() {
        return "parse MGF files from GNPS, annotates compounds, compute trees";
    }
}
