/*
 * Runs a command-line evaluation over a set of challenges, each with a solution row, an MGF
 * spectrum file and a candidate list under the casmi directory. readSolutions loads the true 2D
 * InChIKey, formula and fingerprint for each challenge. run ranks molecular formulas with Sirius,
 * predicts a fingerprint per kept formula, scores that formula's candidates with Fingerblast and
 * writes the rank of the true structure, both overall and among bio-annotated candidates, as one
 * tab-separated row. run2 instead ranks library spectra within a precursor mass window by cosine
 * similarity. Both methods write rows in the order of the solutions file and skip challenges whose
 * MGF file is absent.
 */
package de.cydaria.bioinf.fingerid.cli.tools.temp;

import com.google.common.collect.TreeMultimap;

import de.cydaria.bioinf.ChemistryBase.algorithm.Scored;
import de.cydaria.bioinf.ChemistryBase.chem.ChemicalAlphabet;
import de.cydaria.bioinf.ChemistryBase.chem.CompoundWithAbstractFP;
import de.cydaria.bioinf.ChemistryBase.chem.FormulaConstraints;
import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.fp.ArrayFingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.BooleanFingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.Fingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.ProbabilityFingerprint;
import de.cydaria.bioinf.ChemistryBase.ms.Deviation;
import de.cydaria.bioinf.ChemistryBase.ms.Ms2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.Ms2Spectrum;
import de.cydaria.bioinf.ChemistryBase.ms.MutableMeasurementProfile;
import de.cydaria.bioinf.ChemistryBase.ms.Peak;
import de.cydaria.bioinf.ChemistryBase.ms.Spectrum;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FTree;
import de.cydaria.bioinf.ChemistryBase.ms.ft.TreeScoring;
import de.cydaria.bioinf.ChemistryBase.ms.utils.SimpleSpectrum;
import de.cydaria.bioinf.ChemistryBase.ms.utils.Spectrums;
import de.cydaria.bioinf.babelms.MsExperimentParser;
import de.cydaria.bioinf.chemdb.BioFilter;
import de.cydaria.bioinf.chemdb.ChemicalDatabase;
import de.cydaria.bioinf.chemdb.CompoundCandidate;
import de.cydaria.bioinf.chemdb.DatabaseException;
import de.cydaria.bioinf.chemdb.FingerprintCandidate;
import de.cydaria.bioinf.chemdb.InMemoryChemicalDatabase;
import de.cydaria.bioinf.fingerid.Fingerprinter;
import de.cydaria.bioinf.fingerid.Prediction;
import de.cydaria.bioinf.fingerid.SpectralPreprocessor;
import de.cydaria.bioinf.fingerid.blast.Fingerblast;
import de.cydaria.bioinf.fingerid.blast.FingerblastScoringMethod;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.Compound;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;
import de.cydaria.bioinf.fingerworker.CustomFingerprintDatabaseWrapper;
import de.cydaria.bioinf.sirius.IdentificationResult;
import de.cydaria.bioinf.sirius.IsotopePatternHandling;
import de.cydaria.bioinf.sirius.Sirius;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.openscience.cdk.exception.CDKException;

public class CasmiEval implements CliTool {


    @Override
    public void run(ToolSet tools, Configuration config, Reporter reporter) {
        List<Challenge> challenges = readSolutions();
        final boolean ADD_SIRIUS = config.getArg("--add-sirius")!=null;
        // The value of --add-sirius is the multiplier for the tree score; its mere presence also
        // disables the formula score threshold below, even when the multiplier is zero or negative
        // and no scores are added.
        final int SIRIUS_MULTIPLIER = ADD_SIRIUS ? Integer.parseInt(config.getArg("--add-sirius")) : 0;
        if (ADD_SIRIUS) System.out.println("ADD SIRIUS SCORES TO CSI:FINGERID");
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(new File("casmi/output_NEU.csv")))) {
            final String header = "id\trealFormula\tpredictedFormula\tformulaRank\trealCompound\tpredictedTopCompound\tstartRank\tendRank\tscore\ttanimotoToReal\tconfidenceScoreForPubchem\tpredictedBioTopCompound\tstartRankBio\tendRankBio\tconfidenceScoreForBio";
            System.out.println(header);
            bw.write(header);
            bw.newLine();
            final Sirius sirius = new Sirius("torbitrap");
            final Prediction csiFingerid = Prediction.loadFromFile(config.fingeridFile());
            // Starts empty and is refilled by setCandidates for every challenge, so each
            // Fingerblast search only sees the current challenge's candidates.
            final InMemoryChemicalDatabase engine = new InMemoryChemicalDatabase(new ArrayList<>());
            // Used only by annotate, to fetch bio-filtered structures and their bitsets for the
            // formulas that appear in a result list.
            final ChemicalDatabase pubchem = new CustomFingerprintDatabaseWrapper(config.getFingerprintVersion());
            final FingerblastScoringMethod scoring = config.getScoringMethod(csiFingerid);
            final Fingerblast blast = new Fingerblast(scoring, engine);
            final SpectralPreprocessor preprocessor = new SpectralPreprocessor(sirius.getMs2Analyzer());

            for (Challenge c : challenges) {
                File mgf = c.getMgf();
                if (!mgf.exists()) continue;
                System.out.println("Process " + c.id);
                final Ms2Experiment experiment = new MsExperimentParser().getParser(mgf).parseFromFile(mgf).get(0);
                final List<FingerprintCandidate> candidates = c.readCandidates(config);
                engine.setCandidates(candidates);
                final HashSet<MolecularFormula> formulas = new HashSet<>();
                for (FingerprintCandidate fc : candidates) formulas.add(fc.getInchi().extractFormula());
                // Asks for up to 20 formulas, limited to those of the candidate structures, with
                // isotope patterns omitted, so the formula ranking and the structure search draw
                // on the same set.
                List<IdentificationResult> results = sirius.identify(experiment, 20, true, IsotopePatternHandling.omit, formulas);
                if (results.isEmpty()) {
                    // first try to extend mass window
                    final MutableMeasurementProfile prof = sirius.getMs2Analyzer().getDefaultProfile();
                    final Deviation before = prof.getAllowedMassDeviation();
                    // The mass window is widened on the analyzer's default profile, which later
                    // identify calls share. The earlier deviation is put back after the retry.
                    prof.setAllowedMassDeviation(new Deviation(10, 0.005));
                    results = sirius.identify(experiment, 20, true, IsotopePatternHandling.omit, formulas);
                    if (results.isEmpty()) {
                        System.err.println("Cannot find any molecular formula within allowed mass range");
                        prof.setAllowedMassDeviation(before);
                        continue;
                    } else prof.setAllowedMassDeviation(before);
                }

                final List<Scored<FingerprintCandidate>> resultList = new ArrayList<>();
                final HashMap<MolecularFormula, ProbabilityFingerprint> predictions = new HashMap<>();
                final HashSet<MolecularFormula> usedResults = new HashSet<>();
                final IdentificationResult top = results.get(0);
                // Keeps formulas scoring within max(5, 25% of the top score) of the top score,
                // with a negative top score treated as zero. Example: top 40 gives 40 - 10 = 30;
                // top 12 gives 12 - 5 = 7; top -3 gives 0 - 5 = -5.
                double threshold = ADD_SIRIUS ? Double.NEGATIVE_INFINITY : (Math.max(top.getScore(),0d) -Math.max(5, top.getScore()*0.25));
                // Stays -1 when the true formula is not among the returned results.
                int formulaRank = -1;
                for (IdentificationResult r : results) {
                    if (r.getMolecularFormula().equals(c.realFormula)) {
                        formulaRank = r.getRank();
                        break;
                    }
                }
                // The loop stops at the first score below the threshold, so every formula after it
                // is excluded as well.
                for (IdentificationResult r : results) {
                    System.out.println(r.getMolecularFormula() + "\t" + r.getScore());
                    if (r.getScore() < threshold) break;
                    else {
                        usedResults.add(r.getMolecularFormula());
                    }
                }

                // Every result is beautified, but only trees with at least one fragment whose
                // formula passed the threshold get a fingerprint prediction and a structure
                // search.
                for (IdentificationResult result : results) {
                    sirius.beautifyTree(result, experiment, true);
                    final FTree tree = result.getResolvedTree();
                    if (tree.numberOfVertices() <=1) continue; // skip trees without fragments
                    if (usedResults.contains(result.getMolecularFormula())) {
                        preprocessor.preprocessTrees(tree);
                        SimpleSpectrum msms = preprocessor.preprocess(experiment, tree);
                        double parentMass = preprocessor.getPrecursorMass(tree);
                        ProbabilityFingerprint fp = csiFingerid.predictProbabilityFingerprint(msms, tree, parentMass);
                        // Keyed by the root formula so the top hit's prediction can later be found
                        // from its InChI formula.
                        predictions.put(tree.getRoot().getFormula(), fp);
                        System.out.println("Search for " + tree.getRoot().getFormula() + " with " + engine.lookupStructuresAndFingerprintsByFormula(tree.getRoot().getFormula()).size() + " candidates");
                        // Each formula's hits are appended unsorted; ranking across formulas
                        // happens only after the loop.
                        resultList.addAll(mightAddSiriusScores(SIRIUS_MULTIPLIER, result, blast.search(tree.getRoot().getFormula(), fp)));
                    }
                }
                // Sorting by descending score merges the candidate lists of all searched formulas
                // into one ranking.
                Collections.sort(resultList, Scored.desc());
                if (resultList.isEmpty()) {
                    System.err.println("EMPTY RESULT LIST FOR " + c.id + " USING FOLLOWING FORMULAS: " + formulas);
                    continue;
                }
                for (int i=0; i < Math.min(resultList.size(), 10); ++i) {
                    System.out.println(resultList.get(i).getCandidate().getInchiKey2D() + "\t" + resultList.get(i).getScore());
                }
                final FingerprintCandidate topHit = resultList.get(0).getCandidate();
                final double topScore = resultList.get(0).getScore();
                final ProbabilityFingerprint topPrediction = predictions.get(topHit.getInchi().extractFormula());
                final double confidenceForPubchem = 0;
                // Copies bio bitsets from the fingerprint database onto the candidates in
                // resultList in place, which the bio filter on the next line depends on.
                annotate(pubchem, resultList);
                List<Scored<FingerprintCandidate>> bioList = new ArrayList<>();
                // Filtering keeps resultList's order, so bioList is already sorted by descending
                // score.
                for (Scored<FingerprintCandidate> c2 : resultList) if (c2.getCandidate().getBitset() > 0) bioList.add(c2);

                c.score = topScore;
                c.confidenceScoreForPubchem = confidenceForPubchem;
                c.predictedTopCompound = topHit.getInchiKey2D();
                c.confidenceScoreForPubchem = confidenceForPubchem;
                c.topFormula = topHit.getInchi().extractFormula();
                c.formulaRank = formulaRank;
                // Tanimoto similarity between the top hit's fingerprint and the true compound's
                // fingerprint, both taken from the engine, which holds this challenge's
                // candidates.
                c.tanimotoToReal = engine.lookupFingerprintByInChI(topHit.getInchi()).asArray().tanimoto(engine.lookupFingerprintByInChI(new InChI(c.realCompound, null)));
                // Finds the true compound and widens its position to the whole block of equal
                // scores, giving a pessimistic and an optimistic rank. Example: scores 5, 4, 4, 4,
                // 3 with the true compound at k=2 gives a=1 and b=3, so startRank 2 and endRank 4.
                // If the true compound is absent, both ranks keep their default of 0.
                for (int k=0; k < resultList.size(); ++k) {
                    if (resultList.get(k).getCandidate().getInchi().key2D().equals(c.realCompound)) {
                        double score = resultList.get(k).getScore();
                        int a=k,b=k;
                        while (a>=0 && Math.abs(resultList.get(a).getScore()-score)<1e-16) --a;
                        ++a;
                        while (b<resultList.size() && Math.abs(resultList.get(b).getScore()-score)<1e-16) ++b;
                        --b;
                        c.startRank = a+1;
                        c.endRank = b+1;
                        break;
                    }
                }

                // Takes the digits after a hyphen and drops leading zeros, e.g. an id ending in
                // "-012" yields 12.
                final Pattern p = Pattern.compile("-0*(\\d+)");
                Matcher m = p.matcher(c.id);
                m.find();
                final int id = Integer.parseInt(m.group(1));
                // A unique rank 1 means the top hit is the true compound, so a Tanimoto below 1
                // means the two fingerprints disagree; both are printed for comparison.
                if (c.startRank==1 && c.endRank==1 && c.tanimotoToReal < 0.9999999) {
                    System.err.println(topHit.getFingerprint().toCommaSeparatedString());
                    System.err.println(c.realFingerprint.toCommaSeparatedString());
                }

                if (bioList.size() > 0) {
                    final FingerprintCandidate topBioHit = bioList.get(0).getCandidate();
                    final double topBioScore = bioList.get(0).getScore();
                    final ProbabilityFingerprint topBioPrediction = predictions.get(topBioHit.getInchi().extractFormula());
                    final double confidenceForBio = 0;
                    c.confidenceScoreForBio = confidenceForBio;
                    c.predictedBioTopCompound = topBioHit.getInchiKey2D();
                    c.confidenceScoreForBio = confidenceForBio;
                    c.tanimotoBioToReal = engine.lookupFingerprintByInChI(topBioHit.getInchi()).asArray().tanimoto(engine.lookupFingerprintByInChI(new InChI(c.realCompound, null)));
                    // When the true compound has no bio annotation, both bio ranks default to the
                    // size of the full result list.
                    c.startRankBio = resultList.size();
                    c.endRankBio = resultList.size();
                    // Same tie-aware rank computation as above, applied to the bio-only list.
                    for (int k=0; k < bioList.size(); ++k) {
                        if (bioList.get(k).getCandidate().getInchi().key2D().equals(c.realCompound)) {
                            double score = bioList.get(k).getScore();
                            int a=k,b=k;
                            while (a>=0 && Math.abs(bioList.get(a).getScore()-score)<1e-16) --a;
                            ++a;
                            while (b<bioList.size() && Math.abs(bioList.get(b).getScore()-score)<1e-16) ++b;
                            --b;
                            c.startRankBio = a+1;
                            c.endRankBio = b+1;
                            break;
                        }
                    }

                }



                System.out.println(c.toString());
                bw.write(c.toString());
                bw.newLine();
            }
            pubchem.close();
            csiFingerid.shutdown();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the search list unchanged when the multiplier is zero or negative. Otherwise builds
     * new Scored entries with treeScore * multiplier + fingerprint score. Example: tree score
     * 12.5, multiplier 2, fingerprint score -30 gives -5. The tree score comes from the raw tree's
     * TreeScoring annotation, which must be present.
     */
    private List<Scored<FingerprintCandidate>> mightAddSiriusScores(int add_sirius, IdentificationResult result, List<Scored<FingerprintCandidate>> search) {
        if (add_sirius <= 0) return search;
        else {
            final double treeScore = result.getRawTree().getAnnotationOrThrow(TreeScoring.class).getOverallScore();
            final ArrayList<Scored<FingerprintCandidate>> newList = new ArrayList<>();
            for (Scored<FingerprintCandidate> x : search) newList.add(new Scored<>(x.getCandidate(), treeScore*add_sirius + x.getScore()));
            return newList;
        }
    }

    /**
     * Sets the database to bio-only, looks up structures for each distinct formula in the list,
     * and maps their 2D InChIKeys to bitsets. It then overwrites the bitset of each candidate with
     * a matching key. Candidates without a match keep their current bitset. The bio filter stays
     * set on db after the call.
     */
    private void annotate(ChemicalDatabase db, List<Scored<FingerprintCandidate>> resultList) throws DatabaseException {
        db.setBioFilter(BioFilter.ONLY_BIO);
        final HashSet<MolecularFormula> formulas = new HashSet<>();
        for (Scored<FingerprintCandidate> fc : resultList) formulas.add(fc.getCandidate().getInchi().extractFormula());
        final ArrayList<CompoundCandidate> candidates = new ArrayList<>();
        for (MolecularFormula f : formulas) candidates.addAll(db.lookupStructuresByFormula(f));
        final HashMap<String, Long> bitsets = new HashMap<>();
        for (CompoundCandidate c : candidates) bitsets.put(c.getInchiKey2D(), c.getBitset());
        for (Scored<FingerprintCandidate> fc : resultList) {
            if (bitsets.containsKey(fc.getCandidate().getInchiKey2D()))
                fc.getCandidate().setBitset(bitsets.get(fc.getCandidate().getInchiKey2D()));
        }
    }

    /**
     * Pairs each candidate's InChI with its fingerprint in an array, keeping the list order.
     */
    private CompoundWithAbstractFP<Fingerprint>[] convert(List<Scored<FingerprintCandidate>> list) {
        final ArrayList<CompoundWithAbstractFP<Fingerprint>> candidates = new ArrayList<>(list.size());
        for (Scored<FingerprintCandidate> fc : list) candidates.add(new CompoundWithAbstractFP<Fingerprint>(fc.getCandidate().getInchi(), fc.getCandidate().getFingerprint()));
        return candidates.toArray(new CompoundWithAbstractFP[candidates.size()]);
    }

    /**
     * Skips the header row and reads the challenge id from column 1, the InChIKey from column 9
     * and the InChI from column 8. The first 14 characters of the key form the 2D key used for all
     * comparisons. The true fingerprint is looked up from the chemical database by that key.
     */
    private List<Challenge> readSolutions() {
        final List<Challenge> challenges = new ArrayList<>();
        try {
            final ChemicalDatabase db = new ChemicalDatabase();
            final List<String> lines = Files.readAllLines(new File("casmi/solutions_casmi2016_cat2and3.csv").toPath(), Charset.forName("UTF-8"));
            for (String line : lines.subList(1, lines.size())) {
                final String[] tabs = line.split("\t");
                final Challenge c =new Challenge(tabs[1]);
                c.realCompound = tabs[9].substring(0, 14);
                c.realFingerprint = db.lookupFingerprintByInChI(new InChI(c.realCompound, null)).asArray();
                c.realFormula = new InChI(c.realCompound, tabs[8]).extractFormula();
                challenges.add(c);
            }
            db.close();
            return challenges;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String getName() {
        return "casmi";
    }

    @Override
    public String getDescription() {
        return "casmi evaluation";
    }

    /**
     * Holds one challenge's true answer and, after run, its evaluation results. Fields that run
     * never sets keep their Java defaults (0 or null) and are written that way.
     */
    protected static class Challenge {
        String id;
        String realCompound; // real inchikey 2D
        String predictedTopCompound; // top scoring compound inchikey 2D
        String predictedBioTopCompound; // top scoring biological compound in inchikey 2D
        MolecularFormula realFormula;
        MolecularFormula topFormula;
        protected ArrayFingerprint realFingerprint;
        double tanimotoToReal, tanimotoBioToReal;
        int startRank, endRank, formulaRank, startRankBio, endRankBio;
        double score, confidenceScoreForPubchem, confidenceScoreForBio;

        public Challenge(String id) {
            this.id = id;
        }

        @Override
        public String toString() {
            // Field order matches the 15 header columns written in run.
            return id + "\t" + realFormula +"\t"+ topFormula+"\t" + formulaRank+"\t"+realCompound+"\t"+ predictedTopCompound+"\t"+ startRank+"\t"+endRank+"\t"+score+"\t" + tanimotoToReal+"\t"+confidenceScoreForPubchem
                    +"\t"+ predictedBioTopCompound+"\t"+ startRankBio+"\t"+endRankBio+"\t"+confidenceScoreForBio;
        }

        File getMgf() {
            return new File("casmi/mgf/" + id + ".mgf");
        }

        List<FingerprintCandidate> readCandidates(Configuration config) throws IOException {
            final ChemicalAlphabet allowedAlphabet = new ChemicalAlphabet(MolecularFormula.parse("CHNOPSClBrIF").elementArray());
            final FormulaConstraints constraints = new FormulaConstraints(allowedAlphabet);

            final List<String> lines = Files.readAllLines(new File("casmi/candidates/" + id + ".csv").toPath(), Charset.forName("UTF-8"));
            HashMap<String, InChI> inchis = new HashMap<>();
            for (String line : lines.subList(1, lines.size())) {
                if (line.isEmpty()) continue;
                String[] tabs = line.split("\t");
                final String key = tabs[6];
                final String inchi = tabs[5];
                if (inchi.contains("/i")) continue;
                if (constraints.isSatisfied(new InChI(key, inchi).extractFormula())) {
                    inchis.put(key.substring(0, 14), new InChI(key,inchi));
                }
            }
            try {
                final ChemicalDatabase db = new CustomFingerprintDatabaseWrapper(config.getFingerprintVersion());
                final List<FingerprintCandidate> fps2 = db.lookupManyFingerprintsByInchis(inchis.keySet());
                final List<FingerprintCandidate> fps = new ArrayList<>();
                for (FingerprintCandidate fp : fps2) {
                    // Pairs the InChI read from the candidate file with the database fingerprint
                    // of the same 2D key.
                    fps.add(new FingerprintCandidate(inchis.get(fp.getInchiKey2D()),fp.getFingerprint()));
                    inchis.remove(fp.getInchiKey2D());
                }
                final Fingerprinter fingerprinter = Fingerprinter.getFor(config.getFingerprintVersion());
                for (InChI inchi : inchis.values()) {
                    final Fingerprint f = new BooleanFingerprint(config.getFingerprintVersion(),
                            fingerprinter.fingerprintsToBooleans(fingerprinter
                                    .computeFingerprints(fingerprinter.convertInchi2Mol(inchi.in2D)))
                    );
                    fps.add(new FingerprintCandidate(inchi, f));
                }
                db.close();
                return fps;
            } catch (DatabaseException e) {
                throw new RuntimeException(e);
            } catch (CDKException e) {
                throw new RuntimeException(e);
            }
        }

    }

    /**
     * A library spectrum with its ion mass, used as a value in run2's TreeMultimap.
     */
    private static class SearchSpectrum implements Comparable<SearchSpectrum> {
        private double mass;
        private SimpleSpectrum msms;
        private String inchikey;
        private String name;

        public SearchSpectrum(String name, String inchikey, double mass, SimpleSpectrum msms) {
            this.inchikey = inchikey;
            this.mass = mass;
            this.msms = msms;
            this.name = name;
        }

        /**
         * Orders by mass, then name. TreeMultimap stores values in sorted sets, so two spectra
         * with equal mass and name compare as equal and only one is kept.
         */
        @Override
        public int compareTo(SearchSpectrum o) {
            final int c = Double.compare(mass, o.mass);
            if (c!=0) return c;
            return name.compareTo(o.name);
        }
    }

    /**
     * Builds a library from the configured compounds, merging each compound's MS2 spectra and
     * indexing them by ion mass. For each challenge it merges the query spectra the same way,
     * takes every library spectrum whose mass lies inside the inclusive window around the ion
     * mass, and scores each with cosine similarity. One row is written per challenge with at least
     * one spectrum in the window.
     */
    public void run2(ToolSet tools, Configuration config, Reporter reporter) {
        List<Challenge> challenges = readSolutions();
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(new File("casmi/output_msms.csv")))) {
            final String header = "id\trank\tcandidates\tstructures\totherCandidates\tdotProduct\ttopScore";
            System.out.println(header);
            bw.write(header);
            bw.newLine();
            final TreeMultimap<Double, SearchSpectrum> tree = TreeMultimap.create();
            for (Compound c : config.getCompounds()) {
                final Ms2Experiment spec = new MsExperimentParser().getParser(c.getSpectraFile()).parseFromFile(c.getSpectraFile()).get(0);
                final List<SimpleSpectrum> spectra = new ArrayList<>();
                for (final Ms2Spectrum<Peak> ms2 : spec.getMs2Spectra()) spectra.add(new SimpleSpectrum(ms2));
                final SimpleSpectrum msms = Spectrums.mergeSpectra(new Deviation(10,0.002), true, true, spectra);
                final SearchSpectrum searchSpectrum = new SearchSpectrum(c.getName(), c.getInchi().key2D(), spec.getIonMass(), msms);
                tree.put(searchSpectrum.mass, searchSpectrum);
            }
            for (Challenge c : challenges) {
                File mgf = c.getMgf();
                if (!mgf.exists()) continue;
                System.out.println("Process " + c.id);
                final Ms2Experiment experiment = new MsExperimentParser().getParser(mgf).parseFromFile(mgf).get(0);
                final List<SimpleSpectrum> spectra = new ArrayList<>();
                for (final Ms2Spectrum<Peak> ms2 : experiment.getMs2Spectra()) spectra.add(new SimpleSpectrum(ms2));
                final SimpleSpectrum msms = Spectrums.mergeSpectra(new Deviation(10,0.002), true, true, spectra);
                final List<SearchSpectrum> searchSpectra = new ArrayList<>();
                Deviation dev = new Deviation(10,0.002);
                // The half-width of the window is the deviation converted to an absolute value at
                // this ion mass, so from and to are symmetric around it.
                final double dev2 = dev.absoluteFor(experiment.getIonMass());
                final double from = experiment.getIonMass()-dev2, to = experiment.getIonMass()+dev2;
                for (Collection<SearchSpectrum> col : tree.asMap().subMap(from,true,to,true).values()) searchSpectra.addAll(col);
                final ArrayList<Scored<SearchSpectrum>> scored = new ArrayList<>();
                int otherCandidates=0;
                for (SearchSpectrum s : searchSpectra) {
                    // Counts spectra from structures other than the true one; duplicates of the
                    // same structure are each counted.
                    if (!s.inchikey.equals(c.realCompound)) ++otherCandidates;
                    scored.add(new Scored(s, dotProduct(s.msms,msms)));
                }
                final HashSet<String> differentKeys = new HashSet<>();
                for (Scored<SearchSpectrum> s : scored) differentKeys.add(s.getCandidate().inchikey);
                Collections.sort(scored, Scored.desc());
                if (scored.size() > 0) {
                    bw.write(c.id); bw.write("\t");
                    int topRank=-1;
                    double score = Double.POSITIVE_INFINITY;
                    // Rank of the first spectrum of the true compound; topRank stays -1 and score
                    // stays positive infinity when it is absent.
                    for (int k=0; k < scored.size(); ++k) {
                        if (scored.get(k).getCandidate().inchikey.equals(c.realCompound)) {
                            topRank = k+1;
                            score = scored.get(k).getScore();
                            break;
                        }
                    }
                    bw.write(String.valueOf(topRank)); bw.write("\t");
                    bw.write(String.valueOf(scored.size())); bw.write("\t");
                    bw.write(String.valueOf(differentKeys.size())); bw.write("\t");
                    bw.write(String.valueOf(otherCandidates)); bw.write("\t");
                    bw.write(String.valueOf(score));bw.write("\t");
                    bw.write(String.valueOf(scored.get(0).getScore()));
                    bw.newLine();
                }

            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Delegates to Spectrums.cosineProduct with the same Deviation(10, 0.002) used for merging and
     * for the mass window.
     */
    private double dotProduct(SimpleSpectrum msms, SimpleSpectrum msms1) {
        return Spectrums.cosineProduct(msms,msms1,new Deviation(10,0.002));
    }
}
