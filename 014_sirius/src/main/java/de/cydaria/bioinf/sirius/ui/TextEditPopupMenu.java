/*
 * Context menu with Cut, Copy, Paste and Select All entries for Swing text components. Each
 * entry's TextAction works on getFocusedComponent, the text component that has or last had focus,
 * and does nothing when there is none. Owners enable or disable the clipboard entries through the
 * two setters, while Select All stays enabled.
 */
package de.cydaria.bioinf.sirius.ui;

import de.cydaria.bioinf.sirius.AbstractComponentManager;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.text.JTextComponent;
import javax.swing.text.TextAction;

public class TextEditPopupMenu extends JPopupMenu {

    private JMenuItem mniCut;
    private JMenuItem mniCopy;
    private JMenuItem mniPaste;
    private JMenuItem mniSelectAll;

	public TextEditPopupMenu() {
		Action cutAction = new TextAction("Cut") {
			public void actionPerformed(ActionEvent e) {
                // With no focused text component the action silently does nothing.
                JTextComponent component = getFocusedComponent();
                if (component != null) {
                    component.cut();
                }
			}
		};

        Action copyAction = new TextAction("Copy") {
			public void actionPerformed(ActionEvent e) {
                JTextComponent component = getFocusedComponent();
                if (component != null) {
                    component.copy();
                }
			}
        };

		Action pasteAction = new TextAction("Paste") {
			public void actionPerformed(ActionEvent e) {
                JTextComponent component = getFocusedComponent();
                if (component != null) {
                    component.paste();
                }
			}
		};

        Action selectAllAction = new TextAction("Select All") {
            public void actionPerformed(ActionEvent e) {
                JTextComponent component = getFocusedComponent();
                if (component != null) {
                    component.selectAll();
                }
			}
        };

        // Each item takes its label from the action's name; the accelerators show the usual Ctrl
        // shortcuts next to it.
        mniCut = new JMenuItem(cutAction);
        mniCut.setIcon(new ImageIcon(AbstractComponentManager.getResourceManager().getResourceUrl("CutEditIcon")));
        mniCut.setMnemonic(KeyEvent.VK_T);
        mniCut.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, KeyEvent.CTRL_MASK));

        mniCopy = new JMenuItem(copyAction);
        mniCopy.setIcon(new ImageIcon(AbstractComponentManager.getResourceManager().getResourceUrl("CopyEditIcon")));
        mniCopy.setMnemonic(KeyEvent.VK_C);
        mniCopy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_MASK));

        mniPaste = new JMenuItem(pasteAction);
        mniPaste.setIcon(new ImageIcon(AbstractComponentManager.getResourceManager().getResourceUrl("PasteEditIcon")));
        mniPaste.setMnemonic(KeyEvent.VK_P);
        mniPaste.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.CTRL_MASK));

        // Select All has no icon, unlike the three clipboard entries.
        mniSelectAll = new JMenuItem(selectAllAction);
        mniSelectAll.setMnemonic(KeyEvent.VK_A);
        mniSelectAll.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, KeyEvent.CTRL_MASK));

        add(mniCut);
        add(mniCopy);
        add(mniPaste);
        addSeparator();
        add(mniSelectAll);
	}
    
	/**
	 * Cut and Copy share one flag, so both change together.
	 */
	public void setCopyCutEnabled(boolean isEnabled) {
		mniCut.setEnabled(isEnabled);
		mniCopy.setEnabled(isEnabled);
	}
	
	/**
	 * Paste has its own flag, set apart from the Cut and Copy state.
	 */
	public void setPasteEnabled(boolean isEnabled) {
		mniPaste.setEnabled(isEnabled);
	}
}
