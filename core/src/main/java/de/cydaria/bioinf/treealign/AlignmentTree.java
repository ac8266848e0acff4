package de.cydaria.bioinf.treealign;

import java.util.ArrayList;
import java.util.List;

/**
 * An alignment of two trees as a tree of vertex pairs. The root pairs both roots; a node with
 * one side null aligns a vertex with a gap. Leaving out the null sides, the left (right) sides
 * keep the ancestry of the left (right) tree.
 */
public class AlignmentTree<T> {
    private final Node<T> root;

    AlignmentTree(Node<T> root) {
        this.root = root;
    }

    /**
     * the node of both roots, null if nothing was aligned
     */
    public Node<T> getRoot() {
        return root;
    }

    /**
     * A pair of aligned vertices; left or right is null for a gap.
     */
    public static class Node<T> {
        public final T left, right;
        private final List<Node<T>> children = new ArrayList<>();

        Node(T left, T right) {
            this.left = left;
            this.right = right;
        }

        public List<Node<T>> children() {
            return children;
        }

        @Override
        public String toString() {
            return left + " ~ " + right;
        }
    }
}
