package de.cydaria.bioinf.myxo.structure;

/**
 * A measurement whose spectra hold peaks of type P, all ionized the same way.
 */
public class Experiment<P>
{
    private final Ionization ionization;

    public Experiment(Ionization ionization)
    {
        this.ionization = ionization;
    }

    public Ionization getIonization() {
        return ionization;
    }
}
