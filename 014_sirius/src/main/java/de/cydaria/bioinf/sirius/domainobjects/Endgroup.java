package de.cydaria.bioinf.sirius.domainobjects;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 *	The <code>Endgroup</code> interface defines an endgroup and its results from the algorithm steps STEP2 and STEP3.
 */
public interface Endgroup
{
    /**
     * A comparator comparing two endgroups with regard to
     * their number of matching peaks.
     */
    public static final Comparator<Endgroup> SizeComparator = new Comparator<Endgroup>()
    {
        // Endgroups are ordered ascending by matched peak count, so sorting puts the endgroup with
        // the most matched peaks last. Use a reversed comparator to put the largest first.
        public int compare (Endgroup e1, Endgroup e2)
        {
            // Both counts are widened to double. Their order then matches plain int comparison,
            // and equal counts compare as 0, so a stable sort keeps their input order.
            return Double.compare(e1.getPeakCount(), e2.getPeakCount());
        }
    };   
    
    /**
     * Sets the list of matching peaks (algorithm output from STEP2)
     *
     * @param peaks List of peaks.
     */
    public void setPeaks(List<Peak> peaks);
    
    /**
     * Gets the list of matching peaks (algorithm output from STEP2)
     *
     * @return List of peaks.
     */    
    public List<Peak> getPeaks();
    
    /**
     * Sets the list of decomposition candidates from the algorithm step STEP3.
     * One endgroup has many decompositions.
     *
     * @param decompositions List of candidate decompositions.
     */
    public void setDecompositions(Map<MassSpectrometerModification, List<Decomposition>> decompositions);
    
    /**
     * Gets the list of decomposition candidates from the algorithm step STEP3.
     * One endgroup has many decompositions.
     *
     * @return List of candidate decompositions.
     */
    public Map<MassSpectrometerModification, List<Decomposition>> getDecompositions();
    
    /**
     * Gets the peak distance as the mean of the difference
     * of the exact peak masses to the fitted best peak masses.
     *
     * @return Peak distance.
     */
    public double getPeakDistance();
    
    /**
     * Gets the number of peaks that have been fitted to this endgroup in STEP2.
     *
     * @return Number matched of peaks.
     */
    public int getPeakCount();
    
    /**
     * Gets the mass (average) of the endgroup.
     *
     * @return Mass of the endgroup.
     */
    public double getMass();
    
    /**
     * Gets the mass spectrometer modification.
     *
     * @return Mass spectrometer modification.
     */
    public MassSpectrometerModification getModification();
    
    /**
     * Sets the mass spectrometer modification.
     *
     * @param modification Mass spectrometer modification.
     */
    public void setModification(MassSpectrometerModification modification);
    
    /**
     * Gets the selected decomposition globally for this endgroup 
     * after running the complete algorithm.
     *
     * @return Selected decomposition.
     */
    public Decomposition getSelectedMonomerDecomposition();
    
    /**
     * Sets the selected decomposition globally for this endgroup 
     * after running the complete algorithm.
     *
     * @param decomposition Selected decomposition.
     */
    public void setSelectedMonomerDecomposition(Decomposition decomposition);
    
    /**
     * Gets the selected (by user) decomposition.
     *
     * @return Selected decomposition.
     */
    public Decomposition getSelectedDecomposition();
    
    /**
     * Sets the selected (by user) decomposition.
     *
     * @param decomposition Selected decomposition.
     */
    public void setSelectedDecomposition(Decomposition decomposition);
}
