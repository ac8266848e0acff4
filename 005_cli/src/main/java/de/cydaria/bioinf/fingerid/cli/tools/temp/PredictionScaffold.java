/*
 * Evaluates fingerprint-based compound identification over a set of spectrum files whose true
 * structure is known from an InChI annotation. The prediction model, chemical database and
 * Fingerblast searcher are loaded once and shared by every file. For each file, the code computes
 * a fragmentation tree for the given molecular formula, predicts a probability fingerprint from
 * the preprocessed spectrum, and searches the database candidates with that formula. It tallies
 * the rank of the true compound into top-1/2/5/10 counters and reports a percentage summary after
 * closing the database and shutting down the prediction.
 */
package de.cydaria.bioinf.fingerid.cli.tools.temp;

import de.cydaria.bioinf.ChemistryBase.algorithm.Scored;
import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.fp.Fingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.ProbabilityFingerprint;
import de.cydaria.bioinf.ChemistryBase.ms.Ms2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FTree;
import de.cydaria.bioinf.ChemistryBase.ms.utils.SimpleSpectrum;
import de.cydaria.bioinf.babelms.MsExperimentParser;
import de.cydaria.bioinf.chemdb.ChemicalDatabase;
import de.cydaria.bioinf.chemdb.FingerprintCandidate;
import de.cydaria.bioinf.fingerid.Prediction;
import de.cydaria.bioinf.fingerid.SpectralPreprocessor;
import de.cydaria.bioinf.fingerid.blast.Fingerblast;
import de.cydaria.bioinf.fingerid.cli.AnnotateData;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;
import de.cydaria.bioinf.sirius.IdentificationResult;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

public class PredictionScaffold implements CliTool {

    @Override
    public String getName() {
        return null;
    }

    @Override
    public String getDescription() {
        return null;
    }

    @Override
    public void run(ToolSet tools, Configuration config, Reporter reporter) {
        final PredictionScaffold thisTool = this;

        final ConcurrentLinkedQueue<File> files = new ConcurrentLinkedQueue<>();
        // The queue is filled with the configured independent files, which become the per-compound
        // inputs of the loop below.
        if (files.isEmpty()) files.addAll(Arrays.asList(config.getIndependentFiles()));

        final Prediction prediction;
        final ChemicalDatabase db;
        final Fingerblast fpblast;
        // If the model, database or scoring setup fails to load, the error is reported and the run
        // returns before any file is processed.
        try {prediction = Prediction.loadFromFile(config.fingeridFile());
            db = config.getFingerprintDb();
            fpblast = new Fingerblast(config.getScoringMethod(prediction), db);


        } catch (IOException e) {
            reporter.error(this, e);
            return;
        }
        final AnnotateData annotateData = new AnnotateData(db, config.getSirius(), config.getIonMode(), config.getAllowedIonizations());
        final MsExperimentParser parser = new MsExperimentParser();
        final SpectralPreprocessor preprocessor = new SpectralPreprocessor(config.getSirius().getMs2Analyzer());
        // Single-element arrays serve as mutable counters shared across loop iterations.
        int[] top1 = new int[]{0}, top2 = new int[]{0}, top5 = new int[]{0}, top10 = new int[]{0}, overall=new int[]{0};
        for (File f : files) {
            try {
                // Only the first experiment parsed from each file is annotated and evaluated.
                final Ms2Experiment experiment = annotateData.annotateData(
                        parser.getParser(f).parseFromFile(f).get(0)
                );
                if (experiment.getAnnotation(InChI.class) == null) {
                    reporter.reportSkip(thisTool, f);
                    continue;
                }
                final List<FingerprintCandidate> referenceCandidates = db.lookupFingerprintsByInchis(
                        Arrays.asList(experiment.getAnnotation(InChI.class).key2D())
                );
                // A compound whose 2D InChI key has no database entry is dropped without a report
                // and is not counted.
                if (referenceCandidates.isEmpty()) continue;
                // The reference fingerprint is masked to the predictor's fingerprint version so it
                // can be compared bit for bit with the predicted fingerprint in the performance
                // report.
                final Fingerprint realFp = prediction.getFingerid().getMaskedFingerprintVersion().mask(referenceCandidates.get(0).getFingerprint().asArray());
                final InChI inchi = experiment.getAnnotation(InChI.class);
                if (experiment.getMolecularFormula()==null || inchi==null) {
                    reporter.reportSkip(thisTool, f);
                    continue;
                }
                reporter.report(thisTool, "process compound " + f.getName());
                IdentificationResult result;
                try {
                    // The tree is computed only for the experiment's known formula; a
                    // RuntimeException is printed, warned about, and the file is skipped.
                    result = config.getSirius().compute(
                            experiment,
                            experiment.getMolecularFormula(),
                            true);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    reporter.warn(thisTool, f, "error while computing tree");
                    continue;
                }
                final FTree tree = result.getResolvedTree();
                if (tree==null) {
                    reporter.warn(thisTool, f, "no tree found for molecular formula: " + experiment.getMolecularFormula());
                    continue;
                }
                // The tree is preprocessed first; the spectrum and precursor mass are then both
                // derived from that same tree.
                preprocessor.preprocessTrees(tree);
                final SimpleSpectrum spectrum = preprocessor.preprocess(experiment, tree);
                double precursor = preprocessor.getPrecursorMass(tree);

                ProbabilityFingerprint platts = prediction.predictProbabilityFingerprint(spectrum, tree, precursor);
                // The search is limited to candidates matching the tree root's formula and is
                // scored against the predicted fingerprint.
                List<Scored<FingerprintCandidate>> results = fpblast.search(tree.getRoot().getFormula(), platts);
                int rank = -1;
                // Linear scan for the first candidate whose 2D InChI key equals the annotated one;
                // rank is 1-based, so a match at index 0 gives rank 1.
                for (int k=0; k < results.size(); ++k) {
                    Scored<FingerprintCandidate> res = results.get(k);
                    if (res.getCandidate().getInchiKey2D().equals(experiment.getAnnotationOrThrow(InChI.class).key2D())) {
                        rank = k+1;
                        break;
                    }
                }
                // A compound missing from the result list is only warned about and is left out of
                // the overall count.
                if (rank < 0) {
                    reporter.warn(thisTool, f, "correct compound not found in database");
                    continue;
                }

                reporter.report(thisTool, "found compound at rank " + rank + " / " + results.size() + " with score " + results.get(rank-1).getScore() + " and prediction performance " + platts.getPerformance(
                        realFp.asBooleans()
                ) + "\n");
                // The counters are cumulative: rank 3 increments top5 and top10 but not top1 or
                // top2, and overall counts only compounds that were ranked.
                ++overall[0];
                if (rank==1) ++top1[0];
                if (rank<=2) ++top2[0];
                if (rank<=5) ++top5[0];
                if (rank<=10) ++top10[0];



            } catch (IOException e) {
                // An I/O failure on one file is reported, and the loop continues with the next
                // file.
                reporter.error(thisTool, f, e);
            }

        }
        try {
            // A failure to close the database is only printed, so the summary is still produced.
            db.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        prediction.shutdown();

        // percentage contributed by a single compound
        double overallf = 100d/overall[0];
        // Percentages are truncated to integers: with 8 ranked compounds and 3 at top 1, overallf
        // is 12.5, and 3 × 12.5 = 37.5 is printed as 37.
        reporter.report(this, String.format(Locale.US,
                "Results:\n" +
                        "Independent ranks:\n" +
                        "Top 1 = %d of %d (%3d %%)\nTop 2 = %d of %d (%3d %%)\nTop 5 = %d of %d (%3d %%)\nTop 10 = %d of %d (%3d %%)\n",
                top1[0], overall[0], (int)(top1[0]*overallf),
                top2[0], overall[0], (int)(top2[0]*overallf),
                top5[0], overall[0], (int)(top5[0]*overallf),
                top10[0], overall[0], (int)(top10[0]*overallf)));

    }
}
