/*
 * Builds the contents of an About dialog: an HTML label with the program name, institution and web
 * site, above a right-aligned bar holding a license button and a close button. The panel keeps the
 * dialog that contains it. Both the close button and the Escape key run the same close action,
 * which hides and then disposes that dialog.
 */
package de.cydaria.bioinf.sirius.ui;

import com.jgoodies.forms.factories.ButtonBarFactory;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import de.cydaria.bioinf.commons.ui.AbstractCustomAction;
import de.cydaria.bioinf.commons.ui.AbstractCustomObjectAction;
import de.cydaria.bioinf.commons.ui.DefaultPanel;
import de.cydaria.bioinf.sirius.ApplicationHeader;
import de.cydaria.bioinf.sirius.ui.actions.OpenHelpMainViewAction;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

public class AboutPanel extends DefaultPanel {
	private JDialog parentDialog;
	/**
	 * The dialog passed in must be the window that shows this panel. Closing hides and disposes
	 * it, and the license action is built against it.
	 */
	public AboutPanel(JDialog parentDialog) {
		this.parentDialog = parentDialog;
		init();
	}
	
	private void init() {
		JLabel lblDescription = new JLabel(
				"<html><body>"+
				ApplicationHeader.getProgramName()+"<br><br>" +
				"Polymer Labeling Using Mass Spectrometry<br>" +
				"Copyright 2010<br>" +
				"Chair of Bioinformatics<br>" +
				"Friedrich-Schiller-University Jena<br><br>" +
				ApplicationHeader.getWebSite() +
				"<br><br> Demo spectra were provided by J. Miller<br>" +
				"(http://www.demo-lab.example/)"+
				"</body></html>");
		
		JPanel pnlCenter = new DefaultPanel();
		pnlCenter.add(lblDescription, BorderLayout.CENTER);
		
		
		
		AbstractCustomObjectAction showLicense = new OpenHelpMainViewAction(parentDialog);
		// The help action carries "license" as its object and uses it when the button fires.
		showLicense.setObject("license");
		
		JButton btnLicense = new JButton(showLicense);
		// Replaces whatever label the action itself supplies.
		btnLicense.setText("Show License");
		
		JButton btnClose = new JButton(new CloseDialogAction());
		
		CellConstraints cc = new CellConstraints();
		
		// One growing column. Row one grows with the description, while row two takes only the
		// preferred height of the button bar.
		setLayout(new FormLayout("f:p:g", "f:p:g, p"));
		add(pnlCenter, cc.xy(1,1));
		add(ButtonBarFactory.buildRightAlignedBar(
				btnLicense, btnClose), cc.xy(1,2));
		
		// WHEN_IN_FOCUSED_WINDOW makes Escape work wherever focus sits inside the dialog. The
		// string links this input-map entry to the action-map entry below, so both strings must
		// match.
		getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "CloseDialogAction");
		getActionMap().put("CloseDialogAction", new CloseDialogAction());
	}
	
	/**
	 * Hides the window first, then releases its native resources.
	 */
	private void close() {
		parentDialog.setVisible(false);
		parentDialog.dispose();
	}
	
	private class CloseDialogAction extends AbstractCustomAction {
		public CloseDialogAction() {
			// Sets the button text and the mnemonic key C.
			super("Close", KeyEvent.VK_C);
		}
		
		public void actionPerformed(ActionEvent e) {
			close();
		}
	}
}
