package de.cydaria.bioinf.fingerid.utils;

import de.cydaria.bioinf.ChemistryBase.properties.PropertyManager;

/**
 * Settings of the fingerprint prediction, read from the global {@link PropertyManager}.
 */
public final class FingerIDProperties {

    public static final String VERSION_KEY = PropertyManager.PREFIX + "fingerid.version";

    private FingerIDProperties() {
    }

    /**
     * Version of the fingerprint prediction, stored into trained models and worker records. The
     * build writes the module version into this module's bioinf.properties; a settings file or
     * -Dde.cydaria.bioinf.fingerid.version=V overrides it.
     */
    public static String fingeridVersion() {
        final String version = PropertyManager.PROPERTIES.getProperty(VERSION_KEY);
        if (version == null) throw new IllegalStateException("No fingerid version set: " + VERSION_KEY + " is missing from bioinf.properties");
        return version;
    }
}
