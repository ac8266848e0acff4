/*
 * Converts chosen spectra from an MGF file into one .ms file each. run first reads two inputs. One
 * is a whitespace-separated table, header skipped, that maps spectrum names to an InChI, an
 * ionization and a tree rank. The other is a list of 2D InChI keys to leave out. It then parses
 * every experiment in the MGF, keeps those whose cleaned name is in the table, attaches the
 * table's InChI, annotates them through a database executor and writes each one into the output
 * directory. cleanString strips separators and quotes, both for the table lookup and for the file
 * name.
 */
package de.cydaria.bioinf.fingerid.cli.tools.confidence;

import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.chem.PrecursorIonType;
import de.cydaria.bioinf.ChemistryBase.ms.Ms2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.MutableMs2Experiment;
import de.cydaria.bioinf.babelms.MsExperimentParser;
import de.cydaria.bioinf.babelms.ms.JenaMsWriter;
import de.cydaria.bioinf.chemdb.AbstractChemicalDatabase;
import de.cydaria.bioinf.chemdb.AbstractChemicalDatabaseSynchronousExecutor;
import de.cydaria.bioinf.chemdb.ChemicalDatabase;
import de.cydaria.bioinf.chemdb.DatabaseException;
import de.cydaria.bioinf.fingerid.cli.AnnotateData;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;

import gnu.trove.set.TCharSet;
import gnu.trove.set.hash.TCharHashSet;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExtractMgf implements CliTool {

    @Override
    public void run(ToolSet tools, Configuration config, Reporter reporter) {
        final String[] args = config.getArgs();
        final File mgfFile = Paths.get(args[0]).toFile();

        // Keyed by the first column; a name repeated in the table keeps its last row, since put
        // overwrites.
        final Map<String, Info> specIDToInfo;
        final Set<String> independentKeys;

        try {
            specIDToInfo = new HashMap<>();
            // Only the first line is treated as a header.
            boolean header = true;
            for (String line : Files.readAllLines(Paths.get(args[1]), Charset.defaultCharset())) {
                if (header) {
                    header = false;
                    continue;
                }
                // Splits on single whitespace characters, so two adjacent spaces or tabs yield an
                // empty column and fail the four-column check.
                final String[] cols = line.split("\\s");
                if (cols.length != 4) {
                    reporter.error(this, new RuntimeException("wrong number of columns. Use input with: name, ionization, inchi, treeRank"));
                    return;
                }
                if (!cols[2].startsWith("InChI=")) reporter.error(this, new RuntimeException("no inchi found. Use input with columns: name, ionization, inchi, treeRank"));
                // The columns come in the order name, ionization, InChI, rank, while Info takes
                // InChI, ionization, rank. A rank that is not an integer throws
                // NumberFormatException, which is caught below and ends the run.
                specIDToInfo.put(cols[0], new Info(cols[2], cols[1], Integer.parseInt(cols[3])));
            }
            // Each whole line is one key; an annotated experiment whose 2D InChI key is in this
            // set is not written.
            independentKeys = new HashSet<>(Files.readAllLines(Paths.get(args[2]), Charset.defaultCharset()));
        } catch (IOException | NumberFormatException e) {
            reporter.error(this, e);
            return;
        }

        final Path outDir = Paths.get(args[3]);

        // The try-with-resources closes the database after all experiments, and also when an
        // exception leaves the block.
        try (final ChemicalDatabase db = config.getChemDB()) {
            // Wraps the single database in a synchronous executor, the form getAnnotateData
            // accepts.
            final AbstractChemicalDatabaseSynchronousExecutor dbExe = new AbstractChemicalDatabaseSynchronousExecutor(new AbstractChemicalDatabase[]{db});
            final AnnotateData annotation = config.getAnnotateData(dbExe);

            MsExperimentParser parser = new MsExperimentParser();
            // All experiments of the MGF are parsed into memory before any is written.
            final List<Ms2Experiment> allExperiments = parser.getParser(mgfFile).parseFromFile(mgfFile);
            for (Ms2Experiment experiment : allExperiments) {
                // Table names are matched after cleaning, so a table row naming spec 1 with its
                // space can never match: the spectrum name is cleaned to spec1.
                String name = cleanString(experiment.getName());
                if (specIDToInfo.containsKey(name)) {
                    Info info = specIDToInfo.get(name);
                    // The table's InChI is set on the experiment before annotateData runs.
                    final InChI inchi = new InChI(null, info.inchi);
                    experiment.setAnnotation(InChI.class, inchi);
                    PrecursorIonType ionType = PrecursorIonType.getPrecursorIonType(info.ionization);

                    // For name abc, rank 2 and an ion type printed as [M+H]+, the target is
                    // abc_2_M+H+.ms.
                    final Path target = outDir.resolve(name + "_" + info.treeRank + "_" + cleanString(ionType.toString()) + ".ms");

                    final MutableMs2Experiment exp2;
                    try {
                        // An annotation failure skips only this spectrum, and the loop continues.
                        exp2 = annotation.annotateData(experiment);
                    } catch (RuntimeException ex) {
                        ex.printStackTrace();
                        reporter.reportSkipDueToError(this, target.toFile(), ex.getMessage());
                        continue;
                    }

                    if (exp2.getAnnotation(InChI.class) == null) {
                        reporter.reportSkipDueToError(this, target.toFile(), "no InChI found (" + name + ")");
                        continue;
                    }

                    if (independentKeys.contains(exp2.getAnnotation(InChI.class).key2D())) continue;

                    // The ion type from the table is set after annotation, so it replaces whatever
                    // annotateData put there.
                    exp2.setPrecursorIonType(ionType);

                    reporter.reportWriteFile(this, target.toFile(), target.toFile());

                    // The output uses the platform default charset, the same one used to read the
                    // tables.
                    BufferedWriter w = Files.newBufferedWriter(target, Charset.defaultCharset());
                    new JenaMsWriter().write(w, exp2);
                    w.close();
                }

            }
            // The executor is closed here, and the database by the enclosing try.
            dbExe.close();

        } catch (DatabaseException e) {
            reporter.error(this, e);
        } catch (IOException e) {
            reporter.error(this, e);
        }
    }

    /**
     * Characters dropped by cleanString: space, colon, backslash, slash, square brackets, double
     * and single quote.
     */
    private static TCharSet forbidden = new TCharHashSet(new char[]{' ', ':', '\\','/','[',']','"','\''});
    /**
     * Copies s without any forbidden character and keeps the rest in order; a null s throws
     * NullPointerException at length().
     */
    private String cleanString(String s) {
        StringBuilder builder = new StringBuilder(s.length());
        final char[] chars = s.toCharArray();
        for (char c : chars) {
            if (!forbidden.contains(c)) {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    @Override
    public String getName() {
        return "extract-mgf";
    }

    @Override
    public String getDescription() {
        return "Extracts a list of spectra from an mgf file and saves them as ms";
    }


    /**
     * One table row, looked up by the cleaned spectrum name.
     */
    private class Info {
        String inchi;
        String ionization;
        int treeRank;

        private Info(String inchi, String ionization, int treeRank) {
            this.inchi = inchi;
            this.ionization = ionization;
            this.treeRank = treeRank;
        }
    }
}
