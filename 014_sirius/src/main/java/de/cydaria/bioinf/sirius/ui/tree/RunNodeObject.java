package de.cydaria.bioinf.sirius.ui.tree;

import de.cydaria.bioinf.sirius.domainobjects.AlgorithmSettings;
import de.cydaria.bioinf.sirius.domainobjects.DecompositionAlphabetBoundaries;
import de.cydaria.bioinf.sirius.domainobjects.Run;

import java.util.Iterator;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;

/**
 * Class providing nodes and data for a {@link Run}.
 * 
 */
public class RunNodeObject extends TreeNodeObject {
	/**
	 * The run represented by the node whose data is provided by this instance.
	 */
	private Run run;

	/**
	 * -1 means no index is set; toString then falls back to the run's own text.
	 */
	private int index = -1;

	/**
	 * Constructor taking a {@link Run}
	 * 
	 * @param run
	 */
	public RunNodeObject(Run run) {
		this(run, -1);
	}

	/**
	 * Constructor taking a {@link Run}
	 * 
	 * @param run
	 * @param index the index of the run
	 */
	public RunNodeObject(Run run, int index) {
		this.run = run;
		this.index = index;
	}

	/**
	 * Returns the {@link Run} instance of this node.
	 * 
	 * @see de.cydaria.bioinf.sirius.ui.tree.TreeNodeObject#getUserObject()
	 */
	@Override
	public Object getUserObject() {
		return run;
	}

	/**
	 * Returns "Analysis" followed by the index, or by the run's toString() if no index is set.
	 * 
	 * @see de.cydaria.bioinf.sirius.ui.tree.TreeNodeObject#toString()
	 */
	@Override
	public String toString() {
		// For example, index 2 gives "Analysis 2", and index -1 gives "Analysis " followed by
		// run.toString().
		return "Analysis " + ((index != -1) ? index : run.toString());
	}

	/**
	 * Returns a {@link TreeModel} to be shown in the properties panel when node is selected.
	 * 
	 * @see de.cydaria.bioinf.sirius.ui.tree.TreeNodeObject#getPropertiesModel()
	 */
	@Override
	public TreeModel getPropertiesModel() {
		//  get algorithm settings
		AlgorithmSettings algorithmSettings = run.getAlgorithmSettings();
		// The run, its algorithm settings and their boundaries must all be non-null; each is
		// dereferenced without a check.
		DefaultMutableTreeNode root = new DefaultMutableTreeNode();
		DefaultTreeModel treeModel = new DefaultTreeModel(root);

		// algorithm settings
		DefaultMutableTreeNode algorithmSettingsNode = new DefaultMutableTreeNode("Algorithm");
		treeModel.insertNodeInto(algorithmSettingsNode, root, root.getChildCount());

		// decomposition parameters
		DefaultMutableTreeNode decompositionParametersNode = new DefaultMutableTreeNode("Decomposition Parameters");
		// The blowup is shown with its full value, e.g. 0.25 shows as "0.25".
		DefaultMutableTreeNode decompositionBlowupNode = new DefaultMutableTreeNode("blowup " + algorithmSettings.getDecompositionBlowup());
		treeModel.insertNodeInto(decompositionBlowupNode, decompositionParametersNode, decompositionParametersNode.getChildCount());

		DefaultMutableTreeNode alphabetNode = new DefaultMutableTreeNode("alphabet");
		DecompositionAlphabetBoundaries boundaries = algorithmSettings.getBoundaries();
		// Adds one child per alphabet element, in the alphabet's name order, showing that
		// element's minimum and maximum.
		for (Iterator<String> iter = algorithmSettings.getAlphabet().getNames().iterator(); iter.hasNext(); ) {
			String element = iter.next();
			// A maximum of Integer.MAX_VALUE means no upper bound and is shown as a single symbol
			// instead of the number.
			int max = boundaries.getMaximum(element);
			DefaultMutableTreeNode nameNode = new DefaultMutableTreeNode(element + " (" + boundaries.getMinimum(element)
					+ "..." + ((max == Integer.MAX_VALUE) ? new Character('\u221E').toString() : max) + ")");
			treeModel.insertNodeInto(nameNode, alphabetNode, alphabetNode.getChildCount());
		}
		// Inner nodes are filled first and then attached to their parent. This yields Algorithm >
		// Decomposition Parameters > blowup, alphabet.
		treeModel.insertNodeInto(alphabetNode, decompositionParametersNode, decompositionParametersNode.getChildCount());
		treeModel.insertNodeInto(decompositionParametersNode, algorithmSettingsNode, algorithmSettingsNode.getChildCount()); // inserts the complete decomposition parameter treenode as one node under the algorithm settings node 

		// mass and abundance precisions
		DefaultMutableTreeNode scoringParametersNode = new DefaultMutableTreeNode("Scoring Parameters");
		DefaultMutableTreeNode massPrecisionsNode = new DefaultMutableTreeNode("mass precision");
		// Mass precisions use one decimal with a fixed "ppm" unit; abundance precisions use "%".
		DefaultMutableTreeNode massPrecisionAtFullIntensityNode = new DefaultMutableTreeNode(String.format("at full intensity %.1f %s", algorithmSettings.getMassPrecisionAtFullIntensity(), "ppm"));
		treeModel.insertNodeInto(massPrecisionAtFullIntensityNode, massPrecisionsNode, massPrecisionsNode.getChildCount());
		DefaultMutableTreeNode massPrecisionAtMinIntensityNode = new DefaultMutableTreeNode(String.format("at min intensity %.1f %s", algorithmSettings.getMassPrecisionAtMinIntensity(), "ppm"));
		treeModel.insertNodeInto(massPrecisionAtMinIntensityNode, massPrecisionsNode, massPrecisionsNode.getChildCount());
		treeModel.insertNodeInto(massPrecisionsNode, scoringParametersNode, scoringParametersNode.getChildCount());

		DefaultMutableTreeNode abundancePrecisionsNode = new DefaultMutableTreeNode("abundance precision");
		DefaultMutableTreeNode abundancePrecisionAtFullIntensityNode = new DefaultMutableTreeNode(String.format("at full intensity %.1f %s", algorithmSettings.getAbundancePrecisionAtFullIntensity(), "%"));
		treeModel.insertNodeInto(abundancePrecisionAtFullIntensityNode, abundancePrecisionsNode, abundancePrecisionsNode.getChildCount());
		DefaultMutableTreeNode abundancePrecisionAtMinIntensityNode = new DefaultMutableTreeNode(String.format("at min intensity %.1f %s", algorithmSettings.getAbundancePrecisionAtMinIntensity(), "%"));
		treeModel.insertNodeInto(abundancePrecisionAtMinIntensityNode, abundancePrecisionsNode, abundancePrecisionsNode.getChildCount());
		treeModel.insertNodeInto(abundancePrecisionsNode, scoringParametersNode, scoringParametersNode.getChildCount());

		// abundance correction
		DefaultMutableTreeNode abundanceCorrectionNode = new DefaultMutableTreeNode(String.format("abundance correction %.1f %s", algorithmSettings.getAbundanceCorrection(), "%"));
		treeModel.insertNodeInto(abundanceCorrectionNode, scoringParametersNode, scoringParametersNode.getChildCount());
		
		treeModel.insertNodeInto(scoringParametersNode, algorithmSettingsNode, algorithmSettingsNode.getChildCount());
		
		return treeModel;

	}

}
