/*
 * Describes a compound seen in a spectrum: its peaks, the modified compounds assigned to it, and
 * its mass and neutral mass. It also supplies two comparators for sorting compounds by either
 * mass.
 */
package de.cydaria.bioinf.sirius.domainobjects;

import java.util.Comparator;
import java.util.List;

public interface Compound 
{
    List<Peak> getPeaks();
    void setPeaks(List<Peak> peaks);
    List<ModifiedCompound> getModifiedCompounds();
    void setModifiedCompounds(List<ModifiedCompound> modifiedCompounds);
    void addModifiedCompound(ModifiedCompound modifiedCompound);
    boolean haveModificationsAssigned();
    int getPeaksCount();
    Double getMass();
    Double getNeutralMass();
    List<MassSpectrometerModification> getModifications();
    MassSpectrometerModification getModification();
    void clearModificationAssignement();
    void removePeak(Peak peak);
    int indexOf(Peak peak);
    void removeAllPeaks();

    /**
     * Sorts by neutral mass in ascending order. A compound with a null mass sorts after every
     * compound with a mass, and two nulls compare equal. Double.compare places NaN after every
     * other value.
     */
    Comparator<Compound> NeutralMassComparator = new Comparator<Compound>(){
        public int compare(Compound compound, Compound anotherCompound)
        {
            Double mass1 = compound.getNeutralMass();
            Double mass2 = anotherCompound.getNeutralMass();

            if (mass1 != null) {
                if (mass2 != null) {
                    return Double.compare(mass1, mass2);
                } else {
                    return -1;
                }
            }
            if (mass2 != null) {
                return 1;
            }
            return 0;
        }
    };

    /**
     * Same ordering as NeutralMassComparator but applied to getMass(), with nulls last.
     */
    Comparator<Compound> MassComparator = new Comparator<Compound>(){
        public int compare(Compound compound, Compound anotherCompound)
        {
            Double mass1 = compound.getMass();
            Double mass2 = anotherCompound.getMass();

            if (mass1 != null) {
                if (mass2 != null) {
                    return Double.compare(mass1, mass2);
                } else {
                    return -1;
                }
            }
            if (mass2 != null) {
                return 1;
            }
            return 0;
        }
    };
}
