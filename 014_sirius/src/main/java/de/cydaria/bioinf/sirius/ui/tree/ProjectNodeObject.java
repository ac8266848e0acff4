package de.cydaria.bioinf.sirius.ui.tree;

import de.cydaria.bioinf.sirius.domainobjects.MassSpectrometerSettings;
import de.cydaria.bioinf.sirius.domainobjects.Peak;
import de.cydaria.bioinf.sirius.domainobjects.Project;

import java.util.Iterator;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;

/**
 * Class providing nodes and data for a {@link Project}.
 * 
 */
public class ProjectNodeObject extends TreeNodeObject {
	/**
	 * The project represented by the node whose data is provided by this instance.
	 */
	private Project project;

	/**
	 * Constructor taking a {@link Project}
	 * 
	 * @param project
	 */
	public ProjectNodeObject(Project project) {
		// The project is stored as given. toString and getPropertiesModel dereference it, so it
		// must be non-null.
		this.project = project;
	}

	/**
	 * Returns the {@link Project} instance of this node.
	 * 
	 * @see de.cydaria.bioinf.sirius.ui.tree.TreeNodeObject#getUserObject()
	 */
	@Override
	public Object getUserObject() {
		return project;
	}

	/**
	 * Returns the name of the project.
	 * 
	 * @see de.cydaria.bioinf.sirius.ui.tree.TreeNodeObject#toString()
	 */
	@Override
	public String toString() {
		return project.getName();
	}

	/**
	 * Returns a {@link TreeModel} to be shown in the properties panel when node is selected.
	 * 
	 * @see de.cydaria.bioinf.sirius.ui.tree.TreeNodeObject#getPropertiesModel()
	 */
	@Override
	public TreeModel getPropertiesModel() {
		// The root carries no user object. Its children are the section nodes "Peaks" and,
		// optionally, "Mass Spectrometer".
		DefaultMutableTreeNode root = new DefaultMutableTreeNode();
		DefaultTreeModel treeModel = new DefaultTreeModel(root);

		// peaks
		DefaultMutableTreeNode peaks = new DefaultMutableTreeNode("Peaks");
		treeModel.insertNodeInto(peaks, root, root.getChildCount());

		// Builds one peak node per project peak, in the list's order, with no controller, no
		// children allowed and not assigned. The "Peaks" section stays in the tree even when the
		// list is empty.
		for (Iterator iter = project.getPeaks().iterator(); iter.hasNext(); ) {
			Peak peak = (Peak)iter.next();
			ProjectTreeNode peakNode = new ProjectTreeNode(null, new PeakTreeNodeObject(peak), false, ProjectTreeNode.PEAK_NODE);
			treeModel.insertNodeInto(peakNode, peaks, peaks.getChildCount());
		}

		// mass spectrometer
		DefaultMutableTreeNode msSettingsNode = new DefaultMutableTreeNode("Mass Spectrometer");
		MassSpectrometerSettings msSettings = project.getMsSettings();
		// The "Mass Spectrometer" section and its children are added only when settings exist.
		if (msSettings != null) {
			treeModel.insertNodeInto(msSettingsNode, root, root.getChildCount());

			// The label is left-aligned in 18 characters and the value is right-aligned in 8 with
			// one decimal. For example, 5.0 with units "ppm" becomes "mass error" plus 8 spaces,
			// then "     5.0 ppm". The decimal separator follows the default locale.
			DefaultMutableTreeNode massErrorNode = new DefaultMutableTreeNode(String.format("%-18s", "mass error") + String.format("%8.1f", msSettings.getMassError()) + " " + msSettings.getMassErrorUnits());
			treeModel.insertNodeInto(massErrorNode, msSettingsNode, msSettingsNode.getChildCount());

			// The abundance value uses a width of 5 and a fixed "%" unit.
			DefaultMutableTreeNode abundanceErrorNode = new DefaultMutableTreeNode(String.format("%-18s", "abundance error") + String.format("%5.1f", msSettings.getAbundanceError()) + " %");
			treeModel.insertNodeInto(abundanceErrorNode, msSettingsNode, msSettingsNode.getChildCount());

			// modifications
			DefaultMutableTreeNode modificationsNode = new DefaultMutableTreeNode("modifications");
			treeModel.insertNodeInto(modificationsNode, msSettingsNode, msSettingsNode.getChildCount());
			// Each modification becomes a leaf labelled by its own toString.
			for (Iterator iter = msSettings.getModifications().iterator(); iter.hasNext(); ) {
				treeModel.insertNodeInto(new DefaultMutableTreeNode(iter.next()), modificationsNode, modificationsNode.getChildCount());
			}
		}

		return treeModel;
	}


}
