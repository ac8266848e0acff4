package de.cydaria.bioinf.sirius.ui.tree;

import com.vlsolutions.swing.docking.Dockable;
import com.vlsolutions.swing.docking.DockableState;

import de.cydaria.bioinf.commons.hmvc.AbstractAppCtrl;
import de.cydaria.bioinf.sirius.AbstractComponentManager;

import java.util.Collections;
import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.Stack;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;

import org.apache.commons.logging.Log;

/**
 * Project explorer node. Compound nodes have a reference to the Dockable opened when the node is double-clicked;
 * this reference is null if there isn't one.
 * 
 */
public class ProjectTreeNode extends DefaultMutableTreeNode {
	private Log log = AbstractComponentManager.getLogManager().getLog(getClass());

	/** Node type: project. */
	public static final int PROJECT_NODE = 0;

	/** Node type: run. */
	public static final int RUN_NODE = 2;

	/** Node type: compound. */
	public static final int COMPOUND_NODE = 4;

	/** Node type: peak. */
	public static final int PEAK_NODE = 6;

	/** Node type: ion series. */
	public static final int ION_SERIES_NODE = 50;

	/** Node type: homologues series. */
	public static final int HOMOLOGUES_SERIES_NODE = 51;

	/** Node type: end group. */
	public static final int ENDGROUP_NODE = 52;

	/** Node type: info. */
	public static final int INFO_NODE = 54;

	/** Node type: fragment. */
	public static final int FRAGMENT_NODE = 1;
	
	/** Application controller. */
	private AbstractAppCtrl ctrl;

	/** The node's type. */
	private int nodeType;
	
	/** The id of the Dockable opened when node is double-clicked. */
	private String assignedDockable;

	/** A flag indicating whether the node is assigned with some Dockable.*/
	private boolean isAssigned;

	/**
	 * Constructor taking the object to be represented by the node and its type. The node will allow children.
	 * 
	 * @param userObject an object representing the real {@link TreeNode} in the domain model
	 * @param nodeType see static defined node types
	 */
	public ProjectTreeNode(AbstractAppCtrl ctrl, Object userObject, int nodeType) {
		// Delegates with allowsChildren true and isAssigned false.
		this(ctrl, userObject, true, nodeType);
	}

	/**
	 * Constructor taking the object to be represented by the node and its type. The node will allow children.
	 * 
	 * @param userObject an object representing the real {@link TreeNode} in the domain model
	 * @param nodeType see static defined node types
	 * @param isAssigned flag indicating whether the node has a {@link Dockable} assigned
	 */
	public ProjectTreeNode(AbstractAppCtrl ctrl, Object userObject, int nodeType, boolean isAssigned) {
		this(ctrl, userObject, true, nodeType, isAssigned);
	}

	/**
	 * Constructor taking the object to be represented by the node and its type. Sets the {@link Dockable} to null.
	 * 
	 * @param userObject an object representing the real {@link TreeNode} in the domain model
	 * @param boolean allowsChildren is true if the node is allowed to have child nodes
	 * @param nodeType
	 */
	public ProjectTreeNode(AbstractAppCtrl ctrl, Object userObject, boolean allowsChildren, int nodeType) {
		this(ctrl, userObject, allowsChildren, nodeType, false);
	}

	/**
	 * Constructor taking the object to be represented by the node and its type. Sets the {@link Dockable} to null.
	 * 
	 * @param userObject an object representing the real {@link TreeNode} in the domain model
	 * @param boolean allowsChildren is true if the node is allowed to have child nodes
	 * @param nodeType
	 * @param isAssigned flag indicating whether the node has a {@link Dockable} assigned
	 */
	public ProjectTreeNode(AbstractAppCtrl ctrl, Object userObject, boolean allowsChildren, int nodeType, boolean isAssigned) {
		// ctrl may be null; peak nodes in the properties tree are built with null.
		super(userObject, allowsChildren);
		this.ctrl = ctrl;
		this.nodeType = nodeType;
		this.isAssigned = isAssigned;
	}
	
	/**
	 * Returns {@Link TreeNodeObject#getUserObject()}. If the real user object is an instance of
	 * {@link TreeNodeObject}, the {@link TreeNodeObject#getUserObject()} is called on it.
	 */
	@Override
	public Object getUserObject() {
		// Unwraps TreeNodeObject wrappers so callers receive the domain object. Callers rely on
		// this to cast the result straight to Compound or Peak.
		Object userObject = super.getUserObject();
		if (userObject instanceof TreeNodeObject) 
			return ((TreeNodeObject)userObject).getUserObject();
		return userObject;
	}
	
	/**
	 * Returns the user object as {@link TreeNodeObject}. If it is an instance of {@link TreeNodeObject}, the object is returned 
	 * by super.{@link DefaultMutableTreeNode#getUserObject()}.
	 * 
	 * @return the instance of {@link TreeNodeObject} or null if user object is no {@link TreeNodeObject}.
	 */
	public TreeNodeObject getNodeObject() {
		// Reads the inherited field directly, because the getUserObject override would return the
		// unwrapped object.
		if (userObject instanceof TreeNodeObject) 
			return (TreeNodeObject)userObject;
		else
			return null;
	}

	/**
	 * Calls toString() on user object that was set in the constructor, not on the {@link TreeNodeObject} instance set in super.getUserObject().
	 * 
	 * @return the string representation from the domain model instance (compound, formula ...)
	 * 
	 */
	@Override
	public String toString() {
		// Uses the wrapper's toString for the tree label, e.g. "Analysis 3" for a run. Throws
		// NullPointerException when the user object is null.
		return super.getUserObject().toString();
	}

	/**
	 * Returns the node's type.
	 * 
	 * @return
	 */
	public int getNodeType() {
		return nodeType;
	}

	/**
	 * Asks the user object if it is an instance of {@link TreeNodeObject} and if so, calls  {@link TreeNodeObject#getPropertiesModel()}.
	 * 
	 * @return
	 */
	public TreeModel getPropertiesModel() {
		// super is used for the same reason as in getNodeObject: the override would hide the
		// wrapper.
		Object userObject = super.getUserObject();
		if (userObject instanceof TreeNodeObject) 
			return ((TreeNodeObject) userObject).getPropertiesModel();
		else
			return null;
	}

	/**
	 * Returns whether the node is assigned with some {@link Dockable}.
	 * 
	 * @return true if the node is assigned
	 */
	public boolean isAssigned() {
		return isAssigned;
	}
	
	/**
	 * Sets the id of the {@link Dockable} assigned to this node.
	 * 
	 * @param assignedDockable
	 */
	public void setAssignedDockableId(String assignedDockable) {
		this.assignedDockable = assignedDockable;
	}

	/**
	 * Returns the id of the {@link Dockable} assigned to this node.
	 * 
	 * @return
	 */
	public String getAssignedDockableId() {
		return assignedDockable;
	}
	
	/**
	 * Returns the {@link Dockable} assigned to this node.
	 * 
	 * @return the {@link Dockable}
	 */
	public Dockable getAssignedDockable() {
		// Looks the Dockable up by the stored id on every call. The result can be null, and
		// isAssignedOpened checks for that.
		return AbstractComponentManager.getDesktopManager().getDockableById(assignedDockable);
	}

	/**
	 * Sets whether the node is assigned with some {@link Dockable}.
	 * 
	 * @param isAssigned
	 */
	public void setAssigned(boolean isAssigned) {
		this.isAssigned = isAssigned;
	}

	/**
	 * Deletes the {@link Dockable} assigned to this node.
	 */
	public void deleteAssigned() {
		// Children are handled before this node. Every child must be a ProjectTreeNode, or the
		// cast throws. Neither the flag nor the id is reset here.
		if (getChildCount() > 0) {
			Enumeration children = children();
			while (children.hasMoreElements()) {
				ProjectTreeNode childNode = (ProjectTreeNode)children.nextElement();
				childNode.deleteAssigned();
			}
		}
		
		// Deletes only when flagged. The id may still be null if setAssignedDockableId was never
		// called.
		if (isAssigned()) {
			String id = getAssignedDockableId();
			AbstractComponentManager.getDesktopManager().deleteDockable(id);
		}
	}

	/**
	 * Returns true if the node itself or a node further down in the subtree is assigned with a {@link Dockable}
	 * that is both open and not closed, otherwise false.
	 * 
	 * @return
	 */
	public boolean isAssignedOpened() {
		// When this node itself is not flagged and has no descendants, returns false.
		if (!isAssigned && getChildCount() == 0)
			return false;

		// check if child node or this is open
		return isAssignedOpened(this);
	}


	/**
	 * Removes this node from its parent. Attached assigned {@link Dockable}s are not closed.
	 * 
	 * @see javax.swing.tree.DefaultMutableTreeNode#removeFromParent()
	 */
	@Override
	public void removeFromParent() {
		System.out.println("remove from parent");
		super.removeFromParent();
	}




	/**
	 * Depth-first traversal of the subtree starting at the given node, looking for an assigned {@link Dockable}.
	 */
	private boolean isAssignedOpened(ProjectTreeNode node) {
		// Iterative depth-first walk. Visited nodes are recorded by identity.
		Stack<ProjectTreeNode> stack = new Stack<ProjectTreeNode>();
		Set<TreeNode> visitedNodes = Collections.newSetFromMap(new IdentityHashMap<TreeNode, Boolean>());
		stack.push(node);
		visitedNodes.add(node);

		while (!stack.isEmpty()) {
			// peek, not pop, keeps a node on the stack until all its children are done. The node
			// is re-examined each time the walk returns to it.
			ProjectTreeNode candidate = stack.peek();

			visitedNodes.add(candidate);
			Dockable dockable = candidate.getAssignedDockable();
			if (dockable != null) {
				DockableState.Location state = dockable.getDockKey().getLocation();
				if ((state != DockableState.Location.CLOSED) && (state != DockableState.Location.HIDDEN))
					return true;
			}

			if (candidate.getChildCount() == 0) {
				// reached leaf
				// -> return to higher level
				stack.pop();
			} else {
				boolean hasUnvisitedChildNodes = false;
				// Children are scanned from the last index down. Only the first unvisited
				// ProjectTreeNode found is pushed, so the highest-index child is entered first.
				// Other node kinds are skipped.
				for (int i = candidate.getChildCount() - 1; i >= 0; i--) {
					TreeNode child = candidate.getChildAt(i);
					if (child instanceof ProjectTreeNode) {
						if (!visitedNodes.contains(child)) {
							// if child was not visited before 
							stack.push((ProjectTreeNode) child);
							hasUnvisitedChildNodes = true;
							break;
						}
					}
				}
				if (!hasUnvisitedChildNodes) {
					// if there are no unvisited child nodes
					// -> return to higher level
					stack.pop();
				}
			}
		}

		// Reached only after the whole subtree is exhausted.
		return false;
	}

}
