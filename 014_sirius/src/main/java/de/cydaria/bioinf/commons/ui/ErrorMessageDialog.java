package de.cydaria.bioinf.commons.ui;

import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Shows an error to the user: the message, and the stack trace of its cause in a scroll pane.
 */
public final class ErrorMessageDialog {

    private static final Log log = LogFactory.getLog(ErrorMessageDialog.class);

    /** Line asking the user to report the error; may be appended to a message. */
    public static String COMMIT_TICKET = "<br>If the problem persists, please report it together with the details below.";

    private ErrorMessageDialog() {
    }

    /**
     * Logs the error and shows it in a modal dialog (on the event thread); without a display it
     * is only logged.
     */
    public static void showError(final String message, final Throwable t) {
        log.error(message, t);
        if (GraphicsEnvironment.isHeadless()) {
            return;
        }
        Runnable show = new Runnable() {
            public void run() {
                Object content = message;
                if (t != null) {
                    StringWriter trace = new StringWriter();
                    t.printStackTrace(new PrintWriter(trace));
                    JTextArea area = new JTextArea(trace.toString());
                    area.setEditable(false);
                    JScrollPane scroll = new JScrollPane(area);
                    scroll.setPreferredSize(new Dimension(500, 200));
                    content = new Object[]{message, scroll};
                }
                JOptionPane.showMessageDialog(KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(),
                        content, "Error", JOptionPane.ERROR_MESSAGE);
            }
        };
        if (SwingUtilities.isEventDispatchThread()) {
            show.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(show);
            } catch (Exception e) {
                log.error("Couldn't show error dialog", e);
            }
        }
    }
}
