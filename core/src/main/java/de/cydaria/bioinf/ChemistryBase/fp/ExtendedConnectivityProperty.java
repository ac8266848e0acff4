package de.cydaria.bioinf.ChemistryBase.fp;

/**
 * A bit that is set when the structure has a circular atom environment (ECFP) with the given hash.
 */
public class ExtendedConnectivityProperty extends MolecularProperty {

    protected final int hash;

    public ExtendedConnectivityProperty(int hash) {
        this.hash = hash;
    }

    public int getHash() {
        return hash;
    }

    @Override
    public String getDescription() {
        return "ECFP " + hash;
    }
}
