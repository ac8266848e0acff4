package de.cydaria.bioinf.sirius.domainobjects;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.cydaria.bioinf.sirius.utils.CloningUtils;
import de.cydaria.bioinf.sirius.utils.UnableToCloneException;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes how a given ionized molecule (mass) is related to its modifications (chemical compounds that
 * can be results of the ionization) and formulae decompositions.
 *
 *
 */
@XStreamAlias("DefaultCompound")
public class DefaultCompound extends AbstractDomainObject implements Compound {

    /**
     * The first peak is taken as the observed mass of the molecule.
     */
    private List<Peak> peaks;
    private List<ModifiedCompound> modifiedCompounds;


    public DefaultCompound() {
        peaks = new ArrayList<Peak>();
        modifiedCompounds = new ArrayList<ModifiedCompound>();
    }

    /**
     * Both lists are kept as passed in and are not copied.
     */
    public DefaultCompound(List<Peak> peaks, List<ModifiedCompound> modifiedCompounds) {
        this.peaks = peaks;
        this.modifiedCompounds = modifiedCompounds;
    }

    /**
     * The clone gets its own copies of both lists, so changing them does not affect this compound.
     */
    protected void cloneCollections(Object clonePrototype)
            throws UnableToCloneException { 
        ((DefaultCompound) clonePrototype).setPeaks(
                (List) CloningUtils.cloneCollection(peaks, ArrayList.class)
        );
        ((DefaultCompound) clonePrototype).setModifiedCompounds(
                (List) CloningUtils.cloneCollection(modifiedCompounds, ArrayList.class)
        );
    }

    protected Object getClonePrototype() {
        return new DefaultCompound();
    }


    public List<Peak> getPeaks() {
        return peaks;
    }

    public void setPeaks(List<Peak> peaks) {
        this.peaks = peaks;
    }

    public List<ModifiedCompound> getModifiedCompounds() {
        return modifiedCompounds;
    }

    public void setModifiedCompounds(List<ModifiedCompound> modifiedCompounds) {
        this.modifiedCompounds = modifiedCompounds;
    }

    /**
     * Adds a modified compound to this compound.
     */
    public void addModifiedCompound(ModifiedCompound compound) {
        modifiedCompounds.add(compound);
    }


    /**
     * Checks if molecule is decomposed to formula.
     *
     * @return true iff at least one modification of molecule can be analyzed
     */
    public boolean haveModificationsAssigned() {
        return !modifiedCompounds.isEmpty();
    }

    /**
     * Gets number of peaks
     *
     * @return number of peaks that originate from the molecule
     */
    public int getPeaksCount() {
        return peaks.size();
    }

    /**
     * Gets observed mass. Returns null if this molecules does not have peaks.
     */
    public Double getMass() {
        return (getPeaksCount()>0) ? peaks.get(0).getMass() : null;
    }

    /**
     * Gets neutral mass. Returns null if this molecules does not have peaks or unknown modification
     */
    public Double getNeutralMass() {
        Double mass = getMass();
        if (mass!=null) {
            MassSpectrometerModification modification = getModification();
            if (modification !=null) {
                // Neutral mass = observed mass * charge - modification mass. For example, 100.0 *
                // 2 - 2.0 = 198.0. It is applied only when exactly one modification is assigned;
                // otherwise the observed mass is returned.
                mass = (mass*modification.getCharge() - modification.getMass()) ;
            }
        }
        return mass;
    }


    /**
     * Gets list of modifications. Returns empty list if this molecules is not fully decomposed.
     *
     * @see #haveModificationsAssigned()
     */
    public List<MassSpectrometerModification> getModifications() {
        List<MassSpectrometerModification> modifications = new ArrayList<MassSpectrometerModification>();
        // Guards against a null list set through setModifiedCompounds.
        if (modifiedCompounds!=null) {
            for (ModifiedCompound modifiedCompound : modifiedCompounds) {
                modifications.add(modifiedCompound.getModification());
            }
        }
        return modifications;
    }

    /**
     * Gets unique modification. Returns null unless exactly one modification is assigned.
     *
     * @see #getModifications()
     */
    public MassSpectrometerModification getModification() {
        List<MassSpectrometerModification> modifications = getModifications();
        // With two or more modifications there is no unique one, so null is returned.
        return (modifications.size()==1) ? modifications.get(0) : null;
    }

    /**
     * Removes any modification assignment
     */
    public void clearModificationAssignement() {
        modifiedCompounds.clear();
    }

    /**
     * Returns a string representation of this molecule. The text has a form of <code>m(k1k2k3)</code> where
     * <code>m</code> is a real observed molecule mass and <code>k1, k2,</code> etc. are ionization modifications,
     * or <code>m(?)</code> if no modification is assigned.
     */
    public String toString() {
        // For example "180.06(?)" with no modification. With no peaks the mass part is left out,
        // giving "(?)".
        StringBuffer sb = new StringBuffer();
        if (peaks.size()>0) {
            sb.append(peaks.get(0).getMass());
        }
        sb.append('(');
        List<MassSpectrometerModification> modifications = getModifications();
        if (modifications!=null && !modifications.isEmpty()) {
            for (MassSpectrometerModification modification:modifications) {
                sb.append(modification);
            }
        } else {
            sb.append('?');
        }
        sb.append(')');
        return sb.toString();
    }

    public void removePeak(Peak peak) {
        peaks.remove(peak);
    }

    public int indexOf(Peak peak) {
        return peaks.indexOf(peak);
    }

    public void removeAllPeaks() {
        peaks.clear();
    }

}
