package de.cydaria.bioinf.fingerid.gui;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IChemObjectBuilder;
import org.openscience.cdk.smarts.SmartsPattern;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * A SMARTS query that can be switched to another pattern and that prepares each structure (ring
 * membership, aromaticity) only the first time it sees it, so many patterns can be matched
 * against the same structures quickly. A structure must not be changed after its first match.
 */
public class FasterSmartsQueryTool {

    private final IChemObjectBuilder builder;
    private final Set<IAtomContainer> prepared = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    private String smarts;
    private SmartsPattern pattern;

    /**
     * @throws IllegalArgumentException if the SMARTS cannot be parsed
     */
    public FasterSmartsQueryTool(String smarts, IChemObjectBuilder builder) {
        this.builder = builder;
        setSmarts(smarts);
    }

    /**
     * @throws IllegalArgumentException if the SMARTS cannot be parsed
     */
    public void setSmarts(String smarts) {
        this.pattern = SmartsPattern.create(smarts, builder).setPrepare(false);
        this.smarts = smarts;
    }

    public String getSmarts() {
        return smarts;
    }

    public boolean matches(IAtomContainer molecule) throws CDKException {
        if (prepared.add(molecule)) SmartsPattern.prepare(molecule);
        return pattern.matches(molecule);
    }
}
