/*
 * Predicts a probability fingerprint for each JSON tree that has a matching .ms file. It searches
 * the database, limited to biological compounds, for candidates of the tree's root formula and
 * writes one tab-separated line per instance to a new output file. run checks the three path
 * arguments and refuses an existing output file. It then loads the database, the Prediction model,
 * the Fingerblast scorer and the writer, and loops over the trees. format builds each line from
 * the known InChI, the first hit and the predicted probabilities. The fields are set in run and
 * used only there.
 */
package de.cydaria.bioinf.fingerid.cli.tools.confidence;

import de.cydaria.bioinf.ChemistryBase.algorithm.Scored;
import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.fp.ProbabilityFingerprint;
import de.cydaria.bioinf.ChemistryBase.ms.MutableMs2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FTree;
import de.cydaria.bioinf.ChemistryBase.ms.utils.SimpleSpectrum;
import de.cydaria.bioinf.babelms.GenericParser;
import de.cydaria.bioinf.babelms.MsExperimentParser;
import de.cydaria.bioinf.babelms.json.FTJsonReader;
import de.cydaria.bioinf.chemdb.BioFilter;
import de.cydaria.bioinf.chemdb.ChemicalDatabase;
import de.cydaria.bioinf.chemdb.DatabaseException;
import de.cydaria.bioinf.chemdb.FingerprintCandidate;
import de.cydaria.bioinf.fingerid.Prediction;
import de.cydaria.bioinf.fingerid.SpectralPreprocessor;
import de.cydaria.bioinf.fingerid.blast.Fingerblast;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.CliUtils;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.List;

public class PredictFingerprints implements CliTool {

    private ChemicalDatabase db;
    private MsExperimentParser parser;
    private SpectralPreprocessor preprocessor;


    @Override
    public void run(ToolSet tools, Configuration config, Reporter reporter) {

        File ms = Paths.get(config.getArgs()[0]).toFile();
        File treeDir = Paths.get(config.getArgs()[1]).toFile();
        // The arguments are the spectra directory, the tree directory and the output file.
        File outputFile = Paths.get(config.getArgs()[2]).toFile();

        if (!ms.exists()) {
            reporter.error(this, new FileNotFoundException("no spectra dir given"));
            return;
        }

        if (!treeDir.isDirectory()) {
            reporter.error(this, new FileNotFoundException("no tree dir given"));
            return;
        }

        if (outputFile.exists()) {
            reporter.error(this, new FileNotFoundException("outputfile already exists"));
            return;
        }

        try {
            db = config.getFingerprintDb();
            db.setBioFilter(BioFilter.ONLY_BIO);
        } catch (DatabaseException e) {
            reporter.error(this, e);
            return;
        }

        // Starts as null so the error path below can tell whether the model was loaded and needs
        // shutdown.
        Prediction prediction = null;
        final Fingerblast fpblast;
        final BufferedWriter writer;
        try {
            prediction = Prediction.loadFromFile(config.fingeridFile());
            fpblast = new Fingerblast(config.getScoringMethod(prediction), db);
            prediction.getFingerid().getMaskedFingerprintVersion();
            writer = new BufferedWriter(new FileWriter(outputFile));
        } catch (IOException e) {
            reporter.error(this, e);
            try {
                if (prediction != null) prediction.shutdown();
                db.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return;
        }

        parser = new MsExperimentParser();
        preprocessor = new SpectralPreprocessor(config.getSirius().getMs2Analyzer());

        System.out.println("start");
        // Iterates trees, not spectra; a tree with no .ms file of the same name is passed over
        // silently.
        for (File treeFile : treeDir.listFiles(CliUtils.filterByExtensionIgnoreCache(".json"))) {
            String name = CliUtils.removeExtName(treeFile);
            File msFile = new File(ms, name + ".ms");
            if (msFile.exists()) {
                // run prediction
                reporter.report(this,"predict " + name);
                try {
                    // Only the first compound in the .ms file is used.
                    final MutableMs2Experiment experiment = new MutableMs2Experiment(
                            parser.getParser(msFile).parseFromFile(msFile).get(0));
                    final FTree tree = (FTree) new GenericParser(new FTJsonReader()).parseFromFile(treeFile).get(0);
                    // The formula explained by the tree root replaces the one in the .ms file, so
                    // prediction and search both use the tree's formula.
                    experiment.setMolecularFormula(tree.getRoot().getFormula());
                    // The InChI from the .ms file is the known structure written to the output; an
                    // instance without one is skipped.
                    InChI correctInchi = experiment.getAnnotation(InChI.class);
                    if (correctInchi == null) {
                        reporter.warn(this, "inchi unknown for " + experiment.getName());
                        continue;
                    }
                    // The tree is preprocessed before the spectrum and the precursor mass are
                    // derived from it.
                    preprocessor.preprocessTrees(tree);
                    final SimpleSpectrum spectrum = preprocessor.preprocess(experiment, tree);
                    final double precursor = preprocessor.getPrecursorMass(tree);
                    final ProbabilityFingerprint platts = prediction.predictProbabilityFingerprint(spectrum, tree, precursor);

                    final List<Scored<FingerprintCandidate>> results = fpblast.search(tree.getRoot().getFormula(),  platts);

                    // An empty search writes no line, so the output can have fewer lines than
                    // there are trees.
                    if (results.size()==0) {
                        reporter.warn(this, "no candidates for instance " + experiment.getName());
                    } else {
                        writer.write(format(name, correctInchi, platts, results));
                        writer.newLine();
                        // Flushing after each line keeps the lines already written if a later
                        // instance fails.
                        writer.flush();
                    }
                } catch (IOException e) {
                    reporter.warn(this, "IOException for instance " + name +":\n" + e.getMessage());
                } catch (RuntimeException e) {
                    reporter.warn(this, "some error happened for instance " + name +":\n" + e.getMessage());
                    reporter.error(this, e);
                }
            }
        }
        try {
            writer.close();
            db.close();
            prediction.shutdown();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requires a non-empty hit list, which run checks, and takes the first hit. Columns are the
     * name, the correct 2D key and 2D InChI, the hit's 2D key and 2D InChI, the hit's fingerprint
     * as one 0/1 string, then one column per predicted probability.
     */
    private String format(String name, InChI correct, ProbabilityFingerprint platts, List<Scored<FingerprintCandidate>> hits) {
        final StringBuilder builder = new StringBuilder();
        final Scored<FingerprintCandidate> bestHit = hits.get(0);
        builder.append(name);
        builder.append("\t");
        builder.append(correct.key2D());
        builder.append("\t");
        builder.append(correct.in2D);
        builder.append("\t");
        builder.append(bestHit.getCandidate().getInchiKey2D());
        builder.append("\t");
        builder.append(bestHit.getCandidate().getInchi().in2D);
        builder.append("\t");
        boolean[] bools = bestHit.getCandidate().getFingerprint().toBooleanArray();
        // Bits are joined without separators, so true, false, true gives 101.
        for (boolean bool : bools) {
            builder.append(bool ? '1' : '0');
        }
        final double[] doubles = platts.toProbabilityArray();
        for (double aDouble : doubles) {
            // A tab comes before each probability, which closes the bit-string column; with no
            // probabilities the line ends with the bits.
            builder.append("\t");
            builder.append(aDouble);
        }
        return builder.toString();
    }

    @Override
    public String getName() {
        return "predict-fp";
    }

    @Override
    public String getDescription() {
        return "predict fingerprints for given trees and ms files";
    }
}
