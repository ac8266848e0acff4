package de.cydaria.bioinf.treealign;

import de.cydaria.bioinf.graphUtils.tree.TreeAdapter;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Builds the {@link AlignmentTree} an algorithm reports. The algorithm opens a node with
 * {@link #enter}, fills it with nested nodes and deleted subtrees, and closes it with
 * {@link #leave}; the first node entered is the root.
 */
public class AlignmentTreeBacktrace<T> {
    private final TreeAdapter<T> adapter;
    private final Deque<AlignmentTree.Node<T>> open = new ArrayDeque<>();
    private AlignmentTree.Node<T> root;

    public AlignmentTreeBacktrace(TreeAdapter<T> adapter) {
        this.adapter = adapter;
    }

    /**
     * opens a node pairing left with right (one of them null for a gap) below the open node
     */
    public void enter(T left, T right) {
        open.push(add(left, right));
    }

    /**
     * closes the node opened last
     */
    public void leave() {
        open.pop();
    }

    /**
     * adds the subtree of a left vertex, aligned with gaps only, below the open node
     */
    public void deleteLeft(T vertex) {
        delete(vertex, true);
    }

    /**
     * adds the subtree of a right vertex, aligned with gaps only, below the open node
     */
    public void deleteRight(T vertex) {
        delete(vertex, false);
    }

    public AlignmentTree<T> getAlignmentTree() {
        return new AlignmentTree<>(root);
    }

    private void delete(T vertex, boolean leftSide) {
        enter(leftSide ? vertex : null, leftSide ? null : vertex);
        for (T child : adapter.getChildrenOf(vertex)) delete(child, leftSide);
        leave();
    }

    private AlignmentTree.Node<T> add(T left, T right) {
        final AlignmentTree.Node<T> node = new AlignmentTree.Node<>(left, right);
        if (open.isEmpty()) root = node;
        else open.peek().children().add(node);
        return node;
    }
}
