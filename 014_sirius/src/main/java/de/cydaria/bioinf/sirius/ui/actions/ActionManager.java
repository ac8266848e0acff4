/*
 * Builds the application's Swing actions once and then enables, disables and binds them to the
 * current selection, which can be a project tree node, a candidates panel or nothing. Menus,
 * popups, toolbars and double-click lists are assembled from these shared action objects, so
 * enabling or retargeting one action changes every widget built from it. Tree selections arrive
 * through valueChanged and go to targetChanged, which refreshes action access and fires
 * INPUT_SELECTION_CHANGED through the controller. The menu map stores one action list per menu
 * type, and its view list is rebuilt from the docking desktop on every access update.
 */
package de.cydaria.bioinf.sirius.ui.actions;

import com.vlsolutions.swing.docking.DockableState;
import com.vlsolutions.swing.docking.DockingDesktop;

import de.cydaria.bioinf.commons.hmvc.AbstractAppCtrl;
import de.cydaria.bioinf.commons.hmvc.event.AppEvent;
import de.cydaria.bioinf.commons.hmvc.event.AppEventSupport;
import de.cydaria.bioinf.commons.ui.AbstractCustomAction;
import de.cydaria.bioinf.commons.ui.AbstractCustomObjectAction;
import de.cydaria.bioinf.sirius.AbstractComponentManager;
import de.cydaria.bioinf.sirius.AppEvents;
import de.cydaria.bioinf.sirius.domainobjects.PolymerRun;
import de.cydaria.bioinf.sirius.domainobjects.Run;
import de.cydaria.bioinf.sirius.ui.CompoundCandidatesPanel;
import de.cydaria.bioinf.sirius.ui.EndgroupCandidatesPanel;
import de.cydaria.bioinf.sirius.ui.HomologuesSeriesCandidatesPanel;
import de.cydaria.bioinf.sirius.ui.tree.ProjectTreeNode;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import org.apache.commons.logging.Log;

/**
 * Receives tree selections through valueChanged and keeps one instance per application through
 * getInstance.
 */
public class ActionManager implements TreeSelectionListener {
	/**
	 * The single shared instance, created lazily by getInstance.
	 */
	private static ActionManager instance;

	protected Log log = AbstractComponentManager.getLogManager().getLog(getClass());

	protected AbstractCustomAction newAction, newProjectAction, newPolymerProjectAction;
	protected AbstractCustomObjectAction importAction, exportAction, newAnalysisAction, runAnalysisAction;
	protected AbstractCustomAction runAction;
	protected AbstractCustomObjectAction runIonSeriesAction, runSumFormulaAction;
	protected AbstractCustomObjectAction showSpectrumAction;
	protected AbstractCustomObjectAction viewCompoundResultsAction, viewMonomerResultsAction, viewEndgroupResultsAction;
	protected AbstractCustomAction preferencesAction;	
	protected AbstractCustomObjectAction deleteAction, saveAction, loadAction, exportCSVAction;
	protected AbstractCustomObjectAction findAction, assignAction, showDistributionAction, searchPubChemAction, closeAction, closeAllAction;

	/**
	 * Keyed by the MenuActions constants. A null element in a list is rendered as a separator by
	 * createMenuItem and createPopupMenu(int). The VIEW_ACTION entry is replaced on each
	 * updateActionsAccess call.
	 */
	protected Map<Integer, List<AbstractCustomAction>> currentMenuActions;

	/**
	 * Hash code of the last non-null target passed to targetChanged. It is reset to 0 after a null
	 * target, so the next non-null target with a non-zero hash always triggers an update.
	 */
	private int lastTargetHash = 0;

	protected AbstractAppCtrl ctrl;

	/**
	 * initialize must run before updateActionsAccess, which dereferences the action fields. The
	 * null call leaves the selection-dependent actions disabled and fills the view menu for the
	 * first time.
	 */
	private ActionManager(AbstractAppCtrl ctrl) {
		this.ctrl = ctrl;
		initialize();
		updateActionsAccess(null);
	}

	/**
	 * Lazy singleton without synchronization. Once the instance exists, later calls return it and
	 * their ctrl argument is not used.
	 */
	public static ActionManager getInstance(AbstractAppCtrl ctrl) {
		if (instance == null) {
			instance = new ActionManager(ctrl);
		}

		return instance;
	}

	/**
	 * Loads the icons, creates each action and builds the file, edit and project menu lists. A
	 * missing icon resource is only logged, and the action is then created with a null icon.
	 */
	private void initialize() {
		Icon runIcon = null;
		Icon findIcon = null;
		Icon distributionIcon = null;
		Icon pubChemIcon = null;

		Icon newWizardIcon = null;
		Icon newProjectIcon = null;
		Icon newAnalysisIcon = null;
		Icon importIcon = null;
		Icon exportIcon = null;
		Icon deleteIcon = null;
		Icon preferencesIcon = null;		

		// Run action
		URL iconUrl = AbstractComponentManager.getResourceManager().getResourceUrl("RunActionIcon");
		if (iconUrl != null) {
			runIcon = new ImageIcon(iconUrl);
		} else {
			log.warn("Couldn't find an icon for run action!");
		}

		// Find / assign action
		iconUrl = AbstractComponentManager.getResourceManager().getResourceUrl("FindIcon");
		if (iconUrl != null) {
			findIcon = new ImageIcon(iconUrl);
		} else {
			log.warn("Couldn't find an icon for find action!");
		}
		
		// Show distribution action
		iconUrl = AbstractComponentManager.getResourceManager().getResourceUrl("ShowDistGraphIcon");
		if (iconUrl != null) {
			distributionIcon = new ImageIcon(iconUrl);
		} else {
			log.warn("Couldn't find an icon for action to view isotope patterns!");
		}

		// Search PubChem action
		iconUrl = AbstractComponentManager.getResourceManager().getResourceUrl("PubChemIcon");
		if (iconUrl != null) {
			pubChemIcon = new ImageIcon(iconUrl);
		} else {
			log.warn("Couldn't find an icon for action to search PubChem!");
		}

		// New actions
		iconUrl = AbstractComponentManager.getResourceManager().getResourceUrl("NewWizardIcon");
		if (iconUrl != null) {
			newWizardIcon = new ImageIcon(iconUrl);
		} else {
			log.warn("Couldn't find an icon for action to open new wizard!");
		}

		iconUrl = AbstractComponentManager.getResourceManager().getResourceUrl("NewProjectIcon");
		if (iconUrl != null) {
			newProjectIcon = new ImageIcon(iconUrl);
		} else {
			log.warn("Couldn't find an icon for action to create new project!");
		}

		// Import data
		iconUrl = AbstractComponentManager.getResourceManager().getResourceUrl("ImportIcon");
		if (iconUrl != null) {
			importIcon = new ImageIcon(iconUrl);
		} else {
			log.warn("Couldn't find an icon for action to import data!");
		}

		// Export data
		iconUrl = AbstractComponentManager.getResourceManager().getResourceUrl("ExportIcon");
		if (iconUrl != null) {
			exportIcon = new ImageIcon(iconUrl);
		} else {
			log.warn("Couldn't find an icon for action to export data!");
		}
		
		// Delete 
		iconUrl = AbstractComponentManager.getResourceManager().getResourceUrl("RemoveIcon");
		if (iconUrl != null) {
			deleteIcon = new ImageIcon(iconUrl);
		} else {
			log.warn("Couldn't find an icon for action to delete selected tree node!");
		}
		
		// Preferences
		iconUrl = AbstractComponentManager.getResourceManager().getResourceUrl("PreferencesIcon");
		if (iconUrl != null) {
			preferencesIcon = new ImageIcon(iconUrl);
		} else {
			log.warn("Couldn't find an icon for action to open dialog with preferences!");
		}


		// New actions
		newAction = new AbstractCustomAction("New", "Open New Wizard", newWizardIcon, KeyEvent.VK_N) {
			@Override
			public void actionPerformed(ActionEvent e) {
			}

			@Override
			public AbstractCustomAction[] getSubAction() {
				return new AbstractCustomAction[]{newProjectAction, newAnalysisAction, newPolymerProjectAction};
			}
		};

		newProjectAction = new ShowNewProjectWizard(ctrl, newProjectIcon);
		newAnalysisAction = new NewAnalysisAction(ctrl, newAnalysisIcon);

		// The polymer project wizard reuses the project icon, since no separate icon is loaded for
		// it.
		newPolymerProjectAction = new ShowNewPolymerProjectWizard(ctrl, newProjectIcon);

		// Save and load start enabled with no bound object, and updateActionsAccess never changes
		// them afterwards.
		saveAction = new ExportPolymerProjectData(ctrl, exportIcon);
		loadAction = new ImportPolymerProjectData(ctrl, importIcon);

		exportCSVAction = new ExportPolymerCSV(ctrl, exportIcon);

		//Save project
		saveAction.setEnabled(true);
		saveAction.setObject(null);

		//Load project
		loadAction.setEnabled(true);
		loadAction.setObject(null);

		// The flag separates closing one panel from closing all of them; only the close-all
		// instance appears in the file menu.
		closeAction = new CloseAction(ctrl, false);
		closeAllAction = new CloseAction(ctrl, true);

		importAction = new ShowNewImportWizard(ctrl, importIcon);
		exportAction = new ShowExportWizard(ctrl, exportIcon);


		/* Build default menus */
		List<AbstractCustomAction> fileActions = new ArrayList<AbstractCustomAction>();
		fileActions.add(newAction);
		fileActions.add(saveAction);
		fileActions.add(loadAction);
		// Each null becomes a separator when the menu is built.
		fileActions.add(null);
		fileActions.add(closeAllAction);
		fileActions.add(null);

		// Edit actions
		deleteAction = new DeleteAction(ctrl, deleteIcon);

		List<AbstractCustomAction> editActions = new ArrayList<AbstractCustomAction>();
		editActions.add(deleteAction);		

		// Run actions
		runIonSeriesAction = new RunIonSeriesAlgoAction(ctrl, "Find ion series", "Identify polymer ion series", runIcon, KeyEvent.VK_I);
		runSumFormulaAction = new RunSumFormulaAlgoAction(ctrl, "Find sum formula", "Identify sum formula", runIcon, KeyEvent.VK_F);
		// event 16: sum formula identification of the compounds of a run (Run, not PolymerRun)
		runAnalysisAction = new AbstractCustomObjectAction("Identify compounds", "Identify the sum formulas of the compounds by their isotope patterns", runIcon, KeyEvent.VK_C) {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Casts the bound object, so it relies on updateActionsAccess having bound a
				// ProjectTreeNode; the action is only enabled when that node is non-null and holds
				// a Run.
				AppEventSupport.fireEvent(ctrl, new AppEvent(this, AppEvents.START_ANALYSIS_RUN, ((ProjectTreeNode) objectToActOn).getUserObject()));
			}
		};
		// This is a parent entry like newAction. Its sub-entries are the three run actions, which
		// updateActionsAccess enables per node type.
		runAction = new AbstractCustomAction("Run ...", "Run algorithm analysis on selected input", runIcon, KeyEvent.VK_R) {
			@Override
			public void actionPerformed(ActionEvent e) {
			}

			@Override
			public AbstractCustomAction[] getSubAction() {
				return new AbstractCustomAction[]{runIonSeriesAction, runSumFormulaAction, runAnalysisAction};
			}

		};

		// The spectrum action shares the distribution icon, and find and assign share the find
		// icon.
		showSpectrumAction = new ShowSpectrumGraphic(ctrl, "Show Spectrum", "Show spectrum of input data", distributionIcon, KeyEvent.VK_S);
		findAction = new FindAction(ctrl, findIcon);
		assignAction = new AssignAction(ctrl, findIcon);
		showDistributionAction = new ShowDistributionsGraphic(ctrl, distributionIcon);
		searchPubChemAction=new SearchPubChem(ctrl, pubChemIcon);

		preferencesAction = new OpenProjectPreferencesDialogAction(ctrl, preferencesIcon);

		List<AbstractCustomAction> projectActions = new ArrayList<AbstractCustomAction>();
		projectActions.add(runAction);
		projectActions.add(showSpectrumAction);
		projectActions.add(null);
		projectActions.add(findAction);
		projectActions.add(assignAction);
		projectActions.add(showDistributionAction);
		projectActions.add(searchPubChemAction);
		projectActions.add(null);
		projectActions.add(preferencesAction);

		/* For passing current actions to main menu */
		currentMenuActions = new HashMap<Integer, List<AbstractCustomAction>>();
		currentMenuActions.put(MenuActions.FILE_ACTION, fileActions);
		currentMenuActions.put(MenuActions.EDIT_ACTION, editActions);
		currentMenuActions.put(MenuActions.PROJECT_ACTION, projectActions);

		// These result-view actions are in none of the menu lists; they are reached only through
		// createPopupMenu and getActionsForDoubleClick.
		viewCompoundResultsAction = new OpenCompoundCandidatesView(ctrl);
		viewMonomerResultsAction = new OpenMonomerCandidatesView(ctrl);
		viewEndgroupResultsAction = new OpenMonomerCandidatesView(ctrl);
	}

	/**
	 * Recomputes the enabled state and bound object of the selection-dependent actions for the
	 * given target. Because the actions are shared, the result shows in every menu and toolbar
	 * already built from them.
	 */
	public void updateActionsAccess(Object target) {		
		// Disabled first, then enabled again below only for a homologues series node.
		exportCSVAction.setEnabled(false);
		// Only the bound object changes here; a target that is not a tree node sets it to null.
		importAction.setObject(target instanceof ProjectTreeNode?target:null);
		exportAction.setObject(target instanceof ProjectTreeNode?target:null);
		
		deleteAction.setEnabled(target instanceof ProjectTreeNode);
		deleteAction.setObject(target);

		// Ion series search applies only to a run node. When it is disabled, the previously bound
		// node stays set.
		if (target instanceof ProjectTreeNode && ((ProjectTreeNode)target).getNodeType()==ProjectTreeNode.RUN_NODE) {
			runIonSeriesAction.setEnabled(true);
			runIonSeriesAction.setObject((ProjectTreeNode)target);
			
		} else {
			runIonSeriesAction.setEnabled(false);
		}	

		if (target instanceof ProjectTreeNode) {
			ProjectTreeNode node = (ProjectTreeNode)target;
			
			if (node.getNodeType()==ProjectTreeNode.HOMOLOGUES_SERIES_NODE) {
				exportCSVAction.setObject(node);
				exportCSVAction.setEnabled(true);
			}
			// The ION_SERIES, HOMOLOGUES_SERIES and ENDGROUP cases fall through to the same
			// branch, which offers sum formula search for all three node types.
			switch (node.getNodeType()) {
			case ProjectTreeNode.ION_SERIES_NODE:
			case ProjectTreeNode.HOMOLOGUES_SERIES_NODE:
			case ProjectTreeNode.ENDGROUP_NODE:
				runSumFormulaAction.setEnabled(true);
				runSumFormulaAction.setObject(node);
				break;
			default:
				runSumFormulaAction.setEnabled(false);
			}
		} else {
			runSumFormulaAction.setEnabled(false);
		}

		if (target instanceof ProjectTreeNode) {
			ProjectTreeNode node = (ProjectTreeNode)target;
			int nodeType = node.getNodeType();

			// runNode becomes the unassigned run suggested for analysis, and showNode becomes the
			// node whose spectrum can be shown.
			ProjectTreeNode runNode=null;
			ProjectTreeNode showNode=null;
			// For a project, a run is suggested only if exactly one child is unassigned. With
			// children [assigned, unassigned, assigned], runNode is child 1. A second unassigned
			// child resets runNode to null and stops the scan.
			if (nodeType==ProjectTreeNode.PROJECT_NODE) {
				showNode=node;
				int unassignedRun = -1;
				for (int i=0; i<node.getChildCount(); i++) {
					if (!((ProjectTreeNode)node.getChildAt(i)).isAssigned()) {
						if (unassignedRun==-1) {
							runNode = (ProjectTreeNode)node.getChildAt(i);
							unassignedRun=i;
						} else {
							// More than one unassigned run => too many to suggest
							runNode = null;
							break;
						}
					}
				}
			} else if (!node.isAssigned()) {							
				// An unassigned compound or fragment suggests its parent as the run, and an
				// unassigned run suggests itself. Assigned nodes suggest nothing.
				if (nodeType==ProjectTreeNode.COMPOUND_NODE || nodeType==ProjectTreeNode.FRAGMENT_NODE) {
					runNode = (ProjectTreeNode)node.getParent();
				} else if (nodeType==ProjectTreeNode.RUN_NODE) {
					runNode = node;
				}
			}

			// Walks up to the project node: the node itself for a project, the parent for a run
			// and the grandparent for a compound. Any other type leaves it null, which disables
			// new analysis.
			ProjectTreeNode projectNode=null;
			if (nodeType==ProjectTreeNode.PROJECT_NODE) {
				projectNode = node;
			} else if (nodeType==ProjectTreeNode.RUN_NODE) {
				projectNode = (ProjectTreeNode)node.getParent();
			} else if (nodeType==ProjectTreeNode.COMPOUND_NODE) {
				projectNode = (ProjectTreeNode)node.getParent().getParent(); 				
			}

			newAnalysisAction.setEnabled(projectNode!=null);
			newAnalysisAction.setObject(projectNode);

			// runNode is the unassigned run to suggest for the selection
			runAnalysisAction.setEnabled(runNode!=null && runNode.getUserObject() instanceof Run);
			runAnalysisAction.setObject(runNode);

			// Results exist only for assigned compounds, so the view is enabled only then.
			if (nodeType==ProjectTreeNode.COMPOUND_NODE && node.isAssigned()) {
				viewCompoundResultsAction.setEnabled(true);
				viewCompoundResultsAction.setObject(node);
			} else {
				viewCompoundResultsAction.setEnabled(false);
			}

			// Series and endgroup nodes also become the spectrum target.
			if (nodeType==ProjectTreeNode.HOMOLOGUES_SERIES_NODE) {
				showNode = node;
				viewMonomerResultsAction.setEnabled(true);
				viewMonomerResultsAction.setObject(node);
			} else{
				viewMonomerResultsAction.setEnabled(false);
			}
			if (nodeType==ProjectTreeNode.ENDGROUP_NODE) {
				showNode = node;
				viewEndgroupResultsAction.setEnabled(true);
				viewEndgroupResultsAction.setObject(node);
			} else{
				viewEndgroupResultsAction.setEnabled(false);
			}
			// A run shows its spectrum only when it holds a PolymerRun; a plain Run node leaves
			// showNode null.
			if (nodeType==ProjectTreeNode.RUN_NODE && node.getUserObject() instanceof PolymerRun) {
				showNode = node;
			}
			showSpectrumAction.setEnabled(showNode!=null);
			showSpectrumAction.setObject(showNode);
		} else {
			// These are disabled without clearing their bound objects.
			showSpectrumAction.setEnabled(false);
			newAnalysisAction.setEnabled(false);
			runAnalysisAction.setEnabled(false);
		}

		// These panel actions depend only on whether the data dockable holds something. When it
		// does, all of them are enabled even if the target is not a panel, and their objects
		// change only when the target is one of the three panel types; otherwise they keep the
		// last bound panel.
		if (!AbstractComponentManager.getDesktopManager().dataDockableIsEmpty()) {
			if (target instanceof CompoundCandidatesPanel) {
				closeAction.setObject(target);
				findAction.setObject(target);
				showDistributionAction.setObject(target);
				searchPubChemAction.setObject(target);
			}
			if (target instanceof EndgroupCandidatesPanel) {
				closeAction.setObject(target);
				assignAction.setObject(target);
			}
			if (target instanceof HomologuesSeriesCandidatesPanel) {
				closeAction.setObject(target);
				assignAction.setObject(target);
			}

			closeAction.setEnabled(true);
			closeAllAction.setEnabled(true);
			findAction.setEnabled(true);
			assignAction.setEnabled(true);
			showDistributionAction.setEnabled(true);
			searchPubChemAction.setEnabled(true);
		} else {
			closeAction.setEnabled(false);
			closeAllAction.setEnabled(false);
			findAction.setEnabled(false);
			assignAction.setEnabled(false);
			showDistributionAction.setEnabled(false);
			searchPubChemAction.setEnabled(false);
		}


		/* View actions */
		ArrayList<AbstractCustomAction> viewActions = new ArrayList<AbstractCustomAction>();
		// The cast requires the desktop manager to hand back a DockingDesktop.
		DockingDesktop desktop = (DockingDesktop) AbstractComponentManager.getDesktopManager().getDesktop();
		final DockableState[] states = desktop.getDockables();

		// Each registered dockable gets a fresh toggle action bound to its DockableState, so the
		// view menu always reflects the dockables present at this call.
		for (DockableState state : states) {
			// Don't add a menu item for the data desktop
			if (state.getDockable().getDockKey().getName().equals("Data Desktop")) continue;
			AbstractCustomObjectAction action = new ToggleDockableAction(ctrl, state.getDockable().getDockKey().getName());
			action.setObject(state);
			viewActions.add(action);
		}
		currentMenuActions.put(MenuActions.VIEW_ACTION, viewActions);
	}

	/**
	 * Appends the stored actions for actionType to the given menu. A null entry becomes a
	 * separator, and a toggle action becomes a check box item whose selection is copied once at
	 * build time. An unknown type leaves the menu unchanged. The same menu that was passed in is
	 * returned.
	 */
	public JMenuItem createMenuItem(JMenu menu, int actionType) {
		// Populate list of menu items
		List<AbstractCustomAction> actions = currentMenuActions.get(actionType);

		if (actions != null) {
			for (Iterator<AbstractCustomAction> iter = actions.iterator(); iter.hasNext(); ) {
				AbstractCustomAction action = iter.next();
				if (action != null) {
					if (action.isToggleAction()) {
						JCheckBoxMenuItem item = new JCheckBoxMenuItem();
						item.setSelected(action.isSelected());
						item.setAction(action);
						menu.add(item);
					} else {
						menu.add(AbstractCustomAction.createMenuItem(action));
					}
				} else {
					menu.addSeparator();
				}
			}
		}

		return menu;
	}

	/**
	 * Builds a context menu for the target. A tree node or null gets the new and import entries. A
	 * tree node adds run, spectrum, the result view for its node type, delete, CSV export and
	 * export; null adds preferences instead. Each of the three panel types gets its search actions
	 * plus an export bound to the panel, and any other target gets an empty menu.
	 */
	public JPopupMenu createPopupMenu(Object target) {
		JPopupMenu popupMenu = new JPopupMenu();

		if (target instanceof ProjectTreeNode || target == null) {
			popupMenu.add(AbstractCustomAction.createMenuItem(newAction));
			popupMenu.addSeparator();
			if (target instanceof ProjectTreeNode) {
				popupMenu.add(AbstractCustomAction.createMenuItem(runAction));
				popupMenu.add(AbstractCustomAction.createMenuItem(showSpectrumAction));
				popupMenu.addSeparator();

				if (((ProjectTreeNode)target).getNodeType()==ProjectTreeNode.COMPOUND_NODE) {
					popupMenu.add(AbstractCustomAction.createMenuItem(viewCompoundResultsAction));
				}				
				if (((ProjectTreeNode)target).getNodeType()==ProjectTreeNode.HOMOLOGUES_SERIES_NODE) {
					popupMenu.add(AbstractCustomAction.createMenuItem(viewMonomerResultsAction));
				}				
				if (((ProjectTreeNode)target).getNodeType()==ProjectTreeNode.ENDGROUP_NODE) {
					popupMenu.add(AbstractCustomAction.createMenuItem(viewEndgroupResultsAction));
				}
				popupMenu.add(AbstractCustomAction.createMenuItem(deleteAction));
				popupMenu.add(AbstractCustomAction.createMenuItem(exportCSVAction));
				popupMenu.addSeparator();
			}

			popupMenu.add(AbstractCustomAction.createMenuItem(importAction));
			// the tree-bound export of the node's project, analysis or result
			if (target instanceof ProjectTreeNode) {
				popupMenu.add(AbstractCustomAction.createMenuItem(exportAction));
			}

			if (target == null) {
				popupMenu.addSeparator();
				popupMenu.add(AbstractCustomAction.createMenuItem(preferencesAction));
			}
		} else if (target instanceof CompoundCandidatesPanel) {
			popupMenu.add(AbstractCustomAction.createMenuItem(findAction));
			popupMenu.add(AbstractCustomAction.createMenuItem(showDistributionAction));
			popupMenu.add(AbstractCustomAction.createMenuItem(searchPubChemAction));
			popupMenu.addSeparator();

			// A new export action is created for each popup and bound to this panel, so the shared
			// exportAction keeps its tree node binding.
			Icon exportIcon=null;
			URL iconUrl = AbstractComponentManager.getResourceManager().getResourceUrl("ExportIcon");
			if (iconUrl != null) {
				exportIcon = new ImageIcon(iconUrl);				
			} else {
				log.warn("Couldn't find an icon for action to export data!");
			}			

			AbstractCustomObjectAction exportFromCompoundPanel = new ShowExportWizard(ctrl, exportIcon);
			exportFromCompoundPanel.setObject(target);
			popupMenu.add(AbstractCustomAction.createMenuItem(exportFromCompoundPanel));
		} else if(target instanceof EndgroupCandidatesPanel) { //For an EndgroupCandidatesPanel
			popupMenu.add(AbstractCustomAction.createMenuItem(assignAction));
			popupMenu.add(AbstractCustomAction.createMenuItem(showSpectrumAction));			
			// Building this popup retargets the shared spectrum action at the panel, which also
			// affects other menus using it until the next updateActionsAccess call.
			showSpectrumAction.setEnabled(true);
			showSpectrumAction.setObject(target);
			popupMenu.addSeparator();

			Icon exportIcon=null;
			URL iconUrl = AbstractComponentManager.getResourceManager().getResourceUrl("ExportIcon");
			if (iconUrl != null) {
				exportIcon = new ImageIcon(iconUrl);				
			} else {
				log.warn("Couldn't find an icon for action to export data!");
			}			

			AbstractCustomObjectAction exportFromCompoundPanel = new ShowExportWizard(ctrl, exportIcon);
			exportFromCompoundPanel.setObject(target);
			popupMenu.add(AbstractCustomAction.createMenuItem(exportFromCompoundPanel));
		} else if(target instanceof HomologuesSeriesCandidatesPanel) { //For an HomologuesSeriesCandidatesPanel
			popupMenu.add(AbstractCustomAction.createMenuItem(assignAction));
			popupMenu.add(AbstractCustomAction.createMenuItem(showSpectrumAction));			
			showSpectrumAction.setEnabled(true);
			showSpectrumAction.setObject(target);
			popupMenu.addSeparator();

			Icon exportIcon=null;
			URL iconUrl = AbstractComponentManager.getResourceManager().getResourceUrl("ExportIcon");
			if (iconUrl != null) {
				exportIcon = new ImageIcon(iconUrl);				
			} else {
				log.warn("Couldn't find an icon for action to export data!");
			}			

			AbstractCustomObjectAction exportFromCompoundPanel = new ShowExportWizard(ctrl, exportIcon);
			exportFromCompoundPanel.setObject(target);
			popupMenu.add(AbstractCustomAction.createMenuItem(exportFromCompoundPanel));
		}

		return popupMenu;
	}

	/**
	 * Walks the same lists as createMenuItem, but into a new popup, with toggle actions added as
	 * plain items.
	 */
	public JPopupMenu createPopupMenu(int actionType) {
		// Populate list of menu items
		List<AbstractCustomAction> actions = currentMenuActions.get(actionType);

		JPopupMenu popupMenu = new JPopupMenu();
		if (actions != null) {
			for (Iterator<AbstractCustomAction> iter = actions.iterator(); iter.hasNext(); ) {
				AbstractCustomAction action = iter.next();
				if (action != null) {
					popupMenu.add(AbstractCustomAction.createMenuItem(action));
				} else {
					popupMenu.addSeparator();
				}
			}
		}

		return popupMenu;
	}

	/**
	 * Builds an icon-only toolbar for a compound candidates panel: each button's text is cleared
	 * so only the action icon shows. Any other target gets an empty toolbar.
	 */
	public JToolBar createToolBar(Object target) {
		JToolBar toolBar = new JToolBar();

		if(target instanceof CompoundCandidatesPanel) {
			// Enables the shared actions and binds them to this panel regardless of whether the
			// data dockable holds anything.
			findAction.setEnabled(true);
			showDistributionAction.setEnabled(true);
			searchPubChemAction.setEnabled(true);

			findAction.setObject(target);
			showDistributionAction.setObject(target);
			searchPubChemAction.setObject(target);	

			Icon exportIcon=null;
			URL iconUrl = AbstractComponentManager.getResourceManager().getResourceUrl("ExportIcon");
			if (iconUrl != null) {
				exportIcon = new ImageIcon(iconUrl);				
			} else {
				log.warn("Couldn't find an icon for action to export data!");
			}			

			AbstractCustomObjectAction exportFromCompoundPanel = new ShowExportWizard(ctrl, exportIcon);
			exportFromCompoundPanel.setObject(target);


			JButton btnFind=new JButton(findAction);
			btnFind.setText(null);
			toolBar.add(btnFind);
			JButton btnShowDistribution=new JButton(showDistributionAction);
			btnShowDistribution.setText(null);
			toolBar.add(btnShowDistribution);
			JButton btnSearchPubChem=new JButton(searchPubChemAction);
			btnSearchPubChem.setText(null);
			toolBar.add(btnSearchPubChem);
			toolBar.addSeparator();
			JButton btnExport=new JButton(exportFromCompoundPanel);
			btnExport.setText(null);
			toolBar.add(btnExport);

		} else if(target instanceof CompoundCandidatesPanel) {
			searchPubChemAction.setEnabled(true);
			searchPubChemAction.setObject(target);	

			JButton btnSearchPubChem=new JButton(searchPubChemAction);
			btnSearchPubChem.setText(null);
			toolBar.add(btnSearchPubChem);

		}

		return toolBar;
	}

	// Called when double click on node
	public List<AbstractCustomAction> getActionsForDoubleClick(Object target) {
		// Returns the actions to run on a double click, each enabled and bound to the target
		// first: the result view matching a tree node's type, or the distribution display for a
		// compound panel. Any other target, or a node type without a view, gives an empty list.
		List<AbstractCustomAction> doubleClickActions = new ArrayList<AbstractCustomAction>();

		if (target instanceof ProjectTreeNode) {

			if (((ProjectTreeNode)target).getNodeType()==ProjectTreeNode.COMPOUND_NODE && ((ProjectTreeNode)target).isAssigned()) {
				viewCompoundResultsAction.setEnabled(true);
				viewCompoundResultsAction.setObject(target);
				doubleClickActions.add(viewCompoundResultsAction);
			}
			if (((ProjectTreeNode)target).getNodeType()==ProjectTreeNode.HOMOLOGUES_SERIES_NODE) {
				viewMonomerResultsAction.setEnabled(true);
				viewMonomerResultsAction.setObject(target);				
				doubleClickActions.add(viewMonomerResultsAction);
			}
			if (((ProjectTreeNode)target).getNodeType()==ProjectTreeNode.ENDGROUP_NODE) {
				viewEndgroupResultsAction.setEnabled(true);
				viewEndgroupResultsAction.setObject(target);
				doubleClickActions.add(viewEndgroupResultsAction);
			}
		} else if (target instanceof CompoundCandidatesPanel) {
			showDistributionAction.setEnabled(true);
			showDistributionAction.setObject(target);

			doubleClickActions.add(showDistributionAction);
		}

		return doubleClickActions;
	}

	/**
	 * Returns the delete action for every key event without looking at the event.
	 */
	public AbstractCustomAction getActionForKeyEvent(KeyEvent e) {
		return deleteAction;
	}

	/**
	 * Refreshes access and fires INPUT_SELECTION_CHANGED only when the target's hash code differs
	 * from the last one, so selecting the same object again, or another object with an equal hash,
	 * does nothing. A null target always refreshes and fires with null.
	 */
	public void targetChanged(Object target) {
		if (target == null) {			
			updateActionsAccess(target);		
			AppEventSupport.fireEvent(ctrl, new AppEvent(this, AppEvents.INPUT_SELECTION_CHANGED, null));
			lastTargetHash = 0;
		} else if (target != null && target.hashCode() != lastTargetHash) {
			updateActionsAccess(target);
			AppEventSupport.fireEvent(ctrl, new AppEvent(this, AppEvents.INPUT_SELECTION_CHANGED, target));
			lastTargetHash = target.hashCode();
		}
	}

	/**
	 * Reads the selection from whichever source fired the event, a selection model or a JTree. It
	 * passes on the last path component, or null when nothing is selected or the source is neither
	 * kind.
	 */
	public void valueChanged(TreeSelectionEvent tse) {
		Object selectedComponent = null;

		if (tse != null) {
			if (tse.getSource() instanceof TreeSelectionModel) {
				TreeSelectionModel model = (TreeSelectionModel)tse.getSource();
				TreePath selectionPath = model.getSelectionPath();
				if (selectionPath != null) {
					selectedComponent = selectionPath.getLastPathComponent();
				}
			} else if (tse.getSource() instanceof JTree) {
				JTree tree = (JTree)tse.getSource();
				selectedComponent = tree.getLastSelectedPathComponent();
			}
		}

		targetChanged(selectedComponent);
	}
}
