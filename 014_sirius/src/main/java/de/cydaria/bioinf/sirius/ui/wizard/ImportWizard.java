/*
 * Opens the data import wizard in one of two forms, and both end in ImportWizardResult. The first
 * form is for a known project and shows the file and peak pages. The second form is for a list of
 * projects and adds a project-choice page in front. The pages and the result producer share data
 * through the property keys declared here. The caller gets back whatever the wizard displayer
 * returns from the run.
 */
package de.cydaria.bioinf.sirius.ui.wizard;

import de.cydaria.bioinf.sirius.domainobjects.Project;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.netbeans.api.wizard.WizardDisplayer;
import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardPage;

public class ImportWizard {

	public static final String PROJECT_PROPERTY = "selectedProject";
	public static final String PROJECTS_LIST_PROPERTY = "allProjects";
	public static final String FILES_PROPERTY = "selectedFiles";
	public static final String PEAKS_PROPERTY = "peaks";

	public static final List<String> SUPPORTED_FILE_TYPES = Arrays.asList(".dta", ".pkl", ".mgf", ".csv", ".mzData", ".mzXML", ".txt", ".ms", ".*");

	/**
	 * The project key is seeded up front, so no selection page is needed. ImportWizardResult reads
	 * this key directly at finish.
	 */
	public static Object showImportWizard(Project project) {
		WizardPage addFiles = new FilePage("Add Files");
		WizardPage selectPeaks = new PeaksPage("Select Peaks");
		Wizard wiz = WizardPage.createWizard("Import Data", new WizardPage[]{addFiles, selectPeaks}, new ImportWizardResult());
		Map<String, Object> initialProperties = new HashMap<String, Object>();
		initialProperties.put(PROJECT_PROPERTY, project);
		return WizardDisplayer.showWizard(wiz, null, null, initialProperties);
	}

	/**
	 * Only the project list is seeded here. ProjectPage must write PROJECT_PROPERTY on Next before
	 * ImportWizardResult can find a project.
	 */
	public static Object showImportWizard(List<Project> projects) {
		WizardPage selectProject = new ProjectPage("Select Project");
		WizardPage addFiles = new FilePage("Add Files");
		WizardPage selectPeaks = new PeaksPage("Select Peaks");
		Wizard wiz = WizardPage.createWizard("Import Data", new WizardPage[]{selectProject, addFiles, selectPeaks}, new ImportWizardResult());
		Map<String, Object> initialProperties = new HashMap<String, Object>();
		initialProperties.put(PROJECTS_LIST_PROPERTY, projects);
		return WizardDisplayer.showWizard(wiz, null, null, initialProperties);
	}

}
