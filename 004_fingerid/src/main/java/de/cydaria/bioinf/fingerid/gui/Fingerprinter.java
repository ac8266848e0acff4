package de.cydaria.bioinf.fingerid.gui;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;

/**
 * A single structural feature: tells whether a structure has it.
 */
public abstract class Fingerprinter {

    public abstract boolean matches(IAtomContainer molecule) throws CDKException;
}
