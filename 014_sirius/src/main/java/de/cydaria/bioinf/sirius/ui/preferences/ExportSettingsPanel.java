/*
 * Presents the export options (how many candidates to export, which values to include, whether to
 * reuse these settings without asking, and, on Linux only, one command per file type for opening
 * exported files) as a form page inside the preferences dialog. The constructor builds the form,
 * fills it from the shared preferences model and only then attaches change listeners. Every user
 * edit marks the model dirty and fires an event carrying SETTINGS_CHANGED_KEY. The dialog calls
 * updateModel only for pages whose key it has received, and it calls updateDataFromModel to reload
 * the page after defaults are restored.
 */
package de.cydaria.bioinf.sirius.ui.preferences;

import com.jgoodies.forms.builder.DefaultFormBuilder;

import de.cydaria.bioinf.commons.ui.UIUtils;
import de.cydaria.bioinf.commons.ui.preferences.PreferencesChangedEvent;
import de.cydaria.bioinf.commons.ui.preferences.PreferencesPanel;
import de.cydaria.bioinf.commons.utils.OperatingSystemChecker;
import de.cydaria.bioinf.sirius.AbstractComponentManager;
import de.cydaria.bioinf.sirius.domainobjects.ExportSettings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.commons.logging.Log;

public class ExportSettingsPanel extends PreferencesPanel {

    /**
     * Event name attached to every change event from this page; PreferencesDialog maps exactly
     * this string to its Export page, so the two must stay in step.
     */
    public static final String SETTINGS_CHANGED_KEY = "exportSettingsChanged";
    protected Log log = AbstractComponentManager.getLogManager().getLog(getClass());

    /**
     * May be null. In that case no listeners are attached and both model update methods do
     * nothing, so the panel is only a form read through its getters and setters.
     */
    private PreferencesModel model;

    /**
     * Holds either a whole number or the literal word "all"; getCount, setCount and updateModel
     * all agree on that spelling.
     */
    private JTextField tfdCount = new JTextField(4);
    private JCheckBox chbMass = new JCheckBox("Monoisotopic Mass");
    private JCheckBox chbDeviation = new JCheckBox("Mass Deviation");
    private JCheckBox chbScore = new JCheckBox("Score");
    private JCheckBox chbUseAsDefault = new JCheckBox("Use this as default and don't ask again");

    //commands for opening exported files, only created on Linux
    private JTextField tfdPDFonLinux;
    private JTextField tfdTXTonLinux;
    private JTextField tfdXMLonLinux;

    public ExportSettingsPanel() {
        this(null);
    }

    /**
     * Listeners are attached after updateDataFromModel, so filling the fields with stored values
     * does not mark the model dirty or fire change events.
     */
    public ExportSettingsPanel(PreferencesModel model) {
        this.model = model;
        initComponents();
        updateDataFromModel();
        if (model != null) {
            initializePreferencesChangedListeners();
        }
    }

    private void initComponents() {
        JLabel lblCount = new JLabel("Maximum exported candidates:");
        JLabel lblExport = new JLabel("Export...");

        JPanel pnlCommands = new JPanel();
        // On other systems pnlCommands stays an empty panel but still takes its row in the main
        // form, and the Linux text fields stay null.
        if (OperatingSystemChecker.isLinux()) {
            tfdPDFonLinux = new JTextField();
            tfdTXTonLinux = new JTextField();
            tfdXMLonLinux = new JTextField();

            JLabel lblCommandsonLinux = new JLabel("Commands for opening files:");
            JLabel lblPDFonLinux = new JLabel("pdf");
            JLabel lblTXTonLinux = new JLabel("txt");
            JLabel lblXMLonLinux = new JLabel("xml");

            DefaultFormBuilder builder = UIUtils.createBuilder(pnlCommands);
            // Label column, label gap, then a growing field column; items appended with a span of
            // 3 stretch across all of them.
            UIUtils.appendColumns(builder, "p, lbl_comp_gap, f:p:g");
            // Rows 1, 3, 5 and 7 hold the heading and the pdf, txt and xml lines; the even rows
            // are gaps, which is why each nextLine(2) skips one.
            UIUtils.appendRows(builder, "p, related_gap, p,related_gap, p, related_gap, p");
            builder.append(lblCommandsonLinux, 3);
            builder.nextLine(2);
            builder.append(lblPDFonLinux);
            builder.append(tfdPDFonLinux);
            builder.nextLine(2);
            builder.append(lblTXTonLinux);
            builder.append(tfdTXTonLinux);
            builder.nextLine(2);
            builder.append(lblXMLonLinux);
            builder.append(tfdXMLonLinux);
        }

        DefaultFormBuilder builder = UIUtils.createBuilder(this);
        UIUtils.appendColumns(builder, "p, lbl_comp_gap, f:p:g");
        // Content rows are 1, 3, 5, 7, 9, 11 and 13 (count, heading, mass, deviation, score,
        // commands panel, default box), and only row 11 grows.
        UIUtils.appendRows(builder, "p, unrelated_gap, p, related_gap, p,related_gap, p, related_gap, p, unrelated_gap, f:p:g," +
                "unrelated_gap, p");
        builder.append(lblCount);
        builder.append(tfdCount);
        builder.nextLine(2);
        builder.append(lblExport);
        builder.nextLine(2);
        builder.append(chbMass, 3);
        builder.nextLine(2);
        builder.append(chbDeviation, 3);
        builder.nextLine(2);
        builder.append(chbScore, 3);
        builder.nextLine(2);
        builder.append(pnlCommands, 3);
        builder.nextLine(2);
        builder.append(chbUseAsDefault, 3);
    }

    /**
     * Only called when a model exists. Each listener sets the dirty flag before firing, so the
     * dialog's Apply button, which reads isDirty, is already enabled when the event arrives.
     */
    private void initializePreferencesChangedListeners() {
        tfdCount.getDocument().addDocumentListener(new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                model.setDirty(true);
                // The payload is the field's current text. The dialog only uses the event name, so
                // every edit of any field on this page counts as the same change.
                firePreferencesChangedEvent(new PreferencesChangedEvent(
                        tfdCount.getText(), SETTINGS_CHANGED_KEY));
            }

            public void removeUpdate(DocumentEvent e) {
                model.setDirty(true);
                firePreferencesChangedEvent(new PreferencesChangedEvent(tfdCount.getText(), SETTINGS_CHANGED_KEY));
            }

            public void changedUpdate(DocumentEvent e) {
                model.setDirty(true);
                firePreferencesChangedEvent(new PreferencesChangedEvent(tfdCount.getText(), SETTINGS_CHANGED_KEY));
            }
        });

        // The three Linux text fields exist only on Linux, so this check must match the one in
        // initComponents.
        if (OperatingSystemChecker.isLinux()) {
            tfdPDFonLinux.getDocument().addDocumentListener(new DocumentListener() {
                public void insertUpdate(DocumentEvent e) {
                    model.setDirty(true);
                    firePreferencesChangedEvent(new PreferencesChangedEvent(tfdPDFonLinux.getText(), SETTINGS_CHANGED_KEY));
                }

                public void removeUpdate(DocumentEvent e) {
                    model.setDirty(true);
                    firePreferencesChangedEvent(new PreferencesChangedEvent(tfdPDFonLinux.getText(), SETTINGS_CHANGED_KEY));
                }

                public void changedUpdate(DocumentEvent e) {
                    model.setDirty(true);
                    firePreferencesChangedEvent(new PreferencesChangedEvent(tfdPDFonLinux.getText(), SETTINGS_CHANGED_KEY));
                }
            });

            tfdTXTonLinux.getDocument().addDocumentListener(new DocumentListener() {
                public void insertUpdate(DocumentEvent e) {
                    model.setDirty(true);
                    firePreferencesChangedEvent(new PreferencesChangedEvent(tfdTXTonLinux.getText(), SETTINGS_CHANGED_KEY));
                }

                public void removeUpdate(DocumentEvent e) {
                    model.setDirty(true);
                    firePreferencesChangedEvent(new PreferencesChangedEvent(tfdTXTonLinux.getText(), SETTINGS_CHANGED_KEY));
                }

                public void changedUpdate(DocumentEvent e) {
                    model.setDirty(true);
                    firePreferencesChangedEvent(new PreferencesChangedEvent(tfdTXTonLinux.getText(), SETTINGS_CHANGED_KEY));
                }
            });

            tfdXMLonLinux.getDocument().addDocumentListener(new DocumentListener() {
                public void insertUpdate(DocumentEvent e) {
                    model.setDirty(true);
                    firePreferencesChangedEvent(new PreferencesChangedEvent(tfdXMLonLinux.getText(), SETTINGS_CHANGED_KEY));
                }

                public void removeUpdate(DocumentEvent e) {
                    model.setDirty(true);
                    firePreferencesChangedEvent(new PreferencesChangedEvent(tfdXMLonLinux.getText(), SETTINGS_CHANGED_KEY));
                }

                public void changedUpdate(DocumentEvent e) {
                    model.setDirty(true);
                    firePreferencesChangedEvent(new PreferencesChangedEvent(tfdXMLonLinux.getText(), SETTINGS_CHANGED_KEY));
                }
            });
        }

        // setSelected does not fire action events, so programmatic changes from
        // updateDataFromModel leave the dirty flag alone, unlike setText on the text fields, which
        // goes through their document listeners.
        chbMass.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                model.setDirty(true);
                firePreferencesChangedEvent(new PreferencesChangedEvent(chbMass.isSelected(), SETTINGS_CHANGED_KEY));
            }
        });

        chbDeviation.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                model.setDirty(true);
                firePreferencesChangedEvent(new PreferencesChangedEvent(chbDeviation.isSelected(), SETTINGS_CHANGED_KEY));
            }
        });

        chbScore.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                model.setDirty(true);
                firePreferencesChangedEvent(new PreferencesChangedEvent(chbScore.isSelected(), SETTINGS_CHANGED_KEY));
            }
        });

        chbUseAsDefault.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                model.setDirty(true);
                firePreferencesChangedEvent(new PreferencesChangedEvent(chbUseAsDefault.isSelected(), SETTINGS_CHANGED_KEY));
            }
        });
    }

    /**
     * Converts the field text: "25" gives 25, "all" gives Integer.MAX_VALUE, and "abc" or an empty
     * field gives -1. "0" and "-3" parse as is, because the check against values below 1 is only
     * done in updateModel.
     */
    public int getCount() {
        int count = -1;
        try {
            count = Integer.parseInt(tfdCount.getText());
        } catch (NumberFormatException e) {
            if ("all".equals(tfdCount.getText())) {
                count = Integer.MAX_VALUE;
            }
        }
        return count;
    }

    /**
     * Integer.MAX_VALUE is written back as "all", so setCount(getCount()) keeps "all". Every other
     * value, including zero or negative ones, is shown as digits.
     */
    public void setCount(int count) {
        if (count < Integer.MAX_VALUE) {
            tfdCount.setText(Integer.toString(count));
        } else {
            tfdCount.setText("all");
        }
    }

    public boolean getShowMass() {
        return chbMass.isSelected();
    }

    public void setShowMass(boolean showMass) {
        chbMass.setSelected(showMass);
    }


    public boolean getShowDeviation() {
        return chbDeviation.isSelected();
    }

    public void setShowDeviation(boolean showDeviation) {
        chbDeviation.setSelected(showDeviation);
    }

    public boolean getShowScore() {
        return chbScore.isSelected();
    }

    public void setShowScore(boolean showScore) {
        chbScore.setSelected(showScore);
    }

    public boolean getUseAsDefault() {
        return chbUseAsDefault.isSelected();
    }

    public void setUseAsDefault(boolean useAsDefault) {
        chbUseAsDefault.setSelected(useAsDefault);
    }

    /**
     * Reads a text field that exists only when the panel was built on Linux; the same holds for
     * the other five Linux getters and setters below.
     */
    public String getOpenPDFonLinux() {
        return tfdPDFonLinux.getText();
    }

    public void setOpenPDFonLinux(String openPDFonLinux) {
        tfdPDFonLinux.setText(openPDFonLinux);
    }

    public String getOpenTXTonLinux() {
        return tfdTXTonLinux.getText();
    }

    public void setOpenTXTonLinux(String openTXTonLinux) {
        tfdTXTonLinux.setText(openTXTonLinux);
    }

    public String getOpenXMLonLinux() {
        return tfdXMLonLinux.getText();
    }

    public void setOpenXMLonLinux(String openXMLonLinux) {
        tfdXMLonLinux.setText(openXMLonLinux);
    }

    /**
     * Copies the stored export settings and the use-as-default flag into the widgets. The Linux
     * commands are loaded only on Linux.
     */
    @Override
    public void updateDataFromModel() {
        if (model != null) {
            ExportSettings exportSettings = model.getPreferences().getExportSettings();

            setCount(exportSettings.getMaxCandidates());
            chbMass.setSelected(exportSettings.getExportMass());
            chbDeviation.setSelected(exportSettings.getExportDeviation());
            chbScore.setSelected(exportSettings.getExportScore());
            chbUseAsDefault.setSelected(model.getPreferences().isDefaultExportSettingsUsed());
            if (OperatingSystemChecker.isLinux()) {
                tfdPDFonLinux.setText(exportSettings.getOpenPDFonLinux());
                tfdTXTonLinux.setText(exportSettings.getOpenTXTonLinux());
                tfdXMLonLinux.setText(exportSettings.getOpenXMLonLinux());
            }
        }
    }

    @Override
    public void updateModel() {
        if (model != null) {
            ExportSettings exportSettings = model.getPreferences().getExportSettings();

            // "all" must match exactly. "All" or " all" falls through to parseInt, which throws
            // NumberFormatException.
            if ("all".equals(tfdCount.getText())) {
                exportSettings.setMaxCandidates(Integer.MAX_VALUE);
            } else {
                int count = Integer.parseInt(tfdCount.getText());
                // Zero or negative counts are rejected with the raw text as the message. The
                // dialog's OK and Apply handlers catch this, log it and skip saving.
                if (count < 1) {
                    throw new RuntimeException(tfdCount.getText());
                }
                // The count is written first, so when parsing or the range check throws, none of
                // the check box or command values below reach the model.
                exportSettings.setMaxCandidates(count);
            }
            exportSettings.setExportMass(chbMass.isSelected());
            exportSettings.setExportDeviation(chbDeviation.isSelected());
            exportSettings.setExportScore(chbScore.isSelected());

            // Stored on the preferences object itself rather than on ExportSettings.
            model.getPreferences().setDefaultExportSettingsUsed(chbUseAsDefault.isSelected());

            if (OperatingSystemChecker.isLinux()) {
                exportSettings.setOpenPDFonLinux(tfdPDFonLinux.getText());
                exportSettings.setOpenTXTonLinux(tfdTXTonLinux.getText());
                exportSettings.setOpenXMLonLinux(tfdXMLonLinux.getText());
            }
        }
    }
}
