/*
 * Turns each single-compound .ms spectrum in a directory into a fragmentation tree explained by a
 * molecular formula other than the annotated one, and writes it as JSON into an output directory.
 * run checks both path arguments, opens the fingerprint database limited to biological compounds
 * and takes the mass tolerance from the default MS2 profile. It then calls processMs for each
 * spectrum whose tree is missing, or for every spectrum when forced. processMs parses the first
 * compound and passes it to processExperiment. processExperiment annotates it, draws a random
 * differing database formula, computes the tree and writes it. The fields db and massDeviation are
 * set in run and read by processExperiment, so run must set them first.
 */
package de.cydaria.bioinf.fingerid.cli.tools.confidence;

import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.ms.Deviation;
import de.cydaria.bioinf.ChemistryBase.ms.Ms2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.MutableMs2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FTree;
import de.cydaria.bioinf.babelms.ms.JenaMsParser;
import de.cydaria.bioinf.chemdb.BioFilter;
import de.cydaria.bioinf.chemdb.ChemicalDatabase;
import de.cydaria.bioinf.chemdb.DatabaseException;
import de.cydaria.bioinf.chemdb.FormulaCandidate;
import de.cydaria.bioinf.fingerid.cli.AnnotateData;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.CliUtils;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;
import de.cydaria.bioinf.sirius.IdentificationResult;
import de.cydaria.bioinf.sirius.Sirius;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

public class CreateNegativeData implements CliTool {

    /**
     * Opened in run before any spectrum is handled and closed only after the loop over all files;
     * processExperiment draws its candidate formulas from it.
     */
    private ChemicalDatabase db;
    /**
     * Tolerance for looking up database formulas near the annotated ion mass.
     */
    private Deviation massDeviation;

    @Override
    public void run(ToolSet tools, Configuration config, Reporter reporter) {

        // The first argument is the spectra directory and the second the output tree directory;
        // with fewer than two arguments this indexing throws before any check runs.
        File ms = Paths.get(config.getArgs()[0]).toFile();
        Path treeDir = Paths.get(config.getArgs()[1]); // write instances here

        if (!ms.exists()) {
            reporter.error(this, new FileNotFoundException("no spectra dir given"));
            return;
        }

        if (!Files.exists(treeDir)) {
            reporter.error(this, new FileNotFoundException("no output tree dir given"));
            return;
        }

        // Either flag recomputes every spectrum and overwrites its tree; otherwise a spectrum
        // whose tree file already exists is skipped.
        boolean forceRecompute = (config.hasArg("-f") || config.hasArg("--force"));

        try {
            db = config.getFingerprintDb();
            // The filter limits the formula lookup in processExperiment to biological compounds.
            db.setBioFilter(BioFilter.ONLY_BIO);
        } catch (DatabaseException e) {
            reporter.error(this, e);
            return;
        }

        final Sirius sirius = config.getSirius();
        massDeviation = sirius.getMs2Analyzer().getDefaultProfile().getAllowedMassDeviation();

        // One annotator is built once and shared by all files, using the same database, ion mode
        // and allowed ionizations.
        AnnotateData annotation = new AnnotateData(db, sirius, config.getIonMode(), config.getAllowedIonizations());

        for (File f : ms.listFiles(CliUtils.filterByExtensionIgnoreCache(".ms"))) {
            // The tree name mirrors the spectrum name: spectra/abc.ms maps to treeDir/abc.json,
            // and that file's existence decides the skip.
            File treeFile = new File(treeDir.toFile(), CliUtils.removeExtName(f) + ".json");
            if (!treeFile.exists() || forceRecompute) {
                // compute tree with an incorrect molecular formula
                processMs(reporter, config, annotation, sirius, f, treeDir);
            }
        }
        // A failure while closing is only printed, not passed to the reporter.
        try {
            db.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The parser and the reader serve both parse calls. Any exception thrown while parsing or
     * processing becomes a skip report for this file, so run moves on to the next file. That
     * includes the RuntimeException for matching formulas.
     */
    private void processMs(Reporter reporter, Configuration config, AnnotateData annotation, Sirius sirius, File f, Path treeDir) {
        final JenaMsParser parser = new JenaMsParser();
        try (final BufferedReader reader = new BufferedReader(new FileReader(f))) {
            try {
                Ms2Experiment parsedExperiment = parser.parse(reader, f.toURI().toURL());
                if (parsedExperiment != null) {
                    processExperiment(reporter, config, annotation, sirius, f, CliUtils.removeExtName(f), parsedExperiment, treeDir);
                }

                // The reader continues after the first compound, so a non-null result means the
                // file held a second one.
                final Ms2Experiment additionalExperiment = parser.parse(reader, f.toURI().toURL());
                if (additionalExperiment != null) {
                    reporter.warn(this, f, "Multiple compounds within one .ms file are forbidden! These additional compounds will be ignored.");
                }
            } catch (Exception ex) {
                reporter.reportSkipDueToError(this, f, ex.getMessage());
            }

        } catch (IOException e) {
            // Failures from opening or closing the file are only printed.
            e.printStackTrace();
        }
    }

    /**
     * An annotation failure skips the file. An IOException from the later steps is reported as an
     * error for the file, while other runtime exceptions reach processMs.
     */
    private void processExperiment(Reporter reporter, Configuration config, AnnotateData annotation, Sirius sirius, File f, String name, Ms2Experiment exp, Path treeDir) {

        try {
            MutableMs2Experiment exp2;
            try {
                // The annotated copy supplies the correct formula, ion mass and precursor ion type
                // read below.
                exp2 = annotation.annotateData(exp);
            } catch (RuntimeException e) {
                e.printStackTrace();
                reporter.reportSkipDueToError(this, f, e.getMessage());
                return;
            }

            config.getMinNumberOfExplainedPeaks();

            // The tree is named after the .ms file: run() skips spectra by that name and
            // predict-fp pairs <name>.json with <name>.ms.
            final File treeTarget = treeDir.resolve(name + ".json").toFile();



            // compute tree with wrong molecular formula
            // at first, pick a random database formula that differs from the annotated one
            List<FormulaCandidate> candidates = db.lookupMolecularFormulas(exp2.getIonMass(), massDeviation, exp2.getPrecursorIonType());
            // The shuffle makes the pick random, and the first candidate whose formula differs is
            // taken. For example, with candidates C6H12O6 and C7H16O5 and correct formula C6H12O6,
            // C7H16O5 is chosen in either order.
            Collections.shuffle(candidates);
            MolecularFormula wrongMolecularFormula = null;
            for (FormulaCandidate candidate : candidates) {
                if (!candidate.getFormula().equals(exp2.getMolecularFormula())) {
                    System.out.println("found wrong mf: "+ candidate.getFormula().formatByHill()+ " " + exp2.getMolecularFormula().formatByHill());
                    wrongMolecularFormula = candidate.getFormula();
                    break;
                }
            }
            // An empty candidate list, or one holding only the correct formula, leaves this null
            // and the file gets a warning and no tree.
            if (wrongMolecularFormula==null) {
                reporter.warn(this, f, "no incorrect molecular formula found in database");
                return;
            }

            final IdentificationResult result = sirius.compute(exp2, wrongMolecularFormula, true);
            System.out.println(result.getScore());
            System.out.println(result.getMolecularFormula());
            // Compared by Hill notation. A result carrying the correct formula would not be a tree
            // for an incorrect formula, so it is thrown and processMs reports the file as skipped.
            if (result.getMolecularFormula().formatByHill().equals(exp2.getMolecularFormula().formatByHill()))
            {
                System.out.println("Error for instance "+ name);
                System.out.println(result.getMolecularFormula().formatByHill());
                System.out.println(exp2.getMolecularFormula().formatByHill());
                throw new RuntimeException("MFs are matching");
            }
            final FTree tree = result.getResolvedTree();
            // A result without a resolved tree is skipped and nothing is written.
            if (tree == null) {
                reporter.reportSkipDueToError(this, f, "tree null (" + name + ")");
                return;
            }
            // The write is reported before it happens, so an IOException from writing follows the
            // report.
            reporter.reportWriteFile(this, f, treeTarget);
            result.writeTreeToFile(treeTarget);
        } catch (IOException e) {
            reporter.error(this, f, e);
        }
    }

    @Override
    public String getName() {
        return "compute-incorrect-tree";
    }

    @Override
    public String getDescription() {
        return "compute trees with a wrong MF";
    }
}
