/*
 * Turns each test spectrum file into one line of kernel values from a loaded model and one line of
 * true fingerprint bits, and writes them to test.kernel and test_labels.txt. test_instances.txt
 * gets the matching file name and structure on the same line. run submits one job per file to the
 * global job manager and then takes the results in submission order, so line n of all three files
 * describes the same file. Each job computes a result with process, while writeResult serializes
 * it.
 */
package de.cydaria.bioinf.fingerid.cli.tools;

import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.fp.BooleanFingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.CdkFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.Fingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.MaskedFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.jobs.SiriusJobs;
import de.cydaria.bioinf.ChemistryBase.ms.Ms2Experiment;
import de.cydaria.bioinf.ChemistryBase.utils.FileUtils;
import de.cydaria.bioinf.chemdb.ChemicalDatabase;
import de.cydaria.bioinf.chemdb.DatabaseException;
import de.cydaria.bioinf.fingerid.Fingerprinter;
import de.cydaria.bioinf.fingerid.Prediction;
import de.cydaria.bioinf.fingerid.SpectralPreprocessor;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.CliUtils;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;
import de.cydaria.bioinf.jjobs.BasicJJob;
import de.cydaria.bioinf.sirius.IdentificationResult;
import de.cydaria.bioinf.sirius.Sirius;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.openscience.cdk.DefaultChemObjectBuilder;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.inchi.InChIGeneratorFactory;
import org.openscience.cdk.interfaces.IAtomContainer;

public class ExportTestKernelMatrix implements CliTool {
    @Override
    public void run(ToolSet tools, Configuration config, Reporter reporter) throws IOException {
        // The database is closed when run ends; a DatabaseException is rethrown as an IOException.
        try (ChemicalDatabase db = config.getChemDB()) {
            final Prediction csi = Prediction.loadFromFile(config.fingeridFile());
            final MaskedFingerprintVersion mkv = config.getMaskedFingerprintVersion();
            Sirius sirius = config.getSirius();
            List<BasicJJob<Result>> results = new ArrayList<BasicJJob<Result>>();
            try {
                for (File f : CliUtils.getFiles(config.getArgs())) {
                    results.add(processInParallel(db, sirius, csi, mkv, f));
                }
            } finally {
                try (BufferedWriter bw = FileUtils.getWriter(new File("test.kernel"))) {
                    try (BufferedWriter labelsWriter = FileUtils.getWriter(new File("test_labels.txt"))) {
                        try (BufferedWriter instancesWriter = FileUtils.getWriter(new File("test_instances.txt"))) {
                            for (BasicJJob<Result> fr : results) {
                                // Waits for the job at this position, which keeps the output in
                                // the order of the arguments.
                                Result r = fr.takeResult();
                                writeResult(r, bw, labelsWriter, instancesWriter);
                            }
                        }
                    }
                } finally {
                    // Runs after every result has been taken, because the jobs use csi, or once writing has failed.
                    csi.shutdown();
                }
            }

        } catch (DatabaseException d) {
            throw new IOException(d);
        }
    }

    /**
     * Wraps process in a job, submits it to the global job manager and returns at once.
     */
    private BasicJJob<Result> processInParallel(ChemicalDatabase db, Sirius sirius, Prediction csi, MaskedFingerprintVersion mkv, File f) {
        BasicJJob<Result> job = new BasicJJob<Result>() {
            @Override
            public Result compute() throws Exception {
                return process(db, csi, mkv, sirius, f);
            }
        };
        SiriusJobs.getGlobalJobManager().submitJob(job);
        return job;
    }

    private Result process(ChemicalDatabase db, Prediction csi, MaskedFingerprintVersion mkv, Sirius sirius, File f) throws IOException {
        System.out.println("Process " + f.getName());
        // Only the first experiment in the file is used, and the experiment must carry an InChI
        // annotation.
        Ms2Experiment exp = sirius.parseExperiment(f).next();
        InChI inchi = exp.getAnnotationOrThrow(InChI.class);
        IdentificationResult ir = sirius.compute(exp, exp.getMolecularFormula());
        final SpectralPreprocessor.Preprocessed pre = SpectralPreprocessor.preprocess(sirius, ir, exp);
        double[] kernel = csi.computeMKL(pre.spectrum, pre.tree, pre.precursorMz);
        // The fingerprint is masked with the model's masked version, so the labels have the same
        // bits as the model.
        return new Result(f.getName(),inchi ,kernel, mkv.mask(getFingerprint(db, inchi)));
    }


    /**
     * Writes the kernel values separated by spaces to bw and the bits as 1 or 0 separated by
     * spaces to bw2; for example, bits true, false, true give "1 0 1". bw3 gets the file name, the
     * 2D key and the 2D InChI, separated by tabs.
     */
    private void writeResult(Result r, BufferedWriter bw, BufferedWriter bw2, BufferedWriter bw3) throws IOException {
        bw.write(String.valueOf(r.kernel[0]));
        for (int i=1; i < r.kernel.length; ++i) {
            bw.write(' ');
            bw.write(String.valueOf(r.kernel[i]));
        }
        bw.newLine();

        boolean[] fp = r.fp.toBooleanArray();
        bw2.write(fp[0]?'1':'0');
        for (int i=1; i < fp.length; ++i) {
            bw2.write(' ');
            bw2.write(fp[i]?'1':'0');
        }
        bw2.newLine();

        bw3.write(r.fileName + "\t" + r.inchi.key2D() + "\t" + r.inchi.in2D + "\n");
    }

    /**
     * Looks the fingerprint up in the database first; if it is not there, the fingerprint is
     * computed from the 2D InChI with CDK over the complete fingerprint version, and a CDK failure
     * is wrapped as a DatabaseException.
     */
    private Fingerprint getFingerprint(ChemicalDatabase db, InChI inchi) throws DatabaseException {
        Fingerprint fp = db.lookupFingerprintByInChI(inchi);
        if (fp != null) return fp;
        try {
            final IAtomContainer mol = InChIGeneratorFactory.getInstance().getInChIToStructure(inchi.in2D, DefaultChemObjectBuilder.getInstance()).getAtomContainer();
            final Fingerprinter fingerprinter = Fingerprinter.getFor(CdkFingerprintVersion.getComplete());
            return new BooleanFingerprint(CdkFingerprintVersion.getComplete(), (fingerprinter.fingerprintsToBooleans(fingerprinter.computeFingerprints(mol))));
        } catch (CDKException e) {
            throw new DatabaseException(e);
        }
    }

    /**
     * Carries one processed file from its job to writeResult.
     */
    protected static class Result {
        private String fileName;
        private InChI inchi;
        private double[] kernel;
        private Fingerprint fp;

        public Result(String fileName, InChI inchi, double[] kernel, Fingerprint fp) {
            this.fileName = fileName;
            this.kernel = kernel;
            this.fp = fp;
            this.inchi = inchi;
        }
    }

    @Override
    public String getName() {
        return "test-kernel";
    }

    @Override
    public String getDescription() {
        return "writes test kernel for given test instances into a file";
    }
}
