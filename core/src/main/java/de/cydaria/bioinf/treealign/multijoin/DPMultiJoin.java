package de.cydaria.bioinf.treealign.multijoin;

import de.cydaria.bioinf.graphUtils.tree.TreeAdapter;
import de.cydaria.bioinf.treealign.DPTreeAlign;
import de.cydaria.bioinf.treealign.scoring.Scoring;

/**
 * The tree alignment of {@link DPTreeAlign} in which a path of up to maxJoins edges on the left
 * may be aligned with a path of up to maxJoins edges on the right.
 */
public class DPMultiJoin<T> extends DPTreeAlign<T> {

    public DPMultiJoin(Scoring<T> scoring, int maxJoins, T rootLeft, T rootRight, TreeAdapter<T> adapter) {
        super(scoring, maxJoins, true, rootLeft, rootRight, adapter);
    }
}
