/*
 * Supplies the label and the properties tree for a homologous series node in the project tree. The
 * label shows an optional index and the repeating unit: the chosen monomer decomposition's
 * sequence when one is selected, otherwise just the monomer mass. setSelectedDecomposition updates
 * the series and notifies the owning tree model so the label is redrawn. getPropertiesModel builds
 * a separate two-branch tree listing the series' assigned and unassigned peaks.
 */
package de.cydaria.bioinf.sirius.ui.tree;

import de.cydaria.bioinf.sirius.domainobjects.Decomposition;
import de.cydaria.bioinf.sirius.domainobjects.DefaultDecomposition;
import de.cydaria.bioinf.sirius.domainobjects.HomologuesSeries;
import de.cydaria.bioinf.sirius.domainobjects.Peak;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeModel;

/**
 * Class used as an <em>user-object</em> for a node in the project tree representing a homologues series.
 */
public class HomologuesSeriesTreeNodeObject extends TreeNodeObject {
    private HomologuesSeries homSeries;
    private DefaultTreeModel treeModel = null;
    /**
     * Owning model and node used by setSelectedDecomposition; both must be set before it is
     * called.
     */
    private MutableTreeNode treeNode = null;
    /**
     * -1 means no index, and toString then omits the prefix.
     */
    private int index = -1;

    public HomologuesSeriesTreeNodeObject(DefaultTreeModel model, MutableTreeNode node, HomologuesSeries homSeries) {
        this(model, node, homSeries, -1);
    }

    public HomologuesSeriesTreeNodeObject(DefaultTreeModel model, MutableTreeNode node, HomologuesSeries homSeries, int index) {
        this.homSeries = homSeries;
        this.index = index;
        this.treeModel = model;
        this.treeNode = node;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public Object getUserObject() {
        return homSeries;
    }


    /**
     * Example: index 2, a selected decomposition with sequence C2H4O and monomer mass 44.026 give
     * "2: C2H4O (44.03*n)". Index -1 with nothing selected gives "44.03*n".
     */
    public String toString() {
        StringBuffer sb = new StringBuffer("");
        if (index != -1) sb.append(index).append(": ");
        if (homSeries.getSelectedMonomerDecomposition() != null) {
            // A selected monomer decomposition must be a DefaultDecomposition, or this cast throws
            // a ClassCastException.
            String s = ((DefaultDecomposition) homSeries.getSelectedMonomerDecomposition()).getSequence();
            sb.append(s).append(" (").append(String.format("%.2f", homSeries.getMonomerMass())).append("*n)");
        }
        else {
            sb.append(String.format("%.2f", homSeries.getMonomerMass())).append("*n");
        }
        return sb.toString();
    }

    public void setTreeNode(MutableTreeNode node) {
        this.treeNode = node;
    }

    public void setSelectedDecomposition(Decomposition selected) {
        homSeries.setSelectedMonomerDecomposition(selected);
        // nodeChanged makes the tree re-read toString for this node.
        treeModel.nodeChanged(treeNode);
    }


    /**
     * returns the properties model to a JTree
     */
    public TreeModel getPropertiesModel() {
        // Builds a new model on every call. The local treeModel hides the field of the same name.
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();
        DefaultTreeModel treeModel = new DefaultTreeModel(root);

        DefaultMutableTreeNode peaks = new DefaultMutableTreeNode("peaks");
        treeModel.insertNodeInto(peaks, root, root.getChildCount());
        for  (Peak peak : homSeries.getPeaks()) {
            ProjectTreeNode peakNode = new ProjectTreeNode(null, new PeakTreeNodeObject(peak),false, ProjectTreeNode.PEAK_NODE);
            treeModel.insertNodeInto(peakNode, peaks, peaks.getChildCount());
        }

        // Unassigned peaks form a second top-level branch after the assigned ones, with each peak
        // wrapped the same way.
        DefaultMutableTreeNode unassignedpeaks = new DefaultMutableTreeNode("unassigned peaks");
        treeModel.insertNodeInto(unassignedpeaks, root, root.getChildCount());
        for  (Peak peak : homSeries.getUnassignedPeaks()) {
            ProjectTreeNode peakNode = new ProjectTreeNode(null, new PeakTreeNodeObject(peak),false, ProjectTreeNode.PEAK_NODE);
            treeModel.insertNodeInto(peakNode, unassignedpeaks, unassignedpeaks.getChildCount());
        }
        return treeModel;
    }

}
