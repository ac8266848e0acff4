/*
 * Collects one homologous series: its peaks, the peaks not assigned to it, its endgroups and the
 * candidate monomer decompositions. The monomer mass is derived from the endgroups' own peak
 * distances. Selecting a monomer decomposition pushes it down to every endgroup currently in the
 * list.
 */
package de.cydaria.bioinf.sirius.domainobjects;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.cydaria.bioinf.sirius.utils.CloningUtils;
import de.cydaria.bioinf.sirius.utils.UnableToCloneException;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("DefaultHomologuesSeries")
public class DefaultHomologuesSeries extends AbstractDomainObject implements HomologuesSeries{
    
    private List<Peak> peaks=new ArrayList<Peak>();
    /**
     * Leftover peaks; cloneCollections does not set them on the clone.
     */
    private List<Peak> unassignedpeaks=new ArrayList<Peak>();
    private List<Endgroup> endgroups = new ArrayList<Endgroup>();
    /**
     * Stays null until setMonomerDecompositions is called.
     */
    private List<Decomposition> decompositions = null;
    private Decomposition selectedDecomposition = null;
            

    public void setPeaks(List<Peak> peaks) {
        this.peaks = peaks;
    }

    public List<Peak> getPeaks() {
        return peaks;
    }

    public void setUnassignedPeaks(List<Peak> peaks) {
        this.unassignedpeaks = peaks;
    }

    public List<Peak> getUnassignedPeaks() {
        return unassignedpeaks;
    }

    
    public void setMonomerDecompositions(List<Decomposition> decompositions) {
        this.decompositions = decompositions;
    }

    public List<Decomposition> getMonomerDecompositions() {
        return decompositions;
    }

    public void setEndgroups(List<Endgroup> endgroups) {
        this.endgroups = endgroups;
    }

    public List<Endgroup> getEndgroups() {
        return endgroups;
    }

    /**
     * Only endgroups already in the list receive the decomposition; endgroups supplied later
     * through setEndgroups keep their own selection, so set endgroups first.
     */
    public void setSelectedMonomerDecomposition(Decomposition decomposition){
        selectedDecomposition = decomposition;
        for (Endgroup e: endgroups){
            e.setSelectedMonomerDecomposition(decomposition);
        }
    }
    public Decomposition getSelectedMonomerDecomposition(){
        return selectedDecomposition;
    }
    
    public double getMonomerMass(){
        return getEndgroupPeakDistanceMean();
    }
    
    
    /**
     * Mean of the endgroups' peak distances, weighted by their peak counts.
     */
    public double getEndgroupPeakDistanceMean(){
        // Weights use raw peak counts, not main-peak counts. Endgroups with 10 peaks at 44.0 and 5
        // peaks at 44.3 give (440 + 221.5) / 15 = 44.1.
        int weight;
        int sumweight =0;
        double mean;
        double sum=0;
        for (Endgroup e: endgroups){
                        weight=e.getPeakCount();
                       mean = e.getPeakDistance();
                       sumweight+=weight;
                       sum += mean*weight;
        }
        return sum/sumweight;
    }

    /**
     * Passes peaks, monomer decompositions and endgroups to CloningUtils.cloneCollection with
     * ArrayList as target; unassigned peaks and the selected decomposition are not set here.
     */
    @Override
    protected void cloneCollections(Object clonePrototype) throws UnableToCloneException {
       ((DefaultHomologuesSeries)clonePrototype).setPeaks((List<Peak>)CloningUtils.cloneCollection(peaks, ArrayList.class));
       ((DefaultHomologuesSeries)clonePrototype).setMonomerDecompositions((List<Decomposition>)CloningUtils.cloneCollection(decompositions, ArrayList.class));
       ((DefaultHomologuesSeries)clonePrototype).setEndgroups((List<Endgroup>)CloningUtils.cloneCollection(endgroups, ArrayList.class));
    }

    @Override
    protected Object getClonePrototype() {
        return new DefaultHomologuesSeries();
    }
    
    
    /**
     * Gives the selected DefaultDecomposition's sequence followed by the monomer mass in
     * parentheses, such as "(44.10n)"; otherwise gives just "44.10n".
     */
    @Override
    public String toString(){
        String s;
        if (selectedDecomposition!=null && selectedDecomposition instanceof DefaultDecomposition){
            s = ((DefaultDecomposition)selectedDecomposition).getSequence()+" (";
            s += String.format("%.2f",getMonomerMass())+"n)";
        } else {
            s = String.format("%.2f",getMonomerMass())+"n";            
        }
        return s;
    }
}
