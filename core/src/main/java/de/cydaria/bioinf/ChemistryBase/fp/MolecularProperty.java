package de.cydaria.bioinf.ChemistryBase.fp;

/**
 * The meaning of one fingerprint bit.
 */
public abstract class MolecularProperty {

    public abstract String getDescription();

    @Override
    public String toString() {
        return getDescription();
    }
}
