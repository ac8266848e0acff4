/*
 * Rewrites a tab-separated cross-validation prediction file into a fixed column layout that
 * follows the trained model's fingerprint version. run refuses an existing output path, loads the
 * model and the mask, and hands the prediction file to parseQueries. parseQueries calls
 * searchColumns on the first line, and on the second if needed, to find the InChI, InChI-key and
 * 0/1 fingerprint columns. It then writes one line per row with name, key, 2D InChI, the 0/1
 * string and the tab-separated probabilities. If an IOException occurs while writing, the partial
 * output file is deleted.
 */
package de.cydaria.bioinf.fingerid.cli.tools.confidence;

import de.cydaria.bioinf.ChemistryBase.chem.CompoundWithAbstractFP;
import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.fp.BooleanFingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.MaskedFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.ProbabilityFingerprint;
import de.cydaria.bioinf.fingerid.Mask;
import de.cydaria.bioinf.fingerid.TrainedCSIFingerId;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class ShrinkCrossval implements CliTool {
    @Override
    public void run(ToolSet tools, Configuration config, Reporter reporter) {
        // The first argument is the output path; stopping when it exists keeps an earlier result
        // from being overwritten.
        final Path output = Paths.get(config.getArgs()[0]);
        if (Files.exists(output)) {
            System.out.println("output file already exists");
            return;
        }

        final TrainedCSIFingerId fingerid;
        final Mask mask;
        // Both the model and the mask must load before any output is created, so a failure here
        // leaves nothing on disk.
        try {
            fingerid = TrainedCSIFingerId.load(config.fingeridFile());
            mask = config.getMask();
        } catch (IOException e) {
            reporter.error(this, e);
            return;
        }
        MaskedFingerprintVersion version = fingerid.getMaskedFingerprintVersion();
        // The try-with-resources closes the writer before the catch runs, so the delete below acts
        // on a closed file.
        try (final BufferedWriter writer = Files.newBufferedWriter(output, config.getCharset())) {
            parseQueries(config.getCrossvalidationPredictionFile().toPath(), version, mask, writer);
        } catch (IOException e) {
            reporter.error(this, e);
            try {
                // Removing the partial file lets a rerun pass the existence check above.
                Files.deleteIfExists(output);
            } catch (IOException ignored) {
            }
        }

    }

    /**
     * The line on which columns are detected is itself the first data row, because the do-while
     * starts from it; a file may therefore have at most one header line. An empty file raises a
     * RuntimeException, which run does not catch.
     */
    private List<CompoundWithAbstractFP<ProbabilityFingerprint>> parseQueries(Path queryFile, MaskedFingerprintVersion fpv, Mask mask, BufferedWriter writer) throws IOException {
        List<CompoundWithAbstractFP<ProbabilityFingerprint>> array = new ArrayList<>();
        String line = null;
        try (BufferedReader br = Files.newBufferedReader(queryFile, Charset.forName("UTF-8"))) {
        line = br.readLine();
        if (line == null) throw new RuntimeException("Empty query file");
        String[] titles = line.split("\t");
        int[] indizes = new int[]{-1, -1, -1};
        // If the first line has no matching columns it is taken as a header and the second line is
        // tried; if that also fails, the file is rejected.
        if (!searchColumns(titles, indizes)) {
            line = br.readLine();
            if (line != null) titles = line.split("\t");
            if (line == null || !searchColumns(titles, indizes)) {
                throw new RuntimeException("Expect a tab separated file with an InChI column, an InChI-key in the column before that and a fingerprint (01) column");
            }
        }
        // Probabilities start right after the fingerprint column; for example, with the
        // fingerprint in column 3, a row of 10 cells yields the 6 values in columns 4 to 9.
        final int inchiColumn = indizes[0], inchiKeyColumn = indizes[1], fingerprintColumn = indizes[2], platColumn = fingerprintColumn + 1;
        final int name = 0;
        do {
            final String[] tabs = line.split("\t");
            final String inchiStr = tabs[inchiColumn];
            final String keyStr = tabs[inchiKeyColumn];
            // The number of values follows each row's own cell count, so rows can differ in
            // length.
            double[] values = new double[tabs.length - platColumn];
            for (int i = 0; i < values.length; ++i) {
                values[i] = Double.parseDouble(tabs[platColumn + i]);
            }
            boolean[] boolFP = new boolean[tabs[fingerprintColumn].length()];
            for (int i = 0; i < tabs[fingerprintColumn].length(); ++i) {
                // Any character other than '1' counts as false.
                boolFP[i] = tabs[fingerprintColumn].charAt(i) == '1';
            }
            final CompoundWithAbstractFP<ProbabilityFingerprint> ccwp;
            final BooleanFingerprint b;
            // Without a mask, both arrays are taken as already laid out for the model's version.
            if (mask == null) {
                ccwp = new CompoundWithAbstractFP<>(new InChI(keyStr, inchiStr), new ProbabilityFingerprint(fpv, values));
                b = new BooleanFingerprint(fpv, boolFP);
            } else {
                // With a mask, both arrays pass through mask.unapply and then fpv.mask, so the
                // output follows the model's version rather than the file's column layout.
                values = mask.unapply(values);
                ProbabilityFingerprint fp = fpv.mask(values);
                boolFP = mask.unapply(boolFP);
                b = fpv.mask(boolFP);
                ccwp = new CompoundWithAbstractFP<>(new InChI(keyStr, inchiStr), fp);
            }
            // Output columns: cell 0 of the row, InChI key, 2D InChI, fingerprint, probabilities.
            writer.write(tabs[name]);
            writer.write('\t');
            writer.write(ccwp.getInchi().key);
            writer.write('\t');
            writer.write(ccwp.getInchi().in2D);
            writer.write('\t');
            {
                // The fingerprint is written as one unseparated string of '0' and '1'.
                final boolean[] fp = b.toBooleanArray();
                for (boolean f : fp) {
                    writer.write(f ? '1' : '0');
                }
            }
            {
                // A tab comes before each probability, so the line ends without a trailing tab.
                final double[] fp = ccwp.getFingerprint().toProbabilityArray();
                for (double v : fp) {
                    writer.write('\t');
                    writer.write(String.valueOf(v));
                }
            }
            writer.newLine();
            array.add(ccwp);

        } while ((line = br.readLine()) != null);
        }
        return array;
    }

    /**
     * Scans cells from left to right and stores the found indices in indizes even on failure. It
     * returns true only if both an InChI and a fingerprint column were found.
     */
    private boolean searchColumns(String[] tabs, int[] indizes) {
        int inchiColumn = -1, inchiKeyColumn = -1, fingerprintColumn = -1;
        columns:
        for (int i = 0; i < tabs.length; ++i) {
            final String s = tabs[i];

            // The InChI test comes first, so a cell starting with "InChI=" is never taken as a
            // fingerprint.
            if (inchiColumn < 0 && s.startsWith("InChI=")) {
                // assume InChI column, check if there is a compatible InChI Key column
                inchiColumn = i;
                // An InChI in column 0 has no preceding cell for its key, so the line is rejected.
                if (i == 0) return false;
                final String before = tabs[i - 1];
                int length = before.length();
                // Length 14 must be all uppercase letters.
                if (length == 14) {
                    for (int j = 0; j < before.length(); ++j) {
                        final char c = before.charAt(j);
                        if (!Character.isAlphabetic(c) || !Character.isUpperCase(c)) return false;
                    }
                } else if (length == 25) {
                    for (int j = 0; j < before.length(); ++j) {
                        final char c = before.charAt(j);
                        if (j == 14) {
                            if (c != '-') return false;
                        } else {
                            if (!Character.isAlphabetic(c) || !Character.isUpperCase(c)) return false;
                        }
                    }
                } else if (length == 27) {
                    for (int j = 0; j < before.length(); ++j) {
                        final char c = before.charAt(j);
                        if (j == 14 || j == 25) {
                            if (c != '-') return false;
                        } else {
                            if (!Character.isAlphabetic(c) || !Character.isUpperCase(c)) return false;
                        }
                    }
                } else {
                    return false;
                }
                inchiKeyColumn = i - 1;
            } else if (fingerprintColumn < 0) {
                for (int j = 0; j < s.length(); ++j) {
                    final char c = s.charAt(j);
                    if (c != '0' && c != '1') {
                        // A character other than 0 or 1 moves the scan on to the next cell.
                        continue columns;
                    }
                }
                fingerprintColumn = i;
            } else if (fingerprintColumn >= 0 && inchiColumn >= 0) {
                break;
            }

        }
        indizes[0] = inchiColumn;
        indizes[1] = inchiKeyColumn;
        indizes[2] = fingerprintColumn;
        return inchiColumn >= 0 && fingerprintColumn >= 0;
    }


    @Override
    public String getName() {
        return "shrink-crossval";
    }

    @Override
    public String getDescription() {
        return "shrink-crossval";
    }

}
