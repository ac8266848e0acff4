package de.cydaria.bioinf.ChemistryBase.fp;

/**
 * A compound class of the ChemOnt ontology: the identifier (the number of "CHEMONTID:0000123"),
 * its name, the identifier of its parent class (-1 for the root) and a description.
 */
public class ClassyfireProperty extends MolecularProperty {

    protected final int chemontIdentifier;
    protected final String name;
    protected final String description;
    protected final int parentId;

    public ClassyfireProperty(int chemontIdentifier, String name, String description, int parentId) {
        this.chemontIdentifier = chemontIdentifier;
        this.name = name;
        this.description = description;
        this.parentId = parentId;
    }

    public int getChemontIdentifier() {
        return chemontIdentifier;
    }

    public String getName() {
        return name;
    }

    public int getParentId() {
        return parentId;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return name;
    }
}
