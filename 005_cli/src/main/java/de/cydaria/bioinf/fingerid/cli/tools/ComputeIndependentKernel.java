/*
 * Builds test-set data for a list of independent spectrum files against a loaded prediction model:
 * one fingerprint row and one InChI row per file, one kernel matrix per kernel method, and one
 * matrix for ALIGNF. The files are sorted by lower-cased name, and both passes iterate that same
 * array, so row i in fingerprints.txt, inchis.txt and every .kernel file refers to the same
 * compound. The first pass needs only each file's InChI annotation. The second pass runs the
 * SIRIUS tree computation and spectral preprocessing for each file. The prediction is shut down in
 * the finally block whether the run succeeds or fails.
 */
package de.cydaria.bioinf.fingerid.cli.tools;

import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.fp.ArrayFingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.BooleanFingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.Fingerprint;
import de.cydaria.bioinf.ChemistryBase.ms.Ms2Experiment;
import de.cydaria.bioinf.chemdb.ChemicalDatabase;
import de.cydaria.bioinf.chemdb.DatabaseException;
import de.cydaria.bioinf.chemdb.FingerprintCandidate;
import de.cydaria.bioinf.fingerid.Fingerprinter;
import de.cydaria.bioinf.fingerid.Kernel;
import de.cydaria.bioinf.fingerid.KernelToNumpyConverter;
import de.cydaria.bioinf.fingerid.Prediction;
import de.cydaria.bioinf.fingerid.SpectralPreprocessor;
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
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openscience.cdk.exception.CDKException;

public class ComputeIndependentKernel implements CliTool {
    @Override
    public void run(ToolSet tools, final Configuration config, final Reporter reporter) throws IOException {
        Sirius sirius = config.getSirius();
        // Loaded before the try, so the finally shutdown runs only once a prediction exists.
        final Prediction prediction = Prediction.loadFromFile(config.fingeridFile());
        try {
        final File[] files = config.getIndependentFiles();
        // Case-insensitive name order fixes the row order shared by all output files; for example,
        // "b.ms" sorts after "A.ms".
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
            }
        });

        final File kernelDir = new File(config.getRootDirectory(), "independent-kernels");
        // The text outputs below are truncated and rewritten each time the tool runs.
        if (!kernelDir.exists()) kernelDir.mkdirs();
        // compute fingerprints
        try {
            // Uses the same fingerprint version that the model's mask is built on, so locally
            // computed fingerprints line up with those from the database.
            Fingerprinter fingerprinter = Fingerprinter.getFor(prediction.getFingerid().getMaskedFingerprintVersion().getMaskedFingerprintVersion());
            PrintStream fingerprints = new PrintStream(new File(kernelDir, "fingerprints.txt"));
            PrintStream inchis = new PrintStream(new File(kernelDir, "inchis.txt"));
            try (final ChemicalDatabase db = new ChemicalDatabase()) {
                for (File f : files) {
                    reporter.report(this, "process " + f.getName());
                    // Only the first compound of each file is used, and the InChI annotation is
                    // required: a file without one stops the run.
                    final Ms2Experiment exp = sirius.parseExperiment(f).next();
                    final InChI inchi = exp.getAnnotationOrThrow(InChI.class);
                    inchis.println(inchi.key2D() + "\t" + inchi.in2D);
                    // Looks up the compound by its 2D InChI key. A stored fingerprint is
                    // preferred, and when there are several hits only the first is used.
                    final List<FingerprintCandidate> fpc = db.lookupFingerprintsByInchis(Arrays.asList(inchi.key2D()));
                    if (fpc.size() > 0) {
                        fingerprints.println(prediction.getFingerid().getMaskedFingerprintVersion().mask(fpc.get(0).getFingerprint()).asArray().toTabSeparatedString());
                    } else {
                        // With no database entry, the fingerprint is computed from the 2D InChI
                        // structure and then masked the same way as in the database branch.
                        final BooleanFingerprint fp = new BooleanFingerprint(
                                prediction.getFingerid().getMaskedFingerprintVersion().getMaskedFingerprintVersion(),
                                fingerprinter.fingerprintsToBooleans(fingerprinter.computeFingerprints(fingerprinter.convertInchi2Mol(inchi.in2D)))
                        );
                        final ArrayFingerprint masked = prediction.getFingerid().getMaskedFingerprintVersion().mask(fp.asArray()).asArray();
                        fingerprints.println(masked.toTabSeparatedString());
                    }
                }
            } catch (DatabaseException e) {
                throw new IOException(e);
            } finally {
                // Closed in finally so that partial output is flushed even when a lookup fails.
                fingerprints.close();
                inchis.close();
            }
        } catch (CDKException e) {
            throw new IOException(e);
        }

        // compute kernels;
        final HashMap<String, List<double[]>> kernelValues = new HashMap<>();

        // Creates one row list per kernel name; each list gains one row per file, in the sorted
        // file order.
        for (Kernel k : prediction.getKernelMethods()) {
            kernelValues.put(k.getName(), new ArrayList<double[]>());
        }
        kernelValues.put("ALIGNF", new ArrayList<double[]>());
        for (File f : files) {
            reporter.report(this, "process " + f.getName());
            final Ms2Experiment exp = sirius.parseExperiment(f).next();
            // ms/ms annotation
            final IdentificationResult ir = sirius.compute(exp, exp.getMolecularFormula());
            // preprocessing
            final SpectralPreprocessor.Preprocessed pre = SpectralPreprocessor.preprocess(sirius,ir, exp);
            // compute kernel values
            final double[][] values = prediction.computeCenteredNormalizedKernelValues(pre.spectrum,pre.tree, pre.precursorMz);
            final Kernel[] kernels = prediction.getKernelMethods();

            for (int k=0; k < kernels.length; ++k) {
                kernelValues.get(kernels[k].getName()).add(values[k]);
            }
            // finally add ALIGNF value
            final double[] mkl = prediction.computeMKL(pre.spectrum, pre.tree,pre.precursorMz);
            kernelValues.get("ALIGNF").add(mkl);
        }

        for (Map.Entry<String, List<double[]>> e : kernelValues.entrySet()) {
            // Each list becomes a matrix with one row per input file, written to a file named
            // after the kernel with the .kernel extension.
            new KernelToNumpyConverter().writeToFile(new File(kernelDir,e.getKey()+".kernel"), e.getValue().toArray(new double[0][]));
        }

        } finally {
            // shut down kernel methods
            prediction.shutdown();
        }
    }
    @Override
    public String getName() {
        return "indep-kernel";
    }

    @Override
    public String getDescription() {
        return "";
    }


}
