package de.cydaria.bioinf.FragmentationTreeConstruction.ftheuristics;

import de.cydaria.bioinf.ChemistryBase.ms.ft.FGraph;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FTree;
import de.cydaria.bioinf.ChemistryBase.ms.ft.Fragment;
import de.cydaria.bioinf.ChemistryBase.ms.ft.Loss;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the fragmentation-tree heuristics share. {@link #solve()} tries every candidate precursor
 * (every loss of the graph's pseudo root): it starts a tree at the candidate, lets the heuristic
 * grow it ({@link #grow()}), drops the subtrees that do not add a positive weight and keeps the
 * heaviest tree. The tree being grown is kept as the chosen incoming loss of each of its
 * fragments; the colour bookkeeping lets at most one fragment of each colour (peak) in.
 * <p>
 * All losses of a graph go from a lower to a higher vertex id, so a fragment of the tree may hang
 * below any other fragment of the tree it has a loss from: this never makes a cycle.
 */
public abstract class AbstractHeuristic {

    protected final FGraph graph;
    private final int[] colorIndex;
    private final List<List<Fragment>> fragmentsByColor = new ArrayList<>();
    private List<Loss> lossesByWeight;

    // the tree being grown
    protected Fragment root;
    private final Loss[] incoming;
    private final boolean[] inTree;
    private final int[] colorOwner;
    private final double[] gain;

    protected AbstractHeuristic(FGraph graph) {
        this.graph = graph;
        final int n = graph.numberOfVertices();
        this.colorIndex = new int[n];
        final Map<Integer, Integer> indexOfColor = new HashMap<>();
        colorIndex[0] = -1;
        for (int id = 1; id < n; ++id) {
            final Fragment f = graph.getFragmentAt(id);
            final int c = indexOfColor.computeIfAbsent(f.getColor(), x -> indexOfColor.size());
            if (c == fragmentsByColor.size()) fragmentsByColor.add(new ArrayList<>());
            fragmentsByColor.get(c).add(f);
            colorIndex[id] = c;
        }
        this.incoming = new Loss[n];
        this.inTree = new boolean[n];
        this.colorOwner = new int[fragmentsByColor.size()];
        this.gain = new double[n];
    }

    /**
     * Grows the tree below {@link #root}, which is the only fragment of the tree when called.
     */
    protected abstract void grow();

    /**
     * The heaviest tree the heuristic finds over all candidate precursors; the root is the
     * candidate, the tree weight includes the weight of the pseudo root's loss.
     *
     * @throws IllegalArgumentException if the pseudo root has no loss (no candidate)
     */
    public FTree solve() {
        Loss bestCandidate = null;
        Loss[] bestTree = null;
        double bestScore = Double.NEGATIVE_INFINITY;
        for (Loss candidate : graph.getRoot().getOutgoingEdges()) {
            Arrays.fill(incoming, null);
            Arrays.fill(inTree, false);
            Arrays.fill(colorOwner, -1);
            root = candidate.getTarget();
            inTree[root.getVertexId()] = true;
            colorOwner[color(root)] = root.getVertexId();
            grow();
            final double score = candidate.getWeight() + prune();
            if (score > bestScore) {
                bestScore = score;
                bestCandidate = candidate;
                bestTree = incoming.clone();
            }
        }
        if (bestCandidate == null) throw new IllegalArgumentException("The graph has no candidate precursor formula");
        final List<Loss> losses = new ArrayList<>();
        for (Loss l : bestTree) if (l != null) losses.add(l);
        return buildTree(bestCandidate, losses);
    }

    /**
     * The tree of the chosen losses below the candidate's loss from the pseudo root: formulas,
     * colours and loss weights as in the graph; the tree weight is the sum of all these weights.
     *
     * @param losses losses whose sources are the candidate or targets of earlier losses
     */
    public static FTree buildTree(Loss candidate, List<Loss> losses) {
        final FTree tree = new FTree(candidate.getTarget().getFormula());
        tree.getRoot().setColor(candidate.getTarget().getColor());
        final Map<Fragment, Fragment> copies = new HashMap<>();
        copies.put(candidate.getTarget(), tree.getRoot());
        double weight = candidate.getWeight();
        for (Loss l : losses) {
            final Fragment f = tree.addFragment(copies.get(l.getSource()), l.getTarget().getFormula(), l.getFormula());
            f.setColor(l.getTarget().getColor());
            f.getIncomingEdge().setWeight(l.getWeight());
            weight += l.getWeight();
            copies.put(l.getTarget(), f);
        }
        tree.setTreeWeight(weight);
        return tree;
    }

    /**
     * Drops every subtree whose loss and fragments together weigh nothing or less.
     *
     * @return the weight of the remaining tree (without the pseudo root's loss)
     */
    protected double prune() {
        final int r = root.getVertexId();
        for (int id = gain.length - 1; id >= r; --id) gain[id] = 0d;
        final boolean[] keep = new boolean[gain.length];
        for (int id = gain.length - 1; id > r; --id) {
            if (incoming[id] == null) continue;
            final double w = incoming[id].getWeight() + gain[id];
            keep[id] = w > 0;
            if (keep[id]) gain[incoming[id].getSource().getVertexId()] += w;
        }
        for (int id = r + 1; id < gain.length; ++id) {
            if (incoming[id] != null && !(keep[id] && inTree[incoming[id].getSource().getVertexId()])) {
                detach(graph.getFragmentAt(id));
            }
        }
        return gain[r];
    }

    /**
     * the colour of the fragment, numbered densely from 0 (the pseudo root has -1)
     */
    protected final int color(Fragment f) {
        return colorIndex[f.getVertexId()];
    }

    protected final int numberOfColors() {
        return colorOwner.length;
    }

    protected final List<Fragment> fragmentsOfColor(int color) {
        return Collections.unmodifiableList(fragmentsByColor.get(color));
    }

    /**
     * all losses but those of the pseudo root, heaviest first
     */
    protected final List<Loss> lossesByWeight() {
        if (lossesByWeight == null) {
            lossesByWeight = new ArrayList<>();
            for (Loss l : graph.losses()) if (l.getSource() != graph.getRoot()) lossesByWeight.add(l);
            lossesByWeight.sort((a, b) -> Double.compare(b.getWeight(), a.getWeight()));
        }
        return lossesByWeight;
    }

    protected final boolean inTree(Fragment f) {
        return inTree[f.getVertexId()];
    }

    /**
     * true if the fragment may join the tree: it is not in it and no fragment of its colour is
     */
    protected final boolean isFree(Fragment f) {
        return f != graph.getRoot() && !inTree[f.getVertexId()] && colorOwner[color(f)] < 0;
    }

    /**
     * the loss the fragment hangs on in the tree, null for the root and fragments not in the tree
     */
    protected final Loss incomingLoss(Fragment f) {
        return incoming[f.getVertexId()];
    }

    /**
     * Hangs the loss's target below the loss's source (which is in the tree): a free fragment
     * joins the tree, a fragment of the tree changes its parent.
     */
    protected final void attach(Loss loss) {
        final Fragment f = loss.getTarget();
        if (!inTree[f.getVertexId()]) {
            inTree[f.getVertexId()] = true;
            colorOwner[color(f)] = f.getVertexId();
        }
        incoming[f.getVertexId()] = loss;
    }

    /**
     * Takes the fragment (not its children) out of the tree and frees its colour.
     */
    protected final void detach(Fragment f) {
        inTree[f.getVertexId()] = false;
        incoming[f.getVertexId()] = null;
        colorOwner[color(f)] = -1;
    }

    /**
     * the heaviest loss into the fragment from a fragment of the tree other than the excluded one,
     * or null if there is none
     */
    protected final Loss heaviestLossFromTree(Fragment f, Fragment excluded) {
        Loss best = null;
        for (Loss l : f.getIncomingEdges()) {
            if (inTree[l.getSource().getVertexId()] && l.getSource() != excluded && (best == null || l.getWeight() > best.getWeight())) best = l;
        }
        return best;
    }

    /**
     * what the fragment would add by becoming the parent of the tree fragments it has a heavier
     * loss to than their current one
     */
    protected final double adoptionGain(Fragment f) {
        double sum = 0d;
        for (Loss l : f.getOutgoingEdges()) {
            final Loss current = incoming[l.getTarget().getVertexId()];
            if (current != null && l.getWeight() > current.getWeight()) sum += l.getWeight() - current.getWeight();
        }
        return sum;
    }

    /**
     * Attaches the loss's target and lets it adopt the tree fragments it has a heavier loss to.
     */
    protected final void insert(Loss loss) {
        attach(loss);
        for (Loss l : loss.getTarget().getOutgoingEdges()) {
            final Loss current = incoming[l.getTarget().getVertexId()];
            if (current != null && l.getWeight() > current.getWeight()) attach(l);
        }
    }

    /**
     * Hangs every fragment of the tree below the fragment of the tree it has the heaviest loss
     * from: the best tree on the same fragments.
     */
    protected final void rehangAll() {
        for (int id = root.getVertexId() + 1; id < incoming.length; ++id) {
            if (incoming[id] != null) incoming[id] = heaviestLossFromTree(graph.getFragmentAt(id), null);
        }
    }
}
