/*
 * Aligns small fragmentation trees with the sparse tree-alignment DP and the multi-join DP and
 * checks that both give the same scores. Under a counting scoring, a tree aligned with itself
 * scores higher than with a tree that differs in one loss. The backtrace of an alignment yields
 * the expected fragment pairs. When joins are allowed, two successive losses can match one loss
 * equal to their sum, which raises the score.
 */
package de.cydaria.bioinf.treealign;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FTree;
import de.cydaria.bioinf.ChemistryBase.ms.ft.Fragment;
import de.cydaria.bioinf.ftalign.StandardScoring;
import de.cydaria.bioinf.treealign.multijoin.DPMultiJoin;
import de.cydaria.bioinf.treealign.sparse.DPSparseTreeAlign;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class TreeAlignTest {

    /**
     * C6H12O6 losing H2O then {@code second}, and C2H4O2
     */
    private static FTree tree(String second) {
        // With second = "CO" the tree is C6H12O6 → C6H10O5 → C5H10O4 plus C6H12O6 → C4H8O4; with
        // "H2O" the third fragment is C6H8O4 instead.
        final FTree tree = new FTree(MolecularFormula.parse("C6H12O6"));
        final Fragment f = tree.addFragment(tree.getRoot(), MolecularFormula.parse("C6H10O5"));
        tree.addFragment(f, f.getFormula().subtract(MolecularFormula.parse(second)));
        tree.addFragment(tree.getRoot(), MolecularFormula.parse("C4H8O4"));
        return tree;
    }

    /**
     * the scoring of the loss-substitution tool: fragment and loss matches +1, gaps -1
     */
    private static StandardScoring countingScoring() {
        // Only fragment and loss matches (+1) and gaps (−1) count; every per-atom, mismatch and
        // join term is set to 0, so a score is a plain count.
        final StandardScoring s = new StandardScoring(true);
        s.matchScore = s.lossMatchScore = 1f;
        s.scoreForEachNonHydrogen = s.missmatchPenalty = s.penaltyForEachNonHydrogen = 0f;
        s.lossScoreForEachNonHydrogen = s.lossMissmatchPenalty = s.lossPenaltyForEachNonHydrogen = 0f;
        s.penaltyForEachJoin = s.joinMatchScore = s.joinScoreForEachNonHydrogen = 0f;
        s.joinMissmatchPenalty = s.joinPenaltyForEachNonHydrogen = 0f;
        s.gapScore = -1f;
        return s;
    }

    @Test
    void treeScoresHigherWithItselfThanWithAnother() {
        final FTree a = tree("CO"), b = tree("H2O");
        final StandardScoring s = countingScoring();
        // itself: roots 1 + three pairs of fragment and loss 2 each; other: the CO and H2O pair scores 0
        assertEquals(7d, new DPSparseTreeAlign<>(s, false, a.getRoot(), a.getRoot(), a.treeAdapter()).compute());
        assertEquals(5d, new DPSparseTreeAlign<>(s, false, a.getRoot(), b.getRoot(), a.treeAdapter()).compute());
        // The multi-join DP, given 3 as its second argument, must give the same 7 and 5 as the
        // sparse DP.
        assertEquals(7d, new DPMultiJoin<>(s, 3, a.getRoot(), a.getRoot(), a.treeAdapter()).compute());
        assertEquals(5d, new DPMultiJoin<>(s, 3, a.getRoot(), b.getRoot(), a.treeAdapter()).compute());
    }

    @Test
    void backtracePairsMatchingFragments() {
        final FTree a = tree("CO"), b = tree("H2O");
        final DPSparseTreeAlign<Fragment> align = new DPSparseTreeAlign<>(countingScoring(), false, a.getRoot(), b.getRoot(), a.treeAdapter());
        final AlignmentTreeBacktrace<Fragment> backtrace = new AlignmentTreeBacktrace<>(a.treeAdapter());
        // backtrace fills an AlignmentTree of matched pairs; collect then walks it, each node
        // before its children, so the list order follows the tree.
        align.backtrace(backtrace);
        final List<String> pairs = new ArrayList<>();
        collect(backtrace.getAlignmentTree().getRoot(), pairs);
        // the H2O and C2H4O2 children pair up, the CO loss is paired with the other H2O loss
        assertEquals(List.of("C6H12O6 (0) ~ C6H12O6 (0)", "C6H10O5 (1) ~ C6H10O5 (1)",
                "C5H10O4 (2) ~ C6H8O4 (2)", "C4H8O4 (3) ~ C4H8O4 (3)"), pairs);
    }

    @Test
    void joinAlignsTwoLossesWithTheirSum() {
        final FTree a = tree("CO");
        // Here C5H10O4 comes straight from the root by one CH2O2 loss, while tree a reaches it
        // through H2O and then CO.
        final FTree c = new FTree(MolecularFormula.parse("C6H12O6"));
        c.addFragment(c.getRoot(), MolecularFormula.parse("C5H10O4"));
        c.addFragment(c.getRoot(), MolecularFormula.parse("C4H8O4"));
        final StandardScoring s = new StandardScoring(true);
        // roots 1+0.5*12 = 7, C4H8O4 and its loss 5+3 = 8; the C5H10O4 fragments score 5.5 and
        // H2O+CO against CH2O2 joined 2.5-1, or, without joins, CO against CH2O2 -1.5 and H2O a gap -1
        assertEquals(22d, new DPSparseTreeAlign<>(s, true, a.getRoot(), c.getRoot(), a.treeAdapter()).compute());
        // The joins flag changes only the C5H10O4 part, 5.5 + 1.5 = 7 against 5.5 − 2.5 = 3, hence
        // 22 against 18.
        assertEquals(18d, new DPSparseTreeAlign<>(s, false, a.getRoot(), c.getRoot(), a.treeAdapter()).compute());
        // With the trees passed in the other order and 2 as its second argument, the multi-join DP
        // reaches the same 22 as the joined sparse DP.
        assertEquals(22d, new DPMultiJoin<>(s, 2, c.getRoot(), a.getRoot(), a.treeAdapter()).compute());
    }

    /**
     * Records each node's toString (the two aligned fragments with their indices), parents before
     * children.
     */
    private static void collect(AlignmentTree.Node<Fragment> node, List<String> pairs) {
        pairs.add(node.toString());
        for (AlignmentTree.Node<Fragment> child : node.children()) collect(child, pairs);
    }
}
