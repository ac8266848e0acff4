package de.cydaria.bioinf.fingerid.cli.tools.temp;

import java.util.ArrayList;
import java.util.List;

import org.openscience.cdk.CDKConstants;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

/**
 * Counts the atoms reachable from a start atom through atoms that are neither aromatic nor in a
 * ring. Branches count as well.
 */
public class LargestChain {

    public int calculate(IAtomContainer atomContainer) {

        IAtomContainer container;
        try {
            container = atomContainer.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }

        // backup of the visited flags (not restored afterwards)
        final boolean[] originalFlag4 = new boolean[container.getAtomCount()];
        for (int i = 0; i < originalFlag4.length; ++i) {
            originalFlag4[i] = container.getAtom(i).getFlag(CDKConstants.VISITED);
        }
        //      shaves the molecule from hydrogens, then performs a breadth-first-search starting from every
        //      not yet visited atom that is neither aromatic nor in a ring
        //      the biggest path length (= max atom count of all paths found) gets returned

        container = AtomContainerManipulator.removeHydrogens(container);
        int largestChainAtomsCount = 0;
        //reset visited flags of the molecule
        for (int i = 0; i < container.getAtomCount(); i++) {
            container.getAtom(i).setFlag(CDKConstants.VISITED, false);
        }
        // The start atom enters path and is marked visited before the search. For propane
        // started at a terminal carbon, path holds all three carbons.
        for (int i = 0; i < container.getAtomCount(); i++) {
            IAtom atomi = container.getAtom(i);
            //only unvisited atoms that are neither aromatic nor in a ring start a new path
            if (!atomi.getFlag(CDKConstants.ISAROMATIC) && !atomi.getFlag(CDKConstants.ISINRING)
                    & !atomi.getFlag(CDKConstants.VISITED)) {
                List<IAtom> startSphere = new ArrayList<>();
                List<IAtom> path = new ArrayList<>();
                startSphere.add(atomi);
                path.add(atomi);
                atomi.setFlag(CDKConstants.VISITED, true);
                try {
                    breadthFirstSearch(container, startSphere, path);
                } catch (CDKException e) {
                    throw new RuntimeException(e);
                }
                if (path.size() > largestChainAtomsCount) {
                    largestChainAtomsCount = path.size();
                }
            }
        }
        return largestChainAtomsCount;
    }


    /**
     * Recursion depth equals the number of sphere levels in the chain.
     */
    private void breadthFirstSearch(IAtomContainer container,List<IAtom> sphere, List<IAtom> path) throws CDKException {
        //performs a breadth-first-search starting from the atoms of the given sphere
        //and adds every reached unvisited atom that is neither aromatic nor in a ring to the path

        List<IAtom> newSphere = new ArrayList<>();
        for (int i = 0; i < sphere.size(); i++) {
            //for each atom of the increasing sphere, search for child atoms
            IAtom atom = sphere.get(i);
            List<IBond> bonds = container.getConnectedBondsList(atom);
            for (IBond bond : bonds) {
                IAtom nextAtom = bond.getConnectedAtom(atom);
                if (!nextAtom.getFlag(CDKConstants.ISAROMATIC) && !nextAtom.getFlag(CDKConstants.ISINRING)
                        & !nextAtom.getFlag(CDKConstants.VISITED)) {
                    //this child atom is unvisited, not aromatic and not in a ring, so add it to the path
                    path.add(nextAtom);
                    // Visited atoms are skipped as start atoms in calculate, so each chain is
                    // searched once.
                    nextAtom.setFlag(CDKConstants.VISITED, true);
                    // An atom with a single bond is terminal, so it has nothing further to expand.
                    if (container.getConnectedBondsCount(nextAtom) > 1) {
                        //this child atom has more than one bond. acknowledge it and search later for further children in "newSphere"
                        newSphere.add(nextAtom);
                    }
                } else {
                    //atom got already visited or is not part of the aliphatic chain
                    nextAtom.setFlag(CDKConstants.VISITED, true);
                }
            }
        }
        if (newSphere.size() > 0) {
            breadthFirstSearch(container, newSphere, path);
        }
    }

}
