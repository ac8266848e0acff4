/*
 * Supplies the label and the properties tree for an ion series node. The label is "IonSeries" plus
 * an optional index and the series' own string form. The properties tree lists the series' peaks
 * under a single peaks branch, rebuilt on every call.
 */
package de.cydaria.bioinf.sirius.ui.tree;

import de.cydaria.bioinf.sirius.domainobjects.IonSeries;
import de.cydaria.bioinf.sirius.domainobjects.Peak;

import java.util.Iterator;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;

/**
 * Class used as an <em>user-object</em> for a node in the project tree representing an ion series.
 */
public class IonSeriesTreeNodeObject extends TreeNodeObject {
    private IonSeries ionSeries;
    /**
     * -1 means no index was given, and toString then writes a bare @.
     */
    private int index = -1;

    public IonSeriesTreeNodeObject(IonSeries ionSeries) {
        this(ionSeries, -1);
    }

    public IonSeriesTreeNodeObject(IonSeries ionSeries, int index) {
        this.ionSeries = ionSeries;
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public Object getUserObject() {
        return ionSeries;
    }


    /**
     * Example: index 3 gives "IonSeries 3@" followed by the series' toString; index -1 gives
     * "IonSeries @" followed by it.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer("IonSeries");
        if (index != -1) sb.append(" ").append(index).append("@");
        else sb.append(" @");
        return sb.append(ionSeries).toString();
    }


    /**
     * returns the properties model to a JTree
     */
    public TreeModel getPropertiesModel() {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();
        DefaultTreeModel treeModel = new DefaultTreeModel(root);
        DefaultMutableTreeNode peaks = new DefaultMutableTreeNode("peaks");
        treeModel.insertNodeInto(peaks, root, root.getChildCount());
        // The iterator is raw, so each element is cast to Peak; an element of another type throws
        // a ClassCastException.
        for  (Iterator iter = ionSeries.getPeaks().iterator(); iter.hasNext(); ) {
            Peak peak = (Peak) iter.next();
            ProjectTreeNode peakNode = new ProjectTreeNode(null, new PeakTreeNodeObject(peak),false, ProjectTreeNode.PEAK_NODE);
            treeModel.insertNodeInto(peakNode, peaks, peaks.getChildCount());
        }
        return treeModel;
    }
}
