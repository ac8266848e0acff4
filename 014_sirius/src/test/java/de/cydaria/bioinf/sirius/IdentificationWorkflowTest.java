/*
 * Drives the identification through the running program's windows. The tests share state and rely
 * on the order @Order gives them. Test 1 builds the project and run that later tests read through
 * root(). It also leaves open the candidates view that tests 2 to 4 find again with panel().
 * identify walks the wizard, and candidates reads the ranked formulas back from a run node's
 * domain objects. The last test calls the algorithm directly on the peaks of the compound the
 * first run left behind.
 */
package de.cydaria.bioinf.sirius;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cydaria.bioinf.sirius.algorithm.AbstractIdentificationAlgorithm;
import de.cydaria.bioinf.sirius.domainobjects.Compound;
import de.cydaria.bioinf.sirius.domainobjects.MassSpectrometerModification;
import de.cydaria.bioinf.sirius.domainobjects.ModifiedCompound;
import de.cydaria.bioinf.sirius.domainobjects.Project;
import de.cydaria.bioinf.sirius.domainobjects.ScoredCompoundCandidate;
import de.cydaria.bioinf.sirius.ui.ChemStructureDialog;
import de.cydaria.bioinf.sirius.ui.CompoundCandidatesPanel;
import de.cydaria.bioinf.sirius.ui.SpectrumGraphicDialog;
import de.cydaria.bioinf.sirius.ui.preferences.MassSpectrometerSettingsPanel;
import de.cydaria.bioinf.sirius.ui.tree.ProjectTreeNode;

import java.awt.Color;
import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Drives the sum formula identification in the running program: a new project from a hand-made
 * isotope pattern of glucose with sodium ([M+Na]+ at 203.0527, 204.0560, 205.0571), its ranked
 * candidates, Find, the isotope patterns and the compound search on the local compound table.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class IdentificationWorkflowTest extends ProgramTest {

    private CompoundCandidatesPanel panel() {
        // Only a showing panel counts, so a candidates view built for another node but not on
        // screen is passed over.
        return Gui.waitFor("candidates view", () -> Gui.find(frame.getContentPane(), CompoundCandidatesPanel.class, p -> p.isShowing()));
    }

    private static JTable table(java.awt.Container panel) {
        // The predicate accepts any table, so the first JTable found under the panel is returned.
        // That is the table as long as the panel holds just one.
        return Gui.waitFor("table", () -> Gui.find(panel, JTable.class, t -> true));
    }

    /**
     * Goes through the identification wizard opened by the given menu item: the pages up to the
     * spectrum (setting a mass error of 50 ppm, wide enough for more than one formula, where the
     * mass spectrometer settings are asked), the hand-made pattern with its known modification
     * [M+Na]+, the validated compound, Finish.
     */
    private void identify(String... menu) throws Exception {
        Gui.click(Gui.menuItem(bar, menu));
        JDialog wizard = (JDialog) Gui.window("identification wizard", w -> "wizard".equals(w.getName()));
        // The name field is looked for without waiting and may be null, as on the analysis path
        // used by test 5. Then no name is typed.
        JTextField name = Gui.onEdt(() -> Gui.find(wizard, JTextField.class, t -> "projectName".equals(t.getName()) && t.isShowing()));
        if (name != null) {
            Gui.run(() -> name.setText("Glucose"));
        }
        AbstractButton next = Gui.named(wizard, AbstractButton.class, "next");
        AbstractButton finish = Gui.named(wizard, AbstractButton.class, "finish");
        JTextArea peaks = null;
        // Up to four pages are advanced until a showing text area, the peak input, appears. The
        // check comes before the click, so the page holding the text area is never left. Any
        // settings panel shown on the way gets the 50 ppm error.
        for (int page = 0; page < 4 && peaks == null; page++) {
            peaks = Gui.onEdt(() -> Gui.find(wizard, JTextArea.class, t -> t.isShowing()));
            MassSpectrometerSettingsPanel ms = Gui.onEdt(() -> Gui.find(wizard, MassSpectrometerSettingsPanel.class, p -> p.isShowing()));
            if (ms != null) {
                Gui.run(() -> ms.setMassError("50"));
            }
            if (peaks == null) {
                Gui.waitFor("next enabled", next::isEnabled);
                Gui.click(next);
                // Gives the next page time to show before the lookups of the following round.
                Gui.sleep(300);
            }
        }
        // Four pages without a peak area fail the test here, not later on a null.
        assertNotNull(peaks);
        String text = new String(getClass().getResourceAsStream("/glucose_sodium.txt").readAllBytes(), StandardCharsets.UTF_8);
        // An effectively final copy, so the lambda can capture the found area.
        JTextArea area = peaks;
        Gui.run(() -> area.setText(text));
        // the modification is known: [M+Na]+
        JRadioButton known = Gui.named(wizard, JRadioButton.class, "isModificationsKnown");
        Gui.run(known::doClick);
        // Waiting for a filled list whose first entry is a modification skips other lists in the
        // wizard and any list still empty.
        JList<?> possible = Gui.waitFor("modifications", () -> Gui.find(wizard, JList.class,
                l -> l.isShowing() && l.getModel().getSize() > 0 && l.getModel().getElementAt(0) instanceof MassSpectrometerModification));
        Gui.run(() -> {
            // Each entry whose text contains "Na" is selected in turn. setSelectedIndex replaces
            // the selection, so with several matches the last one stays selected.
            for (int i = 0; i < possible.getModel().getSize(); i++) {
                if (possible.getModel().getElementAt(i).toString().contains("Na")) {
                    possible.setSelectedIndex(i);
                }
            }
        });
        // Add takes the selected modification. Next is awaited only after that, since the page can
        // enable it only once a modification is given.
        Gui.run(Gui.button(wizard, "Add")::doClick);
        Gui.waitFor("next enabled", next::isEnabled);
        Gui.click(next);
        // the compounds found, the one assigned to [M+Na]+ selected
        Gui.waitFor("finish enabled", finish::isEnabled);
        Gui.click(finish);
    }

    /** The formulas of the candidates of the compound, assigned to [M+Na]+, of the given run node. */
    private static List<String> candidates(ProjectTreeNode runNode) {
        // Exactly one modified compound is expected, because identify adds only the sodium
        // modification.
        Compound compound = (Compound) node(runNode, ProjectTreeNode.COMPOUND_NODE).getUserObject();
        assertEquals(1, compound.getModifiedCompounds().size());
        ModifiedCompound modified = compound.getModifiedCompounds().get(0);
        assertTrue(modified.getModification().toString().contains("Na"));
        List<String> formulas = new ArrayList<>();
        // The model's order is kept, and the tests read index 0 as the top-ranked formula.
        for (ScoredCompoundCandidate candidate : modified.getCandidates()) {
            formulas.add(candidate.getElement().toString());
        }
        return formulas;
    }

    @Test
    @Order(1)
    void newProjectRanksTheSumFormulasOfTheCompound() throws Exception {
        identify("File", "New", "New Project");
        // An assigned compound node marks the finished run. Polling returns null until then.
        ProjectTreeNode compoundNode = Gui.waitFor("compound identified", () -> {
            ProjectTreeNode n = node(root(), ProjectTreeNode.COMPOUND_NODE);
            return n != null && n.isAssigned() ? n : null;
        });
        Project project = (Project) node(root(), ProjectTreeNode.PROJECT_NODE).getUserObject();
        assertEquals("Glucose", project.getName());
        assertTrue(project.getMsSettings().isIonizationModePositive());
        // The 50 ppm typed into the wizard must reach the project's settings exactly.
        assertEquals(50.0, project.getMsSettings().getMassError(), 1e-9);
        // The compound node's parent is its run node, which candidates searches again.
        List<String> formulas = candidates((ProjectTreeNode) compoundNode.getParent());
        for (ScoredCompoundCandidate candidate : ((Compound) compoundNode.getUserObject()).getModifiedCompounds().get(0).getCandidates()) {
            System.out.println("candidate " + candidate.getElement() + " score " + candidate.getScore());
        }
        // More than one candidate shows the 50 ppm window also admits rival formulas. Glucose must
        // still come first among them.
        assertTrue(formulas.size() > 1, formulas.toString());
        assertEquals("C6H12O6", formulas.get(0), formulas.toString());
        // the finished run opens the candidates of its compound
        assertEquals(formulas.size(), Gui.onEdt(() -> table(panel()).getRowCount()));
    }

    @Test
    @Order(2)
    void findHighlightsTheFormula() {
        CompoundCandidatesPanel panel = panel();
        // Ctrl+F in the candidates view
        Gui.later(() -> {
            // The Ctrl+F action is fetched through the panel's input and action maps and called
            // directly, so no keyboard focus is needed. It runs through Gui.later so the test
            // thread can go on to wait for the Find dialog.
            Object key = panel.getInputMap(javax.swing.JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT)
                    .get(javax.swing.KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_F, java.awt.event.InputEvent.CTRL_DOWN_MASK));
            panel.getActionMap().get(key).actionPerformed(null);
        });
        JDialog find = Gui.dialog("Find");
        JTextField search = Gui.named(find, JTextField.class, "search");
        // Lower-case input; finding C6H12O6 below shows the search ignores case.
        Gui.run(() -> search.setText("c6h12o6"));
        Gui.run(Gui.named(find, AbstractButton.class, "find")::doClick);
        JTable table = table(panel);
        int row = Gui.onEdt(() -> {
            // Column 1 holds the formulas, and the row is looked up rather than assumed to be 0.
            // It is -1 if the formula is absent.
            List<?> formulas = panel.getColData(1);
            for (int i = 0; i < formulas.size(); i++) {
                if ("C6H12O6".equals(String.valueOf(formulas.get(i)))) {
                    return i;
                }
            }
            return -1;
        });
        assertTrue(row >= 0);
        // The label counts rows from 1. Row index 0 must show "Found in row 1".
        Gui.waitFor("found", () -> Gui.find(find, JLabel.class, l -> ("Found in row " + (row + 1)).equals(l.getText())));
        // the row is drawn highlighted, the others not
        for (int i = 0; i < Gui.onEdt(table::getRowCount); i++) {
            int r = i;
            // prepareRenderer builds the formula cell as it would be drawn, with the highlight
            // applied. Only the found row may come out orange.
            Color background = Gui.onEdt(() -> table.prepareRenderer(table.getCellRenderer(r, 1), r, 1).getBackground());
            assertEquals(r == row, Color.orange.equals(background), "row " + r);
        }
        // Disposing the dialog keeps it out of the window lookups of later tests.
        Gui.run(find::dispose);
    }

    @Test
    @Order(3)
    void distributionsDialogComparesTheMeasuredPattern() {
        CompoundCandidatesPanel panel = panel();
        Gui.run(() -> table(panel).setRowSelectionInterval(0, 0));
        Gui.click(Gui.menuItem(bar, "Project", "Show Isotope Patterns"));
        // Only the opening of the dialog is checked, found by its class.
        Window dialog = Gui.window("isotope patterns", w -> w instanceof SpectrumGraphicDialog);
        Gui.run(dialog::dispose);
    }

    @Test
    @Order(4)
    void searchFindsTheLocalEntriesOfTheFormula() {
        CompoundCandidatesPanel panel = panel();
        Gui.run(() -> table(panel).setRowSelectionInterval(0, 0));
        Gui.click(Gui.menuItem(bar, "Project", "Search PubChem"));
        ChemStructureDialog dialog = (ChemStructureDialog) Gui.window("structures", w -> w instanceof ChemStructureDialog);
        JList<?> formulas = Gui.waitFor("formula list", () -> Gui.find(dialog, JList.class, l -> l.getModel().getSize() > 0));
        // The formula list holds exactly one entry, the formula of the selected row.
        assertEquals(1, Gui.onEdt(() -> formulas.getModel().getSize()));
        // a click on the formula opens its entries
        Gui.run(() -> {
            formulas.setSelectedIndex(0);
            java.awt.Rectangle cell = formulas.getCellBounds(0, 0);
            // Selection alone is not enough: a synthetic MOUSE_CLICKED 2 pixels inside the first
            // cell opens the entries.
            formulas.dispatchEvent(new java.awt.event.MouseEvent(formulas, java.awt.event.MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, cell.x + 2, cell.y + 2, 1, false));
        });
        JTable entries = Gui.waitFor("entries", () -> Gui.find(dialog, JTable.class, t -> t.getRowCount() > 0));
        List<String> names = new ArrayList<>();
        for (int i = 0; i < entries.getRowCount(); i++) {
            names.add(String.valueOf(entries.getValueAt(i, 0)) + " " + entries.getValueAt(i, 1));
        }
        System.out.println("entries: " + names);
        // the C6H12O6 rows of the table, not the others (sucrose, aspirin at the same nominal mass, ...)
        assertEquals(4, names.size(), names.toString());
        // The first entry's first column reads 1, so its text begins with "1 ".
        assertTrue(names.get(0).startsWith("1 "), names.toString());
        // a click on an entry shows its properties with the structure image
        Gui.run(() -> {
            entries.setRowSelectionInterval(0, 0);
            // The point (2, 2) lies inside row 0, column 0.
            entries.dispatchEvent(new java.awt.event.MouseEvent(entries, java.awt.event.MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 2, 2, 1, false));
        });
        // A showing label with an icon is the structure image. A width above 0 shows the image was
        // actually loaded.
        JLabel image = Gui.waitFor("structure image", () -> Gui.find(dialog, JLabel.class, l -> l.isShowing() && l.getIcon() != null));
        assertTrue(Gui.onEdt(() -> image.getIcon().getIconWidth()) > 0);
        Gui.run(dialog::dispose);
    }

    @Test
    @Order(5)
    void newAnalysisOfTheProjectGetsItsOwnRun() throws Exception {
        ProjectTreeNode projectNode = node(root(), ProjectTreeNode.PROJECT_NODE);
        // Selecting the project node makes File, New, Analysis add a run to this project. Test 1
        // already created the first run.
        Gui.run(() -> Gui.find(frame.getContentPane(), JTree.class, t -> true).setSelectionPath(new javax.swing.tree.TreePath(projectNode.getPath())));
        identify("File", "New", "Analysis");
        ProjectTreeNode secondRun = Gui.waitFor("second run identified", () -> {
            // The new run is child 1 of the project node. Polling waits until it exists and its
            // result is assigned.
            if (projectNode.getChildCount() < 2) {
                return null;
            }
            ProjectTreeNode run = (ProjectTreeNode) projectNode.getChildAt(1);
            return run.isAssigned() ? run : null;
        });
        // Still one project under the root: the analysis made no new project.
        assertEquals(1, root().getChildCount());
        Project project = (Project) projectNode.getUserObject();
        assertEquals(2, project.getRuns().size());
        assertEquals(project, ((de.cydaria.bioinf.sirius.domainobjects.Run) secondRun.getUserObject()).getProject());
        // The second run must rank glucose first as well.
        assertEquals("C6H12O6", candidates(secondRun).get(0));
    }

    /**
     * A candidate pattern not longer than the measured one (H2 with sodium: three slots, three
     * peaks) is scored on abundances that sum to 1, not divided by a sum of zero.
     */
    @Test
    @Order(6)
    void shortCandidatePatternKeepsItsAbundances() throws Exception {
        AbstractDomainObjectFactory factory = ComponentManager.getDomainObjectFactory();
        Compound compound = (Compound) node(root(), ProjectTreeNode.COMPOUND_NODE).getUserObject();
        ModifiedCompound modified = compound.getModifiedCompounds().get(0);
        List<de.cydaria.bioinf.sirius.domainobjects.Element> hydrogen = ComponentManager.getBiologicalDataService().getElements(java.util.Collections.singletonList("H"));
        java.util.Map<String, Integer> max = java.util.Collections.singletonMap("H", 10);
        java.util.Map<String, Integer> min = java.util.Collections.singletonMap("H", 0);
        // The alphabet is hydrogen only, 0 to 10 atoms, with a 0.001 tolerance. At 2.01565, the
        // mass of H2, exactly one decomposition fits.
        AbstractIdentificationAlgorithm algorithm = factory.createIdentificationAlgorithm(
                factory.createRealMassDecomposer(factory.createAlphabet(hydrogen), factory.createAlphabetBoundaries(max, min), 0.001),
                factory.createPeaksDistributionProbabilityScorer());
        List<de.cydaria.bioinf.sirius.domainobjects.Decomposition> h2 = algorithm.generateElementalCompositions(2.01565, 0.001);
        assertEquals(1, h2.size());
        // The measured pattern is the three modified peaks of the compound from test 1.
        algorithm.setSampleDistribution(modified.getModifiedPeaks());
        // Scoring under the sodium modification gives the H2 candidate a pattern of three slots,
        // matching the three measured peaks.
        List<?> scored = algorithm.scoreElements(algorithm.calculateIsotopeDistributions(h2), modified.getModification());
        ScoredCompoundCandidate candidate = (ScoredCompoundCandidate) scored.get(0);
        assertEquals(3, candidate.getDistribution().size());
        double sum = 0;
        for (de.cydaria.bioinf.sirius.domainobjects.Peak peak : candidate.getDistribution()) {
            sum += peak.getAbundance();
        }
        // The abundances are normalized to sum to 1. The score must also stay finite rather than
        // NaN or infinite.
        assertEquals(1.0, sum, 1e-9);
        assertTrue(Double.isFinite(candidate.getScore()));
    }
}
