/*
 * Assembles a page list and a map of starting wizard data in show, then hands both to the NetBeans
 * wizard library together with a ResultProducer that turns the final wizard data back into domain
 * objects. The two sides agree only through the string keys of that map. Show writes the numeric
 * settings as strings and finish parses them with Double.parseDouble, so a page that changes those
 * values must leave them parseable. Both read the shared ProjectSettings from ComponentManager,
 * and finish may also overwrite it and write it to a file in the workspace directory.
 */
package de.cydaria.bioinf.sirius.ui.wizard;

import de.cydaria.bioinf.commons.hmvc.AbstractAppCtrl;
import de.cydaria.bioinf.sirius.AbstractComponentManager;
import de.cydaria.bioinf.sirius.AbstractDomainObjectFactory;
import de.cydaria.bioinf.sirius.ComponentManager;
import de.cydaria.bioinf.sirius.domainobjects.AlgorithmSettings;
import de.cydaria.bioinf.sirius.domainobjects.Element;
import de.cydaria.bioinf.sirius.domainobjects.MassSpectrometerSettings;
import de.cydaria.bioinf.sirius.domainobjects.Project;
import de.cydaria.bioinf.sirius.domainobjects.ProjectSettings;
import de.cydaria.bioinf.sirius.ui.actions.OpenHelpMainViewAction;

import java.awt.Component;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.netbeans.api.wizard.WizardDisplayer;
import org.netbeans.spi.wizard.WizardException;
import org.netbeans.spi.wizard.WizardPage;

/**
 * Builds and shows the wizard of the sum formula identification by isotope pattern: for a new
 * project (name, mass spectrometer settings, algorithm settings, spectrum, compounds) or for a new
 * analysis of an existing project, which keeps its name and mass spectrometer settings. The
 * result is a {@link NewWizardResult} holding the new Run of the validated compounds.
 */
public class NewProjectWizard {

    /**
     * @param project the project to add an analysis to, or null for a new project
     */
    public static Object show(AbstractAppCtrl ctrl, Project project) {
        ProjectSettings projectSettings = ComponentManager.getProjectSettings();
        // An existing project keeps its own mass spectrometer settings, so for it the settings
        // page is always skipped; the same flag later stops finish from storing them as defaults.
        boolean shouldUseDefaultMassSpectrometerSettings = project != null || projectSettings.isDefaultMassSpectrometerSettingsUsed();
        boolean shouldUseDefaultAlgorithmSettings = projectSettings.isDefaultAlgorithmSettingsUsed();

        // Pages appear in insertion order. For example, a new project with both default flags set
        // gets three pages: name, input and validation. An existing project whose algorithm
        // settings aren't defaulted gets algorithm settings, input and validation.
        List<WizardPage> pagesList = new LinkedList<WizardPage>();
        if (project == null) {
            pagesList.add(new EnterNameWizardPage());
        }
        if (!shouldUseDefaultMassSpectrometerSettings) {
            pagesList.add(new MassSpectrometerSettingsPage());
        }
        if (!shouldUseDefaultAlgorithmSettings) {
            pagesList.add(new AlgorithmSettingsPage());
        }
        pagesList.add(new EnterInputPage());
        pagesList.add(new ValidateInputPage());

        // initial wizard data under the keys the pages and the result producer read
        Map<String, Object> initialProperties = new HashMap<String, Object>();
        // Alphabet, min and max are parallel lists that finish matches by index, pairing each
        // element with the bounds at the same position.
        initialProperties.put("alphabet", ComponentManager.getBiologicalDataService().getElements(projectSettings.getDecompositionAlphabetSymbols()));
        initialProperties.put("min", projectSettings.getDecompositionAlphabetMinimas());
        initialProperties.put("max", projectSettings.getDecompositionAlphabetMaximas());
        initialProperties.put("decompositionBlowup", projectSettings.getDecompositionBlowup().toString());
        initialProperties.put("peakShiftTolerance", projectSettings.getPeakShiftTolerance().toString());
        initialProperties.put("massPrecisionAtFullIntensity", projectSettings.getMassPrecisionAtFullIntensity().toString());
        initialProperties.put("massPrecisionAtMinIntensity", projectSettings.getMassPrecisionAtMinIntensity().toString());
        initialProperties.put("abundancePrecisionAtFullIntensity", projectSettings.getAbundancePrecisionAtFullIntensity().toString());
        initialProperties.put("abundancePrecisionAtMinIntensity", projectSettings.getAbundancePrecisionAtMinIntensity().toString());
        initialProperties.put("abundanceCorrection", projectSettings.getAbundanceCorrection().toString());
        // cloned to keep the defaults apart from what the pages change
        MassSpectrometerSettings msSettings = (MassSpectrometerSettings) (project != null ? project.getMsSettings() : projectSettings.getMassSpectrometerSettings()).clone();
        // Read from the cloned settings, so for an existing project the wizard data start with
        // that project's values, not the defaults.
        initialProperties.put("massError", msSettings.getMassError().toString());
        initialProperties.put("massErrorUnits", msSettings.getMassErrorUnits());
        initialProperties.put("abundanceError", msSettings.getAbundanceError().toString());
        initialProperties.put("modifications", msSettings.getModifications());
        // no page edits the ion mode: the project keeps the one of the settings in use
        initialProperties.put("ionizationMode", msSettings.isIonizationModePositive() ? "positive" : "negative");
        if (project != null) {
            // Only an existing project seeds the peaks, and it does so with a copy. Finish reads
            // projectName and peaks only when it must create the project, so for a new project
            // they come solely from what the pages put into the wizard data.
            initialProperties.put("peaks", new ArrayList(project.getPeaks()));
        }

        // The producer gets the same flags that decided which settings pages were shown, since
        // only a shown page can ask to store its values as defaults.
        WizardPage.WizardResultProducer producer = new ResultProducer(project, shouldUseDefaultMassSpectrometerSettings, shouldUseDefaultAlgorithmSettings);
        String title = project == null ? WizardConstants.NEW_PROJECT_WIZARD_TITLE : WizardConstants.NEW_ANALYSIS_WIZARD_TITLE;
        // Stays null when there is no parent Component, which leaves the position to
        // WizardDisplayer.
        Rectangle placement = null;
        if (ctrl != null && ctrl.getView() instanceof Component) {
            Component parentView = (Component) ctrl.getView();
            // Centres a 600 by 700 box on the parent. A parent at x 100 with width 1000 gives x =
            // 100 + (1000 - 600) / 2 = 300; a parent narrower than 600 gives an offset left of its
            // own edge.
            placement = new Rectangle(parentView.getX() + (parentView.getWidth() - 600) / 2, parentView.getY() + (parentView.getHeight() - 700) / 2, 600, 700);
        }
        // Returns what showWizard returns, which after Finish is the object built by
        // ResultProducer.finish.
        return WizardDisplayer.showWizard(WizardPage.createWizard(title, pagesList.toArray(new WizardPage[0]), producer), placement, new OpenHelpMainViewAction(), initialProperties);
    }

    /**
     * Makes the project (unless one was given) and its new Run of the validated compounds, and
     * stores the settings entered as defaults where the pages ask for it.
     */
    static class ResultProducer implements WizardPage.WizardResultProducer {

        /**
         * Null when the wizard creates a new project.
         */
        private Project project;
        /**
         * True when the matching settings page was left out; in that case its default checkbox is
         * never honoured.
         */
        private boolean shouldUseDefaultMassSpectrometerSettings;
        private boolean shouldUseDefaultAlgorithmSettings;

        ResultProducer(Project project, boolean shouldUseDefaultMassSpectrometerSettings, boolean shouldUseDefaultAlgorithmSettings) {
            this.project = project;
            this.shouldUseDefaultMassSpectrometerSettings = shouldUseDefaultMassSpectrometerSettings;
            this.shouldUseDefaultAlgorithmSettings = shouldUseDefaultAlgorithmSettings;
        }

        /**
         * Returning true lets the user cancel from any page without a check.
         */
        public boolean cancel(Map settings) {
            return true;
        }

        @SuppressWarnings("unchecked")
        public Object finish(Map wizardData) throws WizardException {
            AbstractDomainObjectFactory factory = ComponentManager.getDomainObjectFactory();
            ProjectSettings projectSettings = ComponentManager.getProjectSettings();

            // Double.parseDouble throws NumberFormatException on unparseable text and
            // NullPointerException on a missing key; either ends finish without a result.
            MassSpectrometerSettings msSettings = factory.createMsSettings((List) wizardData.get("modifications"), (String) wizardData.get("ionizationMode"),
                    Double.parseDouble((String) wizardData.get("massError")), (String) wizardData.get("massErrorUnits"), Double.parseDouble((String) wizardData.get("abundanceError")));
            // An existing project is reused as is; only a new one is built from the entered name,
            // the peaks and the mass spectrometer settings above.
            Project runProject = project != null ? project : factory.createProject((String) wizardData.get("projectName"), (List) wizardData.get("peaks"), msSettings);

            // alphabet with its bounds keyed by element symbol
            List<Element> alphabetElements = (List<Element>) wizardData.get("alphabet");
            List<Integer> minElements = (List<Integer>) wizardData.get("min");
            List<Integer> maxElements = (List<Integer>) wizardData.get("max");
            List<String> alphabetSymbols = new ArrayList<String>();
            Map<String, Integer> min = new HashMap<String, Integer>();
            Map<String, Integer> max = new HashMap<String, Integer>();
            // Stops at the shortest of the three lists, so symbols and bounds cover only indices
            // present in all of them. With a repeated symbol, the later index's bounds replace the
            // earlier ones in the maps while the symbol list holds the symbol twice.
            for (int i = 0; i < alphabetElements.size() && i < minElements.size() && i < maxElements.size(); i++) {
                String symbol = alphabetElements.get(i).getSymbol();
                alphabetSymbols.add(symbol);
                min.put(symbol, minElements.get(i));
                max.put(symbol, maxElements.get(i));
            }
            double decompositionBlowup = Double.parseDouble((String) wizardData.get("decompositionBlowup"));
            double massPrecisionAtFullIntensity = Double.parseDouble((String) wizardData.get("massPrecisionAtFullIntensity"));
            double massPrecisionAtMinIntensity = Double.parseDouble((String) wizardData.get("massPrecisionAtMinIntensity"));
            double abundancePrecisionAtFullIntensity = Double.parseDouble((String) wizardData.get("abundancePrecisionAtFullIntensity"));
            double abundancePrecisionAtMinIntensity = Double.parseDouble((String) wizardData.get("abundancePrecisionAtMinIntensity"));
            double abundanceCorrection = Double.parseDouble((String) wizardData.get("abundanceCorrection"));
            // The alphabet itself is built from the full element list, not from the symbols
            // collected in the loop.
            AlgorithmSettings settings = factory.createAlgorithmSettings(factory.createAlphabet(alphabetElements), factory.createAlphabetBoundaries(max, min), decompositionBlowup,
                    massPrecisionAtFullIntensity, massPrecisionAtMinIntensity, abundancePrecisionAtFullIntensity, abundancePrecisionAtMinIntensity, abundanceCorrection);

            // the boxes "use this as default and don't ask again" of the settings pages
            boolean shouldSerializeSettings = false;
            // Stores defaults only when the settings page was shown and its box ticked;
            // Boolean.TRUE.equals treats a missing key as unticked. Setting the used flag hides
            // the page in later wizards, because show reads that flag.
            if (!shouldUseDefaultMassSpectrometerSettings && Boolean.TRUE.equals(wizardData.get("setMassSpectrometerSettingsDefault"))) {
                projectSettings.setMassSpectrometerSettings(msSettings);
                projectSettings.setDefaultMassSpectrometerSettingsUsed(true);
                shouldSerializeSettings = true;
            }
            if (!shouldUseDefaultAlgorithmSettings && Boolean.TRUE.equals(wizardData.get("setAlgorithmSettingsDefault"))) {
                // The stored minima and maxima are the raw index-matched lists, so they line up
                // with the symbol list only when all three lists have the same length.
                projectSettings.setDecompositionAlphabetSymbols(alphabetSymbols);
                projectSettings.setDecompositionAlphabetMinimas(minElements);
                projectSettings.setDecompositionAlphabetMaximas(maxElements);
                projectSettings.setDecompositionBlowup(decompositionBlowup);
                projectSettings.setMassPrecisionAtFullIntensity(massPrecisionAtFullIntensity);
                projectSettings.setMassPrecisionAtMinIntensity(massPrecisionAtMinIntensity);
                projectSettings.setAbundancePrecisionAtFullIntensity(abundancePrecisionAtFullIntensity);
                projectSettings.setAbundancePrecisionAtMinIntensity(abundancePrecisionAtMinIntensity);
                projectSettings.setAbundanceCorrection(abundanceCorrection);
                projectSettings.setDefaultAlgorithmSettingsUsed(true);
                shouldSerializeSettings = true;
            }
            // ProjectSettings has already been changed in memory at this point, whether or not the
            // write below succeeds.
            if (shouldSerializeSettings) {
                File file = new File(AbstractComponentManager.getWorkspaceManager().getWorkspaceDir(),
                        AbstractComponentManager.getConfiguration().getString("DefaultPolymerProjectSettingsFileName"));
                try {
                    // Creates the file only if it is absent, and returns false without error when
                    // it already exists.
                    file.createNewFile();
                    ComponentManager.getSerializingManager().serialize(projectSettings, file);
                } catch (IOException ioe) {
                    AbstractComponentManager.getLogManager().getLog(getClass()).warn("Couldn't save new project settings to " + file, ioe);
                }
            }

            // A missing runAnalysisImmediately key counts as false.
            NewWizardResult result = new NewWizardResult(Boolean.TRUE.equals(wizardData.get("runAnalysisImmediately")));
            // The Run gets a copy of the validated compound list, so later changes to the wizard's
            // list do not reach it. The key must be present, because new ArrayList of null throws
            // NullPointerException.
            result.setRun(factory.createRun(new ArrayList((List) wizardData.get("validatedCompounds")), runProject, settings));
            return result;
        }
    }
}
