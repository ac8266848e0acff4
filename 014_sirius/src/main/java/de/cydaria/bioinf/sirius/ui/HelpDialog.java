package de.cydaria.bioinf.sirius.ui;

import de.cydaria.bioinf.sirius.utils.Utils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Point;
import java.io.IOException;
import java.net.URL;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;

/**
 * Non-modal window showing the help pages (HTML under help/ on the class path). The topic null
 * shows the contents page, any other topic the page of that name, e.g. "license". Links between
 * the pages are followed. There is one window at a time.
 */
public class HelpDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    /** Folder of the help pages. */
    public static final String HELP_FOLDER = "help/";

    /** Page shown for the topic null. */
    public static final String CONTENTS_TOPIC = "contents";

    private static HelpDialog instance;

    private final JEditorPane pane = new JEditorPane();

    private HelpDialog() {
        super((java.awt.Frame) null, "Help", false);
        pane.setName("helpPage");
        pane.setEditable(false);
        pane.setContentType("text/html");
        pane.addHyperlinkListener(e -> {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getURL() != null) {
                show(e.getURL());
            }
        });
        getContentPane().add(new JScrollPane(pane), BorderLayout.CENTER);
        setPreferredSize(new Dimension(700, 550));
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
    }

    /** The URL of a topic's page, or null if there is no such page. */
    public static URL getTopicUrl(String topic) {
        return Utils.getFileUrl(HELP_FOLDER + (topic == null ? CONTENTS_TOPIC : topic) + ".html");
    }

    /** Shows the page of the topic at the given position. */
    public static void createInstance(Point position, String topic) {
        if (instance == null || !instance.isDisplayable()) {
            instance = new HelpDialog();
        }
        URL url = getTopicUrl(topic);
        if (url == null) {
            instance.pane.setText("<html><body><p>No help available for " + topic + ".</p></body></html>");
        } else {
            instance.show(url);
        }
        if (position != null) {
            instance.setLocation(position);
        }
        instance.setVisible(true);
        instance.toFront();
    }

    /** The window shown last, or null. */
    public static HelpDialog getInstance() {
        return instance;
    }

    /** The page shown now. */
    public URL getPage() {
        return pane.getPage();
    }

    private void show(URL url) {
        try {
            pane.setPage(url);
        } catch (IOException e) {
            pane.setText("<html><body><p>Couldn't open " + url + ".</p></body></html>");
        }
    }
}
