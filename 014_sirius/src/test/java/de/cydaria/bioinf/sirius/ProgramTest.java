package de.cydaria.bioinf.sirius;

import de.cydaria.bioinf.sirius.ui.ProjectExplorerPanel;
import de.cydaria.bioinf.sirius.ui.tree.ProjectTreeNode;

import java.awt.Rectangle;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.TestInstance;

/**
 * Base of the tests that drive the running program: before them the program starts on a fresh
 * home, the workspace wizard is answered with home/workspace, and the main window is shown; with
 * helpers for the project tree.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
abstract class ProgramTest {

    File home;
    File workspace;
    JFrame frame;
    JMenuBar bar;

    @BeforeAll
    void start() throws Exception {
        home = Gui.freshHome();
        workspace = new File(home, "workspace");
        new Thread(() -> SiriusApplication.main(new String[0]), "main").start();
        JDialog wizard = (JDialog) Gui.window("workspace wizard", w -> "wizard".equals(w.getName()));
        JTextField field = Gui.named(wizard, JTextField.class, "File");
        Gui.run(() -> field.setText(workspace.getAbsolutePath()));
        Gui.click(Gui.button(wizard, "Finish"));
        frame = (JFrame) Gui.window("main window", w -> w instanceof JFrame && ((JFrame) w).getJMenuBar() != null);
        bar = frame.getJMenuBar();
    }

    JTree tree() {
        ProjectExplorerPanel explorer = Gui.waitFor("explorer", () -> Gui.find(frame.getContentPane(), ProjectExplorerPanel.class, p -> true));
        return Gui.waitFor("tree", () -> Gui.find(explorer, JTree.class, t -> true));
    }

    TreeNode root() {
        return (TreeNode) tree().getModel().getRoot();
    }

    /** The first node of the given type below the given node, depth first. */
    static ProjectTreeNode node(TreeNode parent, int type) {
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

    void select(TreeNode node) {
        Gui.run(() -> tree().setSelectionPath(new TreePath(((ProjectTreeNode) node).getPath())));
    }

    /** A click as the mouse gives it, in the middle of the row of the node. */
    void clickNode(TreeNode node, int button, int count) {
        JTree tree = tree();
        Gui.run(() -> {
            TreePath path = new TreePath(((ProjectTreeNode) node).getPath());
            tree.scrollPathToVisible(path);
            Rectangle r = tree.getPathBounds(path);
            Gui.mouse(tree, r.x + r.width / 2, r.y + r.height / 2, button, count);
        });
    }

    void importDemoData() {
        Gui.click(Gui.menuItem(bar, "Help", "Import Demo Data", "Polymer MS"));
        Gui.waitFor("demo project", () -> root().getChildCount() == 1);
    }
}
