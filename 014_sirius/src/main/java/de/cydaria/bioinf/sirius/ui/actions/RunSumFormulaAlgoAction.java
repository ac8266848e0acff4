/*
 * Starts the sum formula algorithm for a selected project tree node by firing one event type to
 * the main controller. A run node sends its own user object. A homologues series node or an
 * endgroup node sends a two-element array holding an ancestor's user object and its own, so the
 * payload's shape tells the cases apart. Any other node type, or a selection that is not a tree
 * node, only logs a warning.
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
 * Fires an event to run the sum formula algorithm on the selected project tree node
 */
public class RunSumFormulaAlgoAction extends AbstractCustomObjectAction {

	/**
	 * Port to the main controller
	 */
	private AbstractAppCtrl ctrl;

	private Log log = AbstractComponentManager.getLogManager().getLog(this.getClass());

	public RunSumFormulaAlgoAction(AbstractAppCtrl ctrl, String name, String tooltip, Icon icon, int mnemonic) {
		super(name, tooltip, icon, mnemonic);
		
		this.ctrl = ctrl;
	}
	
	/**
	 * Sets only the controller; name, tooltip, icon and mnemonic stay at the superclass defaults.
	 */
	public RunSumFormulaAlgoAction(AbstractAppCtrl ctrl) {
		this.ctrl = ctrl;
	}
	
	@Override
	public void actionPerformed(ActionEvent ae) {
		if(objectToActOn instanceof ProjectTreeNode) {
			ProjectTreeNode node = (ProjectTreeNode)objectToActOn;
			// event type 1000: run the sum formula algorithm
			if(node.getNodeType() == ProjectTreeNode.RUN_NODE) {
				AppEvent event = new AppEvent(this, AppEvents.START_ALGO_SUM_FORMULA_RUN, node.getUserObject());
				AppEventSupport.fireEvent(ctrl, event);
			} else if (node.getNodeType() == ProjectTreeNode.HOMOLOGUES_SERIES_NODE) {
				// pass the parent's user object together with the node's one
				Object[] obj = new Object[2];
				// The parent must itself be a ProjectTreeNode for this cast; the ancestor's object
				// goes first and the node's object second.
				obj[0] = ((ProjectTreeNode)node.getParent()).getUserObject();
				obj[1] = node.getUserObject();
				
				AppEvent event = new AppEvent(this, AppEvents.START_ALGO_SUM_FORMULA_RUN, obj);
				AppEventSupport.fireEvent(ctrl, event);
			} else if (node.getNodeType() == ProjectTreeNode.ENDGROUP_NODE) {
				// pass the grandparent's user object together with the node's one
				Object[] obj = new Object[2];
				// Here the grandparent supplies the first element, so an endgroup node must sit
				// two levels below the node whose user object is sent first.
				obj[0] = ((ProjectTreeNode)node.getParent().getParent()).getUserObject();
				obj[1] = node.getUserObject();
				
				AppEvent event = new AppEvent(this, AppEvents.START_ALGO_SUM_FORMULA_RUN, obj);
				AppEventSupport.fireEvent(ctrl, event);
			} else {
				this.log.warn("Couldn't run analysis on node " + objectToActOn + ". The selected element is not of correct type!");
			}
		} else {
			this.log.warn("Couldn't run analysis on node " + objectToActOn + ". The selected element is not of correct type!");
		}
	}
	
}
