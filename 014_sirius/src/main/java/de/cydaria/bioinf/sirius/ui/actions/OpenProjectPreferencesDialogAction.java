/*
 * Opens the project preferences dialog on the event queue, centred over the main frame. Each time,
 * it builds a new model from the current project settings.
 */
package de.cydaria.bioinf.sirius.ui.actions;

import de.cydaria.bioinf.commons.hmvc.AbstractAppCtrl;
import de.cydaria.bioinf.commons.ui.AbstractCustomAction;
import de.cydaria.bioinf.sirius.AbstractComponentManager;
import de.cydaria.bioinf.sirius.ComponentManager;
import de.cydaria.bioinf.sirius.ui.preferences.PreferencesDialog;
import de.cydaria.bioinf.sirius.ui.preferences.PreferencesModel;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.Icon;

import org.apache.commons.logging.Log;

/**
 * Opens a dialog for changing project preferences
 * 
 *
 */
public class OpenProjectPreferencesDialogAction extends AbstractCustomAction {

	/**
	 * Port to the main controller
	 */
	private AbstractAppCtrl ctrl;

	private Log log = AbstractComponentManager.getLogManager().getLog(this.getClass());
	
	public OpenProjectPreferencesDialogAction(AbstractAppCtrl ctrl, Icon icon) {
		super("Preferences", "Open dialog with project preferences", icon);
		this.ctrl = ctrl;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		// Deferred with invokeLater so the dialog is built after the current event has been
		// processed.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Requires a non-null controller; the frame it returns is both the dialog's owner
				// and the reference for centring.
				Frame parentFrame = ctrl.getParentFrame();
				PreferencesModel model = new PreferencesModel(ComponentManager.getProjectSettings());
				PreferencesDialog dialog = new PreferencesDialog(parentFrame, model);
				// Centre-to-centre placement: a frame at x=0 with width 1200 and a dialog 400 wide
				// gives x=600-200=400.
				dialog.setLocation(parentFrame.getX()+parentFrame.getWidth()/2-dialog.getWidth()/2, parentFrame.getY()+parentFrame.getHeight()/2-dialog.getHeight()/2);
				dialog.setVisible(true);
			}
		});
	}
	
}
