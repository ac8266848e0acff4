/*
 * Checks the exact tree builder and several heuristics on the heaviest colourful subtree of a
 * fragmentation graph. Such a tree hangs from the graph root through one candidate fragment, uses
 * each colour at most once, and weighs the sum of its loss weights. The inputs are a hand-built
 * caffeine graph and 40 seeded random graphs. bruteForce computes the optimum independently, and
 * checkTree maps each returned tree back onto the graph by formula to check colours, edges and
 * weight. The exact result must equal the brute force and each heuristic must stay at or below it.
 * A lower bound or an oversized graph changes what the exact builder returns.
 */
package de.cydaria.bioinf.FragmentationTreeConstruction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FGraph;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FTree;
import de.cydaria.bioinf.ChemistryBase.ms.ft.Fragment;
import de.cydaria.bioinf.ChemistryBase.ms.ft.Loss;
import de.cydaria.bioinf.FragmentationTreeConstruction.computation.tree.TreeBuilder;
import de.cydaria.bioinf.FragmentationTreeConstruction.computation.tree.TreeBuilderFactory;
import de.cydaria.bioinf.FragmentationTreeConstruction.ftheuristics.CriticalPathInsertionHeuristic;
import de.cydaria.bioinf.FragmentationTreeConstruction.ftheuristics.CriticalPathInsertionHeuristic2;
import de.cydaria.bioinf.FragmentationTreeConstruction.ftheuristics.ExtendedCriticalPathHeuristic;
import de.cydaria.bioinf.FragmentationTreeConstruction.ftheuristics.FastInsertionHeuristic;
import de.cydaria.bioinf.FragmentationTreeConstruction.ftheuristics.GreedyHeuristic;
import de.cydaria.bioinf.FragmentationTreeConstruction.ftheuristics.PrimStarHeuristic;
import de.cydaria.bioinf.FragmentationTreeConstruction.ftheuristics.TopDownHeuristic;
import de.cydaria.bioinf.FragmentationTreeConstruction.ftheuristics.treebuilder.ExtendedCriticalPathHeuristicTreeBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

class TreeBuildersTest {

    /**
     * The default builder from the factory is shared by all tests as the reference optimum.
     */
    private final TreeBuilder exact = TreeBuilderFactory.getInstance().getTreeBuilder();

    /**
     * caffeine with two explanations of peak 3; the best tree takes the negative loss to C5H5N3
     * for its heavy child (weight 1 + 2 + 1.5 - 0.5 + 2.5 = 6.5)
     */
    static FGraph caffeine() {
        final FGraph g = new FGraph();
        // r has colour 0 and is the only candidate under the graph root.
        final Fragment r = g.addFragment(MolecularFormula.parse("C8H10N4O2"), 0);
        final Fragment a = g.addFragment(MolecularFormula.parse("C7H7N3O2"), 1);
        final Fragment b = g.addFragment(MolecularFormula.parse("C6H5N3O"), 2);
        // c1 and c2 share colour 3, so a tree can hold at most one of them.
        final Fragment c1 = g.addFragment(MolecularFormula.parse("C5H5N3"), 3);
        final Fragment c2 = g.addFragment(MolecularFormula.parse("C4H4N2O"), 3);
        final Fragment d = g.addFragment(MolecularFormula.parse("C3H3N"), 4);
        g.addLoss(g.getRoot(), r, 1.0);
        g.addLoss(r, a, 2.0);
        g.addLoss(r, b, 0.5);
        g.addLoss(r, c2, 1.2);
        g.addLoss(a, b, 1.5);
        // This loss is negative alone but leads to d's 2.5 loss. The tree through it weighs
        // 1+2+1.5-0.5+2.5 = 6.5, while the route through c2 weighs 1+2+1.5+0.8+0.3 = 5.6.
        g.addLoss(a, c1, -0.5);
        g.addLoss(b, c2, 0.8);
        g.addLoss(c1, d, 2.5);
        g.addLoss(c2, d, 0.3);
        return g;
    }

    /**
     * two candidates (colour 0) and six fragments of colours 1-4, each loss present with
     * probability 1/2 and a weight in [-2, 3)
     */
    static FGraph random(long seed) {
        final Random random = new Random(seed);
        final FGraph g = new FGraph();
        for (int id = 1; id <= 8; ++id) {
            // Formulas C39H39 down to C32H32 are all distinct, so checkTree can find each fragment
            // by formula. Ids 1 and 2 get colour 0 and serve as candidates.
            final Fragment f = g.addFragment(MolecularFormula.parse("C" + (40 - id) + "H" + (40 - id)), id <= 2 ? 0 : 1 + random.nextInt(4));
            // Only candidates hang from the root, with weights in [-1, 1).
            if (id <= 2) g.addLoss(g.getRoot(), f, random.nextDouble() * 2 - 1);
            // Losses run only from earlier fragments to later ones, so the graph is acyclic and
            // bruteForce can decide the fragments in order.
            for (int u = 1; u < id; ++u) {
                if (random.nextBoolean()) g.addLoss(g.getFragmentAt(u), f, random.nextDouble() * 5 - 2);
            }
        }
        return g;
    }

    static List<FGraph> graphs() {
        final List<FGraph> graphs = new ArrayList<>();
        graphs.add(caffeine());
        // Fixed seeds make the random graphs the same on every run.
        for (long seed = 1; seed <= 40; ++seed) graphs.add(random(seed));
        return graphs;
    }

    /**
     * the weight of the heaviest colourful subtree, by trying every parent (or none) for every
     * fragment
     */
    static double bruteForce(FGraph g) {
        // If the root has no outgoing loss, the result stays negative infinity.
        double best = Double.NEGATIVE_INFINITY;
        for (Loss candidate : g.getRoot().getOutgoingEdges()) {
            // Each candidate starts a fresh selection, marked by vertex id.
            final boolean[] in = new boolean[g.numberOfVertices()];
            in[candidate.getTarget().getVertexId()] = true;
            final Set<Integer> colors = new HashSet<>();
            colors.add(candidate.getTarget().getColor());
            best = Math.max(best, candidate.getWeight() + bruteForce(g, in, colors, 1));
        }
        return best;
    }

    /**
     * Goes through the vertices in id order and either leaves each one out or attaches it to an
     * already chosen parent. A parent is only seen if its id is smaller than its child's; every
     * loss in these graphs is added from an earlier fragment to a later one.
     */
    private static double bruteForce(FGraph g, boolean[] in, Set<Integer> colors, int id) {
        // Past the last vertex nothing more can be added, so the remaining weight is 0.
        if (id == g.numberOfVertices()) return 0d;
        // The option of leaving this vertex out.
        double best = bruteForce(g, in, colors, id + 1);
        final Fragment f = g.getFragmentAt(id);
        // The chosen candidate, or a vertex whose colour is already used, can only be skipped.
        if (in[id] || colors.contains(f.getColor())) return best;
        for (Loss l : f.getIncomingEdges()) {
            // Only a parent already in the tree can take this vertex.
            if (!in[l.getSource().getVertexId()]) continue;
            in[id] = true;
            colors.add(f.getColor());
            best = Math.max(best, l.getWeight() + bruteForce(g, in, colors, id + 1));
            // Undoing the choice restores the shared array and set for the next parent and for the
            // callers.
            in[id] = false;
            colors.remove(f.getColor());
        }
        return best;
    }

    /**
     * Checks that the tree is a colourful subtree of the graph below one of its candidates (same
     * colours and loss weights) whose weight is the sum of its losses; returns the weight.
     */
    static double checkTree(FGraph g, FTree tree) {
        final Map<MolecularFormula, Fragment> byFormula = new HashMap<>();
        // Relies on every fragment having a distinct formula.
        for (Fragment f : g.getFragmentsWithoutRoot()) byFormula.put(f.getFormula(), f);
        final Set<Integer> colors = new HashSet<>();
        double sum = 0d;
        for (Fragment f : tree) {
            final Fragment inGraph = byFormula.get(f.getFormula());
            assertEquals(inGraph.getColor(), f.getColor());
            assertTrue(colors.add(f.getColor()), "colour " + f.getColor() + " twice");
            // The tree root is a candidate, so its loss starts at the graph root.
            final Fragment parent = f.isRoot() ? g.getRoot() : byFormula.get(f.getParent().getFormula());
            // Fails if the tree uses a loss that the graph does not have.
            final Loss loss = parent.getOutgoingEdges().stream().filter(l -> l.getTarget() == inGraph).findFirst().orElseThrow();
            // The tree root has no incoming edge in the tree, so only other fragments have their
            // weight compared. The root's graph loss still adds to the sum below.
            if (!f.isRoot()) assertEquals(loss.getWeight(), f.getIncomingEdge().getWeight());
            sum += loss.getWeight();
        }
        assertEquals(sum, tree.getTreeWeight(), 1e-9);
        return tree.getTreeWeight();
    }

    @Test
    void exactBuilderFindsTheHeaviestColourfulSubtree() {
        // The optimum stated in the caffeine comment.
        assertEquals(6.5, bruteForce(caffeine()), 1e-9);
        for (FGraph g : graphs()) {
            final TreeBuilder.Result result = exact.computeTree().solve(null, g);
            assertTrue(result.isOptimal);
            assertEquals(bruteForce(g), checkTree(g, result.tree), 1e-9);
            // Three threads must give the same weight as the single-threaded run.
            assertEquals(result.tree.getTreeWeight(), exact.computeTree().withMultithreading(3).solve(null, g).tree.getTreeWeight(), 1e-9);
        }
    }

    @Test
    void heuristicsGiveColourfulTreesNoHeavierThanTheOptimum() {
        // The position in this list is used in the failure message.
        final List<Function<FGraph, FTree>> heuristics = List.of(
                g -> new CriticalPathInsertionHeuristic(g).solve(), g -> new CriticalPathInsertionHeuristic2(g).solve(),
                g -> new ExtendedCriticalPathHeuristic(g).solve(), g -> new ExtendedCriticalPathHeuristic(g, false, 0).solve(),
                g -> new ExtendedCriticalPathHeuristic(g, true, 2).solve(), g -> new FastInsertionHeuristic(g).solve(),
                g -> new GreedyHeuristic(g).solve(), g -> new PrimStarHeuristic(g).solve(), g -> new TopDownHeuristic(g).solve(),
                g -> new ExtendedCriticalPathHeuristicTreeBuilder().computeTree().solve(null, g).tree);
        for (FGraph g : graphs()) {
            final double best = exact.computeTree().solve(null, g).tree.getTreeWeight();
            for (int i = 0; i < heuristics.size(); ++i) {
                // The small tolerance allows for floating-point error in summing the weights.
                assertTrue(checkTree(g, heuristics.get(i).apply(g)) <= best + 1e-9, "heuristic " + i + " above the optimum");
            }
        }
    }

    @Test
    void lowerBoundAboveTheOptimumGivesNoTreeAndLargeGraphsAreSolvedHeuristically() {
        // The optimum is 6.5, so a bound of 6.6 leaves no tree and 6.4 still finds one.
        assertNull(exact.computeTree().withLowerbound(6.6).solve(null, caffeine()).tree);
        assertNotNull(exact.computeTree().withLowerbound(6.4).solve(null, caffeine()).tree);
        // a chain of 16 fragments of different colours is too large for the exact tables
        final FGraph chain = new FGraph();
        Fragment last = chain.getRoot();
        for (int i = 0; i < 16; ++i) {
            // Formulas C20 down to C5 are distinct, and colour 0 makes only the first fragment a
            // candidate.
            final Fragment f = chain.addFragment(MolecularFormula.parse("C" + (20 - i)), i);
            chain.addLoss(last, f, 1.0);
            last = f;
        }
        final TreeBuilder.Result result = exact.computeTree().solve(null, chain);
        // The result is marked as not optimal, yet the tree still takes all 16 unit losses,
        // including the one from the root.
        assertFalse(result.isOptimal);
        assertEquals(16.0, checkTree(chain, result.tree), 1e-9);
    }
}
