/*
 * Supplies the label and the properties tree for an endgroup node in the project tree. The label
 * combines the endgroup's peak distance, its chosen decomposition or computed mass, and any ion
 * list of its modification. setSelectedDecomposition changes the selection and notifies the owning
 * tree model, so the label is redrawn. getPropertiesModel builds a separate, throwaway tree of the
 * endgroup's peaks. It reads this node's parent to show what share of a series' peaks the endgroup
 * covers.
 */
package de.cydaria.bioinf.sirius.ui.tree;

import de.cydaria.bioinf.sirius.domainobjects.Decomposition;
import de.cydaria.bioinf.sirius.domainobjects.DefaultDecomposition;
import de.cydaria.bioinf.sirius.domainobjects.DefaultEndgroup;
import de.cydaria.bioinf.sirius.domainobjects.Endgroup;
import de.cydaria.bioinf.sirius.domainobjects.HomologuesSeries;
import de.cydaria.bioinf.sirius.domainobjects.MassSpectrometerModification;
import de.cydaria.bioinf.sirius.domainobjects.MultipleElement;
import de.cydaria.bioinf.sirius.domainobjects.Peak;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeModel;

/**
 * Class used as an <em>user-object</em> for a node in the project tree representing an endgroup.
 */
public class EndgroupTreeNodeObject extends TreeNodeObject {
    private Endgroup endgroup;
    /**
     * Owning model and node. setSelectedDecomposition notifies the model about this node, and
     * getPropertiesModel reads the node's parent, so both must be non-null before those calls.
     */
    private DefaultTreeModel treeModel = null;
    private MutableTreeNode treeNode = null;
    /**
     * -1 means no index was given.
     */
    private int index = -1;

    public EndgroupTreeNodeObject(DefaultTreeModel model, MutableTreeNode node, Endgroup endgroup) {
        this(model, node, endgroup, -1);
    }

    public EndgroupTreeNodeObject(DefaultTreeModel model, MutableTreeNode node, Endgroup endgroup, int index) {
        this.endgroup = endgroup;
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
        return endgroup;
    }


    /**
     * Example: peak distance 44.026, no monomer decomposition, and a selected DefaultDecomposition
     * with sequence H2O give "44.03*n + H2O". If no DefaultDecomposition is selected,
     * calculateMass is 19.02 and the modification mass is 1.01, the second term becomes " +
     * 18.01".
     */
    public String toString() {
        StringBuffer sb = new StringBuffer("");
        // The n-fold distance term is written only while the monomer decomposition is not a
        // DefaultDecomposition. Otherwise the label starts directly with " + ".
        if (endgroup.getSelectedMonomerDecomposition() == null || !(endgroup.getSelectedMonomerDecomposition() instanceof DefaultDecomposition)) {
            sb.append(String.format("%.2f", endgroup.getPeakDistance())).append("*n");
        }
        if (endgroup.getSelectedDecomposition() != null && (endgroup.getSelectedDecomposition() instanceof DefaultDecomposition)) {
            String s = ((DefaultDecomposition) endgroup.getSelectedDecomposition()).getSequence();
            // An empty sequence is written as the word null, so the term after the plus sign is
            // never blank.
            if (s.equals("")) {
                s = "null";
            }
            sb.append(" + ").append(s);
        }
        else {
            // This fallback casts to DefaultEndgroup. When a modification is present, its mass is
            // subtracted from the computed mass before formatting.
            if (endgroup.getModification() != null)
                sb.append(" + ").append(String.format("%.2f",((DefaultEndgroup)endgroup).calculateMass() - (endgroup.getModification().getMass())));
            else
                sb.append(" + ").append(String.format("%.2f",((DefaultEndgroup)endgroup).calculateMass()));
        }
        // Ions are appended only when a modification with a non-empty ion list exists. Each ion's
        // string form is joined by a plus sign inside parentheses and followed by the charge sign,
        // so two ions A and B in positive mode give " + (A+B)+".
        if (endgroup.getModification() != null && endgroup.getModification().getIons() != null && !endgroup.getModification().getIons().isEmpty()) {
            sb.append(" + (");
            int i=0;
            for (MultipleElement ion: endgroup.getModification().getIons()) {
                if (i>0) sb.append('+');
                sb.append(ion);
                i++;
            }
            sb.append(')');
            sb.append(endgroup.getModification().isIonModePositive() ? "+" : "-");
        }
        return sb.toString();
    }

    public void setTreeNode(MutableTreeNode node) {
        this.treeNode = node;
    }

    /**
     * Stores both values on the endgroup, then calls nodeChanged so the tree recomputes and
     * repaints this node's toString label.
     */
    public void setSelectedDecomposition(Decomposition selected, MassSpectrometerModification mod) {
        endgroup.setSelectedDecomposition(selected);
        endgroup.setModification(mod);
        treeModel.nodeChanged(treeNode);
    }


    /**
     * returns the properties model to a JTree
     */
    public TreeModel getPropertiesModel() {
        // Builds a new model on every call, independent of the project tree. The local treeModel
        // hides the field of the same name.
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();
        DefaultTreeModel treeModel = new DefaultTreeModel(root);
        DefaultMutableTreeNode peaks = new DefaultMutableTreeNode("peaks");
        treeModel.insertNodeInto(peaks, root, root.getChildCount());
        DefaultMutableTreeNode weight = new DefaultMutableTreeNode("weight");
        // The parent must be a DefaultMutableTreeNode for this cast. When its user object is a
        // HomologuesSeries, the weight line compares the endgroup's peak count with the series'
        // peak count.
        DefaultMutableTreeNode parent = (DefaultMutableTreeNode)treeNode.getParent();
        if (parent.getUserObject() instanceof HomologuesSeries) {
            int peakCount = endgroup.getPeaks().size();
            int parentPeakCount = ((HomologuesSeries)parent.getUserObject()).getPeaks().size();
            // The percentage uses integer division and truncates: 3 of 8 peaks gives 300/8 = 37,
            // shown as "3/8 peaks (37%)".
            String info = peakCount+"/"+parentPeakCount + " peaks ("+100*peakCount/parentPeakCount+"%)";
            weight.setUserObject(info);
        } else {
            weight.setUserObject("" + endgroup.getPeaks().size() + " peaks");
        }
        // The weight summary becomes the first child of peaks, ahead of the individual peak nodes.
        treeModel.insertNodeInto(weight, peaks, peaks.getChildCount());
        for  (Peak peak : endgroup.getPeaks()) {
            ProjectTreeNode peakNode = new ProjectTreeNode(null, new PeakTreeNodeObject(peak),false, ProjectTreeNode.PEAK_NODE);
            treeModel.insertNodeInto(peakNode, peaks, peaks.getChildCount());
        }
        return treeModel;
    }

}
