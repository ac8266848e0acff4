/*
 * Lets the user check and correct the compounds found earlier in the wizard before analysis. When
 * the page is shown, renderingPage reads the compound and modification lists from the wizard data,
 * fills a tree of compounds with their peaks and a list of modifications, and preselects the
 * assigned compounds. Buttons assign the selected modifications to the compounds of the selected
 * rows, or clear them again. A right-click menu deletes nodes or merges selected peaks and
 * compounds into a new compound, and both menu actions rebuild the whole tree through
 * showCompounds. The two selection listeners keep the button states in step, validateContents
 * reports a problem unless only assigned compounds are selected, and allowFinish writes the
 * selected compounds and the run flag back to the wizard data.
 */
package de.cydaria.bioinf.sirius.ui.wizard;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.ButtonBarFactory;

import de.cydaria.bioinf.commons.ui.AbstractCustomAction;
import de.cydaria.bioinf.commons.ui.AbstractCustomObjectAction;
import de.cydaria.bioinf.commons.ui.MouseHelper;
import de.cydaria.bioinf.commons.ui.UIUtils;
import de.cydaria.bioinf.commons.ui.dnd.DnDUtils;
import de.cydaria.bioinf.commons.ui.dnd.TreeDnDProvider;
import de.cydaria.bioinf.sirius.AbstractComponentManager;
import de.cydaria.bioinf.sirius.ComponentManager;
import de.cydaria.bioinf.sirius.algorithm.CompoundsParser;
import de.cydaria.bioinf.sirius.domainobjects.Compound;
import de.cydaria.bioinf.sirius.domainobjects.MassSpectrometerModification;
import de.cydaria.bioinf.sirius.domainobjects.Peak;
import de.cydaria.bioinf.sirius.ui.ProjectExplorerModel;
import de.cydaria.bioinf.sirius.ui.tree.ProjectExplorerTreeCellRenderer;
import de.cydaria.bioinf.sirius.ui.tree.ProjectTreeNode;
import de.cydaria.bioinf.sirius.ui.tree.ResortCompoundNodesDnDProvider;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.ToolTipManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.commons.logging.Log;
import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardPage;
import org.netbeans.spi.wizard.WizardPanelNavResult;

/**
 * The page is its own listener for both the modification list and the compound tree, so the two
 * valueChanged overloads share the button fields set up in initComponents.
 */
public class ValidateInputPage extends WizardPage implements ListSelectionListener, TreeSelectionListener {
    
    /**
     * Used only to warn about missing popup-menu icons.
     */
    protected Log log = AbstractComponentManager.getLogManager().getLog(getClass());
    
    /**
     * The step id and description go to the WizardPage constructor; getDescription returns the
     * same description text.
     */
    public static final String WIZARD_STEP_ID = "validateInputStep", WIZARD_STEP_LOCALIZED_DESCRIPTION = "Validate input";
    public static String getDescription() {
        return WIZARD_STEP_LOCALIZED_DESCRIPTION;
    }
    
    /**
     * The first two texts are problems, returned by validateContents or passed to setProblem; the
     * three ADD_TOOLTIP texts are tooltips telling why Assign is disabled or what it does.
     */
    private static String SELECTION_CONTAINS_NOT_ASSIGNED_COMPOUNDS_PROBLEM = "Selection contains compounds that are not assigned!",
            NO_ASSIGNED_COMPOUND_SELECTED_PROBLEM = "No assigned compound(s) selected!",
            ADD_TOOLTIP_PROBLEM_SELECT_COMPOUNDS = "Select one or more compounds to assign modification(s) to!",
            ADD_TOOLTIP_PROBLEM_SELECT_MODIFICATIONS = "Select one or more modifications to assign to selected compound(s)!",
            ADD_TOOLTIP_PROBLEM_NO = "Assign one or modifications to selected compound(s)";
    
    private JScrollPane scrTree;
    private JTree treCompounds;
    /**
     * Created here so one instance can be installed on the tree and read by every handler; it
     * stays on the tree when showCompounds swaps the model.
     */
    private DefaultTreeSelectionModel treeSelectionModel = new DefaultTreeSelectionModel();
    private JButton btnAdd, btnRemove, btnSelectAll, btnDeselectAll;
    private DefaultListModel listModel;
    private JList hltModifications;
    private JCheckBox runInstantly;
    
    /**
     * Built lazily by getPopupMenu on the first right-click and reused afterwards.
     */
    private JPopupMenu popupMenu = null;
    
    public ValidateInputPage() {
        super(WIZARD_STEP_ID, WIZARD_STEP_LOCALIZED_DESCRIPTION);
        // The tree and list model must exist before initComponents, which wires listeners and
        // layout onto them.
        treCompounds = new JTree();
        listModel = new DefaultListModel();
        hltModifications = new JList(listModel);
        
        initComponents();
    }
    
    private void initComponents() {
        scrTree = new JScrollPane(treCompounds);
        treCompounds.setVisibleRowCount(8);
        treCompounds.setRootVisible(false);
        treCompounds.setShowsRootHandles(false);
        // A JTree shows the tooltips of its cell renderer only once it is registered with the
        // shared ToolTipManager.
        ToolTipManager.sharedInstance().registerComponent(treCompounds);
        
        // Discontiguous mode lets the user pick any mix of compound and peak rows; the handlers
        // map each peak row to its compound.
        treeSelectionModel.setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        treCompounds.setSelectionModel(treeSelectionModel);
        // Every selection change, including those caused by setSelectionPaths, clearSelection or a
        // model swap, reaches valueChanged(TreeSelectionEvent) and updates the buttons.
        treeSelectionModel.addTreeSelectionListener(this);
        DefaultTreeCellRenderer renderer = new ProjectExplorerTreeCellRenderer();
        treCompounds.setCellRenderer(renderer);
        
        // Several modifications can be selected so that one click on Assign adds them all.
        hltModifications.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        hltModifications.setVisibleRowCount(6);
        hltModifications.addListSelectionListener(this);
        
        treCompounds.addTreeWillExpandListener(new TreeWillExpandListener() {
            @Override
            public void treeWillExpand(TreeExpansionEvent event) {
                // do nothing
            }
            
            @Override
            public void treeWillCollapse(TreeExpansionEvent _event) throws ExpandVetoException {
                // Every collapse is vetoed, so compounds and their peaks always stay expanded, and
                // expandAll(false) would leave the tree unchanged. Paired with
                // setShowsRootHandles(false) above, the user gets no collapse handles.
                throw new ExpandVetoException(_event);
            }
        });
        
        // Drag and drop on the tree is handled by this provider, which is given the tree itself.
        TreeDnDProvider<ProjectTreeNode> dndProvider = new ResortCompoundNodesDnDProvider<ProjectTreeNode>(treCompounds);
        DnDUtils.enableDnD(dndProvider, treCompounds);
        
        treCompounds.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent me) {
                // With zero or one row selected, a right-click first moves the selection to the
                // row under the pointer, so the popup actions apply to it. With several rows
                // selected, the right-click keeps that selection. A click off any row yields a
                // null path, which clears the selection, so no menu is shown.
                TreePath[] paths = treeSelectionModel.getSelectionPaths();
                if ((paths == null || paths.length <= 1)) {
                    //selection is empty or contains only one element
                    if (MouseHelper.isRightClick(me)) {
                        TreePath path = treCompounds.getPathForLocation(me.getX(), me.getY());
                        treCompounds.setSelectionPath(path);
                    }
                }
                
                // The menu opens only when something is selected, because both of its actions work
                // on the selection.
                if (!(treCompounds.isSelectionEmpty()) && MouseHelper.isRightClick(me)) {
                    getPopupMenu().show(me.getComponent(), me.getX(), me.getY());
                }
            }
        });
        
        runInstantly = new JCheckBox("Run analysis immediately after closing wizard");
        // Defaults to running the analysis; the state is read only in allowFinish.
        runInstantly.setSelected(true);
        
        JLabel lblFoundCompounds = new JLabel("<html><body>Following compound(s) have been found:</body></html>");
        JLabel lblSelectOrAssignManually = new JLabel(
                "<html><body>Selected compound(s) have been assigned to modifications.<br>If you accept the above assignement,<br>please, select one or more compounds for further analysis.<br><br>Otherwise modify compound(s) using Drag&Drop<br>and assign modifications manually:</body></html>");
        
        btnAdd = new JButton(new AbstractCustomObjectAction("Assign",
                'A') {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Each peak row stands for its parent compound, and each selected modification the
                // compound does not already hold is added. A compound is marked assigned, and the
                // page problem cleared, only when at least one modification was new. If a compound
                // and one of its peaks are both selected, the second visit adds nothing and leaves
                // the flag as it was.
                TreePath[] paths = treeSelectionModel.getSelectionPaths();
                if (paths != null) {
                    ProjectTreeNode node;
                    for (int i = 0; i < paths.length; ++i) {
                        node = (ProjectTreeNode) paths[i].getLastPathComponent();
                        if (node.getNodeType() == ProjectTreeNode.PEAK_NODE) {
                            // add modifications to parent compound
                            node = (ProjectTreeNode) node.getParent();
                        }
                        Compound compound = (Compound) node.getUserObject();
                        boolean isAssigned = false;
                        Object[] selectedModifications = hltModifications.getSelectedValues();
                        List<MassSpectrometerModification> compoundModifications = compound.getModifications();
                        for (int j = 0; j < selectedModifications.length; ++j) {
                            if (!(compoundModifications.contains(selectedModifications[j]))) {
                                CompoundsParser.addModificationToCompound(compound,
                                        (MassSpectrometerModification) selectedModifications[j]);                                
                                isAssigned = true;
                            }
                        }
                        if (isAssigned) {
                            node.setAssigned(true);
                            setProblem(null);
                        }
                        // The enabled state of Clear ends up following the node handled last in
                        // the loop.
                        btnRemove.setEnabled(node.isAssigned());
                    }
                    // updateUI re-installs the tree's UI delegate so the rows are repainted with
                    // their changed assigned state.
                    treCompounds.updateUI();
                    
                }
            }
        });
        
        btnRemove = new JButton(new AbstractCustomAction("Clear",
                "Clear assignement of modifications from selected compound",
                'C') {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Clears the modifications of the compound behind each selected row, with peak
                // rows mapped to their parent; nodes whose user object is not a Compound are left
                // unchanged.
                TreePath[] paths = treeSelectionModel.getSelectionPaths();
                if (paths != null) {
                    ProjectTreeNode node;
                    for (int i = 0; i < paths.length; ++i) {
                        node = (ProjectTreeNode) paths[i].getLastPathComponent();
                        if (node.getNodeType() == ProjectTreeNode.PEAK_NODE) {
                            node = (ProjectTreeNode) node.getParent();
                        }
                        // delete modifications from parent compound
                        if (node.getUserObject() instanceof Compound) {
                            ((Compound) node.getUserObject()).clearModificationAssignement();
                            node.setAssigned(false);
                        }
                        btnRemove.setEnabled(node.isAssigned());
                    }
                    treCompounds.updateUI();
                    // After a Clear, the page reports that no assigned compound is selected,
                    // whatever else remains selected.
                    setProblem(NO_ASSIGNED_COMPOUND_SELECTED_PROBLEM);
                    
                }
            }
        });
        
        btnSelectAll = new JButton(new AbstractCustomAction("Select All",
                "Select all assigned compounds",
                'S') {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Replaces the current selection with exactly the assigned compound rows.
                selectAllAssignedCompounds();
            }
        });
        
        btnDeselectAll = new JButton(new AbstractCustomAction("Deselect All",
                "Deselect all compounds",
                'D') {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Clearing fires the tree listener, which disables Clear and Deselect All.
                treCompounds.clearSelection();
            }
        });
        
        // The single column fills and grows horizontally. The row spec alternates seven content
        // rows with gap rows, and each nextLine(2) skips one gap. Only the fifth spec, which
        // receives the compound tree, grows vertically.
        DefaultFormBuilder builder = UIUtils.createBuilder(this);
        UIUtils.appendColumns(builder, "f:d:g");
        UIUtils.appendRows(builder, "p, related_gap, p, related_gap, f:d:g, related_gap, p, unrelated_gap, p, related_gap, p, unrelated_gap, p");
        
        builder.append(ButtonBarFactory.buildRightAlignedBar(btnSelectAll, btnDeselectAll));
        builder.nextLine(2);
        builder.append(lblFoundCompounds);
        builder.nextLine(2);
        builder.append(scrTree);
        builder.nextLine(2);
        builder.append(ButtonBarFactory.buildRightAlignedBar(btnAdd, btnRemove));
        builder.nextLine(2);
        builder.append(lblSelectOrAssignManually);
        builder.nextLine(2);
        builder.append(new JScrollPane(hltModifications));
        builder.nextLine(2);
        builder.append(runInstantly);
    }
    
    @Override
    protected void renderingPage() {
        super.renderingPage();
        
        // The raw wizard data is cast unchecked, and the tree is rebuilt from the wizard's
        // compound list each time the page is rendered.
        List<Compound> compounds = (List<Compound>) getWizardData("compounds");
        showCompounds(compounds);
        
        // Preselecting the assigned compounds means an accepted automatic assignment needs no
        // further selection before finishing.
        selectAllAssignedCompounds();
        
        // update modifications list
        listModel.removeAllElements();
        // The Boolean is null-checked before unboxing: only an explicit TRUE shows
        // knownModifications, and null or FALSE shows the full modifications list.
        Boolean isModificationsKnown = (Boolean) getWizardData("isModificationsKnown");
        List<MassSpectrometerModification> modifications = new ArrayList<MassSpectrometerModification>();
        if (isModificationsKnown != null && isModificationsKnown) {
            modifications.addAll((List<MassSpectrometerModification>) getWizardData("knownModifications"));
        } else {
            modifications.addAll((List<MassSpectrometerModification>) getWizardData("modifications"));
        }
        Iterator<MassSpectrometerModification> iter = modifications.iterator();
        while (iter.hasNext()) {
            listModel.addElement(iter.next());
        }
        
        if (!listModel.isEmpty()) {
            // Selecting the first entry fires the list listener, which sets Assign from both
            // selections; an empty list leaves nothing preselected.
            hltModifications.setSelectedIndex(0);
        }
        
    }

    @Override
    public WizardPanelNavResult allowFinish(String stepName, Map settings, Wizard wizard) {
        // getSelectedCompounds maps peaks to their compounds and drops repeats, so each selected
        // compound is stored once.
        putWizardData("validatedCompounds", getSelectedCompounds());
        putWizardData("runAnalysisImmediately", runInstantly.isSelected());
        
        return super.allowFinish(stepName, settings, wizard);
    }
    
    @Override
    protected String validateContents(Component component, Object event) {
        // A non-null return is the page's problem text and null means the page is valid. Peak rows
        // count as their parent compound, and the first unassigned one ends the scan. Example: an
        // assigned compound plus a peak of an unassigned compound returns the not-assigned
        // problem.
        if (treCompounds.isSelectionEmpty()) {
            return NO_ASSIGNED_COMPOUND_SELECTED_PROBLEM;
        }
        
        boolean hasSelectionAssignedCompounds = false;
        boolean hasSelectionUnassignedCompounds = false;
        
        TreePath[] paths = treeSelectionModel.getSelectionPaths();
        ProjectTreeNode node;
        for (int i = 0; i < paths.length; ++i) {
            node = (ProjectTreeNode) paths[i].getLastPathComponent();
            if (node.getNodeType() == ProjectTreeNode.PEAK_NODE) {
                // check the parent compound of a peak
                node = (ProjectTreeNode) node.getParent();
            }
            if (!node.isAssigned()) {
                hasSelectionUnassignedCompounds = true;
                break;
            }
            hasSelectionAssignedCompounds = true;
        }
        if (hasSelectionUnassignedCompounds) {
            return SELECTION_CONTAINS_NOT_ASSIGNED_COMPOUNDS_PROBLEM;
        }
        if (!hasSelectionAssignedCompounds) {
            return NO_ASSIGNED_COMPOUND_SELECTED_PROBLEM;
        }
        
        return null;
    }
    
    private void showCompounds(List compounds) {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();
        // A fresh root and model replace the old ones on every call, and JTree.setModel clears the
        // selection, which fires the tree listener.
        ProjectExplorerModel treeModel = new ProjectExplorerModel(root);
        treeModel.addCompounds(root, compounds, true, true);
        treCompounds.setModel(treeModel);
        
        // Full expansion pairs with the collapse veto, so the tree stays fully open after every
        // rebuild.
        expandAll(true);
    }
    
    private void expandAll(boolean isExpanding) {
        TreeNode root = (TreeNode) treCompounds.getModel().getRoot();
        expandAll(treCompounds, new TreePath(root), isExpanding);
    }
    
    /**
     * Depth-first recursion handles every child path before its parent, which gives the bottom-up
     * order noted below; expanding a leaf path has no effect.
     */
    private void expandAll(JTree tree, TreePath parent, boolean isExpanding) {
        
        // Traverse children
        TreeNode node = (TreeNode) parent.getLastPathComponent();
        if (node.getChildCount() >= 0) {
            Enumeration e = node.children();
            while (e.hasMoreElements()) {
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
    
    /**
     * Only the root's direct children, the compound rows, are checked, so peak rows are never
     * selected here. An empty list still goes to setSelectionPaths and leaves nothing selected.
     */
    private void selectAllAssignedCompounds() {
        List<TreePath> pathsToSelect = new ArrayList<TreePath>();
        // The cast expects the installed model to be a DefaultTreeModel, which supplies
        // getPathToRoot for building each row's path.
        DefaultTreeModel model = (DefaultTreeModel) treCompounds.getModel();
        TreeNode root = (TreeNode) model.getRoot();
        if (root.getChildCount() >= 0) {
            Enumeration e = root.children();
            TreeNode node;
            while (e.hasMoreElements()) {
                node = (TreeNode) e.nextElement();
                // The instanceof test skips any node that is not a ProjectTreeNode.
                if (node instanceof ProjectTreeNode && ((ProjectTreeNode) node).isAssigned()) {                
                    pathsToSelect.add(new TreePath(model.getPathToRoot(node)));
                }
            }
        }
        treCompounds.setSelectionPaths(pathsToSelect.toArray(new TreePath[0]));        
    }
    
    private List<Compound> getSelectedCompounds() {
        List<Compound> compounds = new ArrayList<Compound>();
        // Returns the compound behind each selected row in selection order. Example: selecting
        // compound A, a peak of A and compound B yields A and B, each once.
        TreePath[] paths = treeSelectionModel.getSelectionPaths();
        if (paths != null) {
            ProjectTreeNode node;
            for (int i = 0; i < paths.length; ++i) {
                node = (ProjectTreeNode) paths[i].getLastPathComponent();
                if (node.getNodeType() == ProjectTreeNode.PEAK_NODE) {
                    // add only parent compound
                    node = (ProjectTreeNode) node.getParent();
                }
                if (node.getUserObject() instanceof Compound) {
                    Compound selectedCompound = (Compound) node.getUserObject();
                    boolean wasAdded = false;
                    Iterator iter = compounds.iterator();
                    while (iter.hasNext()) {
                        // The check compares references, so two distinct compound objects are both
                        // kept even if they are equal by value.
                        if (selectedCompound == iter.next()) {
                            wasAdded = true;
                            break;
                        }
                    }
                    if (!wasAdded) {
                        compounds.add(selectedCompound);
                    }
                }
            }
        }
        
        return compounds;
    }
    
    /**
     * Unlike getSelectedCompounds, this returns the selected nodes themselves, with peaks not
     * mapped to their parents, because the popup actions treat peaks and compounds differently;
     * the set holds each node once.
     */
    private Set<ProjectTreeNode> getSelectedNodes() {
        Set<ProjectTreeNode> nodes = new HashSet<ProjectTreeNode>();
        TreePath[] paths = treeSelectionModel.getSelectionPaths();
        if (paths != null) {
            for (int i = 0; i < paths.length; ++i) {
                nodes.add((ProjectTreeNode) paths[i].getLastPathComponent());
            }
        }

        return nodes;
    }
    
    @Override
    public void valueChanged(ListSelectionEvent e) {
        // Assign is enabled only when both a modification and a tree row are selected, and each
        // disabled case gets a tooltip naming what is missing.
        if(hltModifications.isSelectionEmpty()) {
            btnAdd.setEnabled(false);
            btnAdd.setToolTipText(ADD_TOOLTIP_PROBLEM_SELECT_MODIFICATIONS);
            return;
        } else
        if (treCompounds.isSelectionEmpty()) {
            btnAdd.setEnabled(false);
            btnAdd.setToolTipText(ADD_TOOLTIP_PROBLEM_SELECT_COMPOUNDS);
        } else {
            btnAdd.setEnabled(true);
            btnAdd.setToolTipText(ADD_TOOLTIP_PROBLEM_NO);
        }
    }
    
    @Override
    public void valueChanged(TreeSelectionEvent event) {
        // Deselect All is usable exactly when something is selected.
        btnDeselectAll.setEnabled(!treCompounds.isSelectionEmpty());
        if (!treCompounds.isSelectionEmpty()) {
            boolean hasSelectionAssignedCompounds = false;
            TreePath[] paths = treeSelectionModel.getSelectionPaths();
            ProjectTreeNode node;
            for (int i = 0; i < paths.length; ++i) {
                node = (ProjectTreeNode) paths[i].getLastPathComponent();
                if (node.getNodeType() == ProjectTreeNode.PEAK_NODE) {
                    // check the parent compound of a peak
                    node = (ProjectTreeNode) node.getParent();
                }
                // Clear is enabled as soon as one selected row belongs to an assigned compound,
                // with peak rows checked through their parent.
                if (node.isAssigned()) {                    
                    hasSelectionAssignedCompounds = true;
                    break;
                }
            }
            if (!hasSelectionAssignedCompounds) {
                btnRemove.setEnabled(false);
                btnRemove.setToolTipText("Select one or more assigned compounds to remove assignement from!");
            } else {
                btnRemove.setEnabled(true);
                btnRemove.setToolTipText("Clear assignement of modifications from selected compound");
            }
            if(hltModifications.isSelectionEmpty()) {
                btnAdd.setEnabled(false);
                btnAdd.setToolTipText(ADD_TOOLTIP_PROBLEM_SELECT_MODIFICATIONS);
            } else {
                btnAdd.setEnabled(true);
                btnAdd.setToolTipText(ADD_TOOLTIP_PROBLEM_NO);                
            }
        } else {
            btnRemove.setEnabled(false);
            btnRemove.setToolTipText("Select one or more assigned compounds to remove assignement from!");
            // With no rows selected, Assign is disabled with the compound hint only while a
            // modification is selected; otherwise its state stays as it was.
            if (!hltModifications.isSelectionEmpty()) {
                btnAdd.setEnabled(false);
                btnAdd.setToolTipText(ADD_TOOLTIP_PROBLEM_SELECT_COMPOUNDS);
            }
            
        }
    }
    
    
    private JPopupMenu getPopupMenu() {
        // Each icon is looked up by resource key; a missing one is logged and leaves its action
        // without an icon.
        if (popupMenu == null) {
            popupMenu = new JPopupMenu();
            AbstractCustomAction deleteAction, createNewCompoundAction;
            
            URL iconUrl;
            Icon deleteIcon = null, newIcon = null;
            iconUrl = AbstractComponentManager.getResourceManager().getResourceUrl("RemoveIcon");
            if (iconUrl != null) {                
                deleteIcon = new ImageIcon(iconUrl);
            } else {
                log.warn("Couldn't find an icon for delete action!");
            }
            iconUrl = AbstractComponentManager.getResourceManager().getResourceUrl("NewCompoundIcon");
            if (iconUrl != null) {                
                newIcon = new ImageIcon(iconUrl);
            } else {
                log.warn("Couldn't find an icon for create new compound action!");
            }
            
            deleteAction = new DeleteProjectTreeNodeAction(deleteIcon);
            createNewCompoundAction = new CreateNewCompoundAction(newIcon);
            // The menu shows New, then a separator, then Delete.
            popupMenu.add(AbstractCustomAction.createMenuItem(createNewCompoundAction));
            popupMenu.addSeparator();
            popupMenu.add(AbstractCustomAction.createMenuItem(deleteAction));
        }
        return popupMenu;
    }
    
    /**
     * Removes the selected peaks and compounds, then rebuilds the tree from the remaining
     * compounds in their old row order.
     */
    public class DeleteProjectTreeNodeAction extends AbstractCustomAction {
        
        public DeleteProjectTreeNodeAction(Icon icon) {
            super("Delete", "Delete selected elements", icon, 'D');
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {

            Set<ProjectTreeNode> nodesToDelete = getSelectedNodes();
            if (nodesToDelete.isEmpty()) {
                return;
            }
            
            TreeNode root  =(TreeNode) treCompounds.getModel().getRoot();
            
            Map<Integer, Compound> changedCompoundIndices = new HashMap<Integer, Compound>();
            Map<Integer, Compound> removedCompoundIndices = new HashMap<Integer, Compound>();
            ProjectTreeNode parent;
            Compound compoundToChange;
            for (ProjectTreeNode nodeToDelete : nodesToDelete) {
                compoundToChange = null;
                // A peak is removed only when its compound is not selected too, since that
                // compound is dropped whole.
                if (nodeToDelete.getNodeType() == ProjectTreeNode.PEAK_NODE) {
                    parent = (ProjectTreeNode) nodeToDelete.getParent();
                    if(!(nodesToDelete.contains(parent))) {
                        Peak peak = (Peak) nodeToDelete.getUserObject();
                        compoundToChange = (Compound) parent.getUserObject();
                        // The index is read before removePeak, and losing the first peak clears
                        // the compound's modifications. Example: deleting p0 from [p0, p1] clears
                        // them, but deleting p1 does not.
                        int removedIndex = compoundToChange.indexOf(peak);
                        compoundToChange.removePeak(peak);
                        if (removedIndex == 0) {
                            // if first peaks was deleted from compound, the assignement of modifications has to be cleared
                            compoundToChange.clearModificationAssignement();
                        }
                        // Changed and removed compounds are keyed by their row index under the
                        // root, which the rebuild loop below matches against.
                        changedCompoundIndices.put(root.getIndex(parent), compoundToChange);            
                    }
                } else if (nodeToDelete.getNodeType() == ProjectTreeNode.COMPOUND_NODE) {                    
                    compoundToChange = (Compound) nodeToDelete.getUserObject();
                    removedCompoundIndices.put(root.getIndex(nodeToDelete), compoundToChange);
                }
            }
            List<Compound> newCompounds = new ArrayList<Compound>();
            // Walks the old rows in order, skips removed compounds and keeps the same compound
            // object for changed ones. Example: rows A, B, C with B deleted and a peak removed
            // from C give [A, C].
            for (int i = 0; i < root.getChildCount(); ++i) {
                if (!removedCompoundIndices.containsKey(i)) {
                    if (changedCompoundIndices.containsKey(i)) {
                        newCompounds.add(changedCompoundIndices.get(i));
                    } else {
                        ProjectTreeNode node = (ProjectTreeNode) root.getChildAt(i);
                        newCompounds.add((Compound) node.getUserObject());
                    }
                }
            }
            
            // Showing the new list replaces the model, so the selection is cleared.
            showCompounds(newCompounds);
        }
    }
    
    /**
     * Moves the selected peaks, plus all peaks of any selected compound, into one new compound
     * placed first in the tree.
     */
    public class CreateNewCompoundAction extends AbstractCustomAction {
        
        public CreateNewCompoundAction(Icon icon) {
            super("New", "Create new compound from selected elements", icon, 'N');
        }
        
        @Override
        public void actionPerformed(ActionEvent e) {

            Set<ProjectTreeNode> nodesToChange = getSelectedNodes();
            if (nodesToChange.isEmpty()) {
                return;
            }            
            
            TreeNode root  =(TreeNode) treCompounds.getModel().getRoot();
            
            Map<Integer, Compound> changedCompoundIndices = new HashMap<Integer, Compound>();
            Map<Integer, Compound> removedCompoundIndices = new HashMap<Integer, Compound>();
            List<Peak> newPeaks = new ArrayList<Peak>();
            ProjectTreeNode parent;
            Compound compoundToChange;
            Peak peak;
            for (ProjectTreeNode nodeToChange : nodesToChange) {
                compoundToChange = null;
                if (nodeToChange.getNodeType() == ProjectTreeNode.PEAK_NODE) {
                    parent = (ProjectTreeNode) nodeToChange.getParent();
                    // A peak is taken on its own only when its compound is not selected too, since
                    // the compound branch already takes all of that compound's peaks.
                    if(!(nodesToChange.contains(parent))) {
                        peak = (Peak) nodeToChange.getUserObject();
                        newPeaks.add(peak);
                        compoundToChange = (Compound) parent.getUserObject();
                        int removedIndex = compoundToChange.indexOf(peak);
                        compoundToChange.removePeak(peak);
                        if (removedIndex == 0) {
                            // if first peaks was deleted from compound, the assignement of modifications has to be cleared
                            compoundToChange.clearModificationAssignement();
                        }
                        changedCompoundIndices.put(root.getIndex(parent), compoundToChange);            
                    }
                } else if (nodeToChange.getNodeType() == ProjectTreeNode.COMPOUND_NODE) {                    
                    compoundToChange = (Compound) nodeToChange.getUserObject();
                    // All peaks of a selected compound move to the new compound, and the old
                    // compound is dropped from the list.
                    newPeaks.addAll(compoundToChange.getPeaks());
                    removedCompoundIndices.put(root.getIndex(nodeToChange), compoundToChange);
                }
            }
            // sort peaks
            Collections.sort(newPeaks, Peak.MassAndAbundanceComparator);
            // newPeaks was filled from a set with no fixed iteration order; the sort above orders
            // the peaks by Peak.MassAndAbundanceComparator before the factory builds the compound.
            Compound newCompound = ComponentManager.getDomainObjectFactory().createCompound(newPeaks);
            
            List<Compound> newCompounds = new ArrayList<Compound>();
            // The new compound goes first, followed by the remaining old compounds in row order.
            // Example: rows A(a0, a1), B(b0) and C(c0), with a1 and B selected, give [new(a1, b0
            // sorted), A(a0), C(c0)].
            newCompounds.add(newCompound);
            for (int i = 0; i < root.getChildCount(); ++i) {
                if (!removedCompoundIndices.containsKey(i)) {
                    if (changedCompoundIndices.containsKey(i)) {
                        newCompounds.add(changedCompoundIndices.get(i));
                    } else {
                        ProjectTreeNode node = (ProjectTreeNode) root.getChildAt(i);
                        newCompounds.add((Compound) node.getUserObject());
                    }
                }
            }

            // Rebuilding replaces the model, which clears the selection.
            showCompounds(newCompounds);
        }
    }
    
}
