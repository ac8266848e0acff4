package de.cydaria.bioinf.sirius.ui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Non-modal dialog that finds a sum formula in the candidate table of a panel: each search
 * highlights the next row (after the last hit, wrapping round) whose formula contains the text,
 * ignoring case. There is one dialog at a time; it follows the panel selected last.
 */
public class FindDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    /** Column of the candidate table that holds the sum formula. */
    private static final int SUM_FORMULA_COLUMN = 1;

    private static FindDialog instance;

    private CompoundCandidatesPanel panel;
    private final JTextField tfdSearch = new JTextField(15);
    private final JLabel lblStatus = new JLabel(" ");
    private int lastRow = -1;

    private FindDialog(JFrame parent) {
        super(parent, "Find", false);
        tfdSearch.setName("search");
        JButton btnFind = new JButton("Find next");
        btnFind.setName("find");
        btnFind.addActionListener(e -> findNext());
        tfdSearch.addActionListener(e -> findNext());
        JButton btnClose = new JButton("Close");
        btnClose.addActionListener(e -> dispose());
        JPanel top = new JPanel(new BorderLayout(5, 5));
        top.add(new JLabel("Sum formula:"), BorderLayout.WEST);
        top.add(tfdSearch, BorderLayout.CENTER);
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(btnFind);
        buttons.add(btnClose);
        JPanel content = new JPanel(new BorderLayout(5, 5));
        content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        content.add(top, BorderLayout.NORTH);
        content.add(lblStatus, BorderLayout.CENTER);
        content.add(buttons, BorderLayout.SOUTH);
        setContentPane(content);
        getRootPane().setDefaultButton(btnFind);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        setLocationRelativeTo(parent);
    }

    /**
     * Shows the dialog for the given panel, creating it on first use. With refresh, the search
     * starts again from the top, since the panel's rows have changed.
     */
    public static void createInstance(JFrame parent, CompoundCandidatesPanel panel, boolean refresh) {
        if (instance == null || !instance.isDisplayable()) {
            instance = new FindDialog(parent);
        }
        if (instance.panel != panel || refresh) {
            instance.lastRow = -1;
        }
        instance.panel = panel;
        instance.setVisible(true);
    }

    /** True while a dialog is open. */
    public static boolean isInstanciated() {
        return instance != null && instance.isDisplayable();
    }

    @Override
    public void dispose() {
        if (panel != null) {
            panel.highlight(-1);
        }
        super.dispose();
        if (instance == this) {
            instance = null;
        }
    }

    /** Highlights the next matching row; returns it, or -1 if no row matches. */
    int findNext() {
        String text = tfdSearch.getText().trim().toLowerCase();
        if (panel == null || text.length() == 0) {
            return -1;
        }
        List formulas = panel.getColData(SUM_FORMULA_COLUMN);
        int n = formulas.size();
        for (int i = 1; i <= n; i++) {
            int row = (lastRow + i) % n;
            Object formula = formulas.get(row);
            if (formula != null && formula.toString().toLowerCase().contains(text)) {
                lastRow = row;
                panel.highlight(row);
                lblStatus.setText("Found in row " + (row + 1));
                return row;
            }
        }
        panel.highlight(-1);
        lblStatus.setText("\"" + tfdSearch.getText().trim() + "\" not found");
        return -1;
    }
}
