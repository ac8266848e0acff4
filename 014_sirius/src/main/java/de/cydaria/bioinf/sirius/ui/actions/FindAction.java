/*
 * Opens the sum-formula search dialog for a compound's candidate panel. Only a
 * CompoundCandidatesPanel target is accepted. FindDialog.createInstance is then queued on the AWT
 * event queue with the controller's parent frame and that panel, while any other target only logs
 * a warning.
 */
package de.cydaria.bioinf.sirius.ui.actions;

import de.cydaria.bioinf.commons.hmvc.AbstractAppCtrl;
import de.cydaria.bioinf.commons.ui.AbstractCustomObjectAction;
import de.cydaria.bioinf.sirius.AbstractComponentManager;
import de.cydaria.bioinf.sirius.ui.CompoundCandidatesPanel;
import de.cydaria.bioinf.sirius.ui.FindDialog;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Icon;

import org.apache.commons.logging.Log;

public class FindAction extends AbstractCustomObjectAction {

	private Log log = AbstractComponentManager.getLogManager().getLog(this.getClass());

	private AbstractAppCtrl ctrl;

	public FindAction(AbstractAppCtrl ctrl) {
		super("Find sum formula", "Find sum formula", KeyEvent.VK_F);
		this.ctrl = ctrl;
	}

	public FindAction(AbstractAppCtrl ctrl, Icon icon) {
		super("Find sum formula", "Find sum formula", icon, KeyEvent.VK_F);
		this.ctrl = ctrl;
	}

	@Override
	public void actionPerformed(ActionEvent event) {

		// The type is checked now, but the cast happens in the queued Runnable, which reads
		// objectToActOn again when it runs.
		if (objectToActOn instanceof CompoundCandidatesPanel) {
			// create FindDialog
			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					FindDialog.createInstance(ctrl.getParentFrame(),
							(CompoundCandidatesPanel) objectToActOn, false);
				}
			});

		} else {
			log.warn("Couldn't open find dialog. The selected element is not of correct type!");
		}

	}
}
