/*
 * Turns spectrum files named on the command line into per-candidate input files: a kernel file and
 * a database-candidate fingerprint file. Sirius parses each experiment and returns up to five
 * formula explanations, and only those scoring near the best are kept. For each kept formula, the
 * spectrum is preprocessed against its tree and kernel values are computed from the prediction
 * model in `fingerid.data`. Structures with that formula are also looked up in the chemical
 * database. Failing output for a candidate removes both of its files.
 */
package de.cydaria.bioinf.fingerid.cli.tools;

import de.cydaria.bioinf.ChemistryBase.ms.Ms2Experiment;
import de.cydaria.bioinf.babelms.CloseableIterator;
import de.cydaria.bioinf.chemdb.ChemicalDatabase;
import de.cydaria.bioinf.chemdb.DatabaseException;
import de.cydaria.bioinf.chemdb.FingerprintCandidate;
import de.cydaria.bioinf.fingerid.Kernel;
import de.cydaria.bioinf.fingerid.Prediction;
import de.cydaria.bioinf.fingerid.SpectralPreprocessor;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;
import de.cydaria.bioinf.sirius.IdentificationResult;
import de.cydaria.bioinf.sirius.IsotopePatternHandling;
import de.cydaria.bioinf.sirius.Sirius;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DownloadCandidates implements CliTool {

    @Override
    public void run(ToolSet tools, Configuration config, Reporter reporter) {
        try (ChemicalDatabase db = config.getChemDB()) {
            final Sirius sirius = config.getSirius();
            // Read from the working directory. It is shut down once the loop ends, whether or not
            // an exception is thrown.
            final Prediction prediction = Prediction.loadFromFile(new File("fingerid.data"));
            try {
            // An IOException raised for one input file is caught inside this loop, so processing
            // continues with the next file name.
            for (String filename : config.getArgs()) {
                try (final CloseableIterator<Ms2Experiment> expIter = sirius.parseExperiment(new File(filename))) {
                    while (expIter.hasNext()) {
                        final Ms2Experiment exp = expIter.next();
                        // At most five formula explanations are requested; with no explanation the
                        // experiment is skipped.
                        final List<IdentificationResult> results = sirius.identify(exp, 5, true, IsotopePatternHandling.both);
                        if (results.isEmpty()) continue;
                        // The lower of best-5 and 80% of best. Best 30 gives min(25, 24) = 24;
                        // best 10 gives min(5, 8) = 5. Empty results are skipped, and the loop
                        // stops at the first score below.
                        final double scoreThreshold = Math.min(results.get(0).getScore() - 5, results.get(0).getScore() * 0.8);
                        final List<IdentificationResult> candidatesWeWantToDealWith = new ArrayList<IdentificationResult>();
                        // Keeping stops at the first score below the threshold, which relies on
                        // results arriving best first.
                        for (IdentificationResult k : results) {
                            if (k.getScore() < scoreThreshold) break;
                            else candidatesWeWantToDealWith.add(k);
                        }
                        // The rank is formatted with "%2d", so ranks below 10 carry a leading
                        // space, e.g. "spec.ms_ 1_C6H12O6.candidates".
                        int rank = 0;
                        for (IdentificationResult result : candidatesWeWantToDealWith) {
                            ++rank;
                            // Both files are named after the input path, rank and formula, and
                            // land beside the input file.
                            try (final PrintStream fingerprintWriter = new PrintStream(String.format(Locale.US, "%s_%2d_%s.candidates", filename, rank, result.getMolecularFormula().toString()));
                                 final PrintStream kernelWriter = new PrintStream(String.format(Locale.US, "%s_%2d_%s.kernels", filename, rank, result.getMolecularFormula().toString()))) {
                            final SpectralPreprocessor.Preprocessed input = SpectralPreprocessor.preprocess(sirius, result, exp);
                            final double[][] kernels = prediction.computeKernelValues(input.spectrum, input.tree, input.precursorMz);


                            // Row k of `kernels` belongs to kernel method k, written as the method
                            // name followed by its tab-separated values.
                            final Kernel[] kernelNames = prediction.getKernelMethods();
                            for (int k = 0; k < kernelNames.length; ++k) {
                                kernelWriter.print(kernelNames[k].getName());
                                for (double val : kernels[k]) {
                                    kernelWriter.print('\t');
                                    kernelWriter.print(val);
                                }
                                kernelWriter.print("\n");
                            }
                            // Each candidate line holds the 2D InChI key, a tab, and the full
                            // fingerprint as a 0/1 string.
                            final List<FingerprintCandidate> candidates = db.lookupStructuresAndFingerprintsByFormula(result.getMolecularFormula());
                            for (FingerprintCandidate fc : candidates) {
                                fingerprintWriter.print(fc.getInchiKey2D());
                                fingerprintWriter.print('\t');
                                fingerprintWriter.println(fc.getFingerprint().toOneZeroString());
                            }
                            fingerprintWriter.close();
                            kernelWriter.close();
                            } catch (Exception e) {
                                new File(String.format(Locale.US, "%s_%2d_%s.candidates", filename, rank, result.getMolecularFormula().toString())).delete();
                                new File(String.format(Locale.US, "%s_%2d_%s.kernels", filename, rank, result.getMolecularFormula().toString())).delete();
                                throw e;
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            } finally {
                // The prediction model is shut down however the file loop ends; the database
                // closes with the outer try.
                prediction.shutdown();
            }
        } catch (DatabaseException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getName() {
        return "iokr-preprocess";
    }

    @Override
    public String getDescription() {
        return "download-candidates [FILENAME]";
    }
}
