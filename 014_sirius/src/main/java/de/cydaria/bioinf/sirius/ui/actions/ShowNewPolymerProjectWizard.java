/*
 * Opens the polymer project wizard indirectly, by firing an application event on the controller
 * instead of building the wizard itself. This is a plain action rather than an object action, so
 * no selection feeds into it.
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
 * Shows the wizard for a new polymer project: fires application event 52 (SHOW_NEW_POLYMER_PROJECT_WIZARD).
 */
public class ShowNewPolymerProjectWizard extends AbstractCustomAction {

	private AbstractAppCtrl ctrl;

	public ShowNewPolymerProjectWizard(AbstractAppCtrl ctrl, Icon icon) {
		super("Polymer Project", "Create a new polymer project", icon, 'P');
		this.ctrl = ctrl;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The event carries only its source and type, with no object attached, so what is shown
		// cannot depend on the current selection.
		AppEventSupport.fireEvent(ctrl, new AppEvent(this, AppEvents.SHOW_NEW_POLYMER_PROJECT_WIZARD));
	}
}
