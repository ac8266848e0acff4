package de.cydaria.bioinf.sirius.ui.wizard;

import de.cydaria.bioinf.sirius.ComponentManager;
import de.cydaria.bioinf.sirius.domainobjects.ExportSettings;
import de.cydaria.bioinf.sirius.ui.tree.ProjectTreeNode;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.tree.TreeNode;

import org.netbeans.api.wizard.WizardDisplayer;
import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardPage;

/**
 * Builds the page sequence and initial wizard data for an export, depending on where the export
 * starts.
 */
public class ExportWizard {

    // Keys to extract data from the wizard
    public static final String PROJECT_PROPERTY = "selectedProject";
    public static final String PROJECT_LIST_PROPERTY = "allProjectsNodes";
    public static final String RUN_PROPERTY = "selectedRunNode";
    public static final String RUN_LIST_PROPERTY = "computedRunNodes";
    public static final String COMPOUND_LIST_PROPERTY = "selectedCompoundNodes";
    public static final String EXPORT_TYPE_PROPERTY = "exportType";
    public static final String FILE_PROPERTY = "exportFile";
    public static final String SHOW_MASS_PROPERTY = "showMass";
    public static final String SHOW_DEVIATION_PROPERTY = "showDeviation";
    public static final String SHOW_SCORE_PROPERTY = "showScore";
    public static final String MAX_CANDIDATES_PROPERTY = "maxCandidates";
    public static final String USE_DEFAULT_SETTINGS_PROPERTY = "useDefaultSettings";
    public static final String OPEN_IMMEDIATLY_PROPERTY = "openAfterExport";
    public static final String OPEN_PDF_ON_LINUX_PROPERTY = "openPDFonLinux";
    public static final String OPEN_TXT_ON_LINUX_PROPERTY = "openTXTonLinux";
    public static final String OPEN_XML_ON_LINUX_PROPERTY = "openXMLonLinux";

    // Supported file types
    public static final String TYPE_PDF = "pdf";
    public static final String TYPE_PLAIN = "txt";
    public static final String TYPE_XML = "xml";

    /**
     * Creates a new ExportWizard for a project, analysis or compound node
     * <p/>
     * The pages for selecting the analysis and the compounds are only shown if the node type requires them.
     *
     * @param selectedNode node to export
     */
    public static Object showExportWizard(ProjectTreeNode selectedNode) {
        WizardPage[] pages;
        // A type 0 node is stored as the project, and a type 2 node as the run. Any other type is
        // treated as a single result (compound, series or endgroup) below a run whose parent is the
        // project, so only the file page is shown.
        if (selectedNode.getNodeType() == ProjectTreeNode.PROJECT_NODE) {
            WizardPage selectAnalysisPage = new StandardSelectionPage("Select Analysis", "Analysises", "analysis",
                    RUN_LIST_PROPERTY, RUN_PROPERTY, COMPOUND_LIST_PROPERTY, false);
            WizardPage selectCompoundPage = new StandardSelectionPage("Select Compounds", "Compounds",
                    "compound", COMPOUND_LIST_PROPERTY, COMPOUND_LIST_PROPERTY, null, true);
            WizardPage selectFilePage = new ExportFilePage("Select File");
            pages = new WizardPage[]{selectAnalysisPage, selectCompoundPage, selectFilePage};
        } else {
            if (selectedNode.getNodeType() == ProjectTreeNode.RUN_NODE) {
                WizardPage selectCompoundPage = new StandardSelectionPage("Select Compounds", "Compounds",
                        "compound", COMPOUND_LIST_PROPERTY, COMPOUND_LIST_PROPERTY, null, true);
                WizardPage selectFilePage = new ExportFilePage("Select File");
                pages = new WizardPage[]{selectCompoundPage, selectFilePage};
            } else {
                WizardPage selectFilePage = new ExportFilePage("Select File");
                pages = new WizardPage[]{selectFilePage};
            }
        }
        Map<String, Object> initialProperties = new HashMap<String, Object>();
        if (selectedNode.getNodeType() == ProjectTreeNode.PROJECT_NODE) {
            initialProperties.put(PROJECT_PROPERTY, selectedNode);
            // Only assigned children are offered for selection.
            initialProperties.put(RUN_LIST_PROPERTY, getAssignedNodes(selectedNode.children()));
        } else {
            if (selectedNode.getNodeType() == ProjectTreeNode.RUN_NODE) {
                initialProperties.put(PROJECT_PROPERTY, selectedNode.getParent());
                initialProperties.put(RUN_PROPERTY, selectedNode);
                initialProperties.put(COMPOUND_LIST_PROPERTY, getAssignedNodes(selectedNode.children()));
            } else {
                List<ProjectTreeNode> selection = new ArrayList<ProjectTreeNode>();
                selection.add(selectedNode);
                initialProperties.put(COMPOUND_LIST_PROPERTY, selection);
                // The run is the nearest ancestor of type 2 (an endgroup sits below its series).
                TreeNode runNode = selectedNode.getParent();
                while (runNode instanceof ProjectTreeNode && ((ProjectTreeNode) runNode).getNodeType() != ProjectTreeNode.RUN_NODE) {
                    runNode = runNode.getParent();
                }
                initialProperties.put(RUN_PROPERTY, runNode);
                initialProperties.put(PROJECT_PROPERTY, runNode.getParent());
            }
        }
        return ExportWizard.showWizard(pages, initialProperties);
    }

    /**
     * Creates a new ExportWizard to export from a list of projects
     */
    public static Object showExportWizard(List<ProjectTreeNode> projects) {
        WizardPage selectProjectPage = new StandardSelectionPage("Select Project", "Projects", "project",
                PROJECT_LIST_PROPERTY, PROJECT_PROPERTY, RUN_LIST_PROPERTY, false);
        WizardPage selectAnalysisPage = new StandardSelectionPage("Select Analysis", "Analysises", "analysis",
                RUN_LIST_PROPERTY, RUN_PROPERTY, COMPOUND_LIST_PROPERTY, false);
        WizardPage selectCompoundPage = new StandardSelectionPage("Select Compounds", "Compounds", "compound",
                COMPOUND_LIST_PROPERTY, COMPOUND_LIST_PROPERTY, null, true);
        WizardPage selectFilePage = new ExportFilePage("Select File");
        WizardPage[] pages = new WizardPage[]{selectProjectPage, selectAnalysisPage,
                selectCompoundPage, selectFilePage};
        Map<String, Object> initialProperties = new HashMap<String, Object>();
        initialProperties.put(PROJECT_LIST_PROPERTY, projects);
        return ExportWizard.showWizard(pages, initialProperties);
    }

    /**
     * Prepares the wizard data and starts the export wizard
     *
     * @param pages             pages of the wizard
     * @param initialProperties initial data
     * @return result of the wizard
     */
    private static Object showWizard(WizardPage[] pages, Map<String, Object> initialProperties) {
        // Settings are copied from the project settings each time a wizard opens, so changes made
        // in one wizard start from the stored values.
        ExportSettings exportSettings = ComponentManager.getProjectSettings().getExportSettings();
        // Set initial settings
        initialProperties.put(MAX_CANDIDATES_PROPERTY, exportSettings.getMaxCandidates());
        initialProperties.put(SHOW_MASS_PROPERTY, exportSettings.getExportMass());
        initialProperties.put(SHOW_DEVIATION_PROPERTY, exportSettings.getExportDeviation());
        initialProperties.put(SHOW_SCORE_PROPERTY, exportSettings.getExportScore());
        initialProperties.put(OPEN_PDF_ON_LINUX_PROPERTY, exportSettings.getOpenPDFonLinux());
        initialProperties.put(OPEN_TXT_ON_LINUX_PROPERTY, exportSettings.getOpenTXTonLinux());
        initialProperties.put(OPEN_XML_ON_LINUX_PROPERTY, exportSettings.getOpenXMLonLinux());
        // Check default setting
        boolean useDefault = ComponentManager.getProjectSettings()
                .isDefaultExportSettingsUsed();
        initialProperties.put(USE_DEFAULT_SETTINGS_PROPERTY, useDefault);
        // Add pages
        if (!useDefault) {
            WizardPage settingsPage = new SettingsPage("Export Settings");
            WizardPage[] newPages = new WizardPage[pages.length + 1];
            System.arraycopy(pages, 0, newPages, 1, pages.length);
            newPages[0] = settingsPage;
            pages = newPages;
        }
        // Create wizard
        Wizard wizard = WizardPage.createWizard("Export Data", pages, new FinishExport());
        return WizardDisplayer.showWizard(wizard, null, null, initialProperties);
    }

    /**
     * Returns only the assigned nodes of the given enumeration
     *
     * @param runNodes enumeration of nodes
     * @return assigned nodes
     */
    public static List<ProjectTreeNode> getAssignedNodes(
            Enumeration runNodes) {
        List<ProjectTreeNode> computedRunNodes = new ArrayList<ProjectTreeNode>();
        while (runNodes.hasMoreElements()) {
            ProjectTreeNode runNode = (ProjectTreeNode) runNodes.nextElement();
            if (runNode.isAssigned()) {
                computedRunNodes.add(runNode);
            }
        }
        return computedRunNodes;
    }

}
