/*
 * Edits decomposition and scoring settings of a PreferencesModel through a Swing form. The form
 * holds an alphabet table with per-element min and max counts, four precision values that can each
 * be automatic or typed, blowup, peak shift tolerance, abundance correction and a use-as-default
 * checkbox. updateDataFromModel copies model values into the widgets and updateModel parses them
 * back, so between those calls the widgets are the working copy. When a model is present, edits to
 * the text fields, the table cells and the default checkbox mark it dirty and fire a
 * PreferencesChangedEvent. The Add button opens a modal dialog that builds a new element and
 * appends it as a table row. The automatic checkbox states are kept in the application's runtime
 * properties.
 */
package de.cydaria.bioinf.sirius.ui.preferences;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.ButtonBarFactory;

import de.cydaria.bioinf.commons.ui.AbstractCustomAction;
import de.cydaria.bioinf.commons.ui.DefaultDialog;
import de.cydaria.bioinf.commons.ui.DefaultPanel;
import de.cydaria.bioinf.commons.ui.HorizontalList;
import de.cydaria.bioinf.commons.ui.UIUtils;
import de.cydaria.bioinf.commons.ui.preferences.PreferencesChangedEvent;
import de.cydaria.bioinf.commons.ui.preferences.PreferencesPanel;
import de.cydaria.bioinf.sirius.AbstractComponentManager;
import de.cydaria.bioinf.sirius.ComponentManager;
import de.cydaria.bioinf.sirius.SiriusApplication;
import de.cydaria.bioinf.sirius.domainobjects.ComposedElement;
import de.cydaria.bioinf.sirius.domainobjects.Element;
import de.cydaria.bioinf.sirius.domainobjects.Peak;
import de.cydaria.bioinf.sirius.utils.ComparisonUtils;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableModel;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;

public class AlgorithmSettingsPanel extends PreferencesPanel {

    /**
     * Passed as the key of every PreferencesChangedEvent fired from this panel, its table and its
     * add-element dialog.
     */
    public static final String SETTINGS_CHANGED_KEY = "algorithmSettingsChanged";

    protected Log log = AbstractComponentManager.getLogManager().getLog(getClass());

    /**
     * Null when the no-arg constructor is used; then updateModel and updateDataFromModel do
     * nothing and no dirty-tracking listeners are attached, while the table, buttons and dialog
     * still work.
     */
    private PreferencesModel model;
    /**
     * Each precision value pairs a text field with an automatic checkbox; while the checkbox is
     * selected the field is disabled and read-only, and its text is replaced by a computed value
     * when read.
     */
    private JTextField tfdMassPrecisionAtFullIntensity = new JTextField(8);
    private JCheckBox cbxAutomaticMassPrecisionAtFullIntensity;
    private JTextField tfdMassPrecisionAtMinIntensity = new JTextField(8);
    private JCheckBox cbxAutomaticMassPrecisionAtMinIntensity;
    private JTextField tfdAbundancePrecisionAtFullIntensity = new JTextField(8);
    private JCheckBox cbxAutomaticAbundancePrecisionAtFullIntensity;
    private JTextField tfdAbundancePrecisionAtMinIntensity = new JTextField(8);
    private JCheckBox cbxAutomaticAbundancePrecisionAtMinIntensity;
    private JTextField tfdAbundanceCorrection = new JTextField(8);
    private JTextField tfdDecompBlowup = new JTextField(8);
    private JTextField tfdPeakShiftTolerance = new JTextField(8);
    /**
     * Must be created before tblAlphabet, which receives it in its constructor. Each row is an
     * ElementWrapper, a min and a max, where min and max are Integers or Strings such as
     * "infinity" or text typed in the cell editor.
     */
    private AlphabetTableModel alphabetModel = new AlphabetTableModel();
    private AlphabetTable tblAlphabet = new AlphabetTable(alphabetModel);
    /**
     * Shows the isotope peaks of the element selected in the alphabet table and stays hidden while
     * nothing is selected.
     */
    private TablePanel pnlIsotopes = new TablePanel();
    private JButton btnAdd;
    private JButton btnRemove;
    private JCheckBox cbxUseDefault = new JCheckBox("Use this as default and don't ask again", false);

    /**
     * Builds the panel without a model, so it only collects input through its getters.
     */
    public AlgorithmSettingsPanel() {
        this(null);
    }

    /**
     * The order matters: widgets are filled from the model before any listener exists, so the
     * initial text does not mark the model dirty. Checkbox states are restored last, after their
     * item listeners are attached, so those listeners can enable or disable the matching text
     * fields.
     */
    public AlgorithmSettingsPanel(PreferencesModel model) {
        this.model = model;
        initializeComponents();
        updateDataFromModel();
        initializeListeners();
        initComponentsStates();
    }

    /**
     * Writes the form back in a fixed order: alphabet, blowup, tolerance, mass precisions,
     * abundance precisions, correction, default flag. Double.parseDouble throws
     * NumberFormatException on non-numeric text, leaving the model updated only up to the failing
     * field.
     */
    @Override
    public void updateModel() {
        if (model != null) {
            //decomposition alphabet
            List<String> alphabetSymbols = new ArrayList<String>();
            Vector dataVector = alphabetModel.getDataVector();
            for (int i = 0; i < dataVector.size(); i++) {
                // Column 0 of every row holds an ElementWrapper; only its symbol is stored, in row
                // order, so the symbol, minima and maxima lists line up by index.
                alphabetSymbols.add(((ElementWrapper) ((Vector) dataVector.elementAt(i)).elementAt(0)).getElement().getSymbol());
            }
            model.setDecompositionAlphabetSymbols(alphabetSymbols);
            model.setDecompositionAlphabetMinimas(getAlphabetMinimas());
            model.setDecompositionAlphabetMaximas(getAlphabetMaximas());
            model.setDecompositionBlowup(Double.parseDouble(getDecompositionBlowup()));
            model.setPeakShiftTolerance(Double.parseDouble(getPeakShiftTolerance()));
            //mass precision
            boolean isAutomaticMassPrecisionAtFullIntensitySelected = isAutomaticMassPrecisionAtFullIntensitySelected();
            double massPrecisionAtFullIntensity;
            // In automatic mode the full-intensity value comes from model.getMassError() and the
            // field text is ignored.
            if (isAutomaticMassPrecisionAtFullIntensitySelected) {
                massPrecisionAtFullIntensity = model.getMassError();
            } else {
                massPrecisionAtFullIntensity = Double.parseDouble(getMassPrecisionAtFullIntensity());
            }
            model.setMassPrecisionAtFullIntensity(massPrecisionAtFullIntensity);
            // When only the min checkbox is automatic, the getter already returns the multiplier
            // times the typed full value. When both checkboxes are automatic it returns the bare
            // multiplier, which is scaled here by the value just chosen: a multiplier of 2 and a
            // mass error of 3 give 6.
            double massPrecisionAtMinIntensity = Double.parseDouble(getMassPrecisionAtMinIntensity());
            if (isAutomaticMassPrecisionAtFullIntensitySelected
                    && isAutomaticMassPrecisionAtMinIntensitySelected()) {
                massPrecisionAtMinIntensity = massPrecisionAtMinIntensity * massPrecisionAtFullIntensity;
            }
            model.setMassPrecisionAtMinIntensity(massPrecisionAtMinIntensity);
            //abundance precision
            boolean isAutomaticAbundancePrecisionAtFullIntensitySelected = isAutomaticAbundancePrecisionAtFullIntensitySelected();
            double abundancePrecisionAtFullIntensity;
            // Same scheme as the mass values, with model.getAbundanceError() as the automatic
            // full-intensity value.
            if (isAutomaticAbundancePrecisionAtFullIntensitySelected) {
                abundancePrecisionAtFullIntensity = model.getAbundanceError();
            } else {
                abundancePrecisionAtFullIntensity = Double.parseDouble(getAbundancePrecisionAtFullIntensity());
            }
            model.setAbundancePrecisionAtFullIntensity(abundancePrecisionAtFullIntensity);
            // Follows the rules of the mass min value: the getter result is scaled here only when
            // both abundance checkboxes are automatic.
            double abundancePrecisionAtMinIntensity = Double.parseDouble(getAbundancePrecisionAtMinIntensity());
            if (isAutomaticAbundancePrecisionAtFullIntensitySelected
                    && isAutomaticAbundancePrecisionAtMinIntensitySelected()) {
                abundancePrecisionAtMinIntensity = abundancePrecisionAtMinIntensity * abundancePrecisionAtFullIntensity;
            }
            model.setAbundancePrecisionAtMinIntensity(abundancePrecisionAtMinIntensity);
            //correction
            model.setAbundanceCorrection(Double.parseDouble(getAbundanceCorrection()));
            //default
            model.setDefaultAlgorithmSettingsUsed(cbxUseDefault.isSelected());

        }
    }

    /**
     * Fills the widgets from the model, turning numbers into text with Double.toString, so 0.5
     * shows as "0.5" and 5 as "5.0". The automatic checkboxes are not taken from the model. After
     * construction, these setText calls fire the document listeners and mark the model dirty.
     */
    @Override
    public void updateDataFromModel() {
        if (model != null) {
            List<Element> alphabet = model.getDecompositionAlphabet();
            List<Integer> alphabetMin = model.getDecompositionAlphabetMinimas();
            List<Integer> alphabetMax = model.getDecompositionAlphabetMaximas();
            tblAlphabet.removeAll();
            // setData replaces every row; null min or max lists fall back to the defaults
            // described there.
            alphabetModel.setData(alphabet, alphabetMin, alphabetMax);
            setDecompositionBlowup(Double.toString(model.getDecompositionBlowup()));
            setPeakShiftTolerance(Double.toString(model.getPeakShiftTolerance()));
            setMassPrecisionAtFullIntensity(Double.toString(model.getMassPrecisionAtFullIntensity()));
            setMassPrecisionAtMinIntensity(Double.toString(model.getMassPrecisionAtMinIntensity()));
            setAbundancePrecisionAtFullIntensity(Double.toString(model.getAbundancePrecisionAtFullIntensity()));
            setAbundancePrecisionAtMinIntensity(Double.toString(model.getAbundancePrecisionAtMinIntensity()));
            setAbundanceCorrection(Double.toString(model.getAbundanceCorrection()));
            cbxUseDefault.setSelected(model.isDefaultAlgorithmSettingsUsed());
        }
    }


    /**
     * The text accessors below pass raw field text both ways; callers parse it, so they see
     * whatever the user typed.
     */
    public void setDecompositionBlowup(String decompositionBlowup) {
        tfdDecompBlowup.setText(decompositionBlowup);
    }

    public String getDecompositionBlowup() {
        return tfdDecompBlowup.getText();
    }

    public void setPeakShiftTolerance(String peakShiftTolerance) {
        tfdPeakShiftTolerance.setText(peakShiftTolerance);
    }

    public String getPeakShiftTolerance() {
        return tfdPeakShiftTolerance.getText();
    }

    public void setMassPrecisionAtFullIntensity(String massPrecisionAtFullIntensity) {
        tfdMassPrecisionAtFullIntensity.setText(massPrecisionAtFullIntensity);
    }

    public String getMassPrecisionAtFullIntensity() {
        return tfdMassPrecisionAtFullIntensity.getText();
    }

    /**
     * Reports the checkbox state boxed as a Boolean; updateModel and
     * getMassPrecisionAtMinIntensity unbox it in their conditions.
     */
    public Boolean isAutomaticMassPrecisionAtFullIntensitySelected() {
        return cbxAutomaticMassPrecisionAtFullIntensity.isSelected();
    }

    /**
     * Sets the state of the CheckBox that selects whether the mass precision
     * at full intensity is computed automatically or entered by the user.
     * @param isSelected - new state of CheckBox
     */
    public void setAutomaticMassPrecisionAtFullIntensitySelected(boolean isSelected) {
        cbxAutomaticMassPrecisionAtFullIntensity.setSelected(isSelected);
    }

    public void setMassPrecisionAtMinIntensity(String massPrecisionAtMinIntensity) {
        tfdMassPrecisionAtMinIntensity.setText(massPrecisionAtMinIntensity);
    }

    /**
     * With the min checkbox automatic, the field text is ignored. The configured value
     * "ScoringParameterMassPrecisionFull2MinMultiplier" is returned, multiplied by the typed
     * full-intensity value when that one is manual: a multiplier of 2 with full text "4" returns
     * "8.0". With both checkboxes automatic, the bare multiplier is returned and updateModel
     * applies the model's mass error. Unparsable full text throws NumberFormatException.
     */
    public String getMassPrecisionAtMinIntensity() {
        String strPrecisionMin = null;
        if (isAutomaticMassPrecisionAtMinIntensitySelected()) {
            Double precisionMin = AbstractComponentManager.getConfiguration().getDouble("ScoringParameterMassPrecisionFull2MinMultiplier");
            if (!isAutomaticMassPrecisionAtFullIntensitySelected()) {
                double precisionFull = Double.parseDouble(getMassPrecisionAtFullIntensity());
                precisionMin = precisionMin * precisionFull;
            }
            strPrecisionMin = Double.toString(precisionMin);
        }
        else {
            strPrecisionMin = tfdMassPrecisionAtMinIntensity.getText();
        }
        return strPrecisionMin;
    }

    public Boolean isAutomaticMassPrecisionAtMinIntensitySelected() {
        return cbxAutomaticMassPrecisionAtMinIntensity.isSelected();
    }

    public boolean isAutomaticAbundancePrecisionAtFullIntensitySelected() {
        return cbxAutomaticAbundancePrecisionAtFullIntensity.isSelected();
    }

    public boolean isAutomaticAbundancePrecisionAtMinIntensitySelected() {
        return cbxAutomaticAbundancePrecisionAtMinIntensity.isSelected();
    }

    public String getAbundancePrecisionAtFullIntensity() {
        return tfdAbundancePrecisionAtFullIntensity.getText();
    }

    /**
     * Mirrors getMassPrecisionAtMinIntensity, using the abundance multiplier key and the abundance
     * full-intensity field.
     */
    public String getAbundancePrecisionAtMinIntensity() {
        String strPrecisionMin = null;
        if (isAutomaticAbundancePrecisionAtMinIntensitySelected()) {
            Double precisionMin = AbstractComponentManager.getConfiguration().getDouble("ScoringParameterAbundancePrecisionFull2MinMultiplier");
            if (!isAutomaticAbundancePrecisionAtFullIntensitySelected()) {
                double precisionFull = Double.parseDouble(getAbundancePrecisionAtFullIntensity());
                precisionMin = precisionMin * precisionFull;
            }
            strPrecisionMin = Double.toString(precisionMin);
        }
        else {
            strPrecisionMin = tfdAbundancePrecisionAtMinIntensity.getText();
        }
        return strPrecisionMin;
    }

    public String getAbundanceCorrection() {
        return tfdAbundanceCorrection.getText();
    }

    public void setAbundanceCorrection(String abundanceCorrection) {
        tfdAbundanceCorrection.setText(abundanceCorrection);
    }

    public void setAbundancePrecisionAtMinIntensity(String abundancePrecisionAtMinIntensity) {
        tfdAbundancePrecisionAtMinIntensity.setText(abundancePrecisionAtMinIntensity);
    }

    public void setAbundancePrecisionAtFullIntensity(String abundancePrecisionAtFullIntensity) {
        tfdAbundancePrecisionAtFullIntensity.setText(abundancePrecisionAtFullIntensity);
    }

    /**
     * Replaces the table contents with the given alphabet and its bounds.
     */
    public void setAlphabet(List<Element> alphabet, List<Integer> alphabetMin, List<Integer> alphabetMax) {
        tblAlphabet.removeAll();
        // The lists are read by index, so a non-null min or max list must have at least as many
        // entries as the alphabet.
        alphabetModel.setData(alphabet, alphabetMin, alphabetMax);
    }

    public void setDefaultSettingsUsed(boolean useDefault) {
        cbxUseDefault.setSelected(useDefault);
    }

    public boolean isDefaultSettingsUsed () {
        return cbxUseDefault.isSelected();
    }
    
    /**
     * Unwraps column 0 of each row in display order; the add dialog also calls this to reserve
     * composed elements already in the table.
     */
    public List<Element> getAlphabet() {
        List<Element> alphabet = new ArrayList<Element>();
        Vector dataVector = alphabetModel.getDataVector();
        for (int i = 0; i < dataVector.size(); i++) {
            alphabet.add(((ElementWrapper) ((Vector) dataVector.elementAt(i)).elementAt(0)).getElement());
        }
        return alphabet;
    }

    /**
     * A min cell may hold an Integer, from setData or the add dialog, or a String typed in the
     * editor. Unparsable text and any other type, such as null, count as 0, and negatives are
     * clamped to 0, so "-3" and "abc" both yield 0.
     */
    public List<Integer> getAlphabetMinimas() {
        List<Integer> alphabetMin = new ArrayList<Integer>();
        Vector dataVector = alphabetModel.getDataVector();
        for (int i = 0; i < dataVector.size(); i++) {
            Object min = ((Vector) dataVector.elementAt(i)).elementAt(1);
            int minParsed = 0;
            if (min instanceof Integer) {
                minParsed = ((Integer) min);
            }
            else if (min instanceof String) {
                try {
                    minParsed = Integer.parseInt((String) min);
                }
                catch (NumberFormatException ex) {
                    minParsed = 0;
                }
            }
            alphabetMin.add(minParsed >= 0 ? minParsed : 0);
        }
        return alphabetMin;
    }

    /**
     * Unparsable text, including "infinity", becomes Integer.MAX_VALUE, meaning unbounded. A max
     * that is negative or below its row's min also becomes MAX_VALUE, so min 5 with max "3" yields
     * MAX_VALUE. A cell of another type, such as null, starts at 0 and is kept only when the min
     * is 0.
     */
    public List<Integer> getAlphabetMaximas() {
        List<Integer> alphabetMax = new ArrayList<Integer>();
        // The minima are computed first, with their clamping applied, so each max is compared
        // against the cleaned min of its row.
        List<Integer> alphabetMin = getAlphabetMinimas(); //check if max is not lower than minimum
        Vector dataVector = alphabetModel.getDataVector();
        for (int i = 0; i < dataVector.size(); i++) {
            Object max = ((Vector) dataVector.elementAt(i)).elementAt(2);
            int maxParsed = 0;
            if (max instanceof Integer) {
                maxParsed = ((Integer) max);
            }
            else if (max instanceof String) {
                try {
                    maxParsed = Integer.parseInt((String) max);
                }
                catch (NumberFormatException ex) {
                    maxParsed = Integer.MAX_VALUE;
                }
            }
            alphabetMax.add(maxParsed >= alphabetMin.get(i) && maxParsed >= 0 ? maxParsed : Integer.MAX_VALUE);
        }
        return alphabetMax;
    }

    /**
     * Creates the checkboxes and both table buttons and lays out the scoring panel, the
     * decomposition panel and the outer panel with JGoodies form builders; behavior is attached
     * later in initializeListeners.
     */
    private void initializeComponents() {
        String automaticOrManualChoice = "<html><body>automatic <b>or</b> manual:</body></html>";
        JLabel lblMassPrecisionAtFullIntensity = new JLabel("<html><body>Mass precision<sup>1</sup></body></html>");
        cbxAutomaticMassPrecisionAtFullIntensity = new JCheckBox(automaticOrManualChoice);
        cbxAutomaticMassPrecisionAtFullIntensity.setToolTipText("By default, set to the mass spectrometer mass precision.");
        JLabel lblMassPrecisionAtMinIntensity = new JLabel("<html><body>Mass precision<sup>0</sup></body></html>");
        cbxAutomaticMassPrecisionAtMinIntensity = new JCheckBox(automaticOrManualChoice);
        cbxAutomaticMassPrecisionAtMinIntensity.setToolTipText("By default, set to the value 1.5 times bigger than the mass precision at full intensity.");
        JLabel lblAbundancePrecisionAtFullIntensity = new JLabel("<html><body>Abundance precision<sup>1</sup></body></html>");
        cbxAutomaticAbundancePrecisionAtFullIntensity = new JCheckBox(automaticOrManualChoice);
        cbxAutomaticAbundancePrecisionAtFullIntensity.setToolTipText("By default, set to the mass spectrometer abundance precision.");
        JLabel lblAbundancePrecisionAtMinIntensity = new JLabel("<html><body>Abundance precision<sup>0</sup></body></html>");
        cbxAutomaticAbundancePrecisionAtMinIntensity = new JCheckBox(automaticOrManualChoice);
        cbxAutomaticAbundancePrecisionAtMinIntensity.setToolTipText("By default, set to the value 9 times bigger than the abundance precision at full intensity.");
        JLabel lblAbundanceCorrection = new JLabel("<html><body>Abundance correction</body></html>");
        JLabel lblFootnote = new JLabel("<html><body><sup>1</sup> - at full intensity, <sup>0</sup> - at minimal intensity</body></html>");
        String massErrorUnits = "<html><body>ppm</body></html>";
        String abundanceErrorUnits = "<html><body>%</body></html>";
        DefaultPanel pnlScoringParameters = new DefaultPanel("Scoring Parameters");
        DefaultFormBuilder builder = UIUtils.createBuilder(pnlScoringParameters);
        // Four content columns with gaps between them: label, automatic checkbox, growing text
        // field, unit label. Each append fills the next column, and nextLine(2) skips the
        // related_gap row to reach the next content row.
        UIUtils.appendColumns(builder, "l:p, lbl_comp_gap, p, lbl_comp_gap, f:d:g, lbl_comp_gap, p");
        // Five content rows of at least 15dlu for the four precisions and the correction, plus a
        // final row for the footnote.
        UIUtils.appendRows(builder, "max(15dlu;p), related_gap, max(15dlu;p), related_gap,"
                + " max(15dlu;p), related_gap, max(15dlu;p), related_gap, max(15dlu;p), related_gap, p");
        //mass precision values
        builder.append(lblMassPrecisionAtFullIntensity);
        builder.append(cbxAutomaticMassPrecisionAtFullIntensity);
        builder.append(tfdMassPrecisionAtFullIntensity);
        builder.append(new JLabel(massErrorUnits));
        builder.nextLine(2);
        builder.append(lblMassPrecisionAtMinIntensity);
        builder.append(cbxAutomaticMassPrecisionAtMinIntensity);
        builder.append(tfdMassPrecisionAtMinIntensity);
        builder.append(new JLabel(massErrorUnits));
        builder.nextLine(2);
        //abundance precision values
        builder.append(lblAbundancePrecisionAtFullIntensity);
        builder.append(cbxAutomaticAbundancePrecisionAtFullIntensity);
        builder.append(tfdAbundancePrecisionAtFullIntensity);
        builder.append(new JLabel(abundanceErrorUnits));
        builder.nextLine(2);
        builder.append(lblAbundancePrecisionAtMinIntensity);
        builder.append(cbxAutomaticAbundancePrecisionAtMinIntensity);
        builder.append(tfdAbundancePrecisionAtMinIntensity);
        builder.append(new JLabel(abundanceErrorUnits));
        builder.nextLine(2);
        //abundance correction
        builder.append(lblAbundanceCorrection);
        // This row has no checkbox, so the field spans three columns (checkbox, gap, field), which
        // keeps the unit label in the last column.
        builder.append(tfdAbundanceCorrection, 3);
        builder.append(new JLabel(abundanceErrorUnits));
        builder.nextLine(2);
        //footnote for additional info
        builder.append(lblFootnote, 5);
        //decomposition panel
        DefaultPanel pnlDecompositionParameters = new DefaultPanel("Decomposition Parameters");
        JLabel lblDecompBlowup = new JLabel("<html><body>Blowup</body></html>");
        JLabel lblPeakShiftTolerance = new JLabel("<html><body>Peak Shift Tolerance</body></html>");
        JLabel lblAlphabet = new JLabel("<html><body>Alphabet</body></html>");
        JLabel lblIsotopes = new JLabel("<html><body>Isotopes:</body></html>");
        // Single selection keeps getSelectedRow meaningful for Remove and for the isotope panel.
        tblAlphabet.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        JPanel pnlAlphabet = new JPanel();
        // The scroll pane shows a plain panel holding the table, so the table header has to be
        // added to that panel explicitly further down.
        JScrollPane scpAlphabet = new JScrollPane(pnlAlphabet);
        JScrollPane scpIsotopes = new JScrollPane(pnlIsotopes);
        // Opens the element dialog from a later event. Because the dialog is modal,
        // setVisible(true) blocks inside that runnable until OK or Cancel hides and disposes it.
        btnAdd = new JButton(new AbstractCustomAction("Add", "Add new element", KeyEvent.VK_A) {

            @Override
            public void actionPerformed(ActionEvent e) {
                EventQueue.invokeLater(new Runnable() {

                    public void run() {
                        JDialog dialog = DefaultDialog.createNewDialog();
                        dialog.setTitle("Alphabet Element");
                        AddElementPanel panel = new AddElementPanel(dialog);
                        dialog.add(panel, BorderLayout.CENTER);
                        dialog.pack();

                        // Centers the dialog on its parent, or on the screen when it has none. A
                        // parent at x=100 with width 800 has its center at 500, so a dialog 300
                        // wide is placed at x=350.
                        int x = 0, y = 0;
                        if (dialog.getParent() != null) {
                            Container parent = dialog.getParent();
                            x = parent.getX() + parent.getWidth() / 2;
                            y = parent.getY() + parent.getHeight() / 2;
                        }
                        else {
                            Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
                            x = d.width / 2;
                            y = d.height / 2;
                        }
                        dialog.setLocation(x - dialog.getWidth() / 2, y - dialog.getHeight() / 2);

                        // Modality is set after packing and positioning; setVisible(true) then
                        // returns only once the dialog is hidden.
                        dialog.setModal(true);
                        dialog.setVisible(true);
                    }
                });
            }
        });
        btnRemove = new JButton(new AbstractCustomAction("Remove", "Remove selected element", KeyEvent.VK_R) {

            @Override
            public void actionPerformed(ActionEvent e) {
                // A pending cell edit is finished first through the overridden editingStopped, so
                // its checks run before the row can disappear. The ChangeEvent source must be the
                // cell editor because that override casts it.
                if (tblAlphabet.isEditing()) {
                    tblAlphabet.editingStopped(new ChangeEvent(tblAlphabet.getCellEditor()));
                }
                int selectedRow = tblAlphabet.getSelectedRow();
                // getSelectedRow is -1 with no selection, so nothing is removed then.
                if (selectedRow >= 0 && selectedRow < tblAlphabet.getRowCount()) {
                    // The confirmation shows the wrapper text, which for table rows is the
                    // FULL_TO_STRING form of symbol, name and nominal mass.
                    Object elementToRemove = ((Vector) alphabetModel.getDataVector().elementAt(selectedRow)).elementAt(0);
                    if (JOptionPane.showConfirmDialog(null, "Do you want to remove " + elementToRemove + " ?", "Remove Element?", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                        // removeRow fires a row-deleted event with no specific column, which
                        // AlphabetTable.tableChanged does not count as a change, so the model is
                        // marked dirty and the event fired here.
                        alphabetModel.removeRow(selectedRow);
                        if (model != null) {
                            model.setDirty(true);
                            firePreferencesChangedEvent(new PreferencesChangedEvent(elementToRemove, SETTINGS_CHANGED_KEY));
                        }
                    }
                }
            }
        });
        cbxUseDefault.setMnemonic(KeyEvent.VK_U);
        //panels structure
        builder = UIUtils.createBuilder(pnlAlphabet);
        UIUtils.appendColumns(builder, "f:d:g");
        UIUtils.appendRows(builder, "p, f:d:g");
        builder.append(tblAlphabet.getTableHeader());
        builder.nextLine();
        builder.append(tblAlphabet);
        // Two columns, label and growing field. The alphabet label, its scroll pane and the button
        // bar each span all three columns, and the f:d:g row lets the table area take the spare
        // height.
        builder = UIUtils.createBuilder(pnlDecompositionParameters);
        UIUtils.appendColumns(builder, "l:p, lbl_comp_gap, f:d:g");
        UIUtils.appendRows(builder, "p, unrelated_gap, p, unrelated_gap,"
                + " p, related_gap, f:d:g, related_gap, max(15dlu;p)");
        builder.append(lblDecompBlowup);
        builder.append(tfdDecompBlowup);
        builder.nextLine(2);
        builder.append(lblPeakShiftTolerance);
        builder.append(tfdPeakShiftTolerance);
        builder.nextLine(2);
        builder.append(lblAlphabet, 3);
        builder.nextLine(2);
        builder.append(scpAlphabet, 3);
        builder.nextLine(2);
        builder.append(ButtonBarFactory.buildRightAlignedBar(btnAdd, btnRemove), 3);
        // Outer layout: the decomposition panel in a growing row, then the scoring panel and the
        // default checkbox at preferred height.
        builder = UIUtils.createBuilder(this);
        UIUtils.appendColumns(builder, "f:d:g");
        UIUtils.appendRows(builder, "f:d:g, unrelated_gap, p, unrelated_gap, p, unrelated_gap");
        builder.append(pnlDecompositionParameters);
        builder.nextLine(2);
        builder.append(pnlScoringParameters);
        builder.nextLine(2);
        builder.append(cbxUseDefault);
        setPreferredSize(new Dimension(400, 550));

    }

    private void initializeListeners() {

        // A selection shows the element's isotope peaks and enables Remove; an empty selection
        // hides the panel and disables Remove.
        tblAlphabet.getSelectionModel().addListSelectionListener(new ListSelectionListener() {

            public void valueChanged(ListSelectionEvent arg0) {
                if (!tblAlphabet.getSelectionModel().isSelectionEmpty()) {
                    // The view row index is used directly as the model index; no sorter is
                    // installed on this table, so the two coincide.
                    ElementWrapper selectedElement = (ElementWrapper) ((Vector) alphabetModel.getDataVector().elementAt(tblAlphabet.getSelectedRow())).elementAt(0);
                    pnlIsotopes.updatePanel(selectedElement.getElement());
                    pnlIsotopes.setVisible(true);
                    btnRemove.setEnabled(true);
                }
                else {
                    pnlIsotopes.setVisible(false);
                    btnRemove.setEnabled(false);
                }
            }
        });
        // Selected means automatic: the field is disabled and read-only. On deselect the field is
        // enabled and a focus request is queued for a later event, so it runs after the current
        // item event has been handled.
        cbxAutomaticMassPrecisionAtFullIntensity.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                tfdMassPrecisionAtFullIntensity.setEnabled(e.getStateChange() == ItemEvent.DESELECTED);
                tfdMassPrecisionAtFullIntensity.setEditable(e.getStateChange() == ItemEvent.DESELECTED);
                if (e.getStateChange() == ItemEvent.DESELECTED) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            tfdMassPrecisionAtFullIntensity.requestFocusInWindow();
                        }
                    });
                }
            }
        });
        // Same enable and focus behavior for the mass precision at minimal intensity.
        cbxAutomaticMassPrecisionAtMinIntensity.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                tfdMassPrecisionAtMinIntensity.setEnabled(e.getStateChange() == ItemEvent.DESELECTED);
                tfdMassPrecisionAtMinIntensity.setEditable(e.getStateChange() == ItemEvent.DESELECTED);
                if (e.getStateChange() == ItemEvent.DESELECTED) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            tfdMassPrecisionAtMinIntensity.requestFocusInWindow();
                        }
                    });
                }
            }
        });
        // Same enable and focus behavior for the abundance precision at full intensity.
        cbxAutomaticAbundancePrecisionAtFullIntensity.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                tfdAbundancePrecisionAtFullIntensity.setEnabled(e.getStateChange() == ItemEvent.DESELECTED);
                tfdAbundancePrecisionAtFullIntensity.setEditable(e.getStateChange() == ItemEvent.DESELECTED);
                if (e.getStateChange() == ItemEvent.DESELECTED) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            tfdAbundancePrecisionAtFullIntensity.requestFocusInWindow();
                        }
                    });
                }
            }
        });
        // Same enable and focus behavior for the abundance precision at minimal intensity.
        cbxAutomaticAbundancePrecisionAtMinIntensity.addItemListener(new ItemListener() {

            @Override
            public void itemStateChanged(ItemEvent e) {
                tfdAbundancePrecisionAtMinIntensity.setEnabled(e.getStateChange() == ItemEvent.DESELECTED);
                tfdAbundancePrecisionAtMinIntensity.setEditable(e.getStateChange() == ItemEvent.DESELECTED);
                if (e.getStateChange() == ItemEvent.DESELECTED) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            tfdAbundancePrecisionAtMinIntensity.requestFocusInWindow();
                        }
                    });
                }
            }
        });
        /*
         * Initialize listeners related to model
         */
        if (model != null) {
            // Any insert or removal in the blowup text marks the model dirty and fires an event
            // carrying the current text; programmatic setText triggers this too. changedUpdate
            // covers attribute changes, which a plain text field's document does not normally
            // send.
            tfdDecompBlowup.getDocument().addDocumentListener(new DocumentListener() {

                public void insertUpdate(DocumentEvent arg0) {
                    model.setDirty(true);
                    firePreferencesChangedEvent(new PreferencesChangedEvent(tfdDecompBlowup.getText(), SETTINGS_CHANGED_KEY));
                }

                public void removeUpdate(DocumentEvent arg0) {
                    model.setDirty(true);
                    firePreferencesChangedEvent(new PreferencesChangedEvent(tfdDecompBlowup.getText(), SETTINGS_CHANGED_KEY));
                }

                public void changedUpdate(DocumentEvent arg0) {
                    model.setDirty(true);
                    firePreferencesChangedEvent(new PreferencesChangedEvent(tfdDecompBlowup.getText(), SETTINGS_CHANGED_KEY));
                }
            });
            // Same dirty tracking for the peak shift tolerance field.
            tfdPeakShiftTolerance.getDocument().addDocumentListener(new DocumentListener() {

                public void insertUpdate(DocumentEvent arg0) {
                    model.setDirty(true);
                    firePreferencesChangedEvent(new PreferencesChangedEvent(tfdPeakShiftTolerance.getText(), SETTINGS_CHANGED_KEY));
                }

                public void removeUpdate(DocumentEvent arg0) {
                    model.setDirty(true);
                    firePreferencesChangedEvent(new PreferencesChangedEvent(tfdPeakShiftTolerance.getText(), SETTINGS_CHANGED_KEY));
                }

                public void changedUpdate(DocumentEvent arg0) {
                    model.setDirty(true);
                    firePreferencesChangedEvent(new PreferencesChangedEvent(tfdPeakShiftTolerance.getText(), SETTINGS_CHANGED_KEY));
                }
            });
            // Same dirty tracking for the mass precision at full intensity; it also fires while
            // the field is disabled if its text is set from code.
            tfdMassPrecisionAtFullIntensity.getDocument().addDocumentListener(new DocumentListener() {

                public void insertUpdate(DocumentEvent arg0) {
                    model.setDirty(true);
                    firePreferencesChangedEvent(new PreferencesChangedEvent(tfdMassPrecisionAtFullIntensity.getText(), SETTINGS_CHANGED_KEY));
                }

                public void removeUpdate(DocumentEvent arg0) {
                    model.setDirty(true);
                    firePreferencesChangedEvent(new PreferencesChangedEvent(tfdMassPrecisionAtFullIntensity.getText(), SETTINGS_CHANGED_KEY));
                }

                public void changedUpdate(DocumentEvent arg0) {
                    model.setDirty(true);
                    firePreferencesChangedEvent(new PreferencesChangedEvent(tfdMassPrecisionAtFullIntensity.getText(), SETTINGS_CHANGED_KEY));
                }
            });
            // Same dirty tracking for the mass precision at minimal intensity.
            tfdMassPrecisionAtMinIntensity.getDocument().addDocumentListener(new DocumentListener() {

                public void insertUpdate(DocumentEvent arg0) {
                    model.setDirty(true);
                    firePreferencesChangedEvent(new PreferencesChangedEvent(tfdMassPrecisionAtMinIntensity.getText(), SETTINGS_CHANGED_KEY));
                }

                public void removeUpdate(DocumentEvent arg0) {
                    model.setDirty(true);
                    firePreferencesChangedEvent(new PreferencesChangedEvent(tfdMassPrecisionAtMinIntensity.getText(), SETTINGS_CHANGED_KEY));
                }

                public void changedUpdate(DocumentEvent arg0) {
                    model.setDirty(true);
                    firePreferencesChangedEvent(new PreferencesChangedEvent(tfdMassPrecisionAtMinIntensity.getText(), SETTINGS_CHANGED_KEY));
                }
            });
            // Same dirty tracking for the abundance precision at full intensity.
            tfdAbundancePrecisionAtFullIntensity.getDocument().addDocumentListener(new DocumentListener() {

                public void insertUpdate(DocumentEvent arg0) {
                    model.setDirty(true);
                    firePreferencesChangedEvent(new PreferencesChangedEvent(tfdAbundancePrecisionAtFullIntensity.getText(), SETTINGS_CHANGED_KEY));
                }

                public void removeUpdate(DocumentEvent arg0) {
                    model.setDirty(true);
                    firePreferencesChangedEvent(new PreferencesChangedEvent(tfdAbundancePrecisionAtFullIntensity.getText(), SETTINGS_CHANGED_KEY));
                }

                public void changedUpdate(DocumentEvent arg0) {
                    model.setDirty(true);
                    firePreferencesChangedEvent(new PreferencesChangedEvent(tfdAbundancePrecisionAtFullIntensity.getText(), SETTINGS_CHANGED_KEY));
                }
            });
            // Same dirty tracking for the abundance precision at minimal intensity.
            tfdAbundancePrecisionAtMinIntensity.getDocument().addDocumentListener(new DocumentListener() {

                public void insertUpdate(DocumentEvent arg0) {
                    model.setDirty(true);
                    firePreferencesChangedEvent(new PreferencesChangedEvent(tfdAbundancePrecisionAtMinIntensity.getText(), SETTINGS_CHANGED_KEY));
                }

                public void removeUpdate(DocumentEvent arg0) {
                    model.setDirty(true);
                    firePreferencesChangedEvent(new PreferencesChangedEvent(tfdAbundancePrecisionAtMinIntensity.getText(), SETTINGS_CHANGED_KEY));
                }

                public void changedUpdate(DocumentEvent arg0) {
                    model.setDirty(true);
                    firePreferencesChangedEvent(new PreferencesChangedEvent(tfdAbundancePrecisionAtMinIntensity.getText(), SETTINGS_CHANGED_KEY));
                }
            });
            // Same dirty tracking for the abundance correction field.
            tfdAbundanceCorrection.getDocument().addDocumentListener(new DocumentListener() {

                public void insertUpdate(DocumentEvent arg0) {
                    model.setDirty(true);
                    firePreferencesChangedEvent(new PreferencesChangedEvent(tfdAbundanceCorrection.getText(), SETTINGS_CHANGED_KEY));
                }

                public void removeUpdate(DocumentEvent arg0) {
                    model.setDirty(true);
                    firePreferencesChangedEvent(new PreferencesChangedEvent(tfdAbundanceCorrection.getText(), SETTINGS_CHANGED_KEY));
                }

                public void changedUpdate(DocumentEvent arg0) {
                    model.setDirty(true);
                    firePreferencesChangedEvent(new PreferencesChangedEvent(tfdAbundanceCorrection.getText(), SETTINGS_CHANGED_KEY));
                }
            });
            // Fires with the new Boolean state as the event source. Item events arrive only on
            // real state changes, so setSelected with the current value fires nothing.
            cbxUseDefault.addItemListener(new ItemListener(){

                public void itemStateChanged(ItemEvent arg0) {
                    model.setDirty(true);
                    firePreferencesChangedEvent(new PreferencesChangedEvent(cbxUseDefault.isSelected(), SETTINGS_CHANGED_KEY));
                }

            });
        }
    }

    /**
     * Remove starts disabled until a row is selected. Each automatic checkbox is restored from the
     * runtime property written by saveRuntimeProperties; a missing or non-String value keeps the
     * default of automatic. Boolean.parseBoolean treats anything but "true", ignoring case, as
     * manual.
     */
    private void initComponentsStates() {
        btnRemove.setEnabled(false);
        Object lastUseAutomaticMassPrecisionAtFullIntensity = ((SiriusApplication) SiriusApplication.getInstance()).getRuntimeProperties().get(
                "lastUseAutomaticMassPrecisionAtFullIntensity");
        boolean useAutomaticMassPrecisionAtFullIntensity = true; //automatic checked by default
        if (lastUseAutomaticMassPrecisionAtFullIntensity instanceof String) {
            useAutomaticMassPrecisionAtFullIntensity = Boolean.parseBoolean(((String) lastUseAutomaticMassPrecisionAtFullIntensity));
        }
        // Selecting a fresh, unselected checkbox fires the item listener attached earlier, which
        // disables its field. Restoring false fires nothing, so the field keeps its initial
        // enabled state.
        cbxAutomaticMassPrecisionAtFullIntensity.setSelected(useAutomaticMassPrecisionAtFullIntensity);
        Object lastUseAutomaticMassPrecisionAtMinIntensity = ((SiriusApplication) SiriusApplication.getInstance()).getRuntimeProperties().get(
                "lastUseAutomaticMassPrecisionAtMinIntensity");
        boolean useAutomaticMassPrecisionAtMinIntensity = true; //automatic checked by default
        if (lastUseAutomaticMassPrecisionAtMinIntensity instanceof String) {
            useAutomaticMassPrecisionAtMinIntensity = Boolean.parseBoolean(((String) lastUseAutomaticMassPrecisionAtMinIntensity));
        }
        cbxAutomaticMassPrecisionAtMinIntensity.setSelected(useAutomaticMassPrecisionAtMinIntensity);
        Object lastUseAutomaticAbundancePrecisionAtFullIntensity = ((SiriusApplication) SiriusApplication.getInstance()).getRuntimeProperties().get(
                "lastUseAutomaticAbundancePrecisionAtFullIntensity");
        boolean useAutomaticAbundancePrecisionAtFullIntensity = true; //automatic checked by default
        if (lastUseAutomaticAbundancePrecisionAtFullIntensity instanceof String) {
            useAutomaticAbundancePrecisionAtFullIntensity = Boolean.parseBoolean(((String) lastUseAutomaticAbundancePrecisionAtFullIntensity));
        }
        cbxAutomaticAbundancePrecisionAtFullIntensity.setSelected(useAutomaticAbundancePrecisionAtFullIntensity);
        Object lastUseAutomaticAbundancePrecisionAtMinIntensity = ((SiriusApplication) SiriusApplication.getInstance()).getRuntimeProperties().get(
                "lastUseAutomaticAbundancePrecisionAtMinIntensity");
        boolean useAutomaticAbundancePrecisionAtMinIntensity = true; //automatic checked by default
        if (lastUseAutomaticAbundancePrecisionAtMinIntensity instanceof String) {
            useAutomaticAbundancePrecisionAtMinIntensity = Boolean.parseBoolean(((String) lastUseAutomaticAbundancePrecisionAtMinIntensity));
        }
        cbxAutomaticAbundancePrecisionAtMinIntensity.setSelected(useAutomaticAbundancePrecisionAtMinIntensity);
        // Stays hidden until the selection listener shows it for a selected row.
        pnlIsotopes.setVisible(false);
    }

    /**
     * Stores the four checkbox states as "true" or "false" strings under the keys
     * initComponentsStates reads, so the next panel built opens with the same choices.
     */
    @Override
    public void saveRuntimeProperties() {
        ((SiriusApplication) SiriusApplication.getInstance()).getRuntimeProperties().put("lastUseAutomaticMassPrecisionAtFullIntensity",
                String.valueOf(isAutomaticMassPrecisionAtFullIntensitySelected()));
        ((SiriusApplication) SiriusApplication.getInstance()).getRuntimeProperties().put("lastUseAutomaticMassPrecisionAtMinIntensity",
                String.valueOf(isAutomaticMassPrecisionAtMinIntensitySelected()));
        ((SiriusApplication) SiriusApplication.getInstance()).getRuntimeProperties().put("lastUseAutomaticAbundancePrecisionAtFullIntensity",
                String.valueOf(isAutomaticAbundancePrecisionAtFullIntensitySelected()));
        ((SiriusApplication) SiriusApplication.getInstance()).getRuntimeProperties().put("lastUseAutomaticAbundancePrecisionAtMinIntensity",
                String.valueOf(isAutomaticAbundancePrecisionAtMinIntensitySelected()));
    }

    /**
     * Three columns: wrapped element, min and max. The header strings also serve as the
     * identifiers passed to JTable.getColumn.
     */
    private class AlphabetTableModel extends DefaultTableModel {

        public static final String ELEMENT_COLUMN_HEADER = "element";
        public static final String MIN_COLUMN_HADER = "min";
        public static final String MAX_COLUMN_HEADER = "max";
        public String[] columnHeaders = new String[]{ELEMENT_COLUMN_HEADER, MIN_COLUMN_HADER, MAX_COLUMN_HEADER};

        public AlphabetTableModel() {
            super();
        }

        /**
         * Only the min and max columns are editable; the element of a row is fixed once the row is
         * added.
         */
        @Override
        public boolean isCellEditable(int row, int col) {
            if (col != 0) { //element column can't be edited
                return true;
            }
            return false;
        }

        /**
         * Builds a new row array and replaces the whole data vector. A null min list gives 0 and a
         * null max list gives the string "infinity". A max equal to Integer.MAX_VALUE is also
         * stored as "infinity", and smaller maxima stay Integers, so a max list of 10 and
         * MAX_VALUE gives cells 10 and "infinity".
         */
        public void setData(List<Element> alphabet, List<Integer> alphabetMin, List<Integer> alphabetMax) {
            Object[][] tableData = new Object[alphabet.size()][columnHeaders.length];
            for (int i = 0; i < alphabet.size(); i++) {
                tableData[i][0] = new ElementWrapper(alphabet.get(i), ElementWrapper.FULL_TO_STRING);
                if (alphabetMin != null) {
                    tableData[i][1] = alphabetMin.get(i);
                }
                else {
                    tableData[i][1] = AlphabetTable.MIN_DEFAULT_VALUE;
                }
                if (alphabetMax != null) {
                    tableData[i][2] = alphabetMax.get(i) < Integer.MAX_VALUE ? alphabetMax.get(i) : "infinity";
                }
                else {
                    tableData[i][2] = "infinity";
                }
            }
            // setDataVector rebuilds the table's columns, so the preferred widths are applied
            // again after every call.
            setDataVector(tableData, columnHeaders);
            tblAlphabet.getColumn(ELEMENT_COLUMN_HEADER).setPreferredWidth(150);
            tblAlphabet.getColumn(MIN_COLUMN_HADER).setPreferredWidth(40);
            tblAlphabet.getColumn(MAX_COLUMN_HEADER).setPreferredWidth(40);
        }
    }

    /**
     * Read-only table of an element's isotopic peaks, with mass and abundance columns and the
     * header placed above the table.
     */
    private class TablePanel extends JPanel {

        private DetailPanelTableModel tableModel = new DetailPanelTableModel();
        private JTable tblPeaks;

        public TablePanel() {
            initComponents();
        }

        private void initComponents() {
            tblPeaks = new JTable(tableModel);
            tblPeaks.setRowSelectionAllowed(false);
            tblPeaks.setColumnSelectionAllowed(false);
            tblPeaks.setCellSelectionEnabled(false);
            tblPeaks.setRowSelectionAllowed(false);
            tblPeaks.setCellSelectionEnabled(false);
            tblPeaks.setColumnSelectionAllowed(false);
            DefaultFormBuilder builder = UIUtils.createBuilder(this);
            UIUtils.appendColumns(builder, "f:d:g");
            UIUtils.appendRows(builder, "p, f:d:g");
            builder.append(tblPeaks.getTableHeader());
            builder.nextLine();
            builder.append(tblPeaks);
        }

        /**
         * Replaces the rows with the given element's peaks; the model's setData then reinstalls
         * the number renderers.
         */
        public void updatePanel(Element element) {
            tableModel.setData(element);
        }

        /**
         * Installs renderers that print Double values with "%12.6f", so 1.5 becomes 1.500000
         * padded with four leading spaces, and print anything else as blank. They run after each
         * setData because that structure change recreates the columns and drops earlier renderers.
         * The column-count check avoids getColumnIndex throwing on an empty column model.
         */
        private void updateView() {
            if (tblPeaks.getColumnModel().getColumnCount() > 0) {
                int columnIndex = tblPeaks.getColumnModel().getColumnIndex(DetailPanelTableModel.MASS_COLUMN_HEADER);
                tblPeaks.getColumnModel().getColumn(columnIndex).setCellRenderer(new DefaultTableCellRenderer() {

                    @Override
                    public void setValue(Object value) {
                        if (value instanceof Double) {
                            setText(String.format("%12.6f", value));
                        }
                        else {
                            setText("");
                        }
                    }
                });
                columnIndex = tblPeaks.getColumnModel().getColumnIndex(DetailPanelTableModel.ABUNDANCE_COLUMN_HEADER);
                tblPeaks.getColumnModel().getColumn(columnIndex).setCellRenderer(new DefaultTableCellRenderer() {

                    @Override
                    public void setValue(Object value) {
                        if (value instanceof Double) {
                            setText(String.format("%12.6f", value));
                        }
                        else {
                            setText("");
                        }
                    }
                });
            }
        }

        /**
         * Two columns, mass and abundance, that are never editable.
         */
        private class DetailPanelTableModel extends DefaultTableModel {

            public static final String MASS_COLUMN_HEADER = "mass";
            public static final String ABUNDANCE_COLUMN_HEADER = "abundance";
            public String[] columnHeaders = new String[]{MASS_COLUMN_HEADER, ABUNDANCE_COLUMN_HEADER};

            @Override
            public boolean isCellEditable(int arg0, int arg1) {
                return false;
            }

            /**
             * One row per isotopic peak, in the order the element returns them; an element without
             * peaks yields a table with headers only.
             */
            public void setData(Element element) {
                List<Peak> isotopicPeaks = element.getIsotopicPeaks();
                Object[][] tableData = new Object[isotopicPeaks.size()][columnHeaders.length];
                for (int i = 0; i < isotopicPeaks.size(); i++) {
                    tableData[i][0] = isotopicPeaks.get(i).getMass();
                    tableData[i][1] = isotopicPeaks.get(i).getAbundance();
                }
                setDataVector(tableData, columnHeaders);
                updateView();
            }
        }
    }

    /**
     * Shows the name, symbol, sequence and peak table of one element; the sequence row appears
     * only for a ComposedElement.
     */
    private class DetailsPanel extends JPanel {

        private JLabel lblName = new JLabel();
        private JLabel lblSymbol = new JLabel();
        private JLabel lblSequence = new JLabel();
        private TablePanel pnlTable = new TablePanel();
        /**
         * Kept as a field, unlike the other captions, because updatePanel toggles its visibility
         * together with the value label.
         */
        private JLabel _lblSequence;

        public DetailsPanel() {
            initComponents();
        }

        private void initComponents() {
            JLabel _lblName = new JLabel("<html><body>Name:</body></html>");
            JLabel _lblSymbol = new JLabel("<html><body>Symbol:</body></html>");
            _lblSequence = new JLabel("<html><body>Sequence:</body></html>");
            DefaultFormBuilder builder = UIUtils.createBuilder(this);
            UIUtils.appendColumns(builder, "l:p, lbl_comp_gap, l:d:g");
            UIUtils.appendRows(builder, "p, related_gap,"
                    + "p, related_gap, p, unrelated_gap, b:p");
            builder.append(_lblName);
            builder.append(lblName);
            builder.nextLine(2);
            builder.append(_lblSymbol);
            builder.append(lblSymbol);
            builder.nextLine(2);
            builder.append(_lblSequence);
            builder.append(lblSequence);
            builder.nextLine(2);
            builder.append(pnlTable, 3);
        }

        /**
         * Sets the labels, shows or hides the sequence row by element type, then refreshes the
         * embedded peak table.
         */
        public void updatePanel(Element element) {
            lblName.setText(element.getName());
            lblSymbol.setText(element.getSymbol());
            if (element instanceof ComposedElement) {
                _lblSequence.setVisible(true);
                lblSequence.setVisible(true);
                lblSequence.setText(((ComposedElement) element).getSequence());
            }
            else {
                _lblSequence.setVisible(false);
                lblSequence.setVisible(false);
            }
            pnlTable.updatePanel(element);
        }
    }

    /**
     * Keeps min and max cells within bounds while they are edited and renders them: a negative min
     * shows 0, and a negative or unbounded max shows "infinity".
     */
    private class AlphabetTable extends JTable {

        /**
         * Written back when an edit is rejected: 0 for min, and Integer.MAX_VALUE for max, which
         * is displayed as "infinity".
         */
        private static final int MIN_DEFAULT_VALUE = 0;
        private static final int MAX_DEFAULT_VALUE = Integer.MAX_VALUE;

        /**
         * Table with numbers that can't be <=0, empty cell is MIN=0, MAX=infinity
         * and you can't have minimum higher than maximum and viceversa
         * @param model
         */
        public AlphabetTable(TableModel model) {
            // JTable's constructor calls tableChanged once while installing the model. At that
            // point the enclosing panel's model field is still null, so no dirty flag is set.
            super(model);
            initListeners();
        }

        private void initListeners() {
            // A click first finishes any edit in progress, then prepares the clicked editable
            // cell. A value of 0 or less, the unbounded value, or unparsable text is cleared so
            // editing starts empty; an empty cell is edited as it is. Clicking a max cell showing
            // "infinity" therefore clears it, and the clear passes through setValueAt and marks
            // the model dirty like any edit.
            this.addMouseListener(new MouseAdapter() {

                @Override
                public void mouseClicked(MouseEvent e) {
                    AlphabetTable source = (AlphabetTable) e.getSource();
                    if (source.isEditing()) {
                        source.editingStopped(new ChangeEvent(source.getCellEditor()));
                    }
                    int column = source.getSelectedColumn();
                    int row = source.getSelectedRow();
                    // row is -1 with no selection; the element column fails isCellEditable, so
                    // clicks there only select.
                    if (row >= 0 && source.isCellEditable(row, column)) {
                        try {
                            int val = parseCellEntry(source.getValueAt(row, column));
                            if (val <= 0 || val == Integer.MAX_VALUE) {
                                source.setValueAt("", row, column);
                            }
                        }
                        catch (ParseCellException ex) {
                            source.setValueAt("", row, column);
                        }
                        catch (EmptyCellException ex) {
                            //if there's nothing in the cell - just start editing
                        }
                        // Editing starts whether or not the cell was cleared.
                        source.editCellAt(row, column);
                    }
                }
            });
        }

        /**
         * Checks the editor's value before it reaches the model. Zero, negatives, any prefix of
         * "infinity" and unparsable text make cancelEditing write the column default. A valid
         * value is then compared with the other bound of its row: a min above the max, or a max
         * below the min, is replaced by that bound, so min 8 against max 5 stores 5. If the other
         * bound cannot be parsed, the edited cell also gets its default.
         */
        @Override
        public void editingStopped(ChangeEvent e) {
            int column = this.getEditingColumn();
            int row = this.getEditingRow();
            try {
                int value = parseCellEntry(((TableCellEditor) e.getSource()).getCellEditorValue());
                if (value <= 0 || value == Integer.MAX_VALUE) {
                    cancelEditing(row, column, e);
                    return;
                }
                // column == 1 ? 2 : 1 picks the other bound. A stored "infinity" parses to
                // MAX_VALUE, so any min passes against it.
                int compare = parseCellEntry(getValueAt(row, column == 1 ? 2 : 1));
                if ((column == 1 && value > compare) || (column == 2 && compare > value)) {
                    // The bound is written with setValueAt and the edit is then canceled, so the
                    // editor's own value does not overwrite it.
                    setValueAt(compare, row, column);
                    super.editingCanceled(e);
                }
                else {
                    super.editingStopped(e);
                }
            }
            catch (ParseCellException ex) {
                cancelEditing(row, column, e);
            }
            catch (EmptyCellException ex) {
                cancelEditing(row, column, e);
            }
        }

        /**
         * Only columns 1 and 2 get a default, since the element column is never edited; the edit
         * is canceled in every case.
         */
        private void cancelEditing(int row, int column, ChangeEvent e) {
            if (column == 1) {
                setValueAt(MIN_DEFAULT_VALUE, row, column);
            }
            else if (column == 2) {
                setValueAt(MAX_DEFAULT_VALUE, row, column);
            }
            super.editingCanceled(e);
        }

        /**
         * Replaces the min and max renderers on every model event, for whatever columns exist when
         * the event arrives. Here model is the enclosing panel's PreferencesModel, not the
         * JTable's data model. The model is marked dirty only when e.getColumn() is 0 or more,
         * which is a cell update. Row and structure events carry TableModelEvent.ALL_COLUMNS, -1,
         * which is why row additions and removals mark the model dirty at their call sites.
         */
        @Override
        public void tableChanged(TableModelEvent e) {
            //min column - show 0 for negative values
            //max column - show infinity for negative or unbounded values
            if (getColumnCount() > 0) {
                // Negative and unparsable values show 0; a null cell leaves the label text
                // unchanged.
                this.getColumn(AlphabetTableModel.MIN_COLUMN_HADER).setCellRenderer(new DefaultTableCellRenderer() {

                    @Override
                    public void setValue(Object value) {
                        try {
                            int val = parseCellEntry(value);
                            if (val < 0) {
                                setText(Integer.toString(MIN_DEFAULT_VALUE));
                            }
                            else {
                                setText(Integer.toString(val));
                            }
                        }
                        catch (EmptyCellException e) {
                            //do nothing
                        }
                        catch (ParseCellException e) {
                            setText(Integer.toString(MIN_DEFAULT_VALUE));
                        }
                    }
                });
                // Negative, unbounded and unparsable values show "infinity"; a null cell leaves
                // the label text unchanged.
                this.getColumn(AlphabetTableModel.MAX_COLUMN_HEADER).setCellRenderer(new DefaultTableCellRenderer() {

                    @Override
                    public void setValue(Object value) {
                        try {
                            int val = parseCellEntry(value);
                            if (val < 0 || val == Integer.MAX_VALUE) {
                                setText("infinity");
                            }
                            else {
                                setText(Integer.toString(val));
                            }
                        }
                        catch (EmptyCellException e) {
                            //do nothing
                        }
                        catch (ParseCellException e) {
                            setText("infinity");
                        }
                    }
                });
            }
            super.tableChanged(e);
            if (model != null && e.getColumn() >= 0) {
                model.setDirty(true);
                firePreferencesChangedEvent(new PreferencesChangedEvent(e.getSource(), SETTINGS_CHANGED_KEY));
            }
        }

        /**
         * Converts a cell value to int: an Integer as it is, a numeric String parsed, and a String
         * that is a prefix of "infinity", such as "inf", to MAX_VALUE. null raises
         * EmptyCellException, and any other value or String raises ParseCellException.
         */
        private int parseCellEntry(Object entry) throws ParseCellException, EmptyCellException {
            if (entry instanceof String) {
                try {
                    return Integer.parseInt((String) entry);
                }
                catch (NumberFormatException e) {
                    if ("infinity".startsWith((String) entry)) {
                        return Integer.MAX_VALUE;
                    }
                    else {
                        throw new ParseCellException();
                    }
                }
            }
            else if (entry instanceof Integer) {
                return ((Integer) entry);
            }
            else if (entry == null) {
                throw new EmptyCellException();
            }
            else {
                throw new ParseCellException();
            }
        }

        /**
         * Signals used only between parseCellEntry and its callers in this class; they carry no
         * message and extend Throwable directly.
         */
        @SuppressWarnings("serial")
        private class ParseCellException extends Throwable {
        }

        @SuppressWarnings("serial")
        private class EmptyCellException extends Throwable {
        }
    }

    /**
     * Dialog content that builds a new element either by composing existing elements with counts
     * on the auto card or by typing a sequence on the text card, plus a name and a symbol.
     * validateContents runs after each change, sets whether OK and Add are enabled, and returns
     * the message for lblError, with null meaning valid. OK appends the element as a new alphabet
     * row.
     */
    private class AddElementPanel extends JPanel {

        /**
         * Matches a positive integer without leading zeros: "1" and "10" match, "0" and "05" do
         * not.
         */
        private static final String REGEX_INT_GREATER_ZERO = "[1-9]+\\d*";
        /**
         * Card names and radio action commands share these values, so the selected radio's action
         * command names the card to show.
         */
        private static final String AUTO_BUILDER = "auto";
        private static final String TEXT_BUILDER = "text";
        private JButton btnOk, btnCancel, btnAdd, btnRemove;
        private JTextField tfdName = new JTextField(8), tfdNameT = new JTextField(8), tfdSymbol = new JTextField(8), tfdSymbolT = new JTextField(8), tfdCount = new JTextField(3),
                tfdSequence = new JTextField(8);
        private DefaultListModel listModel = new DefaultListModel();
        private HorizontalList lstSequence = new HorizontalList(listModel);
        private JLabel lblError = new JLabel();
        private ButtonGroup grpRdBtn = new ButtonGroup();
        private JComboBox cmbElement = new JComboBox();
        private CardLayout cardLayout = new CardLayout();
        private JPanel pnlCard = new JPanel(cardLayout), pnlAuto = new JPanel(), pnlText = new JPanel();
        /**
         * Alternation of every known element symbol, for symbols C, H and O "(C|H|O)". It is built
         * in setPresets and combined with digit patterns in the text-card checks.
         */
        private String regexElements;
        /**
         * Names, symbols and sequences of composed elements known to the service or already in the
         * table; a new composite may not reuse any of them. Duplicates in these lists are harmless
         * since only contains is used.
         */
        private List<String> reservedSequences;
        private List<String> reservedNames;
        private List<String> reservedSymbols;
        private JDialog parentDialog;

        /**
         * initComponents must come first because it creates the buttons that validateContents
         * enables and disables. setPresets runs last, setting the count, building regexElements
         * and performing the first validation.
         */
        public AddElementPanel(JDialog parentDialog) {
            this.parentDialog = parentDialog;
            initComponents();
            addListeners();
            updateElementsList();
            setPresets();
        }

        private void initComponents() {
            //sequence cannot be the same as existing one
            //name cannot be the same as existing one
            //symbol cannot be the same as existing one
            reservedNames = new LinkedList<String>();
            reservedSymbols = new LinkedList<String>();
            reservedSequences = new LinkedList<String>();
            // Only ComposedElement instances are reserved, so plain elements are never blocked.
            List<Element> elements = ComponentManager.getBiologicalDataService().getElements();
            Iterator<Element> it = elements.iterator();
            while (it.hasNext()) {
                Element element = it.next();
                if (element instanceof ComposedElement) {
                    reservedNames.add(element.getName());
                    reservedSymbols.add(element.getSymbol());
                    reservedSequences.add(((ComposedElement) element).getSequence());
                }
            }
            // getAlphabet reads the enclosing panel's table, so composites added there but not yet
            // written to the model are reserved too.
            List<Element> alphabetFromList = getAlphabet();
            for (Iterator<Element> iter = alphabetFromList.iterator(); iter.hasNext();) {
                Element element = iter.next();
                if (element instanceof ComposedElement) {
                    reservedNames.add(element.getName());
                    reservedSymbols.add(element.getSymbol());
                    reservedSequences.add(((ComposedElement) element).getSequence());
                }
            }
            btnOk = new JButton(new AbstractCustomAction("OK", "Save changes and close dialog", KeyEvent.VK_O) {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Adds the element only when validation passes; otherwise the message is shown
                    // and the dialog stays open.
                    String error = validateContents();
                    if (error == null) {
                        // The selected radio decides which card's fields supply the sequence, name
                        // and symbol.
                        String actionCommand = grpRdBtn.getSelection().getActionCommand();
                        String sequence = actionCommand.equals(AUTO_BUILDER) ? buildSequenceFromList()
                                : tfdSequence.getText();
                        // The element obtained for the sequence then gets the entered name and
                        // symbol set on it.
                        Element element = ComponentManager.getBiologicalDataService().getElement(sequence, true, true);
                        element.setName(actionCommand.equals(AUTO_BUILDER) ? tfdName.getText()
                                : tfdNameT.getText());
                        element.setSymbol(actionCommand.equals(AUTO_BUILDER) ? tfdSymbol.getText()
                                : tfdSymbolT.getText());
                        // New rows start with min 0 and max "infinity", the same forms setData
                        // uses for missing bounds.
                        Object[] rowToAdd = new Object[]{new ElementWrapper(element, ElementWrapper.FULL_TO_STRING), 0, "infinity"};
                        // addRow fires an insert event without a column, which
                        // AlphabetTable.tableChanged does not count, so the model is marked dirty
                        // here.
                        alphabetModel.addRow(rowToAdd);
                        if (model != null) {
                            model.setDirty(true);
                        }
                        // This event fires even when the panel has no model.
                        firePreferencesChangedEvent(new PreferencesChangedEvent(element, SETTINGS_CHANGED_KEY));
                        // Hiding and disposing lets the modal setVisible call in the panel's Add
                        // action return.
                        AddElementPanel.this.parentDialog.setVisible(false);
                        AddElementPanel.this.parentDialog.dispose();
                    }
                    else {
                        lblError.setText(error);
                    }
                }
            });
            btnCancel = new JButton(new AbstractCustomAction("Cancel", "Close dialog without saving changes", KeyEvent.VK_C) {

                @Override
                public void actionPerformed(ActionEvent e) {
                    AddElementPanel.this.parentDialog.setVisible(false);
                    AddElementPanel.this.parentDialog.dispose();
                }
            });
            btnAdd = new JButton(new AbstractCustomAction("Add", "Add selected element", new ImageIcon(ComponentManager.getResourceManager().getResourceUrl("AddElementIcon")), KeyEvent.VK_A) {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // With no combo selection the list is left as it is; the name and symbol
                    // fields are still recomputed below.
                    if (cmbElement.getSelectedIndex() != -1) {
                        // tfdCount is parsed without a guard; this button is enabled only while
                        // validateContents accepts the count.
                        ListItem item = new ListItem(((ElementWrapper) (cmbElement.getSelectedItem())).getElement(), Integer.parseInt(tfdCount.getText()));
                        boolean found = false;
                        for (Enumeration<ListItem> enumeration = listModel.elements(); enumeration.hasMoreElements();) {
                            ListItem listItem = enumeration.nextElement();
                            // An element already in the list has its count increased instead of
                            // gaining a second entry, so adding 2 of an element present with 3
                            // leaves one entry with 5.
                            if (listItem.getElement().equals(item.getElement())) {
                                if ((item.getCount() + ((ListItem) listModel.getElementAt(listModel.indexOf(listItem))).getCount()) >= 1) {
                                    ((ListItem) listModel.getElementAt(listModel.indexOf(listItem))).addCount(item.getCount());
                                }
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            listModel.addElement(item);
                        }
                        // addCount changes an item in place without a list model event, so the
                        // renderer is reset and the list repainted to show the new count.
                        lstSequence.setCellRenderer(new DefaultListCellRenderer());
                        lstSequence.repaint();
                    }
                    // Name and symbol follow the list. A single entry with count 1 copies that
                    // element's name and symbol into locked fields. Two entries, or one entry with
                    // a count above 1, clear the fields for typing. Any other state, three or more
                    // entries or an empty list, also clears them and leaves them editable.
                    if (listModel.size() == 1 && ((ListItem) listModel.getElementAt(0)).getCount() == 1) {
                        Element element = ((ListItem) listModel.getElementAt(0)).getElement();
                        updateMetaData(element.getName(), element.getSymbol(), false);
                    }
                    else if (listModel.size() == 2
                            || (listModel.size() == 1 && ((ListItem) listModel.getElementAt(0)).getCount() > 1)) {
                        updateMetaData("", "", true);
                    }
                    else {
                        updateMetaData(null, null, true);
                    }
                    // The returned message replaces the error text; null clears the label.
                    lblError.setText(validateContents());
                }
            });
            btnRemove = new JButton(new AbstractCustomAction("Remove", "Remove selected element", new ImageIcon(ComponentManager.getResourceManager().getResourceUrl("RemoveElementIcon")),
                    KeyEvent.VK_R) {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Removing the selected entry reapplies the same name and symbol rules as the
                    // Add action.
                    if (!lstSequence.isSelectionEmpty()) {
                        listModel.remove(lstSequence.getSelectedIndex());
                        if (listModel.size() == 1 && ((ListItem) listModel.getElementAt(0)).getCount() == 1) {
                            Element element = ((ListItem) listModel.getElementAt(0)).getElement();
                            updateMetaData(element.getName(), element.getSymbol(), false);
                        }
                        else if (listModel.size() == 2
                                || (listModel.size() == 1 && ((ListItem) listModel.getElementAt(0)).getCount() > 1)) {
                            updateMetaData("", "", true);
                        }
                        else {
                            updateMetaData(null, null, true);
                        }
                    }
                    lblError.setText(validateContents());
                }
            });
            JLabel lblName = new JLabel("<html><body>Name</body></html>"), lblSymbol = new JLabel("<html><body>Symbol</body></html>"), lblSequence = new JLabel(
                    "<html><body>Sequence</body></html>"), lblBuilder = new JLabel("<html><body>Create new Element by:</body></html>"),
                    lblCount = new JLabel("<html><body>Count</body></html>"), lblNameT = new JLabel(
                            "<html><body>Name</body></html>"), lblSymbolT = new JLabel(
                            "<html><body>Symbol</body></html>"), lblSequenceT = new JLabel("<html><body>Sequence</body></html>");
            DefaultPanel pnlContent = new DefaultPanel("New element:");
            JScrollPane scpSequence = new JScrollPane(lstSequence);
            scpSequence.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            pnlCard.add(pnlAuto, AUTO_BUILDER);
            pnlCard.add(pnlText, TEXT_BUILDER);
            JRadioButton btnRdAuto = new JRadioButton("composing existing elements"), btnRdText = new JRadioButton("typing manually");
            btnRdAuto.setActionCommand(AUTO_BUILDER);
            btnRdText.setActionCommand(TEXT_BUILDER);
            grpRdBtn.add(btnRdAuto);
            grpRdBtn.add(btnRdText);
            // Auto is preselected, so validation starts in auto mode and the auto card, added
            // first, is the one CardLayout shows.
            btnRdAuto.setSelected(true);

            DefaultFormBuilder builder = UIUtils.createBuilder(pnlContent);
            UIUtils.appendColumns(builder, "f:max(150dlu;p):g");
            UIUtils.appendRows(builder, "p, related_gap, p, related_gap, p, unrelated_gap, f:p:g");
            builder.append(lblBuilder);
            builder.nextLine(2);
            builder.append(btnRdAuto);
            builder.nextLine(2);
            builder.append(btnRdText);
            builder.nextLine(2);
            builder.append(pnlCard);

            builder = UIUtils.createBuilder(pnlAuto);
            // Label, growing field and the count, combo and button columns. Sequence, symbol and
            // name span five columns, and the last row holds count, element combo and the
            // Add/Remove bar side by side.
            UIUtils.appendColumns(builder, "l:d, lbl_comp_gap, f:d:g, lbl_comp_gap, l:d,"
                    + "lbl_comp_gap, r:p");
            UIUtils.appendRows(builder, "f:max(12dlu;p), related_gap, max(15dlu;p),"
                    + "related_gap, max(15dlu;p), related_gap, max(15dlu;p)");
            builder.append(lblSequence);
            builder.append(scpSequence, 5);
            builder.nextLine(2);
            builder.append(lblSymbol);
            builder.append(tfdSymbol, 5);
            builder.nextLine(2);
            builder.append(lblName);
            builder.append(tfdName, 5);
            builder.nextLine(2);
            builder.append(lblCount);
            builder.append(tfdCount);
            builder.append(cmbElement);
            builder.append(ButtonBarFactory.buildRightAlignedBar(btnAdd, btnRemove));

            builder = UIUtils.createBuilder(pnlText);
            UIUtils.appendColumns(builder, "l:d, lbl_comp_gap, f:d:g");
            UIUtils.appendRows(builder, "max(15dlu;p), related_gap, max(15dlu;p), related_gap,"
                    + "max(15dlu;p)");
            builder.append(lblSequenceT);
            builder.append(tfdSequence);
            builder.nextLine(2);
            builder.append(lblSymbolT);
            builder.append(tfdSymbolT);
            builder.nextLine(2);
            builder.append(lblNameT);
            builder.append(tfdNameT);

            builder = UIUtils.createBuilder(this);
            UIUtils.appendColumns(builder, "f:d:g");
            UIUtils.appendRows(builder, "f:d:g, related_gap, max(15dlu;p),"
                    + "unrelated_gap, p");
            builder.append(pnlContent);
            builder.nextLine(2);
            builder.append(lblError);
            builder.nextLine(2);
            builder.append(ButtonBarFactory.buildRightAlignedBar(btnOk, btnCancel));
        }

        private void addListeners() {
            // Both deselect and select events show the card named by the current selection's
            // action command, so either event leaves the right card visible.
            Enumeration<AbstractButton> buttons = grpRdBtn.getElements();
            while (buttons.hasMoreElements()) {
                buttons.nextElement().addItemListener(new ItemListener() {

                    public void itemStateChanged(ItemEvent e) {
                        cardLayout.show(pnlCard, grpRdBtn.getSelection().getActionCommand());
                    }
                });
            }
            // The list's Remove button is enabled only while an entry is selected.
            lstSequence.addListSelectionListener(new ListSelectionListener() {

                public void valueChanged(ListSelectionEvent arg0) {
                    if (!lstSequence.isSelectionEmpty()) {
                        btnRemove.setEnabled(true);
                    }
                    else {
                        btnRemove.setEnabled(false);
                    }
                }
            });
            // Caret updates fire on each edit and on caret moves, so sequence recognition and
            // validation rerun while typing.
            tfdSequence.addCaretListener(new CaretListener() {

                public void caretUpdate(CaretEvent arg0) {
                    checkSequenceTextField();
                    lblError.setText(validateContents());
                }
            });
            tfdCount.addCaretListener(new CaretListener() {

                public void caretUpdate(CaretEvent arg0) {
                    lblError.setText(validateContents());
                }
            });
            tfdName.addCaretListener(new CaretListener() {

                public void caretUpdate(CaretEvent arg0) {
                    lblError.setText(validateContents());
                }
            });
            tfdSymbol.addCaretListener(new CaretListener() {

                public void caretUpdate(CaretEvent arg0) {
                    lblError.setText(validateContents());
                }
            });
            tfdNameT.addCaretListener(new CaretListener() {

                public void caretUpdate(CaretEvent arg0) {
                    lblError.setText(validateContents());
                }
            });
            tfdSymbolT.addCaretListener(new CaretListener() {

                public void caretUpdate(CaretEvent arg0) {
                    lblError.setText(validateContents());
                }
            });
        }

        /**
         * Remove starts disabled and the count at 1, and the symbol alternation is built before
         * the last validation sets the initial error text and button states.
         */
        private void setPresets() {
            btnRemove.setEnabled(false);
            tfdCount.setText("1");
            regexElements = buildRegex();
            lblError.setText(validateContents());
        }

        /**
         * Fills the combo box with every element from the service, sorted with ComparisonUtils'
         * comparator and shown by symbol.
         */
        private void updateElementsList() {
            List<Element> elements = ComponentManager.getBiologicalDataService().getElements();
            Collections.sort(elements, ComparisonUtils.getToStringComparator());
            cmbElement.removeAllItems();
            for (Iterator<Element> iter = elements.iterator(); iter.hasNext();) {
                cmbElement.addItem(new ElementWrapper(iter.next(), ElementWrapper.SYMBOL_TO_STRING));
            }
        }

        /**
         * Writes name and symbol only into the fields of the selected card, auto or text, and sets
         * whether they can be typed in.
         */
        private void updateMetaData(String name, String symbol, boolean enabled) {
            String actionCommand = grpRdBtn.getSelection().getActionCommand();
            if (actionCommand.equals(AUTO_BUILDER)) {
                tfdName.setText(name);
                tfdName.setEditable(enabled);
            }
            else {
                tfdNameT.setText(name);
                tfdNameT.setEditable(enabled);
            }
            if (actionCommand.equals(AUTO_BUILDER)) {
                tfdSymbol.setText(symbol);
                tfdSymbol.setEditable(enabled);
            }
            else {
                tfdSymbolT.setText(symbol);
                tfdSymbolT.setEditable(enabled);
            }
        }

        /**
         * Blank text clears and locks the fields. With symbols C and H: "C" matches one symbol and
         * fills name and symbol, left editable; "C2" or "CH" match the count shape or the
         * two-symbol shape and clear them; "CH4" matches neither and reaches the last branch.
         */
        private void checkSequenceTextField() {
            //a single known element fills in its own name and symbol, any other sequence clears them
            if (StringUtils.isBlank(tfdSequence.getText())) {
                updateMetaData("", "", false);
            }
            else {
                if (Pattern.matches(regexElements, tfdSequence.getText())) {
                    Element element = ComponentManager.getBiologicalDataService().getElement(tfdSequence.getText(),
                            true, false);
                    updateMetaData(element.getName(), element.getSymbol(), true);
                }
                else if (Pattern.matches(regexElements + "\\d+", tfdSequence.getText())
                        || Pattern.matches(regexElements + "\\d*" + regexElements, tfdSequence.getText())) {
                    updateMetaData("", "", true);
                }
                else {
                    updateMetaData(null, null, true);
                }
            }
        }

        /**
         * Appends "|" and each symbol after "(", closes with ")", then drops the character at
         * index 1, the leading "|": symbols C and H give "(|C|H)" and then "(C|H)".
         */
        private String buildRegex() {
            List<Element> elements = ComponentManager.getBiologicalDataService().getElements();
            String regex = "(";
            for (Iterator<Element> it = elements.iterator(); it.hasNext();) {
                Element element = it.next();
                regex += "|" + element.getSymbol();
            }
            regex += ")";
            regex = regex.substring(0, 1) + regex.substring(2, regex.length());
            return regex;
        }

        /**
         * Concatenates each item's toString in list order, giving the sequence passed to the
         * service and compared against reservedSequences.
         */
        private String buildSequenceFromList() {
            Enumeration<ListItem> enumeration = listModel.elements();
            String seq = "";
            while (enumeration.hasMoreElements()) {
                seq += enumeration.nextElement().toString();
            }
            return seq;
        }

        /**
         * Checks the active card in order and stops at the first problem, disabling OK, and for a
         * bad count Add as well, and returning its message. If every check passes, OK is enabled
         * and null returned.
         */
        private String validateContents() {
            if (grpRdBtn.getSelection().getActionCommand().equals(AUTO_BUILDER)) {
                // "0" or "abc" fails the pattern here. "99999999999" passes the pattern but
                // overflows int, which the parseInt check below catches.
                if (!Pattern.matches(REGEX_INT_GREATER_ZERO, tfdCount.getText())) {
                    btnOk.setEnabled(false);
                    btnAdd.setEnabled(false);
                    return "Not a valid number";
                }
                else {
                    // Add is enabled as soon as the count is valid, even if later checks fail, so
                    // entries can still be collected while other errors are shown.
                    btnAdd.setEnabled(true);
                }
                try {
                    Integer.parseInt(tfdCount.getText());
                }
                catch (NumberFormatException e) {
                    btnOk.setEnabled(false);
                    btnAdd.setEnabled(false);
                    return "Not a valid number";
                }
                // Without entries there is no sequence; Add stays enabled so the first entry can
                // be added.
                if (listModel.isEmpty()) {
                    btnOk.setEnabled(false);
                    return "No sequence entered!";
                }
                // A single entry with count 1 skips the duplicate checks and goes straight to the
                // blank name and symbol checks.
                if (listModel.size() == 1 && ((ListItem) listModel.getElementAt(0)).getCount() == 1) { //only one element present
                    Element element = ((ListItem) listModel.getElementAt(0)).getElement();
                    new ElementWrapper(element, ElementWrapper.FULL_TO_STRING);
                }
                else {
                    // A composite must differ from every reserved sequence, name and symbol,
                    // checked in that order, each with its own message.
                    if ((listModel.size() > 1 || ((ListItem) listModel.getElementAt(0)).getCount() > 1)
                            && reservedSequences.contains(buildSequenceFromList())) { //sequence couldn't be any of reserved sequences
                        btnOk.setEnabled(false);
                        return "This element already exists!";
                    }
                    else if ((listModel.size() > 1 || ((ListItem) listModel.getElementAt(0)).getCount() > 1)
                            && reservedNames.contains(tfdName.getText())) { //name couldn't be any of reserved names
                        btnOk.setEnabled(false);
                        return "This name already exists!";
                    }
                    else if ((listModel.size() > 1 || ((ListItem) listModel.getElementAt(0)).getCount() > 1)
                            && reservedSymbols.contains(tfdSymbol.getText())) { // symbol couldn't be any of reserved symbols
                        btnOk.setEnabled(false);
                        return "This symbol already exists!";
                    }
                }
                // Blank name or symbol fails in every auto case, including a single element whose
                // fields were filled and locked.
                if (StringUtils.isBlank(tfdName.getText())) {
                    btnOk.setEnabled(false);
                    return "No name entered!";
                }
                if (StringUtils.isBlank(tfdSymbol.getText())) {
                    btnOk.setEnabled(false);
                    return "No symbol entered!";
                }
            }
            else {
                // Text-card checks: blank text, then sequence shape, then duplicates, then blank
                // name and symbol.
                if (StringUtils.isBlank(tfdSequence.getText())) {
                    btnOk.setEnabled(false);
                    return "No sequence entered!";
                }
                // The whole text must be symbols each followed by optional digits: with symbols C
                // and H, "C2H4" passes, while "X2" or "2C" fails.
                if (!Pattern.matches("(" + regexElements + "\\d*)*", tfdSequence.getText())) {
                    btnOk.setEnabled(false);
                    return "Not a valid sequence!";
                }
                // A text that is exactly one symbol skips the duplicate checks.
                if (Pattern.matches(regexElements, tfdSequence.getText())) {
                    Element element = ComponentManager.getBiologicalDataService().getElement(tfdSequence.getText(),
                            false, false);
                    new ElementWrapper(element, ElementWrapper.FULL_TO_STRING);
                }
                else {
                    // Duplicate checks run only when the text matches these shapes. Either two or
                    // more symbols each carry an optional count, or a single symbol has a count
                    // greater than zero, such as "C2H4", "CH4" or "C10".
                    if (Pattern.matches(
                            "((" + regexElements + "\\d*){2,})|(" + regexElements
                                    + REGEX_INT_GREATER_ZERO + ")", tfdSequence.getText())
                            && reservedSequences.contains(tfdSequence.getText())) { //sequence couldn't be any of reserved sequences
                        btnOk.setEnabled(false);
                        return "This element already exists!";
                    }
                    else if (Pattern.matches("(" + regexElements + "\\d*){2,}|("
                            + regexElements + REGEX_INT_GREATER_ZERO + ")", tfdSequence.getText())
                            && reservedNames.contains(tfdNameT.getText())) { //name couldn't be any of reserved names
                        btnOk.setEnabled(false);
                        return "This name already exists!";
                    }
                    else if (Pattern.matches("(" + regexElements + "\\d*){2,}|("
                            + regexElements + REGEX_INT_GREATER_ZERO + ")", tfdSequence.getText())
                            && reservedSymbols.contains(tfdSymbolT.getText())) { // symbol couldn't be any of reserved symbols
                        btnOk.setEnabled(false);
                        return "This symbol already exists!";
                    }
                }
                // A text such as "C0" passes the shape check above but matches neither duplicate
                // pattern, so it reaches these blank checks directly.
                if (StringUtils.isBlank(tfdNameT.getText())) {
                    btnOk.setEnabled(false);
                    return "No name entered!";
                }
                if (StringUtils.isBlank(tfdSymbolT.getText())) {
                    btnOk.setEnabled(false);
                    return "No symbol entered!";
                }
            }
            // Reached only when every check for the active card passed.
            btnOk.setEnabled(true);
            return null;
        }

        /**
         * One entry of a composed sequence: an element and how many times it occurs; addCount
         * changes the count in place.
         */
        private class ListItem {

            private Element element;
            private int count;

            public ListItem(Element element, int count) {
                this.element = element;
                this.count = count;
            }

            public int getCount() {
                return count;
            }

            public Element getElement() {
                return element;
            }

            @Override
            public String toString() {
                // A count of 1 is left implicit: an element printing as X gives X3 with count 3
                // and just X with count 1.
                return count > 1 ? element.toString() + count : element.toString();
            }

            public void addCount(int i) {
                count += i;
            }
        }
    }

    /**
     * Holds an element for table cells and combo items and chooses how toString prints it; the
     * mode can be changed afterwards with setHowToString.
     */
    private class ElementWrapper {

        /**
         * Output modes for toString: name, symbol, sequence, or the full form with symbol, name
         * and nominal mass.
         */
        public static final int NAME_TO_STRING = 0;
        public static final int SYMBOL_TO_STRING = 1;
        public static final int SEQUENCE_TO_STRING = 2;
        public static final int FULL_TO_STRING = 3;
        private Element element;
        private int howToString;

        public ElementWrapper(Element element, int howToString) {
            this.element = element;
            this.howToString = howToString;
        }

        public Element getElement() {
            return element;
        }

        public void setHowToString(int howToString) {
            this.howToString = howToString;
        }

        @Override
        public String toString() {
            // SEQUENCE_TO_STRING returns the sequence only for a ComposedElement; for other
            // elements it has no return and continues into FULL_TO_STRING. FULL_TO_STRING prints
            // symbol, name and nominal mass, as in "X ( Name, 12 )". A mode matching no case
            // prints the symbol.
            switch (howToString) {
                case NAME_TO_STRING: {
                    return element.getName();
                }
                case SYMBOL_TO_STRING: {
                    return element.getSymbol();
                }
                case SEQUENCE_TO_STRING: {
                    if (element instanceof ComposedElement) {
                        return ((ComposedElement) element).getSequence();
                    }
                }
                case FULL_TO_STRING: {
                    return element.getSymbol() + " ( " + element.getName() + ", " + element.getIsotopeDistribution().getNominalMass() + " )";
                }
            }
            return element.getSymbol();
        }
    }
}
