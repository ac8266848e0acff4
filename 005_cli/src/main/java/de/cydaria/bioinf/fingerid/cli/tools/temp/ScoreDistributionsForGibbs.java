/*
 * Reads every configured compound's fingerprint and spectrum and computes all pairwise Tanimoto
 * values on a thread pool. It then builds two lists of compound pairs: pairs with Tanimoto of at
 * least 0.9, and a random sample of about 1% of all eligible pairs. Each list is capped at 100000
 * pairs, its stored fragmentation trees are loaded, and each pair of trees is scored three ways by
 * comparing fragment and root-loss formulas. The scores are written as tab-separated columns. The
 * calls must run in this order: addClass for a name, then addTrees for it, then prepare once all
 * trees are in, then compute, because the scorers only answer for trees they were prepared with.
 */
package de.cydaria.bioinf.fingerid.cli.tools.temp;

import de.cydaria.bioinf.ChemistryBase.chem.ChemicalAlphabet;
import de.cydaria.bioinf.ChemistryBase.chem.FormulaConstraints;
import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.fp.Fingerprint;
import de.cydaria.bioinf.ChemistryBase.math.HighQualityRandom;
import de.cydaria.bioinf.ChemistryBase.ms.Ms2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FTree;
import de.cydaria.bioinf.ChemistryBase.ms.ft.Fragment;
import de.cydaria.bioinf.ChemistryBase.ms.utils.SimpleSpectrum;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.Compound;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;
import de.cydaria.bioinf.sirius.IdentificationResult;
import de.cydaria.bioinf.sirius.Sirius;

import gnu.trove.list.array.TDoubleArrayList;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

/**
 * Per-class state lives in parallel lists; position k of names, trees and the three score lists
 * all belong to the same class, and nameToIndex maps a class name to that k.
 */
public class ScoreDistributionsForGibbs implements CliTool {

    /**
     * Trees with fewer vertices than this are dropped when pairs are loaded, and the
     * incorrect-formula search keeps going until it finds a tree at least this large.
     */
    private static final int MIN_TREE_SIZE = 5;
    private Configuration configuration;
    private Sirius sirius;
    /**
     * The CHNOPS element set, merged into each compound's own elements when computeIncorrectTree
     * sets up its decomposition constraints.
     */
    private ChemicalAlphabet chemicalAlphabet = new ChemicalAlphabet(MolecularFormula.parse("CHNOPS").elementArray());
    /**
     * Created in run and also used by addTrees when it computes incorrect trees, so that path only
     * works while run is active.
     */
    private ExecutorService executorService;

    List<String> names = new ArrayList<>();
    TObjectIntHashMap<String> nameToIndex = new TObjectIntHashMap<>();
    List<TDoubleArrayList> scoresFragments = new ArrayList<>();
    List<TDoubleArrayList> scoresRootLosses = new ArrayList<>();
    List<TDoubleArrayList> scoresBoth = new ArrayList<>();
    List<List<FTree[]>> trees = new ArrayList<>();

    /**
     * The new index is the map size before the put, so the first class gets 0 and the second gets
     * 1, matching the positions appended to the lists below.
     */
    public void addClass(String name) {
        names.add(name);
        nameToIndex.put(name, nameToIndex.size());
        scoresFragments.add(new TDoubleArrayList());
        scoresRootLosses.add(new TDoubleArrayList());
        scoresBoth.add(new TDoubleArrayList());
        trees.add(new ArrayList<>());
    }

    /**
     * Each scorer answers only for trees passed to its prepare call, because score looks up
     * precomputed sorted arrays keyed by tree.
     */
    CommonFragmentScorer commonFragmentScorer = new CommonFragmentScorer();
    CommonRootLossScorer commonRootLossScorer = new CommonRootLossScorer();
    FragmentAndLossScorer fragmentAndLossScorer = new FragmentAndLossScorer();

    /**
     * Both trees of every pair in every class go into one set, so a tree that appears in several
     * pairs is preprocessed once. Calling this again rebuilds the scorer maps from scratch.
     */
    public void prepare() {
        Set<FTree> allTrees = new HashSet<>();
        for (List<FTree[]> treeList : trees) {
            for (FTree[] fTrees : treeList) {
                allTrees.add(fTrees[0]);
                allTrees.add(fTrees[1]);
            }
        }
        commonFragmentScorer.prepare(allTrees);
        commonRootLossScorer.prepare(allTrees);
        fragmentAndLossScorer.prepare(allTrees);
    }

    /**
     * Appends one value per tree pair to each of the three lists, in the same order as the class's
     * tree list. Score k therefore belongs to pair k, and all three lists of a class end up the
     * same length. Calling it twice appends a second copy.
     */
    public void compute() {
        for (String name : names) {
            final int idx = nameToIndex.get(name);
            final List<FTree[]> currentTrees = trees.get(idx);
            final TDoubleArrayList sf = scoresFragments.get(idx);
            final TDoubleArrayList sr = scoresRootLosses.get(idx);
            final TDoubleArrayList sb = scoresBoth.get(idx);
            int pos = 0;
            for (FTree[] candidates : currentTrees) {
                // Progress output at pairs 0, 100, 200 and so on within each class.
                if (pos % 100 == 0)  {
                    System.out.println(pos);
                }
                ++pos;
                sf.add(commonFragmentScorer.score(candidates[0], candidates[1]));
                sr.add(commonRootLossScorer.score(candidates[0], candidates[1]));
                sb.add(fragmentAndLossScorer.score(candidates[0], candidates[1]));
            }
        }
    }

    /**
     * The name must already be registered through addClass, or the lookup will not find the
     * intended class list.
     */
    public void addTrees(String name, FTree fTree1, FTree fTree2) {
        trees.get(nameToIndex.get(name)).add(new FTree[]{fTree1, fTree2});
    }

    /**
     * Returns the stored list itself, so values appended later by compute show up in it.
     */
    public TDoubleArrayList getFragmentScores(String name) {
        return scoresFragments.get(nameToIndex.get(name));
    }

    public TDoubleArrayList getRootLossScores(String name) {
        return scoresRootLosses.get(nameToIndex.get(name));
    }

    public TDoubleArrayList getFragmentAndLossScores(String name) {
        return scoresBoth.get(nameToIndex.get(name));
    }

    /**
     * Caches experiments per compound, so a compound used in several pairs is read from the
     * configuration only once.
     */
    private Map<Compound, Ms2Experiment> experimentMap = new HashMap<>();

    /**
     * Decomposes the experiment's ion mass into candidate formulas and shuffles them. It then runs
     * a tree computation for each candidate except the correct formula, until one gives a standard
     * tree with at least MIN_TREE_SIZE vertices. It returns null when there are no candidates,
     * when any single computation times out, or when no candidate yields a result.
     */
    private FTree computeIncorrectTree(final Compound compound, final Sirius sirius) throws IOException {
        final Ms2Experiment experiment;
        if (experimentMap.containsKey(compound)) experiment = experimentMap.get(compound);
        else {
            experiment = configuration.getExperiment(compound);
            experimentMap.put(compound, experiment);
        }
        final MolecularFormula correctFormula = experiment.getMolecularFormula();
        ChemicalAlphabet alphabet = new ChemicalAlphabet(correctFormula.elementArray());
        FormulaConstraints constraints = new FormulaConstraints(alphabet);
        // Combining the two constraint sets allows the correct formula's elements plus CHNOPS. For
        // example, a formula containing Cl lets candidates contain Cl as well as C, H, N, O, P and
        // S.
        constraints = constraints.getExtendedConstraints(new FormulaConstraints(chemicalAlphabet));
        List<MolecularFormula> mfCandidates = sirius.decompose(experiment.getIonMass(), experiment.getPrecursorIonType().getIonization(), constraints);
        if (mfCandidates.size() == 0) return null;
        // Shuffling makes the candidates that get tried a random subset instead of the first ones
        // in decomposition order.
        Collections.shuffle(mfCandidates);

        // A private single-thread pool lets future.get enforce a 20-second limit on each compute
        // call. The finally block shuts the pool down on every exit path.
        ExecutorService executorService = Executors.newFixedThreadPool(1);
        try {

            IdentificationResult result = null;
            int i = 0;
            while (i < mfCandidates.size() && (result == null || result.getStandardTree()==null || result.getStandardTree().numberOfVertices() < MIN_TREE_SIZE)) {
                final MolecularFormula picked = mfCandidates.get(i++);
                // i is incremented before these checks, so the correct formula is skipped without
                // reaching the limit test. After 20 positions, indices 0 to 19, the next
                // non-correct pick stops the loop.
                if (picked.equals(correctFormula))  continue;
                if (i > 20) break;
                Future<IdentificationResult> future = executorService.submit(new Callable<IdentificationResult>() {
                    @Override
                    public IdentificationResult call() throws Exception {
                        return sirius.compute(experiment, picked, true);
                    }
                });
                try {
                    // A timeout ends the whole search with null instead of moving on to the next
                    // candidate.
                    result = future.get(20, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // A failed or interrupted computation only clears result, so the loop goes on
                    // to the next candidate.
                    e.printStackTrace();
                    result = null;
                } catch (ExecutionException e) {
                    e.printStackTrace();
                    result = null;
                } catch (TimeoutException e) {
                    System.out.println("timeout " + picked);
                    return null;
                }
            }
            // The loop can also stop through the limit or by running out of candidates while
            // holding a small tree. Such a tree is returned, and callers check the vertex count
            // again.
            return result == null ? null : result.getStandardTree();
        } finally {
            executorService.shutdown();
        }

    }

    @Override
    public void run(ToolSet tools, Configuration config, Reporter reporter) {
        // These fields are read later by addTrees and computeIncorrectTree, so they must be set
        // before those run.
        configuration = config;
        sirius = config.getSirius();
        executorService = null;
        try {
            // at least one thread, even on machines with fewer than five processors
            executorService = Executors.newFixedThreadPool(Math.max(1, Math.min((int) (0.2 * Runtime.getRuntime().availableProcessors()), 5)));
            List<Future> futures = new ArrayList<>();
            System.out.println("start");
            List<Compound> compounds = config.getCompounds();
            System.out.println("compounds " + compounds.size());
            SimpleSpectrum[] spectra = new SimpleSpectrum[compounds.size()];
            Fingerprint[] fingerprints = new Fingerprint[compounds.size()];
            // The fingerprint and spectrum arrays share indices with compounds, and the Tanimoto
            // matrix uses the same indices.
            for (int i = 0; i < compounds.size(); ++i) {
                fingerprints[i] = config.getFingerprint(compounds.get(i));
                spectra[i] = config.getSpectrum(compounds.get(i));
            }
            System.out.println("finished reading compounds");
            // A symmetric matrix whose diagonal stays 0 and is never read.
            final double[][] taninmoto = new double[compounds.size()][compounds.size()];
            for (int i = 0; i < taninmoto.length; ++i) {
                final Fingerprint fp1 = fingerprints[i];
                final int final_i = i;
                // Task i fills cells (i,j) and (j,i) only for j>i, so each cell is written by
                // exactly one task. The task for the last row has nothing to do.
                futures.add(executorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        for (int j = final_i + 1; j < taninmoto.length; ++j) {
                            Fingerprint fp2 = fingerprints[j];
                            taninmoto[final_i][j] = taninmoto[j][final_i] = fp1.tanimoto(fp2);
                        }
                    }
                }));
            }
            int progress = 0;
            // Waiting on every future guarantees the matrix is complete before it is read below. A
            // failed task shows up here as an ExecutionException.
            for (Future future : futures) {
                if (progress % 500 == 0) System.out.println("compute tanimoto " + progress);
                ++progress;
                future.get();
            }
            System.out.println("tanimoto finished");
            final HighQualityRandom random = new HighQualityRandom();
            List<Compound[]> similarCompounds = new ArrayList<>();
            List<Compound[]> allCompounds = new ArrayList<>();
            for (int i = 0; i < taninmoto.length; ++i) {
                // Compounds whose spectrum size is below 5 take part in neither list.
                if (spectra[i].size() < 5) continue;
                Compound compound1 = compounds.get(i);
                for (int j = i + 1; j < taninmoto.length; ++j) {
                    if (spectra[j].size() < 5) continue;
                    Compound compound2 = compounds.get(j);
                    // Pairs whose key2D values are equal are skipped, so the two members of a pair
                    // always have different key2D values.
                    if (compound1.getInchi().key2D().equals(compound2.getInchi().key2D())) continue;
                    final double t = taninmoto[i][j];
                    // The threshold is inclusive, so a Tanimoto of exactly 0.9 counts as similar.
                    if (t >= 0.9) {
                        similarCompounds.add(new Compound[]{compound1, compound2});
                    }
                    // Each eligible pair is kept with a chance of about 1%, whatever its Tanimoto.
                    // A similar pair can therefore also end up in this list.
                    if (random.nextDouble() > 0.99) {
                        allCompounds.add(new Compound[]{compound1, compound2});
                    }
                }
            }
            System.out.println("number of similar instances: " + similarCompounds.size());
            System.out.println("number of all instances: " + allCompounds.size());

            // Shuffling before truncation makes the 100000 pairs that are kept a random subset
            // rather than the ones with the lowest indices.
            Collections.shuffle(similarCompounds);
            Collections.shuffle(allCompounds);
            final int maxNumberCompounds = 100000;
            System.out.println("restrict to " + maxNumberCompounds);
            if (similarCompounds.size() > maxNumberCompounds) {
                similarCompounds = similarCompounds.subList(0, maxNumberCompounds);
            }
            if (allCompounds.size() > maxNumberCompounds) {
                allCompounds = allCompounds.subList(0, maxNumberCompounds);
            }
            // Registration order sets the column order in the output file, with "similar" columns
            // first.
            addClass("similar");
            addClass("allCorrect");
            System.out.println("read and " + "" + " trees");
            long time = System.currentTimeMillis();
            // With false, trees are read from the configuration on this thread and the pool is not
            // used.
            addTrees(similarCompounds, "similar", false);
            long time2 = System.currentTimeMillis();
            System.out.println("read " + ((time2 - time) / 1000d));
            time = time2;
            addTrees(allCompounds, "allCorrect", false);
            time2 = System.currentTimeMillis();
            System.out.println("read " + ((time2 - time) / 1000d));
            // prepare must follow every addTrees call, because score only knows the trees seen
            // here.
            prepare();
            compute();
            System.out.println("end size: " + getFragmentScores("similar").size());
            System.out.println(Arrays.toString(getFragmentScores("similar").subList(0, Math.min(10, getFragmentScores("similar").size())).toArray()));
            System.out.println("..................");
            // A relative path, resolved against the working directory.
            Path output = Paths.get("gibbs_scores_correctOnly_100000_0.9.csv");
            try ( BufferedWriter writer = Files.newBufferedWriter(output) ) {
                // The longest fragment-score list sets the number of rows. The three lists of a
                // class have equal length, so checking one of them is enough. getAsInt would throw
                // if no class existed, but two are registered above.
                int maxLength = names.stream().map(n->getFragmentScores(n)).mapToInt(s->s.size()).max().getAsInt();
                final String SEP="\t";
                // The header has three columns per class, for example similarFragments,
                // similarRootLosses, similarBoth, and then the same for allCorrect.
                writer.write(names.stream().flatMap(n->Arrays.stream(new String[]{n + "Fragments", n+"RootLosses", n+"Both"})).collect(Collectors.joining(SEP)));
                for (int i=0; i < maxLength; ++i) {
                    int final_i = i;
                    writer.write("\n");
                    // Classes with fewer scores than maxLength get empty cells from valueOf, which
                    // keeps the columns aligned.
                    String line = names.stream().flatMap(n->Arrays.stream(new String[]{valueOf(getFragmentScores(n), final_i), valueOf(getRootLossScores(n), final_i),
                            valueOf(getFragmentAndLossScores(n), final_i)})).collect(Collectors.joining(SEP));
                    writer.write(line);
                }
                writer.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        } catch (ExecutionException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            // Runs on success and on failure alike, so the pool's threads do not stay alive.
            executorService.shutdown();
        }
    }

    /**
     * With computeIncorrect false, each pair's stored trees are read in order. With true, each
     * pair becomes a pool task that searches for trees from wrong formulas. In both modes, pairs
     * with a missing or too-small tree are dropped, so a class can hold fewer tree pairs than
     * compound pairs.
     */
    private void addTrees(List<Compound[]> compounds, final String name, final boolean computeIncorrect) throws IOException {
        List<Future> futures = new ArrayList<>();
        final Sirius sirius = configuration.getSirius();
        {
            int progress = 0;
            for (final Compound[] cArray : compounds) {
                if (!computeIncorrect) {
                    if (progress % 500 == 0) System.out.println(progress);
                    ++progress;
                    FTree tree1, tree2;
                    tree1 = configuration.getCompoundTree(cArray[0]);
                    tree2 = configuration.getCompoundTree(cArray[1]);
                    if (tree1.numberOfVertices() < MIN_TREE_SIZE || tree2.numberOfVertices() < MIN_TREE_SIZE) {
                        continue;
                    }
                    addTrees(name, tree1, tree2);
                } else {
                    // Each task needs both incorrect trees; if either search returns null, the
                    // pair is discarded.
                    futures.add(executorService.submit(new Callable<Object>() {
                        @Override
                        public Object call() throws Exception {
                            FTree tree1, tree2;
                            tree1 = computeIncorrectTree(cArray[0], sirius);
                            tree2 = computeIncorrectTree(cArray[1], sirius);
                            if (tree1 == null || tree2 == null) return null;
                            if (tree1.numberOfVertices() < MIN_TREE_SIZE || tree2.numberOfVertices() < MIN_TREE_SIZE) {
                                return null;
                            }
                            // Every task from this call locks the same name object, so their
                            // appends to the shared tree list happen one at a time.
                            synchronized (name) {
                                addTrees(name, tree1, tree2);
                            }
                            return null;
                        }
                    }));
                }
            }
            // Progress continues from the loop's counter. In the incorrect mode that counter was
            // never advanced, so it starts at 0. Any task failure is rethrown as a
            // RuntimeException.
            for (Future future : futures) {
                try {
                    if (progress % 500 == 0) System.out.println(progress);
                    ++progress;
                    future.get();
                    System.out.println("time " + (System.currentTimeMillis() / 1000));
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    throw new RuntimeException(e);
                } catch (ExecutionException e) {
                    e.printStackTrace();
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Gives an empty string beyond the end of the list; for example, with size 3, positions 0 to 2
     * give values and position 5 gives "".
     */
    private String valueOf(TDoubleArrayList doubleArrayList, int pos) {
        return doubleArrayList.size() > pos ? String.valueOf(doubleArrayList.get(pos)) : "";
    }

    @Override
    public String getName() {
        return "gibbs-scores";
    }

    @Override
    public String getDescription() {
        return "computes score distributions for edges and non-edges for gibbs sampling";
    }

    /**
     * Stores each tree's fragment formulas as a sorted array, so a pair can be compared with one
     * linear merge.
     */
    public class CommonFragmentScorer {
        protected Map<FTree, MolecularFormula[]> fragmentsMap;

        public void prepare(Collection<FTree> fTrees) {
            fragmentsMap = new HashMap<>();
            for (FTree tree : fTrees) {
                List<Fragment> fragments = tree.getFragments();
                MolecularFormula[] formulas = new MolecularFormula[fragments.size()];
                int i = 0;
                for (Fragment fragment : fragments) {
                    formulas[i++] = fragment.getFormula();
                }
                Arrays.sort(formulas);
                fragmentsMap.put(tree, formulas);
            }
        }

        /**
         * A two-pointer merge over the sorted arrays counts equal formulas, pairing duplicates one
         * to one. The count is then normalised by each tree's size. For example, {A,B,C} against
         * {B,C,D,E} gives 2 common formulas and a score of 2/3+2/4≈1.17. Scores are symmetric and
         * range from 0 to 2. Both trees must have been prepared.
         */
        public double score(FTree candidate1, FTree candidate2) {
            MolecularFormula[] fragments1 = fragmentsMap.get(candidate1);
            MolecularFormula[] fragments2 = fragmentsMap.get(candidate2);
            int commonCounter = 0;
            int i = 0, j = 0;
            while (i < fragments1.length && j < fragments2.length) {
                int compare = fragments1[i].compareTo(fragments2[j]);
                if (compare < 0) ++i;
                else if (compare > 0) ++j;
                else {
                    ++i;
                    ++j;
                    ++commonCounter;
                }
            }
            return 1d * commonCounter / fragments1.length + 1d * commonCounter / fragments2.length;
        }
    }

    /**
     * Reuses the parent's score but compares root losses, meaning the root formula minus each
     * other fragment's formula, instead of fragment formulas.
     */
    public class CommonRootLossScorer extends CommonFragmentScorer {

        @Override
        public void prepare(Collection<FTree> fTrees) {
            fragmentsMap = new HashMap<>();
            for (FTree tree : fTrees) {
                MolecularFormula root = tree.getRoot().getFormula();
                List<Fragment> fragments = tree.getFragments();
                // The array leaves out one slot for the root, so exactly one fragment is expected
                // to carry the root's formula, and every other fragment fills one slot.
                MolecularFormula[] formulas = new MolecularFormula[fragments.size() - 1];
                int i = 0;
                for (Fragment fragment : fragments) {
                    if (fragment.getFormula().equals(root)) continue;
                    formulas[i++] = root.subtract(fragment.getFormula());
                }
                Arrays.sort(formulas);
                fragmentsMap.put(tree, formulas);
            }
        }
    }

    /**
     * Keeps separate sorted arrays of fragment formulas and root losses for each tree, and scores
     * a pair on both together.
     */
    public class FragmentAndLossScorer {
        protected Map<FTree, MolecularFormula[]> fragmentsMap;
        protected Map<FTree, MolecularFormula[]> lossMap;

        public void prepare(Collection<FTree> fTrees) {
            fragmentsMap = new HashMap<>();
            lossMap = new HashMap<>();
            for (FTree tree : fTrees) {
                MolecularFormula root = tree.getRoot().getFormula();
                List<Fragment> fragments = tree.getFragments();
                MolecularFormula[] formulas = new MolecularFormula[fragments.size() - 1];
                int i = 0;
                for (Fragment fragment : fragments) {
                    if (fragment.getFormula().equals(root)) continue;
                    formulas[i++] = root.subtract(fragment.getFormula());
                }
                Arrays.sort(formulas);
                lossMap.put(tree, formulas);
                formulas = new MolecularFormula[fragments.size()];
                i = 0;
                for (Fragment fragment : fragments) {
                    formulas[i++] = fragment.getFormula();
                }
                Arrays.sort(formulas);
                fragmentsMap.put(tree, formulas);
            }
        }

        public double score(FTree candidate1, FTree candidate2) {
            MolecularFormula[] fragments1 = fragmentsMap.get(candidate1);
            MolecularFormula[] fragments2 = fragmentsMap.get(candidate2);
            MolecularFormula[] losses1 = lossMap.get(candidate1);
            MolecularFormula[] losses2 = lossMap.get(candidate2);
            int commonF = countCommons(fragments1, fragments2);
            int commonL = countCommons(losses1, losses2);
            // Matches from both arrays are summed and divided by each tree's combined size. For
            // example, 4 fragments and 3 losses against 5 and 4, with 2 common fragments and 1
            // common loss, give 3/7+3/9≈0.76.
            return (double) (commonF + commonL) / (fragments1.length + losses1.length) + (double) (commonF + commonL) / (fragments2.length + losses2.length);
        }

        /**
         * Expects both arrays sorted in compareTo order, as prepare leaves them. With unsorted
         * input the merge would miss matches.
         */
        private int countCommons(MolecularFormula[] fragments1, MolecularFormula[] fragments2) {
            int commonCounter = 0;
            int i = 0, j = 0;
            while (i < fragments1.length && j < fragments2.length) {
                int compare = fragments1[i].compareTo(fragments2[j]);
                if (compare < 0) ++i;
                else if (compare > 0) ++j;
                else {
                    ++i;
                    ++j;
                    ++commonCounter;
                }
            }
            return commonCounter;
        }
    }

}
