package de.cydaria.bioinf.sirius.ui.wizard;

import de.cydaria.bioinf.sirius.AbstractComponentManager;
import de.cydaria.bioinf.sirius.domainobjects.Compound;
import de.cydaria.bioinf.sirius.domainobjects.PolymerRun;
import de.cydaria.bioinf.sirius.domainobjects.Project;
import de.cydaria.bioinf.sirius.domainobjects.Run;
import de.cydaria.bioinf.sirius.io.PeakListExporter;
import de.cydaria.bioinf.sirius.ui.tree.ProjectTreeNode;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

import org.apache.commons.logging.Log;
import org.netbeans.spi.wizard.ResultProgressHandle;
import org.netbeans.spi.wizard.WizardPanelNavResult;

/**
 * Final export step: writes the chosen compounds of one run, or the chosen homologues series and
 * endgroups of one polymer analysis, to one file in the selected format.
 */
class RunExport extends WizardPanelNavResult {

    protected Log log = AbstractComponentManager.getLogManager().getLog(this.getClass());

    public RunExport() {
        this.setUseBusy(true);
    }


    @Override
    public void start(Map wizardData, ResultProgressHandle progress) {
        progress.setBusy("Exporting...");

        // SettingsPage.allowNext stores these keys; if a key is missing, unboxing it here throws a
        // NullPointerException.
        int maxCandidates = (Integer) wizardData.get("maxCandidates");
        boolean showMass = (Boolean) wizardData.get("showMass");
        boolean showDeviation = (Boolean) wizardData.get("showDeviation");
        boolean showScore = (Boolean) wizardData.get("showScore");

        String fileType = (String) wizardData.get("exportType");
        File file = (File) wizardData.get("exportFile");

        ProjectTreeNode projectNode = (ProjectTreeNode) wizardData.get("selectedProject");
        ProjectTreeNode runNode = (ProjectTreeNode) wizardData.get("selectedRunNode");

        Project project = (Project) projectNode.getUserObject();
        // The analyses the program makes are PolymerRuns, which are no Runs: their results are the
        // homologues series and endgroup nodes below them.
        Object runObject = runNode.getUserObject();
        Run run = runObject instanceof Run ? (Run) runObject : null;

        List<ProjectTreeNode> compoundNodes = (List<ProjectTreeNode>) wizardData.get("selectedCompoundNodes");

        Map<String, Compound> compounds = new HashMap<String, Compound>();
        Map<String, Object> polymerResults = new LinkedHashMap<String, Object>();

        // Keyed by the node's display text, so two compound nodes with the same text leave only
        // the last one.
        for (ProjectTreeNode node : compoundNodes) {
            if (run != null) {
                compounds.put(node.toString(), (Compound) node.getUserObject());
            } else if (node.getNodeType() == ProjectTreeNode.HOMOLOGUES_SERIES_NODE) {
                // a series with its endgroups
                polymerResults.put(node.toString(), node.getUserObject());
                for (int i = 0; i < node.getChildCount(); i++) {
                    ProjectTreeNode child = (ProjectTreeNode) node.getChildAt(i);
                    if (child.getNodeType() == ProjectTreeNode.ENDGROUP_NODE) {
                        polymerResults.put(node.toString() + " / " + child.toString(), child.getUserObject());
                    }
                }
            } else if (node.getNodeType() == ProjectTreeNode.ENDGROUP_NODE) {
                polymerResults.put(node.getParent().toString() + " / " + node.toString(), node.getUserObject());
            }
        }

        try {

            //if file already exists, we need to ask the user if he really wants to delete the file!
            int choice = 0;

            if (file.exists()) {
                // OK_CANCEL_OPTION returns 0 for OK. choice therefore stays 0 when the file does
                // not exist, and the export goes ahead without asking.
                choice = JOptionPane.showConfirmDialog(null, "<html>" + file.getName() + " exists and will be overwritten!<br>" + "Do you want to proceed?", "Warning", JOptionPane.OK_CANCEL_OPTION);
            }


            if (choice == 0) {

                //delete file, if it exists
                if (file.exists())
                    file.delete();

                file.createNewFile();

                //create output according to the selected type (PDF, XML or TXT) and write the corresponding file.
                PeakListExporter exporter = PeakListExporter.getInstance();
                try {
                    // Any type other than "pdf" or "xml" is written as plain text.
                    if (run == null) {
                        exporter.exportPolymer(fileType, project, runNode.toString(), (PolymerRun) runObject, polymerResults, file, maxCandidates, showMass, showDeviation);
                    } else if (fileType.equals("pdf")) {
                        exporter.exportPDF(project, runNode.toString(), run, compounds, file, maxCandidates, showMass, showDeviation, showScore);
                    } else if (fileType.equals("xml")) {
                        exporter.exportXML(project, runNode.toString(), run, compounds, file, maxCandidates, showMass, showDeviation, showScore);
                    } else {
                        exporter.exportPlain(project, runNode.toString(), run, compounds, file, maxCandidates, showMass, showDeviation, showScore);
                    }
                } catch (Exception e) {
                    // reported, so that the wizard does not end as if the file had been written
                    log.error("Error: " + e.toString(), e);
                    progress.failed("Export failed: " + e, true);
                    return;
                }


                progress.finished(PROCEED);
            } else {
                progress.failed("User canceled export!", true);
                progress.finished(REMAIN_ON_PAGE);
            }
        } catch (IOException e) {
            // Only IOException from createNewFile reaches here. The page stays open so another
            // file can be chosen.
            JOptionPane.showMessageDialog(null, "Unable to create file!", "Error", JOptionPane.ERROR_MESSAGE);
            progress.failed("Unable to create file!", true);
            progress.finished(REMAIN_ON_PAGE);
        }
    }
}
