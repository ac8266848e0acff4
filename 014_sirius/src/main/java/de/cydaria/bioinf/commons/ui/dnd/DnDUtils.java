/*
 * Installs on a tree a TransferHandler that moves rows: dragging packs the provider's selected
 * values into one list under a flavour private to this class, and only drops carrying that flavour
 * are accepted. A drop turns the tree's drop location, a parent path and a child index, into a
 * visible row number and hands that row and the dragged list to provider.insertValuesAt, which
 * does the actual move.
 */
package de.cydaria.bioinf.commons.ui.dnd;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.List;

import javax.swing.DropMode;
import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

import org.apache.commons.logging.LogFactory;

/**
 * Turns on drag and drop of rows inside a tree; the provider carries out the drop.
 */
public final class DnDUtils {

    private static final DataFlavor ROWS_FLAVOR = new DataFlavor(List.class, "tree rows");

    private DnDUtils() {
    }

    /**
     * Finds the row of the parent's childIndex-th direct child by walking the rows below the
     * parent while they lie in its subtree, counting only direct children; past the last child,
     * the first row outside the subtree is returned. Example: parent on row 2, child A on row 3,
     * A's child on row 4, child B on row 5, childIndex 1: row 3 counts (seen becomes 1), row 4 is
     * skipped, row 5 is the match and is returned. A parent with no visible row gives the row
     * count, the end of the tree.
     */
    private static int insertionRow(JTree tree, TreePath parent, int childIndex) {
        int row = tree.getRowForPath(parent);
        if (row < 0) {
            return tree.getRowCount();
        }
        row++;
        int seen = 0;
        while (row < tree.getRowCount()) {
            TreePath p = tree.getPathForRow(row);
            if (!parent.isDescendant(p)) {
                break;
            }
            if (parent.equals(p.getParentPath())) {
                if (seen == childIndex) {
                    break;
                }
                seen++;
            }
            row++;
        }
        return row;
    }

    public static <T> void enableDnD(final TreeDnDProvider<T> provider, JTree tree) {
        tree.setDragEnabled(true);
        tree.setDropMode(DropMode.INSERT);
        tree.setTransferHandler(new TransferHandler() {
            private static final long serialVersionUID = 1L;

            @Override
            public int getSourceActions(JComponent c) {
                return MOVE;
            }

            @Override
            protected Transferable createTransferable(JComponent c) {
                // Read when the drag starts, so the drop gets the selection as it was at that
                // moment.
                final List<T> values = provider.getSelectedValues();
                return new Transferable() {
                    public DataFlavor[] getTransferDataFlavors() {
                        return new DataFlavor[]{ROWS_FLAVOR};
                    }

                    public boolean isDataFlavorSupported(DataFlavor flavor) {
                        return ROWS_FLAVOR.equals(flavor);
                    }

                    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
                        if (!isDataFlavorSupported(flavor)) {
                            throw new UnsupportedFlavorException(flavor);
                        }
                        return values;
                    }
                };
            }

            @Override
            public boolean canImport(TransferSupport support) {
                return support.isDrop() && support.isDataFlavorSupported(ROWS_FLAVOR);
            }

            @Override
            @SuppressWarnings("unchecked")
            public boolean importData(TransferSupport support) {
                if (!canImport(support)) {
                    return false;
                }
                JTree.DropLocation location = (JTree.DropLocation) support.getDropLocation();
                JTree target = (JTree) support.getComponent();
                // A negative child index is raised to 0, meaning before the parent's first child.
                int row = insertionRow(target, location.getPath(), Math.max(location.getChildIndex(), 0));
                try {
                    provider.insertValuesAt(row, (List<T>) support.getTransferable().getTransferData(ROWS_FLAVOR));
                    return true;
                } catch (Exception e) {
                    LogFactory.getLog(DnDUtils.class).warn("Could not insert dropped rows", e);
                    return false;
                }
            }
        });
    }
}
