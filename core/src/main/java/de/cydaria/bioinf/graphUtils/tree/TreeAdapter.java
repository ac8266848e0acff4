package de.cydaria.bioinf.graphUtils.tree;

import java.util.List;

/**
 * Gives the children of a tree's vertices, so that tree algorithms can walk trees of any vertex
 * type.
 */
public interface TreeAdapter<T> {

    int getDegreeOf(T vertex);

    List<T> getChildrenOf(T vertex);
}
