/*
 * Benchmarks structure identification on a directory of annotated challenge spectra and prints the
 * statistics. The model loaded from "fingerid.data" supplies the training InChIs, the fingerprint
 * version and the per-property prediction performances. From these the code builds a Fingerblast
 * search over a fingerprint database. Each spectrum file in "casmi2014/ms" is parsed and run
 * through the SIRIUS profile chosen by its instrument line. The formula ranking is compared with
 * the annotated formula, trees are written as JSON, and fingerprints predicted for the kept
 * formulas are searched. The annotated structure's rank is recorded, and counts split by ion
 * charge are printed at the end. The three static flags change this per-file path and are read on
 * every file.
 */
package de.cydaria.bioinf.fingerid.cli.tools.temp;

import de.cydaria.bioinf.ChemistryBase.algorithm.Scored;
import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.chem.PrecursorIonType;
import de.cydaria.bioinf.ChemistryBase.chem.utils.scoring.SupportVectorMolecularFormulaScorer;
import de.cydaria.bioinf.ChemistryBase.fp.CdkFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.ExtendedConnectivityProperty;
import de.cydaria.bioinf.ChemistryBase.fp.MaskedFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.PredictionPerformance;
import de.cydaria.bioinf.ChemistryBase.fp.ProbabilityFingerprint;
import de.cydaria.bioinf.ChemistryBase.ms.Ms2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.MutableMs2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FTree;
import de.cydaria.bioinf.ChemistryBase.ms.utils.SimpleSpectrum;
import de.cydaria.bioinf.babelms.MsExperimentParser;
import de.cydaria.bioinf.chemdb.BioFilter;
import de.cydaria.bioinf.chemdb.ChemicalDatabase;
import de.cydaria.bioinf.chemdb.DBLink;
import de.cydaria.bioinf.chemdb.DatabaseException;
import de.cydaria.bioinf.chemdb.FingerprintCandidate;
import de.cydaria.bioinf.fingerid.Prediction;
import de.cydaria.bioinf.fingerid.SpectralPreprocessor;
import de.cydaria.bioinf.fingerid.blast.Fingerblast;
import de.cydaria.bioinf.fingerid.blast.FingerblastScoringMethod;
import de.cydaria.bioinf.fingerid.blast.ScoringMethodFactory;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;
import de.cydaria.bioinf.fingerworker.CustomFingerprintDatabaseWrapper;
import de.cydaria.bioinf.sirius.IdentificationResult;
import de.cydaria.bioinf.sirius.IsotopePatternHandling;
import de.cydaria.bioinf.sirius.Sirius;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.lang.Math.abs;
import static java.lang.Math.max;

public class Casmi2014 implements CliTool {

    /**
     * When true, each candidate gains 30 per distinct database name among its links before
     * re-sorting; for example, links to 3 distinct databases add 90. When false, scores are left
     * unchanged.
     */
    protected static boolean DATABASE_SCORE = false;

    /**
     * When true, only the experiment's annotated formula is computed and searched, instead of
     * keeping the leading SIRIUS results within the score window.
     */
    protected static boolean MOLECULAR_FORMULA_KNOWN = false;

    /**
     * When false, each experiment's ion type is overwritten: [M+H]+ for charge above 0, otherwise
     * [M-H]-, so charge 0 also becomes [M-H]-.
     */
    protected static boolean ALLOW_ADDUCTS = true;

    /**
     * Only IOException is caught here; its stack trace is printed and the tool returns normally.
     */
    @Override
    public void run(ToolSet tools, Configuration config, Reporter reporter) {
        try {
            this.run2(tools, config, reporter);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the whole benchmark in one pass: setup, a loop over the sorted spectrum files, then
     * summary output. The database and model are closed only after the loop, so everything in it
     * may use them.
     */
    public void run2(ToolSet tools, Configuration config, Reporter reporter) throws IOException, DatabaseException {
        // Relative path, so the model is read from the working directory.
        final Prediction csi = Prediction.loadFromFile(new File("fingerid.data"));
        boolean ecfp = true;
        boolean platt = false;
        boolean maximumLikelihood = false;
        boolean corr = false;
        // Arguments are compared for exact equality; anything unrecognised is ignored, and
        // repeating a flag has no further effect.
        for (String arg : config.getArgs()) {
            if (arg.equals("--no-ecfp")) ecfp = false;
            if (arg.equals("--platt")) platt = true;
            if (arg.equals("--ml")) maximumLikelihood = true;
            if (arg.equals("--correlation")) corr = true;
        }
        // Writes one training InChI per line in UTF-8 to "trainData", replacing any existing file;
        // try-with-resources closes it before the database is built.
        try (BufferedWriter bw = Files.newBufferedWriter(new File("trainData").toPath(), Charset.forName("UTF-8"))) {
            for (String inchi : csi.getFingerid().getInchis()) {
                bw.write(inchi);
                bw.newLine();
            }
        }
        // The database wrapper needs the CDK version inside the masked version; the cast throws
        // ClassCastException if the model holds another kind.
        final ChemicalDatabase chemDb = new CustomFingerprintDatabaseWrapper((CdkFingerprintVersion) csi.getFingerid().getMaskedFingerprintVersion().getMaskedFingerprintVersion());
        chemDb.setBioFilter(BioFilter.ONLY_BIO);
        HashSet<String> knowns = new HashSet<>();
        for (String inchi : csi.getFingerid().getInchis()) {
            // The training compounds are 2D InChIs, matched against each challenge's 2D InChI.
            knowns.add(inchi);
        }
        // disabling ecfp scoring means defining performance to be zero
        final PredictionPerformance[] performance = csi.getFingerid().getPredictionPerformances();
        // The masked version maps the relative indices used by the performance array to absolute
        // property indices.
        final MaskedFingerprintVersion version = csi.getFingerid().getMaskedFingerprintVersion();
        final CdkFingerprintVersion innerVersion = (CdkFingerprintVersion)version.getMaskedFingerprintVersion();
        // Prints the type of the last fingerprint type in use, whatever it is.
        System.out.println("ECFP ENABLED? " + innerVersion.getFingerprintTypeAt(innerVersion.numberOfFingerprintTypesInUse() - 1).toString() + " in set");
        if (!ecfp) {
            for (int k = 0; k < performance.length; ++k) {
                // Example: relative index k is translated to its absolute index before the
                // property type is checked.
                final int index = version.getAbsoluteIndexOf(k);
                if (version.getMolecularProperty(index) instanceof ExtendedConnectivityProperty) {
                    performance[k].set(0, 0, 0, 0);
                }
            }
            System.out.println("Disable ECFP");
        }

        // With --correlation the scoring comes from the configuration; otherwise it is built from
        // the performance array, with any zeroed ECFP entries, handed over here.
        final FingerblastScoringMethod scoring = corr ? config.getCovarianceScoringMethod(csi) : ScoringMethodFactory.getCSIFingerIdScoringMethod(performance);
        final Fingerblast blast = new Fingerblast(scoring, chemDb);

        System.out.println("Used Scoring: "+scoring.getClass().getSimpleName());

        // Two profiles with identical element constraints; each file is routed to one of them by
        // its instrument line.
        Sirius qtof = new Sirius("qtof");
        Sirius orbi = new Sirius("orbitrap");
        qtof.setFormulaConstraints("CHNOPSClBrF");
        orbi.setFormulaConstraints("CHNOPSClBrF");

        // Built from the qtof analyzer and used for files from both instruments.
        SpectralPreprocessor preprocessor = new SpectralPreprocessor(qtof.getMs2Analyzer());
        // now process some files
        ArrayList<String> UNIDENTIFIED = new ArrayList<>();
        final MsExperimentParser parser = new MsExperimentParser();
        // pos and neg are counted before the empty-result check and total after it, so pos+neg can
        // exceed total.
        int top1 = 0, total = 0, pos1 = 0, posIdent = 0, pos = 0, neg = 0, neg1 = 0, negIdent = 0, posknowns = 0;
        int tied = 0;
        // The challenge id is the first run of digits in the file name, e.g. "challenge-012.ms"
        // gives 12; a name with no digits makes group(1) throw IllegalStateException.
        final Pattern pat = Pattern.compile("(\\d+)");

        final ArrayList<Ms2Experiment> NEGLIST = new ArrayList<>();

        final File[] files = new File("casmi2014/ms").listFiles();
        final TreeMap<Integer,Integer> RANKS = new TreeMap<>();
        // Marks challenge ids of negative-charge spectra so the final rank lists can be split; a
        // BitSet grows if an id passes 256.
        final BitSet negativeChallanges = new BitSet(256);
        // Sorting by path makes the processing and printing order lexicographic by file name.
        Arrays.sort(files);
        for (File f : files) {
            // Files without a parser are skipped; only the first experiment in each file is used.
            if (parser.getParser(f)==null) continue;
            final MutableMs2Experiment exp = new MutableMs2Experiment(parser.getParser(f).parseFromFile(f).get(0));
            final String inchikey = exp.getAnnotation(InChI.class).key2D();

            final Matcher M = pat.matcher(f.getName());
            M.find();
            final int challangeId = Integer.parseInt(M.group(1));

            final SimpleSpectrum ms1Spec = exp.getMs1Spectra().get(0);
            if (!ALLOW_ADDUCTS) {
                if (exp.getPrecursorIonType().getCharge()>0) {
                    exp.setPrecursorIonType(PrecursorIonType.getPrecursorIonType("[M+H]+"));
                } else {
                    exp.setPrecursorIonType(PrecursorIonType.getPrecursorIonType("[M-H]-"));
                }
            }
            String instrument = null;
            // Only the first line starting with ">instrument" counts: a second token of "orbitrap"
            // selects orbitrap, any other token selects qtof, and a line without a second token
            // throws ArrayIndexOutOfBoundsException.
            for (final String line : Files.readAllLines(f.toPath(), Charset.defaultCharset())) {
                if (line.startsWith(">instrument")) {
                    if (line.split("\\s+")[1].equals("orbitrap")) {
                        instrument = "orbitrap";
                    } else {
                        instrument = "qtof";
                    }
                    break;
                }
            }
            // Such files are skipped before any counter changes.
            if (instrument == null) {
                System.err.println("UNKNOWN INSTRUMENT FOR " + f.getName());
                continue;
            }
            final Sirius sirius;
            if (instrument.equals("orbitrap")) {
                sirius = orbi;
            } else {
                sirius = qtof;
            }


            // Compares the full 2D InChI with the training set, not the key.
            boolean known = knowns.contains(exp.getAnnotation(InChI.class).in2D);
            // Charge 0 counts as positive; only negative charges go to the negative list and
            // bitset.
            if (exp.getPrecursorIonType().getCharge() >= 0) {
                ++pos;
                if (known) ++posknowns;
            } else {
                NEGLIST.add(exp);
                ++neg;
                negativeChallanges.set(challangeId);
            }
            if (challangeId == 41) {
                System.err.println("!");
            }
            final List<IdentificationResult> results = sirius.identify(exp, 10, true, IsotopePatternHandling.both);
            // rank is the 1-based position of the first result with the annotated formula; if none
            // matches, topRank stays Integer.MAX_VALUE and rank ends at the list size.
            int rank = 0;
            int topRank = Integer.MAX_VALUE;
            IdentificationResult correctTree = null;
            for (IdentificationResult result : results) {
                ++rank;
                if (result.getMolecularFormula().equals(exp.getMolecularFormula())) {
                    topRank = rank;
                    correctTree = result;
                    break;
                }
            }
            // This runs before the empty check, so an empty result list is also recorded, with
            // rank 0; a miss among 10 results records 10.
            if (topRank != 1)
                UNIDENTIFIED.add("challenge " + challangeId + "\t" + rank);
            if (results.size()==0) {
                System.out.println("EMPTY RESULT LIST FOR " + f.getName() );
                continue;
            }
            ++total;
            // When the annotated formula is not first, every returned candidate is printed with
            // its scores for inspection.
            if (topRank==1) {
                ++top1;
                if (exp.getPrecursorIonType().getCharge() >= 0) {
                    ++pos1;
                } else {
                    ++neg1;
                }
            } else {
                System.out.println("---------------");
                int rr = 0;
                for (IdentificationResult result : results) {
                    ++rr;
                    System.out.println(f.getName() + ":\t" + rr + "\t" + exp.getMolecularFormula() + "\t" + result.getMolecularFormula()
                            + "\t" + result.getScore() + "\t" + result.getIsotopeScore() + "\t" + result.getTreeScore() + "\t" +
                    new SupportVectorMolecularFormulaScorer().score(result.getMolecularFormula()) + "\t" + instrument);
                }
                System.out.println("---------------");
            }

            // Output names drop everything from the last dot of the file name; a name without a
            // dot makes substring throw.
            if (correctTree!=null)
                correctTree.writeTreeToFile(new File("casmi2014/trees/"+f.getName().substring(0,f.getName().lastIndexOf('.'))+".json"));
            // Reference comparison: the top tree goes to trees/top whenever it is not the matching
            // result, including when no result matched.
            if (correctTree!=results.get(0))
                results.get(0).writeTreeToFile(new File("casmi2014/trees/top/"+f.getName().substring(0,f.getName().lastIndexOf('.'))+".json"));
            System.out.print(f.getName() +":\t" + topRank + "\t" + exp.getMolecularFormula() + "\t" + results.get(0).getMolecularFormula() + "\t");
            if (correctTree!=null) {
                System.out.println(correctTree.getScore() + "\t" + correctTree.getIsotopeScore() + "\t" + correctTree.getTreeScore() + "\t" + instrument);
            } else {System.out.println("");}


            // if we only want to score the structures of one candidate, filter results
            final ArrayList<IdentificationResult> filteredResults = new ArrayList<>();
            if (!MOLECULAR_FORMULA_KNOWN) {
                final IdentificationResult top = results.get(0);
                // A missing top result or tree skips the file after it has already been counted.
                if (top == null || top.getRawTree() == null) continue;
                filteredResults.add(top);
                // Window below the top score s: max(s,0) - max(5, s/2). With s=20 the threshold is
                // 10; with s=6 it is 1; with s=-3 it is -5.
                final double threshold = max(top.getScore(), 0d) - max(5d, top.getScore() * 0.5);

                // Stops at the first result below the threshold, so only a leading run of results
                // is kept.
                for (int k=1; k < results.size(); ++k) {
                    final IdentificationResult e = results.get(k);
                    if (e.getScore() < threshold) break;
                    filteredResults.add(e);
                }
            } else {
                // then refine the recalibrated tree
                IdentificationResult result = sirius.compute(exp, exp.getMolecularFormula(),true);
                if (result!=null) filteredResults.add(result);
            }

            ArrayList<Scored<FingerprintCandidate>> candidates = new ArrayList<>();
            for (final IdentificationResult res : filteredResults) {
                // Each kept formula is computed again and its resolved tree is used for
                // prediction.
                final IdentificationResult result = sirius.compute(exp, res.getMolecularFormula(),true);
                final FTree tree = result.getResolvedTree();
                // A tree with a single vertex has no fragments to predict from, so that formula is
                // skipped.
                if (tree.numberOfVertices()==1) continue;
                // Trees must be preprocessed before the spectrum is preprocessed against the same
                // tree.
                preprocessor.preprocessTrees(tree);

                SimpleSpectrum spec = preprocessor.preprocess(exp, tree);
                final ProbabilityFingerprint prediction = csi.predictProbabilityFingerprint(spec, tree, preprocessor.getPrecursorMass(tree));

                // Candidates from all kept formulas are pooled into one list and ranked together.
                candidates.addAll(blast.search(result.getMolecularFormula(), prediction));
            }

            ArrayList<FingerprintCandidate> comps = new ArrayList<>();
            for (Scored<FingerprintCandidate> fc : candidates) {
                comps.add(fc.getCandidate());
            }
            // Annotation runs before the loop below, which reads each candidate's database links.
            chemDb.annotateCompounds(comps);

            // ListIterator.set replaces each entry in place with a new Scored carrying the
            // adjusted score.
            ListIterator<Scored<FingerprintCandidate>> cs = candidates.listIterator();
            while (cs.hasNext()) {
                Scored<FingerprintCandidate> fc = cs.next();
                double dbScore = 0;
                HashSet<String> databases = new HashSet<>();
                for (DBLink link : fc.getCandidate().getLinks()) {
                    databases.add(link.name);
                }
                dbScore += DATABASE_SCORE ? 30*databases.size() : 0;
                cs.set(new Scored<>(fc.getCandidate(), fc.getScore() + dbScore));
            }
            // Sorted descending, so index 0 holds the best score that the tie check compares
            // against.
            Collections.sort(candidates, Scored.<FingerprintCandidate>desc());
            rank = 0;
            boolean found = false;
            // Finds the first candidate whose 2D InChI key equals the annotation's; its rank is
            // stored per challenge. If none matches, rank ends at the candidate count.
            for (Scored<FingerprintCandidate> fc : candidates) {
                ++rank;
                if (fc.getCandidate().getInchiKey2D().equals(inchikey)) {
                    System.out.println(f.getName() + "\t" + fc.getScore() + "\t" + rank + " / " + candidates.size() + "\t"+
                            correctTree.getRawTree().getAnnotationOrThrow(PrecursorIonType.class).toString()+"\t"+correctTree.getRawTree().numberOfVertices()+"\t" + (known ? "KNOWN" : "NOVEL") + "\t" + candidates.get(0).getCandidate().getInchi().in2D);
                    found = true;
                    RANKS.put(challangeId, rank);
                    break;
                }
            }

            boolean isTied = false;
            {
                // count the candidates sharing the top score
                int topRanks = 0;
                // Counts the leading candidates within 1e-6 of the best; an empty list gives 0.
                // Example: scores 5.0, 5.0, 4.2 with the match at rank 2 give topRanks 2, so it
                // counts as tied.
                for (Scored<FingerprintCandidate> fc : candidates) {
                    if (abs(fc.getScore() - candidates.get(0).getScore()) >= 1e-6) break;
                    ++topRanks;
                }
                if (topRanks > 1 && rank <= topRanks) {
                    isTied = true;
                    ++tied;
                }
            }
            // A structure counts as identified when found at rank 1 or inside a top-score tie.
            if (!found) {
                System.out.println(f.getName() + "\tCorrect candidate not found");
            } else if (isTied||rank==1) {
                if (exp.getPrecursorIonType().getCharge() >= 0) {
                    ++posIdent;
                } else {
                    ++negIdent;
                }
            }
        }
        System.out.println("Identify Molecular formula of " + top1 + " / " + total + " compounds. " + pos1 + " / " + pos + " positives, " + neg1 + " / " + neg + " negatives");
        // The denominator pos+neg includes files later skipped for empty results or a missing
        // tree.
        System.out.println("Identify structure of " + (posIdent+negIdent) + " / " + (pos+neg) + " compounds ("+tied+" tied). " + posIdent + " / " + pos + " positives, " + negIdent + " / " + neg + " negatives");
        // Both are closed before the remaining output, which only reads local collections.
        chemDb.close();
        csi.shutdown();
        System.out.println("WRONG IDENTIFIED MOLECULAR FORMULAS:");
        for (String un : UNIDENTIFIED) { System.out.println(un); }
        System.out.println("RANKS POSITIVE");
        // TreeMap iteration lists challenges in ascending id order; the bitset decides which of
        // the two lists each id belongs to.
        for (Map.Entry<Integer, Integer> tan : RANKS.entrySet()) {
            if (!negativeChallanges.get(tan.getKey())){
                System.out.println(tan.getKey() + "\t" + tan.getValue());
            }
        }
        System.out.println("\nRANKS NEGATIVE");
        for (Map.Entry<Integer, Integer> tan : RANKS.entrySet()) {
            if (negativeChallanges.get(tan.getKey())){
                System.out.println(tan.getKey() + "\t" + tan.getValue());
            }
        }

    }

    @Override
    public String getName() {
        // Name under which the tool set exposes this tool.
        return "casmi2014";
    }

    @Override
    public String getDescription() {
        return "";
    }
}
