/*
 * Wraps one ProjectSettings object for the preferences dialog. Each getter and setter passes
 * straight through to that object or to its nested mass spectrometer settings, so edits change the
 * held object itself. The alphabet getters turn stored element symbols into Element objects
 * through the biological data service. save writes the current settings into the workspace
 * directory under the configured default settings file name and then installs them as the
 * application's project settings. restoreDefaults swaps in a newly deserialized settings object,
 * which stays local until a later save.
 */
package de.cydaria.bioinf.sirius.ui.preferences;

import de.cydaria.bioinf.sirius.AbstractComponentManager;
import de.cydaria.bioinf.sirius.ComponentManager;
import de.cydaria.bioinf.sirius.domainobjects.Element;
import de.cydaria.bioinf.sirius.domainobjects.MassSpectrometerModification;
import de.cydaria.bioinf.sirius.domainobjects.MassSpectrometerSettings;
import de.cydaria.bioinf.sirius.domainobjects.ProjectSettings;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.logging.Log;

/**
 * UI model class for application preferences.
 */
public class PreferencesModel {
    /**
     * Logger keyed by the runtime class, so a subclass logs under its own name.
     */
    protected Log log = AbstractComponentManager.getLogManager().getLog(getClass());
    /**
     * The settings being edited. restoreDefaults replaces this reference, so objects fetched
     * earlier through getPreferences or getMassSpectrometerSettings may still point at the old
     * settings afterwards.
     */
    private ProjectSettings preferences;
    /**
     * Unsaved-changes marker. save and restoreDefaults never touch it, so callers must set and
     * clear it themselves.
     */
    private boolean dirty = false;

    /**
     * Keeps the given object itself, not a copy, so the caller sees every change made through this
     * model.
     */
    public PreferencesModel(ProjectSettings preferences) {
        this.preferences = preferences;
    }

    public MassSpectrometerSettings getMassSpectrometerSettings() {
        return preferences.getMassSpectrometerSettings();
    }

    /**
     * Returns true when the settings were written and made current. On IOException it logs a
     * warning and returns false.
     */
    public boolean save() {
        File newFile = null;
        try {
            // The configured name is resolved against the workspace directory; for example, a name
            // settings.xml with workspace /w gives the file /w/settings.xml.
            String projectSettingsFileName = AbstractComponentManager.getConfiguration().getString("DefaultPolymerProjectSettingsFileName");
            File workspaceDir = AbstractComponentManager.getWorkspaceManager().getWorkspaceDir();
            newFile = new File(workspaceDir, projectSettingsFileName);
            ComponentManager.getSerializingManager().serialize(preferences, newFile);
            // This is reached only when serialize returned without an exception, so a failed write
            // leaves the previously installed project settings in place.
            ComponentManager.setProjectSettings(preferences);
            log.info("Saving new preferences to " + newFile.getAbsolutePath());
            return true;
        } catch (IOException e) {
            log.warn("Couldn't save preferences to " + newFile.getAbsolutePath(), e);
            return false;
        }
    }

    /**
     * Replaces the held settings with the object deserialized from the configured default file
     * name. That name is passed as it stands, not joined to the workspace directory as in save. On
     * IOException it returns false and keeps the current settings. The new object is not installed
     * application-wide until save runs.
     */
    public boolean restoreDefaults() {
        String defaultPreferencesFileName = AbstractComponentManager.getConfiguration().getString("DefaultPolymerProjectSettingsFileName");
        try {
            // The deserialized object must be a ProjectSettings; otherwise the cast throws a
            // ClassCastException, which is not caught here.
            preferences = (ProjectSettings)ComponentManager.getSerializingManager().deserialize(defaultPreferencesFileName, true);
            log.info("Preferences have been restored to default.");
            return true;
        } catch (IOException ioe) {
            log.warn("Couldn't restore default preferences " + defaultPreferencesFileName, ioe);
            return false;
        }
    }

    /**
     * The symbol-to-Element lookup runs on every call, so symbols set through
     * setDecompositionAlphabetSymbols show up on the next call.
     */
    public List<Element> getDecompositionAlphabet() {
        List<String> alphabetSymbols = preferences.getDecompositionAlphabetSymbols();
        List<Element> alphabetElements = ComponentManager.getBiologicalDataService().getElements(alphabetSymbols);
        return alphabetElements;
    }

    public double getDecompositionBlowup() {
        return preferences.getDecompositionBlowup();
    }

    public double getPeakShiftTolerance() {
        return preferences.getPeakShiftTolerance();
    }

    public boolean isDefaultAlgorithmSettingsUsed() {
        return preferences.isDefaultAlgorithmSettingsUsed();
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }

    public ProjectSettings getPreferences() {
        return preferences;
    }

    /**
     * Symbols, minima and maxima are stored as three separate lists through three setters. Callers
     * keep them the same length and in matching order; this class does not compare them.
     */
    public void setDecompositionAlphabetSymbols(List<String> decompositionAlphabetSymbols) {
        preferences.setDecompositionAlphabetSymbols(decompositionAlphabetSymbols);
    }

    public void setDecompositionAlphabetMinimas(List<Integer> decompositionAlphabetMin) {
        preferences.setDecompositionAlphabetMinimas(decompositionAlphabetMin);
    }
    public void setDecompositionAlphabetMaximas(List<Integer> decompositionAlphabetMax) {
        preferences.setDecompositionAlphabetMaximas(decompositionAlphabetMax);
    }

    /**
     * Same lookup as getDecompositionAlphabet, applied to the endgroup symbol list.
     */
    public List<Element> getDecompositionEndgroupAlphabet() {
        return ComponentManager.getBiologicalDataService().getElements(preferences.getDecompositionEndgroupAlphabetSymbols());
    }

    public void setDecompositionEndgroupAlphabetSymbols(List<String> symbols) {
        preferences.setDecompositionEndgroupAlphabetSymbols(symbols);
    }

    public void setDecompositionEndgroupAlphabetMinimas(List<Integer> minimas) {
        preferences.setDecompositionEndgroupAlphabetMinimas(minimas);
    }

    public void setDecompositionEndgroupAlphabetMaximas(List<Integer> maximas) {
        preferences.setDecompositionEndgroupAlphabetMaximas(maximas);
    }

    public List<Integer> getDecompositionEndgroupAlphabetMinimas() {
        return preferences.getDecompositionEndgroupAlphabetMinimas();
    }

    public List<Integer> getDecompositionEndgroupAlphabetMaximas() {
        return preferences.getDecompositionEndgroupAlphabetMaximas();
    }

    public List<Integer> getDecompositionAlphabetMinimas() {
        return preferences.getDecompositionAlphabetMinimas();
    }

    public List<Integer> getDecompositionAlphabetMaximas() {
        return preferences.getDecompositionAlphabetMaximas();
    }

    public void setDecompositionBlowup(double decompositionBlowup) {
        preferences.setDecompositionBlowup(decompositionBlowup);
    }

    public void setPeakShiftTolerance(double peakShiftTolerance) {
        preferences.setPeakShiftTolerance(peakShiftTolerance);
    }

    public void setDefaultAlgorithmSettingsUsed(boolean defaultAlgorithmSettingsUsed) {
        preferences.setDefaultAlgorithmSettingsUsed(defaultAlgorithmSettingsUsed);
    }

    public List<MassSpectrometerModification> getModifications() {
        return preferences.getMassSpectrometerSettings().getModifications();
    }

    public Double getMassError() {
        return preferences.getMassSpectrometerSettings().getMassError();
    }

    public String getMassErrorUnits() {
        return preferences.getMassSpectrometerSettings().getMassErrorUnits();
    }

    public Double getAbundanceError() {
        return preferences.getMassSpectrometerSettings().getAbundanceError();
    }

    public boolean isIonizationModePositive() {
        return preferences.getMassSpectrometerSettings().isIonizationModePositive();
    }

    /**
     * The mass spectrometer setters write into the nested settings object that ProjectSettings
     * returns. setDefaultMassSpectrometerSettingsUsed, by contrast, stores its flag on
     * ProjectSettings itself.
     */
    public void setMassError(Double massError) {
        preferences.getMassSpectrometerSettings().setMassError(massError);
    }

    public void setDefaultMassSpectrometerSettingsUsed(boolean isDefaultMassSpectrometerSettingsUsed) {
        preferences.setDefaultMassSpectrometerSettingsUsed(isDefaultMassSpectrometerSettingsUsed);
    }

    public void setMassErrorUnits(String massErrorUnits) {
        preferences.getMassSpectrometerSettings().setMassErrorUnits(massErrorUnits);
    }

    public void setAbundanceError(Double abundanceError) {
        preferences.getMassSpectrometerSettings().setAbundanceError(abundanceError);
    }

    public void setIonizationMode(boolean isIonizationModePositive) {
        preferences.getMassSpectrometerSettings().setIonizationModePositive(isIonizationModePositive);
    }

    public void setModifications(List<MassSpectrometerModification> modifications) {
        preferences.getMassSpectrometerSettings().setModifications(modifications);
    }

    public boolean isDefaultMassSpectrometerSettingsUsed() {
        return preferences.isDefaultMassSpectrometerSettingsUsed();
    }

    /**
     * The mass and abundance precision values and the abundance correction are stored directly on
     * ProjectSettings, not on the mass spectrometer settings.
     */
    public Double getMassPrecisionAtFullIntensity() {
        return preferences.getMassPrecisionAtFullIntensity();
    }

    public void setMassPrecisionAtFullIntensity(Double massPrecisionAtFullIntensity) {
        preferences.setMassPrecisionAtFullIntensity(massPrecisionAtFullIntensity);
    }

    public Double getMassPrecisionAtMinIntensity() {
        return preferences.getMassPrecisionAtMinIntensity();
    }

    public void setMassPrecisionAtMinIntensity(Double massPrecisionAtMinIntensity) {
        preferences.setMassPrecisionAtMinIntensity(massPrecisionAtMinIntensity);
    }

    public Double getAbundancePrecisionAtFullIntensity() {
        return preferences.getAbundancePrecisionAtFullIntensity();
    }

    public void setAbundancePrecisionAtFullIntensity(Double abundancePrecisionAtFullIntensity) {
        preferences.setAbundancePrecisionAtFullIntensity(abundancePrecisionAtFullIntensity);
    }

    public Double getAbundancePrecisionAtMinIntensity() {
        return preferences.getAbundancePrecisionAtMinIntensity();
    }

    public void setAbundancePrecisionAtMinIntensity(Double abundancePrecisionAtMinIntensity) {
        preferences.setAbundancePrecisionAtMinIntensity(abundancePrecisionAtMinIntensity);
    }

    public Double getAbundanceCorrection() {
        return preferences.getAbundanceCorrection();
    }

    public void setAbundanceCorrection(Double abundanceCorrection) {
        preferences.setAbundanceCorrection(abundanceCorrection);
    }
}
