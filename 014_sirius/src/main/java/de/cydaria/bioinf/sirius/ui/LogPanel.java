package de.cydaria.bioinf.sirius.ui;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * The Console view: shows the program's log lines from the moment the view is created.
 */
public class LogPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    /** Layout of one console line. */
    public static final String PATTERN = "%d{HH:mm:ss} %-5p [%c{1}] %m%n";

    private final JTextArea txaLog = new JTextArea();

    public LogPanel() {
        super(new BorderLayout());
        txaLog.setName("console");
        txaLog.setEditable(false);
        txaLog.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 11));
        add(new JScrollPane(txaLog), BorderLayout.CENTER);
        Logger.getRootLogger().addAppender(new PanelAppender());
    }

    /** The text shown in the console. */
    public String getText() {
        return txaLog.getText();
    }

    /** Writes each log event as one line into the text area, on the event thread. */
    private class PanelAppender extends AppenderSkeleton {

        PanelAppender() {
            setLayout(new PatternLayout(PATTERN));
            setName("LogPanel");
        }

        @Override
        protected void append(LoggingEvent event) {
            StringBuilder line = new StringBuilder(getLayout().format(event));
            String[] trace = event.getThrowableStrRep();
            if (trace != null) {
                for (String s : trace) {
                    line.append(s).append('\n');
                }
            }
            final String text = line.toString();
            SwingUtilities.invokeLater(() -> {
                txaLog.append(text);
                txaLog.setCaretPosition(txaLog.getDocument().getLength());
            });
        }

        public boolean requiresLayout() {
            return true;
        }

        public void close() {
        }
    }
}
