package de.cydaria.bioinf.sirius.domainobjects;

/**
 * Settings for mass decomposition and for the mass and abundance tolerances at full and minimal
 * peak intensity.
 */
public interface AlgorithmSettings {

	/**
	 * returns the alphabet used for the algorithm
	 * @return
	 */
	public DecompositionAlphabet getAlphabet();
	/**
	 * defines the alphabet that is used for the algorithm
	 * @param decompositionAlphabet
	 */
	public void setAlphabet(DecompositionAlphabet decompositionAlphabet);
	
	/**
	 * returns the boundaries for the particular alphabet symbols
	 * @return
	 */
	public DecompositionAlphabetBoundaries getBoundaries();
	/**
	 * defines the boundaries for the particular alphabet symbols
	 * @param decompositionAlphabetBoundaries
	 */
	public void setBoundaries(DecompositionAlphabetBoundaries decompositionAlphabetBoundaries);
	
	/**
	 * Returns the decomposition blowup factor, e.g. a value of 1000 will assign a mass
	 * 100.2346 to node 100234
	 */
	public double getDecompositionBlowup();
	/**
	 * PolymerSumFormulaRunTask uses 1/blowup as the decomposition precision, and 1 when the blowup
	 * is 0.
	 */
	public void setDecompositionBlowup(double decompositionBlowup);

	/**
	 * Returns the peak shift tolerance, e.g. all peaks in a distributions are allowed to shift by
	 * several atoms
	 * @return
	 */
	public double getPeakShiftTolerance();
	public void setPeakShiftTolerance(double pstR);

	/**
	 * gives the mass precision at peak with full intensity
	 */
	public double getMassPrecisionAtFullIntensity();
	/**
	 * sets the mass precision at peak with full intensity
	 */
	public void setMassPrecisionAtFullIntensity(double massPrecisionAtFullIntensity);

	/**
	 * gives the mass precision at peak with minimal intensity
	 */
	public double getMassPrecisionAtMinIntensity();
	/**
	 * sets the mass precision at peak with minimal intensity
	 */
	public void setMassPrecisionAtMinIntensity(double massPrecisionAtMinIntensity);

	/**
	 * gives the abundance precision at peak with full intensity
	 * @return
	 */
	public double getAbundancePrecisionAtFullIntensity();
	/**
	 * sets the abundance precision at peak with full intensity
	 * @param abundancePrecisionAtFullIntensity
	 */
	public void setAbundancePrecisionAtFullIntensity(double abundancePrecisionAtFullIntensity);

	/**
	 * gives the abundance precision at peak with minimal intensity
	 * @return
	 */
	public double getAbundancePrecisionAtMinIntensity();
	/**
	 * sets the abundance precision at peak with minimal intensity
	 * @param abundancePrecisionAtMinIntensity
	 */
	public void setAbundancePrecisionAtMinIntensity(double abundancePrecisionAtMinIntensity);

	/**
	 * gives the abundance correction (0 for no correction) 
	 * @return
	 */
	public double getAbundanceCorrection();
	/**
	 * sets the abundance correction (0 for no correction)
	 * @param abundanceCorrection
	 */
	public void setAbundanceCorrection(double abundanceCorrection);

	/**
	 * Implementations are expected to return an independent copy of the settings.
	 */
	public Object clone();
	

	
}
