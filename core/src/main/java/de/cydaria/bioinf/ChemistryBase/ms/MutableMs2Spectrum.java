/*
 * Adds MS/MS metadata to the changeable peak list it inherits. The defaults are precursor m/z 0,
 * collision energy none, ion count 0, no ionization and MS level 2. Constructors either take these
 * values from another Ms2Spectrum or set precursor, energy and level directly, and each setter
 * changes one field afterwards.
 */
package de.cydaria.bioinf.ChemistryBase.ms;

import de.cydaria.bioinf.ChemistryBase.chem.Ionization;
import de.cydaria.bioinf.ChemistryBase.ms.utils.SimpleMutableSpectrum;

/**
 * A fragmentation spectrum that can be changed: peaks plus precursor m/z, collision energy,
 * ionization, MS level (2 unless set) and total ion count.
 */
public class MutableMs2Spectrum extends SimpleMutableSpectrum implements Ms2Spectrum<Peak> {
    private double precursorMz = 0d;
    /**
     * Starts at the shared none() instance rather than null, so the energy prints as "none" until
     * it is set.
     */
    private CollisionEnergy collisionEnergy = CollisionEnergy.none();
    private double totalIonCount = 0d;
    /**
     * Stays null unless copied from an Ms2Spectrum or set, so callers must handle null.
     */
    private Ionization ionization = null;
    private int msLevel = 2;

    public MutableMs2Spectrum() {
        super();
    }

    /**
     * Copies the peaks; from an {@link Ms2Spectrum} also precursor, energy, ionization, level and
     * ion count.
     */
    public MutableMs2Spectrum(Spectrum<? extends Peak> spectrum) {
        super(spectrum);
        // Any other Spectrum, such as an MS1 scan, gives only its peaks, and every metadata field
        // keeps its default.
        if (spectrum instanceof Ms2Spectrum) {
            final Ms2Spectrum<?> ms2 = (Ms2Spectrum<?>) spectrum;
            this.precursorMz = ms2.getPrecursorMz();
            // The energy object is shared, not copied; CollisionEnergy has only final fields.
            this.collisionEnergy = ms2.getCollisionEnergy();
            this.totalIonCount = ms2.getTotalIonCount();
            this.ionization = ms2.getIonization();
            this.msLevel = ms2.getMsLevel();
        }
    }

    /**
     * This constructor leaves ionization null and the ion count 0, and stores the given energy
     * even if it is null.
     */
    public MutableMs2Spectrum(Spectrum<? extends Peak> spectrum, double precursorMz, CollisionEnergy collisionEnergy, int msLevel) {
        super(spectrum);
        this.precursorMz = precursorMz;
        this.collisionEnergy = collisionEnergy;
        this.msLevel = msLevel;
    }

    @Override
    public double getPrecursorMz() {
        return precursorMz;
    }

    public void setPrecursorMz(double precursorMz) {
        this.precursorMz = precursorMz;
    }

    @Override
    public CollisionEnergy getCollisionEnergy() {
        return collisionEnergy;
    }

    public void setCollisionEnergy(CollisionEnergy collisionEnergy) {
        this.collisionEnergy = collisionEnergy;
    }

    @Override
    public double getTotalIonCount() {
        return totalIonCount;
    }

    public void setTotalIonCount(double totalIonCount) {
        this.totalIonCount = totalIonCount;
    }

    @Override
    public Ionization getIonization() {
        return ionization;
    }

    public void setIonization(Ionization ionization) {
        this.ionization = ionization;
    }

    @Override
    public int getMsLevel() {
        return msLevel;
    }

    public void setMsLevel(int msLevel) {
        this.msLevel = msLevel;
    }
}
