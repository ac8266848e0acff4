package de.cydaria.bioinf.sirius;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cydaria.bioinf.sirius.domainobjects.Compound;
import de.cydaria.bioinf.sirius.domainobjects.ModifiedCompound;
import de.cydaria.bioinf.sirius.domainobjects.ScoredCompoundCandidate;
import de.cydaria.bioinf.sirius.ui.ChemStructureDialog;
import de.cydaria.bioinf.sirius.ui.CompoundCandidatesPanel;
import de.cydaria.bioinf.sirius.ui.ProjectExplorerPanel;
import de.cydaria.bioinf.sirius.ui.SpectrumGraphicDialog;
import de.cydaria.bioinf.sirius.ui.preferences.MassSpectrometerSettingsPanel;
import de.cydaria.bioinf.sirius.ui.tree.ProjectTreeNode;

import java.awt.Color;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuBar;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.TreeNode;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Drives the sum formula identification in the running program: a new project from a hand-made
 * isotope pattern of glucose with sodium ([M+Na]+ at 203.0527, 204.0560, 205.0571), its ranked
 * candidates, Find, the isotope patterns and the compound search on the local compound table.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class IdentificationWorkflowTest {

    private JFrame frame;
    private JMenuBar bar;

    @BeforeAll
    void start() throws Exception {
        File home = Gui.freshHome();
        File workspace = new File(home, "workspace");
        new Thread(() -> SiriusApplication.main(new String[0]), "main").start();
        JDialog wizard = (JDialog) Gui.window("workspace wizard", w -> "wizard".equals(w.getName()));
        JTextField field = Gui.named(wizard, JTextField.class, "File");
        Gui.run(() -> field.setText(workspace.getAbsolutePath()));
        Gui.click(Gui.button(wizard, "Finish"));
        frame = (JFrame) Gui.window("main window", w -> w instanceof JFrame && ((JFrame) w).getJMenuBar() != null);
        bar = frame.getJMenuBar();
    }

    private TreeNode root() {
        ProjectExplorerPanel explorer = Gui.waitFor("explorer", () -> Gui.find(frame.getContentPane(), ProjectExplorerPanel.class, p -> true));
        JTree tree = Gui.waitFor("tree", () -> Gui.find(explorer, JTree.class, t -> true));
        return (TreeNode) tree.getModel().getRoot();
    }

    /** The first node of the given type below the given node, depth first. */
    private static ProjectTreeNode node(TreeNode parent, int type) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            TreeNode child = parent.getChildAt(i);
            if (child instanceof ProjectTreeNode && ((ProjectTreeNode) child).getNodeType() == type) {
                return (ProjectTreeNode) child;
            }
            ProjectTreeNode found = node(child, type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private CompoundCandidatesPanel panel() {
        return Gui.waitFor("candidates view", () -> Gui.find(frame.getContentPane(), CompoundCandidatesPanel.class, p -> p.isShowing()));
    }

    private static JTable table(java.awt.Container panel) {
        return Gui.waitFor("table", () -> Gui.find(panel, JTable.class, t -> true));
    }

    @Test
    @Order(1)
    void newProjectRanksTheSumFormulasOfTheCompound() throws Exception {
        Gui.click(Gui.menuItem(bar, "File", "New", "New Project"));
        JDialog wizard = (JDialog) Gui.window("new project wizard", w -> "wizard".equals(w.getName()));
        JTextField name = Gui.named(wizard, JTextField.class, "projectName");
        Gui.run(() -> name.setText("Glucose"));
        AbstractButton next = Gui.named(wizard, AbstractButton.class, "next");
        AbstractButton finish = Gui.named(wizard, AbstractButton.class, "finish");
        // name, mass spectrometer settings (a mass error of 50 ppm, wide enough for more than one
        // formula), algorithm settings, then the spectrum
        JTextArea peaks = null;
        for (int page = 0; page < 4 && peaks == null; page++) {
            peaks = Gui.onEdt(() -> Gui.find(wizard, JTextArea.class, t -> t.isShowing()));
            MassSpectrometerSettingsPanel ms = Gui.onEdt(() -> Gui.find(wizard, MassSpectrometerSettingsPanel.class, p -> p.isShowing()));
            if (ms != null) {
                Gui.run(() -> ms.setMassError("50"));
            }
            if (peaks == null) {
                Gui.waitFor("next enabled", next::isEnabled);
                Gui.click(next);
                Gui.sleep(300);
            }
        }
        assertNotNull(peaks);
        String text = new String(getClass().getResourceAsStream("/glucose_sodium.txt").readAllBytes(), StandardCharsets.UTF_8);
        JTextArea area = peaks;
        Gui.run(() -> area.setText(text));
        // the modification is known: [M+Na]+
        JRadioButton known = Gui.named(wizard, JRadioButton.class, "isModificationsKnown");
        Gui.run(known::doClick);
        JList<?> possible = Gui.waitFor("modifications", () -> Gui.find(wizard, JList.class, l -> l.isShowing() && l.getModel().getSize() == 3));
        Gui.run(() -> {
            for (int i = 0; i < possible.getModel().getSize(); i++) {
                if (possible.getModel().getElementAt(i).toString().contains("Na")) {
                    possible.setSelectedIndex(i);
                }
            }
        });
        Gui.run(Gui.button(wizard, "Add")::doClick);
        Gui.waitFor("next enabled", next::isEnabled);
        Gui.click(next);
        // the compounds found, the one assigned to [M+Na]+ selected
        Gui.waitFor("finish enabled", finish::isEnabled);
        Gui.click(finish);

        ProjectTreeNode compoundNode = Gui.waitFor("compound identified", () -> {
            ProjectTreeNode n = node(root(), 4);
            return n != null && n.isAssigned() ? n : null;
        });
        Compound compound = (Compound) compoundNode.getUserObject();
        assertEquals(1, compound.getModifiedCompounds().size());
        ModifiedCompound modified = compound.getModifiedCompounds().get(0);
        assertTrue(modified.getModification().toString().contains("Na"));
        List<String> formulas = new ArrayList<>();
        for (ScoredCompoundCandidate candidate : modified.getCandidates()) {
            formulas.add(candidate.getElement().toString());
        }
        System.out.println("candidates: " + formulas);
        assertTrue(formulas.size() > 1, formulas.toString());
        assertEquals("C6H12O6", formulas.get(0), formulas.toString());
        // the finished run opens the candidates of its compound
        assertEquals(formulas.size(), Gui.onEdt(() -> table(panel()).getRowCount()));
    }

    @Test
    @Order(2)
    void findHighlightsTheFormula() {
        CompoundCandidatesPanel panel = panel();
        Gui.click(Gui.menuItem(bar, "Project", "Find sum formula"));
        JDialog find = Gui.dialog("Find");
        JTextField search = Gui.named(find, JTextField.class, "search");
        Gui.run(() -> search.setText("c6h12o6"));
        Gui.run(Gui.named(find, AbstractButton.class, "find")::doClick);
        JTable table = table(panel);
        int row = Gui.onEdt(() -> {
            List<?> formulas = panel.getColData(1);
            for (int i = 0; i < formulas.size(); i++) {
                if ("C6H12O6".equals(String.valueOf(formulas.get(i)))) {
                    return i;
                }
            }
            return -1;
        });
        assertTrue(row >= 0);
        Gui.waitFor("found", () -> Gui.find(find, JLabel.class, l -> ("Found in row " + (row + 1)).equals(l.getText())));
        // the row is drawn highlighted, the others not
        for (int i = 0; i < Gui.onEdt(table::getRowCount); i++) {
            int r = i;
            Color background = Gui.onEdt(() -> table.prepareRenderer(table.getCellRenderer(r, 1), r, 1).getBackground());
            assertEquals(r == row, Color.orange.equals(background), "row " + r);
        }
        Gui.run(find::dispose);
    }

    @Test
    @Order(3)
    void distributionsDialogComparesTheMeasuredPattern() {
        CompoundCandidatesPanel panel = panel();
        Gui.run(() -> table(panel).setRowSelectionInterval(0, 0));
        Gui.click(Gui.menuItem(bar, "Project", "Show Isotope Patterns"));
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
        assertEquals(1, Gui.onEdt(() -> formulas.getModel().getSize()));
        // a click on the formula opens its entries
        Gui.run(() -> {
            formulas.setSelectedIndex(0);
            java.awt.Rectangle cell = formulas.getCellBounds(0, 0);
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
        assertTrue(names.get(0).startsWith("1 "), names.toString());
        // a click on an entry shows its properties with the structure image
        Gui.run(() -> {
            entries.setRowSelectionInterval(0, 0);
            entries.dispatchEvent(new java.awt.event.MouseEvent(entries, java.awt.event.MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 2, 2, 1, false));
        });
        JLabel image = Gui.waitFor("structure image", () -> Gui.find(dialog, JLabel.class, l -> l.isShowing() && l.getIcon() != null));
        assertTrue(Gui.onEdt(() -> image.getIcon().getIconWidth()) > 0);
        Gui.run(dialog::dispose);
    }
}
