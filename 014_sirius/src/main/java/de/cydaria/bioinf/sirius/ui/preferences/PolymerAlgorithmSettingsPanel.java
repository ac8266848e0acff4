/*
 * Holds the decomposition settings of a PreferencesModel in Swing widgets: blowup, peak shift
 * tolerance, mass and abundance precision at full and minimal intensity, abundance correction, a
 * use-as-default flag, and two element alphabets (monomer and endgroup) whose rows carry
 * per-element minimum and maximum counts. updateDataFromModel copies the model into the widgets,
 * and updateModel parses the widgets back into the model. Listeners that exist only for a non-null
 * model mark it dirty and fire PreferencesChangedEvents keyed by SETTINGS_CHANGED_KEY on each
 * edit. AlphabetTable keeps min and max cells in range while they are edited, Remove deletes the
 * selected row after a confirmation, and Add opens a modal AddElementPanel that builds a new
 * element from existing ones or from a typed sequence and appends it as a row. The four
 * automatic-precision check boxes take their start state from the application's runtime
 * properties, and saveRuntimeProperties writes that state back.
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
import javax.swing.ListSelectionModel;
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

/**
 * As a PreferencesPanel, this class is driven through updateDataFromModel and updateModel; its
 * inner classes read its fields directly, while the static nested ones receive the panel, model
 * and table model through their constructors.
 */
public class PolymerAlgorithmSettingsPanel extends PreferencesPanel {
	
	/**
	 * Preferences model this panel reads and writes; it may be null, in which case loading, saving
	 * and every dirty-marking path are skipped.
	 */
	private PreferencesModel model;

	/**
	 * Public entry to the inherited firePreferencesChangedEvent, so code outside this class can
	 * raise the same event the panel raises after its own edits.
	 */
	public void firePreferencesChanged(PreferencesChangedEvent event) {
		firePreferencesChangedEvent(event);
	}
	
	/**
	 * Key attached to every PreferencesChangedEvent this panel fires, whether the event comes from
	 * text fields, table cells, the default check box or added and removed elements.
	 */
	public final static String SETTINGS_CHANGED_KEY = "algorithmSettingsChanged";
	protected Log log = AbstractComponentManager.getLogManager().getLog(getClass());
	
	// GUI components
	private JTextField tfdMassPrecisionAtFullIntensity = new JTextField(8);
	/**
	 * Each automatic check box pairs with the text field above it: when the box is selected,
	 * initializeListeners disables that field, and the getters and updateModel take the automatic
	 * value instead of the text.
	 */
	private JCheckBox cbxAutomaticMassPrecisionAtFullIntensity;
	private JTextField tfdMassPrecisionAtMinIntensity = new JTextField(8);
	private JCheckBox cbxAutomaticMassPrecisionAtMinIntensity;
	private JTextField tfdAbundancePrecisionAtFullIntensity = new JTextField(8);
	private JCheckBox cbxAutomaticAbundancePrecisionAtFullIntensity;
	private JTextField tfdAbundancePrecisionAtMinIntensity = new JTextField(8);
	private JCheckBox cbxAutomaticAbundancePrecisionAtMinIntensity;
	/**
	 * Parsed as a double by updateModel; unlike the precision values, it has no automatic
	 * alternative.
	 */
	private JTextField tfdAbundanceCorrection = new JTextField(8);
	private JTextField tfdDecompBlowup = new JTextField(8);
	private JTextField tfdPeakShiftTolerance = new JTextField(8);
	/**
	 * Field initializers run in declaration order, so both models exist before the tables that
	 * wrap them are built; AlphabetTableModel.setData later finds its own table by comparing
	 * models.
	 */
	private AlphabetTableModel alphabetModel = new AlphabetTableModel();
	private AlphabetTableModel endgroupAlphabetModel = new AlphabetTableModel();
	private AlphabetTable tblAlphabet = new AlphabetTable(alphabetModel);
	private AlphabetTable tblEndgroupAlphabet = new AlphabetTable(endgroupAlphabetModel);
	/**
	 * One isotope table is shared by both alphabet tables; whichever table's selection changed
	 * last decides which element it shows.
	 */
	private TablePanel pnlIsotopes = new TablePanel();
	private JButton btnAdd1;
	private JButton btnAdd2;
	private JButton btnRemove1;
	private JButton btnRemove2;
	/**
	 * Its state is stored in the model as the default-settings flag by updateModel and restored
	 * from it by updateDataFromModel.
	 */
	private JCheckBox cbxUseDefault = new JCheckBox("Use this as default and don't ask again", false);

	/**
	 * Default Constructor.
	 */
	public PolymerAlgorithmSettingsPanel() {
		// With no model, updateModel and updateDataFromModel do nothing and no dirty-marking
		// listener is attached, so the panel only edits its own widgets.
		this(null);
	}
	
	/**
	 * Constructor for {@code PolymerAlgorithmSettingsPanel}.
	 * 
	 * @param model
	 *            the model of the preferences connected to this panel
	 */
	public PolymerAlgorithmSettingsPanel(PreferencesModel model) {
		// Order matters: initializeComponents creates the buttons and check boxes the later steps
		// use, updateDataFromModel fills the widgets before any document listener exists so that
		// loading does not dirty the model, and initComponentsStates runs after
		// initializeListeners so that setting the check boxes already enables or disables their
		// text fields.
		this.model = model;
		initializeComponents();
		updateDataFromModel();
		initializeListeners();
		initComponentsStates();
	}

    /*
	* (non-Javadoc)
	* @see de.cydaria.bioinf.commons.ui.preferences.PreferencesPanel#updateModel()
	*/
	public void updateModel() {
		// With a null model this does nothing. Symbols, minimas and maximas come from each table
		// in row order, so index i refers to the same element in all three lists.
		// Non-numeric text fields throw NumberFormatException, and nothing here catches it.
		if (model != null) {
			// Symbols are read directly from the table rows, in the same row order that
			// getAlphabet uses.
			List<String> alphabetSymbols = new ArrayList<String>();
			Vector dataVector = alphabetModel.getDataVector();
			for (int i = 0; i < dataVector.size(); i++) {
				// Each data row is a Vector whose cell 0 holds the ElementWrapper placed there by
				// setData or by the add dialog; cells 1 and 2 hold the min and the max.
				alphabetSymbols.add(((ElementWrapper) ((Vector) dataVector.elementAt(i)).elementAt(0)).getElement().getSymbol());
			}
			model.setDecompositionAlphabetSymbols(alphabetSymbols);
			// The getters normalize cell contents: minimas become non-negative integers, and
			// unusable maximas become Integer.MAX_VALUE, as traced in getAlphabetMinimas and
			// getAlphabetMaximas.
			model.setDecompositionAlphabetMinimas(getAlphabetMinimas());
			model.setDecompositionAlphabetMaximas(getAlphabetMaximas());
			List<String> endgroupAlphabetSymbols = new ArrayList<String>();
			for (Element element : getEndgroupAlphabet()) {
				endgroupAlphabetSymbols.add(element.getSymbol());
			}
			model.setDecompositionEndgroupAlphabetSymbols(endgroupAlphabetSymbols);
			model.setDecompositionEndgroupAlphabetMinimas(getEndgroupAlphabetMinimas());
			model.setDecompositionEndgroupAlphabetMaximas(getEndgroupAlphabetMaximas());
			model.setDecompositionBlowup(Double.parseDouble(getDecompositionBlowup()));
			model.setPeakShiftTolerance(Double.parseDouble(getPeakShiftTolerance()));

			// An automatic full-intensity mass precision ignores the text field and copies the
			// model's mass error.
			boolean isAutomaticMassPrecisionAtFullIntensitySelected = isAutomaticMassPrecisionAtFullIntensitySelected();
			double massPrecisionAtFullIntensity;
			if (isAutomaticMassPrecisionAtFullIntensitySelected) {
				massPrecisionAtFullIntensity = model.getMassError();
			} else {
				massPrecisionAtFullIntensity = Double.parseDouble(getMassPrecisionAtFullIntensity());
			}
			model.setMassPrecisionAtFullIntensity(massPrecisionAtFullIntensity);
			
			// getMassPrecisionAtMinIntensity already returns the multiplier times the manual full
			// value when only the min box is automatic; when both boxes are automatic it returns
			// the bare multiplier, so it is scaled here. Example: a multiplier of 1.5 and a mass
			// error of 2.0 give 3.0. With the min box cleared, the typed text is used as is.
			double massPrecisionAtMinIntensity = Double.parseDouble(getMassPrecisionAtMinIntensity());
			if (isAutomaticMassPrecisionAtFullIntensitySelected && isAutomaticMassPrecisionAtMinIntensitySelected()) {
				massPrecisionAtMinIntensity *= massPrecisionAtFullIntensity;
			}
			model.setMassPrecisionAtMinIntensity(massPrecisionAtMinIntensity);
			
			// Same scheme as the mass precision: an automatic full value takes the model's
			// abundance error, and an automatic min is scaled here only when the full value is
			// automatic too.
			boolean isAutomaticAbundancePrecisionAtFullIntensitySelected = isAutomaticAbundancePrecisionAtFullIntensitySelected();
			double abundancePrecisionAtFullIntensity;
			if (isAutomaticAbundancePrecisionAtFullIntensitySelected) {
				abundancePrecisionAtFullIntensity = model.getAbundanceError();
			} else {
				abundancePrecisionAtFullIntensity = Double.parseDouble(getAbundancePrecisionAtFullIntensity());
			}
			model.setAbundancePrecisionAtFullIntensity(abundancePrecisionAtFullIntensity);
			
			// Example: with both boxes automatic, a multiplier of 9 and an abundance error of 0.05
			// store about 0.45.
			double abundancePrecisionAtMinIntensity = Double.parseDouble(getAbundancePrecisionAtMinIntensity());
			if (isAutomaticAbundancePrecisionAtFullIntensitySelected && isAutomaticAbundancePrecisionAtMinIntensitySelected()) {
				abundancePrecisionAtMinIntensity *= abundancePrecisionAtFullIntensity;
			}
			model.setAbundancePrecisionAtMinIntensity(abundancePrecisionAtMinIntensity);
			
			model.setAbundanceCorrection(Double.parseDouble(getAbundanceCorrection()));
			model.setDefaultAlgorithmSettingsUsed(cbxUseDefault.isSelected());
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see de.cydaria.bioinf.commons.ui.preferences.PreferencesPanel#updateDataFromModel()
	 */
	public void updateDataFromModel() {
		// Any setText here fires the document listeners and marks the model dirty.
		if (model != null) {
			// The three lists are matched by index, because setData reads min and max at the same
			// index as each element, so each non-null list must be at least as long as the
			// alphabet; null min or max lists fall back to 0 and "infinity".
			List<Element> alphabet = model.getDecompositionAlphabet();
			List<Integer> alphabetMin = model.getDecompositionAlphabetMinimas();
			List<Integer> alphabetMax = model.getDecompositionAlphabetMaximas();
			// JTable inherits Container.removeAll, which removes child components such as an
			// active cell editor; the rows themselves are replaced by setData.
			tblAlphabet.removeAll();
			alphabetModel.setData(alphabet, alphabetMin, alphabetMax);
			// The endgroup table is reloaded in the same way from the model's endgroup lists.
			endgroupAlphabetModel.setData(model.getDecompositionEndgroupAlphabet(), model.getDecompositionEndgroupAlphabetMinimas(), model.getDecompositionEndgroupAlphabetMaximas());
			setDecompositionBlowup(Double.toString(model.getDecompositionBlowup()));
			setPeakShiftTolerance(Double.toString(model.getPeakShiftTolerance()));
			setMassPrecisionAtFullIntensity(Double.toString(model.getMassPrecisionAtFullIntensity()));
			setMassPrecisionAtMinIntensity(Double.toString(model.getMassPrecisionAtMinIntensity()));
			setAbundancePrecisionAtFullIntensity(Double.toString(model.getAbundancePrecisionAtFullIntensity()));
			setAbundancePrecisionAtMinIntensity(Double.toString(model.getAbundancePrecisionAtMinIntensity()));
			setAbundanceCorrection(Double.toString(model.getAbundanceCorrection()));
			// The automatic-precision check boxes are not loaded here; their state comes from the
			// runtime properties in initComponentsStates.
			cbxUseDefault.setSelected(model.isDefaultAlgorithmSettingsUsed());
		}
	}		
	
	/**
	 * Sets the text for JTextField in the decomposition parameters section.
	 * 
	 * @param decompositionBlowup
	 *            text as {@code String} to be used
	 */
	public void setDecompositionBlowup(String decompositionBlowup) {
		tfdDecompBlowup.setText(decompositionBlowup);
	}
	
	/**
	 * Returns the text from the decomposition parameters section.
	 * 
	 * @return {@code String} in JTextField in decomposition parameter section
	 */
	public String getDecompositionBlowup() {
		return tfdDecompBlowup.getText();
	}
	
	/**
	 * Sets the text for JTextField in the decomposition parameters section.
	 * 
	 * @param peakShiftTolerance
	 *            text as {@code String} to be used 
	 */
	public void setPeakShiftTolerance(String peakShiftTolerance) {
		tfdPeakShiftTolerance.setText(peakShiftTolerance);
	}
	
	/**
	 * Returns the text from the decomposition parameters section.
	 * 
	 * @return {@code String} in JTextField in decomposition parameter section
	 */
	public String getPeakShiftTolerance() {
		return tfdPeakShiftTolerance.getText();
	}
	
	/**
	 * Sets the text for JTextField in the section with decomposition parameters.
	 * 
	 * @param massPrecisionAtFullIntensity
	 *            {@code String} value for a mass error
	 */
	public void setMassPrecisionAtFullIntensity(String massPrecisionAtFullIntensity) {
		tfdMassPrecisionAtFullIntensity.setText(massPrecisionAtFullIntensity);
	}
	
	/**
	 * Returns the text from the section with decomposition parameters.
	 * 
	 * @return {@code String} value for a mass error in the section with decomposition parameters
	 */
	public String getMassPrecisionAtFullIntensity() {
		return tfdMassPrecisionAtFullIntensity.getText();
	}
	
	/**
	 * Checks whether the JCheckBox in the section for decomposition parameters is selected.
	 * 
	 * @return {@code true} if JCheckBox is selected; {@code false} otherwise
	 */
	public Boolean isAutomaticMassPrecisionAtFullIntensitySelected() {
		// Returns a boxed Boolean; callers such as updateModel unbox it.
		return cbxAutomaticMassPrecisionAtFullIntensity.isSelected();
	}
	
	/**
	 * Determines whether the {@code JCheckBox} in the decomposition parameters section is selected.
	 * 
	 * @param isSelected
	 *            the value to be displayed by the {@code JCheckBox}
	 */
	public void setAutomaticMassPrecisionAtFullIntensitySelected(boolean isSelected) {
		cbxAutomaticMassPrecisionAtFullIntensity.setSelected(isSelected);
	}
	
	/**
	 * Sets the text for JTextField in the section with decomposition parameters.
	 * 
	 * @param massPrecisionAtMinIntensity
	 *            the {@code String} value of the mass error at minimal intensity
	 */
	public void setMassPrecisionAtMinIntensity(String massPrecisionAtMinIntensity) {
		tfdMassPrecisionAtMinIntensity.setText(massPrecisionAtMinIntensity);
	}
	
	/**
	 * Returns the text from the section with decomposition parameters.
	 * 
	 * @return {@code String} value for the mass error at minimal intensity
	 */
	public String getMassPrecisionAtMinIntensity() {
		// Builds the text that updateModel parses. Example: with the min box automatic, the full
		// box manual at "2.0" and a configured multiplier of 1.5, the result is "3.0". With both
		// boxes automatic the result is just "1.5", and with the min box manual it is the field's
		// own text.
		String strPrecisionMin = null;
		if (isAutomaticMassPrecisionAtMinIntensitySelected()) {
			// The multiplier comes from the application configuration under this key, not from the
			// model.
			Double precisionMin = AbstractComponentManager.getConfiguration().getDouble("ScoringParameterMassPrecisionFull2MinMultiplier");
			if (!isAutomaticMassPrecisionAtFullIntensitySelected()) {
				// A non-numeric manual full value makes parseDouble throw NumberFormatException
				// out of this getter.
				double precisionFull = Double.parseDouble(getMassPrecisionAtFullIntensity());
				precisionMin *= precisionFull;
			}
			strPrecisionMin = Double.toString(precisionMin);
		} else {
			strPrecisionMin = tfdMassPrecisionAtMinIntensity.getText();
		}
		return strPrecisionMin;
	}
	
	/**
	 * Checks whether the {@code JCheckBox} in the decomposition parameters section is selected.
	 * 
	 * @return {@code true} if {@code JCheckBox} is selected; {@code false} otherwise
	 */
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
	
	public String getAbundancePrecisionAtMinIntensity() {
		// Mirrors getMassPrecisionAtMinIntensity, using the abundance check boxes, the abundance
		// text fields and the abundance configuration multiplier.
		String strPrecisionMin = null;
		if (isAutomaticAbundancePrecisionAtMinIntensitySelected()) {
			Double precisionMin = AbstractComponentManager.getConfiguration().getDouble("ScoringParameterAbundancePrecisionFull2MinMultiplier");
			if (!isAutomaticAbundancePrecisionAtFullIntensitySelected()) {
				double precisionFull = Double.parseDouble(getAbundancePrecisionAtFullIntensity());
				precisionMin *= precisionFull;
			}
			strPrecisionMin = Double.toString(precisionMin);
		} else {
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
	
	/**
	 * Sets the text for JTextField in the section with decomposition parameters.
	 * 
	 * @param abundancePrecisionAtMinIntensity
	 *            the {@code String} value of the abundance error at minimal intensity
	 */
	public void setAbundancePrecisionAtMinIntensity(String abundancePrecisionAtMinIntensity) {
		tfdAbundancePrecisionAtMinIntensity.setText(abundancePrecisionAtMinIntensity);
	}
	
	public void setAbundancePrecisionAtFullIntensity(String abundancePrecisionAtFullIntensity) {
		tfdAbundancePrecisionAtFullIntensity.setText(abundancePrecisionAtFullIntensity);
	}
	
	/**
	 * Sets the data of the monomer alphabet table.
	 * 
	 * @param alphabet
	 *           elements to be displayed
	 * @param alphabetMin
	 *           minimal counts of the elements
	 * @param alphabetMax
	 *           maximal counts of the elements
	 */
	public void setAlphabet(List<Element> alphabet, List<Integer> alphabetMin, List<Integer> alphabetMax) {
		// removeAll only affects child components of the table; the rows are replaced by setData,
		// which needs min and max lists that are null or at least as long as the alphabet.
		tblAlphabet.removeAll();
		alphabetModel.setData(alphabet, alphabetMin, alphabetMax);		
	}

	/**
	 * Sets the data of the endgroup alphabet table.
	 */
	public void setEndgroupAlphabet(List<Element> alphabet, List<Integer> alphabetMin, List<Integer> alphabetMax) {
		// Same as setAlphabet, applied to the endgroup table and its model.
		tblEndgroupAlphabet.removeAll();
		endgroupAlphabetModel.setData(alphabet, alphabetMin, alphabetMax);
	}
	
	public void setDefaultSettingsUsed(boolean useDefault) {
		cbxUseDefault.setSelected(useDefault);
	}
	
	public boolean isDefaultSettingsUsed() {
		return cbxUseDefault.isSelected();
	}
	
	/**
	 * Unwraps the Element from cell 0 of each row, in table order; the list is built fresh, so
	 * changing it does not change the table.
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
	 * Same unwrapping as getAlphabet, applied to the endgroup table.
	 */
	public List<Element> getEndgroupAlphabet() {
		List<Element> alphabet = new ArrayList<Element>();
		Vector dataVector = endgroupAlphabetModel.getDataVector();
		for (int i = 0; i < dataVector.size(); i++) {
			alphabet.add(((ElementWrapper) ((Vector) dataVector.elementAt(i)).elementAt(0)).getElement());
		}
		return alphabet;
	}
	
	/**
	 * Cells hold Integers after loading but may hold Strings typed into the cell editor, so both
	 * are accepted. Example: 4 stays 4, "7" becomes 7, and "abc" or a null cell becomes 0.
	 */
	public List<Integer> getAlphabetMinimas() {
		List<Integer> alphabetMin = new ArrayList<Integer>();
		Vector dataVector = alphabetModel.getDataVector();
		for (int i = 0; i < dataVector.size(); i++) {
			Object min = ((Vector) dataVector.elementAt(i)).elementAt(1);
			int minParsed = 0;
			if (min instanceof Integer) {
				minParsed = (Integer) min;
			} else if (min instanceof String) {
				try {
					minParsed = Integer.parseInt((String) min);
				} catch (NumberFormatException e) {
					minParsed = 0;
				}
			}
			// Negative numbers are clamped so that the list never holds a value below 0. Example:
			// "-3" becomes 0.
			alphabetMin.add(minParsed < 0 ? 0 : minParsed);
		}
		return alphabetMin;
	}
	
	/**
	 * Same normalization as getAlphabetMinimas, applied to the endgroup table.
	 */
	public List<Integer> getEndgroupAlphabetMinimas() {
		List<Integer> alphabetMin = new ArrayList<Integer>();
		Vector dataVector = endgroupAlphabetModel.getDataVector();
		for (int i = 0; i < dataVector.size(); i++) {
			Object min = ((Vector) dataVector.elementAt(i)).elementAt(1);
			int minParsed = 0;
			if (min instanceof Integer) {
				minParsed = (Integer) min;
			} else if (min instanceof String) {
				try {
					minParsed = Integer.parseInt((String) min);
				} catch (NumberFormatException e) {
					minParsed = 0;
				}
			}
			alphabetMin.add(minParsed < 0 ? 0 : minParsed);
		}
		return alphabetMin;
	}
	
	public List<Integer> getAlphabetMaximas() {
		List<Integer> alphabetMax = new ArrayList<Integer>();
		// Each row's max is checked against the normalized min at the same index, so the minimas
		// are computed first.
		List<Integer> alphabetMin = getAlphabetMinimas();
		Vector dataVector = alphabetModel.getDataVector();
		for (int i = 0; i < dataVector.size(); i++) {
			Object max = ((Vector) dataVector.elementAt(i)).elementAt(2);
			int maxParsed = 0;			
			if (max instanceof Integer) {
				maxParsed = (Integer) max;
			} else if (max instanceof String) {
				try {
					maxParsed = Integer.parseInt((String) max);
				} catch (NumberFormatException e) {
					// Text that is not an integer, including the "infinity" placed by setData and
					// by the add dialog, becomes Integer.MAX_VALUE.
					maxParsed = Integer.MAX_VALUE;
				}
			}
			// A max below its row's min or below 0 becomes Integer.MAX_VALUE. Example: min 3 and
			// max 2 give MAX_VALUE, and min 0 and max 5 give 5. A null cell leaves 0, which is
			// kept only when the min is 0.
			alphabetMax.add((maxParsed >= alphabetMin.get(i) && maxParsed >= 0) ? maxParsed : Integer.MAX_VALUE);
		}
		return alphabetMax;
	}
	
	public List<Integer> getEndgroupAlphabetMaximas() {
		List<Integer> alphabetMax = new ArrayList<Integer>();
		// Same rule as getAlphabetMaximas, applied to the endgroup table.
		List<Integer> alphabetMin = getEndgroupAlphabetMinimas();
		Vector dataVector = endgroupAlphabetModel.getDataVector();
		for (int i = 0; i < dataVector.size(); i++) {
			Object max = ((Vector) dataVector.elementAt(i)).elementAt(2);
			int maxParsed = 0;			
			if (max instanceof Integer) {
				maxParsed = (Integer) max;
			} else if (max instanceof String) {
				try {
					maxParsed = Integer.parseInt((String) max);
				} catch (NumberFormatException e) {
					maxParsed = Integer.MAX_VALUE;
				}
			}
			alphabetMax.add((maxParsed >= alphabetMin.get(i) && maxParsed >= 0) ? maxParsed : Integer.MAX_VALUE);
		}
		return alphabetMax;
	}
	
	/**
	 * Removes the selected row of one alphabet table; one instance serves each table, and the
	 * model it holds may be null.
	 */
	@SuppressWarnings("serial")
	private static class RemoveButtonAction extends AbstractCustomAction {
		private PolymerAlgorithmSettingsPanel mainPanel;
		private AlphabetTable alphabetTable;
		private PreferencesModel model;
		private AlphabetTableModel alphabetModel; 
		/**
		 * The table and the table model passed here must belong together, because rows are read
		 * from the model at the table's selected index.
		 */
		public RemoveButtonAction(AlphabetTable aTable, AlphabetTableModel aModel, PreferencesModel model, PolymerAlgorithmSettingsPanel panel) {
			super("Remove", "Remove selected element", KeyEvent.VK_R);
			alphabetTable = aTable;
			alphabetModel = aModel;
			this.model = model;
			mainPanel = panel;			
		}	
		@Override
		public void actionPerformed(ActionEvent e) {
			// Ending any active edit first lets AlphabetTable.editingStopped apply or reset the
			// pending value while the row indices still refer to the edited row. The event source
			// must be the cell editor, because editingStopped casts it.
			if (alphabetTable.isEditing()) {
				alphabetTable.editingStopped(new ChangeEvent(alphabetTable.getCellEditor()));
			}
			System.out.println("source = " + e.getSource());
			// Without a selection, getSelectedRow is -1 and nothing happens.
			int selectedRow = alphabetTable.getSelectedRow();			
			if (selectedRow >= 0 && selectedRow < alphabetTable.getRowCount()) {
				// Cell 0 holds the ElementWrapper, so the confirm dialog shows its full string,
				// and the same object becomes the event source.
				Object elementToRemove = ((Vector) alphabetModel.getDataVector().elementAt(selectedRow)).elementAt(0);					
				if (JOptionPane.showConfirmDialog(null,	"Do you want to remove " + elementToRemove + " ?", "Remove Element?", JOptionPane.YES_NO_OPTION) 
						== JOptionPane.YES_OPTION) {						
					// removeRow raises a table event with no specific column, which
					// AlphabetTable.tableChanged does not treat as an edit, so dirtiness and the
					// event are raised here.
					alphabetModel.removeRow(selectedRow);
					if (model != null) {
						model.setDirty(true);
					}
					mainPanel.firePreferencesChangedEvent(new PreferencesChangedEvent(elementToRemove, SETTINGS_CHANGED_KEY));
				}
			}
		}

	}
	
	/**
	 * Opens the add-element dialog for one alphabet table; the dialog adds its row to the table
	 * model given here.
	 */
	@SuppressWarnings("serial")
	private static class AddButtonAction extends AbstractCustomAction {
		private PolymerAlgorithmSettingsPanel mainPanel;
		private PreferencesModel model;
		private AlphabetTableModel alphabetModel;
		private List<Element> alphabet; 
		public AddButtonAction(List<Element> alphabet, AlphabetTableModel alphabetModel, PreferencesModel model, PolymerAlgorithmSettingsPanel panel) {
			super("Add", "Add new element", KeyEvent.VK_A);
			this.alphabet = alphabet;
			this.alphabetModel = alphabetModel;
			this.model = model;
			mainPanel = panel;			
		}	
		@Override
		public void actionPerformed(ActionEvent e) {
			// The dialog is built and shown in a later event-queue task, so this action returns
			// before the modal dialog blocks.
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					JDialog dialog = DefaultDialog.createNewDialog();
					dialog.setTitle("Alphabet Element");
					// Comparing table models tells which alphabet this button serves, so the
					// dialog checks new names, symbols and sequences against that table's current
					// rows.
					List<Element> currentAlphabet = alphabetModel == mainPanel.alphabetModel ? mainPanel.getAlphabet() : mainPanel.getEndgroupAlphabet();
					AddElementPanel panel = new AddElementPanel(dialog, currentAlphabet, alphabetModel, model, mainPanel);
					dialog.add(panel, BorderLayout.CENTER);
					dialog.pack();
					int x = 0;
					int y = 0;
					// Centers the dialog on its parent when it has one, and otherwise on the
					// screen. Example: a 300 by 200 dialog on a 1920 by 1080 screen lands at (810,
					// 440).
					if (dialog.getParent() != null) {
						Container parent = dialog.getParent();
						x = parent.getX() + parent.getWidth() / 2;
						y = parent.getY() + parent.getHeight() / 2;
					} else {
						Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
						x = d.width / 2;
						y = d.height / 2;
					}
					dialog.setLocation(x - dialog.getWidth() / 2, y - dialog.getHeight() / 2);
					// Modality is set before setVisible, so that call blocks until OK or Cancel
					// disposes the dialog.
					dialog.setModal(true);
					dialog.setVisible(true);
				}
			});
		}
	}
	
	/**
	 * Initializes components of this panel.
	 */
	private void initializeComponents() {
		// HTML label text shared by all four automatic check boxes.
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
		JLabel lblNote = new JLabel("<html><body><sup>1</sup> - at full intensity, <sup>0</sup> - at minimal intensity</body></html>");
				
		final String massErrorUnits = "<html><body>ppm</body></html>";
		final String abundanceErrorUnits = "<html><body>%</body></html>";
		
		// panel for the decomposition parameters
		DefaultPanel pnlDecompositionParameters = new DefaultPanel("Decomposition Parameters");
		// and inside this panel
		// non-editable fields
		JLabel lblDecompBlowup = new JLabel("<html><body>Blowup</body></html>");
		JLabel lblPeakShiftTolerance = new JLabel("<html><body>Peak Shift Tolerance in Da</body></html>");
		JLabel lblAlphabet = new JLabel("<html><body>Monomer Alphabet</body></html>");
		JLabel lblEndgroupAlphabet = new JLabel("<html><body>Endgroup Alphabet</body></html>");
		final JLabel lblIsotopes = new JLabel("<html><body>Isotopes:</body></html>");
		
		
		// tables		
		
		tblAlphabet.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// Single selection on both tables keeps getSelectedRow meaningful for the remove actions
		// and the isotope panel.
		tblEndgroupAlphabet.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		final JPanel pnlAlphabet = new JPanel();
		final JPanel pnlEndgroupAlphabet = new JPanel();
		// Each table sits in a plain panel inside the scroll pane instead of being the viewport
		// view, so JTable does not install its header there; the header is appended to the panel
		// by hand below.
		JScrollPane scpAlphabet = new JScrollPane(pnlAlphabet);
		JScrollPane scpEndgroupAlphabet = new JScrollPane(pnlEndgroupAlphabet);
		JScrollPane scpIsotopes = new JScrollPane(pnlIsotopes);
		
		// action and buttons
		btnAdd1 = new JButton(new AddButtonAction(getAlphabet(), alphabetModel, model, this));
		// Each alphabet gets its own add and remove actions bound to its table model; the remove
		// buttons start disabled in initComponentsStates.
		btnAdd2 = new JButton(new AddButtonAction(getEndgroupAlphabet(), endgroupAlphabetModel, model, this));
		btnRemove1 = new JButton(new RemoveButtonAction(tblAlphabet, alphabetModel, model, this));	
		btnRemove2 = new JButton(new RemoveButtonAction(tblEndgroupAlphabet, endgroupAlphabetModel, model, this));	
		cbxUseDefault.setMnemonic(KeyEvent.VK_U);
		
		// panel for alphabet table
		DefaultFormBuilder builder = UIUtils.createBuilder(pnlAlphabet);
		// FormLayout specs: "f:d:g" is one column that fills, takes the default size and grows.
		// The rows are the header at preferred size, then the table filling the rest.
		UIUtils.appendColumns(builder, "f:d:g");
		UIUtils.appendRows(builder, "p, f:d:g");
		builder.append(tblAlphabet.getTableHeader());
		builder.nextLine();
		builder.append(tblAlphabet);
		
		// panel for endgroup alphabet table
		builder = UIUtils.createBuilder(pnlEndgroupAlphabet);
		UIUtils.appendColumns(builder, "f:d:g");
		UIUtils.appendRows(builder, "p, f:d:g");
		builder.append(tblEndgroupAlphabet.getTableHeader());
		builder.nextLine();
		builder.append(tblEndgroupAlphabet);
		
		// layout for panel for decomposition parameters
		builder = UIUtils.createBuilder(pnlDecompositionParameters);
		// A label column, a gap, then a growing field column; components appended with span 3
		// cover all three.
		UIUtils.appendColumns(builder, "l:p, lbl_comp_gap, f:d:g");
		// Rows alternate between components and gaps, so each nextLine(2) skips a gap row to reach
		// the next component row; the two f:d:g rows let both alphabet tables share the spare
		// height.
		UIUtils.appendRows(builder, "p, unrelated_gap, p, unrelated_gap, p, related_gap, f:d:g,"
				+ " related_gap, max(15dlu;p), unrelated_gap, p, related_gap, f:d:g, related_gap, max(15dlu;p)");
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
		builder.append(ButtonBarFactory.buildRightAlignedBar(btnAdd1, btnRemove1), 3);
		builder.nextLine(2);
		builder.append(lblEndgroupAlphabet, 3);
		builder.nextLine(2);
		builder.append(scpEndgroupAlphabet, 3);
		builder.nextLine(2);
		builder.append(ButtonBarFactory.buildRightAlignedBar(btnAdd2, btnRemove2), 3);		
		
		// main layout
		builder = UIUtils.createBuilder(this);
		// The whole panel is one growing column: the decomposition section takes the spare height,
		// and the default check box sits below it.
		UIUtils.appendColumns(builder, "f:d:g");
		UIUtils.appendRows(builder, "f:d:g, unrelated_gap, p, unrelated_gap, p, unrelated_gap");
		builder.append(pnlDecompositionParameters);
		builder.nextLine(2);
		builder.append(cbxUseDefault);

		// Preferred size of 400 by 600 pixels, used by any layout that honors preferred sizes.
		setPreferredSize(new Dimension(400, 600));
	}
	
	/**
	 * Table for one alphabet that edits the min and max cells in place. A click clears placeholder
	 * values before editing starts, and the overridden editingStopped checks each committed value,
	 * resets bad input to the column default and keeps min no greater than max.
	 */
	private class AlphabetTable extends JTable {
		/**
		 * Column defaults: 0 for min, and Integer.MAX_VALUE (shown as "infinity") for max.
		 */
		private  final static int MIN_DEFAULT_VALUE = 0;
		private  final static int MAX_DEFAULT_VALUE = Integer.MAX_VALUE;

		public AlphabetTable(TableModel model) {
			// super(model) already calls tableChanged while the model has no columns, which is why
			// tableChanged checks the column count first.
			super(model);
			initListeners();
		}
		
		private void initListeners() {
			// Clicking any cell first commits a running edit, then opens the clicked cell for
			// editing.
			addMouseListener(new MouseAdapter() {

				@Override
				public void mouseClicked(MouseEvent e) {
					AlphabetTable source = (AlphabetTable) e.getSource();
					if (source.isEditing()) {
						source.editingStopped(new ChangeEvent(source.getCellEditor()));
					}
					int column = source.getSelectedColumn();
					int row = source.getSelectedRow();
					// Only the min and max cells are editable, so a click on the element column
					// just selects the row.
					if (row >= 0 && source.isCellEditable(row, column)) {
						try {
							int val = parseCellEntry(source.getValueAt(row, column));
							// Placeholder values are cleared so that typing starts from an empty
							// cell. Example: a min of 0 or a max of "infinity" (parsed as
							// Integer.MAX_VALUE) is blanked, while a min of 3 is kept; text that
							// does not parse is blanked too.
							if (val <= 0 || val == Integer.MAX_VALUE) {								
								source.setValueAt("", row, column);
							}	
						} catch (ParseCellException ex) {
							source.setValueAt("", row, column);
						} catch (EmptyCellException ex) { }
						// editCellAt opens the editor on whatever the cell now holds; a null cell
						// is left as is.
						source.editCellAt(row, column);
					} 					
				}
				
			});
		}
		
		/**
		 * Checks a committed value before it reaches the model. Example: with max 5, a typed min
		 * of 8 stores 5 in the min cell. A typed 0, a negative number, "abc" or an empty entry
		 * resets min to 0 or max to MAX_VALUE. A typed max below the min becomes the min.
		 */
		@Override
		public void editingStopped(ChangeEvent e) {
			// Row and column are read before the editor is stopped or cancelled, because the
			// editing row and column are reset afterwards.
			int column = getEditingColumn();
			int row = getEditingRow();
			
			try {
				// The event source must be the TableCellEditor; the click listener and
				// RemoveButtonAction pass getCellEditor() for that reason.
				int value = parseCellEntry(((TableCellEditor)e.getSource()).getCellEditorValue());
				if (value <= 0 || value == Integer.MAX_VALUE) {
					cancelEditing(row, column, e);
				} else {
					// Column 1 is compared with column 2 and column 2 with column 1; a max cell
					// holding "infinity" parses as Integer.MAX_VALUE, so any positive min passes.
					int compare = parseCellEntry(getValueAt(row, (column == 1) ? 2 : 1));
					if ((column == 1 && value > compare) || (column == 2 && compare > value)) {
						// The cell gets the other column's value and the edit is cancelled, so the
						// typed value is discarded.
						setValueAt(compare, row, column);
						super.editingCanceled(e);
					} else {
						super.editingStopped(e);
					}
				}
			} catch (ParseCellException ex) {
				// Either exception, whether from the typed value or from the other column's cell,
				// resets the edited cell to its column default.
				cancelEditing(row, column, e);
			} catch (EmptyCellException ex) {
				cancelEditing(row, column, e);
			} 
		}
		
		/**
		 * Writes the column default through setValueAt, which raises a cell update and so marks
		 * the model dirty, then drops the editor's value with editingCanceled.
		 */
		private void cancelEditing(int row, int column, ChangeEvent e) {
			if (column == 1) {
				setValueAt(MIN_DEFAULT_VALUE, row, column);
			} else if (column == 2) {
				setValueAt(MAX_DEFAULT_VALUE, row, column);
			}
			super.editingCanceled(e);
		}
		
		/**
		 * On each model event, the min and max columns, when present, get fresh renderers before
		 * JTable handles the event itself.
		 */
		@Override
		public void tableChanged(TableModelEvent e) {
			// No columns exist during JTable construction or before the first setData, and
			// getColumn would throw for a missing header.
			if (getColumnCount() > 0) {
				// Shows min cells as integers; negative or unparsable values display as 0, and the
				// underlying cell value is left unchanged.
				getColumn("min").setCellRenderer(new DefaultTableCellRenderer() {

					@Override
					public void setValue(Object value) {
						try {
							int val = parseCellEntry(value);
							if (val < 0) {
								setText(Integer.toString(MIN_DEFAULT_VALUE));
							} else {
								setText(Integer.toString(val));
							}
						} catch (EmptyCellException e) {
						} catch (ParseCellException e) {
							setText(Integer.toString(MIN_DEFAULT_VALUE));
						}
					}

				});
				// Shows max cells as integers, or as "infinity" for Integer.MAX_VALUE, any prefix
				// of "infinity", negative values and unparsable values.
				getColumn("max").setCellRenderer(new DefaultTableCellRenderer() {

					@Override
					public void setValue(Object value) {
						try {
							int val = parseCellEntry(value);
							if (val < 0 || val == Integer.MAX_VALUE) {
								setText("infinity");
							} else {
								setText(Integer.toString(val));
							}
						} catch (EmptyCellException e) {
						} catch (ParseCellException e) {
							setText("infinity");
						}
					}

				});
			}
			super.tableChanged(e);
			// Only single-cell updates carry a column index of 0 or more. Structure changes from
			// setData and row inserts or removals use TableModelEvent.ALL_COLUMNS (-1), so loading
			// does not dirty the model, and the add and remove actions mark it themselves. model
			// here is the enclosing panel's field.
			if (model != null && e.getColumn() >= 0) {
				model.setDirty(true);
				firePreferencesChangedEvent(new PreferencesChangedEvent(e.getSource(), SETTINGS_CHANGED_KEY));
			} 
		}
		
		/**
		 * Turns a cell value into an int: Integers pass through, Strings are parsed, null raises
		 * EmptyCellException, and anything else raises ParseCellException.
		 */
		private int parseCellEntry(Object entry) throws ParseCellException, EmptyCellException {
			if (entry instanceof String) {
				try {
					return Integer.parseInt((String) entry);
				} catch (NumberFormatException e) {
					// Any prefix of "infinity" counts as unbounded. Example: "inf", "i" and the
					// empty string all return Integer.MAX_VALUE, while "x" or "1.5" raise
					// ParseCellException.
					if (("infinity").startsWith((String) entry)) {
						return Integer.MAX_VALUE;
					}
					throw new ParseCellException();
				}
			} else if (entry instanceof Integer) {
				return (Integer) entry;
			} else if (entry == null) {
				throw new EmptyCellException();
			} else {
				throw new ParseCellException();
			}
		}
		
		/**
		 * Both exceptions extend Throwable, so they are checked, and every caller of
		 * parseCellEntry must catch or declare them; they carry only control flow, with no
		 * message.
		 */
		@SuppressWarnings("serial")
		private class ParseCellException extends Throwable {
		}
		
		@SuppressWarnings("serial")
		private class EmptyCellException extends Throwable {
		}
	}
	
	/**
	 * One object of this class is the table model, which is used by {@code AlphabetTable}
	 * to bring the desired content into it. Only the min and max columns are editable. 
	 */
	@SuppressWarnings("serial")
	private class AlphabetTableModel extends DefaultTableModel {
		/**
		 * The column header names double as the column identifiers that JTable.getColumn looks up
		 * in AlphabetTable and in setData.
		 */
		public final static String ELEMENT_COLUMN_HEADER = "element";
		public final static String MIN_COLUMN_HADER = "min";
		public final static String MAX_COLUMN_HEADER = "max";
		
		public String[] columnHeaders = {ELEMENT_COLUMN_HEADER, MIN_COLUMN_HADER, MAX_COLUMN_HEADER};
		
		public AlphabetTableModel() { }	

		@Override
		public boolean isCellEditable(int row, int col) {
			// Column 0 (the element) is read-only; every other column accepts edits.
			if (col != 0) {
				return true;
			}
			return false;
		}
		
		/**
		 * Replaces all rows: cell 0 gets an ElementWrapper with the full-string display, cell 1
		 * gets the min (or 0), and cell 2 gets the max, with a value of Integer.MAX_VALUE stored
		 * as the text "infinity". Example: element C with min 1 and max MAX_VALUE becomes the row
		 * [wrapper of C, 1, "infinity"].
		 */
		public void setData(List<Element> alphabet, List<Integer> alphabetMin, List<Integer> alphabetMax) {
			Object [][] tableData = new Object[alphabet.size()][columnHeaders.length];
			for (int i = 0; i < alphabet.size(); i++) {
				tableData[i][0] = new ElementWrapper(alphabet.get(i), ElementWrapper.FULL_TO_STRING);
				if (alphabetMin != null) {
					tableData[i][1] = alphabetMin.get(i);
				} else {
					tableData[i][1] = AlphabetTable.MIN_DEFAULT_VALUE;
				}
				if (alphabetMax != null) {
					tableData[i][2] = (alphabetMax.get(i) < Integer.MAX_VALUE) ? alphabetMax.get(i) : "infinity";
				} else {
					tableData[i][2] = "infinity";
				}
			}
			setDataVector(tableData, columnHeaders);
			// Column widths are set after setDataVector because the table rebuilds its columns
			// from the new structure; the table is found by which one uses this model.
			JTable table = (tblAlphabet.getModel() == this) ? tblAlphabet : tblEndgroupAlphabet;
			table.getColumn(ELEMENT_COLUMN_HEADER).setPreferredWidth(150);
			table.getColumn(MIN_COLUMN_HADER).setPreferredWidth(40);
			table.getColumn(MAX_COLUMN_HEADER).setPreferredWidth(40);
		}
		
	}
	
	/**
	 * Read-only table of the selected element's isotopic peaks, with one row per peak holding its
	 * mass and abundance.
	 */
	private class TablePanel extends JPanel {

		// table data
		private DetailPanelTableModel tableModel = new DetailPanelTableModel();

		// GUI components
		private JTable tblPeaks;

		public TablePanel() {
			initComponents();
		}

		/**
		 * Initializes components of this panel.
		 */
		private void initComponents() {
			// All selection modes are switched off, so the table only displays data.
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
		 * Reloads the table from element.getIsotopicPeaks(); the renderers are reinstalled by the
		 * model's setData.
		 */
		public void updatePanel(Element element) {
			tableModel.setData(element);
		}

		/**
		 * Updates view of the table.
		 * 
		 * <p>
		 * Table displays pairs of mass and abundance values using formats: mass - 12,6f, abundance - 12,6f;
		 * 
		 */
		private void updateView() {
			// Guarded because getColumnIndex throws for a header that is not present, as happens
			// before the first data load.
			if (tblPeaks.getColumnModel().getColumnCount() > 0) {
				int columnIndex = tblPeaks.getColumnModel().getColumnIndex(DetailPanelTableModel.MASS_COLUMN_HEADER);
				tblPeaks.getColumnModel().getColumn(columnIndex).setCellRenderer(new DefaultTableCellRenderer() {

					@Override
					public void setValue(Object value) {
						if (value instanceof Double) {
							// Both columns use width 12 with six decimals in the default locale.
							// Example: 12.0 renders as "   12.000000", and a cell that is not a
							// Double renders blank.
							setText(String.format("%12.6f", value));
						} else {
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
						} else {
							setText("");
						}
					}
				});
			}
		}

		/**
		 * One object of this class is the table model, which is used by {@code TablePanel} to bring the desired content into it.
		 */
		@SuppressWarnings("serial")
		private class DetailPanelTableModel extends DefaultTableModel {

			/**
			 * The header names double as the column identifiers looked up by updateView.
			 */
			public final static String MASS_COLUMN_HEADER = "mass";
			public final static String ABUNDANCE_COLUMN_HEADER = "abundance";

			public String[] columnHeaders = { MASS_COLUMN_HEADER, ABUNDANCE_COLUMN_HEADER };

			/**
			 * Returns {@code false} for each cell that allows the user to change a value in it.
			 * 
			 * @return {@code false} for each cell
			 */
			public boolean isCellEditable(int row, int column) {
				return false;
			}

			/**
			 * The isotopic peaks of the given element will be written into the corresponding table.
			 * 
			 * @param element
			 */
			public void setData(Element element) {
				// Copies the mass and abundance of each peak into a fresh table, then calls
				// TablePanel.updateView, because setDataVector makes the table rebuild its columns
				// and drop their renderers.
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
	 * Shows an element's name, symbol, optional sequence and isotope table in a label grid.
	 */
	private class DetailsPanel extends JPanel {
		// GUI components
		private JLabel lblName = new JLabel();
		private JLabel lblSymbol = new JLabel();
		private JLabel lblSequence = new JLabel();
		private TablePanel pnlTable = new TablePanel();
		private JLabel _lblSequence;

		/**
		 * Constructor for {@code DetailsPanel}.
		 */
		public DetailsPanel() {
			initComponents();
		}

		/**
		 * Initializes components of this panel.
		 */
		private void initComponents() {
			JLabel _lblName = new JLabel("<html><body>Name:</body></html>");
			JLabel _lblSymbol = new JLabel("<html><body>Symbol:</body></html>");
			_lblSequence = new JLabel("<html><body>Sequence:</body></html>");

			DefaultFormBuilder builder = UIUtils.createBuilder(this);
			UIUtils.appendColumns(builder, "l:p, lbl_comp_gap, l:d:g");
			UIUtils.appendRows(builder, "p, related_gap," + "p, related_gap, " + "p, unrelated_gap, b:p");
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
		 * Updates content of this panel.
		 * 
		 * <p>
		 * The method updates components by data of the given object and updates data models of the embedded components (isotope peak table).
		 * 
		 * @param element
		 *            element that is displayed by this component
		 */
		public void updatePanel(Element element) {
			// The sequence label and its caption are shown only for a ComposedElement, the one
			// type here that supplies a sequence.
			lblName.setText(element.getName());
			lblSymbol.setText(element.getSymbol());
			if (element instanceof ComposedElement) {
				_lblSequence.setVisible(true);
				lblSequence.setVisible(true);
				lblSequence.setText(((ComposedElement) element).getSequence());
			} else { 
				_lblSequence.setVisible(false);
				lblSequence.setVisible(false);
			}
			pnlTable.updatePanel(element);
		}
	}
	
	/**
	 * This class is used as an interface between {@code AlphabetTable} and 
	 * {@code Element} to display elements in them using different encoding methods.
	 */
	private static class ElementWrapper {
		
		/**
		 * Display modes for toString: the alphabet tables use FULL_TO_STRING, and the element
		 * combo box in the add dialog uses SYMBOL_TO_STRING.
		 */
		public static final int NAME_TO_STRING = 0;
		public static final int SYMBOL_TO_STRING = 1;
		public static final int SEQUENCE_TO_STRING = 2;
		public static final int FULL_TO_STRING = 3;
		
		private Element element;
		private int howToString;
		
		public ElementWrapper(Element element, int howToString) {
			super();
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
			// Picks the display text by mode; unknown modes fall back to the symbol.
			switch (howToString) {
			case NAME_TO_STRING :
				return element.getName();
			case SYMBOL_TO_STRING :
				return element.getSymbol();
			case SEQUENCE_TO_STRING :
				// A ComposedElement returns its sequence; any other element falls through to the
				// FULL_TO_STRING case, since this case has no break or return on that path.
				if (element instanceof ComposedElement) {
					return ((ComposedElement) element).getSequence();
				} 
			// Full form: the symbol, the name and the nominal mass of the isotope distribution.
			// Example: symbol C, name Carbon and nominal mass 12 give "C ( Carbon, 12 )".
			case FULL_TO_STRING :
				return element.getSymbol() + " ( " + element.getName() 
					+ ", " + element.getIsotopeDistribution().getNominalMass() + " )";
			default :
				return element.getSymbol();
			}
		}
	}
	
	/**
	 * Content of the add-element dialog. In auto mode the user builds a list of (element, count)
	 * items from the combo box; in text mode the user types a sequence of symbols with optional
	 * counts. validateContents runs after each change and enables OK only when the new element,
	 * its name and its symbol are complete and not already taken.
	 */
	@SuppressWarnings("serial")
	private static class AddElementPanel extends JPanel {

		// some constants
		private static final String REGEX_INT_GREATER_ZERO = "[1-9]+\\d*";
		/**
		 * Card names of pnlCard and also the action commands of the two radio buttons, so the
		 * selected button's command names the card to show.
		 */
		private static final String AUTO_BUILDER = "auto";
		private static final String TEXT_BUILDER = "text";
		
		// GUI components
		private JButton btnOk;
		private JButton btnCancel;		
		private JButton btnAdd;
		private JButton btnRemove;
		private JTextField tfdName = new JTextField(8);
		private JTextField tfdNameT = new JTextField(8);
		private JTextField tfdSymbol = new JTextField(8);
		private JTextField tfdSymbolT = new JTextField(8);
		private JTextField tfdCount = new JTextField(3);
		private JTextField tfdSequence = new JTextField(8);
		private DefaultListModel listModel = new DefaultListModel();
		private HorizontalList lstSequence = new HorizontalList(listModel);
		private JLabel lblError = new JLabel();		
		private ButtonGroup grpRdBtn = new ButtonGroup();
		private JComboBox cmbElement = new JComboBox();
		private CardLayout cardLayout = new CardLayout();
		private JPanel pnlCard = new JPanel(cardLayout);
		private JPanel pnlAuto = new JPanel();
		private JPanel pnlText = new JPanel();
		
		private String regexElements;
		/**
		 * Names, symbols and sequences of every ComposedElement known to the data service or
		 * already in the target alphabet; composite new elements may not reuse any of them.
		 */
		private List<String> reservedSequences;
		private List<String> reservedNames;
		private List<String> reservedSymbols;
		private JDialog parentDialog;
		private List<Element> alphabetFromList;
		private AlphabetTableModel alphabetModel;
		private PreferencesModel model;
		private PolymerAlgorithmSettingsPanel panel;
		
		/**
		 * Order matters: initComponents creates the buttons that addListeners and validateContents
		 * use, updateElementsList fills the combo box, and setPresets builds regexElements, which
		 * text-mode validation needs.
		 */
		public AddElementPanel(JDialog parentDialog, List<Element> alphabet, AlphabetTableModel alphabetModel, PreferencesModel model, PolymerAlgorithmSettingsPanel panel) {
			this.parentDialog = parentDialog;
			this.alphabetFromList = alphabet;
			this.alphabetModel = alphabetModel;
			this.model = model;
			this.panel = panel;
			initComponents();
			addListeners();
			updateElementsList();
			setPresets();
		}


		private void initComponents() {
			
			// some preparations
			reservedNames = new LinkedList<String>();
			reservedSymbols = new LinkedList<String>();
			reservedSequences = new LinkedList<String>();
			
			// Plain elements are not reserved; only ComposedElement entries add their name, symbol
			// and sequence.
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
			// The current alphabet is reserved too, so names, symbols and sequences of composites
			// already in this table are blocked for new composites even when the service does not
			// list them.
			Iterator iter = alphabetFromList.iterator();
			while (iter.hasNext()) {
				Element element = (Element) iter.next();
				if (element instanceof ComposedElement) {
					reservedNames.add(element.getName());
					reservedSymbols.add(element.getSymbol());
					reservedSequences.add(((ComposedElement) element).getSequence());
				}
			} 
			
			// buttons and actions
			btnOk = new JButton(new AbstractCustomAction("OK", "Save changes and close dialog", KeyEvent.VK_O) {

				@Override
				public void actionPerformed(ActionEvent e) {
					// OK is enabled only when validateContents returns null, but the check runs
					// again here; on failure the message is shown and the dialog stays open.
					String error = validateContents();
					if (error == null) {
						String actionCommand = grpRdBtn.getSelection().getActionCommand();
						// The sequence comes from the item list in auto mode or from the text
						// field in text mode; the name and symbol fields of the same mode are used
						// below.
						String sequence = actionCommand.equals(AUTO_BUILDER) ? buildSequenceFromList() : tfdSequence.getText();
						// The data service turns the sequence into an Element, which is then given
						// the typed name and symbol.
						Element element = ComponentManager.getBiologicalDataService().getElement(sequence, true, true);
						element.setName((actionCommand.equals(AUTO_BUILDER)) ? tfdName.getText() : tfdNameT.getText());
						element.setSymbol((actionCommand.equals(AUTO_BUILDER)) ? tfdSymbol.getText() : tfdSymbolT.getText());
						// New rows start with min 0 and max "infinity", the same defaults that
						// setData uses.
						Object[] rowToAdd = { new ElementWrapper(element, ElementWrapper.FULL_TO_STRING), 0, "infinity" };
						alphabetModel.addRow(rowToAdd);
						// addRow raises a row-insert event without a column index, which
						// AlphabetTable.tableChanged does not count as an edit, so dirtiness and
						// the event are raised here.
						if (model != null) {
							model.setDirty(true);
						}
						panel.firePreferencesChangedEvent(new PreferencesChangedEvent(element, SETTINGS_CHANGED_KEY));
						// Hiding and disposing the modal dialog makes the setVisible(true) call in
						// AddButtonAction return.
						parentDialog.setVisible(false);
						parentDialog.dispose();
					} else {
						lblError.setText(error);
					}
				}

			});
			btnCancel = new JButton(new AbstractCustomAction("Cancel", "Close dialog without saving changes", KeyEvent.VK_C) {

				@Override
				public void actionPerformed(ActionEvent e) {
					parentDialog.setVisible(false);
					parentDialog.dispose();
				}

			});
			btnAdd = new JButton(new AbstractCustomAction("Add", "Add selected element", new ImageIcon(ComponentManager.getResourceManager()
					.getResourceUrl("AddElementIcon")), KeyEvent.VK_A) {

				@Override
				public void actionPerformed(ActionEvent e) {
					// Adds the chosen combo element with the typed count; an element already in
					// the list has the count added to its existing item instead of getting a
					// second item. Example: an existing item C with count 2 plus C with count 3
					// gives C5.
					if (cmbElement.getSelectedIndex() != -1) {
						// tfdCount holds a positive integer here, because validateContents
						// disables this button otherwise.
						ListItem item = new ListItem(((ElementWrapper) cmbElement.getSelectedItem()).getElement(), Integer.parseInt(tfdCount.getText()));
						boolean found = false;
						Enumeration<ListItem> _enum = listModel.elements();
						while (_enum.hasMoreElements()) {
							ListItem _item = _enum.nextElement();
							if (_item.getElement().equals(item.getElement())) {
								// With both counts positive, the sum is at least 2, and the counts
								// are merged.
								if (item.getCount() + ((ListItem) listModel.getElementAt(listModel.indexOf(_item))).getCount() >= 1) {
									((ListItem) listModel.getElementAt(listModel.indexOf(_item))).addCount(item.getCount());
								}
								found = true;
								break;
							}
						}
						if (!found) {
							listModel.addElement(item);
						}
						// addCount changes an item in place without notifying listModel, so the
						// list gets a fresh renderer and a repaint to show the new count text.
						lstSequence.setCellRenderer(new DefaultListCellRenderer());
						lstSequence.repaint();
					}

					// Name and symbol follow the list. One item with count 1 copies that element's
					// name and symbol and locks the fields. Two items, or one item with a higher
					// count, clear the fields for typing. Any other size (empty, or three or more
					// items) passes null, which also clears the fields, and leaves them editable.
					if (listModel.size() == 1 && ((ListItem) listModel.getElementAt(0)).getCount() == 1) {
						Element element = ((ListItem) listModel.getElementAt(0)).getElement();
						updateMetaData(element.getName(), element.getSymbol(), false);
					} else if (listModel.size() == 2 || (listModel.size() == 1 && ((ListItem) listModel.getElementAt(0)).getCount() > 1)) {
						updateMetaData("", "", true);
					} else {
						updateMetaData(null, null, true);
					}

					lblError.setText(validateContents());
				}

			});
			btnRemove = new JButton(new AbstractCustomAction("Remove", "Remove selected element", new ImageIcon(ComponentManager.getResourceManager().getResourceUrl(
					"RemoveElementIcon")), KeyEvent.VK_R) {

				@Override
				public void actionPerformed(ActionEvent e) {
					// Removes the selected item and recomputes name and symbol with the same rule
					// as the Add action; without a selection only the validation runs.
					if (!lstSequence.isSelectionEmpty()) {
						listModel.remove(lstSequence.getSelectedIndex());
						if (listModel.size() == 1 && ((ListItem) listModel.getElementAt(0)).getCount() == 1) {
							Element element = ((ListItem) listModel.getElementAt(0)).getElement();
							updateMetaData(element.getName(), element.getSymbol(), false);
						} else if (listModel.size() == 2 || (listModel.size() == 1 && ((ListItem) listModel.getElementAt(0)).getCount() > 1)) {
							updateMetaData("", "", true);
						} else {
							updateMetaData(null, null, true);
						}
					}

					lblError.setText(validateContents());
				}

			});

			// Labels
			JLabel lblName = new JLabel("<html><body>Name</body></html>");
			JLabel lblSymbol = new JLabel("<html><body>Symbol</body></html>");
			JLabel lblSequence = new JLabel("<html><body>Sequence</body></html>");
			JLabel lblBuilder = new JLabel("<html><body>Create new Element by:</body></html>");
			JLabel lblCount = new JLabel("<html><body>Count</body></html>");
			JLabel lblNameT = new JLabel("<html><body>Name</body></html>");
			JLabel lblSymbolT = new JLabel("<html><body>Symbol</body></html>");
			JLabel lblSequenceT = new JLabel("<html><body>Sequence</body></html>");
			
			// needed structures
			DefaultPanel pnlContent = new DefaultPanel("New element:");
			// The sequence list never shows a horizontal scroll bar.
			JScrollPane scpSequence = new JScrollPane(lstSequence);
			scpSequence.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			
			// sub-components
			pnlCard.add(pnlAuto, AUTO_BUILDER);
			pnlCard.add(pnlText, TEXT_BUILDER);
			JRadioButton btnRdAuto = new JRadioButton("composing existing elements");
			JRadioButton btnRdText = new JRadioButton("typing manually");
			btnRdAuto.setActionCommand(AUTO_BUILDER);
			btnRdText.setActionCommand(TEXT_BUILDER);
			grpRdBtn.add(btnRdAuto);
			grpRdBtn.add(btnRdText);
			// validateContents and updateMetaData call getSelection() on the group, so a button
			// must be selected before either runs.
			btnRdAuto.setSelected(true);
			
			// set layout for the content panel
			DefaultFormBuilder builder = UIUtils.createBuilder(pnlContent);
			// Content layout: a caption, the two radio buttons, then the card panel filling the
			// remaining height.
			UIUtils.appendColumns(builder, "f:max(150dlu;p):g");
			UIUtils.appendRows(builder, "p, related_gap, p, related_gap, p, unrelated_gap, f:p:g");
			builder.append(lblBuilder);
			builder.nextLine(2);
			builder.append(btnRdAuto);
			builder.nextLine(2);
			builder.append(btnRdText);
			builder.nextLine(2);
			builder.append(pnlCard);
			
			// layout for panel with automatic building
			builder = UIUtils.createBuilder(pnlAuto);
			// Auto card: the sequence list, symbol and name spanning the wide columns, and a last
			// row with the count field, the element combo box and the add/remove bar.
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
			
			// layout for panel with text building
			builder = UIUtils.createBuilder(pnlText);
			// Text card: sequence, symbol and name fields, each beside its label.
			UIUtils.appendColumns(builder, "l:d, lbl_comp_gap, f:d:g");
			UIUtils.appendRows(builder, "max(15dlu;p), related_gap, max(15dlu;p),"
					+ " related_gap,max(15dlu;p)");
			builder.append(lblSequenceT);
			builder.append(tfdSequence);
			builder.nextLine(2);
			builder.append(lblSymbolT);
			builder.append(tfdSymbolT);
			builder.nextLine(2);
			builder.append(lblNameT);
			builder.append(tfdNameT);			
			
			// set global layout
			builder = UIUtils.createBuilder(this);
			// Dialog layout: content on top, the error label below it, then OK and Cancel.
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
			// add listener to radio buttons for the Creation panel
			Enumeration<AbstractButton> buttons = grpRdBtn.getElements();
			// Item listeners fire on both selection and deselection; each call shows the card
			// named by the currently selected button, so both events lead to the same card.
			while (buttons.hasMoreElements()) {
				buttons.nextElement().addItemListener(new ItemListener() {

					@Override
					public void itemStateChanged(ItemEvent e) {
						cardLayout.show(pnlCard, grpRdBtn.getSelection().getActionCommand());
					}

				});
			}

			// Remove in the auto card is enabled only while a list item is selected.
			lstSequence.addListSelectionListener(new ListSelectionListener() {

				@Override
				public void valueChanged(ListSelectionEvent event) {
					if (!lstSequence.isSelectionEmpty()) {
						btnRemove.setEnabled(true);
					} else {
						btnRemove.setEnabled(false);
					}
				}

			});
			// add caret listener to sequence text field for automatic updating of the name and symbol text fields
			tfdSequence.addCaretListener(new CaretListener() {

				@Override
				public void caretUpdate(CaretEvent e) {
					// Name and symbol are derived from the typed sequence first, so the validation
					// that follows sees them.
					checkSequenceTextField();
					lblError.setText(validateContents());
				}
			});
			// add caret listener to count for validating contents during editing
			tfdCount.addCaretListener(new CaretListener() {

				// Every caret move in these fields revalidates, including the moves caused by
				// setText in updateMetaData and in setPresets.
				@Override
				public void caretUpdate(CaretEvent e) {
					lblError.setText(validateContents());
				}

			});
			tfdName.addCaretListener(new CaretListener() {

				@Override
				public void caretUpdate(CaretEvent event) {
					lblError.setText(validateContents());
				}

			});
			tfdSymbol.addCaretListener(new CaretListener() {

				@Override
				public void caretUpdate(CaretEvent event) {
					lblError.setText(validateContents());
				}

			});

			tfdNameT.addCaretListener(new CaretListener() {

				@Override
				public void caretUpdate(CaretEvent event) {
					lblError.setText(validateContents());
				}

			});
			tfdSymbolT.addCaretListener(new CaretListener() {

				@Override
				public void caretUpdate(CaretEvent event) {
					lblError.setText(validateContents());
				}

			});	
		}
		
		private void setPresets() {
			// button for removing from sequence should not be activate in the beginning
			btnRemove.setEnabled(false);
			// default count of elements to add
			tfdCount.setText("1");
			// regex used for checking the contents of the sequence field
			regexElements = buildRegex();
			// The initial validation sets the OK and Add buttons. Example: with the preset count
			// of 1 and no items, it enables Add, disables OK and shows "No sequence entered!".
			lblError.setText(validateContents());
		}

		private void updateElementsList() {
			List<Element> elements = ComponentManager.getBiologicalDataService().getElements();
			// Combo items are sorted with the comparator from ComparisonUtils and shown by symbol;
			// Collections.sort reorders the list the service returned.
			Collections.sort(elements, ComparisonUtils.getToStringComparator());
			cmbElement.removeAllItems();
			Iterator<Element> iter = elements.iterator();
			while (iter.hasNext()) {
				cmbElement.addItem(new ElementWrapper(iter.next(), ElementWrapper.SYMBOL_TO_STRING));
			}
		}

		/**
		 * Writes into the name and symbol fields of the mode that is currently selected; the other
		 * mode's fields are left alone.
		 */
		private void updateMetaData(String name, String symbol, boolean enabled) {
			String actionCommand = grpRdBtn.getSelection().getActionCommand();
			if (actionCommand.equals(AUTO_BUILDER)) {
				tfdName.setText(name);
				tfdName.setEditable(enabled);
			} else {
				tfdNameT.setText(name);
				tfdNameT.setEditable(enabled);
			}
			if (actionCommand.equals(AUTO_BUILDER)) {
				tfdSymbol.setText(symbol);
				tfdSymbol.setEditable(enabled);
			} else {
				tfdSymbolT.setText(symbol);
				tfdSymbolT.setEditable(enabled);
			}
		}

		/**
		 * Derives name and symbol from the typed sequence; blank input clears both fields and
		 * locks them.
		 */
		private void checkSequenceTextField() {
			if (StringUtils.isBlank(tfdSequence.getText())) {
				updateMetaData("", "", false);
			} else if (Pattern.matches(regexElements, tfdSequence.getText())) {
				// A single known symbol takes its name and symbol from the service's element and
				// leaves them editable.
				Element element = ComponentManager.getBiologicalDataService().getElement(tfdSequence.getText(), true, false);
				updateMetaData(element.getName(), element.getSymbol(), true);
			} else if (Pattern.matches(regexElements + "\\d+", tfdSequence.getText()) || Pattern.matches(regexElements + "\\d*" + regexElements, tfdSequence.getText())) {
				// Example, with C and H as known symbols: "C12" (a symbol with a count), "CH" and
				// "C2H" (two symbols) clear the fields for typing. Longer input such as "CH4", or
				// invalid input, clears them by passing null. The fields stay editable in both
				// cases.
				updateMetaData("", "", true);
			} else {
				updateMetaData(null, null, true);
			}
		}

		/**
		 * Joins every service element symbol into one regex alternation group.
		 */
		private String buildRegex() {
			List<Element> elements = ComponentManager.getBiologicalDataService().getElements();
			String regex = "(";
			Iterator<Element> it = elements.iterator();
			while (it.hasNext()) {
				regex += "|" + it.next().getSymbol();
			}
			regex += ")";
			// Drops the leading "|" after the opening parenthesis. Example: symbols C, H and O
			// first give "(|C|H|O)", which becomes "(C|H|O)".
			regex = regex.substring(0, 1) + regex.substring(2, regex.length());
			return regex;
		}

		/**
		 * Concatenates each item's toString in list order. Example: items C with count 2 and H
		 * with count 4 give "C2H4" when the elements print as C and H.
		 */
		private String buildSequenceFromList() {
			Enumeration<ListItem> _enum = listModel.elements();
			String seq = "";
			while (_enum.hasMoreElements()) {
				seq += _enum.nextElement().toString();
			}
			return seq;
		}

		/**
		 * Returns an error message, or null when the input is complete, and sets the OK and Add
		 * buttons to match; callers show the result in lblError.
		 */
		private String validateContents() {
			if (grpRdBtn.getSelection().getActionCommand().equals(AUTO_BUILDER)) {
				// The count must match REGEX_INT_GREATER_ZERO, a positive integer without leading
				// zeros. Example: "1" and "250" pass, while "0", "05", "-1" and "" fail and
				// disable both OK and Add.
				if (!Pattern.matches(REGEX_INT_GREATER_ZERO, tfdCount.getText())) {
					btnOk.setEnabled(false);
					btnAdd.setEnabled(false);
					return "Not a valid number";
				} else {
					// From here on, errors disable only OK, so the user can keep adding items.
					btnAdd.setEnabled(true);
				}
				try {
					// parseInt catches counts that match the pattern but overflow an int, such as
					// "99999999999".
					Integer.parseInt(tfdCount.getText());
				} catch (NumberFormatException e) {
					btnOk.setEnabled(false);
					btnAdd.setEnabled(false);
					return "Not a valid number";
				}
				// An empty list blocks OK. One item with count 1 reuses an existing element and
				// skips the duplicate checks. A composite is rejected when its built sequence, its
				// typed name or its typed symbol is already reserved, tested in that order.
				if (listModel.isEmpty()) {
					btnOk.setEnabled(false);
					return "No sequence entered!";
				} else if ((listModel.size() == 1 && ((ListItem) listModel.getElementAt(0)).getCount() == 1)) {
					Element element = ((ListItem) listModel.getElementAt(0)).getElement();			
					new ElementWrapper(element, ElementWrapper.FULL_TO_STRING);					
				} else if ((listModel.size() > 1 || ((ListItem) listModel.getElementAt(0)).getCount() > 1)
						&& reservedSequences.contains(buildSequenceFromList())) {
					btnOk.setEnabled(false);
					return "This element already exists!";
				} else if ((listModel.size() > 1 || ((ListItem) listModel.getElementAt(0)).getCount() > 1)
						&& reservedNames.contains(tfdName.getText())) {
					btnOk.setEnabled(false);
					return "This name already exists!";
				} else if ((listModel.size() > 1 || ((ListItem) listModel.getElementAt(0)).getCount() > 1)
						&& reservedSymbols.contains(tfdSymbol.getText())) {
					btnOk.setEnabled(false);
					return "This symbol already exists!";
				}
				// Input that got past the checks above still needs a non-blank name and symbol;
				// for a single element with count 1, updateMetaData has filled them.
				if (StringUtils.isBlank(tfdName.getText())) {
					btnOk.setEnabled(false);
					return "No name entered!";
				} else if (StringUtils.isBlank(tfdSymbol.getText())) {
					btnOk.setEnabled(false);
					return "No symbol entered!";
				}
			} else {
				// Text mode. The sequence must be symbols each optionally followed by digits.
				// Duplicate checks apply only to input matching "(symbol count?){2,}" or
				// "symbol count>0", e.g. "C2H4", "CH4" or "C10". A single bare symbol skips them.
				if (StringUtils.isBlank(tfdSequence.getText())) {
					btnOk.setEnabled(false);
					return "No sequence entered!";
				} else if (!Pattern.matches("(" + regexElements + "\\d*)*", tfdSequence.getText())) {
					// The whole text must be symbols, each followed by optional digits. Example,
					// with C and H as symbols: "C2H4" passes and "2C" fails.
					btnOk.setEnabled(false);
					return "Not a valid sequence!";
				} else if (Pattern.matches(regexElements, tfdSequence.getText())) {
					Element element = ComponentManager.getBiologicalDataService().getElement(tfdSequence.getText(), false, false);	
					new ElementWrapper(element, ElementWrapper.FULL_TO_STRING);					
				} else if (Pattern.matches("((" + regexElements + "\\d*){2,})|(" + regexElements + REGEX_INT_GREATER_ZERO + ")", tfdSequence.getText())
						&& reservedSequences.contains(tfdSequence.getText())) {
					btnOk.setEnabled(false);
					return "This element already exists!";
				} else if (Pattern.matches("(" + regexElements + "\\d*){2,}|(" + regexElements + REGEX_INT_GREATER_ZERO + ")", tfdSequence.getText())
						&& reservedNames.contains(tfdNameT.getText())) {
					btnOk.setEnabled(false);
					return "This name already exists!";
				} else if (Pattern.matches("(" + regexElements + "\\d*){2,}|(" + regexElements + REGEX_INT_GREATER_ZERO + ")", tfdSequence.getText())
						&& reservedSymbols.contains(tfdSymbolT.getText())) {
					btnOk.setEnabled(false);
					return "This symbol already exists!";
				}
				// Text mode needs a non-blank name and symbol in its own fields, tfdNameT and
				// tfdSymbolT.
				if (StringUtils.isBlank(tfdNameT.getText())) {
					btnOk.setEnabled(false);
					return "No name entered!";
				} else if (StringUtils.isBlank(tfdSymbolT.getText())) {
					btnOk.setEnabled(false);
					return "No symbol entered!";
				}
			}
			// Reaching here means every check passed; OK is enabled, and null makes callers clear
			// the error label.
			btnOk.setEnabled(true);
			return null;
		}

		@SuppressWarnings("serial")
		private class ListItem {
			private Element element;
			private int count;

			public ListItem(Element element, int count) {
				super();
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
				// The count is printed only when it is above 1. Example: C with count 3 prints
				// "C3", and with count 1 just "C", using the element's own toString.
				return (count > 1) ? element.toString() + count : element.toString();
			}

			/**
			 * @param i
			 *            integer to be added to the count
			 */
			public void addCount(int i) {
				// Changes the count in place; the list model is not notified, so callers repaint
				// the list.
				count += i;
			}

		}
	}
	
	/**
	 * Initializes the states of the remove buttons and of the four {@code JCheckBox}es for automatic
	 * mass and abundance precisions from the runtime properties of the application.
	 */
	private void initComponentsStates() {
		// Remove stays disabled until a row is selected; the selection listeners in
		// initializeListeners enable it.
		btnRemove1.setEnabled(false);
		btnRemove2.setEnabled(false);
		
		// Runtime properties are read as Objects. Only a String value is parsed; anything else,
		// including an absent key, keeps the automatic default of true. Boolean.parseBoolean gives
		// true only for "true" in any letter case.
		Object lastUseAutomaticMassPrecisionAtFullIntensity = ((SiriusApplication) SiriusApplication.getInstance()).getRuntimeProperties().get("lastUseAutomaticMassPrecisionAtFullIntensity");
		boolean useAutomaticMassPrecisionAtFullIntensity = true;
		if (lastUseAutomaticMassPrecisionAtFullIntensity instanceof String) {
			useAutomaticMassPrecisionAtFullIntensity = Boolean.parseBoolean((String) lastUseAutomaticMassPrecisionAtFullIntensity);
		}
		// Selecting a box that was not selected fires its item listener, which disables the
		// matching text field; a false value leaves the box and the field unchanged, so the field
		// stays editable.
		cbxAutomaticMassPrecisionAtFullIntensity.setSelected(useAutomaticMassPrecisionAtFullIntensity);
		
		Object lastUseAutomaticMassPrecisionAtMinIntensity = ((SiriusApplication) SiriusApplication.getInstance()).getRuntimeProperties().get("lastUseAutomaticMassPrecisionAtMinIntensity");
		boolean useAutomaticMassPrecisionAtMinIntensity = true;
		if (lastUseAutomaticMassPrecisionAtMinIntensity instanceof String) {
			useAutomaticMassPrecisionAtMinIntensity = Boolean.parseBoolean((String) lastUseAutomaticMassPrecisionAtMinIntensity);
		}
		cbxAutomaticMassPrecisionAtMinIntensity.setSelected(useAutomaticMassPrecisionAtMinIntensity);
		
		Object lastUseAutomaticAbundancePrecisionAtFullIntensity = ((SiriusApplication) SiriusApplication.getInstance()).getRuntimeProperties().get("lastUseAutomaticAbundancePrecisionAtFullIntensity");
		boolean useAutomaticAbundancePrecisionAtFullIntensity = true;
		if (lastUseAutomaticAbundancePrecisionAtFullIntensity instanceof String) {
			useAutomaticAbundancePrecisionAtFullIntensity = Boolean.parseBoolean((String) lastUseAutomaticAbundancePrecisionAtFullIntensity);
		}
		cbxAutomaticAbundancePrecisionAtFullIntensity.setSelected(useAutomaticAbundancePrecisionAtFullIntensity);
		
		Object lastUseAutomaticAbundancePrecisionAtMinIntensity = ((SiriusApplication) SiriusApplication.getInstance()).getRuntimeProperties().get("lastUseAutomaticAbundancePrecisionAtMinIntensity");
		boolean useAutomaticAbundancePrecisionAtMinIntensity = true;
		if (lastUseAutomaticAbundancePrecisionAtMinIntensity instanceof String) {
			useAutomaticAbundancePrecisionAtMinIntensity = Boolean.parseBoolean((String) lastUseAutomaticAbundancePrecisionAtMinIntensity);
		}
		cbxAutomaticAbundancePrecisionAtMinIntensity.setSelected(useAutomaticAbundancePrecisionAtMinIntensity);
		
		// The isotope table is hidden until a row in either alphabet table is selected.
		pnlIsotopes.setVisible(false);
	}
	
	/**
	 * This method is used to store the states of the four {@code JCheckBox}es for automatic mass and abundance precisions
	 * in the property list of the current application.
	 */
	public void saveRuntimeProperties() {
		((SiriusApplication) SiriusApplication.getInstance()).getRuntimeProperties().put("lastUseAutomaticMassPrecisionAtFullIntensity", String.valueOf(isAutomaticMassPrecisionAtFullIntensitySelected()));
		((SiriusApplication) SiriusApplication.getInstance()).getRuntimeProperties().put("lastUseAutomaticMassPrecisionAtMinIntensity", String.valueOf(isAutomaticMassPrecisionAtMinIntensitySelected()));
		((SiriusApplication) SiriusApplication.getInstance()).getRuntimeProperties().put("lastUseAutomaticAbundancePrecisionAtFullIntensity", String.valueOf(isAutomaticAbundancePrecisionAtFullIntensitySelected()));
		((SiriusApplication) SiriusApplication.getInstance()).getRuntimeProperties().put("lastUseAutomaticAbundancePrecisionAtMinIntensity", String.valueOf(isAutomaticAbundancePrecisionAtMinIntensitySelected()));
	}

	/**
	 * Initializes mediating between components of this panel.
	 * 
	 * <p>
	 * Listeners for the alphabet tables and the automatic precision check boxes are always added; listeners that mark
	 * the model as dirty are only added if the model is not {@code null}.
	 */
	private void initializeListeners() {
		// Selecting a row shows that element's isotopic peaks and enables the matching remove
		// button; an empty selection hides the panel and disables the button.
		tblAlphabet.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent event) {
				if (!tblAlphabet.getSelectionModel().isSelectionEmpty()) {
					// The view row is used directly as the data vector index, which matches as
					// long as the table rows are not sorted or filtered.
					ElementWrapper selectedElement = (ElementWrapper) ((Vector) alphabetModel.getDataVector().elementAt(tblAlphabet.getSelectedRow())).elementAt(0);
					pnlIsotopes.updatePanel(selectedElement.getElement());					
					pnlIsotopes.setVisible(true);
					btnRemove1.setEnabled(true);
				} else {
					pnlIsotopes.setVisible(false);
					btnRemove1.setEnabled(false);
				}
			}
		});
		
		tblEndgroupAlphabet.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent event) {
				if (!tblEndgroupAlphabet.getSelectionModel().isSelectionEmpty()) {
					ElementWrapper selectedElement = (ElementWrapper) ((Vector) endgroupAlphabetModel.getDataVector().elementAt(tblEndgroupAlphabet.getSelectedRow())).elementAt(0);
					pnlIsotopes.updatePanel(selectedElement.getElement());
					pnlIsotopes.setVisible(true);
					btnRemove2.setEnabled(true);
				} else {
					pnlIsotopes.setVisible(false);
					btnRemove2.setEnabled(false);
				}
			}
		});
		
		// Deselecting (manual mode) enables and unlocks the text field and moves focus into it;
		// selecting (automatic mode) disables and locks it.
		cbxAutomaticMassPrecisionAtFullIntensity.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				tfdMassPrecisionAtFullIntensity.setEnabled(e.getStateChange() == ItemEvent.DESELECTED);
				tfdMassPrecisionAtFullIntensity.setEditable(e.getStateChange() == ItemEvent.DESELECTED);
				if (e.getStateChange() == ItemEvent.DESELECTED) {
					// Focus is requested in a later event-queue task, after the check box finishes
					// handling the click.
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
							tfdMassPrecisionAtFullIntensity.requestFocusInWindow();
						}

					});
				}				
			}
		});
		
		cbxAutomaticMassPrecisionAtMinIntensity.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				tfdMassPrecisionAtMinIntensity.setEnabled(e.getStateChange() == ItemEvent.DESELECTED);
				tfdMassPrecisionAtMinIntensity.setEditable(e.getStateChange() == ItemEvent.DESELECTED);
				if (e.getStateChange() == ItemEvent.DESELECTED) {
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
							tfdMassPrecisionAtMinIntensity.requestFocusInWindow();
						}

					});
				}				
			}
		});
		
		cbxAutomaticAbundancePrecisionAtFullIntensity.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				tfdAbundancePrecisionAtFullIntensity.setEnabled(e.getStateChange() == ItemEvent.DESELECTED);
				tfdAbundancePrecisionAtFullIntensity.setEditable(e.getStateChange() == ItemEvent.DESELECTED);
				if (e.getStateChange() == ItemEvent.DESELECTED) {
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
							tfdAbundancePrecisionAtFullIntensity.requestFocusInWindow();
						}

					});
				}
			}
		});
	
		cbxAutomaticAbundancePrecisionAtMinIntensity.addItemListener(new ItemListener() {

			@Override
			public void itemStateChanged(ItemEvent e) {
				tfdAbundancePrecisionAtMinIntensity.setEnabled(e.getStateChange() == ItemEvent.DESELECTED);
				tfdAbundancePrecisionAtMinIntensity.setEditable(e.getStateChange() == ItemEvent.DESELECTED);
				if (e.getStateChange() == ItemEvent.DESELECTED) {
					SwingUtilities.invokeLater(new Runnable() {

						@Override
						public void run() {
							tfdAbundancePrecisionAtMinIntensity.requestFocusInWindow();
						}

					});
				}				
			}			
		});
	
		// The dirty-marking listeners need a model, so they are added only when one exists; the
		// tables' own dirty marking checks the model separately in tableChanged.
		if (model != null) {
			// Each text change marks the model dirty and fires an event whose source is the
			// field's current text; replacing the text, as setText does, raises a removal and then
			// an insertion, and so two events.
			tfdDecompBlowup.getDocument().addDocumentListener(new DocumentListener() {
				
				@Override
				public void insertUpdate(DocumentEvent event) {
					model.setDirty(true);
					firePreferencesChangedEvent(new PreferencesChangedEvent(tfdDecompBlowup.getText(), SETTINGS_CHANGED_KEY));
				}
				
				@Override
				public void removeUpdate(DocumentEvent event) {
					model.setDirty(true);
					firePreferencesChangedEvent(new PreferencesChangedEvent(tfdDecompBlowup.getText(), SETTINGS_CHANGED_KEY));
				}
				
				@Override
				public void changedUpdate(DocumentEvent event) {
					model.setDirty(true);
					firePreferencesChangedEvent(new PreferencesChangedEvent(tfdDecompBlowup.getText(), SETTINGS_CHANGED_KEY));
				}
			
			});
			
			tfdPeakShiftTolerance.getDocument().addDocumentListener(new DocumentListener() {
				
				@Override
				public void insertUpdate(DocumentEvent event) {
					model.setDirty(true);
					firePreferencesChangedEvent(new PreferencesChangedEvent(tfdPeakShiftTolerance.getText(), SETTINGS_CHANGED_KEY));
				}
				
				@Override
				public void removeUpdate(DocumentEvent event) {
					model.setDirty(true);
					firePreferencesChangedEvent(new PreferencesChangedEvent(tfdPeakShiftTolerance.getText(), SETTINGS_CHANGED_KEY));
				}
				
				@Override
				public void changedUpdate(DocumentEvent event) {
					model.setDirty(true);
					firePreferencesChangedEvent(new PreferencesChangedEvent(tfdPeakShiftTolerance.getText(), SETTINGS_CHANGED_KEY));
				}
			
			});
			
			tfdMassPrecisionAtFullIntensity.getDocument().addDocumentListener(new DocumentListener() {
				
				@Override
				public void insertUpdate(DocumentEvent event) {
					model.setDirty(true);
					firePreferencesChangedEvent(new PreferencesChangedEvent(tfdMassPrecisionAtFullIntensity.getText(), SETTINGS_CHANGED_KEY));
				}
				
				@Override
				public void removeUpdate(DocumentEvent event) {
					model.setDirty(true);
					firePreferencesChangedEvent(new PreferencesChangedEvent(tfdMassPrecisionAtFullIntensity.getText(), SETTINGS_CHANGED_KEY));
				}
				
				@Override
				public void changedUpdate(DocumentEvent event) {
					model.setDirty(true);
					firePreferencesChangedEvent(new PreferencesChangedEvent(tfdMassPrecisionAtFullIntensity.getText(), SETTINGS_CHANGED_KEY));
				}
			
			});
			
			tfdMassPrecisionAtMinIntensity.getDocument().addDocumentListener(new DocumentListener() {
				
				@Override
				public void insertUpdate(DocumentEvent event) {
					model.setDirty(true);
					firePreferencesChangedEvent(new PreferencesChangedEvent(tfdMassPrecisionAtMinIntensity.getText(), SETTINGS_CHANGED_KEY));
				}
				
				@Override
				public void removeUpdate(DocumentEvent event) {
					model.setDirty(true);
					firePreferencesChangedEvent(new PreferencesChangedEvent(tfdMassPrecisionAtMinIntensity.getText(), SETTINGS_CHANGED_KEY));
				}
				
				@Override
				public void changedUpdate(DocumentEvent event) {
					model.setDirty(true);
					firePreferencesChangedEvent(new PreferencesChangedEvent(tfdMassPrecisionAtMinIntensity.getText(), SETTINGS_CHANGED_KEY));
				}
			
			});
			
			tfdAbundancePrecisionAtFullIntensity.getDocument().addDocumentListener(new DocumentListener() {
				
				@Override
				public void insertUpdate(DocumentEvent event) {
					model.setDirty(true);
					firePreferencesChangedEvent(new PreferencesChangedEvent(tfdAbundancePrecisionAtFullIntensity.getText(), SETTINGS_CHANGED_KEY));
				}
				
				@Override
				public void removeUpdate(DocumentEvent event) {
					model.setDirty(true);
					firePreferencesChangedEvent(new PreferencesChangedEvent(tfdAbundancePrecisionAtFullIntensity.getText(), SETTINGS_CHANGED_KEY));
				}
				
				@Override
				public void changedUpdate(DocumentEvent event) {
					model.setDirty(true);
					firePreferencesChangedEvent(new PreferencesChangedEvent(tfdAbundancePrecisionAtFullIntensity.getText(), SETTINGS_CHANGED_KEY));
				}
			
			});
			
			tfdAbundancePrecisionAtMinIntensity.getDocument().addDocumentListener(new DocumentListener() {
				
				@Override
				public void insertUpdate(DocumentEvent event) {
					model.setDirty(true);
					firePreferencesChangedEvent(new PreferencesChangedEvent(tfdAbundancePrecisionAtMinIntensity.getText(), SETTINGS_CHANGED_KEY));
				}
				
				@Override
				public void removeUpdate(DocumentEvent event) {
					model.setDirty(true);
					firePreferencesChangedEvent(new PreferencesChangedEvent(tfdAbundancePrecisionAtMinIntensity.getText(), SETTINGS_CHANGED_KEY));
				}
				
				@Override
				public void changedUpdate(DocumentEvent event) {
					model.setDirty(true);
					firePreferencesChangedEvent(new PreferencesChangedEvent(tfdAbundancePrecisionAtMinIntensity.getText(), SETTINGS_CHANGED_KEY));
				}
			
			});
			
			tfdAbundanceCorrection.getDocument().addDocumentListener(new DocumentListener() {
				
				@Override
				public void insertUpdate(DocumentEvent event) {
					model.setDirty(true);
					firePreferencesChangedEvent(new PreferencesChangedEvent(tfdAbundanceCorrection.getText(), SETTINGS_CHANGED_KEY));
				}
				
				@Override
				public void removeUpdate(DocumentEvent event) {
					model.setDirty(true);
					firePreferencesChangedEvent(new PreferencesChangedEvent(tfdAbundanceCorrection.getText(), SETTINGS_CHANGED_KEY));
				}
				
				@Override
				public void changedUpdate(DocumentEvent event) {
					model.setDirty(true);
					firePreferencesChangedEvent(new PreferencesChangedEvent(tfdAbundanceCorrection.getText(), SETTINGS_CHANGED_KEY));
				}
			
			});
			
			// Toggling the default box marks the model dirty; the event source is the new
			// selection state as a Boolean.
			cbxUseDefault.addItemListener(new ItemListener() {
				
				@Override
				public void itemStateChanged(ItemEvent e) {
					model.setDirty(true);
					firePreferencesChangedEvent(new PreferencesChangedEvent(cbxUseDefault.isSelected(), SETTINGS_CHANGED_KEY));					
				}
			
			});

		}
	}
	
}
