/*
 * Creates the help dialog through HelpDialog.createInstance, placed relative to the main frame or
 * to a calling dialog, and showing a topic when the acted-on object is a String. Which parent is
 * used depends on the constructor: the controller wins over the dialog, and the no-argument form
 * keeps the fixed position 200,200.
 */
package de.cydaria.bioinf.sirius.ui.actions;

import de.cydaria.bioinf.commons.hmvc.AbstractAppCtrl;
import de.cydaria.bioinf.commons.ui.AbstractCustomObjectAction;
import de.cydaria.bioinf.sirius.AbstractComponentManager;
import de.cydaria.bioinf.sirius.ui.HelpDialog;

import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JFrame;

import org.apache.commons.logging.Log;

/**
 * Opens a dialog, which displays help contents
 *
 *
 */
public class OpenHelpMainViewAction extends AbstractCustomObjectAction {

	/**
	 * Port to the main controller
	 */
	private AbstractAppCtrl ctrl;
	
	private JDialog parentDialog;
	
	private Log log = AbstractComponentManager.getLogManager().getLog(this.getClass());
	
	public OpenHelpMainViewAction(AbstractAppCtrl ctrl, Icon icon) {
		super("Contents", "Show help contents", icon, 'H');
		this.ctrl = ctrl;
	}
	
	public OpenHelpMainViewAction(JDialog parentDialog) {
		this.parentDialog = parentDialog;
	}
	
	public OpenHelpMainViewAction() {
		
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		EventQueue.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				Point position = new Point(200, 200);
				if(ctrl != null) {
					JFrame parentFrame = ctrl.getParentFrame();
					// The top-left corner sits 350 and 275 pixels up and left of the parent's
					// centre; e.g. a frame at x=100 with width 1000 gives x=100+500-350=250.
					position = new Point(parentFrame.getX()+parentFrame.getWidth()/2-350, parentFrame.getY()+parentFrame.getHeight()/2-275);
				} else if(parentDialog != null) {
					position = new Point(parentDialog.getX()+parentDialog.getWidth()/2-350, parentDialog.getY()+parentDialog.getHeight()/2-275);
					// The calling dialog is hidden and disposed, so help replaces it rather than
					// opening beside it.
					parentDialog.setVisible(false);
					parentDialog.dispose();
				}
				
				if(objectToActOn instanceof String) {
					HelpDialog.createInstance(position, (String)objectToActOn);
				} else {
					HelpDialog.createInstance(position, null);
				}
			}
		});
	}
	
}
