package de.cydaria.bioinf.sirius.domainobjects;

import java.util.Comparator;
import java.util.List;

/**
 *	The <code>HomologuesSeries</code> interface defines a homolog series of a polymer,
 *  including its repetition unit and monomers (after output of Step 4).
 */
public interface HomologuesSeries 
{
	/**
     * A comparator comparing two homologue series with regard to
     * their number of peaks.
     */
	public static final Comparator<HomologuesSeries> SizeComparator = new Comparator<HomologuesSeries>()
    {
        public int compare (HomologuesSeries s1, HomologuesSeries s2)
        {
            // Series are ordered ascending by peak count, so the largest series sorts last. A
            // series whose getPeaks returns null throws NullPointerException here.
            return Double.compare(s1.getPeaks().size(), s2.getPeaks().size()); 
        }
    };  	
	
	public void setPeaks(List<Peak> peaks);
	
	public List<Peak> getPeaks();
	
	public void setUnassignedPeaks(List<Peak> unassignedPeaks);
	
	public List<Peak> getUnassignedPeaks();
	
	public void setEndgroups(List<Endgroup> endgroups);
	
	public List<Endgroup> getEndgroups();
	
	public double getMonomerMass();
	
	public void setMonomerDecompositions(List<Decomposition> monomerDecompositions);
	
	public List<Decomposition> getMonomerDecompositions();
	
	public void setSelectedMonomerDecomposition(Decomposition decomposition);
	
	public Decomposition getSelectedMonomerDecomposition();		
}
