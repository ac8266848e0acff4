package de.cydaria.bioinf.sirius.ui.actions;

import de.cydaria.bioinf.commons.hmvc.AbstractAppCtrl;
import de.cydaria.bioinf.commons.hmvc.event.AppEvent;
import de.cydaria.bioinf.commons.hmvc.event.AppEventSupport;
import de.cydaria.bioinf.commons.ui.AbstractCustomObjectAction;
import de.cydaria.bioinf.sirius.AppEvents;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

/**
 * Shows the export wizard: fires application event 17 (SHOW_EXPORT_WIZARD) with the selected node or candidate panel (or null: all computed projects).
 */
public class ShowExportWizard extends AbstractCustomObjectAction {

	private AbstractAppCtrl ctrl;

	public ShowExportWizard(AbstractAppCtrl ctrl, Icon icon) {
		super("Export", "Export analysis results", icon, 'E');
		this.ctrl = ctrl;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		AppEventSupport.fireEvent(ctrl, new AppEvent(this, AppEvents.SHOW_EXPORT_WIZARD, objectToActOn));
	}
}
