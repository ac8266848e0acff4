package de.cydaria.bioinf.myxo.structure;

/**
 * The adduct of an experiment's ions. The modification mass is the mass the adduct adds to a
 * neutral molecule, e.g. 1.007276 for [M+H]+.
 */
public class Ionization
{
    private final double modificationMass;

    public Ionization(double modificationMass)
    {
        this.modificationMass = modificationMass;
    }

    public double getModificationMass() {
        return modificationMass;
    }
}
