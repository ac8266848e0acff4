/*
 * Lets the user set the export options through an ExportSettingsPanel: the candidate count, which
 * values to show, whether to keep them as defaults and, on Linux only, the commands that open
 * exported PDF, TXT and XML files. renderingPage fills the panel from the wizard data each time
 * the page is shown. validateContents keeps Next disabled while a value is invalid. allowNext
 * writes the panel back under the keys that RunExport later reads, such as "maxCandidates",
 * "showMass", "showDeviation" and "showScore".
 */
package de.cydaria.bioinf.sirius.ui.wizard;

import de.cydaria.bioinf.commons.utils.OperatingSystemChecker;
import de.cydaria.bioinf.sirius.ui.preferences.ExportSettingsPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.util.Map;

import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardPage;
import org.netbeans.spi.wizard.WizardPanelNavResult;

class SettingsPage extends WizardPage {

    /**
     * Holds the actual controls; the page only copies their values to and from the wizard data.
     */
    private ExportSettingsPanel pnlExportSettings;

    public SettingsPage(String title) {
        super(title);
        initComponents();
    }

    private void initComponents() {
        pnlExportSettings = new ExportSettingsPanel();

        this.add(pnlExportSettings, BorderLayout.CENTER);
        this.setPreferredSize(new Dimension(350, 300));

    }


    /**
     * Runs when the user moves forward, so the keys hold what was on screen at that moment;
     * "useDefaultSettings" is written here but renderingPage does not read it back.
     */
    public WizardPanelNavResult allowNext(String stepName, Map settings, Wizard wizard) {

        putWizardData("maxCandidates", pnlExportSettings.getCount());
        putWizardData("showMass", pnlExportSettings.getShowMass());
        putWizardData("showDeviation", pnlExportSettings.getShowDeviation());
        putWizardData("showScore", pnlExportSettings.getShowScore());
        putWizardData("useDefaultSettings", pnlExportSettings.getUseAsDefault());

        // On other systems the three open-command keys are neither written here nor read in
        // renderingPage.
        if (OperatingSystemChecker.isLinux()) {
            putWizardData("openPDFonLinux", pnlExportSettings.getOpenPDFonLinux());
            putWizardData("openTXTonLinux", pnlExportSettings.getOpenTXTonLinux());
            putWizardData("openXMLonLinux", pnlExportSettings.getOpenXMLonLinux());
        }
        return super.allowNext(stepName, settings, wizard);
    }

    protected void renderingPage() {
        pnlExportSettings.setCount(((Integer) getWizardData("maxCandidates")));
        pnlExportSettings.setShowMass(((Boolean) getWizardData("showMass")));
        pnlExportSettings.setShowDeviation(((Boolean) getWizardData("showDeviation")));
        pnlExportSettings.setShowScore(((Boolean) getWizardData("showScore")));

        if (OperatingSystemChecker.isLinux()) {
            pnlExportSettings.setOpenPDFonLinux(((String) getWizardData("openPDFonLinux")));
            pnlExportSettings.setOpenTXTonLinux(((String) getWizardData("openTXTonLinux")));
            pnlExportSettings.setOpenXMLonLinux(((String) getWizardData("openXMLonLinux")));
        }

        super.renderingPage();
    }

    protected String validateContents(Component component, Object event) {

        // A non-null return is shown as the problem and keeps Next disabled, while null means the
        // page is complete; a count of 0 or less fails here.
        if (pnlExportSettings.getCount() < 1) {
            return "Maximum candidate count must be > 0 or all!";
        }

        // On Linux all three commands must be non-empty, so a single blank command is enough to
        // fail.
        if (OperatingSystemChecker.isLinux()) {
            if (pnlExportSettings.getOpenXMLonLinux() == null || pnlExportSettings.getOpenXMLonLinux().equals("")
                    || pnlExportSettings.getOpenTXTonLinux() == null || pnlExportSettings.getOpenTXTonLinux().equals("")
                    || pnlExportSettings.getOpenPDFonLinux() == null || pnlExportSettings.getOpenPDFonLinux().equals("")) {
                return "No command for opening files entered!";
            }
        }

        return null;
    }
}
