/*
 * Shows a modal preferences window with a list of page titles on the left and a card panel on the
 * right holding the mass spectrometer, algorithm and export pages. Each page reports edits through
 * eventOccured, which records the event name and enables Apply while the shared model is dirty.
 * Apply and OK push only the recorded pages into the model through event2title and title2page,
 * then ask the model to save. Cancel and Escape close without writing the pages back. Every way of
 * closing first lets each page save its runtime properties.
 */
package de.cydaria.bioinf.sirius.ui.preferences;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.ButtonBarFactory;

import de.cydaria.bioinf.commons.ui.AbstractCustomAction;
import de.cydaria.bioinf.commons.ui.DefaultDialog;
import de.cydaria.bioinf.commons.ui.DefaultPanel;
import de.cydaria.bioinf.commons.ui.GradientLineBorder;
import de.cydaria.bioinf.commons.ui.UIUtils;
import de.cydaria.bioinf.commons.ui.preferences.PreferencesChangedEvent;
import de.cydaria.bioinf.commons.ui.preferences.PreferencesChangedListener;
import de.cydaria.bioinf.commons.ui.preferences.PreferencesPanel;
import de.cydaria.bioinf.sirius.AbstractComponentManager;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.logging.Log;

public class PreferencesDialog extends DefaultDialog implements PreferencesChangedListener {
    protected Log log = AbstractComponentManager.getLogManager().getLog(getClass());

    public static final String ALGORITHM_SETTINGS_PAGE_TITLE = "Algorithm";
    public static final String MASS_SPECTROMETER_SETTINGS_PAGE_TITLE = "Mass Spectrometer";
    public static final String EXPORT_SETTINGS_PAGE_TITLE = "Export";

    /**
     * Page order in the list and the choice of first page come from this HashMap's key order, not
     * from the order of the put calls.
     */
    private Map<String, PreferencesPanel> title2page = new HashMap<String, PreferencesPanel>();
    private DefaultListModel titlesModel = new DefaultListModel();
    private JList lstTitles = new JList(titlesModel);
    private DefaultPanel pnlTop = new DefaultPanel();
    private CardLayout contentLayout = new CardLayout();
    private JPanel pnlContent = new JPanel(contentLayout);

    private JButton btnOk;
    private JButton btnApply;
    private JButton btnCancel;
    private JButton btnRestore;

    private PreferencesModel model;

    /**
     * Names of events received so far. The set is never cleared, so after a save those pages are
     * written back again on every later Apply or OK.
     */
    private Set<String> preferencesChangedEventNames = new HashSet<String>();
    /**
     * Turns an event name into the title of the page that fired it. Its keys must match the names
     * each panel puts in its events.
     */
    private Map<String, String> event2title = new HashMap<String, String>();


    public PreferencesDialog(Frame parentFrame, PreferencesModel model) {
        super(parentFrame, "Preferences", true);
        this.model = model;

        MassSpectrometerSettingsPanel massSpectrometerSettingsPanel = new MassSpectrometerSettingsPanel(this.model);
        massSpectrometerSettingsPanel.addPreferencesChangedListener(this);
        title2page.put(MASS_SPECTROMETER_SETTINGS_PAGE_TITLE, massSpectrometerSettingsPanel);

        PolymerAlgorithmSettingsPanel algorithmSettingsPanel = new PolymerAlgorithmSettingsPanel(this.model);
        algorithmSettingsPanel.addPreferencesChangedListener(this);
        title2page.put(ALGORITHM_SETTINGS_PAGE_TITLE, algorithmSettingsPanel);

        // The export defaults, also the way back to the export wizard's settings page once it is
        // no longer asked for.
        ExportSettingsPanel exportSettingsPanel = new ExportSettingsPanel(this.model);
        exportSettingsPanel.addPreferencesChangedListener(this);
        title2page.put(EXPORT_SETTINGS_PAGE_TITLE, exportSettingsPanel);

        event2title.put("algorithmSettingsChanged", ALGORITHM_SETTINGS_PAGE_TITLE);
        event2title.put("massSpectrometerSettingsChanged", MASS_SPECTROMETER_SETTINGS_PAGE_TITLE);
        event2title.put(ExportSettingsPanel.SETTINGS_CHANGED_KEY, EXPORT_SETTINGS_PAGE_TITLE);

        // Buttons must exist before updateButtonsState reads btnApply, and the selection listener
        // must be attached before the first selection so that it shows that page's card and sets
        // its title.
        initializeComponents();
        createListeners();
        updateButtonsState();

        lstTitles.setSelectedIndex(0);
        pack();
    }

    private void initializeComponents() {
        btnApply = new JButton(new AbstractCustomAction("Apply", "Save changes without closing", KeyEvent.VK_P) {
            public void actionPerformed(ActionEvent e) {
                try {
                    // When updateModel or save throws, for example on an invalid export count, the
                    // error is only logged and the dirty flag and Apply state stay as they were.
                    updateModel();
                    if (model.save()) {
                        model.setDirty(false);
                        updateButtonsState();
                    }
                } catch (Exception e1) {
                    log.error("Couldn't save preferences: " + e1.getMessage());
                }
            }
        });
        btnOk = new JButton(new AbstractCustomAction("OK", "Save changes and close") {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // With no pending changes OK closes without saving. When save reports failure,
                    // the dialog stays open so the user can correct the values.
                    if (model.isDirty()) {
                        updateModel();
                        if (!model.save()) {
                            return;
                        }
                    }
                    close();
                } catch (Exception e1) {
                    log.error("Couldn't save preferences: " + e1.getMessage());
                }
            }
        });
        getRootPane().setDefaultButton(btnOk);
        // Writes nothing back to the model, but close still runs saveRuntimeProperties on every
        // page.
        btnCancel = new JButton(new CloseDialogAction());
        btnRestore = new JButton(new AbstractCustomAction("Restore defaults", "Restore default preferences", KeyEvent.VK_D) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Pages are reloaded only when the model reports a successful restore. Recorded
                // event names and the Apply state are left as they were here.
                if (model.restoreDefaults()) {
                    Iterator<PreferencesPanel> iter = title2page.values().iterator();
                    while (iter.hasNext()) {
                        iter.next().updateDataFromModel();
                    }
                }

            }
        });


        // Each page is added to the card layout under its title, which is the same string the list
        // shows, so contentLayout.show can find it by the selected value.
        Iterator<String> iter = title2page.keySet().iterator();
        String title;
        while (iter.hasNext()) {
            title = iter.next();

            titlesModel.addElement(title);
            pnlContent.add(title2page.get(title), title);
        }

        DefaultPanel pnlLeft = new DefaultPanel();
        pnlLeft.setBorder(new GradientLineBorder());
        DefaultFormBuilder builder = UIUtils.createBuilder(pnlLeft);
        UIUtils.appendColumns(builder, "f:p:g");
        UIUtils.appendRows(builder, "f:p:g");
        JScrollPane scrTitles = new JScrollPane(lstTitles);
        builder.append(scrTitles);


        builder = UIUtils.createBuilder(pnlTop);
        UIUtils.appendColumns(builder, "f:p:g");
        UIUtils.appendRows(builder, "f:d:g, related_gap, max(15dlu;p)");
        builder.append(pnlContent);
        builder.nextLine(2);
        builder.append(ButtonBarFactory.buildRightAlignedBar(btnRestore, btnApply));

        builder = UIUtils.createBuilder();
        UIUtils.appendColumns(builder, "f:d:g, related_gap, f:max(200dlu;p):g");
        // Content column at least 200dlu and content row at least 310dlu wide; the OK and Cancel
        // bar spans the list, the gap and the content columns.
        UIUtils.appendRows(builder, "f:max(310dlu;p):g, unrelated_gap, max(15dlu;p)");
        builder.append(pnlLeft);
        builder.append(pnlTop);
        builder.nextLine(2);
        builder.append(ButtonBarFactory.buildRightAlignedBar(btnOk, btnCancel), 3);

        JPanel pnlFinal = builder.getPanel();
        // Escape works anywhere in the window and runs the same close path as Cancel.
        pnlFinal.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "CancelDialogAction");
        pnlFinal.getActionMap().put("CancelDialogAction", new CloseDialogAction());

        getContentPane().add(pnlFinal, BorderLayout.CENTER);
    }

    private void createListeners() {
        lstTitles.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                // Clearing the selection leaves the current card and border title as they are.
                if (!lstTitles.isSelectionEmpty()) {
                    String title = (String) lstTitles.getSelectedValue();
                    contentLayout.show(pnlContent, title);
                    pnlTop.setDefaultGradientTitledBorder(title);
                    pack();
                }
            }
        });
    }

    /**
     * Writes back only pages that fired events. A name missing from event2title, or a title
     * missing from title2page, is logged and skipped. An exception from one page stops the loop,
     * so pages not yet reached are not written.
     */
    private void updateModel() {
        Iterator<String> iter = preferencesChangedEventNames.iterator();
        while (iter.hasNext()) {
            String eventName = iter.next();
            String title = event2title.get(eventName);
            if (title != null) {

                PreferencesPanel panel = title2page.get(title);
                if (panel != null) {
                    panel.updateModel();
                } else {
                    log.warn("Couldn't update preferences on page " + title + ". No page with such title found!");
                }
            } else {
                log.warn("Couldn't update preferences by event " + eventName + ". No corresponding page found!");
            }
        }
    }

    private void saveRuntimeProperties() {
        Iterator<PreferencesPanel> iterator = title2page.values().iterator();
        while (iterator.hasNext()) {
            PreferencesPanel panel = iterator.next();
            panel.saveRuntimeProperties();
        }
    }

    private void updateButtonsState() {
        // Apply is enabled exactly while the model reports unsaved changes. OK is always enabled.
        btnApply.setEnabled(model.isDirty());
    }

    /**
     * Runtime properties are saved for every page, whichever button or key closed the dialog.
     */
    private void close() {
        saveRuntimeProperties();
        setVisible(false);
        dispose();
    }

    /**
     * Called by each page after it has set the model dirty, so the state read here already
     * reflects the edit.
     */
    public void eventOccured(PreferencesChangedEvent event) {
        preferencesChangedEventNames.add(event.getName());
        updateButtonsState();
    }

    private class CloseDialogAction extends AbstractCustomAction {
        public CloseDialogAction() {
            super("Cancel", "Close without saving changes", KeyEvent.VK_C);
        }

        public void actionPerformed(ActionEvent e) {
            close();
        }
    }
}
