/*
 * Requests shutdown by firing APP_CLOSE_REQUESTED to the controller through AppEventSupport. The
 * action closes nothing itself, so any confirmation or cleanup lies with the event's handlers.
 */
package de.cydaria.bioinf.sirius.ui.actions;

import de.cydaria.bioinf.commons.hmvc.AbstractAppCtrl;
import de.cydaria.bioinf.commons.hmvc.event.AppEvent;
import de.cydaria.bioinf.commons.hmvc.event.AppEventSupport;
import de.cydaria.bioinf.commons.ui.AbstractCustomAction;
import de.cydaria.bioinf.sirius.AppEvents;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

/**
 * Exits the SIRIUS main application
 * 
 */

public class ExitApplication extends AbstractCustomAction {

	/**
	 * Target controller for the close event.
	 */
	private AbstractAppCtrl ctrl;
	
	public ExitApplication(AbstractAppCtrl ctrl) {
		super("Exit", KeyEvent.VK_X);
		this.ctrl = ctrl;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// event 2: close the application
		AppEventSupport.fireEvent(ctrl, new AppEvent(this, AppEvents.APP_CLOSE_REQUESTED));
	}

}
