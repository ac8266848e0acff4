package de.cydaria.bioinf.sirius.ui.actions;

import de.cydaria.bioinf.commons.hmvc.AbstractAppCtrl;
import de.cydaria.bioinf.commons.ui.AbstractCustomObjectAction;
import de.cydaria.bioinf.sirius.AbstractComponentManager;

import com.vlsolutions.swing.docking.DockableState;

import java.awt.event.ActionEvent;

/**
 * View menu entry of one view of the desktop: shows the view if it is closed, closes it if it is
 * shown. Its object is the view's DockableState.
 */
public class ToggleDockableAction extends AbstractCustomObjectAction<DockableState> {

	private AbstractAppCtrl ctrl;

	public ToggleDockableAction(AbstractAppCtrl ctrl, String name) {
		super(name, "Show or hide " + name);
		this.ctrl = ctrl;
	}

	@Override
	public boolean isToggleAction() {
		return true;
	}

	/**
	 * True while the view is shown (neither closed nor auto-hidden), i.e. when toggling closes it.
	 */
	@Override
	public boolean isSelected() {
		if (objectToActOn == null) {
			return false;
		}
		DockableState.Location location = objectToActOn.getDockable().getDockKey().getLocation();
		return location != DockableState.Location.CLOSED && location != DockableState.Location.HIDDEN;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (objectToActOn != null) {
			AbstractComponentManager.getDesktopManager().toggleVisibility(objectToActOn);
		}
	}
}
