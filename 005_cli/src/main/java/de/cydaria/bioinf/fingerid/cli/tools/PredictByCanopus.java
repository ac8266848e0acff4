/*
 * Predicts compound classes for every ".ms" file in the directory given as the first argument and
 * writes two tab-separated tables whose paths start with the second argument. Models are loaded
 * from fixed files in the working directory before any file is read. For each experiment, a
 * fragmentation tree is computed for its stated molecular formula and turned into a fingerprint
 * prediction. That fingerprint is then fed to the classifier, which yields one probability row and
 * one decision-value row. A class index file is written once, after the first experiment.
 */
package de.cydaria.bioinf.fingerid.cli.tools;

import de.cydaria.bioinf.ChemistryBase.fp.ClassyfireProperty;
import de.cydaria.bioinf.ChemistryBase.fp.FPIter;
import de.cydaria.bioinf.ChemistryBase.fp.ProbabilityFingerprint;
import de.cydaria.bioinf.ChemistryBase.ms.Ms2Experiment;
import de.cydaria.bioinf.ChemistryBase.utils.FileUtils;
import de.cydaria.bioinf.canopus.Canopus;
import de.cydaria.bioinf.fingerid.Prediction;
import de.cydaria.bioinf.fingerid.SpectralPreprocessor;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;
import de.cydaria.bioinf.sirius.IdentificationResult;
import de.cydaria.bioinf.sirius.Sirius;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PredictByCanopus implements CliTool {
    @Override
    public void run(ToolSet tools, Configuration config, Reporter reporter) throws IOException {
        // The first argument is the input directory and the second is the prefix for both output
        // files.
        File zodiacDir = new File(config.getArgs()[0]);
        PrintStream canopusOutput = new PrintStream(config.getArgs()[1]+".prob.csv");
        PrintStream canopusOutputBinary = null;
        final Canopus canopus;
        final Prediction csi;
        final Sirius sirius;
        try {
            // If opening the second stream or loading any model fails, the catch closes whichever
            // streams are already open and rethrows.
            canopusOutputBinary = new PrintStream(config.getArgs()[1]+".binary.csv");


            // Both model files are resolved relative to the working directory, not to the input
            // directory.
            canopus = Canopus.loadFromFile(new File("canopus.data.gz"));
            csi = Prediction.loadFromFile(new File("fingerid.data"));
            sirius = new Sirius("tqtof");
        } catch (Throwable e) {
            canopusOutput.close();
            if (canopusOutputBinary != null) canopusOutputBinary.close();
            throw e;
        }

        boolean canopusSummary=false;

        try {
            for (File f : zodiacDir.listFiles()) {
                if (f.getName().endsWith(".ms")) {
                    System.out.println("Process " + f.getName());
                    // Only the first experiment parsed from each file is used.
                    final Ms2Experiment exp = sirius.parseExperiment(f).next();
                    canopusOutput.print(exp.getName());
                    canopusOutputBinary.print(exp.getName());

                    canopusOutput.print('\t');
                    canopusOutputBinary.print('\t');

                    canopusOutput.print(exp.getMolecularFormula());
                    canopusOutputBinary.print(exp.getMolecularFormula());
                    canopusOutput.print('\t');
                    canopusOutputBinary.print('\t');

                    canopusOutput.print(exp.getPrecursorIonType());
                    canopusOutputBinary.print(exp.getPrecursorIonType());
                    // The tree is computed only for the formula stored in the experiment, so every
                    // row depends on that formula being present.
                    final IdentificationResult ir = sirius.compute(exp, exp.getMolecularFormula(), true);

                    SpectralPreprocessor.Preprocessed pre = SpectralPreprocessor.preprocess(sirius, ir, exp);
                    ProbabilityFingerprint fp = csi.predictProbabilityFingerprint(pre.spectrum, pre.tree, pre.precursorMz);
                    ProbabilityFingerprint can = canopus.predictClassificationFingerprint(exp.getMolecularFormula(), fp);

                    final List<String> compoundClasses = new ArrayList<>();

                    // The decision values come in the same order as the classification
                    // fingerprint's iteration, so relativeIndex walks both in step.
                    final double[] decs = canopus.predictDecisionValues(exp.getMolecularFormula(), fp, false);
                    int relativeIndex=0;
                    for (FPIter i : can) {
                        ClassyfireProperty p = (ClassyfireProperty) i.getMolecularProperty();
                        // A class is listed on the console only from probability 0.33 upward,
                        // rounded to a percentage. For example, 0.334 gives "Name: 33", and 0.329
                        // is left out.
                        if (i.getProbability()>=0.33) {
                            compoundClasses.add(String.format(Locale.US, "%s: %d", p.getName(), (int)Math.round(i.getProbability()*100d)));
                        }
                        canopusOutput.print('\t');
                        canopusOutput.print(i.getProbability());
                        canopusOutputBinary.print('\t');
                        canopusOutputBinary.print(decs[relativeIndex]);
                        ++relativeIndex;
                    }
                    System.out.println(exp.getName() + ": " + compoundClasses.toString());

                    // Each row is flushed as soon as it is complete, so rows already written
                    // survive if a later file fails.
                    canopusOutput.print("\n");
                    canopusOutput.flush();
                    canopusOutputBinary.print("\n");
                    canopusOutputBinary.flush();

                    // The index columns follow the iteration order of the first experiment's
                    // classification fingerprint, matching the per-class columns of that row.
                    if (!canopusSummary) {
                        canopusSummary = true;
                        try (final BufferedWriter bw = FileUtils.getWriter(new File("canopus_index.csv"))) {
                            for (FPIter i : can) {
                                ClassyfireProperty p = (ClassyfireProperty) i.getMolecularProperty();
                                bw.write(i.getIndex() + "\t" + p.getChemontIdentifier() + "\t" + p.getName() + "\t" + p.getParentId() + "\t" + p.getDescription());
                                bw.newLine();
                            }
                        }
                    }
                }
            }
        } finally {
            // Runs even if processing fails, so the prediction model is shut down and both tables
            // are closed.
            csi.shutdown();
            canopusOutput.close();
            canopusOutputBinary.close();
        }
    }


    @Override
    public String getName() {
        return "canopus-predict";
    }

    @Override
    public String getDescription() {
        return "";
    }
}
