package de.cydaria.bioinf.fingerid.fingerprints;

import org.openscience.cdk.aromaticity.Aromaticity;
import org.openscience.cdk.aromaticity.ElectronDonation;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.fingerprint.AbstractFingerprinter;
import org.openscience.cdk.fingerprint.IBitFingerprint;
import org.openscience.cdk.fingerprint.ICountFingerprint;
import org.openscience.cdk.fingerprint.IFingerprinter;
import org.openscience.cdk.fingerprint.MACCSFingerprinter;
import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.tools.manipulator.AtomContainerManipulator;

import java.util.Map;

/**
 * CDK's MACCS keys (166 bits), computed on a copy of the structure with atom types and (Daylight)
 * aromaticity perceived, so the caller's structure is left unchanged. It wraps CDK's
 * MACCSFingerprinter rather than extending it: that class loads its key definitions relative to
 * its runtime class, which fails for a subclass in another package.
 */
public class FixedMACCSFingerprinter extends AbstractFingerprinter implements IFingerprinter {

    private static final Aromaticity AROMATICITY = new Aromaticity(ElectronDonation.daylight(), Cycles.or(Cycles.all(), Cycles.all(6)));

    private final MACCSFingerprinter maccs = new MACCSFingerprinter(SilentChemObjectBuilder.getInstance());

    @Override
    public IBitFingerprint getBitFingerprint(IAtomContainer container) throws CDKException {
        return maccs.getBitFingerprint(prepare(container));
    }

    @Override
    public ICountFingerprint getCountFingerprint(IAtomContainer container) throws CDKException {
        return maccs.getCountFingerprint(prepare(container));
    }

    @Override
    public Map<String, Integer> getRawFingerprint(IAtomContainer container) throws CDKException {
        return maccs.getRawFingerprint(prepare(container));
    }

    @Override
    public int getSize() {
        return maccs.getSize();
    }

    private static IAtomContainer prepare(IAtomContainer container) throws CDKException {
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
