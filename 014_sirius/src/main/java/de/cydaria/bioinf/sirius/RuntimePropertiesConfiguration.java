package de.cydaria.bioinf.sirius;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.jdesktop.application.ApplicationContext;

/**
 * Provides a configuration class for runtime properties that are loaded from and saved to the
 * local storage of the application context. Implements {@link #getRuntimeProperties()} to get a map with the properties.
 * Provides the {@link #put(String, String)} and {@link #get(String)} methods to modify and get properties.
 *
 */
public class RuntimePropertiesConfiguration {

    /**
     * Logger
     */
    protected Log log = AbstractComponentManager.getLogManager().getLog(getClass());

    /**
     * Key for the last import directory
     */
    public final static String LAST_LOCATION_IMPORT_DIRECTORY_PROPERTY = "lastLocationImportDirectory";

    /**
     * Key for the last export directory
     */
    public final static String LAST_LOCATION_EXPORT_DIRECTORY_PROPERTY = "lastLocationExportDirectory";

    /**
     * Key that denotes the last started version of the application.
     */
    public final static String LAST_STARTED_APPLICATION_FULL_VERSION = "lastStartedApplicationFullVersion";

    /**
     * Key that denotes whether the mass precision at full intensity is set automatically
     */
    public final static String LAST_USE_AUTOMATIC_MASS_PRECISION_AT_FULL_INTENSITY = "lastUseAutomaticMassPrecisionAtFullIntensity";

    /**
     * Key that denotes whether the mass precision at min intensity is set automatically
     */
    public final static String LAST_USE_AUTOMATIC_MASS_PRECISION_AT_MIN_INTENSITY = "lastUseAutomaticMassPrecisionAtMinIntensity";

    /**
     * Key that denotes whether the abundance precision at full intensity is set automatically
     */
    public final static String LAST_USE_AUTOMATIC_ABUNDANCE_PRECISION_AT_FULL_INTENSITY = "lastUseAutomaticAbundancePrecisionAtFullIntensity";

    /**
     * Key that denotes whether the abundance precision at min intensity is set automatically
     */
    public final static String LAST_USE_AUTOMATIC_ABUNDANCE_PRECISION_AT_MIN_INTENSITY = "lastUseAutomaticAbundancePrecisionAtMinIntensity";

    /**
     * Holds all runtime properties
     */
    protected Map<String, String> runtimeProperties;

    public RuntimePropertiesConfiguration() {
        runtimeProperties = new HashMap<String, String>();
    }

    /**
     * Loads the runtime properties from the local storage of the application context
     */
    protected void initialize(ApplicationContext appContext) {
        try {
            //try to load runtime properties
            runtimeProperties = (Map<String, String>) appContext.getLocalStorage().load(getFilename());

        } catch (IOException ioe) {
            log.debug("Couldn't load runtime properties from " + getFilename(), ioe);
        } catch (Exception e) {
            log.debug("Error while loading runtime properties!", e);
        }
        if (runtimeProperties == null) {
            runtimeProperties = new HashMap<String, String>();
        }

    }

    /**
     * Saves the runtime properties
     */
    protected void save(ApplicationContext appContext) {
        try {
            appContext.getLocalStorage().save(runtimeProperties, getFilename());
        } catch (IOException ioe) {
            log.debug("Couldn't save runtime properties in " + getFilename(), ioe);
        } catch (Exception e) {
            log.debug("Error while saving runtime properties!", e);
        }
    }

    /**
     * Denotes a filename where runtime properties are saved
     *
     * @return a filename
     */
    protected String getFilename() {
        return this.getClass().getName() + ".xml";
    }

    /**
     * Sets a new runtime property
     *
     * @param propertyKey   Key for the Property
     * @param propertyValue Value of the Property
     * @return the old property value
     */
    public String put(String propertyKey, String propertyValue) {
        return runtimeProperties.put(propertyKey, propertyValue);
    }

    /**
     * Returns the property value
     *
     * @param propertyKey Key for the Property
     * @return the property value
     */
    public String get(String propertyKey) {
        return runtimeProperties.get(propertyKey);
    }

    public Map<String, String> getRuntimeProperties() {
        return runtimeProperties;
    }

    public void setRuntimeProperties(Map<String, String> runtimeProperties) {
        this.runtimeProperties = runtimeProperties;
    }
}
