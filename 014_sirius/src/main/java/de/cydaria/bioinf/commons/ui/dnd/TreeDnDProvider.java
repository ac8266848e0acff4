package de.cydaria.bioinf.commons.ui.dnd;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

/**
 * Gives drag and drop inside a tree its meaning: the values are the nodes of the visible rows,
 * and a drop inserts the dragged values at a row.
 *
 * @param <T> type of the tree's nodes
 */
public abstract class TreeDnDProvider<T> {

    protected JTree tree;

    public TreeDnDProvider(JTree tree) {
        this.tree = tree;
    }

    /** The nodes of all visible rows, top to bottom. */
    @SuppressWarnings("unchecked")
    public List<T> getValues() {
        List<T> values = new ArrayList<T>();
        for (int row = 0; row < tree.getRowCount(); row++) {
            TreePath path = tree.getPathForRow(row);
            values.add((T) path.getLastPathComponent());
        }
        return values;
    }

    /** The nodes of the selected rows, top to bottom. */
    @SuppressWarnings("unchecked")
    public List<T> getSelectedValues() {
        List<T> values = new ArrayList<T>();
        int[] rows = tree.getSelectionRows();
        if (rows != null) {
            java.util.Arrays.sort(rows);
            for (int row : rows) {
                values.add((T) tree.getPathForRow(row).getLastPathComponent());
            }
        }
        return values;
    }

    /** Inserts the dropped values at the given row. */
    public abstract void insertValuesAt(int row, List<T> values);
}
