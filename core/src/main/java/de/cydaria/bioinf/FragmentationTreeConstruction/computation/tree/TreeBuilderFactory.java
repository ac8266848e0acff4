package de.cydaria.bioinf.FragmentationTreeConstruction.computation.tree;

/**
 * Hands out the tree builder that computes fragmentation trees exactly.
 */
public class TreeBuilderFactory {

    private static final TreeBuilderFactory INSTANCE = new TreeBuilderFactory();

    private TreeBuilderFactory() {
    }

    public static TreeBuilderFactory getInstance() {
        return INSTANCE;
    }

    /**
     * a new {@link ExactTreeBuilder}
     */
    public TreeBuilder getTreeBuilder() {
        return new ExactTreeBuilder();
    }
}
