package de.cydaria.bioinf.sirius.ui.tree;

import de.cydaria.bioinf.commons.ui.dnd.TreeDnDProvider;
import de.cydaria.bioinf.sirius.AbstractComponentManager;
import de.cydaria.bioinf.sirius.domainobjects.Compound;
import de.cydaria.bioinf.sirius.domainobjects.Peak;
import de.cydaria.bioinf.sirius.ui.ProjectExplorerModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.apache.commons.logging.Log;

/**
 * Class implementing a drag-n-drop provider for trees within sirius.
 * 
 * 
 */
public class ResortCompoundNodesDnDProvider<T> extends TreeDnDProvider<ProjectTreeNode> {

	private Log log = AbstractComponentManager.getLogManager().getLog(this.getClass());

	public ResortCompoundNodesDnDProvider(JTree tree) {		
		super(tree);
	}

	/**
	 * If indexAt != 0 then the node corresponding to row indexAt-1 is used to determine the new parent node.
	 * If indexAt is equal to 0 then the node at the top of the tree (root's child at index 0) is used as
	 * the parent node.
	 */
	public void insertValuesAt(int indexAt, List<ProjectTreeNode> nodes) {
		// find the parent node to append to
		ProjectTreeNode nodeAt = null;
		DefaultTreeModel model = (DefaultTreeModel)tree.getModel();
		TreeNode root = (TreeNode) model.getRoot();
		// Row indexAt-1 is the row just above the drop position. For indexAt 0 the row is -1, so
		// getPathForRow returns null and the fallback below applies. That fallback needs root to
		// have at least one child.
		TreePath path = tree.getPathForRow(indexAt-1);
		if (path != null) {
			// Assumes every visible row holds a ProjectTreeNode.
			nodeAt = (ProjectTreeNode) path.getLastPathComponent();
		} else {
			if (indexAt == 0) {
				// in this case root's first child is the new parent node
				nodeAt = (ProjectTreeNode) root.getChildAt(0);
			}
		}
		if (nodeAt == null) {
			log.error("Can't find the node in the tree that corresponds to row index " + indexAt + ", where to drop dragged elements!");
			return;
		}
		
		// Dropping onto a peak targets the compound that holds that peak.
		if (nodeAt.getNodeType() == ProjectTreeNode.PEAK_NODE) {
			nodeAt = (ProjectTreeNode) nodeAt.getParent();
		}
		
		// find dragged nodes (filters out dropping a node at its parent or peaks at their usual compound node)
		Set<ProjectTreeNode> nodesToMove = new HashSet<ProjectTreeNode>();
		for (ProjectTreeNode node  : nodes) {			
			// Skips nodes that already sit under the target or are the target. Every dragged node
			// must have a parent.
			if (!(node.getParent().equals(nodeAt) || node.equals(nodeAt))) {
				nodesToMove.add(node);
			}
		}
		if (nodesToMove.isEmpty()) {
			// no nodes to move to nodeAt (e.g. because nodeAt is parent of the peaks group)
			return;
		}
		
		
		// collect compounds that are involved
		Compound compoundTo = (Compound)nodeAt.getUserObject();
		// Keyed by position among root's children. A later put for the same position overwrites an
		// earlier one.
		Map<Integer, Compound> changedCompoundIndices = new HashMap<Integer, Compound>();
		changedCompoundIndices.put(root.getIndex(nodeAt), compoundTo);
		Compound compoundFrom = null;
		
		// get peaks of compoundTo and append/insert peaks of nodesToMove
		List<Peak> peaks = compoundTo.getPeaks();
		for (ProjectTreeNode toMove  : nodesToMove) {			
			if (toMove.getNodeType() == ProjectTreeNode.PEAK_NODE) {
				if (nodesToMove.contains(toMove.getParent())) {
					// the peak's compound is moved as a whole, which already carries this peak
					continue;
				}
				// peaks moved to nodeAt
				Peak peak = (Peak)toMove.getUserObject();
				peaks.add(peak);
				// match this peak back to the compound from where it was dragged
				ProjectTreeNode parent = (ProjectTreeNode)toMove.getParent();
				compoundFrom = (Compound) parent.getUserObject();
				// The index is taken before removal. Moving a compound's first peak therefore
				// clears that compound's modification assignments.
				int removedIndex = compoundFrom.indexOf(peak);
				compoundFrom.removePeak(peak);
				// check if first peak of compound has been moved
				if (removedIndex == 0) {
					// clear modification assignments of this compound
					compoundFrom.clearModificationAssignement();
				}
				
				changedCompoundIndices.put(root.getIndex(parent), compoundFrom);
			} else if (toMove.getNodeType() == ProjectTreeNode.COMPOUND_NODE) {
				// peaks from the moved compound are merged with compoundTo's and the resulting list is sorted
				compoundFrom = (Compound)toMove.getUserObject();
				// The source compound is emptied but kept at its position, so the rebuilt tree
				// still lists it, with no peaks.
				peaks.addAll(compoundFrom.getPeaks());
				// clear compound contents after adding to compoundTo
				compoundFrom.removeAllPeaks();
				compoundFrom.clearModificationAssignement();
				changedCompoundIndices.put(root.getIndex(toMove), compoundFrom);
			}
		}

		// sort peaks and set to new compoundTo
		Collections.sort(peaks, Peak.MassAndAbundanceComparator);
		compoundTo.setPeaks(peaks);
		
		// collect all compounds from tree, replacing compounds by new ones
		List<Compound> newCompounds = new ArrayList<Compound>();
		// Rebuilds the compound list in the original order of root's children, substituting the
		// changed compounds.
		for (int i=0; i<root.getChildCount();i++) {
			if (changedCompoundIndices.containsKey((Integer.valueOf(i)))) {
				newCompounds.add(changedCompoundIndices.get(Integer.valueOf(i)));
			} else {
				ProjectTreeNode node = (ProjectTreeNode)root.getChildAt(i);
				newCompounds.add((Compound)node.getUserObject());
			}
		}
		// create completely new tree
		root = new DefaultMutableTreeNode();
		ProjectExplorerModel treeModel = new ProjectExplorerModel(root);
		treeModel.addCompounds((MutableTreeNode)root, newCompounds, true, true);
		tree.setModel(treeModel);
		
		// reselect nodeAt in the new tree since its row might have changed
		path = new TreePath(new Object[] {root, root.getChildAt(nodeAt.getParent().getIndex(nodeAt))});
		tree.getSelectionModel().setSelectionPath(path);
		
		// expand all
		expandAll(true);
	}
	
	/**
	 * Expands all nodes in the tree (or retracts them according to the specified boolean).
	 * 
	 */
	protected void expandAll(boolean isExpanding) {
		TreeNode root = (TreeNode) tree.getModel().getRoot();
		// Traverse tree from root
		expandAll(tree, new TreePath(root), isExpanding);
	}

	/**
	 * Recurses into every child before expanding or collapsing the parent.
	 */
	private void expandAll(JTree tree, TreePath parent, boolean isExpanding) {

		TreeNode node = (TreeNode) parent.getLastPathComponent();
		if (node.getChildCount() >= 0) {
			for (Enumeration e = node.children(); e.hasMoreElements();) {
				TreeNode n = (TreeNode) e.nextElement();
				TreePath path = parent.pathByAddingChild(n);
				expandAll(tree, path, isExpanding);
			}
		}
		// expansion is done bottom-up
		if (isExpanding)
			tree.expandPath(parent);
		else
			tree.collapsePath(parent);
	} 

}
