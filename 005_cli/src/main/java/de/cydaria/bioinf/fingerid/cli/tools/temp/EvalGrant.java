/*
 * Evaluates structure identification for each instance directory under grant/data against four
 * candidate lists: HMDB and PubChem, each in a prefiltered and a retention-index-filtered SDF. run
 * loads the prediction model, Sirius and the fingerprint database once, reads each instance's
 * spectrum with readExperiment, and calls search once per SDF. search builds an in-memory database
 * from readCandidates, lets Sirius consider only the candidates' formulas, predicts fingerprints
 * for the best trees and ranks the pooled candidates. The correct structure is the one whose 2D
 * InChIKey equals the first 14 characters of the directory name; its tied rank range goes to the
 * summary.
 */
package de.cydaria.bioinf.fingerid.cli.tools.temp;

import de.cydaria.bioinf.ChemistryBase.algorithm.Scored;
import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.chem.PrecursorIonType;
import de.cydaria.bioinf.ChemistryBase.fp.BooleanFingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.Fingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.FingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.ProbabilityFingerprint;
import de.cydaria.bioinf.ChemistryBase.ms.CollisionEnergy;
import de.cydaria.bioinf.ChemistryBase.ms.Deviation;
import de.cydaria.bioinf.ChemistryBase.ms.MutableMs2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.MutableMs2Spectrum;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FTree;
import de.cydaria.bioinf.ChemistryBase.ms.ft.IonTreeUtils;
import de.cydaria.bioinf.chemdb.ChemicalDatabase;
import de.cydaria.bioinf.chemdb.DatabaseException;
import de.cydaria.bioinf.chemdb.FingerprintCandidate;
import de.cydaria.bioinf.chemdb.InMemoryChemicalDatabase;
import de.cydaria.bioinf.fingerid.Fingerprinter;
import de.cydaria.bioinf.fingerid.KernelToNumpyConverter;
import de.cydaria.bioinf.fingerid.Prediction;
import de.cydaria.bioinf.fingerid.SpectralPreprocessor;
import de.cydaria.bioinf.fingerid.blast.Fingerblast;
import de.cydaria.bioinf.fingerid.blast.FingerblastScoring;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.Compound;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;
import de.cydaria.bioinf.sirius.IdentificationResult;
import de.cydaria.bioinf.sirius.IsotopePatternHandling;
import de.cydaria.bioinf.sirius.Sirius;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.inchi.InChIGeneratorFactory;
import org.openscience.cdk.interfaces.IAtomContainer;

public class EvalGrant implements CliTool {
    @Override
    public void run(ToolSet tools, Configuration config, Reporter reporter) {
        // All five output streams are closed by try-with-resources; an IOException or CDKException
        // anywhere ends the whole evaluation and is only printed, so later instances are not
        // processed.
        try (PrintStream hmdb = new PrintStream(new File("grant/hmdb.csv"));
             PrintStream hmdbFiltered = new PrintStream(new File("grant/hmdbFiltered.csv"));
             PrintStream pubchem = new PrintStream(new File("grant/pubchem.csv"));
             PrintStream pubchemFiltered = new PrintStream(new File("grant/pubchemFiltered.csv"));
             PrintStream summary = new PrintStream(new File("grant/summary.csv"))) {
            summary.println("name\tHMDB:min-rank\tHMDB:max-rank\tHMDB-filtered:min-rank\tHMDB-filtered:max-rank\tPubChem:min-rank\tPubChem:max-rank\tPubChem-filtered:min-rank\tPubChem-filtered:max-rank\tin-training-set");
            writeHeader(hmdb);
            writeHeader(hmdbFiltered);
            writeHeader(pubchem);
            writeHeader(pubchemFiltered);
            final Prediction prediction= Prediction.loadFromFile(config.fingeridFile());
            final FingerblastScoring scoring = config.getScoring(prediction);
            final Sirius sirius = config.getSirius();
            // Holds the 2D InChIKey of every configured compound; it serves only to flag whether
            // an instance's correct structure is among them.
            final HashSet<String> knownKeys = new HashSet<>();
            for (Compound c : config.getCompounds()) {
                knownKeys.add(c.getInchi().key2D());
            }
            // Set before any identify call, so all four searches of every instance run with the
            // widened Deviation(15).
            sirius.getMs2Analyzer().getDefaultProfile().setAllowedMassDeviation(new Deviation(15));
            ChemicalDatabase db = config.getFingerprintDb();
            // Each entry is expected to be a directory named after the correct InChIKey's first
            // block, containing MSSpectra, HMDB and PubChem subdirectories; listFiles returns null
            // when grant/data is absent.
            for (File finstance : new File("grant/data").listFiles()) {
                final String name = finstance.getName();
                final String correctInchiKey = finstance.getName().substring(0,14);
                // Only the first entry listed in MSSpectra is read, and File.listFiles guarantees
                // no particular order.
                final MutableMs2Experiment experiment = readExperiment(new File(finstance, "MSSpectra").listFiles()[0]);
                int[] rankingHmdb = search(config, name, experiment, sirius, prediction, scoring, db, new File(finstance, "HMDB/" + name + "_prefiltered.sdf"), hmdb);
                int[] rankingHmdbF = search(config, name, experiment, sirius, prediction, scoring, db, new File(finstance, "HMDB/" + name + "_prefiltered_RIfiltered.sdf"), hmdbFiltered);
                int[] rankingPubchem = search(config, name, experiment, sirius, prediction, scoring, db, new File(finstance, "PubChem/" + name + "_prefiltered.sdf"), pubchem);
                int[] rankingPubchemF = search(config, name, experiment, sirius, prediction, scoring, db, new File(finstance, "PubChem/" + name + "_prefiltered_RIfiltered.sdf"), pubchemFiltered);
                boolean inTrainingSet = knownKeys.contains(correctInchiKey);
                // search yields -1 in both cells when Sirius finds nothing or the correct key is
                // absent from the ranking; only the first two returned values are written.
                summary.printf("%s\t%d\t%d\t%d\t%d\t%d\t%d\t%d\t%d\t%d\n", name, rankingHmdb[0],rankingHmdb[1], rankingHmdbF[0],rankingHmdbF[1],rankingPubchem[0],rankingPubchem[1],rankingPubchemF[0],rankingPubchemF[1], (inTrainingSet ? 1 : 0));
            }

            // Only reached when every instance finished without an exception.
            prediction.shutdown();

        } catch (IOException | CDKException e) {
            e.printStackTrace();
        }
    }

    private void writeHeader(PrintStream out) {
        out.println("name\trank\tinchikey\tinchi\tscore\n");
    }

    private int[] search(Configuration config, String name, MutableMs2Experiment experiment, Sirius sirius, Prediction prediction, FingerblastScoring scoring, ChemicalDatabase db, File dbFileName, PrintStream writer) throws IOException, DatabaseException, CDKException {
        // The expected first block of the correct structure's InChIKey, compared with each
        // candidate's getInchiKey2D.
        final String key = name.substring(0, 14);
        final List<FingerprintCandidate> candidates = readCandidates(config, db, dbFileName);
        InMemoryChemicalDatabase chemDb = new InMemoryChemicalDatabase(candidates);
        // Collecting each candidate's formula lets identify score only formulas that can match a
        // candidate; duplicates collapse in the set.
        final HashSet<MolecularFormula> formulas = new HashSet<>();
        for (FingerprintCandidate fc : candidates) {
            formulas.add(fc.getInchi().extractFormula());
        }
        // An empty result list, e.g. when no candidate formula fits the spectrum, ends this search
        // early with {-1, -1}.
        final List<IdentificationResult> results = sirius.identify(experiment, 20, true, IsotopePatternHandling.omit, formulas);
        if (results.isEmpty()) {
            System.err.println("NO RESULTS FOR '" + name + "' AND '" + dbFileName + "'");
            return new int[]{-1, -1};
        }
        final IdentificationResult top = results.get(0);
        // The top tree is stored under grant/trees with instance name, SDF name and formula in the
        // file name, so each of the four searches keeps its own file.
        top.writeTreeToFile(new File("grant/trees/", name + "_" + dbFileName.getName() + "_" + top.getMolecularFormula().toString() + ".json"));
        // Keeps every formula whose score stays within max(5, 25% of top score) of the top, with
        // negative top scores clamped to 0. Top 40 gives threshold 40 - 10 = 30; top 8 gives 8 - 5
        // = 3; top -3 gives 0 - 5 = -5. The loop stops at the first result below the threshold, so
        // results are taken as ordered by descending score.
        final double threshold = Math.max(top.getScore(), 0) - Math.max(5, top.getScore() * 0.25);
        final List<IdentificationResult> filteredResults = new ArrayList<>();
        filteredResults.add(top);
        for (int k=1; k < results.size(); ++k) {
            final IdentificationResult e = results.get(k);
            if (e.getScore() < threshold) {
                break;
            }
            filteredResults.add(e);
        }
        final SpectralPreprocessor preprocessor = new SpectralPreprocessor(sirius.getMs2Analyzer());
        List<Scored<FingerprintCandidate>> scoredCandidates = new ArrayList<>();

        // Each kept formula contributes its own fingerprint prediction and candidate search; the
        // searched candidates of all formulas are pooled into one list.
        for (IdentificationResult result : filteredResults) {
            sirius.beautifyTree(result, experiment, true);
            // predicted from the neutral tree, as the model was trained
            final FTree tree = new IonTreeUtils().treeToNeutralTree(result.getBeautifulTree());
            preprocessor.preprocessTrees(tree);
            final ProbabilityFingerprint fingerprint = prediction.predictProbabilityFingerprint(preprocessor.preprocess(experiment, tree), tree, preprocessor.getPrecursorMass(tree));
            // A new Fingerblast per formula, always backed by chemDb, so only candidates from this
            // SDF can appear.
            Fingerblast fingerblast = new Fingerblast(config.getScoringMethod(prediction), chemDb);
            scoredCandidates.addAll(fingerblast.search(result.getMolecularFormula(), fingerprint));
        }

        // Descending order makes rank 1 the highest score across all pooled formulas.
        Collections.sort(scoredCandidates, Scored.desc());

        // Without a break, a key that occurs more than once ends with the rank of its last
        // occurrence.
        int correctRank = -1;
        int rank=0;
        for (Scored<FingerprintCandidate> fc : scoredCandidates) {
            ++rank;
            writer.printf(Locale.US, "%s\t%d\t%s\t%s\t%f\n", name, rank, fc.getCandidate().getInchi().key, fc.getCandidate().getInchi().in2D, fc.getScore());
            if (fc.getCandidate().getInchiKey2D().equals(key)) {
                correctRank = rank;
            }
        }
        if (correctRank < 0) return new int[]{-1,-1};
        else {
            // Expands from the correct entry to the run of candidates whose score equals it within
            // 1e-16. Scores [9,7,7,7,5] with correctRank 3: j = 2, minRank steps to 0 where 9
            // differs, then becomes 2; maxRank steps to 4 where 5 differs. The result 2 to 4 is
            // the 1-based range of the three tied candidates.
            int j = correctRank-1;
            double score = scoredCandidates.get(j).getScore();
            int minRank = j;
            int maxRank = j;
            while (minRank >= 0 && Math.abs(score - scoredCandidates.get(minRank).getScore())<=1e-16) --minRank;
            minRank+=2; //+1 für die Verschiebung und +1 für die Normalisierung auf 1 statt 0
            while (maxRank < scoredCandidates.size() && Math.abs(scoredCandidates.get(maxRank).getScore()-score)<=1e-16) ++maxRank;
            System.out.println(minRank + " - " + maxRank + "\t for " + dbFileName.getParentFile().getName() + "/"  + dbFileName.getName());
            // The third value is the number of ranked candidates.
            return new int[]{minRank, maxRank, scoredCandidates.size()};
        }
    }

    /**
     * Reads one MS2 spectrum from a tab-separated file of m/z and intensity, skipping empty lines.
     * The largest m/z becomes both precursor m/z and ion mass, so an empty file gives 0. A line
     * without a tab or with a non-numeric field throws.
     */
    private MutableMs2Experiment readExperiment(File name) throws IOException {
        final MutableMs2Experiment ms = new MutableMs2Experiment();
        BufferedReader br = KernelToNumpyConverter.getReader(name);
        String line;
        final MutableMs2Spectrum spec = new MutableMs2Spectrum();
        double maxMass =0;
        try {
            while ((line=br.readLine())!=null) {
                if (line.isEmpty()) continue;
                String[] tabs = line.split("\t");
                double mz = Double.parseDouble(tabs[0]);
                spec.addPeak(mz, Double.parseDouble(tabs[1]));
                if (mz>maxMass) maxMass=mz;
            }
        } finally {
            br.close();
        }
        spec.setCollisionEnergy(CollisionEnergy.none());
        spec.setMsLevel(2);
        spec.setPrecursorMz(maxMass);
        ms.setIonMass(maxMass);
        ms.setSource(name);
        ms.setMs2Spectra(new ArrayList<>());
        ms.getMs2Spectra().add(spec);
        // The ion type is left open as unknown(1) rather than fixed to one adduct.
        ms.setPrecursorIonType(PrecursorIonType.unknown(1));
        return ms;
    }

    public List<FingerprintCandidate> readCandidates(Configuration config, ChemicalDatabase db, File name) throws IOException, DatabaseException, CDKException {
        List<String> inchikeys = new ArrayList<>();
        HashSet<String> todo = new HashSet<>();
        BufferedReader br = KernelToNumpyConverter.getReader(name);
        String line;
        try {
            while ((line = br.readLine())!=null) {
                if (line.startsWith(">  <InChIKey>")) {
                    line = br.readLine();
                    inchikeys.add(line.substring(0,14));
                } else if (line.startsWith("InChI=")) {
                    todo.add(new InChI(null,line.trim()).in2D);
                }
            }
        } finally {
            br.close();
        }
        final HashSet<String> inchikeysSet = new HashSet<>();

        List<FingerprintCandidate> candidates = db.lookupFingerprintsByInchis(inchikeys);

        for (FingerprintCandidate fc : candidates) {
            todo.remove(fc.getInchi().in2D);
            inchikeysSet.add(fc.getInchiKey2D());
        }
        if (todo.size()>0) {
            Fingerprinter fingerprinter = config.getFingerprinter();
            FingerprintVersion version = config.getFingerprintVersion();
            InChIGeneratorFactory factory = InChIGeneratorFactory.getInstance();
            for (String inchi : todo) {
                IAtomContainer mol = fingerprinter.convertInchi2Mol(inchi);
                String key = factory.getInChIGenerator(mol).getInchiKey().substring(0, 14);
                // A key already taken by a database hit or an earlier recomputation is skipped, so
                // two InChIs sharing the first key block yield one candidate.
                if (inchikeysSet.contains(key)) continue;
                else {
                    System.err.println("recompute " + key + " (" + inchi + ")");
                    Fingerprint f = new BooleanFingerprint(version, fingerprinter.fingerprintsToBooleans(fingerprinter.computeFingerprints(mol)));
                    candidates.add(new FingerprintCandidate(new InChI(key,inchi),f));
                    inchikeysSet.add(key);
                }
            }
        }

        return candidates;
    }


    @Override
    public String getName() {
        return "eval-grant";
    }

    @Override
    public String getDescription() {
        return "evaluation for Jordan Miller";
    }

}
