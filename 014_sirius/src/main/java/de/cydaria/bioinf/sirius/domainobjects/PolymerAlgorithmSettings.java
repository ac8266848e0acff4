/*
 * Declares the polymer pipeline's parameters as getter and setter pairs: a decomposition alphabet
 * with its boundaries, a second alphabet with boundaries for endgroups, and six numeric tuning
 * values.
 */
package de.cydaria.bioinf.sirius.domainobjects;

/**
 * The <code>PolymerAlgorithmSettings</code> interface contains important algorithm 
 * parameter necessary for the polymer algorithm pipeline.
 */
public interface PolymerAlgorithmSettings
{
	
	public DecompositionAlphabet getAlphabet();
	
	public void setAlphabet(DecompositionAlphabet alphabet);

	public DecompositionAlphabetBoundaries getBoundaries();
	
	public void setBoundaries(DecompositionAlphabetBoundaries boundaries);

	/**
	 * The endgroup alphabet and boundaries have their own accessors, apart from the main pair.
	 */
	public DecompositionAlphabet getEndgroupAlphabet();
	
	public void setEndgroupAlphabet(DecompositionAlphabet alphabet);

	public DecompositionAlphabetBoundaries getEndgroupBoundaries();
	
	public void setEndgroupBoundaries(DecompositionAlphabetBoundaries boundaries);
	
	public double getDecompositionBlowup();
	
	public void setDecompositionBlowup(double decompositionBlowup);
	
	public double getShiftOverrunMargin();
	
	public void setShiftOverrunMargin(double shiftOverrunMargin);
	
	public double getMinimalShiftPortion();
	
	public void setMinimalShiftPortion(double minimalShiftPortion);
	
	public double getPeakShiftTolerance();
	
	public void setPeakShiftTolerance(double peakShiftTolerance);
	
	public double getUnassignedPeakThreshold();
	
	public void setUnassignedPeakThreshold(double unassignedPeakThreshold);

	public double getMinimalPeakShift();
	
	public void setMinimalPeakShift(double minimalPeakShift);
	
	/**
	 * Redeclared as public so that code holding only this interface can call clone, since
	 * Object.clone itself is protected.
	 */
	public Object clone();
}
