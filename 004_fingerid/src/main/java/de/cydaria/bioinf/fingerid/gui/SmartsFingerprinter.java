package de.cydaria.bioinf.fingerid.gui;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.silent.SilentChemObjectBuilder;

/**
 * The feature "structure contains the SMARTS pattern".
 */
public class SmartsFingerprinter extends Fingerprinter {

    private final FasterSmartsQueryTool query;

    /**
     * @throws IllegalArgumentException if the SMARTS cannot be parsed
     */
    public SmartsFingerprinter(String smarts) {
        this.query = new FasterSmartsQueryTool(smarts, SilentChemObjectBuilder.getInstance());
    }

    public String getSmarts() {
        return query.getSmarts();
    }

    @Override
    public boolean matches(IAtomContainer molecule) throws CDKException {
        return query.matches(molecule);
    }
}
