/*
 * Turns the data collected by the polymer project wizard into a NewWizardResult holding a
 * PolymerRun. finish may first write the mass spectrometer and algorithm values back into the
 * shared project settings as new defaults, serializing them to a file in the workspace directory.
 * It then calls createRunObject, which uses the domain object factory to build the project, both
 * decomposition alphabets with their bounds, and the algorithm settings. The two constructor flags
 * record whether each settings page was left out of the wizard. When a page was left out, its
 * default checkbox is not consulted.
 */
package de.cydaria.bioinf.sirius.ui.wizard.polymer;

import de.cydaria.bioinf.sirius.AbstractComponentManager;
import de.cydaria.bioinf.sirius.ComponentManager;
import de.cydaria.bioinf.sirius.domainobjects.DecompositionAlphabet;
import de.cydaria.bioinf.sirius.domainobjects.DecompositionAlphabetBoundaries;
import de.cydaria.bioinf.sirius.domainobjects.Element;
import de.cydaria.bioinf.sirius.domainobjects.MassSpectrometerSettings;
import de.cydaria.bioinf.sirius.domainobjects.Peak;
import de.cydaria.bioinf.sirius.domainobjects.PolymerAlgorithmSettings;
import de.cydaria.bioinf.sirius.domainobjects.PolymerRun;
import de.cydaria.bioinf.sirius.domainobjects.Project;
import de.cydaria.bioinf.sirius.ui.wizard.NewWizardResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.netbeans.spi.wizard.WizardException;
import org.netbeans.spi.wizard.WizardPage;

public class PolymerProjectWizardResultProducer implements WizardPage.WizardResultProducer {

    private Log log = AbstractComponentManager.getLogManager().getLog(this.getClass());
    /**
     * Passed in as true when the project already uses default mass spectrometer settings, in which
     * case the wizard has no mass spectrometer page.
     */
    private boolean shouldUseDefaultMassSpectrometerSetting;
    private boolean shouldUseDefaultAlgorithmSetting;

    /**
     * With both flags true, finish never stores new defaults and only builds the run.
     */
    public PolymerProjectWizardResultProducer() {
        this(true, true);
    }

    public PolymerProjectWizardResultProducer(boolean shouldUseDefaultMassSpectrometerSetting, boolean shouldUseDefaultAlgorithmSetting) {
        this.shouldUseDefaultMassSpectrometerSetting = shouldUseDefaultMassSpectrometerSetting;
        this.shouldUseDefaultAlgorithmSetting = shouldUseDefaultAlgorithmSetting;
    }

    /**
     * Cancelling is always allowed; finish is the only method here that writes anything.
     */
    public boolean cancel(Map arg0) {
        return true;
    }

    public Object finish(Map wizardData) throws WizardException {

        boolean shouldSerializeSettings = false;
        // Every wizard data entry is printed to standard output as "key: value" before anything
        // else happens.
        for (Object entry : wizardData.entrySet()) {
            if (entry instanceof Map.Entry) {
                System.out.println(((Map.Entry) entry).getKey() + ": " + ((Map.Entry) entry).getValue());
            } else {
                System.out.println(entry);
            }
        }

        // if box selected: save mass spectrometer settings as default project settings
        if (!shouldUseDefaultMassSpectrometerSetting && (Boolean)wizardData.get("setMassSpectrometerSettingsDefault")) {
            // Reached only when the mass spectrometer page was part of the wizard and its checkbox
            // is set. The settings are built from the same wizard values that createRunObject uses
            // later.
            MassSpectrometerSettings msSettings = (MassSpectrometerSettings)createMassSpectrometerSettings(wizardData);
            ComponentManager.getProjectSettings().setMassSpectrometerSettings(msSettings);
            ComponentManager.getProjectSettings().setDefaultMassSpectrometerSettingsUsed(true);
            shouldSerializeSettings = true;
        }


        // if box selected: save algorithm settings as default project settings
        if (!shouldUseDefaultAlgorithmSetting && (Boolean)wizardData.get("setAlgorithmSettingsDefault")) {
            // The monomer and endgroup alphabets with their bounds, the blowup and the peak shift
            // tolerance are stored as defaults.
            List<Element> alphabetElements = (List<Element>)wizardData.get("alphabet");
            // Project settings keep alphabets as element symbols, which PolymerProjectWizard turns
            // back into Element objects with getElements when the next wizard starts.
            List<String> alphabetSymbols = new ArrayList<String>(alphabetElements.size());
            Iterator<Element> iter = alphabetElements.iterator();
            while (iter.hasNext()) {
                alphabetSymbols.add(iter.next().getSymbol());
            }
            List<Element> endgroupAlphabetElements = (List<Element>)wizardData.get("endgroupAlphabet");
            List<String> endgroupAlphabetSymbols = new ArrayList<String>(endgroupAlphabetElements.size());
            for (Element element : endgroupAlphabetElements) {
                endgroupAlphabetSymbols.add(element.getSymbol());
            }

            // The blowup and peak shift tolerance travel through the wizard data as strings and
            // are parsed to doubles before being stored.
            double decompositionBlowup = Double.parseDouble((String)wizardData.get("decompositionBlowup"));

            List<Integer> alphabetMaximas = (List<Integer>)wizardData.get("max");
            List<Integer> alphabetMinimas = (List<Integer>)wizardData.get("min");

            ComponentManager.getProjectSettings().setDecompositionAlphabetSymbols(alphabetSymbols);
            ComponentManager.getProjectSettings().setDecompositionAlphabetMaximas(alphabetMaximas);
            ComponentManager.getProjectSettings().setDecompositionAlphabetMinimas(alphabetMinimas);
            ComponentManager.getProjectSettings().setDecompositionEndgroupAlphabetSymbols(endgroupAlphabetSymbols);
            ComponentManager.getProjectSettings().setDecompositionEndgroupAlphabetMaximas((List<Integer>)wizardData.get("endgroupAlphabetMax"));
            ComponentManager.getProjectSettings().setDecompositionEndgroupAlphabetMinimas((List<Integer>)wizardData.get("endgroupAlphabetMin"));
            ComponentManager.getProjectSettings().setDecompositionBlowup(decompositionBlowup);
            ComponentManager.getProjectSettings().setPeakShiftTolerance(Double.parseDouble((String)wizardData.get("peakShiftTolerance")));
            // With this set, the next PolymerProjectWizard leaves out the algorithm settings page.
            ComponentManager.getProjectSettings().setDefaultAlgorithmSettingsUsed(true);
            shouldSerializeSettings = true;
        }

        // save the projectSettings
        if (shouldSerializeSettings) {
            // The settings are written only once, even when both checkboxes were set; the file
            // name comes from the configuration and the file goes in the workspace directory.
            String projectSettingsFileName = AbstractComponentManager.getConfiguration().getString("DefaultPolymerProjectSettingsFileName");

            File workspaceDir = AbstractComponentManager.getWorkspaceManager().getWorkspaceDir();
            File newFile = new File(workspaceDir, projectSettingsFileName);
            try {
                // createNewFile returns false without error when the file already exists, so an
                // existing file is handed to the serializer as it is.
                newFile.createNewFile();
                ComponentManager.getSerializingManager().serialize(ComponentManager.getProjectSettings(), newFile);
                log.debug("New project settings have been saved to " + newFile);
            }
            catch (IOException ioe) {
                // A failed save is only logged; the run is still built and returned.
                log.warn("Couldn't save new project settings to " + newFile, ioe);
            }
        }

        PolymerRun run = createRunObject(wizardData);
        // EnterNonValidateInputPage sets runAnalysisImmediately to true when the user finishes
        // from that page.
        NewWizardResult wizardResult = new NewWizardResult(((Boolean)wizardData.get("runAnalysisImmediately")).booleanValue());
        wizardResult.setPolymerRun(run);
        return wizardResult;
    }


    @SuppressWarnings("unchecked")
    protected PolymerRun createRunObject(Map wizardData) throws WizardException {

        // Collections.sort reorders this list in place, so the peak list held in the wizard data
        // ends up sorted as well.
        List peaks = (List)wizardData.get("peaks");

        // sort peaks by mass and abundance
        Collections.sort(peaks, Peak.MassAndAbundanceComparator);

        MassSpectrometerSettings msSettings = (MassSpectrometerSettings)createMassSpectrometerSettings(wizardData);

        //MsSettings, Name
        String name = (String)wizardData.get("projectName");
        Project project = ComponentManager.getDomainObjectFactory().createProject(name, peaks, msSettings);


        // projectSettings: DecompositionAlphabet
        List<Element> alphabetElements = (List<Element>)wizardData.get("alphabet");
        List<Integer> minElements = (List<Integer>)wizardData.get("min");
        List<Integer> maxElements = (List<Integer>)wizardData.get("max");

        DecompositionAlphabet decompositionAlphabet
                = ComponentManager.getDomainObjectFactory().createAlphabet(alphabetElements);

        Map<String, Integer> min = new HashMap<String, Integer>();
        Map<String, Integer> max = new HashMap<String, Integer>();

        // The three lists are paired by position, and the loop stops at the shortest one. For
        // example, with alphabet [C, H, N], min [0, 1] and max [10, 20, 30], C gets 0..10, H gets
        // 1..20 and N gets no entry. A repeated symbol keeps the bounds of its last occurrence.
        Iterator<Integer> itMin = minElements.iterator();
        Iterator<Integer> itMax = maxElements.iterator();
        Iterator<Element> itEl = alphabetElements.iterator();
        while (itEl.hasNext() && itMin.hasNext() && itMax.hasNext()) {
            String element = itEl.next().getSymbol();
            min.put(element, itMin.next());
            max.put(element, itMax.next());
        }

        // The factory takes the maximum map first and the minimum map second.
        DecompositionAlphabetBoundaries decompositionAlphabetBoundaries
                = ComponentManager.getDomainObjectFactory().createAlphabetBoundaries(max, min);


        // projectSettings: EndgroupAlphabet
        alphabetElements = (List<Element>)wizardData.get("endgroupAlphabet");
        // These keys are seeded with the endgroup alphabet settings unless AlgorithmSettingsPage
        // has stored the edited endgroup values.
        minElements = (List<Integer>)wizardData.get("endgroupAlphabetMin");
        maxElements = (List<Integer>)wizardData.get("endgroupAlphabetMax");

        DecompositionAlphabet decompositionEndgroupAlphabet
                = ComponentManager.getDomainObjectFactory().createAlphabet(alphabetElements);

        min = new HashMap<String, Integer>();
        max = new HashMap<String, Integer>();

        // Pairs the endgroup lists by position, just as for the monomer alphabet.
        itMin = minElements.iterator();
        itMax = maxElements.iterator();
        itEl = alphabetElements.iterator();
        while (itEl.hasNext() && itMin.hasNext() && itMax.hasNext()) {
            String element = itEl.next().getSymbol();
            min.put(element, itMin.next());
            max.put(element, itMax.next());
        }

        DecompositionAlphabetBoundaries decompositionEndgroupAlphabetBoundaries
                = ComponentManager.getDomainObjectFactory().createAlphabetBoundaries(max, min);


        // projectSettings: decompositionBlowup
        double decompositionBlowup = Double.parseDouble((String)wizardData.get("decompositionBlowup"));

        // projectSettings: peakShiftTolerance
        double peakShiftTolerance = Double.parseDouble((String)wizardData.get("peakShiftTolerance"));
        double massPrecisionAtFullIntensity = 1.0;
        double massPrecisionAtMinIntensity = 1.0;
        double abundancePrecisionAtFullIntensity = 1.0;
        double abundancePrecisionAtMinIntensity = 1.0;
        double abundanceCorrection = 1.0;

        // projectSettings: shiftOverrunMargin
        double shiftOverrunMargin = 2.0;

        // projectSettings: minimalShiftPortion
        double minimalShiftPortion = 2.0;

        // projectSettings: unassignedPeakThreshold
        double unassignedPeakThreshold = 0.8;

        // projectSettings: minimal peak shift
        double minimalPeakShift = 20.0;


        // Only the blowup and the peak shift tolerance come from the wizard. The shift overrun
        // margin, minimal shift portion, unassigned peak threshold and minimal peak shift are the
        // fixed values set above, passed in that argument order.
        PolymerAlgorithmSettings settings = ComponentManager.getDomainObjectFactory().
                createPolymerAlgorithmSettings(decompositionAlphabet, decompositionAlphabetBoundaries,
                        decompositionEndgroupAlphabet, decompositionEndgroupAlphabetBoundaries,
                        decompositionBlowup, shiftOverrunMargin, minimalShiftPortion, peakShiftTolerance, unassignedPeakThreshold, minimalPeakShift);

        // The run ties the new project to these settings; finish wraps it in the wizard result.
        PolymerRun run = ComponentManager.getDomainObjectFactory().createPolymerRun(project, settings);

        return run;
    }


    /**
     * The mass and abundance errors arrive as strings, seeded with toString() by
     * PolymerProjectWizard, and are parsed here. A non-numeric string throws NumberFormatException
     * and a missing one throws NullPointerException; neither is a WizardException. The result is
     * returned as Object and cast by the callers.
     */
    private Object createMassSpectrometerSettings(Map wizardData) throws WizardException {
        List modifications = (List)wizardData.get("modifications");
        String ionizationMode = (String)wizardData.get("ionizationMode");

        String massError = (String)wizardData.get("massError");
        double massErrorAsDouble = Double.valueOf(massError).doubleValue();
        String massErrorUnits = (String)wizardData.get("massErrorUnits");

        String abundanceError = (String)wizardData.get("abundanceError");
        double abundanceErrorAsDouble = Double.valueOf(abundanceError).doubleValue();

        return ComponentManager.getDomainObjectFactory().createMsSettings(modifications, ionizationMode, massErrorAsDouble, massErrorUnits, abundanceErrorAsDouble);
    }

}
