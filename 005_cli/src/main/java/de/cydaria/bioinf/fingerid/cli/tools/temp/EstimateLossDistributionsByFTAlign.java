/*
 * Estimates how often pairs of fragmentation-tree losses line up when the trees of structurally
 * different but fingerprint-similar compounds are aligned. run reads fingerprints and spectra,
 * fills a Tanimoto matrix in parallel and keeps pairs at 0.9 or above with differing key2D. It
 * then caps them at a random 20000, loads and size-filters their trees through addTrees, and
 * aligns each pair. The counts from each alignment are summed into lossMatchFreq and lossFreq, and
 * run writes them as a tab-separated table.
 */
package de.cydaria.bioinf.fingerid.cli.tools.temp;

import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.fp.Fingerprint;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FTree;
import de.cydaria.bioinf.ChemistryBase.ms.ft.Fragment;
import de.cydaria.bioinf.ChemistryBase.ms.utils.SimpleSpectrum;
import de.cydaria.bioinf.fingerid.cli.CliTool;
import de.cydaria.bioinf.fingerid.cli.Compound;
import de.cydaria.bioinf.fingerid.cli.Configuration;
import de.cydaria.bioinf.fingerid.cli.Reporter;
import de.cydaria.bioinf.fingerid.cli.ToolSet;
import de.cydaria.bioinf.ftalign.StandardScoring;
import de.cydaria.bioinf.graphUtils.tree.TreeAdapter;
import de.cydaria.bioinf.treealign.AlignmentTree;
import de.cydaria.bioinf.treealign.AlignmentTreeBacktrace;
import de.cydaria.bioinf.treealign.TreeAlignmentAlgorithm;
import de.cydaria.bioinf.treealign.multijoin.DPMultiJoin;
import de.cydaria.bioinf.treealign.scoring.Scoring;
import de.cydaria.bioinf.treealign.sparse.DPSparseTreeAlign;

import gnu.trove.list.array.TDoubleArrayList;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

public class EstimateLossDistributionsByFTAlign implements CliTool{
    private static final int MIN_TREE_SIZE = 10;
    private static final int MIN_ALIGNMENT_SIZE = 10;
    private static final boolean NORMALIZED_BY_OCCURRENCE = false;
    private Configuration configuration;
    private ExecutorService executorService;
    /**
     * Each entry holds the two trees of one similar pair, left then right; run aligns them in
     * insertion order.
     */
    List<FTree[]> trees = new ArrayList<>();
    protected Scoring<Fragment> scoring;
    private boolean useMultijoins;
    private boolean useJoins;
    /**
     * Counts per unordered loss pair; the third constructor argument makes get return 0 for a
     * missing key.
     */
    private TObjectIntHashMap<LossMatch> lossMatchFreq;
    /**
     * Counts per single loss formula, incremented once for each side of every counted match.
     */
    private TObjectIntHashMap<MolecularFormula> lossFreq;

    @Override
    public void run(ToolSet tools, Configuration config, Reporter reporter) {
        this.configuration = config;
        this.executorService = null;
        boolean logOdds = true;
        // Only match and loss-match score 1 and gap scores -1; every other term is 0, so an
        // alignment is rewarded for matched nodes and losses and penalised per gap.
        StandardScoring scoring = new StandardScoring(logOdds);
        // With both flags false, align always takes the DPSparseTreeAlign branch without joins,
        // and no USE_JOINS header line is written.
        this.useMultijoins = false;
        this.useJoins = false;

        scoring.matchScore = 1f;
        scoring.scoreForEachNonHydrogen = 0f;
        scoring.missmatchPenalty = 0f;
        scoring.penaltyForEachNonHydrogen = 0f;
        scoring.lossMatchScore = 1f;
        scoring.lossScoreForEachNonHydrogen = 0f;
        scoring.lossMissmatchPenalty = 0f;
        scoring.lossPenaltyForEachNonHydrogen = 0f;
        scoring.penaltyForEachJoin = 0f;
        scoring.joinMatchScore = 0f;
        scoring.joinScoreForEachNonHydrogen = 0f;
        scoring.joinMissmatchPenalty = 0f;
        scoring.joinPenaltyForEachNonHydrogen = 0f;
        scoring.gapScore = -1f;
        scoring.penaltyForEachJoin = 0f;

        this.scoring = scoring;
        this.lossMatchFreq = new TObjectIntHashMap<>(100, 0.75f, 0);
        this.lossFreq = new TObjectIntHashMap<>(100, 0.75f, 0);

        try {
            // Uses a fifth of the cores, clamped to between 1 and 5 threads: 8 cores give 1.6,
            // truncated to 1; 16 give 3; 40 give 8, capped at 5.
            this.executorService = Executors.newFixedThreadPool(Math.max(1, Math.min((int)(0.2*Runtime.getRuntime().availableProcessors()), 5)));
            List<Future> futures = new ArrayList<>();
            System.out.println("start");
            List<Compound> compounds = config.getCompounds();
            System.out.println("compounds " + compounds.size());

            //calculate all fingerprint tanimoto similarities
            SimpleSpectrum[] spectra = new SimpleSpectrum[compounds.size()];
            Fingerprint[] fingerprints = new Fingerprint[compounds.size()];
            for (int i = 0; i < compounds.size(); i++) {
                fingerprints[i] = config.getFingerprint(compounds.get(i));
                spectra[i] = config.getSpectrum(compounds.get(i));
            }
            System.out.println("finished reading compounds");

            double[][] taninmoto = new double[compounds.size()][compounds.size()];
            for (int i = 0; i < taninmoto.length; i++) {
                Fingerprint fp1 = fingerprints[i];
                int final_i = i;
                // Task i writes only row i right of the diagonal and its mirror in column i, so
                // each cell has exactly one writer and the diagonal stays 0.
                futures.add(executorService.submit(new Runnable() {
                    @Override
                    public void run() {
                        for (int j = final_i + 1; j < taninmoto.length; j++) {
                            Fingerprint fp2 = fingerprints[j];
                            double t = fp1.tanimoto(fp2);
                            taninmoto[final_i][j] = taninmoto[j][final_i] = t;
                        }
                    }
                }));
            }
            int progress = 0;
            // get blocks until each task finishes and rethrows a task failure as
            // ExecutionException; the progress line prints every 500 tasks.
            for (Future future : futures) {
                if (progress % 500 == 0) {
                    System.out.println("compute tanimoto " + progress);
                }
                ++progress;
                future.get();
            }
            System.out.println("tanimoto finished");

            //now find pairs of similar compounds with different structures
            List<Compound[]> similarCompounds = new ArrayList<>();
            for (int i = 0; i < taninmoto.length; i++) {
                // Compounds whose spectrum size is below MIN_TREE_SIZE are skipped before any pair
                // is formed; tree size is checked again in addTrees.
                if (spectra[i].size() < MIN_TREE_SIZE) continue;
                Compound compound1 = compounds.get(i);
                for (int j = i + 1; j < taninmoto.length; j++) {
                    if (spectra[j].size() < MIN_TREE_SIZE) continue;
                    Compound compound2 = compounds.get(j);
                    // Pairs with equal key2D values are dropped, so only different structures are
                    // paired.
                    if (compound1.getInchi().key2D().equals(compound2.getInchi().key2D())) continue;
                    double t = taninmoto[i][j];
                    // The bound is inclusive: 0.9 is kept, 0.89 is not.
                    if (t >= 0.9) {
                        similarCompounds.add(new Compound[]{compound1, compound2});
                    }
                }
            }

            System.out.println("number of similar instances: " + similarCompounds.size());

            // Shuffling before truncation makes the kept 20000 pairs a random sample rather than
            // the first pairs found in compound order.
            Collections.shuffle(similarCompounds);
            int maxNumberCompounds = 20000;
            if (similarCompounds.size() > maxNumberCompounds) {
                System.out.println("restrict to " + maxNumberCompounds);
                similarCompounds = similarCompounds.subList(0, maxNumberCompounds);
            }

            addTrees(similarCompounds);

            int usedAlignments = 0;
            for (FTree[] tree : trees) {
                List<LossMatch> losses = align(tree[0], tree[1]);
                // Alignments with fewer than 10 matched losses add nothing to either map,
                // including empty results from align.
                if (losses.size() < MIN_ALIGNMENT_SIZE) {
                    continue;
                }
                ++usedAlignments;
                for (LossMatch loss : losses) {
                    lossMatchFreq.adjustOrPutValue(loss, 1, 1);
                    // When both losses of a match are the same formula, that formula is counted
                    // twice for the one match.
                    lossFreq.adjustOrPutValue(loss.loss1, 1, 1);
                    lossFreq.adjustOrPutValue(loss.loss2, 1, 1);
                }
            }

            System.out.println("used alignments " + usedAlignments);

            Path output = Paths.get("matchedLossesOfSimilarCompounds.csv");
            // The file is created in the working directory; lines starting with '#' record the
            // scoring and thresholds used.
            try (final BufferedWriter writer = Files.newBufferedWriter(output)) {
                final String SEP = "\t";
                writer.write("#" + toString(scoring) + "\n");
                writer.write("#MIN_ALIGNMENT_SIZE " + MIN_ALIGNMENT_SIZE + "\n");
                writer.write("#MIN_TREE_SIZE " + MIN_TREE_SIZE + "\n");
                if (useJoins) {
                    writer.write("#USE_JOINS\n");
                }
                // The header has no trailing newline; each data row starts with one, so the file
                // ends without a newline.
                writer.write(Arrays.stream(new String[]{"Loss1", "Loss2", "Freq"}).collect(Collectors.joining(SEP)));
                for (LossMatch lossMatch : lossMatchFreq.keySet()) {
                    // With the flag false the int count is promoted to double by the ternary, so a
                    // count of 3 is written as 3.0.
                    double freq = NORMALIZED_BY_OCCURRENCE ? (double) lossMatchFreq.get(lossMatch) / (double) lossFreq.get(lossMatch.loss1) / (double) lossFreq.get(lossMatch.loss2) : lossMatchFreq.get(lossMatch);
                    writer.write("\n" + lossMatch.loss1 + SEP + lossMatch.loss2 + SEP + freq);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        } finally {
            // Runs on success and on every caught failure, so pool threads do not keep the process
            // alive.
            this.executorService.shutdown();
        }
    }

    /**
     * Joins every scoring field into one line as name=value pairs separated by commas, for the
     * output's first header line.
     */
    private String toString(StandardScoring scoring) {
        StringBuffer buffer = new StringBuffer();

        buffer.append("scoring.matchScore=" + scoring.matchScore + ", ");
        buffer.append("scoring.scoreForEachNonHydrogen=" + scoring.scoreForEachNonHydrogen + ", ");
        buffer.append("scoring.missmatchPenalty=" + scoring.missmatchPenalty + ", ");
        buffer.append("scoring.penaltyForEachNonHydrogen=" + scoring.penaltyForEachNonHydrogen + ", ");

        buffer.append("scoring.lossMatchScore=" + scoring.lossMatchScore + ", ");
        buffer.append("scoring.lossScoreForEachNonHydrogen=" + scoring.lossScoreForEachNonHydrogen + ", ");
        buffer.append("scoring.lossMissmatchPenalty=" + scoring.lossMissmatchPenalty + ", ");
        buffer.append("scoring.lossPenaltyForEachNonHydrogen=" + scoring.lossPenaltyForEachNonHydrogen + ", ");

        buffer.append("scoring.penaltyForEachJoin=" + scoring.penaltyForEachJoin + ", ");
        buffer.append("scoring.joinMatchScore=" + scoring.joinMatchScore + ", ");
        buffer.append("scoring.joinScoreForEachNonHydrogen=" + scoring.joinScoreForEachNonHydrogen + ", ");
        buffer.append("scoring.joinMissmatchPenalty=" + scoring.joinMissmatchPenalty + ", ");
        buffer.append("scoring.joinPenaltyForEachNonHydrogen=" + scoring.joinPenaltyForEachNonHydrogen + ", ");

        buffer.append("scoring.gapScore=" + scoring.gapScore + ", ");
        buffer.append("scoring.penaltyForEachJoin=" + scoring.penaltyForEachJoin);

        return buffer.toString();
    }

    /**
     * Aligns two fragmentation trees and returns the loss pairs from nodes where both trees took
     * part. The adapter of the left tree serves both roots. compute runs the dynamic program and
     * returns its score, which is only printed, and backtrace then builds the alignment tree.
     */
    private List<LossMatch> align(FTree left, FTree right) {
        TreeAdapter<Fragment> treeAdapter = left.treeAdapter();
        TreeAlignmentAlgorithm algorithm;
        if (useMultijoins) {
            algorithm = new DPMultiJoin(scoring, 3, left.getRoot(), right.getRoot(), treeAdapter);
        } else {
            algorithm = new DPSparseTreeAlign(scoring, useJoins, left.getRoot(), right.getRoot(), treeAdapter);
        }

        double score = algorithm.compute();
        System.out.println("score of align " + score);

        AlignmentTreeBacktrace<Fragment> backtrace = new AlignmentTreeBacktrace<>(treeAdapter);
        algorithm.backtrace(backtrace);
        AlignmentTree<Fragment> alignmentTree = backtrace.getAlignmentTree();
        // A backtrace with no root yields an empty list, which run discards as below
        // MIN_ALIGNMENT_SIZE.
        if (alignmentTree.getRoot() == null) {
            return Collections.emptyList();
        }

        List<LossMatch> losses = getMatchedLosses(alignmentTree.getRoot());
        System.out.println("losses " + losses.size());

        return losses;
    }

    /**
     * Walks the alignment tree breadth first and collects, for each non-root node, the
     * incoming-edge formulas of its left and right fragments. The root is never paired because
     * only children are inspected.
     */
    private List<LossMatch> getMatchedLosses(AlignmentTree.Node<Fragment> root) {
        List<LossMatch> list = new ArrayList<>();

        Queue<AlignmentTree.Node<Fragment>> queue = new LinkedList<>();
        queue.add(root);
        while (!queue.isEmpty()) {
            AlignmentTree.Node<Fragment> current = queue.poll();
            List<AlignmentTree.Node<Fragment>> children = current.children();
            if (children == null) continue;
            for (AlignmentTree.Node<Fragment> child : children) {
                try {
                    // The child is queued before the checks, so descendants of a node that is
                    // skipped or that throws are still visited.
                    queue.add(child);
                    // A node with only one side set stands for a gap in one tree and contributes
                    // no match.
                    if (child.left == null || child.right == null) continue;
                    MolecularFormula loss1 = child.left.getIncomingEdge().getFormula();
                    MolecularFormula loss2 = child.right.getIncomingEdge().getFormula();
                    list.add(new LossMatch(loss1, loss2));
                } catch (Exception e) {
                    // skip nodes whose losses cannot be determined
                }
            }
        }

        return list;
    }

    /**
     * Loads the tree of each compound in a pair and keeps the pair only if both trees have at
     * least MIN_TREE_SIZE vertices; a progress count is printed every 500 pairs.
     */
    private void addTrees(List<Compound[]> compounds) throws IOException {
        int progress = 0;
        for (Compound[] cArray : compounds) {
            if (progress%500==0) {
                System.out.println(progress);
            }
            ++progress;
            FTree tree1 = configuration.getCompoundTree(cArray[0]);
            FTree tree2 = configuration.getCompoundTree(cArray[1]);
            if (tree1.numberOfVertices()<MIN_TREE_SIZE || tree2.numberOfVertices()<MIN_TREE_SIZE) continue;
            addTrees(tree1, tree2);
        }
    }

    public void addTrees(FTree fTree1, FTree fTree2) {
        trees.add(new FTree[]{fTree1, fTree2});
    }

    /**
     * Returns the value at pos as text, or an empty string when the list is too short.
     */
    private String valueOf(TDoubleArrayList doubleArrayList, int pos) {
        return doubleArrayList.size()>pos ? String.valueOf(doubleArrayList.get(pos)) : "";
    }

    @Override
    public String getName() {
        return "loss-substitution";
    }

    @Override
    public String getDescription() {
        return "estimate substitutions by FTAlign";
    }

    /**
     * A pair of losses treated as unordered, so (A,B) and (B,A) count as one key in the frequency
     * maps.
     */
    public class LossMatch {
        MolecularFormula loss1, loss2;


        public LossMatch(MolecularFormula loss1, MolecularFormula loss2) {
            this.loss1 = loss1;
            this.loss2 = loss2;
        }

        // order of the two losses does not matter
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof LossMatch)) return false;
            LossMatch lossMatch = (LossMatch) o;
            // The direct order is tried first, then the swapped one: (A,B) equals (B,A), while
            // (A,B) and (A,C) differ.
            if (this.loss1.equals(lossMatch.loss1)) {
                return this.loss2.equals(lossMatch.loss2);
            } else if (this.loss1.equals(lossMatch.loss2)) {
                return this.loss2.equals(lossMatch.loss1);
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Adding the two hashes gives the same result in either order, which keeps hashCode
            // consistent with the unordered equals.
            int result = 0;
            result += loss1.hashCode();
            result += loss2.hashCode();
            return result;
        }

        @Override
        public String toString() {
            // Writes the pair as LossMatch{loss1<=>loss2}.
            final StringBuffer sb = new StringBuffer("LossMatch{");
            sb.append(loss1);
            sb.append("<=>").append(loss2);
            sb.append('}');
            return sb.toString();
        }
    }

}
