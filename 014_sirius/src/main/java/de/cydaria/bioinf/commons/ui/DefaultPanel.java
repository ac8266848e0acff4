package de.cydaria.bioinf.commons.ui;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

/**
 * The program's panels: border layout, and optionally a title over a gradient line.
 */
public class DefaultPanel extends JPanel {

    private static final long serialVersionUID = 1L;

    public DefaultPanel() {
        super(new BorderLayout());
    }

    public DefaultPanel(String title) {
        this();
        setDefaultGradientTitledBorder(title);
    }

    /** Sets a titled border whose line is a {@link GradientLineBorder}. */
    public void setDefaultGradientTitledBorder(String title) {
        setBorder(BorderFactory.createTitledBorder(new GradientLineBorder(), title, TitledBorder.LEADING, TitledBorder.TOP));
    }
}
