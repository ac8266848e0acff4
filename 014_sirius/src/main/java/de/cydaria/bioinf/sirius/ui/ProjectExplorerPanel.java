/*
 * Shows projects, runs and compounds in a single-selection Swing tree backed by a
 * ProjectExplorerModel, and routes mouse and key input on that tree to the ActionManager.
 * initialize builds the tree, model, renderer and listeners; the one-argument constructor runs it,
 * while the no-argument constructor sets nothing but the log, so setController and then initialize
 * must run before any tree method is used. addProject and addRun change the model and then select
 * the new node. setRunAssigned marks a run in the model, redraws the tree and selects the run; for
 * a plain Run it also fires the double-click actions of each compound node.
 */
package de.cydaria.bioinf.sirius.ui;

import de.cydaria.bioinf.commons.hmvc.AbstractAppCtrl;
import de.cydaria.bioinf.commons.ui.AbstractCustomAction;
import de.cydaria.bioinf.commons.ui.MouseHelper;
import de.cydaria.bioinf.sirius.AbstractComponentManager;
import de.cydaria.bioinf.sirius.domainobjects.Compound;
import de.cydaria.bioinf.sirius.domainobjects.PolymerRun;
import de.cydaria.bioinf.sirius.domainobjects.Project;
import de.cydaria.bioinf.sirius.domainobjects.Run;
import de.cydaria.bioinf.sirius.ui.actions.ActionManager;
import de.cydaria.bioinf.sirius.ui.docking.ControlledComponent;
import de.cydaria.bioinf.sirius.ui.tree.ProjectExplorerTreeCellRenderer;
import de.cydaria.bioinf.sirius.ui.tree.ProjectTreeNode;

import java.awt.BorderLayout;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ToolTipManager;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.commons.logging.Log;

/**
 * <p>Manage project space.</p>
 * <p>This panel displays the projects, runs and compounds (with results) in a tree view.</p>
 */
public class ProjectExplorerPanel extends JPanel implements ControlledComponent {
	
	/* ========================== Private variables ========================== */
	
	private Log log = AbstractComponentManager.getLogManager().getLog(getClass());
    /**
     * Application controller; initialize passes it to the tree model and to
     * ActionManager.getInstance, and setRunAssigned reads it again, so it has to be set before
     * initialize runs.
     */
    private AbstractAppCtrl ctrl;
	private JScrollPane scrTree; // Scroll pane containing <code>JTree</code> component
	private JTree treMassSpectra; // Tree component for displaying project space
	/**
	 * Created in initialize and null before it, so getTreeModel and every add, select and assign
	 * method depend on initialize having run.
	 */
	private ProjectExplorerModel treeModel;
	
	/* ========================== Constructors ========================== */
	
	public ProjectExplorerPanel() {
		
	}
    /**
     * Builds the complete panel at once, unlike the no-argument constructor.
     */
    public ProjectExplorerPanel(AbstractAppCtrl ctrl) {
        this.ctrl = ctrl;
        initialize();
    }

    /**
     * Only stores the reference and builds nothing; with the no-argument constructor, call it
     * before initialize.
     */
    public void setController(AbstractAppCtrl ctrl) {
        this.ctrl = ctrl;
    }

    public AbstractAppCtrl getController() {
        return ctrl;
    }

    public ProjectExplorerModel getTreeModel() {
        return treeModel;
    }

    // initialize panel and its sub components
    public void initialize() {
        
        // Tree Model
        // Create the nodes.
        treMassSpectra = new JTree();
        scrTree = new JScrollPane(treMassSpectra);

        // The root has no user object and is hidden by setRootVisible(false), so projects appear
        // as top-level rows, with expand handles from setShowsRootHandles(true).
        DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode();

        treeModel = new ProjectExplorerModel(ctrl, rootNode);

        treMassSpectra.setModel(treeModel);
        treMassSpectra.setVisibleRowCount(30);
        treMassSpectra.setRootVisible(false);
        treMassSpectra.setShowsRootHandles(true);
        // A JTree shows the per-cell tool tips of its renderer only after it is registered with
        // the ToolTipManager.
        ToolTipManager.sharedInstance().registerComponent(treMassSpectra);

        // Single selection means getSelectionPath, used by the Delete key handler and by
        // nodeSelected, always stands for one node.
        DefaultTreeSelectionModel selectionModel = new DefaultTreeSelectionModel();
        selectionModel.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        treMassSpectra.setSelectionModel(selectionModel);

        DefaultTreeCellRenderer renderer = new ProjectExplorerTreeCellRenderer();
        treMassSpectra.setCellRenderer(renderer);

        // The same ActionManager hears selection changes and is captured by the mouse and key
        // listeners below, so it must stay effectively final.
        ActionManager actionManager = ActionManager.getInstance(ctrl);
        treMassSpectra.addTreeSelectionListener(actionManager);
        treMassSpectra.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent me) {
                // getRowForLocation returns -1 when the point is not on a row; that chooses the
                // empty-area branch, and getPathForLocation then returns null.
                int selectedRow = treMassSpectra.getRowForLocation
                            (me.getX(), me.getY());
                TreePath path = treMassSpectra.getPathForLocation(me.getX(), me.getY());
                // Any click, right clicks included, first selects the node under the pointer; a
                // click in empty space passes null and clears the selection.
                treMassSpectra.setSelectionPath(path);
                if (selectedRow == -1) {
                    // In empty space a left double click or any right click opens the popup menu
                    // with a null target.
                    if ((MouseHelper.isLeftClick(me) && (me.getClickCount() == 2)) || MouseHelper.isRightClick(me)) {
                        actionManager.targetChanged(null);
                        actionManager.createPopupMenu(null).show(me.getComponent(), me.getX(), me.getY());
                    }
                } else {
                    Object component = path.getLastPathComponent();
                    // The target is updated on every click on a row, even a single left click and
                    // even for nodes that are not ProjectTreeNodes.
                    actionManager.targetChanged(component);
                    if (component instanceof ProjectTreeNode) {
                        if (MouseHelper.isRightClick(me)) {
                            // Sets the selection again from the model's path to the node before
                            // showing that node's context menu at the pointer.
                            treMassSpectra.setSelectionPath(new TreePath(treeModel.getPathToRoot((ProjectTreeNode)component)));
                            actionManager.createPopupMenu(component).show(me.getComponent(), me.getX(), me.getY());
                        } else if (MouseHelper.isLeftClick(me) && (me.getClickCount() == 2)) {
                            // A left double click runs each action the ActionManager returns for
                            // the node, in list order, with a null event.
                            List<AbstractCustomAction> actions = actionManager.getActionsForDoubleClick(component);
                            for (AbstractCustomAction action : actions) {
                                action.actionPerformed(null);
                            }
                        }
                    }
                }
            }
        });
        treMassSpectra.addKeyListener(new KeyListener() {
            public void keyPressed(KeyEvent e) {
                // Only Delete is handled, and only with a row selected, which under single
                // selection makes getSelectionPath non-null.
                if (e.getKeyCode() == KeyEvent.VK_DELETE && treMassSpectra.getSelectionCount() > 0) {
                    Object component = treMassSpectra.getSelectionPath().getLastPathComponent();
                    if (component instanceof ProjectTreeNode) {
                        // The action is looked up from the key event itself and run with a null
                        // ActionEvent.
                        AbstractCustomAction action = actionManager.getActionForKeyEvent(e);
                        action.actionPerformed(null);
                    }
                }
            }

            public void keyReleased(KeyEvent e) {

            }

            public void keyTyped(KeyEvent e) {
            }
        });

        setLayout(new BorderLayout());
        add(scrTree, BorderLayout.CENTER);

    }

    /**
     * True when a row is selected; a click in empty space clears the selection and makes this
     * false.
     */
    public boolean nodeSelected() {
        return treMassSpectra.getSelectionPath() != null;
    }

    /**
     * Starts the recursive expand or collapse at the hidden model root, so it reaches every node.
     */
    private void expandAll(boolean isExpanding) {
        TreeNode root = (TreeNode) treMassSpectra.getModel().getRoot();
        expandAll(treMassSpectra, new TreePath(root), isExpanding);
    }

    /**
     * Depth first: all children are handled before their parent. For a project P with runs R1 and
     * R2 the order is R1, R2, then P, so on collapsing the inner nodes close before their ancestor
     * hides them. Expanding a leaf path changes nothing in a JTree.
     */
    private void expandAll(JTree tree, TreePath parent, boolean isExpanding) {
        TreeNode node = (TreeNode) parent.getLastPathComponent();
        if (node.getChildCount() >= 0) {
            Enumeration e = node.children();
            while (e.hasMoreElements()) {
                TreeNode n = (TreeNode) e.nextElement();
                TreePath path = parent.pathByAddingChild(n);
                expandAll(tree, path, isExpanding);
            }
        }
        if (isExpanding) {
            tree.expandPath(parent);
        } else {
            tree.collapsePath(parent);
        }
    }

    public void addTreeListener(TreeSelectionListener listener) {
        treMassSpectra.addTreeSelectionListener(listener);
    }

    public void removedTreeListener(TreeSelectionListener listener) {
        treMassSpectra.removeTreeSelectionListener(listener);
    }

    /**
     * Returns the node created by the model and selects it, with its whole subtree expanded.
     */
    public DefaultMutableTreeNode addProject(Project project) {
        DefaultMutableTreeNode insertedNode = treeModel.addProject(project);
        selectProject(project);
        return insertedNode;
    }

    /**
     * Selects the run only when the model reports it was added; otherwise the selection stays as
     * it was.
     */
    public void addRun(Run run) {
        if (treeModel.addRun(run))
            selectRun(run);
    }

    /**
     * Looks the node up by its domain object, expands it and all its descendants, and selects it;
     * if the project is not in the model the selection is cleared.
     */
    public void selectProject(Project project) {
        DefaultMutableTreeNode projectNode = treeModel.getNodeByObject(project);
        if (projectNode != null) {
            TreeNode[] nodesOnPath = projectNode.getPath();
            TreePath pathToAddedNode = new TreePath(nodesOnPath);
            expandAll(treMassSpectra, pathToAddedNode, true);
            treMassSpectra.setSelectionPath(pathToAddedNode);
        } else {
            treMassSpectra.setSelectionPath(null);
        }
    }

    /**
     * Searches only the direct children of the project's node and matches by identity (==), not
     * equals; only the run node itself is expanded. The selection is cleared when either the
     * project or the run is not found.
     */
    public void selectRun(Run run) {
        DefaultMutableTreeNode parentNode = treeModel.getNodeByObject(run.getProject());
        DefaultMutableTreeNode foundRunNode = null;
        if (parentNode != null) {
            for (int i = 0; i < parentNode.getChildCount(); i++) {
                DefaultMutableTreeNode runNode = (DefaultMutableTreeNode)parentNode.getChildAt(i);
                if (run == runNode.getUserObject()) {
                    foundRunNode = runNode;
                    break;
                }
            }
            if (foundRunNode != null) {
                TreeNode[] nodesOnPath = foundRunNode.getPath();
                TreePath pathToFoundNode = new TreePath(nodesOnPath);
                treMassSpectra.expandPath(pathToFoundNode);
                treMassSpectra.setSelectionPath(pathToFoundNode);
            }
        }
        if (foundRunNode == null)
            treMassSpectra.setSelectionPath(null);
    }
    
	/**
	 * Select the run node.
	 */
	public void selectRun(PolymerRun run) {
		// Same search as the Run overload; the static type of the argument chooses which overload
		// runs.
		DefaultMutableTreeNode parentNode = treeModel.getNodeByObject(run.getProject());
        DefaultMutableTreeNode foundRunNode = null;
        if (parentNode != null) {
            for (int i = 0; i < parentNode.getChildCount(); i++) {
                DefaultMutableTreeNode runNode = (DefaultMutableTreeNode)parentNode.getChildAt(i);
                if (run == runNode.getUserObject()) {
                    foundRunNode = runNode;
                    break;
                }
            }
            if (foundRunNode != null) {
                TreeNode[] nodesOnPath = foundRunNode.getPath();
                TreePath pathToFoundNode = new TreePath(nodesOnPath);
                treMassSpectra.expandPath(pathToFoundNode);
                treMassSpectra.setSelectionPath(pathToFoundNode);
            }
        }
        if (foundRunNode == null)
            treMassSpectra.setSelectionPath(null);
	}

    /**
     * The model returns the run's node, or null, in which case nothing else happens. updateUI
     * makes the tree repaint every row through its renderer, so the changed state of the node is
     * shown.
     */
    public void setRunAssigned(Run run) {
        DefaultMutableTreeNode runNode = treeModel.setRunAssigned(run);
        if (runNode != null) {
            treMassSpectra.updateUI();
            selectRun(run);
            // For each compound of the run, finds its node below runNode and runs its double-click
            // actions, as if the user double-clicked each compound in turn.
            Iterator iter = run.getCompounds().iterator();
            while (iter.hasNext()) {
                Compound compound = (Compound) iter.next();
                DefaultMutableTreeNode compoundNode = treeModel.getNodeByObject(compound, runNode);
                // Unlike the mouse handler, targetChanged is not called before these actions run.
                List<AbstractCustomAction> actions = ActionManager.getInstance(ctrl).getActionsForDoubleClick(compoundNode);
                for (AbstractCustomAction action : actions) {
                    action.actionPerformed(null);
                }
            }
        }
    }
    
	/**
	 * Set the run node as assigned.
	 */
	public void setRunAssigned(PolymerRun run) {
		// Marks, redraws and selects like the Run overload, but triggers no compound actions.
		DefaultMutableTreeNode runNode = treeModel.setRunAssigned(run);
		if (runNode != null) {
			treMassSpectra.updateUI();
			selectRun(run);
		}
	}

    /**
     * Delegates to the model.
     */
    public List<Project> getProjects() {
        return treeModel.getProjects();
    }

    /**
     * Delegates to the model.
     */
    public List<ProjectTreeNode> getAssignedProjectNodes() {
        return treeModel.getAssignedProjectNodes();
    }
	
}
