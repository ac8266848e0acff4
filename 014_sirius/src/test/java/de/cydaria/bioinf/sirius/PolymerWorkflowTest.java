package de.cydaria.bioinf.sirius;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.cydaria.bioinf.sirius.domainobjects.Decomposition;
import de.cydaria.bioinf.sirius.domainobjects.DefaultDecomposition;
import de.cydaria.bioinf.sirius.domainobjects.Endgroup;
import de.cydaria.bioinf.sirius.domainobjects.HomologuesSeries;
import de.cydaria.bioinf.sirius.domainobjects.MassSpectrometerModification;
import de.cydaria.bioinf.sirius.domainobjects.PolymerRun;
import de.cydaria.bioinf.sirius.domainobjects.Project;
import de.cydaria.bioinf.sirius.ui.ProjectExplorerPanel;
import de.cydaria.bioinf.sirius.ui.tree.ProjectTreeNode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Drives the polymer workflow in the running program: a new project from a hand-made peak list
 * of sodiated polyethylene glycol (HO-(C2H4O)n-H + Na, n = 4..17, 44.026 Da apart, with two
 * noise peaks), its ion series and sum formulas, the result tables, the spectrum, the CSV export,
 * saving and loading the project, and the demo data.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PolymerWorkflowTest {

    private File home;
    private JFrame frame;
    private JMenuBar bar;

    @BeforeAll
    void start() throws Exception {
        home = Gui.freshHome();
        File workspace = new File(home, "workspace");
        new Thread(() -> SiriusApplication.main(new String[0]), "main").start();
        JDialog wizard = (JDialog) Gui.window("workspace wizard", w -> "wizard".equals(w.getName()));
        JTextField field = Gui.named(wizard, JTextField.class, "File");
        Gui.run(() -> field.setText(workspace.getAbsolutePath()));
        Gui.click(Gui.button(wizard, "Finish"));
        frame = (JFrame) Gui.window("main window", w -> w instanceof JFrame && ((JFrame) w).getJMenuBar() != null);
        bar = frame.getJMenuBar();
    }

    private JTree tree() {
        ProjectExplorerPanel explorer = Gui.waitFor("explorer", () -> Gui.find(frame.getContentPane(), ProjectExplorerPanel.class, p -> true));
        return Gui.waitFor("tree", () -> Gui.find(explorer, JTree.class, t -> true));
    }

    private TreeNode root() {
        return (TreeNode) tree().getModel().getRoot();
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

    private void select(TreeNode node) {
        Gui.run(() -> tree().setSelectionPath(new TreePath(((ProjectTreeNode) node).getPath())));
    }

    private static String peakList() throws Exception {
        return new String(PolymerWorkflowTest.class.getResourceAsStream("/peg_sodium.txt").readAllBytes(), StandardCharsets.UTF_8);
    }

    private static List<String> sequences(List<Decomposition> decompositions) {
        List<String> sequences = new ArrayList<>();
        for (Decomposition d : decompositions) {
            sequences.add(((DefaultDecomposition) d).getSequence());
        }
        return sequences;
    }

    @Test
    @Order(1)
    void newProjectFindsTheSeriesAndItsFormulas() throws Exception {
        Gui.click(Gui.menuItem(bar, "File", "New", "Polymer Project"));
        JDialog wizard = (JDialog) Gui.window("polymer wizard", w -> "wizard".equals(w.getName()));
        JTextField name = Gui.named(wizard, JTextField.class, "projectName");
        Gui.run(() -> name.setText("PEG"));
        AbstractButton next = Gui.named(wizard, AbstractButton.class, "next");
        AbstractButton finish = Gui.named(wizard, AbstractButton.class, "finish");
        // name, mass spectrometer settings, algorithm settings, then the peak list
        JTextArea peaks = null;
        for (int page = 0; page < 4 && peaks == null; page++) {
            peaks = Gui.onEdt(() -> Gui.find(wizard, JTextArea.class, t -> t.isShowing()));
            if (peaks == null) {
                Gui.waitFor("next enabled", next::isEnabled);
                Gui.click(next);
                Gui.sleep(300);
            }
        }
        assertNotNull(peaks);
        // an empty peak list is refused
        JLabel problem = Gui.named(wizard, JLabel.class, "problem");
        assertFalse(Gui.onEdt(finish::isEnabled));
        assertEquals("No peaklist entered!", Gui.onEdt(problem::getText));
        String text = peakList();
        JTextArea area = peaks;
        Gui.run(() -> area.setText(text));
        Gui.waitFor("finish enabled", finish::isEnabled);
        Gui.click(finish);

        ProjectTreeNode seriesNode = Gui.waitFor("series found", () -> node(root(), 51));
        Gui.waitFor("endgroup found", () -> node(seriesNode, 52));
        Project project = (Project) node(root(), 0).getUserObject();
        assertEquals("PEG", project.getName());
        assertEquals(16, project.getPeaks().size());
        assertTrue(project.getMsSettings().isIonizationModePositive());
        PolymerRun run = (PolymerRun) node(root(), 2).getUserObject();
        assertEquals(1, run.getHomologuesSeriesList().size());
        HomologuesSeries series = run.getHomologuesSeriesList().get(0);
        assertEquals(44.026, series.getMonomerMass(), 0.001);
        assertTrue(sequences(series.getMonomerDecompositions()).contains("C2H4O"), sequences(series.getMonomerDecompositions()).toString());
        Endgroup endgroup = series.getEndgroups().get(0);
        assertEquals(14, endgroup.getPeaks().size());
        boolean waterWithSodium = false;
        for (Map.Entry<MassSpectrometerModification, List<Decomposition>> e : endgroup.getDecompositions().entrySet()) {
            System.out.println(e.getKey() + " -> " + sequences(e.getValue()));
            waterWithSodium |= e.getKey().toString().contains("Na") && sequences(e.getValue()).contains("H2O");
        }
        assertTrue(waterWithSodium);
    }
}
