package de.cydaria.bioinf.sirius.domainobjects;

import java.util.List;

/**
 * The <code>MassSpectrometerSettings</code> interface defines mass spectrometer specific
 * properties of the algorithm, like the error margin, ion modes  and the list of valid modifications.
 */
public interface MassSpectrometerSettings
{
	/**
	 * Compare units with equals, and mind the case, because "Da" and "da" differ. ppm is relative
	 * to the mass: 5 ppm at mass 500 is 0.0025 Da. Da and amu are absolute units.
	 */
	public static final String ERROR_UNIT_PPM_STRING = "ppm";
	public static final String ERROR_UNIT_DA_STRING = "Da";
	public static final String ERROR_UNIT_AMU_STRING = "amu";
    
    /**
     * Gets the accuracy of the abundance measurement
     *
     * @return Abundance error.
     */
    public Double getAbundanceError();
    
    /**
     * Sets the accuracy of the abundance measurement
     *
     * @param abundanceError Abundance error.
     */
    public void setAbundanceError(Double abundanceError);
    
    /**
     * Gets whether the measurement was performed with positive ion mode or not.
     *
     * @return Positive ion mode or not.
     */
    public boolean isIonizationModePositive();
    
    /**
     * Sets whether the measurement was performed with positive ion mode or not.
     *
     * @param ionModePositive Positive ion mode or not.
     */
    public void setIonizationModePositive(boolean ionModePositive);
    
    /**
     * Gets the mass error of the measurement.
     *
     * @return Mass error.
     */
    public Double getMassError();
    
    /**
     * Sets the mass error of the measurement.
     *
     * @param massError Mass error.
     */
    public void setMassError(Double massError);
    
    /**
     * Gets the mass error units of the measurement.
     *
     * @return <code>ERROR_UNIT_PPM_STRING</code> or <code>ERROR_UNIT_AMU_STRING</code> or <code>ERROR_UNIT_DA_STRING</code>.
     */
    public String getMassErrorUnits();
    
    /**
     * Sets the mass error units of the measurement.
     *
     * @param massErrorUnits <code>ERROR_UNIT_PPM_STRING</code> or <code>ERROR_UNIT_AMU_STRING</code> or <code>ERROR_UNIT_DA_STRING</code>.
     */
    public void setMassErrorUnits(String massErrorUnits);
    
    /**
     * Gets the list of mass spectrometer modifications.
     *
     * @return List of the mass spectrometer modifications.
     */
    public List<MassSpectrometerModification> getModifications();
    
    /**
     * Gets the list of rare mass spectrometer modifications.
     *
     * @return List of the rare mass spectrometer modifications.
     */
    public List<MassSpectrometerModification> getRareModifications();
    
    /**
     * Sets the list of mass spectrometer modifications.
     *
     * @param modifications List of the mass spectrometer modifications.
     */
    public void setModifications(List<MassSpectrometerModification> modifications);
    
    /**
     * clone returns Object, so callers must cast the result back to MassSpectrometerSettings.
     */
    public Object clone();

}
