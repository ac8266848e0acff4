/*
 * Produces the import wizard's result. On finish it adds the peaks left under PEAKS_PROPERTY to
 * the chosen project and returns that project. Cancel is always allowed.
 */
package de.cydaria.bioinf.sirius.ui.wizard;

import de.cydaria.bioinf.sirius.domainobjects.Peak;
import de.cydaria.bioinf.sirius.domainobjects.Project;

import java.util.List;
import java.util.Map;

import org.netbeans.spi.wizard.WizardException;
import org.netbeans.spi.wizard.WizardPage;

class ImportWizardResult implements WizardPage.WizardResultProducer {

	public ImportWizardResult() {
	}

	@Override
	public boolean cancel(Map wizardData) {
		return true;
	}

	@Override
	public Object finish(Map wizardData) throws WizardException {
		Project project = (Project) wizardData.get(ImportWizard.PROJECT_PROPERTY);

		List<Peak> newPeaks = (List<Peak>) wizardData.get(ImportWizard.PEAKS_PROPERTY);
		List<Peak> peaks = project.getPeaks();
		// If the project already has peaks, the new ones are appended in place: 3 existing plus 2
		// imported gives 5. If it has none, the wizard's list itself becomes the project's list.
		if(peaks != null) {
			peaks.addAll(newPeaks);
			project.setPeaks(peaks);
		} else {
			project.setPeaks(newPeaks);
		}

		return project;
	}
}
