package de.cydaria.bioinf.treealign.sparse;

import de.cydaria.bioinf.graphUtils.tree.TreeAdapter;
import de.cydaria.bioinf.treealign.DPTreeAlign;
import de.cydaria.bioinf.treealign.scoring.Scoring;

/**
 * The tree alignment of {@link DPTreeAlign}; with joins, a path of two edges on one side may be
 * aligned with one edge on the other.
 */
public class DPSparseTreeAlign<T> extends DPTreeAlign<T> {

    public DPSparseTreeAlign(Scoring<T> scoring, boolean useJoins, T rootLeft, T rootRight, TreeAdapter<T> adapter) {
        super(scoring, useJoins ? 2 : 1, false, rootLeft, rootRight, adapter);
    }
}
