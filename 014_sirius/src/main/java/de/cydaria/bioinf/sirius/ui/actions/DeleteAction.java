/*
 * Turns a delete request into an application event. actionPerformed fires DELETE_TREE_NODE through
 * AppEventSupport to ctrl, carrying objectToActOn as its payload, so the removal itself is left to
 * the handlers of that event.
 */
package de.cydaria.bioinf.sirius.ui.actions;

import de.cydaria.bioinf.commons.hmvc.AbstractAppCtrl;
import de.cydaria.bioinf.commons.hmvc.event.AppEvent;
import de.cydaria.bioinf.commons.hmvc.event.AppEventSupport;
import de.cydaria.bioinf.commons.ui.AbstractCustomObjectAction;
import de.cydaria.bioinf.sirius.AbstractComponentManager;
import de.cydaria.bioinf.sirius.AppEvents;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Icon;

import org.apache.commons.logging.Log;

public class DeleteAction extends AbstractCustomObjectAction {

	private Log log = AbstractComponentManager.getLogManager().getLog(this.getClass());
	
	/**
	 * Controller that receives the fired event.
	 */
	private AbstractAppCtrl ctrl;
	
	public DeleteAction(AbstractAppCtrl ctrl, Icon icon) {
		super("Delete", "Delete selected element", icon, KeyEvent.VK_DELETE);
		this.ctrl = ctrl;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		
		// event 13: delete the selected element
		AppEventSupport.fireEvent(ctrl, new AppEvent(this, AppEvents.DELETE_TREE_NODE, objectToActOn));
	}

}
