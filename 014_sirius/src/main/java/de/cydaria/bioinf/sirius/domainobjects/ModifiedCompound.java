package de.cydaria.bioinf.sirius.domainobjects;

import java.util.List;

/**
 * The <code>ModifiedCompound</code> interface defines the adduct specific results from
 *  [M - nX]- to or from [nY + M]+ (where Y particles are added and X are removed) of running
 *  one of the steps from the <code>Algorithm</code>.
 */
public interface ModifiedCompound 
{
    /**
     * Candidates and modified peaks are raw lists, so their element types are not checked and
     * callers must cast.
     */
    List<ScoredCompoundCandidate> getCandidates();

    void setCandidates(List candidates);
    
    MassSpectrometerModification getModification();
    
    void setModification(MassSpectrometerModification modification);

    List<Peak> getModifiedPeaks();

    void setModifiedPeaks(List modifiedPeaks);
}
