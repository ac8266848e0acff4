package de.cydaria.bioinf.commons.ui;

import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * The program's dialogs: disposed on close, owned by the given frame.
 */
public class DefaultDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    public DefaultDialog(Frame owner, String title, boolean modal) {
        super(owner, title, modal);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
    }

    /**
     * A new non-modal dialog owned by the frame of the active window, or else by a frame on the
     * screen (none if there is no such frame).
     */
    public static JDialog createNewDialog() {
        Window active = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        Frame owner = null;
        if (active instanceof Frame) {
            owner = (Frame) active;
        } else if (active != null) {
            owner = (Frame) SwingUtilities.getAncestorOfClass(Frame.class, active);
        }
        if (owner == null) {
            for (Frame frame : Frame.getFrames()) {
                if (frame.isShowing()) {
                    owner = frame;
                    break;
                }
            }
        }
        return new DefaultDialog(owner, null, false);
    }
}
