/*
 * Runs Sirius end to end on one caffeine experiment read from a test resource. It checks the
 * ranking and formula of identify, the fragments the best tree explains, and a JSON round trip of
 * that tree. It also covers compute with a fixed formula, beautifyTree, a heuristic tree builder
 * that must not beat the exact one, and the cases that give no candidates.
 */
package de.cydaria.bioinf.sirius;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cydaria.bioinf.ChemistryBase.chem.FormulaConstraints;
import de.cydaria.bioinf.ChemistryBase.chem.MolecularFormula;
import de.cydaria.bioinf.ChemistryBase.ms.Ms2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.MutableMs2Experiment;
import de.cydaria.bioinf.ChemistryBase.ms.Peak;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FGraph;
import de.cydaria.bioinf.ChemistryBase.ms.ft.FTree;
import de.cydaria.bioinf.ChemistryBase.ms.ft.Fragment;
import de.cydaria.bioinf.ChemistryBase.ms.ft.TreeScoring;
import de.cydaria.bioinf.FragmentationTreeConstruction.ftheuristics.CriticalPathInsertionHeuristic;
import de.cydaria.bioinf.FragmentationTreeConstruction.ftheuristics.treebuilder.ExtendedCriticalPathHeuristicTreeBuilder;
import de.cydaria.bioinf.babelms.GenericParser;
import de.cydaria.bioinf.babelms.json.FTJsonReader;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SiriusTest {

    /**
     * caffeine [M+H]+ with its MS1 isotope pattern and six fragment peaks of sub-formulas
     */
    static Ms2Experiment caffeine(Sirius sirius) throws IOException, URISyntaxException {
        // Reads only the first experiment of the resource file; if the resource is absent,
        // getResource gives null and the toURI call throws a NullPointerException.
        return sirius.parseExperiment(new File(SiriusTest.class.getResource("/sirius/caffeine.ms").toURI())).next();
    }

    @Test
    void identifiesCaffeineAndItsTreeExplainsTheFragmentPeaks(@TempDir Path dir) throws Exception {
        final Sirius sirius = new Sirius("qtof");
        // Asks for at most 5 candidates, using the isotope pattern both ways; the top one must be
        // caffeine.
        final List<IdentificationResult> results = sirius.identify(caffeine(sirius), 5, true, IsotopePatternHandling.both);
        final IdentificationResult best = results.get(0);
        assertEquals(MolecularFormula.parse("C8H10N4O2"), best.getMolecularFormula());
        // Ranks must run 1, 2, 3, … without gaps, and scores must never rise from one rank to the
        // next.
        for (int i = 0; i < results.size(); ++i) {
            assertEquals(i + 1, results.get(i).getRank());
            if (i > 0) assertTrue(results.get(i).getScore() <= results.get(i - 1).getScore());
        }
        final FTree tree = best.getRawTree();
        final Set<Double> explained = new HashSet<>();
        // Each fragment's peak mass is rounded to the nearest integer (a peak at 195.09 gives
        // 195), and the set merges fragments on the same nominal mass.
        for (Fragment f : tree) explained.add(Math.rint(tree.getFragmentAnnotationOrThrow(Peak.class).get(f).getMass()));
        // 195 is the precursor of C8H10N4O2 plus a proton, and the other six values are the
        // fragment peaks the resource holds.
        assertEquals(Set.of(42d, 56d, 69d, 83d, 110d, 138d, 195d), explained);
        final File json = dir.resolve("caffeine.json").toFile();
        best.writeTreeToFile(json);
        // Reading back the written file with the JSON tree reader must give the same root formula
        // and the same number of edges.
        final FTree read = new GenericParser<>(new FTJsonReader()).parseFromFile(json).get(0);
        assertEquals(tree.getRoot().getFormula(), read.getRoot().getFormula());
        assertEquals(tree.numberOfEdges(), read.numberOfEdges());
    }

    @Test
    void computeBeautifyAndHeuristicTreesOfAGivenFormula() throws Exception {
        final Sirius sirius = new Sirius();
        final Ms2Experiment exp = caffeine(sirius);
        final IdentificationResult exact = sirius.compute(exp, exp.getMolecularFormula(), false);
        // Seven vertices means the root plus one vertex for each of the six fragment peaks.
        assertEquals(7, exact.getRawTree().numberOfVertices());
        assertTrue(sirius.beautifyTree(exact, exp));
        // At least 80 % of the explainable intensity must be explained by the beautified tree.
        assertTrue(exact.getBeautifulTree().getAnnotationOrThrow(TreeScoring.class).getExplainedIntensityOfExplainablePeaks() >= 0.8);
        final FGraph graph = exact.getRawTree().getAnnotationOrThrow(FGraph.class);
        // A heuristic solved on the exact tree's graph can at best equal its weight; 1e-9 absorbs
        // floating-point rounding.
        assertTrue(new CriticalPathInsertionHeuristic(graph).solve().getTreeWeight() <= exact.getRawTree().getTreeWeight() + 1e-9);
        // Replacing the tree builder changes this Sirius instance, so every later compute call on
        // it uses the heuristic.
        sirius.getMs2Analyzer().setTreeBuilder(new ExtendedCriticalPathHeuristicTreeBuilder());
        final IdentificationResult heuristic = sirius.compute(exp, exp.getMolecularFormula(), false);
        assertTrue(heuristic.getTreeScore() <= exact.getTreeScore() + 1e-9);
    }

    @Test
    void noCandidatesWithoutMs2PeaksOrForAnImpossibleMass() throws Exception {
        final Sirius sirius = new Sirius("orbitrap");
        final MutableMs2Experiment noPeaks = new MutableMs2Experiment(caffeine(sirius));
        // With the MS2 spectra removed, identify finds no candidate, yet compute with a given
        // formula still returns a tree: only the root, with 0 edges.
        noPeaks.getMs2Spectra().clear();
        assertTrue(sirius.identify(noPeaks, 5, true, IsotopePatternHandling.both).isEmpty());
        final IdentificationResult rootOnly = sirius.compute(noPeaks, MolecularFormula.parse("C8H10N4O2"));
        assertEquals(0, rootOnly.getRawTree().numberOfEdges());
        final Ms2Experiment exp = caffeine(sirius);
        // With only C and H allowed and the isotope pattern omitted, no formula can explain
        // caffeine's mass, so the list is empty.
        assertTrue(sirius.identify(exp, 5, true, IsotopePatternHandling.omit, new FormulaConstraints("CH")).isEmpty());
        assertNotNull(sirius.identify(exp));
        // An unknown profile name makes the constructor fail with IOException.
        assertThrows(IOException.class, () -> new Sirius("no-such-profile"));
    }
}
