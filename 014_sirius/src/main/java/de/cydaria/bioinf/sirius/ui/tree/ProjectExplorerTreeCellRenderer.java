/*
 * Chooses the icon for each project-explorer node. The default renderer first sets text and
 * colors, then an icon resource name is built from the node's type and its assignment flag. That
 * name is looked up through the resource manager, and the icon is cleared when no resource is
 * found.
 */
package de.cydaria.bioinf.sirius.ui.tree;

import de.cydaria.bioinf.sirius.AbstractComponentManager;

import java.awt.Component;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Renderer for the nodes of the project explorer tree. Sets the node's icon depending on its data.
 *
 */
public class ProjectExplorerTreeCellRenderer extends DefaultTreeCellRenderer {

	/* (non-Javadoc)
	 * @see javax.swing.tree.DefaultTreeCellRenderer#getTreeCellRendererComponent(javax.swing.JTree, java.lang.Object, boolean, boolean, boolean, int, boolean)
	 */
	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf,
			int row, boolean hasFocus) {
		// Super must run first because it configures this label; the setIcon call below then
		// replaces whatever icon it chose.
		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
		StringBuffer iconResourceName = new StringBuffer();
		if (value instanceof ProjectTreeNode) {
			int nodeType = ((ProjectTreeNode) value).getNodeType();

			switch (nodeType) {
			case ProjectTreeNode.PROJECT_NODE:
				iconResourceName.append("Project");
				break;	
			case ProjectTreeNode.RUN_NODE:
				iconResourceName.append("Run");
				break;				
			case ProjectTreeNode.COMPOUND_NODE:
				iconResourceName.append("Compound");
				break;
			// Fragment nodes reuse the compound icon.
			case ProjectTreeNode.FRAGMENT_NODE:
				iconResourceName.append("Compound");
				break;
			case ProjectTreeNode.PEAK_NODE:
				iconResourceName.append("Peak");
				break;
			}
			
			// An assigned run node yields "RunAssignedIcon"; a type missing from the switch yields
			// just "AssignedIcon" or "UnassignedIcon".
			if (((ProjectTreeNode) value).isAssigned())
				iconResourceName.append("AssignedIcon");
			else
				iconResourceName.append("UnassignedIcon");
		}
		// load icon
		ImageIcon icon = null;
		// The name stays empty only for values that are not ProjectTreeNode, and those get no
		// icon.
		if (!"".equals(iconResourceName.toString())) {
			URL iconUrl = AbstractComponentManager.getResourceManager().getResourceUrl(iconResourceName.toString());
			if (iconUrl != null)
				icon = new ImageIcon(iconUrl);
		}
		// Null is set explicitly because this one component renders every cell, so an earlier
		// cell's icon would otherwise remain.
		setIcon(icon);
		return this;
	}	
	
}
