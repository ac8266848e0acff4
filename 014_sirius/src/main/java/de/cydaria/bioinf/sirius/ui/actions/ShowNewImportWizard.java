package de.cydaria.bioinf.sirius.ui.actions;

import de.cydaria.bioinf.commons.hmvc.AbstractAppCtrl;
import de.cydaria.bioinf.commons.hmvc.event.AppEvent;
import de.cydaria.bioinf.commons.hmvc.event.AppEventSupport;
import de.cydaria.bioinf.commons.ui.AbstractCustomObjectAction;
import de.cydaria.bioinf.sirius.AppEvents;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

/**
 * Shows the import wizard: fires application event 15 (SHOW_NEW_IMPORT_WIZARD) with the selected node (or null: choose the project in the wizard).
 */
public class ShowNewImportWizard extends AbstractCustomObjectAction {

	private AbstractAppCtrl ctrl;

	public ShowNewImportWizard(AbstractAppCtrl ctrl, Icon icon) {
		super("Import", "Import peak lists into a project", icon, 'I');
		this.ctrl = ctrl;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		AppEventSupport.fireEvent(ctrl, new AppEvent(this, AppEvents.SHOW_NEW_IMPORT_WIZARD, objectToActOn));
	}
}
