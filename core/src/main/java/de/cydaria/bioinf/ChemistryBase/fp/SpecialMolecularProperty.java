package de.cydaria.bioinf.ChemistryBase.fp;

/**
 * A property known only by its description (e.g. a bit of a fingerprinter that gives no pattern).
 */
public class SpecialMolecularProperty extends MolecularProperty {

    protected final String description;

    public SpecialMolecularProperty(String description) {
        this.description = description;
    }

    @Override
    public String getDescription() {
        return description;
    }
}
