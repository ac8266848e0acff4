package de.cydaria.bioinf.ChemistryBase.fp;

/**
 * A bit that is set when the structure contains the given SMARTS pattern.
 */
public class SubstructureProperty extends MolecularProperty {

    protected final String smarts;
    protected final String description;

    public SubstructureProperty(String smarts, String description) {
        this.smarts = smarts;
        this.description = description;
    }

    public String getSmarts() {
        return smarts;
    }

    @Override
    public String getDescription() {
        return description;
    }
}
