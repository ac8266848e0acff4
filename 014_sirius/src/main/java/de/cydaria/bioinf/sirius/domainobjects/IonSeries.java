/*
 * Declares an ion series as a peak list with an offset, several peak-distance statistics, and
 * separate monomer and endgroup decomposition lists, each replaced as a whole.
 */
package de.cydaria.bioinf.sirius.domainobjects;

import java.util.List;

/**
 *	The <code>IonSeries</code> interface defines an ion series and its components
 *  decompositions.
 */
public interface IonSeries 
{
	public void setPeaks(List<Peak> peaks);
	
	public List<Peak> getPeaks();
	
	public double getSeriesOffset();
	
	public double getPeakDistanceMean();
	
	/**
	 * The percentile arrives as an int; its accepted range is left to implementations.
	 */
	public double getPeakDistancePercentil(int percentile);
	
	public double getPeakDistanceMedian();
	
	public double getPeakDistance();
	
	public void setMonomerDecompositions(List<Decomposition> monomerDecompositions);
	
	public List<Decomposition> getMonomerDecompositions();
	
	public void setEndgroupDecompositions(List<Decomposition> endgroupDecompositions);
	
	public List<Decomposition> getEndgroupDecompositions();	
}
