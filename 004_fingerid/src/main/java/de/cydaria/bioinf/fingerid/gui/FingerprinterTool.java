package de.cydaria.bioinf.fingerid.gui;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;

/**
 * A feature given as text: a SMARTS pattern. Its highlighting patterns are the SMARTS whose
 * matches show the feature in a structure.
 */
public class FingerprinterTool {

    private final SmartsFingerprinter fingerprinter;

    /**
     * @throws IllegalArgumentException if the pattern cannot be parsed
     */
    public FingerprinterTool(String pattern) {
        this.fingerprinter = new SmartsFingerprinter(pattern.trim());
    }

    public boolean matches(IAtomContainer molecule) throws CDKException {
        return fingerprinter.matches(molecule);
    }

    public String[] getHighlightingSmarts() {
        return new String[]{fingerprinter.getSmarts()};
    }
}
