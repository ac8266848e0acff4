/*
 * Input page for the polymer wizard that, on finish, flags the analysis to run right away and
 * hands navigation to a ParsePeaklist result instead of validating the input.
 */
package de.cydaria.bioinf.sirius.ui.wizard.polymer;

import de.cydaria.bioinf.sirius.ui.wizard.EnterInputPage;

import java.awt.Component;
import java.util.Map;

import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardPanelNavResult;

public class EnterNonValidateInputPage extends EnterInputPage {

    private Component getInstance() {
        return this;
    }

		@SuppressWarnings("unchecked")
		@Override
		public WizardPanelNavResult allowFinish(String stepName,
                                          Map settings, Wizard wizard) {

        // The result producer reads this flag when it builds the NewWizardResult.
        putWizardData("runAnalysisImmediately", true);

        // parse the peak list without validating it
        return new ParsePeaklist();
	}


}
