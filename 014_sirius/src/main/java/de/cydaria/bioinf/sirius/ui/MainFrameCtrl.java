/*
 * Acts as the top-level application controller: handleAppEvent passes each event to broadcastToAll
 * and then dispatches on the event's label. Depending on the label it closes the application,
 * opens the import, export and new-project wizards, deletes tree nodes, loads demo data, or runs
 * identification tasks behind a progress dialog. The analysis cases chain through events: a wizard
 * may fire a start event, and a task that returns normally fires a completion event, which marks
 * the run as assigned in the project explorer. The explorer and properties panels are created on
 * first use by createComponent and cached by class name, so each panel class has one instance per
 * controller.
 */
package de.cydaria.bioinf.sirius.ui;

import de.cydaria.bioinf.commons.hmvc.AbstractAppCtrl;
import de.cydaria.bioinf.commons.hmvc.event.AppEvent;
import de.cydaria.bioinf.commons.hmvc.event.AppEventSupport;
import de.cydaria.bioinf.commons.hmvc.event.VetoedException;
import de.cydaria.bioinf.commons.ui.ErrorMessageDialog;
import de.cydaria.bioinf.sirius.AbstractComponentManager;
import de.cydaria.bioinf.sirius.AppEvents;
import de.cydaria.bioinf.sirius.SiriusApplication;
import de.cydaria.bioinf.sirius.algorithm.IdentificationRunTask;
import de.cydaria.bioinf.sirius.algorithm.PolymerIonSeriesRunTask;
import de.cydaria.bioinf.sirius.algorithm.PolymerSumFormulaRunTask;
import de.cydaria.bioinf.sirius.algorithm.TaskCancelledException;
import de.cydaria.bioinf.sirius.domainobjects.Compound;
import de.cydaria.bioinf.sirius.domainobjects.Endgroup;
import de.cydaria.bioinf.sirius.domainobjects.HomologuesSeries;
import de.cydaria.bioinf.sirius.domainobjects.PolymerRun;
import de.cydaria.bioinf.sirius.domainobjects.Project;
import de.cydaria.bioinf.sirius.domainobjects.Run;
import de.cydaria.bioinf.sirius.ui.actions.OpenExternalFile;
import de.cydaria.bioinf.sirius.ui.docking.ControlledComponent;
import de.cydaria.bioinf.sirius.ui.docking.DesktopManager;
import de.cydaria.bioinf.sirius.ui.tree.ProjectTreeNode;
import de.cydaria.bioinf.sirius.ui.wizard.ExportWizard;
import de.cydaria.bioinf.sirius.ui.wizard.ExportWizardResult;
import de.cydaria.bioinf.sirius.ui.wizard.ImportWizard;
import de.cydaria.bioinf.sirius.ui.wizard.NewProjectWizard;
import de.cydaria.bioinf.sirius.ui.wizard.NewWizardResult;
import de.cydaria.bioinf.sirius.ui.wizard.polymer.PolymerProjectWizard;

import java.awt.Component;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.apache.commons.logging.Log;

public class MainFrameCtrl extends AbstractAppCtrl implements ComponentFactory {

    private Log log;

    private JFrame mainFrame;

    /**
     * Cache of created UI components keyed by fully qualified class name. createComponent fills
     * it, and getProjectExplorer and getPropertiesView read it before they fall back to creating a
     * panel.
     */
    private Map<String, Component> components;

    public MainFrameCtrl() {
        super(null);
        // The map must exist before any panel lookup, because every event case below reaches the
        // panels through it.
        components = new HashMap<String, Component>();
        log = AbstractComponentManager.getLogManager().getLog(getClass());
    }

    /**
     * The event is handed to broadcastToAll before any case runs, so it is forwarded even when a
     * case later breaks early or only logs a warning. If that call throws, none of the cases below
     * runs.
     */
    public void handleAppEvent(AppEvent event) throws VetoedException {
        broadcastToAll(event);
        Object objectToActOn = event.getContent();
        switch (event.getLabel()) {
            case AppEvents.APP_CLOSE_REQUESTED:
                log.debug("Exiting application through file menu has been requested. Shutting down...");
                SiriusApplication.getInstance().exit();
                break;
            case AppEvents.RUN_COMPLETED:
                Object runToBeCompleted = event.getContent();
                // Both run types are marked in the same way, and the cast picks the matching
                // setRunAssigned overload. Content of any other type is ignored.
                if (runToBeCompleted instanceof Run) {
                    getProjectExplorer().setRunAssigned((Run) runToBeCompleted);
                } else if (runToBeCompleted instanceof PolymerRun) {
                    getProjectExplorer().setRunAssigned((PolymerRun) runToBeCompleted);
                }
                break;
            case AppEvents.INPUT_SELECTION_CHANGED:
                // The properties view follows the new selection with whatever the event carries.
                getPropertiesView().updateContent(event.getContent());
                break;
            case AppEvents.DELETE_TREE_NODE:
                // The text is built before the type check so that both warning paths can name the
                // rejected object.
                String message = objectToActOn.toString();
                if (objectToActOn instanceof ProjectTreeNode) {
                    ProjectTreeNode node = (ProjectTreeNode) objectToActOn;
                    DesktopManager desktopManager = AbstractComponentManager.getDesktopManager();
                    ProjectExplorerModel treeModel = getProjectExplorer().getTreeModel();
                    // Stays null when the node's parent isn't a ProjectTreeNode.
                    ProjectTreeNode parent = (node.getParent() instanceof ProjectTreeNode) ? (ProjectTreeNode) node.getParent() : null;
                    switch (node.getNodeType()) {
                        case ProjectTreeNode.PROJECT_NODE:
                            // Project nodes go through deleteNode with ask set to true, so a
                            // confirmation is shown only when the project holds assigned results.
                            deleteNode(node, desktopManager, treeModel, true);
                            break;
                        case ProjectTreeNode.RUN_NODE:
                            deleteRunNode(node, desktopManager, treeModel);
                            break;
                        case ProjectTreeNode.FRAGMENT_NODE:
                        case ProjectTreeNode.COMPOUND_NODE:
                            // A compound or fragment that is its parent's only child isn't removed
                            // alone. On Yes the whole parent run goes through deleteRunNode, which
                            // may then offer to delete the project as well. No, or closing the
                            // dialog, leaves the tree unchanged.
                            if (parent.getChildCount() <= 1) {
                                if (JOptionPane.showConfirmDialog(getParentFrame(), node.toString() + " is the last compound,\ndeleting it will also delete " + parent.toString(), "Confirm Delete", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) deleteRunNode(parent, desktopManager, treeModel);
                            }
                            else {
                                if (parent.getChildCount() > 1) {
                                    // Clears the node's assigned content first, then detaches the
                                    // node from the tree model.
                                    node.deleteAssigned();
                                    treeModel.removeNodeFromParent(node);
                                }
                            }
                            break;
                        case ProjectTreeNode.HOMOLOGUES_SERIES_NODE:
                        case ProjectTreeNode.ENDGROUP_NODE:
                            // Series and endgroup nodes are removed through deleteSubNode without
                            // a confirmation dialog.
                            deleteSubNode(node, desktopManager, treeModel);
                            break;
                        default:
                            log.warn("Couldn't delete node " + message + ". The selected element is not of correct type!");
                            break;
                    }
                } else {
                    log.warn("Couldn't delete node " + message + ". The selected element is not of correct type!");
                }
                break;
            case AppEvents.SHOW_NEW_IMPORT_WIZARD:
                ProjectTreeNode projectNode = null;
                Object importResult = null;
                if (objectToActOn instanceof ProjectTreeNode) {
                    projectNode = (ProjectTreeNode) objectToActOn;
                    // Climbs the parents until it reaches the project node, so an import started
                    // from a run or a compound lands in its enclosing project. Every ancestor on
                    // the way must be a ProjectTreeNode, and a project node must lie on the path.
                    while (projectNode.getNodeType() != ProjectTreeNode.PROJECT_NODE) {
                        projectNode = (ProjectTreeNode) projectNode.getParent();
                    }
                    importResult = ImportWizard.showImportWizard((Project) projectNode.getUserObject());
                } else {
                    // With no tree node given, the wizard is offered every project in the
                    // explorer.
                    List<Project> allProjects = getProjectExplorer().getProjects();
                    importResult = ImportWizard.showImportWizard(allProjects);
                }
                // Only a Project result is added to the explorer; any other result, including
                // null, is ignored. The node returned by addProject is then shown in the
                // properties view.
                if (importResult instanceof Project) {
                    Project project = (Project) importResult;
                    Object insertedNode = getProjectExplorer().addProject(project);
                    getPropertiesView().updateContent(insertedNode);
                }
                break;
            case AppEvents.SHOW_EXPORT_WIZARD:
                ProjectTreeNode exportNode = null;
                Object exportObject = null;
                if (objectToActOn instanceof ProjectTreeNode) {
                    exportNode = (ProjectTreeNode) objectToActOn;
                    // Export is offered only for nodes that hold computed results. Otherwise an
                    // error dialog appears and exportObject stays null.
                    if (exportNode.isAssigned()) {
                        exportObject = ExportWizard.showExportWizard(exportNode);
                    } else {
                        JOptionPane.showMessageDialog(getParentFrame(), "Your selection doesn't not contain any computed analysis!", "Error", JOptionPane.ERROR_MESSAGE);
                    }
                } else if (objectToActOn instanceof CompoundCandidatesPanel) {
                    Compound compound = ((CompoundCandidatesPanel) objectToActOn).getCompound();
                    // The panel holds only the domain object, so the tree model is searched for
                    // the node that wraps it before the wizard is opened.
                    ProjectTreeNode compoundNode = (ProjectTreeNode) getProjectExplorer().getTreeModel().searchDeepForNode(compound);
                    exportObject = ExportWizard.showExportWizard(compoundNode);
                } else if (objectToActOn instanceof HomologuesSeriesCandidatesPanel || objectToActOn instanceof EndgroupCandidatesPanel) {
                    // The series or endgroup shown in the panel, as for the compound panel.
                    Object result = (objectToActOn instanceof EndgroupCandidatesPanel) ? ((EndgroupCandidatesPanel) objectToActOn).getEndgroup() : ((HomologuesSeriesCandidatesPanel) objectToActOn).getHomologuesSeries();
                    ProjectTreeNode resultNode = (ProjectTreeNode) getProjectExplorer().getTreeModel().searchDeepForNode(result);
                    exportObject = ExportWizard.showExportWizard(resultNode);
                } else {
                    // With nothing selected, every project with assigned nodes is exported. An
                    // empty list shows an error instead of the wizard.
                    List<ProjectTreeNode> allAssignedProjects = getProjectExplorer().getAssignedProjectNodes();
                    if (!allAssignedProjects.isEmpty()) {
                        exportObject = ExportWizard.showExportWizard(allAssignedProjects);
                    } else {
                        JOptionPane.showMessageDialog(getParentFrame(), "No computed analysis available for export!", "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
                if (exportObject instanceof ExportWizardResult) {
                    ExportWizardResult exportResult = (ExportWizardResult) exportObject;
                    // A finished export opens the written file, using the custom command chosen in
                    // the wizard. The action is invoked directly with a null event.
                    new OpenExternalFile(exportResult.getFile(), exportResult.getCustomCommand()).actionPerformed(null);
                }
                break;
            // Event 8 adds an analysis to the project of the given node, event 10 makes a new
            // project. The wizard's run goes into its project and the tree, and event 16 starts
            // the identification when requested.
            case AppEvents.SHOW_NEW_ANALYSIS_WIZARD:
            case AppEvents.SHOW_NEW_PROJECT_WIZARD:
                // The node's user object is cast to Project, so a ProjectTreeNode passed here must
                // be a project node. Any other content leaves analysedProject null.
                Project analysedProject = (objectToActOn instanceof ProjectTreeNode) ? (Project) ((ProjectTreeNode) objectToActOn).getUserObject() : null;
                Object newProjectWizardResult = NewProjectWizard.show(this, analysedProject);
                if (newProjectWizardResult instanceof NewWizardResult) {
                    Run newAnalysis = ((NewWizardResult) newProjectWizardResult).getRun();
                    // The run is registered with its own project before the explorer is updated
                    // with either the whole new project or only the new run.
                    newAnalysis.getProject().addRun(newAnalysis);
                    if (analysedProject == null) {
                        getProjectExplorer().addProject(newAnalysis.getProject());
                    } else {
                        getProjectExplorer().addRun(newAnalysis);
                    }
                    if (((NewWizardResult) newProjectWizardResult).isRunAnalysisImmediately()) {
                        AppEventSupport.fireEvent(this, new AppEvent(this, AppEvents.START_ANALYSIS_RUN, newAnalysis));
                    }
                }
                break;
            // Sum formula identification of a Run's compounds; event 11 follows on success.
            case AppEvents.START_ANALYSIS_RUN:
                // Only a Run is accepted. The break leaves the switch before any task or dialog is
                // created.
                if (!(objectToActOn instanceof Run)) {
                    log.warn("Could not start Sum Formula Identification, wrong object.");
                    break;
                }
                try {
                    // The progress dialog runs the task over a 0 to 100 percent range and returns
                    // a value, which is sent on as the completed run. Cancellation or any failure
                    // skips the completion event, because the fire call sits after start inside
                    // the try.
                    Object identifiedRun = CustomProgressDialog.start(getParentFrame(), "Analysis Progress", new IdentificationRunTask((Run) objectToActOn), "%2d percent done", 0, 100);
                    AppEventSupport.fireEvent(this, new AppEvent(this, AppEvents.RUN_COMPLETED, identifiedRun));
                } catch (TaskCancelledException tce) {
                    log.info("Analysis has been cancelled.");
                } catch (OutOfMemoryError ome) {
                    // OutOfMemoryError is caught separately because it is an Error, not an
                    // Exception, so the final catch would not see it.
                    ErrorMessageDialog.showError("<html><body>Error: Not enough memory to complete the analysis! Create New Analysis with fewer elements in the decomposition alphabet <br>or more constraints on min/max number of elements allowed in the sum formula.</body></html>", ome);
                } catch (Exception e) {
                    ErrorMessageDialog.showError("<html><body>Unknown error occured while running the identification algorithm! Try to repeat analysis.<br><br>" + ErrorMessageDialog.COMMIT_TICKET + "</body></html>", e);
                }
                break;
            case AppEvents.SHOW_NEW_POLYMER_PROJECT_WIZARD:
                Object newPolymerProjectWizardResult = PolymerProjectWizard.show(this);
                if (newPolymerProjectWizardResult instanceof NewWizardResult) {
                    // This wizard's result is read through getPolymerRun rather than getRun.
                    PolymerRun newRun = ((NewWizardResult) newPolymerProjectWizardResult).getPolymerRun();
                    Project newProject = newRun.getProject();
                    // The run is added to its project only when the run carries a reference to
                    // one.
                    if (newProject != null) {
                        newProject.addRun(newRun);
                    } else {
                        log.warn("Couldn't create assign analysis to a new project. Reference to the project in the analysis is missing!");
                    }
                    getProjectExplorer().addProject(newProject);
                    // A polymer project starts with the ion series run rather than the sum formula
                    // run.
                    if (((NewWizardResult) newPolymerProjectWizardResult).isRunAnalysisImmediately()) {
                        AppEventSupport.fireEvent(this, new AppEvent(this, AppEvents.START_ALGO_POLYMER_ION_SERIES_RUN, newRun));
                    }
                }
                break;
            case AppEvents.IMPORT_POLYMER_DEMO_DATA:
                Object demoData = event.getContent();
                // The cast is unchecked, so each element of the list must be a Project for the
                // loop to work.
                if (demoData instanceof List) {
                    List<Project> demoProjects = (List<Project>) demoData;
                    for (Project demoProject : demoProjects) {
                        for (Object run : demoProject.getRuns()) {
                            if (run instanceof PolymerRun) {
                                ((PolymerRun) run).setProject(demoProject);
                            }
                        }
                        getProjectExplorer().addProject(demoProject);
                    }
                } else {
                    log.warn("Could not insert demo data into Project Explorer!");
                }
                break;
            case AppEvents.START_ALGO_SUM_FORMULA_RUN:
                log.info("Start sum formula run ...");
                Object runToStart = event.getContent();
                // Stays false on cancellation or on any caught failure, so RUN_COMPLETED is fired
                // only after the dialog returns normally.
                boolean isSuccessful = false;
                try {
                    PolymerSumFormulaRunTask task = null;
                    if (runToStart instanceof PolymerRun) {
                        task = new PolymerSumFormulaRunTask((PolymerRun) runToStart);
                    } else if (runToStart instanceof Object[]) {
                        Object[] object = (Object[]) runToStart;
                        PolymerRun run = null;
                        if (object[0] instanceof PolymerRun) {
                            run = (PolymerRun) object[0];
                        }
                        if (run != null && object[1] instanceof HomologuesSeries) {
                            task = new PolymerSumFormulaRunTask(run, (HomologuesSeries) object[1]);
                        } else if (run != null && object[1] instanceof Endgroup) {
                            task = new PolymerSumFormulaRunTask(run, (Endgroup) object[1]);
                        } else {
                            log.warn("Could not start Polymer Sum Formula Analysis, wrong object.");
                            // The break leaves the whole switch from inside the try, so the
                            // completion check below is skipped as well.
                            break;
                        }
                    } else {
                        log.warn("Could not start Polymer Sum Formula Analysis, wrong object.");
                        break;
                    }
                    // runToStart is overwritten with the dialog's return value, which then becomes
                    // the content of the completion event.
                    runToStart = CustomProgressDialog.start(getParentFrame(), "Analysis Progress", task, "%2d percent done", 0, 100);
                    isSuccessful = true;
                } catch (TaskCancelledException tce) {
                    log.info("Analysis has been cancelled.");
                } catch (OutOfMemoryError ome) {
                    ErrorMessageDialog.showError("<html><body>Error: Not enough memory to complete the analysis! Here are possible solutions to the problem:<ul><li>Run application with more heap space allocated, for example like this:<br>java -Xms512m -Xmx512m -jar sirius.jar.<li>Create New Project with smaller mass error.<li>Create New Analysis with fewer elements in the decomposition alphabet <br>or more constraints on min/max number of elements allowed in the sum formula.</ul></body></html>", ome);
                } catch (Exception e) {
                    ErrorMessageDialog.showError("<html><body>Unknown error occured while running the identification algorithm! Try to repeat analysis.<br><br>" + ErrorMessageDialog.COMMIT_TICKET + "</body></html>", e);
                }
                if (isSuccessful) {
                    AppEventSupport.fireEvent(this, new AppEvent(this, AppEvents.RUN_COMPLETED, runToStart));
                }
                break;
            case AppEvents.START_ALGO_POLYMER_ION_SERIES_RUN:
                // runToStart and isSuccessful were declared in the previous case. All cases of a
                // switch share one scope, so they are reassigned here rather than declared again.
                runToStart = event.getContent();
                isSuccessful = false;
                if (!(runToStart instanceof PolymerRun)) {
                    log.warn("Could not start Polymer Ion Series Analysis");
                    break;
                }
                try {
                    // Follows the same pattern as the sum formula case: the returned value
                    // replaces runToStart, and only a normal return sets isSuccessful.
                    runToStart = CustomProgressDialog.start(getParentFrame(), "Analysis Progress", new PolymerIonSeriesRunTask((PolymerRun) runToStart, true), "%2d percent done", 0, 100);
                    isSuccessful = true;
                } catch (TaskCancelledException tce) {
                    log.info("Analysis has been cancelled.");
                } catch (OutOfMemoryError ome) {
                    ErrorMessageDialog.showError("<html><body>Error: Not enough memory to complete the analysis! Here are possible solutions to the problem:<ul><li>Run application with more heap space allocated, for example like this:<br>java -Xms512m -Xmx512m -jar sirius.jar.<li>Create New Project with smaller mass error.<li>Create New Analysis with fewer elements in the decomposition alphabet <br>or more constraints on min/max number of elements allowed in the sum formula.</ul></body></html>", ome);
                } catch (Exception e) {
                    ErrorMessageDialog.showError("<html><body>Unknown error occured while running the identification algorithm! Try to repeat analysis.<br><br>" + ErrorMessageDialog.COMMIT_TICKET + "</body></html>", e);
                }
                if (isSuccessful) {
                    AppEventSupport.fireEvent(this, new AppEvent(this, AppEvents.RUN_COMPLETED, runToStart));
                }
                break;
            default:
                // Labels that no case handles are only logged; they were still forwarded by
                // broadcastToAll above.
                log.warn("Unknown Application Event with id " + event.getLabel() + " was fired!");
                break;
        }
    }

    public Object getView() {
        return mainFrame;
    }

    public void setView(Object view) {
        // Any view that isn't a JFrame throws ClassCastException here.
        this.mainFrame = (JFrame) view;
    }

    /**
     * Returns the cached instance when one exists. Otherwise it instantiates the class through its
     * public no-argument constructor, hands it this controller, initializes it and caches it. Each
     * caught failure prints a stack trace and returns without caching, so the next call tries
     * again. A Component that isn't a ControlledComponent fails the cast after it has been
     * created, so that instance is returned but never cached.
     */
    public Component createComponent(String className) {
        Component component = components.get(className);
        if (component == null) {
            try {
                component = (Component) Class.forName(className).newInstance();
                ((ControlledComponent) component).setController(this);
                ((ControlledComponent) component).initialize();
                // The component is cached only after setController and initialize have both
                // succeeded.
                components.put(className, component);
            } catch (ClassCastException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        return component;
    }

    /**
     * Reads the cache first, then creates the panel through createComponent. It returns null if
     * creation failed, and callers here use the result without checking for null.
     */
    public ProjectExplorerPanel getProjectExplorer() {
        ProjectExplorerPanel panel;
        String panelClassName = ProjectExplorerPanel.class.getName();
        panel = (ProjectExplorerPanel) components.get(panelClassName);
        if (panel == null) {
            panel = (ProjectExplorerPanel) createComponent(panelClassName);
        }
        return panel;
    }

    /**
     * Same lookup as getProjectExplorer, for the panel that shows the selected node's properties.
     */
    private ExplorerNodePropertiesPanel getPropertiesView() {
        ExplorerNodePropertiesPanel panel;
        String panelClassName = ExplorerNodePropertiesPanel.class.getName();
        panel = (ExplorerNodePropertiesPanel) components.get(panelClassName);
        if (panel == null) {
            panel = (ExplorerNodePropertiesPanel) createComponent(panelClassName);
        }
        return panel;
    }

    /**
     * Deletes without asking when the node has no assigned results or ask is false, and otherwise
     * only on Yes. For example, an unassigned project node is removed silently even with ask set
     * to true.
     */
    private void deleteNode(ProjectTreeNode node, DesktopManager desktopManager, ProjectExplorerModel treeModel, boolean ask) {
        if (!node.isAssigned()
                || !ask
                || (JOptionPane.showConfirmDialog(getParentFrame(), "Do you really want to delete " + node.toString() + "?", "Confirm Delete", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)) {
            node.deleteAssigned();
            treeModel.removeNodeFromParent(node);
        }
    }

    private void deleteRunNode(ProjectTreeNode node, DesktopManager desktopManager, ProjectExplorerModel treeModel) {
        ProjectTreeNode parent = (node.getParent() instanceof ProjectTreeNode) ? (ProjectTreeNode) node.getParent() : null;
        int choice = 1;
        // When the parent has other runs, only this run is deleted, with deleteNode's
        // confirmation. A sole run instead gets a three-way dialog: Yes removes the parent without
        // a second prompt because ask is false, No removes only the run, and Cancel or closing the
        // dialog changes nothing.
        if (parent.getChildCount() > 1) deleteNode(node, desktopManager, treeModel, true);
        else if ((choice = JOptionPane.showConfirmDialog(getParentFrame(), node.toString() + " is a single analysis for " + parent.toString() + ",\nwould you like to delete " + parent.toString() + " also?", "Confirm Delete", JOptionPane.YES_NO_CANCEL_OPTION)) == JOptionPane.YES_OPTION) deleteNode(parent, desktopManager, treeModel, false);
        else if (choice == JOptionPane.NO_OPTION) {
            // The parent is marked unassigned because its only run is about to be removed.
            parent.setAssigned(false);
            node.deleteAssigned();
            treeModel.removeNodeFromParent(node);
        }
    }

    /**
     * When the node is its parent's only child and its user object isn't a HomologuesSeries, the
     * parent node is removed instead. If that parent is a series under a PolymerRun, the series is
     * also dropped from the run's list. For example, deleting the single endgroup of a series
     * removes the whole series. In every other case, including a series that is the last child,
     * only the node leaves the tree, and an endgroup is also removed from its parent series'
     * endgroup list.
     */
    private void deleteSubNode(ProjectTreeNode node, DesktopManager desktopManager, ProjectExplorerModel treeModel) {
        ProjectTreeNode parent = (node.getParent() instanceof ProjectTreeNode) ? (ProjectTreeNode) node.getParent() : null;
        if (parent.getChildCount() <= 1 && !(node.getUserObject() instanceof HomologuesSeries)) {
            System.out.println("sub del recursion ");
            ProjectTreeNode parentsparent = (parent.getParent() instanceof ProjectTreeNode) ? (ProjectTreeNode) parent.getParent() : null;
            treeModel.removeNodeFromParent(parent);
            if (parentsparent.getUserObject() instanceof PolymerRun && parent.getUserObject() instanceof HomologuesSeries) {
                System.out.println("sub delete recursion " + parent.getUserObject());
                ((PolymerRun) parentsparent.getUserObject()).getHomologuesSeriesList().remove((HomologuesSeries) parent.getUserObject());
            }
        }
        else {
            System.out.println("sub del ");
            treeModel.removeNodeFromParent(node);
            parent.getUserObject();
            if (parent.getUserObject() instanceof HomologuesSeries && node.getUserObject() instanceof Endgroup) {
                ((HomologuesSeries) parent.getUserObject()).getEndgroups().remove((Endgroup) node.getUserObject());
            }
        }
    }
}
