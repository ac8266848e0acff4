/*
 * Mutable holder of decomposition and precision settings. Copies are made by the reflective clone
 * of AbstractDomainObject: getClonePrototype gives an empty instance from the private constructor,
 * and each non-static field is then copied into it according to its type. None of the fields is a
 * collection, so cloneCollections has nothing to do. The XStream alias sets the XML element name
 * used for this class.
 */
package de.cydaria.bioinf.sirius.domainobjects;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.cydaria.bioinf.sirius.utils.UnableToCloneException;

@XStreamAlias("DefaultAlgorithmSettings")
public class DefaultAlgorithmSettings
	extends AbstractDomainObject
	implements AlgorithmSettings
{

	private DecompositionAlphabet decompositionAlphabet;
	private DecompositionAlphabetBoundaries decompositionAlphabetBoundaries;
	/**
	 * The run task uses 1/blowup as the decomposition precision and treats 0 as precision 1.
	 */
	private double decompositionBlowup;
	/**
	 * This is not a constructor parameter, so it stays 0 until setPeakShiftTolerance is called.
	 */
	private double peakShiftTolerance;

	private double massPrecisionAtFullIntensity;
	private double massPrecisionAtMinIntensity;
	private double abundancePrecisionAtFullIntensity;
	private double abundancePrecisionAtMinIntensity;
	private double abundanceCorrection;
	
	/**
	 * Sets every field except peakShiftTolerance.
	 */
	public DefaultAlgorithmSettings(
			DecompositionAlphabet decompositionAlphabet, 
			DecompositionAlphabetBoundaries decompositionBoundaries, double decompositionBlowup, double massPrecisionAtFullIntensity,
			double massPrecisionAtMinIntensity,
			double abundancePrecisionAtFullIntensity,
			double abundancePrecisionAtMinIntensity,
			double abundanceCorrection) 
	{
		this.decompositionAlphabet = decompositionAlphabet;
		this.decompositionAlphabetBoundaries = decompositionBoundaries;
		this.decompositionBlowup = decompositionBlowup;
		this.massPrecisionAtFullIntensity = massPrecisionAtFullIntensity;
		this.massPrecisionAtMinIntensity = massPrecisionAtMinIntensity;
		this.abundancePrecisionAtFullIntensity = abundancePrecisionAtFullIntensity;
		this.abundancePrecisionAtMinIntensity = abundancePrecisionAtMinIntensity;
		this.abundanceCorrection = abundanceCorrection;
	}

	/**
	 * Used as the clone prototype; all its fields start as null or 0 until the reflective clone
	 * fills them in.
	 */
	private DefaultAlgorithmSettings() {
	
	}

	
	public DecompositionAlphabet getAlphabet() {
		return this.decompositionAlphabet;
	}
		
	public void setAlphabet(DecompositionAlphabet decompositionAlphabet) {
		this.decompositionAlphabet = decompositionAlphabet;
	}


	public DecompositionAlphabetBoundaries getBoundaries() {
		return decompositionAlphabetBoundaries;
	}


	public void setBoundaries(DecompositionAlphabetBoundaries decompositionAlphabetBoundaries) {
		this.decompositionAlphabetBoundaries = decompositionAlphabetBoundaries;
	}


	public double getDecompositionBlowup() {
		return decompositionBlowup;
	}

	public void setDecompositionBlowup(double decompositionBlowup) {
		this.decompositionBlowup = decompositionBlowup;
	}

	public double getPeakShiftTolerance() {
		return peakShiftTolerance;
	}


	public void setPeakShiftTolerance(double peakShiftTolerance) {
		this.peakShiftTolerance = peakShiftTolerance;
	}


	/**
	 * AbstractDomainObject.clone skips collection-typed fields, so any such field added to this
	 * class would have to be copied here or it stays null in the clone.
	 */
	protected void cloneCollections(Object clonePrototype)
		throws UnableToCloneException 
	{

	}

	protected Object getClonePrototype() 
	{
		return new DefaultAlgorithmSettings();
	}


	/**
	 * Prints only the alphabet, boundaries, blowup and the two mass precisions; the peak shift
	 * tolerance and the abundance settings are left out.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append('[').append(decompositionAlphabet).append(", ");
		sb.append(decompositionAlphabetBoundaries).append(", ").append(decompositionBlowup).append(", ");
		sb.append(massPrecisionAtFullIntensity).append(", ").append(massPrecisionAtMinIntensity);
		sb.append("]\n");
		return sb.toString();
	}

	public double getMassPrecisionAtFullIntensity() {
		return massPrecisionAtFullIntensity;
	}

	public void setMassPrecisionAtFullIntensity(double massPrecisionAtFullIntensity) {
		this.massPrecisionAtFullIntensity = massPrecisionAtFullIntensity;
	}

	public double getMassPrecisionAtMinIntensity() {
		return massPrecisionAtMinIntensity;
	}

	public void setMassPrecisionAtMinIntensity(double massPrecisionAtMinIntensity) {
		this.massPrecisionAtMinIntensity = massPrecisionAtMinIntensity;
	}

	public double getAbundancePrecisionAtFullIntensity() {
		return abundancePrecisionAtFullIntensity;
	}

	public void setAbundancePrecisionAtFullIntensity(double abundancePrecisionAtFullIntensity) {
		this.abundancePrecisionAtFullIntensity = abundancePrecisionAtFullIntensity;
	}

	public double getAbundancePrecisionAtMinIntensity() {
		return abundancePrecisionAtMinIntensity;
	}

	public void setAbundancePrecisionAtMinIntensity(double abundancePrecisionAtMinIntensity) {
		this.abundancePrecisionAtMinIntensity = abundancePrecisionAtMinIntensity;
	}

	public double getAbundanceCorrection() {
		return abundanceCorrection;
	}

	public void setAbundanceCorrection(double abundanceCorrection) {
		this.abundanceCorrection = abundanceCorrection;
	}

}
