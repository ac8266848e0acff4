/*
 * Shows and edits mass-spectrometer settings: a mass error with its unit, an abundance error in
 * percent, a list of modifications and a "use as default" flag. Values move between the widgets
 * and an optional PreferencesModel: updateDataFromModel copies model to widgets, and updateModel
 * copies widgets back. Without a model, callers use the string getters and setters instead. Edits
 * mark the model dirty and fire a PreferencesChangedEvent tagged with SETTINGS_CHANGED_KEY. The
 * Add button opens a modal dialog around MassSpectrometerModificationPanel, which returns either a
 * preset ("rare") modification or a custom one built from ModificationFragment ion counts.
 */
package de.cydaria.bioinf.sirius.ui.preferences;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.ButtonBarFactory;

import de.cydaria.bioinf.commons.ui.AbstractCustomAction;
import de.cydaria.bioinf.commons.ui.DefaultDialog;
import de.cydaria.bioinf.commons.ui.DefaultPanel;
import de.cydaria.bioinf.commons.ui.UIUtils;
import de.cydaria.bioinf.commons.ui.preferences.PreferencesChangedEvent;
import de.cydaria.bioinf.commons.ui.preferences.PreferencesPanel;
import de.cydaria.bioinf.sirius.AbstractComponentManager;
import de.cydaria.bioinf.sirius.ComponentManager;
import de.cydaria.bioinf.sirius.domainobjects.Element;
import de.cydaria.bioinf.sirius.domainobjects.MassSpectrometerModification;
import de.cydaria.bioinf.sirius.domainobjects.MultipleElement;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.logging.Log;

public class MassSpectrometerSettingsPanel extends PreferencesPanel {

	/**
	 * Every PreferencesChangedEvent this panel fires carries this key, so listeners can tell these
	 * settings apart from others.
	 */
	public static final String SETTINGS_CHANGED_KEY = "massSpectrometerSettingsChanged";
	
	protected Log log = AbstractComponentManager.getLogManager().getLog(getClass());
	
	/**
	 * May be null. Every access outside the change listeners checks for null, and those listeners
	 * are registered only when a model exists.
	 */
	private PreferencesModel model;
	
	private JTextField tfdMassError = new JTextField(8);
	private JTextField tfdAbundanceError = new JTextField(8);
	private JComboBox cmbMassErrorUnits = new JComboBox();
	/**
	 * Backs lstModifications. Code elsewhere casts its elements back to
	 * MassSpectrometerModification, so only that type may be added.
	 */
	private DefaultListModel modificationsModel = new DefaultListModel();
	private JList lstModifications = new JList(modificationsModel);
	
	private JCheckBox cbxUseDefault = new JCheckBox("Use this as default and don't ask again", false);
	
	private JButton btnAdd;
	private JButton btnRemove;
	
	/**
	 * Builds a panel with no model. updateDataFromModel and updateModel then do nothing, and no
	 * field listeners are attached.
	 */
	public MassSpectrometerSettingsPanel() {
		this(null);
	}
	
	/**
	 * The order matters. The widgets must exist before updateDataFromModel fills them, and
	 * listeners are attached only after that first fill, so loading the initial values neither
	 * marks the model dirty nor fires events.
	 */
	public MassSpectrometerSettingsPanel(PreferencesModel model) {
		this.model = model;
		initComponents();
		updateDataFromModel();
		if (model != null) {
			initializePreferencesChangedListeners();
		}
	}
	
	
	/**
	 * Stores the modifications first, then parses the two error fields with Double.parseDouble.
	 * Text that is not a number (e.g. "5%") throws NumberFormatException after the list has
	 * already been replaced. The later fields then keep their old values.
	 */
	public void updateModel() {
		if (model != null) {
			List<MassSpectrometerModification> modifications = new ArrayList<MassSpectrometerModification>();
			Enumeration modificationModelElements = modificationsModel.elements();
			while (modificationModelElements.hasMoreElements()) {
				modifications.add((MassSpectrometerModification)modificationModelElements.nextElement());
			}
			model.setModifications(modifications);
			model.setMassError(Double.parseDouble(tfdMassError.getText()));
			model.setMassErrorUnits((String)cmbMassErrorUnits.getSelectedItem());
			model.setAbundanceError(Double.parseDouble(tfdAbundanceError.getText()));
			model.setDefaultMassSpectrometerSettingsUsed(cbxUseDefault.isSelected());
		}
	}
	
	/**
	 * Replaces the list contents and field values from the model. Double.toString turns 5 into
	 * "5.0". A unit not among the combo's items leaves the current selection unchanged. Once
	 * listeners exist, the setText calls here trigger them as well.
	 */
	public void updateDataFromModel() {
		if (model != null) {
			modificationsModel.removeAllElements();
			Iterator iter = model.getModifications().iterator();
			while (iter.hasNext()) {
				modificationsModel.addElement(iter.next());
			}
			tfdMassError.setText(Double.toString(model.getMassError()));
			cmbMassErrorUnits.setSelectedItem(model.getMassErrorUnits());
			tfdAbundanceError.setText(Double.toString(model.getAbundanceError()));
			cbxUseDefault.setSelected(model.isDefaultMassSpectrometerSettingsUsed());
		}
	}
	
	/**
	 * The string accessors below do no parsing or validation. They pass raw text to and from the
	 * widgets for use without a model.
	 */
	public void setMassError(String massError) {
		this.tfdMassError.setText(massError);
	}
	
	public String getMassError() {
		return this.tfdMassError.getText();
	}
	
	public void setMassErrorUnits(String massErrorUnits) {
		this.cmbMassErrorUnits.setSelectedItem(massErrorUnits);
	}
	
	public String getMassErrorUnits() {
		return (String) this.cmbMassErrorUnits.getSelectedItem();
	}
	
	public void setAbundanceError(String abundanceError) {
		this.tfdAbundanceError.setText(abundanceError);
	}
	
	public String getAbundanceError() {
		return  this.tfdAbundanceError.getText();
	}
	
	public void setDefaultSettingsUsed(boolean useDefault) {
		this.cbxUseDefault.setSelected(useDefault);
	}
	
	public boolean isDefaultSettingsUsed() {
		return this.cbxUseDefault.isSelected();
	}
	
	/**
	 * Clears the list, then casts each element. A foreign element throws ClassCastException and
	 * leaves the list partly filled.
	 */
	public void setModifications(List modifications) {
		modificationsModel.removeAllElements();
		Iterator iter = modifications.iterator();
		while (iter.hasNext()) {
			MassSpectrometerModification oldModification = (MassSpectrometerModification)iter.next();
			modificationsModel.addElement(oldModification);		
		}
	}
	
	/**
	 * Returns a new list in display order, so changing it does not change the panel.
	 */
	public List getModifications() {
		List<MassSpectrometerModification> modifications = new ArrayList<MassSpectrometerModification>();
		Enumeration modificationModelElements = modificationsModel.elements();
		while (modificationModelElements.hasMoreElements()) {
			modifications.add((MassSpectrometerModification)modificationModelElements.nextElement());
		}
		return modifications;
	}
	
	/**
	 * Each document change fires one event carrying the whole current text. Typing "12" fires two
	 * events, and setText on a non-empty field fires a removal and then an insertion.
	 */
	private void initializePreferencesChangedListeners() {
		tfdMassError.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate (DocumentEvent event) {
				model.setDirty(true);
				firePreferencesChangedEvent(new PreferencesChangedEvent(tfdMassError.getText(), SETTINGS_CHANGED_KEY));
			}

			public void removeUpdate (DocumentEvent event) {
				model.setDirty(true);
				firePreferencesChangedEvent(new PreferencesChangedEvent(tfdMassError.getText(), SETTINGS_CHANGED_KEY));
			}

			public void changedUpdate (DocumentEvent event) {
				model.setDirty(true);
				firePreferencesChangedEvent(new PreferencesChangedEvent(tfdMassError.getText(), SETTINGS_CHANGED_KEY));
			}
			
		});
		// Unit changes report the newly selected unit string as the event value.
		cmbMassErrorUnits.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				model.setDirty(true);
				firePreferencesChangedEvent(new PreferencesChangedEvent(cmbMassErrorUnits.getSelectedItem(), SETTINGS_CHANGED_KEY));
			}
		});
		tfdAbundanceError.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate (DocumentEvent event) {
				model.setDirty(true);
				firePreferencesChangedEvent(new PreferencesChangedEvent(tfdAbundanceError.getText(), SETTINGS_CHANGED_KEY));
			}

			public void removeUpdate (DocumentEvent event) {
				model.setDirty(true);
				firePreferencesChangedEvent(new PreferencesChangedEvent(tfdAbundanceError.getText(), SETTINGS_CHANGED_KEY));
			}

			public void changedUpdate (DocumentEvent event) {
				model.setDirty(true);
				firePreferencesChangedEvent(new PreferencesChangedEvent(tfdAbundanceError.getText(), SETTINGS_CHANGED_KEY));
			}
		});
		// ItemListener fires only when the check state actually flips, so setting the same value
		// again fires nothing.
		cbxUseDefault.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				model.setDirty(true);
				firePreferencesChangedEvent(new PreferencesChangedEvent(cbxUseDefault.isSelected(), SETTINGS_CHANGED_KEY));
			}
		});
	}
	
	private void initComponents() {
		JLabel lblMassError = new JLabel("<html><body>Mass error</body></html>");

		// These strings are what updateModel stores as the unit. A model value must match one of
		// them to be shown.
		cmbMassErrorUnits.addItem("ppm");
		cmbMassErrorUnits.addItem("Da");
		cmbMassErrorUnits.addItem("amu");
		
		JLabel lblAbundanceError = new JLabel("<html><body>Abundance error</body></html>");
		JLabel lblAbundanceErrorUnits = new JLabel("<html><body>%</body></html>");
		
		JLabel lblModifications = new JLabel("<html><body>Modifications</body></html>");
		lstModifications.setVisibleRowCount(6);
		lstModifications.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JScrollPane scpModifications = new JScrollPane(lstModifications);
		
		cbxUseDefault.setMnemonic(KeyEvent.VK_U);
		
		// The dialog is built and shown on a later turn of the event queue, not inside this action
		// call.
		btnAdd = new JButton(new AbstractCustomAction("Add", "Add new modification", KeyEvent.VK_A) {
			public void actionPerformed(ActionEvent e) {
				EventQueue.invokeLater(new Runnable() {

					public void run() {
						final JDialog dialog = DefaultDialog.createNewDialog();
						dialog.setTitle("Mass Spectrometer Modification");
						final MassSpectrometerModificationPanel panel;
						// Preset choices come from the model's settings when a model exists,
						// otherwise from the project settings.
						if (model != null) {
							panel = new MassSpectrometerModificationPanel(model.getMassSpectrometerSettings().getRareModifications());
						} else {
							panel = new MassSpectrometerModificationPanel(ComponentManager.getProjectSettings().getMassSpectrometerSettings().getRareModifications());
						}
						// A null or duplicate modification shows an error and keeps the dialog
						// open. Only a new, non-null one is added, and only then is the dialog
						// closed, the entry selected and scrolled to, and an event fired.
						JButton btnOk = new JButton(new AbstractCustomAction("OK", "Save changes and close dialog", KeyEvent.VK_O) {
							public void actionPerformed(ActionEvent e) {
								MassSpectrometerModification newModification = panel.getModification();
								if (newModification != null) {
									boolean exist = false;
									Enumeration modifications = modificationsModel.elements();
									while (modifications.hasMoreElements()) {
										MassSpectrometerModification modification = (MassSpectrometerModification)modifications.nextElement();
										// Duplicates are detected with
										// MassSpectrometerModification.equals, not by identity.
										if (modification.equals(newModification)) {
											exist = true;
											break;
										}
									}
									if (!exist) {
										modificationsModel.addElement(newModification);
										dialog.setVisible(false); dialog.dispose();
										lstModifications.setSelectedValue(newModification, true);
										if (model != null) {
											model.setDirty(true);
										}
										// Fires even without a model, unlike the dirty flag.
										firePreferencesChangedEvent(new PreferencesChangedEvent(newModification, SETTINGS_CHANGED_KEY));
									} else {
										JOptionPane.showMessageDialog(dialog, "Entered modification already exists!", "Error", JOptionPane.ERROR_MESSAGE);
									}
								} else {
									JOptionPane.showMessageDialog(dialog, "Empty modification!", "Error", JOptionPane.ERROR_MESSAGE);
								}
							}
						});
						JButton btnCancel = new JButton(new AbstractCustomAction("Cancel", "Close dialog without saving changes", KeyEvent.VK_C) {
							public void actionPerformed(ActionEvent event) {
								dialog.setVisible(false);
								dialog.dispose();
							}
						});
						DefaultFormBuilder builder = UIUtils.createBuilder();
						// One growing column. The rows hold the panel, a gap and the button bar,
						// and nextLine(2) skips the gap row.
						UIUtils.appendColumns(builder, "f:d:g");
						UIUtils.appendRows(builder, "f:d:g, related_gap, p");
						builder.append(panel);
						builder.nextLine(2);
						builder.append(ButtonBarFactory.buildRightAlignedBar(btnOk, btnCancel));
						
						dialog.getContentPane().setLayout(new BorderLayout());
						dialog.getContentPane().add(builder.getPanel(), BorderLayout.CENTER);
						dialog.pack();
						
						// center the dialog over its parent, or over the screen if it has none
						int x = 0;
						int y = 0;
						if (dialog.getParent() != null) {
							Container parent = dialog.getParent();
							x = parent.getX() + parent.getWidth() / 2;
							y = parent.getY() + parent.getHeight() / 2;
						} else {
							Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
							x = d.width / 2;
							y = d.height / 2;
						}
						// Shifts by half the dialog size so its center lands on the target point.
						// A parent at x=100, width 800 gives a center of 500, and a 300-wide
						// dialog then starts at 350.
						dialog.setLocation(x - dialog.getWidth() / 2, y - dialog.getHeight() / 2);
						
						// Modality is set before showing. setVisible(true) then blocks until OK or
						// Cancel hides the dialog.
						dialog.setModal(true);
						dialog.setVisible(true);
					}
				});
			}
		});
		// Removes the selected entry, fires an event with the removed value, then selects the
		// entry that moved into its place. With 3 entries, removing index 2 makes size 2 equal to
		// the index, so index 1 (the new last entry) is selected. Removing the only entry gives
		// index -1 on an empty list.
		btnRemove = new JButton(new AbstractCustomAction("Remove", "Remove selected modification", KeyEvent.VK_R) {
			public void actionPerformed(ActionEvent e) {
				Object modificationToRemove = lstModifications.getSelectedValue();
				if (modificationToRemove != null) {
					int index = lstModifications.getSelectedIndex();
					modificationsModel.removeElementAt(index);
					if (model != null) {
						model.setDirty(true);
					}
					firePreferencesChangedEvent(new PreferencesChangedEvent(modificationToRemove, SETTINGS_CHANGED_KEY));
					if (index == modificationsModel.size()) {
						index--;
					}
					lstModifications.setSelectedIndex(index);
				}
			}
		});
		// Starts disabled because the list starts with no selection. The listener below keeps the
		// button in step with selection changes.
		btnRemove.setEnabled(!lstModifications.isSelectionEmpty());
		lstModifications.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent event) {
				btnRemove.setEnabled(!lstModifications.isSelectionEmpty());
			}
		});
		
		DefaultFormBuilder dataBuilder = UIUtils.createBuilder(this);
		// Five columns: label, gap, growing field, gap, unit. Widgets appended with span 5 cover
		// all of them.
		UIUtils.appendColumns(dataBuilder, "l:p, lbl_comp_gap, f:d:g, related_gap, p");
		// Content rows alternate with gap rows, which each nextLine(2) skips. The single f:d:g row
		// lets the modifications list take any extra height.
		UIUtils.appendRows(dataBuilder, "max(15dlu;p), unrelated_gap, max(15dlu;p), unrelated_gap, p, related_gap, f:d:g, related_gap, max(15dlu;p), unrelated_gap, p, unrelated_gap");
		dataBuilder.append(lblMassError);
		dataBuilder.append(tfdMassError);
		dataBuilder.append(cmbMassErrorUnits);
		dataBuilder.nextLine(2);
		dataBuilder.append(lblAbundanceError);
		dataBuilder.append(tfdAbundanceError);
		dataBuilder.append(lblAbundanceErrorUnits);
		dataBuilder.nextLine(2);
		dataBuilder.append(lblModifications, 5);
		dataBuilder.nextLine(2);
		dataBuilder.append(scpModifications, 5);
		dataBuilder.nextLine(2);
		dataBuilder.append(ButtonBarFactory.buildRightAlignedBar(btnAdd, btnRemove), 5);
		dataBuilder.nextLine(2);
		dataBuilder.append(cbxUseDefault, 5);
		setPreferredSize(new Dimension(350, 500));
	}
	
	/**
	 * Dialog content for one new modification. Two radio buttons choose between a preset from
	 * cbxRare and a custom form. Only the chosen sub-panel is enabled, the ion list drives the
	 * shown charge, and getModification builds its result according to the selected mode.
	 */
	public class MassSpectrometerModificationPanel extends DefaultPanel {
		
		private JLabel lblIons = new JLabel("Ions");
		/**
		 * Holds ModificationFragment entries. btnAddIon merges into an existing entry with the
		 * same sequence rather than adding a second one.
		 */
		private DefaultListModel ionsModel = new DefaultListModel();
		private JList lstIons = new JList(ionsModel);
		private JComboBox cbxIons = new JComboBox();
		private JComboBox cbxIonAdded = new JComboBox();
		private JButton btnAddIon = new JButton("Add", new ImageIcon(AbstractComponentManager.getResourceManager().getResourceUrl("AddElementIcon")));

		private JButton btnRemoveIon = new JButton("Remove", new ImageIcon(AbstractComponentManager.getResourceManager().getResourceUrl("RemoveElementIcon")));
		
		private JLabel lblCharge = new JLabel("Charge");
		private JTextField tfdCharge = new JTextField(5);
		JLabel lblIonizationMode = new JLabel("<html><body>Ion mode</body></html>");
		private JComboBox cmbIonizationMode = new JComboBox(); 
		private JLabel lblNumberOfMolecules = new JLabel("Number of molecules");
		private JTextField tfdNumberOfMolecules = new JTextField(5);
		private JLabel lblMoleculeType = new JLabel("Type");
		private JComboBox cbxMoleculeType = new JComboBox();
		private JLabel lblIntrinsicCharge = new JLabel("Intrinsic charge");
		private JTextField tfdIntrinsicCharge = new JTextField(5);
		
		private JPanel pnlCustom = new JPanel();
		private JPanel pnlRare = new JPanel();
		private ButtonGroup grpMode = new ButtonGroup();
		
		private JComboBox cbxRare = new JComboBox();
		
		/**
		 * Action commands on the radio buttons. They are compared against the group's selection to
		 * tell which mode is active.
		 */
		private static final String RARE_MODE = "rare";
		private static final String CUSTOM_MODE = "custom";
		
		/**
		 * Expects at least one preset. insertDataFromComboboxToList casts and dereferences the
		 * combo's selected item, which stays null for an empty list.
		 */
		public MassSpectrometerModificationPanel(List<MassSpectrometerModification> rareModifications) {
			super("New modification:");
			createComponents(rareModifications);
			createListeners();
		}
		
		/**
		 * Adding to an empty JComboBox selects the first item, so cbxRare starts on the first
		 * preset.
		 */
		private void createComponents(List<MassSpectrometerModification> rareModifications) {
			Iterator<MassSpectrometerModification> it = rareModifications.iterator();
			while (it.hasNext()) {
				cbxRare.addItem(it.next());
			}
			cbxIonAdded.addItem("+");
			cbxIonAdded.addItem("-");
			List<String> ionSequences = ComponentManager.getProjectSettings().getModificationIonsSequences();
			for (String sequence : ionSequences) {
				cbxIons.addItem(sequence);
			}
			cbxMoleculeType.addItem("adduct");
			cbxMoleculeType.addItem("fragment");
			tfdNumberOfMolecules.setText("1");
			cmbIonizationMode.addItem("positive");
			cmbIonizationMode.addItem("negative");
			tfdIntrinsicCharge.setText("0");
			String[] cationAnionStrings = new String[cbxIonAdded.getItemCount()];
			for (int i = 0; i < cbxIonAdded.getItemCount(); i++) {
				cationAnionStrings[i] = cbxIonAdded.getItemAt(i).toString();
			}
			String[] ionsStrings = new String[cbxIons.getItemCount()];
			for (int i = 0; i < cbxIons.getItemCount(); i++) {
				ionsStrings[i] = cbxIons.getItemAt(i).toString();
			}
			
			lstIons.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			JScrollPane scpIons = new JScrollPane(lstIons);
			scpIons.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			
			DefaultFormBuilder builder = UIUtils.createBuilder(pnlCustom);
			// Columns: label, gap, ion list (at least 50dlu), gap, sign combo, gap, ion combo.
			// Fields below span columns 3 through 7.
			UIUtils.appendColumns(builder, "p, lbl_comp_gap, max(50dlu;p), related_gap, p, related_gap, p");
			UIUtils.appendRows(builder, "p, related_gap, max(15dlu;p), related_gap, p, related_gap, p, related_gap, max(15dlu;p), related_gap, p, related_gap, p");
			builder.append(lblIons);
			// The ion list spans three rows (its own, the gap and the button row), so the Add and
			// Remove buttons sit beside it.
			builder.setRowSpan(3);
			builder.append(scpIons);
			builder.setRowSpan(1);
			builder.append(cbxIonAdded);
			builder.append(cbxIons);
			builder.nextLine(2);
			// After nextLine the cursor is at column 1. Moving four columns puts the buttons in
			// column 5, under the sign and ion combos.
			builder.nextColumn(4);
			builder.append(btnAddIon);
			builder.append(btnRemoveIon);
			builder.nextLine(2);
			builder.append(lblCharge);
			builder.append(tfdCharge, 5);
			builder.nextLine(2);
			builder.append(lblIonizationMode);
			builder.append(cmbIonizationMode, 5);
			builder.nextLine(2);
			builder.append(lblNumberOfMolecules);
			builder.append(tfdNumberOfMolecules, 5);
			builder.nextLine(2);
			builder.append(lblIntrinsicCharge);
			builder.append(tfdIntrinsicCharge, 5);
			builder.nextLine(2);
			builder.append(lblMoleculeType);
			builder.append(cbxMoleculeType, 5);
			
			builder = UIUtils.createBuilder(pnlRare);
			UIUtils.appendColumns(builder, "p");
			UIUtils.appendRows(builder, "p");
			builder.append(cbxRare);
			
			JRadioButton btnRare = new JRadioButton("Select one from the drop-down list:");
			JRadioButton btnCustom = new JRadioButton("or Create a custom modification:");
			btnRare.setActionCommand(RARE_MODE);
			btnCustom.setActionCommand(CUSTOM_MODE);
			// Preset mode is selected first. The enable calls below must match it, because no item
			// event fires for this initial selection.
			btnRare.setSelected(true);
			grpMode.add(btnRare);
			grpMode.add(btnCustom);
			
			setPanelEnabled(pnlRare, true);
			setPanelEnabled(pnlCustom, false);
			// Fills the ion list from the first preset, so switching to custom mode starts from
			// that preset's ions.
			insertDataFromComboboxToList();
			
			builder = UIUtils.createBuilder(this);
			UIUtils.appendColumns(builder, "f:p:g");
			UIUtils.appendRows(builder, "p, related_gap, p, unrelated_gap,p, related_gap, f:p:g");
			builder.append(btnRare);
			builder.nextLine(2);
			builder.append(pnlRare);
			builder.nextLine(2);
			builder.append(btnCustom);
			builder.nextLine(2);
			builder.append(pnlCustom);
		}
		
		private void createListeners() {
			// Each radio button gets a listener. A switch fires one deselect and one select event,
			// but both read the group's current selection and give the same result.
			Enumeration<AbstractButton> buttons = grpMode.getElements();
			while (buttons.hasMoreElements()) {
				buttons.nextElement().addItemListener(new ItemListener() {
					public void itemStateChanged(ItemEvent e) {
						if (grpMode.getSelection().getActionCommand().equals(CUSTOM_MODE)) {
							setPanelEnabled(pnlRare, false);
							setPanelEnabled(pnlCustom, true);
						} else {
							setPanelEnabled(pnlRare, true);
							setPanelEnabled(pnlCustom, false);
						}
					}
				});
			}
			// The ion list is rebuilt for deselection and selection events alike. Both read the
			// current selection, which is already the new item.
			cbxRare.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					insertDataFromComboboxToList();
				}
			});
			// The charge field follows additions and removals of entries, and a sum of 0 shows as
			// blank. contentsChanged is ignored, so changing an entry's amount in place must
			// update the field by hand.
			lstIons.getModel().addListDataListener(new ListDataListener() {
				public void contentsChanged(ListDataEvent event) {}

				public void intervalAdded(ListDataEvent event) {
					int charge = getCharge();
					tfdCharge.setText(charge == 0 ? "" : String.valueOf(charge));
				}

				public void intervalRemoved(ListDataEvent event) {
					int charge = getCharge();
					tfdCharge.setText(charge == 0 ? "" : String.valueOf(charge));
				}
			});
			lstIons.addListSelectionListener(new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent event) {
					btnRemoveIon.setEnabled(!lstIons.isSelectionEmpty());
				}
			});
			// Merges with an existing entry of the same sequence by adding +1 or -1, and drops it
			// when it reaches 0. With "+2Na" present, adding "-" Na gives "+Na". The repaint and
			// the manual charge update are needed because changing the amount in place notifies no
			// listener.
			btnAddIon.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					String ionSequence = (String)cbxIons.getSelectedItem();
					boolean isIonAdded = "+".equals(cbxIonAdded.getSelectedItem());
					boolean exist = false;
					for (int i = 0; i < ionsModel.size(); i++) {
						ModificationFragment ionFragment = (ModificationFragment)ionsModel.getElementAt(i);
						if (ionSequence.equals(ionFragment.getSequence())) {
							ionFragment.add(isIonAdded ? 1 : -1);
							if (ionFragment.getAmount() == 0) {
								ionsModel.removeElement(ionFragment);
							}
							lstIons.repaint();
							int charge = getCharge();
							tfdCharge.setText(charge == 0 ? "" : String.valueOf(charge));
							exist = true;
							break;
						}
					}
					if (!exist) {
						// A new entry starts at +1 or -1. The intervalAdded listener updates the
						// charge.
						ionsModel.addElement(new ModificationFragment(ionSequence, (isIonAdded ? 1 : -1)));
					}
				}
			});
			// Starts disabled with no selection. The selection listener and setPanelEnabled enable
			// it only while an ion is selected.
			btnRemoveIon.setEnabled(!lstIons.isSelectionEmpty());
			btnRemoveIon.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent event) {
					ModificationFragment ionFragment = (ModificationFragment)lstIons.getSelectedValue();
					// Moves the amount one step toward zero: 3 becomes 2, and -2 becomes -1.
					// Reaching 0 removes the entry.
					ionFragment.remove(ionFragment.getAmount() > 0 ? 1 : -1);
					if (ionFragment.getAmount() == 0) {
						ionsModel.removeElement(ionFragment);
					}
					lstIons.repaint();
					int charge = getCharge();
					tfdCharge.setText(charge == 0 ? "" : String.valueOf(charge));
				}
			});
		}
		
		/**
		 * Replaces the ion list with the selected preset's ions. Each ion's toString becomes the
		 * sequence, and its amount is kept.
		 */
		private void insertDataFromComboboxToList() {
			MassSpectrometerModification modification = (MassSpectrometerModification)cbxRare.getSelectedItem();
			ionsModel.removeAllElements();
			Iterator it = modification.getIons().iterator();
			while (it.hasNext()) {
				MultipleElement ion = (MultipleElement)it.next();
				ionsModel.addElement(new ModificationFragment(ion.toString(), ion.getAmount()));
			}
		}
		
		// Recursively enables or disables the children of a panel; labels stay enabled and the
		// remove-ion button is only enabled while an ion is selected.
		private void setPanelEnabled(Container panel, boolean enabled) {
			Component[] components = panel.getComponents();
			for (int i = 0; i < components.length; i++) {
				// Scroll panes and viewports are descended into so the list inside them is
				// switched too. Other containers are switched as a whole.
				if ((components[i] instanceof JScrollPane) || (components[i] instanceof JViewport)) {
					setPanelEnabled((Container)components[i], enabled);
				} else if (components[i].equals(btnRemoveIon)) {
					if (enabled && lstIons.getSelectedIndex() >= 0) {
						btnRemoveIon.setEnabled(true);
					} else {
						btnRemoveIon.setEnabled(false);
					}
				} else if (!(components[i] instanceof JLabel)) {
					components[i].setEnabled(enabled);
				}
			}
		}
		
		/**
		 * Sums the signed amounts. "+2Na" (2) and "-H" (-1) give 1.
		 */
		private int getCharge() {
			int charge = 0;
			Enumeration ionFragments = ionsModel.elements();
			while (ionFragments.hasMoreElements()) {
				ModificationFragment multipleIon = (ModificationFragment)ionFragments.nextElement();
				charge += multipleIon.getAmount();
			}
			return charge;
		}
		
		/**
		 * In custom mode, builds a new modification from the ion list and form fields. A blank or
		 * non-numeric charge or intrinsic charge becomes 0, but the number of molecules has no
		 * fallback, so non-numeric text throws NumberFormatException. Type is 1 for "fragment" and
		 * 0 for "adduct". The charge comes from the field text, which the user may have edited. In
		 * preset mode, the selected preset object itself is returned.
		 */
		public MassSpectrometerModification getModification() {
			if (grpMode.getSelection().getActionCommand().equals(CUSTOM_MODE)) {
				List<MultipleElement> ionFragments = new ArrayList<MultipleElement>();
				if (!ionsModel.isEmpty()) {
					Enumeration modificationFragments = ionsModel.elements();
					while (modificationFragments.hasMoreElements()) {
						ModificationFragment fragment = (ModificationFragment)modificationFragments.nextElement();
						// Each fragment's sequence is resolved to an Element through the
						// biological data service, then paired with its signed amount.
						Element element = ComponentManager.getBiologicalDataService().getElement(fragment.getSequence(), true, true);
						MultipleElement ionFragment = ComponentManager.getDomainObjectFactory().createMultipleElement(element, fragment.getAmount());
						ionFragments.add(ionFragment);
					}
				}
				int charge = 0;
				try {
					charge = Integer.parseInt(tfdCharge.getText());
				} catch (NumberFormatException nfe) {
					charge = 0;
				}
				boolean isIonModePositive = "positive".equals(cmbIonizationMode.getSelectedItem());
				int numberOfMolecules = Integer.parseInt(tfdNumberOfMolecules.getText());
				int type = "fragment".equals(cbxMoleculeType.getSelectedItem()) ? 1 : 0;
				int intrinsicCharge = 0;
				try {
					intrinsicCharge = Integer.parseInt(tfdIntrinsicCharge.getText());
				} catch (NumberFormatException nfe) {
					intrinsicCharge = 0;
				}
				return ComponentManager.getDomainObjectFactory().createMassSpectrometerModification(ionFragments, charge, isIonModePositive, numberOfMolecules, intrinsicCharge, type); 
			}
			return (MassSpectrometerModification)cbxRare.getSelectedItem();
		}
		
	}
	
	/**
	 * A mutable pair of an ion sequence and a signed count. A positive count means the ion is
	 * added and a negative one that it is removed.
	 */
	public class ModificationFragment {
		
		private String sequence;
		private Integer amount;
		
		public ModificationFragment(String sequence, Integer amount) {
			this.sequence = sequence;
			this.amount = amount;
		}
		
		public String getSequence() {
			return sequence;
		}
		
		public void setSequence(String sequence) {
			this.sequence = sequence;
		}
		
		public Integer getAmount() {
			return amount;
		}

		public void setAmount(Integer amount) {
			this.amount = amount;
		}

		public void add(Integer value) {
			this.amount += value;
		}
		
		public void remove(Integer value) {
			this.amount -= value;
		}
		
		/**
		 * The sign comes first, and the count only when its magnitude exceeds 1. Amount 2 with
		 * "Na" gives "+2Na", -1 with "H" gives "-H", and 0 prints a "-" prefix.
		 */
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append(amount > 0 ? '+' : '-');
			if (amount > 1 || amount < -1) {
				sb.append(Math.abs(amount));
			}
			sb.append(sequence);
			return sb.toString();
		}
		
	}
}
