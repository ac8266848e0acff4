/*
 * Gathers what a project file stores about its settings into one XStream-mapped bean: mass
 * spectrometer and export settings, the symbols, lower and upper bounds of two decomposition
 * alphabets, precision and correction values, modification ion sequences, an atom ordering, and
 * three flags saying whether defaults are used. Every field starts as null and holds only what a
 * setter or the deserializer puts there; getters return the stored objects themselves, so a caller
 * changing a returned list changes this object too.
 */
package de.cydaria.bioinf.sirius.domainobjects;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.List;

/**
 * The class stores the settings saved in the project file 
 */
@XStreamAlias("ProjectSettings")
public class ProjectSettings {
	
	/**
	 * Declared as the concrete DefaultMassSpectrometerSettings while the accessors use the
	 * interface; the alias sets the element name written for this field.
	 */
	@XStreamAlias("MassSpectrometerSettings")
	private DefaultMassSpectrometerSettings msSettings;
	
	@XStreamAlias("ExportSettings")
	private ExportSettings exportSettings;
	
	/**
	 * Symbols, minima and maxima are three independent lists; nothing here checks that they have
	 * the same length.
	 */
	private List<String> decompositionAlphabetSymbols;
	private List<Integer> decompositionAlphabetMinimas;
	private List<Integer> decompositionAlphabetMaximas;
	
	private List<String> decompositionEndgroupAlphabetSymbols;
	private List<Integer> decompositionEndgroupAlphabetMinimas;
	private List<Integer> decompositionEndgroupAlphabetMaximas;
	
	/**
	 * Boxed Doubles, so a value never set stays null; unboxing it into a double, as
	 * PolymerAlgorithmSettings expects, throws NullPointerException.
	 */
	private Double decompositionBlowup;
	private Double peakShiftTolerance;

	private Double massPrecisionAtFullIntensity;
	private Double massPrecisionAtMinIntensity;
	
	private Double abundancePrecisionAtFullIntensity;
	private Double abundancePrecisionAtMinIntensity;
	private Double abundanceCorrection;
	
	private List<String> modificationIonsSequences;
	
	/**
	 * The three flags are Boolean objects and are null until set, so testing one directly in a
	 * condition can throw NullPointerException.
	 */
	private Boolean shouldUseDefaultMassSpectrometerSettings;
	private Boolean shouldUseDefaultAlgorithmSettings;
	private Boolean shouldUseDefaultExportSettings;
	
	private List<String> atomsOrderInChemicalSequence;
	
	public MassSpectrometerSettings getMassSpectrometerSettings(){
		return this.msSettings;
	}
	
	public ExportSettings getExportSettings(){
		return this.exportSettings;
	}
	
	public List<String> getModificationIonsSequences() {
		return modificationIonsSequences;
	}

	public void setModificationIonsSequences(
			List<String> modificationIonsSequences) {
		this.modificationIonsSequences = modificationIonsSequences;
	}
	
	public Boolean isDefaultAlgorithmSettingsUsed() {
		return shouldUseDefaultAlgorithmSettings;
	}

	/**
	 * Takes a primitive boolean, unlike the other two flag setters, so this flag can be set true
	 * or false but never cleared back to null here.
	 */
	public void setDefaultAlgorithmSettingsUsed(
			boolean shouldUseDefaultAlgorithmSettings) {
		this.shouldUseDefaultAlgorithmSettings = shouldUseDefaultAlgorithmSettings;
	}
	
	public Boolean isDefaultExportSettingsUsed() {
		return shouldUseDefaultExportSettings;
	}

	public void setDefaultExportSettingsUsed(Boolean shouldUseDefaultExportSettings) {
		this.shouldUseDefaultExportSettings = shouldUseDefaultExportSettings;
	}

	public Boolean isDefaultMassSpectrometerSettingsUsed() {
		return shouldUseDefaultMassSpectrometerSettings;
	}

	public void setDefaultMassSpectrometerSettingsUsed(
			Boolean shouldUseDefaultMassSpectrometerSettings) {
		this.shouldUseDefaultMassSpectrometerSettings = shouldUseDefaultMassSpectrometerSettings;
	}
	
	/**
	 * Casts to DefaultMassSpectrometerSettings, so passing any other implementation of the
	 * interface throws ClassCastException; null passes the cast and is stored.
	 */
	public void setMassSpectrometerSettings(MassSpectrometerSettings msSettings){
		this.msSettings = (DefaultMassSpectrometerSettings)msSettings;
	}
	
	public List<String> getAtomsOrderInChemicalSequence() {
		return atomsOrderInChemicalSequence;
	}

	public void setAtomsOrderInChemicalSequence(
			List<String> atomsOrderInChemicalSequence) {
		this.atomsOrderInChemicalSequence = atomsOrderInChemicalSequence;
	}
	
	public List<String> getDecompositionAlphabetSymbols() {
		return decompositionAlphabetSymbols;
	}
	/**
	 * The parameter is named for the alphabet, but only the symbol list is replaced; minima and
	 * maxima keep their previous values.
	 */
	public void setDecompositionAlphabetSymbols(List<String> decompositionAlphabet) {
		this.decompositionAlphabetSymbols = decompositionAlphabet;
	}
	public List<String> getDecompositionEndgroupAlphabetSymbols() {
		return decompositionEndgroupAlphabetSymbols;
	}
	public void setDecompositionEndgroupAlphabetSymbols(List<String> decompositionAlphabet) {
		this.decompositionEndgroupAlphabetSymbols = decompositionAlphabet;
	}
	public Double getDecompositionBlowup() {
		return decompositionBlowup;
	}
	public void setDecompositionBlowup(Double decompositionBlowup) {
		this.decompositionBlowup = decompositionBlowup;
	}
	public Double getPeakShiftTolerance() {
		return peakShiftTolerance;
	}
	public void setPeakShiftTolerance(Double peakShiftTolerance) {
		this.peakShiftTolerance = peakShiftTolerance;
	}

	public List<Integer> getDecompositionAlphabetMinimas() {
		return decompositionAlphabetMinimas;
	}

	public void setDecompositionAlphabetMinimas(
			List<Integer> decompositionAlphabetMinimas) {
		this.decompositionAlphabetMinimas = decompositionAlphabetMinimas;
	}

	public List<Integer> getDecompositionAlphabetMaximas() {
		return decompositionAlphabetMaximas;
	}

	public void setDecompositionAlphabetMaximas(
			List<Integer> decompositionAlphabetMaximas) {
		this.decompositionAlphabetMaximas = decompositionAlphabetMaximas;
	}

	public List<Integer> getDecompositionEndgroupAlphabetMinimas() {
		return decompositionEndgroupAlphabetMinimas;
	}

	/**
	 * Despite the parameter name, this writes the endgroup minima, not the main alphabet minima.
	 */
	public void setDecompositionEndgroupAlphabetMinimas(
			List<Integer> decompositionAlphabetMinimas) {
		this.decompositionEndgroupAlphabetMinimas = decompositionAlphabetMinimas;
	}

	public List<Integer> getDecompositionEndgroupAlphabetMaximas() {
		return decompositionEndgroupAlphabetMaximas;
	}

	/**
	 * Likewise writes the endgroup maxima.
	 */
	public void setDecompositionEndgroupAlphabetMaximas(
			List<Integer> decompositionAlphabetMaximas) {
		this.decompositionEndgroupAlphabetMaximas = decompositionAlphabetMaximas;
	}

	/**
	 * The mass and abundance precision values come in pairs for full and minimum intensity; each
	 * of the four is set on its own with no check against its partner.
	 */
	public Double getMassPrecisionAtFullIntensity() {
		return massPrecisionAtFullIntensity;
	}

	public void setMassPrecisionAtFullIntensity(Double massPrecisionAtFullIntensity) {
		this.massPrecisionAtFullIntensity = massPrecisionAtFullIntensity;
	}

	public Double getMassPrecisionAtMinIntensity() {
		return massPrecisionAtMinIntensity;
	}

	public void setMassPrecisionAtMinIntensity(Double massPrecisionAtMinIntensity) {
		this.massPrecisionAtMinIntensity = massPrecisionAtMinIntensity;
	}

	public Double getAbundancePrecisionAtFullIntensity() {
		return abundancePrecisionAtFullIntensity;
	}

	public void setAbundancePrecisionAtFullIntensity(
			Double abundancePrecisionAtFullIntensity) {
		this.abundancePrecisionAtFullIntensity = abundancePrecisionAtFullIntensity;
	}

	public Double getAbundancePrecisionAtMinIntensity() {
		return abundancePrecisionAtMinIntensity;
	}

	public void setAbundancePrecisionAtMinIntensity(
			Double abundancePrecisionAtMinIntensity) {
		this.abundancePrecisionAtMinIntensity = abundancePrecisionAtMinIntensity;
	}
	
	public Double getAbundanceCorrection() {
		return abundanceCorrection;
	}

	public void setAbundanceCorrection(Double abundanceCorrection) {
		this.abundanceCorrection = abundanceCorrection;
	}
	
}
