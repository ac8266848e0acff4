/*
 * A wizard page that collects the files to import in a list model. The Browse action adds files
 * picked in a multi-select open dialog, filtered by the import wizard's supported types, and the
 * Remove action deletes the selected rows. The list selection drives the Remove button's enabled
 * state. Validation blocks the page while the list is empty, and moving on stores the absolute
 * paths under "selectedFiles".
 */
package de.cydaria.bioinf.sirius.ui.wizard;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.ButtonBarFactory;

import de.cydaria.bioinf.commons.ui.AbstractCustomAction;
import de.cydaria.bioinf.commons.ui.UIUtils;
import de.cydaria.bioinf.sirius.ComponentManager;
import de.cydaria.bioinf.sirius.SiriusApplication;
import de.cydaria.bioinf.sirius.ui.wizard.ms2.MSFilter;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardPage;
import org.netbeans.spi.wizard.WizardPanelNavResult;

class FilePage extends WizardPage {
	private JButton btnBrowse;
	private JButton btnRemove;
	/**
	 * Backing model of the file list; every element is a File, which the tooltip, the Remove
	 * action and allowNext all cast to.
	 */
	private DefaultListModel mdlFiles;
	private JList lstFiles;

	/**
	 * Constructor
	 * 
	 * Creates a simple page with a list of selectable files
	 * 
	 * @param title of the page
	 */
	public FilePage(String title) {
		super(title);
		this.mdlFiles = new DefaultListModel();

		// Create components and listeners
		initComponents();
		initListeners();
	}

	/**
	 * Initializes the page's components
	 */
	private void initComponents() {
		// Create file list
		this.lstFiles = new JList(mdlFiles) {
			// Shows the full path on hover, because the list cells show only the file name;
			// locationToIndex gives -1 for an empty list, so no tooltip appears then.
			public String getToolTipText(MouseEvent event) {
				int index = locationToIndex(event.getPoint());
				if (index >= 0) {
					return ((File) mdlFiles.getElementAt(index))
							.getAbsolutePath();
				}
				return null;
			}
		};

		// Create Remove button
		this.btnRemove = new JButton(new AbstractCustomAction("",
				"Remove selected files", new ImageIcon(
						ComponentManager.getResourceManager().getResourceUrl(
								"RemoveElementIcon")), KeyEvent.VK_A) {
			public void actionPerformed(ActionEvent e) {
				if (lstFiles.getSelectedIndex() >= 0) {
					int[] indices = lstFiles.getSelectedIndices();
					// Removes from the highest selected index down, because each removal shifts
					// later rows up; with rows {1, 3} selected, removing 1 first would move row 3
					// to index 2.
					for (int i = indices.length - 1; i >= 0; i--) {
						mdlFiles.remove(indices[i]);
					}
				}
			}
		});
		// Starts disabled because nothing is selected yet; the first selection listener turns it
		// on and off from then on.
		this.btnRemove.setEnabled(false);

		// Create Browse button
		this.btnBrowse = new JButton(new AbstractCustomAction("", "Add more files to import", new ImageIcon(ComponentManager.getResourceManager()
				.getResourceUrl("AddElementIcon")), KeyEvent.VK_B) {
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = new JFileChooser();
				chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
				chooser.setMultiSelectionEnabled(true);

				// Set current directory
				Object lastLocationImportDirectory = ((SiriusApplication) SiriusApplication.getInstance())
						.getRuntimeProperties().get("lastLocationImportDirectory");
				File currentDirectory = null;
				if (lastLocationImportDirectory instanceof String)
					currentDirectory = new File((String) lastLocationImportDirectory);
				// Falls back to the application's local storage directory when no earlier import
				// directory was stored or the stored path is no longer a directory.
				if (currentDirectory == null || !currentDirectory.isDirectory())
					currentDirectory = SiriusApplication.getInstance().getContext().getLocalStorage()
							.getDirectory();

				chooser.setCurrentDirectory(currentDirectory);

				// Remove all file filters from the file chooser
				FileFilter[] filters = chooser.getChoosableFileFilters();
				// Clears the chooser's default filters so only the supported import types can be
				// chosen.
				for (int i = 0; i < filters.length; i++) {
					chooser.removeChoosableFileFilter(filters[i]);
				}

				// Add the supported file filters
				Iterator<String> it = ImportWizard.SUPPORTED_FILE_TYPES.iterator();
				while(it.hasNext()) {
					// Each call makes that type's filter the current one, so the last type in the
					// set's iteration order is active when the dialog opens.
					chooser.setFileFilter(new MSFilter(it.next()));	
				}				

				// Open chooser
				if (chooser.showOpenDialog(getInstance()) == JFileChooser.APPROVE_OPTION) {
					File[] files = chooser.getSelectedFiles();
					if (files != null) {
						for (int i = 0; i < files.length; i++) {
							// Skips any selection that is not an existing regular file; the same
							// file chosen twice is added twice, since the model keeps duplicates.
							if (files[i].isFile()) {
								// Wraps the path in a File whose toString returns only the name,
								// which is what the list renders.
								mdlFiles.addElement(new File(files[i]
										.getAbsolutePath()) {
									public String toString() {
										return getName();
									}
								});
							}
						}
						// Store last location to preferences
						((SiriusApplication) SiriusApplication.getInstance())
								.getRuntimeProperties().put("lastLocationImportDirectory",
										chooser.getCurrentDirectory()
												.getAbsolutePath());
					}
				}
				// Runs even when the dialog was cancelled; selecting the first row, if any,
				// enables Remove through the selection listener.
				if (!mdlFiles.isEmpty()) {
					lstFiles.setSelectedIndex(0);
				}
			}
		});

		// Creating labels
		JLabel lblFiles = new JLabel("Files");

		// Creating scroll pane
		JScrollPane scpFiles = new JScrollPane(lstFiles);

		// Creating page's layout
		DefaultFormBuilder builder = UIUtils.createBuilder(this);
		UIUtils.appendColumns(builder, "f:p:g");
		UIUtils.appendRows(builder, "p, related_gap, f:p:g, unrelated_gap, p");
		builder.append(lblFiles);
		builder.nextLine(2);
		builder.append(scpFiles);
		builder.nextLine(2);
		builder.append(ButtonBarFactory.buildRightAlignedBar(this.btnBrowse,
				this.btnRemove));
		setPreferredSize(new Dimension(350, 200));
	}

	/**
	 * Initialize the page's listeners
	 */
	private void initListeners() {
		this.lstFiles.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if (lstFiles.getSelectedIndex() >= 0) {
					btnRemove.setEnabled(true);
				} else {
					btnRemove.setEnabled(false);
				}
			}
		});
		// A second selection listener that calls addNotify on this page after every selection
		// change.
		this.lstFiles.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				((FilePage) getInstance()).addNotify();
			}
		});
	}

	/**
	 * A non-null message reports the problem to the wizard; null means the page is complete.
	 */
	protected String validateContents(Component component, Object event) {
		if (this.mdlFiles.isEmpty()) {
			return "No files added!";
		}
		return null;
	}

	/**
	 * Copies the paths in list order, duplicates included, before handing control to RunImport.
	 */
	public WizardPanelNavResult allowNext(String stepName, Map settings,
			Wizard wizard) {
		List<String> fileNames = new ArrayList<String>();
		for (int i = 0; i < mdlFiles.size(); i++) {
			fileNames.add(((File) mdlFiles.getElementAt(i)).getAbsolutePath());
		}
		// Store selected files to wizard
		putWizardData("selectedFiles", fileNames);
		return new RunImport();
	}

	/**
	 * Returns the current instance of this page
	 * 
	 * @return current page
	 */
	private Component getInstance() {
		// Gives the anonymous listeners and actions the page itself, where their own this would be
		// the inner object.
		return this;
	}
}
