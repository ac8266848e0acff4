package de.cydaria.bioinf.fingerid.fingerprints;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

/**
 * The structure fingerprints are computed on.
 */
public final class Structures {

    private static final Aromaticity AROMATICITY = new Aromaticity(ElectronDonation.daylight(), Cycles.or(Cycles.all(), Cycles.all(6)));

    private Structures() {
    }

    /**
     * a copy of the structure with atom types and (Daylight) aromaticity perceived; the given
     * structure is left unchanged
     */
    public static IAtomContainer prepare(IAtomContainer container) throws CDKException {
        final IAtomContainer mol;
        try {
            mol = container.clone();
        } catch (CloneNotSupportedException e) {
            throw new CDKException("cannot copy structure", e);
        }
        AtomContainerManipulator.percieveAtomTypesAndConfigureAtoms(mol);
        AROMATICITY.apply(mol);
        return mol;
    }
}
