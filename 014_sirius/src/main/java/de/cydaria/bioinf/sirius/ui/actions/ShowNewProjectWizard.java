/*
 * Opens the new project wizard by firing an event on the application controller, so the code that
 * handles that event decides what appears. As a plain action it takes no object to act on.
 */
package de.cydaria.bioinf.sirius.ui.actions;

import de.cydaria.bioinf.commons.hmvc.AbstractAppCtrl;
import de.cydaria.bioinf.commons.hmvc.event.AppEvent;
import de.cydaria.bioinf.commons.hmvc.event.AppEventSupport;
import de.cydaria.bioinf.commons.ui.AbstractCustomAction;
import de.cydaria.bioinf.sirius.AppEvents;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

/**
 * Shows the wizard for a new project: fires application event 10 (SHOW_NEW_PROJECT_WIZARD).
 */
public class ShowNewProjectWizard extends AbstractCustomAction {

	private AbstractAppCtrl ctrl;

	public ShowNewProjectWizard(AbstractAppCtrl ctrl, Icon icon) {
		super("New Project", "Create a new project", icon, 'P');
		this.ctrl = ctrl;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Unlike the import and export actions, no selected object is passed along with the event.
		AppEventSupport.fireEvent(ctrl, new AppEvent(this, AppEvents.SHOW_NEW_PROJECT_WIZARD));
	}
}
