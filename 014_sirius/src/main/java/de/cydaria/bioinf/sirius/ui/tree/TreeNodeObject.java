package de.cydaria.bioinf.sirius.ui.tree;

import javax.swing.tree.TreeModel;

/**
 * Abstract superclass from which all classes are derived, that have nodes in the project explorer.
 *
 */
public abstract class TreeNodeObject {

	/**
	 * Returns the object that was set as the user object in the constructor of {@link ProjectTreeNode}.
	 * 
	 * @return
	 */
	public abstract Object getUserObject();
	
	/**
	 * Must return a string representation of the class instance that should be shown in the tree.
	 * 
	 * @return
	 */
	@Override
	public abstract String toString();
	
	
	/**
	 * Returns a {@link TreeModel} to be shown in the properties panel when node is selected.
	 * Default returns null.
	 * 
	 * @return
	 */
	public TreeModel getPropertiesModel() {
		// null means no properties. ProjectTreeNode.getPropertiesModel passes it on unchanged.
		return null;
	}

}
