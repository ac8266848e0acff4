/*
 * Wizard step where the user edits the polymer algorithm settings: the monomer and endgroup
 * alphabets with their min/max bounds, the decomposition blowup and the peak shift tolerance. Each
 * time the step is shown, renderingPage copies the shared wizard data into a single
 * PolymerAlgorithmSettingsPanel. validateContents checks the panel's text fields, and allowNext
 * writes the panel's values back under the same keys. That round trip keeps the panel in step when
 * the user navigates back. It also lets PolymerProjectWizardResultProducer read the final values
 * from the wizard data.
 */
package de.cydaria.bioinf.sirius.ui.wizard.polymer;

import de.cydaria.bioinf.sirius.AbstractComponentManager;
import de.cydaria.bioinf.sirius.domainobjects.Element;
import de.cydaria.bioinf.sirius.ui.preferences.PolymerAlgorithmSettingsPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardPage;
import org.netbeans.spi.wizard.WizardPanelNavResult;

public class AlgorithmSettingsPage extends WizardPage {

    protected Log log = AbstractComponentManager.getLogManager().getLog(this.getClass());

    /**
     * The step ID and description are passed to the WizardPage constructor; the description is
     * also available statically through getDescription.
     */
    public static final String WIZARD_STEP_ID = "algorithmSettingsStep";
    public static final String WIZARD_STEP_LOCALIZED_DESCRIPTION = "Algorithm Settings";

    private PolymerAlgorithmSettingsPanel pnlAlgorithmSettings;


    /**
     * Creates new AlgorithmSettingsPage
     */
    public AlgorithmSettingsPage() {
        super(WIZARD_STEP_ID, WIZARD_STEP_LOCALIZED_DESCRIPTION);
        initComponents();
    }

    /**
     * Runs every time the step is displayed, so it shows either the values seeded by the wizard's
     * initial properties or those stored by an earlier allowNext.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void renderingPage() {
        super.renderingPage();

        // get data from wizard data
        List<Element> alphabet = (List<Element>) getWizardData("alphabet");
        List<Integer> alphabetMin = (List<Integer>) getWizardData("min");
        List<Integer> alphabetMax = (List<Integer>) getWizardData("max");
        // Numbers travel through the wizard data as strings, so they go into the panel's text
        // fields without parsing.
        String decompositionBlowup = (String) getWizardData("decompositionBlowup");
        String peakShiftTolerance = (String) getWizardData("peakShiftTolerance");
        String massPrecisionAtFullIntensity = (String) getWizardData("massPrecisionAtFullIntensity");
        String massPrecisionAtMinIntensity = (String) getWizardData("massPrecisionAtMinIntensity");
        String abundancePrecisionAtFullIntensity = (String) getWizardData("abundancePrecisionAtFullIntensity");
        String abundancePrecisionAtMinIntensity = (String) getWizardData("abundancePrecisionAtMinIntensity");
        String abundanceCorrection = (String) getWizardData("abundanceCorrection");

        Boolean useDefault = (Boolean)getWizardData("setAlgorithmSettingsDefault");

        // now set actual values to the ui
        pnlAlgorithmSettings.setAlphabet(alphabet, alphabetMin, alphabetMax);
        pnlAlgorithmSettings.setEndgroupAlphabet((List<Element>) getWizardData("endgroupAlphabet"),
                (List<Integer>) getWizardData("endgroupAlphabetMin"), (List<Integer>) getWizardData("endgroupAlphabetMax"));
        pnlAlgorithmSettings.setDecompositionBlowup(decompositionBlowup);
        pnlAlgorithmSettings.setPeakShiftTolerance(peakShiftTolerance);
        pnlAlgorithmSettings.setMassPrecisionAtFullIntensity(massPrecisionAtFullIntensity);
        pnlAlgorithmSettings.setMassPrecisionAtMinIntensity(massPrecisionAtMinIntensity);
        pnlAlgorithmSettings.setAbundancePrecisionAtFullIntensity(abundancePrecisionAtFullIntensity);
        pnlAlgorithmSettings.setAbundancePrecisionAtMinIntensity(abundancePrecisionAtMinIntensity);
        pnlAlgorithmSettings.setAbundanceCorrection(abundanceCorrection);
        // A missing default-settings flag counts as unchecked.
        pnlAlgorithmSettings.setDefaultSettingsUsed((useDefault != null)?useDefault.booleanValue():false);
        
    	String massErrorUnits = (String) getWizardData("massErrorUnits");
        // Only a mass error unit of exactly "ppm" leaves the automatic full-intensity mass
        // precision option untouched; any other unit, including null, deselects it.
        if (!"ppm".equals(massErrorUnits)) {
        	pnlAlgorithmSettings.setAutomaticMassPrecisionAtFullIntensitySelected(false);
        }
    }


    public static String getDescription() {
        return WIZARD_STEP_LOCALIZED_DESCRIPTION;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    private void initComponents() {
		// The panel is created once, in the constructor, so renderingPage, validateContents and
		// allowNext all work on the same instance.
		pnlAlgorithmSettings = new PolymerAlgorithmSettingsPanel();

		add(pnlAlgorithmSettings, BorderLayout.CENTER);

	}


    /**
     * Stores the panel's current values under the keys that renderingPage reads. The result
     * producer uses the same keys to build the run and, when the default box is checked, the new
     * defaults. Always returns PROCEED, so rejecting bad input is left to validateContents.
     */
    @SuppressWarnings("unchecked")
    @Override
    public WizardPanelNavResult allowNext(String stepName, Map settings, Wizard wizard) {

        // get changes from panel
        List<Element> alphabet = pnlAlgorithmSettings.getAlphabet();
        List<Integer> aMin = pnlAlgorithmSettings.getAlphabetMinimas();
        List<Integer> aMax = pnlAlgorithmSettings.getAlphabetMaximas();
        List<Element> eAlphabet = pnlAlgorithmSettings.getEndgroupAlphabet();
        List<Integer> eAMin = pnlAlgorithmSettings.getEndgroupAlphabetMinimas();
        List<Integer> eAMax = pnlAlgorithmSettings.getEndgroupAlphabetMaximas();

        Boolean useDefaultSettings = pnlAlgorithmSettings.isDefaultSettingsUsed();
        String decompositionBlowup = pnlAlgorithmSettings.getDecompositionBlowup();
        String peakShiftTolerance = pnlAlgorithmSettings.getPeakShiftTolerance();
        String massPrecisionAtFullIntensity = null;
        String massPrecisionAtMinIntensity = null;

        // save all the parameters in the wizard data
        putWizardData("setAlgorithmSettingsDefault", useDefaultSettings);
        putWizardData("decompositionBlowup", decompositionBlowup);
        putWizardData("peakShiftTolerance", peakShiftTolerance);
        putWizardData("alphabet", alphabet);
        putWizardData("min", aMin);
        putWizardData("max", aMax);
        putWizardData("endgroupAlphabet", eAlphabet);
        putWizardData("endgroupAlphabetMin", eAMin);
        putWizardData("endgroupAlphabetMax", eAMax);

        pnlAlgorithmSettings.saveRuntimeProperties();

        return WizardPanelNavResult.PROCEED;
    }

    /**
     * Checks run in a fixed order: blowup, then peak shift tolerance, then the alphabet. Only the
     * first problem is returned as a message. Returns null when both numbers parse as positive and
     * the alphabet is non-empty.
     */
    protected String validateContents(Component component, Object event) {

        // decomposition blowup
        String decompositionBlowup = pnlAlgorithmSettings.getDecompositionBlowup();

        if (StringUtils.isBlank(decompositionBlowup)) {
            return "No decomposition blowup entered!";
        } else {
            try {
                // For example, "0" and "-1" fail this test, "abc" fails through the exception, and
                // "0.5" or "1e-3" pass.
                if (Double.parseDouble(decompositionBlowup) <= 0) {
                    return "Not a valid decomposition blowup: must be a positive number!";
                }
            } catch (NumberFormatException e) {
                return "Not a valid decomposition blowup: must be a positive number!";
            }
        }

        // peak shift tolerance
        String peakShiftTolerance = pnlAlgorithmSettings.getPeakShiftTolerance();

        if (StringUtils.isBlank(peakShiftTolerance)) {
            return "No peak shift tolerance entered!";
        } else {
            try {
                if (Double.parseDouble(peakShiftTolerance) <= 0) {
                    return "Not a valid peak shift tolerance: must be a positive number!";
                }
            } catch (NumberFormatException e) {
                return "Not a valid peak shift tolerance: must be a positive number!";
            }
        }

        // check if at least one element was selected in the alphabet
        List<Element> alphabet = pnlAlgorithmSettings.getAlphabet();
        // Only the monomer alphabet must be non-empty; the endgroup alphabet is not checked here.
        if (alphabet.isEmpty()) {
            return "No elements specified!";
        }

        return null;
    }


}
