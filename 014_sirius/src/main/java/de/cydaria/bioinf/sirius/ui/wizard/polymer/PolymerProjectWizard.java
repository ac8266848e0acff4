package de.cydaria.bioinf.sirius.ui.wizard.polymer;

import de.cydaria.bioinf.commons.hmvc.AbstractAppCtrl;
import de.cydaria.bioinf.commons.ui.AbstractCustomObjectAction;
import de.cydaria.bioinf.sirius.ComponentManager;
import de.cydaria.bioinf.sirius.domainobjects.Element;
import de.cydaria.bioinf.sirius.domainobjects.MassSpectrometerSettings;
import de.cydaria.bioinf.sirius.ui.actions.OpenHelpMainViewAction;
import de.cydaria.bioinf.sirius.ui.wizard.EnterNameWizardPage;
import de.cydaria.bioinf.sirius.ui.wizard.MassSpectrometerSettingsPage;

import java.awt.Component;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.netbeans.api.wizard.WizardDisplayer;
import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardPage;

/**
 * Builds and shows the wizard that creates a new polymer project.
 */
public class PolymerProjectWizard {

    public static Object show(AbstractAppCtrl ctrl) {

        // construct list of wizard pages

        List<WizardPage> pagesList = new LinkedList<WizardPage>();
        // 1. step
        pagesList.add(new EnterNameWizardPage());
        // 2. step
        pagesList.add(new EnterNonValidateInputPage());
        // These values pre-fill the pages and are read back by the pages and the result producer
        // under the same key names.
        Map<String, Object> initialProperties = new HashMap<String, Object>();

        // only add algorithm settings page if the default settings have not been chosen
        boolean shouldUseDefaultAlgorithmSettings = ComponentManager.getProjectSettings().isDefaultAlgorithmSettingsUsed();
        if (!shouldUseDefaultAlgorithmSettings) {
            // Inserted at index 1 so it sits between the name page and the input page.
            pagesList.add(1, new AlgorithmSettingsPage());
        }

        List<String> alphabetSymbols = ComponentManager.getProjectSettings().getDecompositionAlphabetSymbols();
        List<Element> alphabetElements = ComponentManager.getBiologicalDataService().getElements(alphabetSymbols);
        List<Integer> alphabetMinimas = ComponentManager.getProjectSettings().getDecompositionAlphabetMinimas();
        List<Integer> alphabetMaximas = ComponentManager.getProjectSettings().getDecompositionAlphabetMaximas();
        // The endgroup alphabet is seeded from the endgroup alphabet settings.
        List<String> alphabetEndgroupSymbols = ComponentManager.getProjectSettings().getDecompositionEndgroupAlphabetSymbols();
        List<Element> alphabetEndgroupElements = ComponentManager.getBiologicalDataService().getElements(alphabetEndgroupSymbols);
        List<Integer> alphabetEndgroupMinimas = ComponentManager.getProjectSettings().getDecompositionEndgroupAlphabetMinimas();
        List<Integer> alphabetEndgroupMaximas = ComponentManager.getProjectSettings().getDecompositionEndgroupAlphabetMaximas();

        initialProperties.put("max", alphabetMaximas);
        initialProperties.put("min", alphabetMinimas);
        initialProperties.put("alphabet", alphabetElements);
        initialProperties.put("endgroupAlphabetMax", alphabetEndgroupMaximas);
        initialProperties.put("endgroupAlphabetMin", alphabetEndgroupMinimas);
        initialProperties.put("endgroupAlphabet", alphabetEndgroupElements);
        // Numbers are stored as strings because the pages edit them as text; the result producer
        // parses them back with Double.parseDouble.
        initialProperties.put("decompositionBlowup", ComponentManager.getProjectSettings().getDecompositionBlowup().toString());
        initialProperties.put("peakShiftTolerance", ComponentManager.getProjectSettings().getPeakShiftTolerance().toString());

        // only add mass spectrometer page if the default settings have not been chosen
        boolean shouldUseDefaultMassSpectrometerSetting = ComponentManager.getProjectSettings().isDefaultMassSpectrometerSettingsUsed();
        if (!shouldUseDefaultMassSpectrometerSetting) {
            // Also inserted at index 1, which pushes the algorithm page back. With both pages
            // shown the order is name, mass spectrometer, algorithm settings, input.
            pagesList.add(1, new MassSpectrometerSettingsPage());
        }

        // add initial data to the wizard data -> input fields should have already default values
        // we clone the settings to avoid side effects later
        MassSpectrometerSettings msSettings = (MassSpectrometerSettings)ComponentManager.getProjectSettings().getMassSpectrometerSettings().clone();
        initialProperties.put("massError", msSettings.getMassError().toString());
        initialProperties.put("massErrorUnits", msSettings.getMassErrorUnits());
        initialProperties.put("abundanceError", msSettings.getAbundanceError().toString());
        initialProperties.put("modifications", msSettings.getModifications());
        // no page edits the ion mode: the project keeps the one of the settings in use
        initialProperties.put("ionizationMode", msSettings.isIonizationModePositive() ? "positive" : "negative");


        // init the wizard
        Wizard newProjectWizard = WizardPage.createWizard("Create New Project", pagesList.toArray(new WizardPage[0]),
                new PolymerProjectWizardResultProducer(shouldUseDefaultMassSpectrometerSetting, shouldUseDefaultAlgorithmSettings));

        // help action shown with the wizard
        AbstractCustomObjectAction<String> helpAction = new OpenHelpMainViewAction();

        // place the wizard relative to the parent view
        Rectangle placement = null;
        // Without a parent component the placement stays null. Otherwise the wizard's top-left
        // corner goes to the parent's center with a 600x700 size; a parent at (100,50) sized
        // 800x600 gives (500,350).
        if (ctrl != null && ctrl.getView() instanceof Component) {

            Component parentView = (Component)ctrl.getView();
            placement = new Rectangle(parentView.getX()+parentView.getWidth()/2, parentView.getY()+parentView.getHeight()/2, 600, 700);

        }
        return WizardDisplayer.showWizard(newProjectWizard, placement, helpAction, initialProperties);
    }
}
