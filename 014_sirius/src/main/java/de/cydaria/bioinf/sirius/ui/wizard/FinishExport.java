/*
 * Builds the export wizard's outcome from its data map once the user finishes. If
 * "useDefaultSettings" is set, it copies the candidate count, column flags and, on Linux, the
 * viewer commands into the project's ExportSettings, then saves the preferences. It then checks
 * "openAfterExport". If that is set, it returns an ExportWizardResult for the export file, and on
 * Linux also passes the viewer command that matches the export type. Otherwise it returns null.
 * Cancel is always allowed.
 */
package de.cydaria.bioinf.sirius.ui.wizard;

import de.cydaria.bioinf.commons.utils.OperatingSystemChecker;
import de.cydaria.bioinf.sirius.ComponentManager;
import de.cydaria.bioinf.sirius.domainobjects.ExportSettings;
import de.cydaria.bioinf.sirius.ui.preferences.PreferencesModel;

import java.io.File;
import java.util.Map;

import org.netbeans.spi.wizard.WizardException;
import org.netbeans.spi.wizard.WizardPage;

class FinishExport implements WizardPage.WizardResultProducer {
    @Override
    public boolean cancel(Map wizardData) {
        return true;
    }

    @Override
    public Object finish(Map wizardData) throws WizardException {
        // Only when this flag is set are the chosen count and columns and, on Linux, the viewer
        // commands written into the project's export settings, and saved with them.
        final boolean useDefault = (Boolean) wizardData.get("useDefaultSettings");
        final ExportSettings exportSettings = ComponentManager.getProjectSettings().getExportSettings();
        if(useDefault){
            exportSettings.setMaxCandidates((Integer) wizardData.get("maxCandidates"));
            exportSettings.setExportMass((Boolean) wizardData.get("showMass"));
            exportSettings.setExportDeviation((Boolean) wizardData.get("showDeviation"));
            exportSettings.setExportScore((Boolean) wizardData.get("showScore"));
            // Inside this branch the flag is always true, so the project is marked as using its
            // stored export defaults.
            ComponentManager.getProjectSettings().setDefaultExportSettingsUsed((Boolean) wizardData.get("useDefaultSettings"));
            if(OperatingSystemChecker.isLinux()){
                exportSettings.setOpenPDFonLinux((String) wizardData.get("openPDFonLinux"));
                exportSettings.setOpenTXTonLinux((String) wizardData.get("openTXTonLinux"));
                exportSettings.setOpenXMLonLinux((String) wizardData.get("openXMLonLinux"));
            }
            // Saving runs after every setter, including the Linux commands, so the persisted
            // preferences hold all the values written above.
            new PreferencesModel(ComponentManager.getProjectSettings()).save();
        }
        if ((Boolean) wizardData.get("openAfterExport")) {
            // Outside Linux, the result holds only the file, with no custom command.
            if (!OperatingSystemChecker.isLinux())
                return new ExportWizardResult((File) wizardData.get("exportFile"));
            else {
                String customCommand = null;
                // The export type picks which Linux command is used: "xml" selects the
                // openXMLonLinux value. Any type other than pdf, xml or txt leaves the command
                // null.
                if(wizardData.get("exportType").equals("pdf"))
                    customCommand = (String) wizardData.get("openPDFonLinux");
                else if (wizardData.get("exportType").equals("xml"))
                    customCommand = (String) wizardData.get("openXMLonLinux");
                else if (wizardData.get("exportType").equals("txt"))
                    customCommand = (String) wizardData.get("openTXTonLinux");
                return new ExportWizardResult((File) wizardData.get("exportFile"), customCommand);
            }
        }else
            return null;
    }
}
