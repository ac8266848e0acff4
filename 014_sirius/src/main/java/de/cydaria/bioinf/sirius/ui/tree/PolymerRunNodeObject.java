/*
 * Supplies the label and the properties tree for an analysis run node. The label is "Analysis"
 * plus the index, or plus the run's own string form when no index was given. getPropertiesModel
 * reads the run's algorithm settings and builds a new tree, Algorithm > Decomposition Parameters.
 * That branch holds the blowup, the peak shift tolerance in Da, and the monomer and endgroup
 * alphabets, each element shown with its minimum and maximum count.
 */
package de.cydaria.bioinf.sirius.ui.tree;

import de.cydaria.bioinf.sirius.domainobjects.DecompositionAlphabetBoundaries;
import de.cydaria.bioinf.sirius.domainobjects.DefaultPolymerAlgorithmSettings;
import de.cydaria.bioinf.sirius.domainobjects.PolymerRun;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;

/**
 * UserObject for a polymer run node object.
 */
public class PolymerRunNodeObject extends TreeNodeObject {
    /**
     * -1 means no index, and toString then falls back to run.toString().
     */
    private int index = -1;
    private PolymerRun run;

    public PolymerRunNodeObject(PolymerRun run) {
        this(run, -1);
    }

    public PolymerRunNodeObject(PolymerRun run, int index) {
        this.run = run;
        this.index = index;
    }

    public Object getUserObject() {
        return run;
    }

    public String toString() {
        // Example: index 4 gives "Analysis 4".
        return "Analysis " + ((index != -1) ? index : run.toString());
    }

    public TreeModel getPropertiesModel() {
        // The run's settings must be DefaultPolymerAlgorithmSettings, or this cast throws a
        // ClassCastException.
        DefaultPolymerAlgorithmSettings algorithmSettings = (DefaultPolymerAlgorithmSettings) run.getAlgorithmSettings();
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();
        DefaultTreeModel treeModel = new DefaultTreeModel(root);

        DefaultMutableTreeNode algorithmSettingsNode = new DefaultMutableTreeNode("Algorithm");
        treeModel.insertNodeInto(algorithmSettingsNode, root, root.getChildCount());
        DefaultMutableTreeNode decompositionParametersNode = new DefaultMutableTreeNode("Decomposition Parameters");
        // %.1g keeps one significant digit, so 0.2 shows as 0.2, while a value of 10 or more
        // switches to scientific notation, such as 5e+01 for 50.
        DefaultMutableTreeNode decompositionBlowupNode = new DefaultMutableTreeNode("blowup " + String.format("%.1g", algorithmSettings.getDecompositionBlowup()));
        treeModel.insertNodeInto(decompositionBlowupNode, decompositionParametersNode, decompositionParametersNode.getChildCount());
        DefaultMutableTreeNode decompositionPeakShiftToleranceNode = new DefaultMutableTreeNode("peak shift tolerance " + String.format("%.1g",algorithmSettings.getPeakShiftTolerance()) + " Da");
        treeModel.insertNodeInto(decompositionPeakShiftToleranceNode, decompositionParametersNode, decompositionParametersNode.getChildCount());
        DefaultMutableTreeNode alphabetNode = new DefaultMutableTreeNode("monomer alphabet");
        DecompositionAlphabetBoundaries boundaries = algorithmSettings.getBoundaries();
        // Each element label reads name (min...max); for example, a minimum of 0 and a maximum of
        // 12 for C give "C (0...12)".
        for (String element: algorithmSettings.getAlphabet().getNames()) {
            int max = boundaries.getMaximum(element);
            // an unbounded maximum is shown as the infinity sign
            DefaultMutableTreeNode nameNode = new DefaultMutableTreeNode(element + " (" + boundaries.getMinimum(element) + "..." + ((max==Integer.MAX_VALUE) ? String.valueOf('\u221E') : Integer.valueOf(max)) + ")");
            treeModel.insertNodeInto(nameNode, alphabetNode, alphabetNode.getChildCount());
        }
        // The alphabet node is attached only after its children are filled. The same variable is
        // then reused for the endgroup alphabet.
        treeModel.insertNodeInto(alphabetNode, decompositionParametersNode, decompositionParametersNode.getChildCount());
        alphabetNode = new DefaultMutableTreeNode("endgroup alphabet");
        boundaries = algorithmSettings.getEndgroupBoundaries();
        for (String element: algorithmSettings.getEndgroupAlphabet().getNames()) {
            int max = boundaries.getMaximum(element);
            DefaultMutableTreeNode nameNode = new DefaultMutableTreeNode(element + " (" + boundaries.getMinimum(element) + "..." + ((max==Integer.MAX_VALUE) ? String.valueOf('\u221E') : Integer.valueOf(max)) + ")");
            treeModel.insertNodeInto(nameNode, alphabetNode, alphabetNode.getChildCount());
        }
        treeModel.insertNodeInto(alphabetNode, decompositionParametersNode, decompositionParametersNode.getChildCount());
        // The decomposition parameters subtree is attached to Algorithm last, after it is fully
        // built.
        treeModel.insertNodeInto(decompositionParametersNode, algorithmSettingsNode, algorithmSettingsNode.getChildCount());
        return treeModel;
    }

}
