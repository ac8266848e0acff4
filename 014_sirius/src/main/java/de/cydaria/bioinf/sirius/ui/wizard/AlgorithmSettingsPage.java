/*
 * Links the wizard's shared data map to AlgorithmSettingsPanel. renderingPage copies the stored
 * values into the panel each time the page is shown, validateContents checks the numeric fields
 * and the alphabet, and allowNext writes the edited values back. Reading and writing use the same
 * keys, so edits survive going back and forth between steps. Automatic precisions are resolved in
 * allowNext from the "massError" and "abundanceError" values already in the wizard data, and
 * proceeding also saves the panel's runtime properties.
 */
package de.cydaria.bioinf.sirius.ui.wizard;

import de.cydaria.bioinf.sirius.domainobjects.Element;
import de.cydaria.bioinf.sirius.ui.preferences.AlgorithmSettingsPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardPage;
import org.netbeans.spi.wizard.WizardPanelNavResult;

/**
 * Wizard step of the sum formula identification that shows the algorithm settings panel (alphabet
 * and scoring precisions), fills it from the wizard data and writes the edited values back.
 */
public class AlgorithmSettingsPage extends WizardPage {

    public static final String WIZARD_STEP_ID = "algorithmSettingsStep";
    public static final String WIZARD_STEP_LOCALIZED_DESCRIPTION = "Algorithm Settings";

    private AlgorithmSettingsPanel pnlAlgorithmSettings = new AlgorithmSettingsPanel();

    public AlgorithmSettingsPage() {
        super(WIZARD_STEP_ID, WIZARD_STEP_LOCALIZED_DESCRIPTION);
        add(pnlAlgorithmSettings, BorderLayout.CENTER);
    }

    /**
     * Static, so the step's description is available without creating a page.
     */
    public static String getDescription() {
        return WIZARD_STEP_LOCALIZED_DESCRIPTION;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void renderingPage() {
        super.renderingPage();
        // The three lists are read from the same keys allowNext fills from getAlphabet,
        // getAlphabetMinimas and getAlphabetMaximas, so a second visit shows the edited alphabet.
        pnlAlgorithmSettings.setAlphabet((List<Element>) getWizardData("alphabet"), (List<Integer>) getWizardData("min"), (List<Integer>) getWizardData("max"));
        pnlAlgorithmSettings.setDecompositionBlowup((String) getWizardData("decompositionBlowup"));
        pnlAlgorithmSettings.setPeakShiftTolerance((String) getWizardData("peakShiftTolerance"));
        pnlAlgorithmSettings.setMassPrecisionAtFullIntensity((String) getWizardData("massPrecisionAtFullIntensity"));
        pnlAlgorithmSettings.setMassPrecisionAtMinIntensity((String) getWizardData("massPrecisionAtMinIntensity"));
        pnlAlgorithmSettings.setAbundancePrecisionAtFullIntensity((String) getWizardData("abundancePrecisionAtFullIntensity"));
        pnlAlgorithmSettings.setAbundancePrecisionAtMinIntensity((String) getWizardData("abundancePrecisionAtMinIntensity"));
        pnlAlgorithmSettings.setAbundanceCorrection((String) getWizardData("abundanceCorrection"));
        // A missing flag counts as not using the default settings.
        Boolean useDefault = (Boolean) getWizardData("setAlgorithmSettingsDefault");
        pnlAlgorithmSettings.setDefaultSettingsUsed(useDefault != null && useDefault.booleanValue());
        // the automatic mass precision is the mass error, which only counts in ppm
        if (!"ppm".equals(getWizardData("massErrorUnits"))) {
            pnlAlgorithmSettings.setAutomaticMassPrecisionAtFullIntensitySelected(false);
        }
    }

    /**
     * Stores the settings. Automatic precisions are worked out as the preferences do: the full
     * intensity ones are the mass error and abundance error entered before, the minimal intensity
     * ones the configured multiple of them.
     */
    @Override
    public WizardPanelNavResult allowNext(String stepName, Map settings, Wizard wizard) {
        // In automatic mode the text of the full intensity field is ignored and the stored mass
        // error string is used unchanged.
        String massFull = pnlAlgorithmSettings.isAutomaticMassPrecisionAtFullIntensitySelected()
                ? (String) getWizardData("massError") : pnlAlgorithmSettings.getMassPrecisionAtFullIntensity();
        String massMin = pnlAlgorithmSettings.getMassPrecisionAtMinIntensity();
        // Only when both mass precisions are automatic does the minimal intensity field act as a
        // factor: for a field of "3" and a mass error of "5" this stores "15.0". If only the
        // minimal one is automatic, its field text is stored as it stands.
        if (pnlAlgorithmSettings.isAutomaticMassPrecisionAtFullIntensitySelected() && pnlAlgorithmSettings.isAutomaticMassPrecisionAtMinIntensitySelected()) {
            massMin = Double.toString(Double.parseDouble(massMin) * Double.parseDouble(massFull));
        }
        // The abundance precisions are resolved the same way as the mass ones; for example, a
        // factor of "2" and an abundance error of "0.5" give "1.0".
        String abundanceFull = pnlAlgorithmSettings.isAutomaticAbundancePrecisionAtFullIntensitySelected()
                ? (String) getWizardData("abundanceError") : pnlAlgorithmSettings.getAbundancePrecisionAtFullIntensity();
        String abundanceMin = pnlAlgorithmSettings.getAbundancePrecisionAtMinIntensity();
        if (pnlAlgorithmSettings.isAutomaticAbundancePrecisionAtFullIntensitySelected() && pnlAlgorithmSettings.isAutomaticAbundancePrecisionAtMinIntensitySelected()) {
            abundanceMin = Double.toString(Double.parseDouble(abundanceMin) * Double.parseDouble(abundanceFull));
        }
        // Stored as a Boolean, which renderingPage reads back and treats null as false.
        putWizardData("setAlgorithmSettingsDefault", pnlAlgorithmSettings.isDefaultSettingsUsed());
        putWizardData("alphabet", pnlAlgorithmSettings.getAlphabet());
        putWizardData("min", pnlAlgorithmSettings.getAlphabetMinimas());
        putWizardData("max", pnlAlgorithmSettings.getAlphabetMaximas());
        putWizardData("decompositionBlowup", pnlAlgorithmSettings.getDecompositionBlowup());
        putWizardData("peakShiftTolerance", pnlAlgorithmSettings.getPeakShiftTolerance());
        putWizardData("massPrecisionAtFullIntensity", massFull);
        putWizardData("massPrecisionAtMinIntensity", massMin);
        putWizardData("abundancePrecisionAtFullIntensity", abundanceFull);
        putWizardData("abundancePrecisionAtMinIntensity", abundanceMin);
        putWizardData("abundanceCorrection", pnlAlgorithmSettings.getAbundanceCorrection());
        // This method always proceeds, because the values have already been checked by
        // validateContents.
        pnlAlgorithmSettings.saveRuntimeProperties();
        return WizardPanelNavResult.PROCEED;
    }

    /**
     * The first problem found, or null: blowup, then the precisions and the correction, then the
     * alphabet.
     */
    @Override
    protected String validateContents(Component component, Object event) {
        // Each row pairs a value with the name used in its message, and the row order decides
        // which problem is reported first. An automatic full intensity precision is replaced by
        // "1" so it always passes, since its real value comes from the wizard data only in
        // allowNext.
        String[][] numbers = {
                {pnlAlgorithmSettings.getDecompositionBlowup(), "decomposition blowup"},
                {pnlAlgorithmSettings.isAutomaticMassPrecisionAtFullIntensitySelected() ? "1" : pnlAlgorithmSettings.getMassPrecisionAtFullIntensity(), "mass precision at full intensity"},
                {pnlAlgorithmSettings.isAutomaticAbundancePrecisionAtFullIntensitySelected() ? "1" : pnlAlgorithmSettings.getAbundancePrecisionAtFullIntensity(), "abundance precision at full intensity"},
                {pnlAlgorithmSettings.getAbundanceCorrection(), "abundance correction"}};
        for (String[] number : numbers) {
            try {
                // Blank, unparsable, zero and negative values all give the same message.
                if (StringUtils.isBlank(number[0]) || Double.parseDouble(number[0]) <= 0) {
                    return "Not a valid " + number[1] + ": must be a positive number!";
                }
            } catch (NumberFormatException e) {
                return "Not a valid " + number[1] + ": must be a positive number!";
            }
        }
        // The minimal intensity precisions are checked in both modes, since in automatic mode
        // their text is multiplied in allowNext. Here they only have to parse: a blank field
        // fails, and either failure gives one shared message.
        try {
            Double.parseDouble(pnlAlgorithmSettings.getMassPrecisionAtMinIntensity());
            Double.parseDouble(pnlAlgorithmSettings.getAbundancePrecisionAtMinIntensity());
        } catch (NumberFormatException e) {
            return "Not a valid precision at minimal intensity: must be a positive number!";
        }
        // The alphabet is checked last, so problems with the numbers are reported before an empty
        // alphabet.
        if (pnlAlgorithmSettings.getAlphabet().isEmpty()) {
            return "No elements specified!";
        }
        return null;
    }
}
