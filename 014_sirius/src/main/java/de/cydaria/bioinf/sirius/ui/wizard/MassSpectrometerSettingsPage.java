/*
 * Wizard step that wraps a MassSpectrometerSettingsPanel. renderingPage fills the panel from the
 * wizard data. validateContents checks the entries, and allowNext writes the panel's values back
 * under the same keys: massError, massErrorUnits, abundanceError, modifications and
 * setMassSpectrometerSettingsDefault. The error values stay strings in the wizard data and are
 * parsed only for validation.
 */
package de.cydaria.bioinf.sirius.ui.wizard;

import de.cydaria.bioinf.sirius.ui.preferences.MassSpectrometerSettingsPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardPage;
import org.netbeans.spi.wizard.WizardPanelNavResult;

public class MassSpectrometerSettingsPage extends WizardPage {

	public static final String WIZARD_STEP_ID = "massSpectrometrySettingsStep";
	public static final String WIZARD_STEP_LOCALIZED_DESCRIPTION = "Mass Spectrometer Settings";

	public static String getDescription() {
		return WIZARD_STEP_LOCALIZED_DESCRIPTION;
	}

	private MassSpectrometerSettingsPanel pnlMassSpectrometerSettings;

	public MassSpectrometerSettingsPage() {
		super(WIZARD_STEP_ID, WIZARD_STEP_LOCALIZED_DESCRIPTION);
		initComponents();
	}

	@Override
	protected void renderingPage() {
		super.renderingPage();

		String massError = (String) getWizardData("massError");
		String massErrorUnits = (String) getWizardData("massErrorUnits");
		String abundanceError = (String) getWizardData("abundanceError");

		// The flag is null until a previous visit stores it, so the panel gets false in that case.
		Boolean useDefault = (Boolean) getWizardData("setMassSpectrometerSettingsDefault");

		List modifications = (List) getWizardData("modifications");

		pnlMassSpectrometerSettings.setMassError(massError);
		pnlMassSpectrometerSettings.setMassErrorUnits(massErrorUnits);
		pnlMassSpectrometerSettings.setAbundanceError(abundanceError);
		pnlMassSpectrometerSettings.setModifications(modifications);
		pnlMassSpectrometerSettings.setDefaultSettingsUsed(useDefault != null ? useDefault : false);
	}

	/**
	 * Checks run in a fixed order and stop at the first message. Blank fields come first, then
	 * number parsing, then the abundance limit, then modifications. For example, mass "abc" gives
	 * the mass message. Mass "5" with abundance "x" gives the abundance message. Abundance "100"
	 * fails the under-100 check, while a negative abundance passes.
	 */
	@Override
	protected String validateContents(Component component, Object event) {
		String massError = pnlMassSpectrometerSettings.getMassError();
		if(StringUtils.isBlank(massError)) return "No mass error entered!";
		String abundanceError = pnlMassSpectrometerSettings.getAbundanceError();
		if(StringUtils.isBlank(abundanceError)) return "No abundance error entered!";
		String errorMessage = null;
		// Set only after the mass value parses, so the catch block can tell which of the two
		// numbers failed.
		boolean isMassErrorSetProperly = false;
		try {
			Double.valueOf(massError);
			isMassErrorSetProperly = true;
			double abundance = Double.valueOf(abundanceError);
			if (abundance >= 100) errorMessage = "Abundance error must be less than 100!";
		} catch(Exception e) {
			if (!isMassErrorSetProperly) {
				errorMessage = "Mass error must be a number!";
			} else {
				errorMessage = "Abundance error must be a number!";
			}
		}
		if (errorMessage == null) {
			// Modifications are checked only when both numbers are valid, so at most one message
			// is shown at a time.
			if (pnlMassSpectrometerSettings.getModifications().size() == 0) {
				errorMessage = "No modifications entered!";
			}
		}
		return errorMessage;
	}

	/**
	 * Always proceeds and stores the panel values as they are. Invalid entries are held back only
	 * by validateContents.
	 */
	@Override
	public WizardPanelNavResult allowNext(String stepName, Map settings, Wizard wizard) {
		String massError = pnlMassSpectrometerSettings.getMassError();
		String massErrorUnits = pnlMassSpectrometerSettings.getMassErrorUnits();
		String abundanceError = pnlMassSpectrometerSettings.getAbundanceError();
		List modifications = pnlMassSpectrometerSettings.getModifications();
		Boolean useDefaultSettings = pnlMassSpectrometerSettings.isDefaultSettingsUsed();

		putWizardData("massError", massError);
		putWizardData("massErrorUnits", massErrorUnits);
		putWizardData("abundanceError", abundanceError);
		putWizardData("modifications", modifications);
		putWizardData("setMassSpectrometerSettingsDefault", useDefaultSettings);

		return WizardPanelNavResult.PROCEED;
	}

	private void initComponents() {
		pnlMassSpectrometerSettings = new MassSpectrometerSettingsPanel();
		add(pnlMassSpectrometerSettings, BorderLayout.CENTER);
	}
}
