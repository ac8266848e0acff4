/*
 * Links one modification of a compound to the results found under it. IdentificationRunTask sets
 * the modified peaks to the compound's normalised peak list and the candidates to the scored
 * decompositions for that modification.
 */
package de.cydaria.bioinf.sirius.domainobjects;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.cydaria.bioinf.sirius.utils.CloningUtils;
import de.cydaria.bioinf.sirius.utils.UnableToCloneException;

import java.util.ArrayList;
import java.util.List;

/**
 * A compound seen under one modification: the peaks it gives under that modification and the
 * scored sum formula candidates found for them.
 */
@XStreamAlias("DefaultModifiedCompound")
public class DefaultModifiedCompound extends AbstractDomainObject implements ModifiedCompound {

    private MassSpectrometerModification modification;
    private List<Peak> modifiedPeaks = new ArrayList<Peak>();
    private List<ScoredCompoundCandidate> candidates = new ArrayList<ScoredCompoundCandidate>();

    public DefaultModifiedCompound(MassSpectrometerModification modification) {
        this.modification = modification;
    }

    private DefaultModifiedCompound() {
    }

    public List<ScoredCompoundCandidate> getCandidates() {
        return candidates;
    }

    /**
     * The raw list is stored unchecked, so an element of the wrong type only fails when it is read
     * as a ScoredCompoundCandidate.
     */
    @SuppressWarnings("unchecked")
    public void setCandidates(List candidates) {
        this.candidates = candidates;
    }

    public MassSpectrometerModification getModification() {
        return modification;
    }

    public void setModification(MassSpectrometerModification modification) {
        this.modification = modification;
    }

    public List<Peak> getModifiedPeaks() {
        return modifiedPeaks;
    }

    /**
     * IdentificationRunTask passes the same list object to every modification of a compound, so
     * those compounds share it.
     */
    @SuppressWarnings("unchecked")
    public void setModifiedPeaks(List modifiedPeaks) {
        this.modifiedPeaks = modifiedPeaks;
    }

    /**
     * String.valueOf yields "null" rather than throwing when no modification is set; otherwise
     * this returns the label, e.g. [M+H]+.
     */
    @Override
    public String toString() {
        return String.valueOf(modification);
    }

    /**
     * The clone gets new ArrayLists, so changes to its lists do not reach this object.
     */
    @SuppressWarnings("unchecked")
    protected void cloneCollections(Object clonePrototype) throws UnableToCloneException {
        DefaultModifiedCompound clone = (DefaultModifiedCompound) clonePrototype;
        clone.modifiedPeaks = (List<Peak>) CloningUtils.cloneCollection(modifiedPeaks, ArrayList.class);
        clone.candidates = (List<ScoredCompoundCandidate>) CloningUtils.cloneCollection(candidates, ArrayList.class);
    }

    protected Object getClonePrototype() {
        return new DefaultModifiedCompound();
    }
}
