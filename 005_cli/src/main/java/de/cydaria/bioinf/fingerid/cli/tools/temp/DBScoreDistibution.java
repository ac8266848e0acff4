/*
 * Samples random database formulas and, for one query structure per formula, writes its covariance
 * score and its Tanimoto similarity against every candidate of that formula. Each accepted sample
 * becomes one tab-separated row in db_score.csv and one in db_tanimoto.csv, both resolved against
 * the working directory. Each row starts with the query's 2D InChIKey, its fingerprint's
 * cardinality and its 0/1 string. The query's own fingerprint, viewed as probabilistic, is the
 * input to the scoring.
 */
package de.cydaria.bioinf.fingerid.cli.tools.temp;

import de.cydaria.bioinf.ChemistryBase.chem.PrecursorIonType;
import de.cydaria.bioinf.ChemistryBase.fp.ProbabilityFingerprint;
import de.cydaria.bioinf.ChemistryBase.ms.Deviation;
import de.cydaria.bioinf.chemdb.ChemicalDatabase;
import de.cydaria.bioinf.chemdb.DatabaseException;
import de.cydaria.bioinf.chemdb.FingerprintCandidate;
import de.cydaria.bioinf.chemdb.FormulaCandidate;
import de.cydaria.bioinf.fingerid.Prediction;
import de.cydaria.bioinf.fingerid.blast.FingerblastScoring;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

public class DBScoreDistibution implements CliTool {
    @Override
    public void run(ToolSet tools, Configuration config, Reporter reporter) {
        Prediction prediction;
        ChemicalDatabase db;
        FingerblastScoring scoring;
        try {
            prediction = Prediction.loadFromFile(config.fingeridFile());
            db = config.getFingerprintDb();
            // Builds the covariance scoring from the configuration for the loaded prediction.
            scoring = config.getCovarianceScoring(prediction);
            prediction.getFingerid().getMaskedFingerprintVersion();
            prediction.getFingerid().getPredictionPerformances();
        } catch (IOException e) {
            reporter.error(this, e);
            return;
        }
        Path tanimotoFile = Paths.get("db_tanimoto.csv");
        Path scoreFile = Paths.get("db_score.csv");
        BufferedWriter tanimotoWriter = null;
        BufferedWriter scoreWriter = null;
        try {
            tanimotoWriter = Files.newBufferedWriter(tanimotoFile);
            scoreWriter = Files.newBufferedWriter(scoreFile);
            int i = 0;
            Deviation dev = new Deviation(10);
            PrecursorIonType ionType = PrecursorIonType.getPrecursorIonType("[M+H]+");
            // i counts only accepted samples, so the loop ends after 1001 rows, for i from 0 to
            // 1000. A mass with no formula, or with fewer than 50 candidates, is redrawn without
            // counting.
            while (i <= 1000) {
                // Masses are drawn uniformly from [100, 600).
                double mass = 100 + Math.random() * 500;
                // Looks up formulas around the mass with Deviation(10) and the [M+H]+ ion type.
                // Only the first formula returned is used.
                List<FormulaCandidate> formulas = db.lookupMolecularFormulas(mass, dev, ionType);
                if (formulas.size() > 0) {
                    System.out.println(formulas.get(0).getFormula());
                    List<FingerprintCandidate> candidates = db.lookupStructuresAndFingerprintsByFormula(formulas.get(0).getFormula());
                    if (candidates.size() < 50) {
                        continue;
                    }
                    ++i;
                    // The first candidate serves as the query and stays in the candidate list, so
                    // each row also holds the query compared with itself.
                    FingerprintCandidate query = candidates.get(0);
                    ProbabilityFingerprint fp = query.getFingerprint().asProbabilistic();

                    scoreWriter.write(query.getInchiKey2D() + "\t" + query.getFingerprint().cardinality() + "\t" + query.getFingerprint().toOneZeroString());
                    tanimotoWriter.write(query.getInchiKey2D() + "\t" + query.getFingerprint().cardinality() + "\t" + query.getFingerprint().toOneZeroString());
                    // prepare is called once per query, before its candidates are scored.
                    scoring.prepare(fp);
                    for (FingerprintCandidate candidate : candidates) {
                        double tanimoto = candidate.getFingerprint().tanimoto(query.getFingerprint());
                        double score = scoring.score(fp, candidate.getFingerprint());
                        scoreWriter.write("\t" + score);
                        tanimotoWriter.write("\t" + tanimoto);
                    }
                    // Both rows end together, so line n of the two files describes the same query.
                    tanimotoWriter.write("\n");
                    scoreWriter.write("\n");
                }
            }
        } catch (DatabaseException e) {
            reporter.error(this, e);
        } catch (IOException e) {
            reporter.error(this, e);
        } finally {
            try {
                // The nested finally blocks still close the score writer and the database if
                // closing an earlier writer throws.
                try {
                    if (tanimotoWriter != null)
                        tanimotoWriter.close();
                } finally {
                    try {
                        if (scoreWriter != null)
                            scoreWriter.close();
                    } finally {
                        db.close();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Runs after the writers and the database are closed, even if closing failed.
            prediction.shutdown();
        }
    }

    @Override
    public String getName() {
        return "db-distribution";
    }

    @Override
    public String getDescription() {
        return "sample scores or perfect hits";
    }
}
