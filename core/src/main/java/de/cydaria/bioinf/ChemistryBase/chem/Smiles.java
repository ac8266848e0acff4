package de.cydaria.bioinf.ChemistryBase.chem;

/**
 * A SMILES string, e.g. as annotation of an experiment or as a structure's notation.
 */
public class Smiles {

    public final String smiles;

    public Smiles(String smiles) {
        this.smiles = smiles;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof Smiles && java.util.Objects.equals(smiles, ((Smiles) o).smiles));
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hashCode(smiles);
    }

    @Override
    public String toString() {
        return smiles;
    }
}
