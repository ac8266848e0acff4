/*
 * Builds a small fragmentation tree for sodiated glucose with peaks, scores, edge weights and
 * tree-level annotations, and checks that the JSON writer and reader reproduce it through a file
 * and through a string. describe flattens a tree into text lines, so equal line lists mean equal
 * formulas, parents, losses, weights, peaks and scores. Malformed JSON is expected to raise
 * IOException. Converting an ammonium adduct tree to its neutral form is expected to rewrite the
 * formulas and ion type while keeping the loss scores.
 */
package de.cydaria.bioinf.babelms.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.chem.PrecursorIonType;
import de.cydaria.bioinf.ChemistryBase.ms.AnnotatedPeak;
import de.cydaria.bioinf.ChemistryBase.ms.Peak;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FTree;
import de.cydaria.bioinf.ChemistryBase.ms.ft.Fragment;
import de.cydaria.bioinf.ChemistryBase.ms.ft.IonTreeUtils;
import de.cydaria.bioinf.ChemistryBase.ms.ft.Score;
import de.cydaria.bioinf.ChemistryBase.ms.ft.TreeScoring;
import de.cydaria.bioinf.babelms.GenericParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FTJsonTest {

    /**
     * glucose [M+Na]+ (the tree's formulas include the sodium adduct) with three fragments
     */
    static FTree glucoseTree() {
        // Each loss is the parent minus the child, so root to f1 is C6H12O6Na minus C6H10O5Na,
        // which is H2O, as asserted later.
        final FTree tree = new FTree(MolecularFormula.parse("C6H12O6Na"));
        final Fragment f1 = tree.addFragment(tree.getRoot(), MolecularFormula.parse("C6H10O5Na"));
        final Fragment f2 = tree.addFragment(f1, MolecularFormula.parse("C5H10O4Na"));
        // f3 hangs directly on the root, with the loss C6H12O6Na minus C4H8O4Na, which is C2H4O2.
        final Fragment f3 = tree.addFragment(tree.getRoot(), MolecularFormula.parse("C4H8O4Na"));
        // Indexing by vertex id assumes the ids 0 to 3 are the root, f1, f2 and f3; intensities
        // become 100, 80, 60 and 40 and the intensity scores 0, 0.5, 1 and 1.5.
        final double[] mz = {203.0526, 185.0420, 173.0420, 143.0315};
        for (Fragment f : tree) {
            tree.getOrCreateFragmentAnnotation(Peak.class).set(f, new Peak(mz[f.getVertexId()], 100 - 20 * f.getVertexId()));
            final Score s = new Score();
            s.set("intensity", f.getVertexId() * 0.5);
            tree.getOrCreateFragmentAnnotation(Score.class).set(f, s);
        }
        // Only f3 gets an AnnotatedPeak, so describe goes through both its null and its non-null
        // branch.
        tree.getOrCreateFragmentAnnotation(AnnotatedPeak.class).set(f3, new AnnotatedPeak(f3.getFormula(), 143.0315, 0.4,
                new Peak[]{new Peak(143.0314, 30), new Peak(143.0317, 10)}));
        f1.getIncomingEdge().setWeight(1.5);
        // The negative weight checks that the sign survives the round trip.
        f2.getIncomingEdge().setWeight(-0.25);
        f3.getIncomingEdge().setWeight(0.75);
        tree.setTreeWeight(2.0);
        tree.setAnnotation(PrecursorIonType.class, PrecursorIonType.getPrecursorIonType("[M+Na]+"));
        final TreeScoring scoring = new TreeScoring();
        scoring.setOverallScore(3.5);
        scoring.setTreeScore(2.0);
        tree.setAnnotation(TreeScoring.class, scoring);
        return tree;
    }

    /**
     * Writes one header line, then one line per fragment in tree iteration order; the root shows
     * "-" because it has no incoming edge.
     */
    static List<String> describe(FTree tree) {
        final List<String> lines = new ArrayList<>();
        lines.add(tree.getRoot().getFormula() + " " + tree.getTreeWeight() + " " + tree.getAnnotationOrThrow(PrecursorIonType.class)
                + " " + tree.getAnnotationOrThrow(TreeScoring.class).getOverallScore());
        for (Fragment f : tree) {
            final AnnotatedPeak a = tree.getFragmentAnnotationOrThrow(AnnotatedPeak.class).get(f);
            lines.add(f.getFormula() + " parent=" + (f.isRoot() ? "-" : f.getParent().getFormula() + " loss=" + f.getIncomingEdge().getFormula()
                    + " w=" + f.getIncomingEdge().getWeight()) + " " + tree.getFragmentAnnotationOrThrow(Peak.class).get(f)
                    + " " + tree.getFragmentAnnotationOrThrow(Score.class).get(f)
                    + (a == null ? "" : " " + a.getRelativeIntensity() + " " + a.getSumedIntensity()));
        }
        return lines;
    }

    @Test
    void treeWrittenAndReadBackIsTheSameTree(@TempDir Path dir) throws IOException {
        final FTree tree = glucoseTree();
        final File file = dir.resolve("glucose.json").toFile();
        new FTJsonWriter().writeTreeToFile(file, tree);
        // GenericParser reads the file that writeTreeToFile produced, which is expected to hold
        // exactly one tree.
        final List<FTree> read = new GenericParser<>(new FTJsonReader()).parseFromFile(file);
        assertEquals(1, read.size());
        assertEquals(describe(tree), describe(read.get(0)));
        assertEquals(4, read.get(0).numberOfVertices());
        assertEquals(MolecularFormula.parse("H2O"), read.get(0).getFragmentAt(1).getIncomingEdge().getFormula());
        // The string path through treeToJsonString and treeFromJsonString must give the same
        // description as the file path.
        assertEquals(describe(tree), describe(new FTJsonReader().treeFromJsonString(new FTJsonWriter().treeToJsonString(tree), null)));
    }

    @Test
    void malformedTreesAreRefused() {
        final FTJsonReader reader = new FTJsonReader();
        // Each bad case is derived from valid output, so each carries a single defect.
        final String good = new FTJsonWriter().treeToJsonString(glucoseTree());
        for (String bad : new String[]{
                good.substring(0, good.length() / 2),                      // cut off
                good.replace("\"CO\"", "\"CXy\""),                        // unknown element
                good.replace("\"target\": 2", "\"target\": 7"),            // loss to a missing fragment
                good.replace("[M+Na]+", "[M+Foo]+"),                       // unknown ion type
                "{\"root\": \"C6H12O6\", \"fragments\": [], \"losses\": []}"}) {
            assertThrows(IOException.class, () -> reader.parse(new BufferedReader(new StringReader(bad)), null), bad);
        }
    }

    @Test
    void neutralTreeDropsTheAdduct() {
        // The root is glucose plus NH3, which the neutral tree is expected to drop, leaving
        // C6H12O6 while the fragment stays C6H10O5.
        final FTree ammonium = new FTree(MolecularFormula.parse("C6H15NO6"));
        final Fragment fragment = ammonium.addFragment(ammonium.getRoot(), MolecularFormula.parse("C6H10O5"));
        final Score lossScore = new Score();
        lossScore.set("LossSizeScorer", -0.5);
        ammonium.getOrCreateLossAnnotation(Score.class).set(fragment.getIncomingEdge(), lossScore);
        ammonium.setAnnotation(PrecursorIonType.class, PrecursorIonType.getPrecursorIonType("[M+NH4]+"));
        final FTree neutral = new IonTreeUtils().treeToNeutralTree(ammonium);
        assertEquals(MolecularFormula.parse("C6H12O6"), neutral.getRoot().getFormula());
        assertEquals(MolecularFormula.parse("H2O"), neutral.getFragmentAt(1).getIncomingEdge().getFormula());
        // the loss keeps its scores
        assertEquals(lossScore, neutral.getLossAnnotationOrThrow(Score.class).get(neutral.getFragmentAt(1).getIncomingEdge()));
        // The remaining ion type is expected to be [M+H]+.
        assertEquals(PrecursorIonType.getPrecursorIonType("[M+H]+"), neutral.getAnnotationOrThrow(PrecursorIonType.class));
    }
}
