package de.cydaria.bioinf.treealign.scoring;

import java.util.List;

/**
 * The scores of an alignment of two rooted trees; the higher the total, the better the
 * alignment. Apart from a root, a vertex stands for itself together with the edge leading to it.
 */
public interface Scoring<T> {

    /**
     * score of aligning the root of the left tree with the root of the right tree
     */
    float scoreRoots(T left, T right);

    /**
     * score of aligning two non-root vertices and their incoming edges
     */
    float match(T left, T right);

    /**
     * score of aligning a non-root vertex and its incoming edge with a gap
     */
    float gap(T vertex);

    /**
     * score of aligning two paths of edges, each joined into one edge. A path lists its vertices
     * top-down, each standing for its incoming edge; the last vertices of both paths are aligned
     * with each other, the ones above them are joined over. At least one path has two or more
     * vertices.
     */
    float join(List<T> leftPath, List<T> rightPath);
}
