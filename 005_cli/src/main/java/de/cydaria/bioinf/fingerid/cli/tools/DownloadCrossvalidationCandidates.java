/*
 * Fetches, once per distinct molecular formula of the training compounds, every database structure
 * with that formula and its fingerprint. Each result goes to
 * `crossvalidation_candidates/<formula>.csv` under the root directory. If the configured database
 * cannot be opened, a REST database with `BioFilter.ALL` is used instead. A database error skips
 * only that formula, while write errors end the tool.
 */
package de.cydaria.bioinf.fingerid.cli.tools;

import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.fp.FPIter;
import de.cydaria.bioinf.chemdb.AbstractChemicalDatabase;
import de.cydaria.bioinf.chemdb.BioFilter;
import de.cydaria.bioinf.chemdb.DatabaseException;
import de.cydaria.bioinf.chemdb.FingerprintCandidate;
import de.cydaria.bioinf.chemdb.RESTDatabase;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.Compound;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;

public class DownloadCrossvalidationCandidates implements CliTool {

    @Override
    public void run(ToolSet tools, Configuration config, Reporter reporter) throws IOException {
        final File dir = new File(config.getRootDirectory(), "crossvalidation_candidates");
        if (!dir.exists()) dir.mkdirs();
        final List<Compound> compounds = config.getCompounds();
        AbstractChemicalDatabase chemDB = null;
        try {
            chemDB = config.getChemDB();
        } catch (DatabaseException e) {
            e.printStackTrace();
        }
        // The fallback covers both a thrown DatabaseException and a configuration that returns
        // null.
        if (chemDB == null) chemDB = new RESTDatabase(BioFilter.ALL);
        // The set removes duplicates, so compounds sharing a formula cause a single lookup and a
        // single file.
        final HashSet<MolecularFormula> formulas = new HashSet<>();
        for (Compound c : compounds) formulas.add(config.getExperiment(c).getMolecularFormula());
        for (MolecularFormula formula : formulas) {
            try {
                final List<FingerprintCandidate> fps = chemDB.lookupStructuresAndFingerprintsByFormula(formula);
                // An existing file for the formula is overwritten.
                try (BufferedWriter writer = new BufferedWriter(new FileWriter(new File(dir, formula.toString() + ".csv")))) {
                    System.out.println("Write " + fps.size() + " candidates for " + formula);
                    for (FingerprintCandidate c : fps) {
                        writer.write(c.getInchiKey2D());
                        // Only the indices of set bits are written, tab-separated after the 2D
                        // key, e.g. "KEY\t3\t17\t42"; a structure with no set bits yields just the
                        // key.
                        for (FPIter iter : c.getFingerprint().presentFingerprints()) {
                            writer.write('\t');
                            writer.write(String.valueOf(iter.getIndex()));
                        }
                        writer.newLine();
                    }
                }
            } catch (DatabaseException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public String getName() {
        return "download-crossvalidation-candidates";
    }

    @Override
    public String getDescription() {
        return "Download all fingerprints of all training compounds for crossvalidation evaluation. Stores them in directory crossvalidation_candidates/<formula>.csv";
    }
}
