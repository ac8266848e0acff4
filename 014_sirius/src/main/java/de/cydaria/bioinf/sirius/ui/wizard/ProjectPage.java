/*
 * First step of the multi-project import wizard. It lists the projects under
 * PROJECTS_LIST_PROPERTY in a single-selection list. Its button opens a one-page nested wizard
 * that asks for a project name, then creates that project, adds it to the list and selects it. On
 * Next, the selected project is stored under PROJECT_PROPERTY, and any projects in the list that
 * are missing from the wizard's project list are appended to it.
 */
package de.cydaria.bioinf.sirius.ui.wizard;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.ButtonBarFactory;

import de.cydaria.bioinf.commons.ui.AbstractCustomAction;
import de.cydaria.bioinf.commons.ui.UIUtils;
import de.cydaria.bioinf.sirius.ComponentManager;
import de.cydaria.bioinf.sirius.domainobjects.Project;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import org.netbeans.api.wizard.WizardDisplayer;
import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardException;
import org.netbeans.spi.wizard.WizardPage;
import org.netbeans.spi.wizard.WizardPanelNavResult;

class ProjectPage extends WizardPage {

    private DefaultListModel mdlProjects;
    private JList lstProjects;
    private JButton btnNew;

    public ProjectPage(String title) {
        super(title);
        mdlProjects = new DefaultListModel();
        lstProjects = new JList(mdlProjects);
        initComponents();
    }

    private void initComponents() {
        btnNew = new JButton(new AbstractCustomAction("New Project", "Create an empty project", KeyEvent.VK_N) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The nested wizard is queued on the event thread, so it opens after this button
                // action has returned.
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        WizardPage enterName = new EnterNameWizardPage();
                        // The name page must store its input under "projectName", because finish
                        // returns exactly that value.
                        Wizard newNameWizard = WizardPage.createWizard("Create New Project", new WizardPage[]{enterName}, new WizardPage.WizardResultProducer() {
                            @Override
                            public boolean cancel(Map wizardData) {
                                return true;
                            }

                            @Override
                            public Object finish(Map wizardData) throws WizardException {
                                return wizardData.get("projectName");
                            }
                        });
                        Object wizardResult = WizardDisplayer.showWizard(newNameWizard);
                        // Only a String result creates a project; a null or other result adds
                        // nothing.
                        if (wizardResult instanceof String) {

                            // The new project exists only in the list model until allowNext copies
                            // it into the wizard's project list.
                            Project project = ComponentManager.getDomainObjectFactory().createProject((String) wizardResult);
                            ProjectWrapper wrapper = new ProjectWrapper(project);
                            mdlProjects.addElement(wrapper);
                            // The wrapper is located by indexOf and selected, so the new project
                            // becomes the current choice.
                            lstProjects.setSelectedIndex(mdlProjects.indexOf(wrapper));
                        }


                    }
                });
            }
        });
        JLabel lblProjects = new JLabel("Projects");
        JScrollPane scpProjects = new JScrollPane(lstProjects);

        DefaultFormBuilder builder = UIUtils.createBuilder(this);
        UIUtils.appendColumns(builder, "f:p:g");  //one column for all components
        UIUtils.appendRows(builder, "p, related_gap, f:p:g, unrelated_gap, p"); //project list expands
        builder.append(lblProjects); builder.nextLine(2);
        builder.append(scpProjects); builder.nextLine(2);
        builder.append(ButtonBarFactory.buildRightAlignedBar(btnNew));
        // Single selection means getSelectedIndex identifies the one project that will be imported
        // into.
        lstProjects.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        setPreferredSize(new Dimension(350, 200));
        
    }

    @Override
    protected void renderingPage() {
        // The list is rebuilt from the wizard data each time, so a project created here reappears
        // only if allowNext has already copied it back.
        mdlProjects.removeAllElements();
        List<Project> projects = (List<Project>) getWizardData(ImportWizard.PROJECTS_LIST_PROPERTY);
        if(projects != null) {
            for(Project project : projects) {
                ProjectWrapper wrapper = new ProjectWrapper(project);
                mdlProjects.addElement(wrapper);
            }
        }
        super.renderingPage();
    }

    @Override
	public WizardPanelNavResult allowNext(String stepName, Map settings, Wizard wizard) {
        // With no selection PROJECT_PROPERTY is left unchanged; validateContents reports that
        // case.
        int i = lstProjects.getSelectedIndex();
		if(i >= 0) {
			ProjectWrapper wrapper = (ProjectWrapper) mdlProjects.elementAt(i);
            Project project = wrapper.getProject();
            putWizardData(ImportWizard.PROJECT_PROPERTY, project);
		}
        List<Project> projectsInWizardMap = (List<Project>) getWizardData(ImportWizard.PROJECTS_LIST_PROPERTY);
        // Requires the list seeded by showImportWizard. A larger model means projects were created
        // here: 2 projects plus 1 new gives 3 > 2, and the loop appends the one the list does not
        // contain.
        if(mdlProjects.size() > projectsInWizardMap.size()) {
            Enumeration<ProjectWrapper> projectsInList = mdlProjects.elements();
            while(projectsInList.hasMoreElements()) {
                Project project = projectsInList.nextElement().getProject();
                if(!projectsInWizardMap.contains(project)) {
                    projectsInWizardMap.add(project);
                }
            }
            putWizardData(ImportWizard.PROJECTS_LIST_PROPERTY, projectsInWizardMap);
        }
		return super.allowNext(stepName, settings, wizard);
	}

	@Override
	protected String validateContents(Component component, Object event) {
		if(lstProjects.getSelectedIndex() < 0) return "No project selected!";
		return null;
	}

	/**
	 * Gives the JList a display name, or "unnamed project" when the name is null, while keeping
	 * the Project for allowNext.
	 */
	private class ProjectWrapper {

    	private Project project;

    	public ProjectWrapper(Project project) {
    		this.project = project;
    	}

    	public Project getProject() {
    		return project;
    	}

    	@Override
    	public String toString() {
    		return project.getName() != null ? project.getName() : "unnamed project";
    	}

    }

}
