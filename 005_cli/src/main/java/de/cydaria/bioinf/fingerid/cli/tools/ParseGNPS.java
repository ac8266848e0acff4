/*
 * Turns every .mgf file in the configured GNPS directory into annotated .ms files, one per
 * spectrum. requireAll holds the chemical database open for the whole run and passes one
 * annotation helper and Sirius instance down. processMgf reads spectra one at a time until the
 * parser returns null. processExperiment picks a file name, annotates the spectrum, requires an
 * InChI and writes the result. A failing spectrum is reported and skipped, and the rest of the
 * file is still processed.
 */
package de.cydaria.bioinf.fingerid.cli.tools;

import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.ms.Ms2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.MsInstrumentation;
import de.cydaria.bioinf.ChemistryBase.ms.MutableMs2Experiment;
import de.cydaria.bioinf.babelms.mgf.MgfParser;
import de.cydaria.bioinf.babelms.ms.JenaMsWriter;
import de.cydaria.bioinf.chemdb.ChemicalDatabase;
import de.cydaria.bioinf.fingerid.cli.AnnotateData;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.CliUtils;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;
import de.cydaria.bioinf.sirius.Sirius;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * input: gnps dataset (contains many .mgf files)
 * output: for each spectrum in the .mgf files: create an .ms file annotated with its InChI
 *
 */
public class ParseGNPS implements CliTool {

    @Override
    public void run(ToolSet tools, Configuration config, Reporter reporter) {
        // The boolean result of requireAll is discarded.
        requireAll(tools, config, reporter);
    }

    public boolean requireAll(ToolSet tools, Configuration config, Reporter reporter) {
        final File gnps = config.getGnpsDir();
        config.getMsDir();

        // try-with-resources closes the database only after all .mgf files are done. An
        // IOException from opening or closing it is printed and makes requireAll return false.
        try (ChemicalDatabase db = config.getChemDB()){
            final Sirius sirius = config.getSirius();
            final AnnotateData annotation = config.getAnnotateData(db);
            boolean anyChange = false;

            // Files are processed in the order listFiles returns them, which is not guaranteed.
            for (File f : gnps.listFiles(CliUtils.filterByExtensionIgnoreCache(".mgf"))) {
                processMgf(reporter, config, annotation, sirius, f);
            }

            return anyChange;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    private void processMgf(Reporter reporter, Configuration config, AnnotateData annotation, Sirius sirius, File f) {
        de.cydaria.bioinf.babelms.mgf.MgfParser parser = new MgfParser();

        try (final BufferedReader reader = new BufferedReader(new FileReader(f))) {

            Ms2Experiment exp;
            do {
                try{
                    exp = parser.parse(reader, f.toURI().toURL());
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // skip the broken entry and keep reading the file
                    exp = new MutableMs2Experiment();
                    // In a do-while, continue jumps straight to the while check. The empty
                    // placeholder is non-null, so reading goes on instead of ending this file.
                    continue;
                }

                if (exp != null) {
                    String newName;
                    // The raw Map annotation defaults to an empty HashMap when the spectrum has
                    // none.
                    Map m = exp.getAnnotation(Map.class, new HashMap());
                    if ( m.containsKey("SPECTRUMID") ) {
                        newName = (String) m.get("SPECTRUMID");
                    } else newName = CliUtils.toFileName(exp.getName());

                    if (m.containsKey("FILENAME")) {
                        String name = (String)m.get("FILENAME");
                        // The "maxis" match is case-insensitive and only sets the instrument
                        // annotation before annotation runs.
                        if ( name.toLowerCase().contains("maxis") ) {
                            exp.setAnnotation(MsInstrumentation.class, MsInstrumentation.Instrument.BRUKER_MAXIS);
                        }
                    }

                    reporter.report(this, exp.getName() + " (" + newName + ")");

                    // Each spectrum is handled right after it is parsed, before the next one is
                    // read.
                    processExperiment(reporter, config, annotation, sirius, f , newName, exp);
                }
            } while(exp != null);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The output name comes from SPECTRUMID, or else from the .mgf file's base name. As a result,
     * all spectra without SPECTRUMID in one file get the same name.
     */
    private void processExperiment(Reporter reporter, Configuration config, AnnotateData annotation, Sirius sirius, File f, String name, Ms2Experiment exp) {
        try {
            String newName;
            Map m = exp.getAnnotation(Map.class, new HashMap());
            if (m.containsKey("SPECTRUMID")){
                newName = (String) m.get("SPECTRUMID");
            } else newName = CliUtils.toFileName(CliUtils.removeExtName(f));

            // A name that is not a single plain path component is reported and skipped, and
            // nothing is written for it.
            if (!isPlainFileName(newName)) {
                reporter.reportSkipDueToError(this, f, "invalid spectrum id (" + name + ")");
                return;
            }

            reporter.report(this, "Process " + newName);

            final MutableMs2Experiment exp2;
            try {
                exp2 = annotation.annotateData(exp);
            } catch (RuntimeException e) {
                reporter.reportSkipDueToError(this, f, e.getMessage());
                return;
            }

            if (exp2.getAnnotation(InChI.class)==null) {
                reporter.reportSkipDueToError(this, f, "no InChI found (" + name + ")");
                return;
            }

            // write the annotated experiment as .ms file
            File target = config.newMsFile(newName);
            reporter.reportWriteFile(this, f, target);
            // Written with the platform's default charset.
            try (BufferedWriter w = Files.newBufferedWriter(target.toPath(), Charset.defaultCharset())) {
                new JenaMsWriter().write(w,exp2);
            }
        } catch (IOException e){
            // Write failures are reported per spectrum and not rethrown, so processMgf goes on to
            // the next entry.
            reporter.error(this, f, e);
        }

    }

    /**
     * Accepts only one non-empty path component other than "." or "..". It must contain no slash
     * or backslash and survive File.getName unchanged. For example, "abc" passes while "a/b" and
     * ".." fail.
     */
    private static boolean isPlainFileName(String name) {
        return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0
                && new File(name).getName().equals(name);
    }

    @Override
    public String getName() {
        return "prepare-data";
    }

    @Override
    public String getDescription() {
        return "parse MGF files from GNPS, annotates compounds, compute trees";
    }
}
