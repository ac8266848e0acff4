package de.cydaria.bioinf.fingerid.fingerprints;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.fingerprint.AbstractFingerprinter;
import org.openscience.cdk.fingerprint.IBitFingerprint;
import org.openscience.cdk.fingerprint.ICountFingerprint;
import org.openscience.cdk.fingerprint.IFingerprinter;
import org.openscience.cdk.fingerprint.MACCSFingerprinter;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.silent.SilentChemObjectBuilder;

import java.util.Map;

/**
 * CDK's MACCS keys (166 bits), computed on a copy of the structure with atom types and (Daylight)
 * aromaticity perceived, so the caller's structure is left unchanged. It wraps CDK's
 * MACCSFingerprinter rather than extending it: that class loads its key definitions relative to
 * its runtime class, which fails for a subclass in another package.
 */
public class FixedMACCSFingerprinter extends AbstractFingerprinter implements IFingerprinter {

    private final MACCSFingerprinter maccs = new MACCSFingerprinter(SilentChemObjectBuilder.getInstance());

    @Override
    public IBitFingerprint getBitFingerprint(IAtomContainer container) throws CDKException {
        return maccs.getBitFingerprint(Structures.prepare(container));
    }

    @Override
    public ICountFingerprint getCountFingerprint(IAtomContainer container) throws CDKException {
        return maccs.getCountFingerprint(Structures.prepare(container));
    }

    @Override
    public Map<String, Integer> getRawFingerprint(IAtomContainer container) throws CDKException {
        return maccs.getRawFingerprint(Structures.prepare(container));
    }

    @Override
    public int getSize() {
        return maccs.getSize();
    }
}
