package de.cydaria.bioinf.ChemistryBase.ms;

import de.cydaria.bioinf.ChemistryBase.chem.Ionization;

/**
 * A fragmentation spectrum: its peaks and how they were measured.
 */
public interface Ms2Spectrum<T extends Peak> extends Spectrum<T> {

    double getPrecursorMz();

    CollisionEnergy getCollisionEnergy();

    double getTotalIonCount();

    Ionization getIonization();

    int getMsLevel();
}
