/*
 * Starts the polymer ion series algorithm for a selected run node. It fires an application event
 * to the main controller, with the node's user object as the payload.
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
 * Fires an event to run the ion series algorithm on the selected project tree node
 */
public class RunIonSeriesAlgoAction extends AbstractCustomObjectAction {

	/**
	 * Port to the main controller
	 */
	private AbstractAppCtrl ctrl;

	private Log log = AbstractComponentManager.getLogManager().getLog(this.getClass());

	public RunIonSeriesAlgoAction(AbstractAppCtrl ctrl, String name, String tooltip, Icon icon, int mnemonic) {
		super(name, tooltip, icon, mnemonic);
		
		this.ctrl = ctrl;
	}
	
	/**
	 * Sets only the controller; name, tooltip, icon and mnemonic stay at the superclass defaults.
	 */
	public RunIonSeriesAlgoAction(AbstractAppCtrl ctrl) {
		this.ctrl = ctrl;
	}
	
	@Override
	public void actionPerformed(ActionEvent ae) {
		if(objectToActOn instanceof ProjectTreeNode) {
			// Only RUN_NODE fires below. Tree nodes of any other type are silently ignored, and
			// only a selection that is not a ProjectTreeNode logs the warning.
			ProjectTreeNode node = (ProjectTreeNode)objectToActOn;
			// node type 2, event type 1001: run the ion series algorithm
			if(node.getNodeType() == ProjectTreeNode.RUN_NODE) {
				AppEvent event = new AppEvent(this, AppEvents.START_ALGO_POLYMER_ION_SERIES_RUN, node.getUserObject());
				// The controller passed to the constructor receives the event; this action does
				// not run the algorithm itself.
				AppEventSupport.fireEvent(ctrl, event);
			}

		} else {
			this.log.warn("Couldn't run analysis on node " + objectToActOn + ". The selected element is not of correct type!");
		}
	}
	
}
