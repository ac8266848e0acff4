/*
 * Runs the PredictFromCrossval pipeline over every .ms file of the GNPS evaluation set, writing
 * ranking and performance CSVs. The fingerblast override searches each query only against a
 * per-formula candidate file instead of the whole configured database. Candidates are first looked
 * up by key in the instance's database; any left over are fingerprinted with CDK, and all are
 * ranked by temporarily swapping the search engine. JSON and database errors are rethrown wrapped
 * in IOException.
 */
package de.cydaria.bioinf.fingerid.cli.tools.temp;

import de.cydaria.bioinf.ChemistryBase.algorithm.Scored;
import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.fp.BooleanFingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.Fingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.FingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.MaskedFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.ProbabilityFingerprint;
import de.cydaria.bioinf.ChemistryBase.jobs.SiriusJobs;
import de.cydaria.bioinf.ChemistryBase.ms.Ms2Experiment;
import de.cydaria.bioinf.ChemistryBase.utils.FileUtils;
import de.cydaria.bioinf.chemdb.AbstractChemicalDatabase;
import de.cydaria.bioinf.chemdb.DatabaseException;
import de.cydaria.bioinf.chemdb.FingerprintCandidate;
import de.cydaria.bioinf.chemdb.InMemoryChemicalDatabase;
import de.cydaria.bioinf.fingerid.Fingerprinter;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;
import de.cydaria.bioinf.fingerid.cli.tools.PredictFromCrossval;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.openscience.cdk.exception.CDKException;

public class EvaluateAgainstCASMI2016 extends PredictFromCrossval {


    @Override
    public void run(ToolSet tools, Configuration config, Reporter reporter) throws IOException {
        // Assigned to the global job manager before the pipeline starts.
        this.jobManager = SiriusJobs.getGlobalJobManager();
        // The directory must exist, since listFiles returns null otherwise and fs.length fails.
        final File[] fs = new File("eval-paper/evaluation_data/gnps_evaluation_set/").listFiles();
        final List<File> msFiles = new ArrayList<>(fs.length);
        for (File f:fs) {
            if (f.getName().endsWith(".ms")) {
                msFiles.add(f);
            }
        }
        try {
            predictFromCrossval(tools, config, reporter, msFiles, new File("pnas_ranking.csv"),new File("pnas_performance.csv"));
        } catch (JSONException e) {
            // Wrapping keeps run's only checked failure an IOException.
            throw new IOException(e);
        } catch (DatabaseException e) {
            throw new IOException(e);
        }
    }


    /**
     * Reads eval-paper/data/candidates/<formula>.csv. Each line holds a 14-character key, one
     * separator, then the InChI. A repeated key keeps the last line's InChI. A missing or unreadable
     * file throws an UncheckedIOException.
     */
    @Override
    protected List<Scored<FingerprintCandidate>> fingerblast(ThreadingInstance instance, File fileToCompute, Ms2Experiment experiment, MolecularFormula queryFormula, ProbabilityFingerprint fingerprint) throws DatabaseException {
        HashMap<String,String> inchikeys= new HashMap<>();
        try {
            for (String line : FileUtils.readLines(new File("eval-paper/data/candidates/" + queryFormula.toString() + ".csv"))) {
                // substring(15) drops the key and the single separator; a line shorter than 15
                // characters throws.
                inchikeys.put(line.substring(0,14), line.substring(15));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        final List<FingerprintCandidate> xs = instance.database.lookupFingerprintsByInchis(inchikeys.keySet());
        for (FingerprintCandidate fc : xs) {
            // Removing every found key leaves only entries whose fingerprints must be computed,
            // provided getInchiKey2D returns the same 14-character block as the file.
            inchikeys.remove(fc.getInchiKey2D());
        }
        // candidates missing from the database get their fingerprints computed here
        if (inchikeys.size()>0) {
            System.err.println("Recompute " + inchikeys.size() + " instances");
            FingerprintVersion fv = fingerprint.getFingerprintVersion();
            // A masked version is unwrapped, so recomputed fingerprints use the full underlying
            // version.
            if (fv instanceof MaskedFingerprintVersion) fv = ((MaskedFingerprintVersion)fv).getMaskedFingerprintVersion();
            Fingerprinter cdk = null;
            for (String key : inchikeys.keySet()) {
                try {
                    // Created lazily inside the try, so a CDKException from getFor leaves cdk null
                    // and is retried for the next key.
                    if (cdk == null) cdk = Fingerprinter.getFor(fv);
                    final Fingerprint fp = new BooleanFingerprint(fv, cdk.fingerprintsToBooleans(cdk.computeFingerprints(cdk.convertInchi2Mol(inchikeys.get(key), true))));
                    xs.add(new FingerprintCandidate(new InChI(key,inchikeys.get(key)), fp));
                } catch (CDKException e) {
                    // A CDKException skips only the current candidate.
                    e.printStackTrace();
                }
            }

        }
        final InMemoryChemicalDatabase inmemory = new InMemoryChemicalDatabase(xs);
        // The original engine is put back only after search returns normally, so the instance's
        // Fingerblast keeps its database for later queries.
        final AbstractChemicalDatabase before = (AbstractChemicalDatabase) instance.fingerblast.getSearchEngine();
        instance.fingerblast.setSearchEngine(inmemory);
        List<Scored<FingerprintCandidate>> fcs = instance.fingerblast.search(queryFormula, fingerprint);
        instance.fingerblast.setSearchEngine(before);
        return fcs;
    }

    @Override
    public String getName() {
        return "pnas";
    }

    @Override
    public String getDescription() {
        return "";
    }

}
