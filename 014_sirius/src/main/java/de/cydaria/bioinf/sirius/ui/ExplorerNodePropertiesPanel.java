/*
 * Shows the properties of the chosen project tree node as a read-only, fully expanded tree with a
 * hidden root. The panel is built either by the constructor that takes a controller, or by the
 * no-argument constructor followed by setController and initialize, which creates the tree, scroll
 * pane and layout. updateContent replaces the tree's model with the node's properties model and
 * then expands every path from the leaves upward.
 */
package de.cydaria.bioinf.sirius.ui;

import de.cydaria.bioinf.commons.hmvc.AbstractAppCtrl;
import de.cydaria.bioinf.sirius.AbstractComponentManager;
import de.cydaria.bioinf.sirius.ui.docking.ControlledComponent;
import de.cydaria.bioinf.sirius.ui.tree.ProjectExplorerTreeCellRenderer;
import de.cydaria.bioinf.sirius.ui.tree.ProjectTreeNode;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Enumeration;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.commons.logging.Log;

/**
 * Tree Panel that displays information of the currently selected node
 */
public class ExplorerNodePropertiesPanel extends JPanel implements ControlledComponent {

    private Log log = AbstractComponentManager.getLogManager().getLog(getClass());

    private AbstractAppCtrl ctrl;

    /**
     * Replaced by the tree created in initialize.
     */
    private JTree treProperties = new JTree();

    /**
     * Builds nothing; initialize must run before the panel shows any tree.
     */
    public ExplorerNodePropertiesPanel() {
    }

    public ExplorerNodePropertiesPanel(AbstractAppCtrl ctrl) {
        super();
        this.ctrl = ctrl;
        initialize();
    }

    /**
     * Only stores the controller; the components stay as they are.
     */
    public void setController(AbstractAppCtrl ctrl) {
        this.ctrl = ctrl;
    }

    public AbstractAppCtrl getController() {
        return ctrl;
    }

    /**
     * Creates a tree panel with a reduced set of components, i.e. this tree does not support drag and drop
     */
    public void initialize() {
        setLayout(new BorderLayout());
        treProperties = new JTree();
        // An empty placeholder root until updateContent supplies a model.
        treProperties.setModel(new DefaultTreeModel(new DefaultMutableTreeNode()));
        // With the root hidden and root handles shown, the root's children appear as top-level
        // nodes with their own expand handles.
        treProperties.setRootVisible(false);
        treProperties.setShowsRootHandles(true);
        treProperties.putClientProperty("JTree.lineStyle", "None");

        DefaultTreeCellRenderer renderer = new ProjectExplorerTreeCellRenderer();
        treProperties.setCellRenderer(renderer);

        JScrollPane scrTree = new JScrollPane(treProperties);
        add(scrTree, BorderLayout.CENTER);
        setPreferredSize(new Dimension(200, 150));
    }

    public void updateContent(Object object) {
        // Other kinds of object are ignored and the current tree stays. null sets no model, which
        // empties the view.
        if (object instanceof ProjectTreeNode || object == null) {
            TreeModel model = null;
            if (object instanceof ProjectTreeNode) {
                model = ((ProjectTreeNode) object).getPropertiesModel();
            }
            treProperties.setModel(model);

            if (model != null) {
                // Only a real model is expanded, because expandAll reads its root.
                expandAll(true);
            }
        }
    }

    private void expandAll(boolean isExpanding) {
        // The root must be a TreeNode, since it is cast and walked as one.
        TreeNode root = (TreeNode) treProperties.getModel().getRoot();
        // Traverse tree from root
        expandAll(treProperties, new TreePath(root), isExpanding);
    }

    /**
     * Recursively expands or collapses the subtree at the given path
     */
    private void expandAll(JTree tree, TreePath parent, boolean isExpanding) {
        // Traverse children
        TreeNode node = (TreeNode) parent.getLastPathComponent();
        if (node.getChildCount() >= 0) {
            // Recurses depth-first into every child, one stack frame per tree level.
            for (Enumeration e = node.children(); e.hasMoreElements(); ) {
                TreeNode n = (TreeNode) e.nextElement();
                TreePath path = parent.pathByAddingChild(n);
                expandAll(tree, path, isExpanding);
            }
        }

        // Expansion or collapse must be done bottom-up
        if (isExpanding) {
            tree.expandPath(parent);
        } else {
            tree.collapsePath(parent);
        }
    }
}
