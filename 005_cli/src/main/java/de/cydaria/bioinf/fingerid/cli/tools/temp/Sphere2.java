/*
 * Builds a set of circular-fingerprint hashes from the configured training compounds and, on
 * request, trains and evaluates one predictor per hash. Structures are deduplicated by 2D
 * InChIKey, and each hash is mapped to the structures that contain it. Hashes occurring in too few
 * or too many structures are discarded, as are hashes whose structure set equals an earlier one.
 * The surviving hashes and their counts are written to a SPHERES csv file. With --train, one model
 * per hash is written to a directory chosen by --bio; with --independent, those models are read
 * back to score independent [M+H]+ spectra and rank database candidates against the existing
 * fingerprint prediction. Both steps take the same fingerprinter and the same bio flag, so the
 * hash ids and the directory name match, and training runs first when both flags are given.
 */
package de.cydaria.bioinf.fingerid.cli.tools.temp;

import de.cydaria.bioinf.ChemistryBase.algorithm.Scored;
import de.cydaria.bioinf.ChemistryBase.chem.InChI;
import de.cydaria.bioinf.ChemistryBase.chem.PrecursorIonType;
import de.cydaria.bioinf.ChemistryBase.fp.BooleanFingerprint;
import de.cydaria.bioinf.ChemistryBase.fp.CdkFingerprintVersion;
import de.cydaria.bioinf.ChemistryBase.fp.PredictionPerformance;
import de.cydaria.bioinf.ChemistryBase.ms.Ms2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FTree;
import de.cydaria.bioinf.ChemistryBase.ms.utils.SimpleSpectrum;
import de.cydaria.bioinf.babelms.MsExperimentParser;
import de.cydaria.bioinf.chemdb.ChemicalDatabase;
import de.cydaria.bioinf.chemdb.DatabaseException;
import de.cydaria.bioinf.chemdb.FingerprintCandidate;
import de.cydaria.bioinf.fingerid.Fingerprinter;
import de.cydaria.bioinf.fingerid.KernelToNumpyConverter;
import de.cydaria.bioinf.fingerid.OptimizationStrategy;
import de.cydaria.bioinf.fingerid.Prediction;
import de.cydaria.bioinf.fingerid.Predictor;
import de.cydaria.bioinf.fingerid.SpectralPreprocessor;
import de.cydaria.bioinf.fingerid.Train;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.Compound;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;
import de.cydaria.bioinf.sirius.IdentificationResult;
import de.cydaria.bioinf.sirius.Sirius;

import gnu.trove.list.array.TIntArrayList;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.openscience.cdk.DefaultChemObjectBuilder;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.fingerprint.CircularFingerprinter;
import org.openscience.cdk.fingerprint.ICountFingerprint;
import org.openscience.cdk.inchi.InChIGeneratorFactory;
import org.openscience.cdk.interfaces.IAtomContainer;

public class Sphere2 implements CliTool {
    public void run(ToolSet tools, Configuration config, Reporter reporter) {
        try {
            // Keyed by 2D InChIKey, so entries that differ only in that key's omitted layers
            // collapse to one; a later compound with the same key replaces the earlier InChI.
            final HashMap<String,InChI> uniqueStructures = new HashMap<String, InChI>();
            final boolean bio = config.hasArg("--bio");
            {
                final List<Compound> compounds = config.getCompounds();
                for (Compound c : compounds) {
                    uniqueStructures.put(c.getInchi().key2D(), c.getInchi());
                }
            }

            // Hash to list of 2D keys of structures containing that hash; because structures are
            // unique and each bin holds a distinct hash, a key appears at most once per list, so
            // list size equals the number of structures with the hash.
            final HashMap<Integer, List<String>> counters = new HashMap<Integer, List<String>>();

            final CircularFingerprinter cf;
            // The fingerprinter is passed on to train and independent, so hashes computed there
            // match the ids stored here.
            if (bio) cf = new CircularFingerprinter(8);
            else cf = new CircularFingerprinter(4);

            for (InChI c : uniqueStructures.values()) {
                try{
                    // A structure whose conversion or fingerprinting throws CDKException is
                    // printed and skipped, contributing no hashes.
                    final IAtomContainer molecule = InChIGeneratorFactory.getInstance().getInChIToStructure(c.in2D, DefaultChemObjectBuilder.getInstance()).getAtomContainer();
                    final ICountFingerprint fp = cf.getCountFingerprint(molecule);
                    final int n = fp.numOfPopulatedbins();
                    for (int f=0;f < n;  ++f) {
                        if (fp.getCount(f)>0) {
                            List<String> keys = counters.get(fp.getHash(f));
                            if (keys == null) {
                                // The assignment inside put creates the list lazily and reuses it
                                // for the add below.
                                counters.put(fp.getHash(f), keys = new ArrayList<String>());
                            }
                            keys.add(c.key2D());
                        }
                    }
                } catch (CDKException e){
                    e.printStackTrace();
                }
            }

            // Example: 1000 structures give threshold ceil(5.0)=5 and threshold2 floor(500.0)=500,
            // so a hash survives only if 5 to 500 structures contain it; with a single structure
            // threshold is 1 and threshold2 is 0, so every hash is removed.
            final int threshold = (int)Math.ceil(uniqueStructures.size() * 0.005);
            final int threshold2 = (int)Math.floor(uniqueStructures.size()*0.5d);
            {
                // Iterates over a copy of the keys so that removing entries from counters does not
                // disturb the iteration.
                List<Integer> allhashs = new ArrayList<Integer>(counters.keySet());
                for (int k : allhashs) {
                    // Kept lists are sorted so that the equals test below finds identical
                    // structure sets regardless of insertion order.
                    if (counters.get(k).size()<threshold || counters.get(k).size()>threshold2)
                        counters.remove(k);
                    else
                        Collections.sort(counters.get(k));
                }
            }

            // For each pair of hashes with equal structure lists, the later one in left order is
            // marked, so the first of each group survives; a hash equal to several earlier ones is
            // added more than once, which the printed delete count includes.
            final TIntArrayList toDelete = new TIntArrayList();
            final List<Integer> left = new ArrayList<Integer>(counters.keySet());
            {
                toDelete.clear();
                for (int i=0; i < left.size(); ++i) {
                    for (int j=i+1; j < left.size(); ++j) {
                        if (counters.get(left.get(i)).equals(counters.get(left.get(j)))) {
                            toDelete.add(left.get(j));
                        }
                    }
                }
            }
            for (int d : toDelete.toArray()) {
                counters.remove(d);
                // Boxing into an Integer selects List.remove(Object) rather than remove(int
                // index); a repeated value just removes nothing the second time.
                left.remove(new Integer(d));
            }
            System.out.println("Delete " + toDelete.size() + ", keep " + left.size());

            // One line per kept hash: the hash, a tab and the number of structures containing it,
            // written to the working directory.
            try(BufferedWriter bw = Files.newBufferedWriter(new File("SPHERES" + (bio ? "_BIO.csv" : ".csv")).toPath(), Charset.forName("UTF-8"))) {
                for (Integer hashCode : counters.keySet()) {
                    bw.write(String.valueOf(hashCode));
                    bw.write('\t');
                    bw.write(String.valueOf(counters.get(hashCode).size()));
                    bw.newLine();
                }
            }
            if (config.hasArg("--train")) train(config,counters, cf, bio);
            if (config.hasArg("--independent")) independent(config, cf, bio);

        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads per-hash models, predicts hash probabilities for each novel independent spectrum,
     * accumulates per-hash confusion counts, ranks formula candidates three ways and finally
     * writes the per-hash performance table; csi is shut down even when a DatabaseException ends
     * the run.
     */
    private void independent(Configuration config, CircularFingerprinter cf, boolean bio) throws IOException {
        final Sirius sirius = config.getSirius();
        final Prediction csi = Prediction.loadFromFile(config.fingeridFile());
        try {
            // A TreeMap iterates in ascending hash order, and both loops over predictors below
            // rely on this fixed order so probabilitiesNew can be indexed by position.
            final TreeMap<Integer, Predictor> predictors = new TreeMap<Integer, Predictor>();
            final HashMap<Integer, PredictionPerformance.Modify> performances = new HashMap<Integer, PredictionPerformance.Modify>();
            // The model directory must exist and match the one train wrote for the same bio flag.
            for (File f : new File( bio ? "biomodels" : "spheremodels").listFiles()) {
                // The hash is the file name up to the first dot, e.g. "-123.model" gives -123.
                final int index = Integer.parseInt(f.getName().substring(0,f.getName().indexOf('.')));
                final Predictor predictor = Predictor.parseModelFile(f,index);
                predictors.put(index, predictor);
                performances.put(index, (new PredictionPerformance(0.0,0.0,0.0,0.0)).modify());
            }

            // Spectra whose structure is among the training compounds are skipped, so only
            // structures unseen in training are evaluated.
            final HashSet<String> knowns = new HashSet<String>();
            for (Compound c : config.getCompounds()) {
                knowns.add(c.getInchi().key2D());
            }

            final ChemicalDatabase db = new ChemicalDatabase();

            final SpectralPreprocessor pre = new SpectralPreprocessor(sirius.getMs2Analyzer());
            for (File f : config.getIndependentFiles()) {
                try {
                    // Only the first experiment of each file is used, and only [M+H]+ precursors
                    // are processed.
                    Ms2Experiment exp = new MsExperimentParser().getParser(f).parseFromFile(f).get(0);
                    if (!exp.getPrecursorIonType().equals(PrecursorIonType.getPrecursorIonType("[M+H]+"))) continue;
                    final InChI inchi = exp.getAnnotation(InChI.class);
                    if (inchi == null || knowns.contains(inchi.key2D())) continue;
                    System.out.println("Process novel " + f.getName());
                    final IAtomContainer mol = InChIGeneratorFactory.getInstance().getInChIToStructure(inchi.in2D, DefaultChemObjectBuilder.getInstance()).getAtomContainer();
                    final IdentificationResult result = sirius.compute(exp, exp.getMolecularFormula());
                    final FTree tree = result.getResolvedTree();
                    // Spectra without a resolved fragmentation tree are skipped without counting
                    // toward any performance.
                    if (tree == null) continue;
                    pre.preprocessTrees(tree);
                    SimpleSpectrum spec = pre.preprocess(exp, tree);
                    // The kernel vector from csi is the common input for every per-hash predictor.
                    final double[] kernel = csi.computeMKL(spec, tree, pre.getPrecursorMass(tree));
                    final PredictionPerformance.Modify overall = (new PredictionPerformance(0.0,0.0,0.0,0.0)).modify();
                    final ICountFingerprint icf = cf.getCountFingerprint(mol);
                    final double[] probabilitiesNew = new double[predictors.size()];
                    {
                        int fpindex = 0;
                        for (Map.Entry<Integer, Predictor> pred : predictors.entrySet()) {
                            final boolean has = icf.hasHash(pred.getKey());
                            final double predicted = pred.getValue().estimateProbability(kernel);
                            // A probability of 0.5 or more counts as a predicted presence;
                            // per-hash counts accumulate over all spectra, while overall covers
                            // only the current spectrum and is printed right away.
                            performances.get(pred.getKey()).update(has, predicted>=0.5);
                            overall.update(has, predicted>=0.5);
                            probabilitiesNew[fpindex++] = predicted;
                        }
                    }
                    System.out.println(overall.done());

                    // Platt probabilities from the existing model, one per position of its masked
                    // fingerprint, used for the old score below.
                    final double[] probabilitiesOld = csi.predictPlatts(spec,tree, pre.getPrecursorMass(tree));

                    {
                        final ArrayList<FingerprintCandidate> candidates = new ArrayList<FingerprintCandidate>();
                        // Candidates share the query's molecular formula; the true structure is
                        // appended if missing, so its rank can be computed.
                        db.lookupStructuresAndFingerprintsByFormula(exp.getMolecularFormula(), candidates);

                        final HashSet<String> inchikeys = new HashSet<String>();
                        for (FingerprintCandidate fc : candidates) {
                            inchikeys.add(fc.getInchiKey2D());
                        }
                        if (!inchikeys.contains(inchi.key2D())) {
                            Fingerprinter fingerprinter = new Fingerprinter();
                            FingerprintCandidate correctOne = new FingerprintCandidate(inchi, new BooleanFingerprint(CdkFingerprintVersion.getDefault(), fingerprinter.fingerprintsToBooleans(fingerprinter.computeFingerprints(mol))));
                            candidates.add(correctOne);
                        }

                        List<Scored<FingerprintCandidate>> resultsOld = new ArrayList<Scored<FingerprintCandidate>>();
                        List<Scored<FingerprintCandidate>> resultsNew = new ArrayList<Scored<FingerprintCandidate>>();
                        List<Scored<FingerprintCandidate>> resultsCombined = new ArrayList<Scored<FingerprintCandidate>>();
                        for (FingerprintCandidate fc : candidates) {
                            // The old score is a log-likelihood over masked positions: log p for a
                            // set bit, log(1-p) for an unset one, e.g. p=0.9 adds log(0.9) if set
                            // and log(0.1) if not.
                            final boolean[] fingerprintOld = csi.getFingerid().getMaskedFingerprintVersion().mask(fc.getFingerprint()).toBooleanArray();
                            double oldScore = 0d;
                            for (int i=0; i < fingerprintOld.length; ++i) {
                                if (fingerprintOld[i]) oldScore += Math.log(laplaceSmoothing(probabilitiesOld[i]));
                                else oldScore += Math.log(laplaceSmoothing(1.0 - probabilitiesOld[i]));
                            }

                            double newScore = 0d;
                            // evaluate if POS spheres fit
                            final IAtomContainer cand = InChIGeneratorFactory.getInstance().getInChIToStructure(fc.getInchi().in2D, DefaultChemObjectBuilder.getInstance()).getAtomContainer();
                            final ICountFingerprint icf2 = cf.getCountFingerprint(cand);
                            {
                                int index=0;
                                for (Map.Entry<Integer, Predictor> pred : predictors.entrySet()) {
                                    final boolean has = icf2.hasHash(pred.getKey());
                                    final double predicted = probabilitiesNew[index];
                                    if (has) {
                                        newScore += Math.log(laplaceSmoothing(predicted));
                                    } else {
                                        newScore += Math.log(laplaceSmoothing(1.0 - predicted));
                                    }
                                    index++;
                                }
                            }


                            resultsOld.add(new Scored(fc, oldScore));
                            resultsNew.add(new Scored(fc, newScore));
                            // The combined score adds the two log-likelihoods, treating both
                            // predictions as independent.
                            resultsCombined.add(new Scored<FingerprintCandidate>(fc, oldScore+newScore));
                        }
                        // Descending order puts the highest likelihood at rank 1.
                        Collections.sort(resultsOld, Scored.desc());
                        Collections.sort(resultsNew, Scored.desc());
                        Collections.sort(resultsCombined, Scored.desc());



                        int rankOld = getRank(resultsOld,inchi.key2D());
                        int rankNew = getRank(resultsNew,inchi.key2D());
                        int rankCombined = getRank(resultsCombined,inchi.key2D());
                        // getRank returns -1 only when no candidate carries the query's 2D key.
                        if (rankOld < 0) {
                            System.err.println("Candidate not found!");
                        } else {
                            System.out.println(f.getName() + " with " +resultsOld.size() +" candidates found on rank BEFORE = " + rankOld + ", ECFP = " + rankNew + ", COMBINED = " + rankCombined);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (CDKException e) {
                    e.printStackTrace();
                }
            }

            // Written once after all spectra, one row per loaded model with its confusion counts,
            // precision, recall and F score.
            try(BufferedWriter bw = Files.newBufferedWriter(new File((bio ? "bio_" : "" )+ "circular_fingerprints_indep.csv").toPath(), Charset.forName("UTF-8"))) {
                bw.write("id\ttp\tfp\ttn\tfn\tprecision\trecall\tf1\n");
                for (Map.Entry<Integer, PredictionPerformance.Modify> pred : performances.entrySet()) {
                    final PredictionPerformance performance = pred.getValue().done();
                    bw.write(String.valueOf(pred.getKey()));
                    bw.write('\t');
                    bw.write(String.valueOf(performance.getTp()));
                    bw.write('\t');
                    bw.write(String.valueOf(performance.getFp()));
                    bw.write('\t');
                    bw.write(String.valueOf(performance.getTn()));
                    bw.write('\t');
                    bw.write(String.valueOf(performance.getFn()));
                    bw.write('\t');
                    bw.write(String.valueOf(performance.getPrecision()));
                    bw.write('\t');
                    bw.write(String.valueOf(performance.getRecall()));
                    bw.write('\t');
                    bw.write(String.valueOf(performance.getF()));
                    bw.newLine();
                }
            }
        } catch (DatabaseException e) {
            e.printStackTrace();
        }
        finally {
            csi.shutdown();
        }
    }

    /**
     * Returns a dense 1-based rank: rank rises only when the score drops strictly below the
     * previous one, so ties share a rank. Example: scores -1, -1, -3 with the target third give
     * rank 2. Returns -1 when the key is absent.
     */
    private static int getRank(List<Scored<FingerprintCandidate>> list, String inchikey) {
        int rank=0;
        double currentScore = Double.POSITIVE_INFINITY;
        for (int k=0; k < list.size(); ++k) {
            if (list.get(k).getScore() < currentScore) {
                ++rank;
                currentScore = list.get(k).getScore();
            }
            if (list.get(k).getCandidate().getInchiKey2D().equals(inchikey)) {
                return rank;
            }
        }
        return -1;
    }

    private static double laplaceSmoothing(double probability) {
        // Pulls probabilities away from 0 and 1 so the logarithms stay finite: alpha is 1/7800, so
        // 0 maps to about 1.28e-4 and 1 to about 1-1.28e-4, and smoothing(1-p) equals
        // 1-smoothing(p).
        final double alpha = 1/(8*975d);
        return (probability+alpha)/(1+2*alpha);
    }

    /**
     * Builds a boolean label matrix (compounds by kept hashes) and trains one predictor per hash;
     * unlike the counting pass, a fingerprint failure aborts training with an IOException.
     */
    private void train(Configuration config, HashMap<Integer,List<String>> counters, CircularFingerprinter cf, boolean bio) throws IOException, JSONException {
        List<Compound> allCompounds = config.getCompounds();
        InChI[] compounds = new InChI[allCompounds.size()];
        boolean[][] fingerprints = new boolean[allCompounds.size()][];
        List<Integer> ids = new ArrayList<Integer>(counters.keySet());
        // Sorting fixes the column order, so preds[k] belongs to ids.get(k) when writing models.
        Collections.sort(ids);
        for (int k=0; k < compounds.length;++k) {
            compounds[k] = allCompounds.get(k).getInchi();
            try {
                final IAtomContainer molecule = InChIGeneratorFactory.getInstance().getInChIToStructure(compounds[k].in2D, DefaultChemObjectBuilder.getInstance()).getAtomContainer();
                final ICountFingerprint icf = cf.getCountFingerprint(molecule);
                final boolean[] ary = new boolean[ids.size()];
                int f=0;
                for (int id : ids) {
                    ary[f++] = icf.hasHash(id);
                }
                fingerprints[k] = ary;
            } catch (CDKException e) {
                throw new IOException("Cannot compute the circular fingerprint of training compound " + k, e);
            }
        }

        final double[][] alignf = new KernelToNumpyConverter().readFromFile(config.getMKL());
        Train train = new Train(compounds, fingerprints, alignf);
        train.setOptimizationStrategy(new OptimizationStrategy.ByFScore());
        train.setCSelections(config.getCSelection());
        // The fixed seed makes the 10 cross-validation folds reproducible between runs.
        train.randomizedCrossValidation(1337,10);
        final Predictor[] preds = train.startTraining().predictors;
        final File direc = new File(bio ? "biomodels" : "spheremodels");
        direc.mkdirs();
        for (int k=0;  k < preds.length; ++k) {
            final Predictor p = preds[k];
            // Models with an F score below 0.25 are not written, so independent evaluates only
            // hashes that pass this cut.
            if (p.getPerformance().getF() < 0.25) continue;
            // The file name is the hash id plus ".model", which independent parses back into the
            // hash.
            try(BufferedWriter bw = Files.newBufferedWriter(new File(direc, ids.get(k) + ".model").toPath(), Charset.forName("UTF-8"))) {
                p.writeModel(bw);
            }
        }
    }

    public String getName() {
        return "spheres2";
    }

    public String getDescription() {
        return "";
    }
}
