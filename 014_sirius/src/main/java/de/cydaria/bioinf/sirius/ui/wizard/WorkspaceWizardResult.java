/*
 * Turns the completed wizard data into the result: the text that WorkspaceWizard's field stores
 * under "File" becomes a File, and cancel always lets the wizard close.
 */
package de.cydaria.bioinf.sirius.ui.wizard;

import java.io.File;
import java.util.Map;

import org.netbeans.spi.wizard.WizardException;
import org.netbeans.spi.wizard.WizardPage;

class WorkspaceWizardResult implements WizardPage.WizardResultProducer {

    public boolean cancel(Map settings) {
        return true;
    }

    public Object finish(Map wizardData) throws WizardException {
      
        File projectDir = new File((String) wizardData.get("File"));

    	return projectDir;
    }


}
