/*
 * Menu action that asks the main controller to show the new-analysis wizard for the selected
 * project node. It does this by firing an application event through the controller, not by opening
 * anything itself.
 */
package de.cydaria.bioinf.sirius.ui.actions;

import de.cydaria.bioinf.commons.hmvc.AbstractAppCtrl;
import de.cydaria.bioinf.commons.hmvc.event.AppEvent;
import de.cydaria.bioinf.commons.hmvc.event.AppEventSupport;
import de.cydaria.bioinf.commons.ui.AbstractCustomObjectAction;
import de.cydaria.bioinf.sirius.AbstractComponentManager;
import de.cydaria.bioinf.sirius.AppEvents;
import de.cydaria.bioinf.sirius.ui.tree.ProjectTreeNode;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

import org.apache.commons.logging.Log;

/**
 * Fires an event to add a new analysis to the selected project
 */
public class NewAnalysisAction extends AbstractCustomObjectAction {

	/**
	 * Port to the main controller
	 */
	private AbstractAppCtrl ctrl;

	private Log log = AbstractComponentManager.getLogManager().getLog(this.getClass());
	
	public NewAnalysisAction(AbstractAppCtrl ctrl, Icon icon) {
		super("Analysis", "Create New Analysis in the selected project", 'L');
		this.ctrl = ctrl;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The node itself, not its user object, becomes the event payload; null and other types
		// are told apart only so the warning names which case occurred.
		if(objectToActOn instanceof ProjectTreeNode) {
			// event type 8: add a new analysis to the project node
			AppEvent event = new AppEvent(this, AppEvents.SHOW_NEW_ANALYSIS_WIZARD, objectToActOn);
			// Delivery of the event and the wizard's handling are left to the controller passed in
			// the constructor.
			AppEventSupport.fireEvent(ctrl, event);
		} else if(objectToActOn == null) {
			log.warn("Couldn't add new analysis! Project to which a new analysis is supposed to be added is null!");
		} else {
			log.warn("Couldn't add new analysis to " + objectToActOn + ". The selected element is not of correct type!");
		}
	}
	
}
