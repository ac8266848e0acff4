package de.cydaria.bioinf.FragmentationTreeConstruction.ftheuristics;

import de.cydaria.bioinf.ChemistryBase.ms.ft.FGraph;
import de.cydaria.bioinf.ChemistryBase.ms.ft.Fragment;
import de.cydaria.bioinf.ChemistryBase.ms.ft.Loss;

/**
 * Critical path insertion where a path is also worth what its fragments gain by adopting tree
 * fragments: a fragment of the path becomes the parent of every tree fragment it has a heavier
 * loss to than the tree fragment's current one.
 */
public class CriticalPathInsertionHeuristic2 extends CriticalPathInsertionHeuristic {

    public CriticalPathInsertionHeuristic2(FGraph graph) {
        super(graph);
    }

    @Override
    protected double bonus(Fragment f) {
        return adoptionGain(f);
    }

    @Override
    protected void add(Loss loss) {
        insert(loss);
    }
}
