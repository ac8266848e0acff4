package de.cydaria.bioinf.sirius.ui.wizard;

import com.jgoodies.forms.builder.DefaultFormBuilder;

import de.cydaria.bioinf.commons.ui.AbstractCustomAction;
import de.cydaria.bioinf.commons.ui.UIUtils;
import de.cydaria.bioinf.sirius.ComponentManager;
import de.cydaria.bioinf.sirius.SiriusApplication;
import de.cydaria.bioinf.sirius.ui.wizard.ms2.MSFilter;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;

import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardPage;
import org.netbeans.spi.wizard.WizardPanelNavResult;

/**
 * Page for choosing the export file and type. The text field shows only the file name, and its
 * tooltip holds the absolute path that the page actually uses.
 */
class ExportFilePage extends WizardPage {
	private JTextField tfdFile;
	private JButton btnBrowse;
	private JComboBox cbxType;
	private JCheckBox chbOpen;

	private List<FileFilter> filters;
	private JFileChooser fileChooser;

	/**
	 * Constructor
	 * 
	 * Creates a simple page to select a file and a file type to export some data
	 * 
	 * @param title of the page
	 */
	public ExportFilePage(String title) {
		super(title);
		this.tfdFile = new JTextField();
		this.cbxType = new JComboBox();
		this.fileChooser = new JFileChooser();
		this.chbOpen = new JCheckBox(
				"Open file immediatly after export");
		this.filters = new ArrayList<FileFilter>();

		// Add file filters
		this.filters.add(new MSFilter(ExportWizard.TYPE_PDF));
		this.filters.add(new MSFilter(ExportWizard.TYPE_XML));
		// Plain text must stay last, because initComponents selects the last combo entry as the
		// default type.
		this.filters.add(new MSFilter(ExportWizard.TYPE_PLAIN));

		// Create page and set listeners
		initComponents();
		initListeners();
	}

	/**
	 * Initializes the page's components
	 */
	private void initComponents() {
		// Add filters to drop down list
		Iterator<FileFilter> it = filters.iterator();
		while (it.hasNext()) {
			this.cbxType.addItem(it.next());
		}

		// Set default file type to plain text
		this.cbxType.setSelectedIndex(this.cbxType.getModel().getSize() - 1);

		// Do not open the file after export by default
		this.chbOpen.setSelected(false);

		// Remove all file filters from the file chooser
		this.fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		this.fileChooser.setMultiSelectionEnabled(false);
		// This local array hides the field of the same name. The loop below removes this
		// chooser's default filters, and the field is reached again through this.filters.
		FileFilter[] filters = this.fileChooser.getChoosableFileFilters();
		for (int i = 0; i < filters.length; i++) {
			this.fileChooser.removeChoosableFileFilter(filters[i]);
		}

		// Add the created file filters to the file chooser
		it = this.filters.iterator();
		while (it.hasNext()) {
			this.fileChooser.addChoosableFileFilter(it.next());
		}

		// Create Browse button
		this.btnBrowse = new JButton(new AbstractCustomAction("", "Browse",
				new ImageIcon(ComponentManager.getResourceManager()
						.getResourceUrl("BrowseIcon")), KeyEvent.VK_B) {
			public void actionPerformed(ActionEvent e) {
				// Get current directory
				Object lastLocationExportDirectory = ((SiriusApplication) SiriusApplication.getInstance())
						.getRuntimeProperties().get("lastLocationExportDirectory");
				// Falls back to the local storage directory when no location is stored, the stored
				// value is not a String, or it no longer names a directory.
				File currentDirectory = null;
				if (lastLocationExportDirectory instanceof String)
					currentDirectory = new File((String) lastLocationExportDirectory);
				if (currentDirectory == null || !currentDirectory.isDirectory())
					currentDirectory = SiriusApplication.getInstance().getContext().getLocalStorage()
							.getDirectory();

				fileChooser.setCurrentDirectory(currentDirectory);
				// Preselects the full path from the tooltip, not the bare name in the field.
				fileChooser.setSelectedFile(getFileFromTfdFile());
				fileChooser
						.setFileFilter((FileFilter) cbxType
								.getSelectedItem());

				// Open file chooser
				if (fileChooser.showSaveDialog(getInstance()) == JFileChooser.APPROVE_OPTION) {
					// Only the name goes into the field and the full path into the tooltip; the
					// chosen directory is remembered for the next browse.
					File file = fileChooser.getSelectedFile();
					setTfdFileText(file);

					// Store last location to preferences
					((SiriusApplication) SiriusApplication.getInstance())
							.getRuntimeProperties().put("lastLocationExportDirectory",
									fileChooser.getCurrentDirectory().getAbsolutePath());
				}
			}
		});
		
		// Create labels
		JLabel lblFile = new JLabel("File");
		JLabel lblType = new JLabel("Export as");
		
		// Create page using a FormLayout
		DefaultFormBuilder builder = UIUtils.createBuilder(this);
		UIUtils.appendColumns(builder, "p, lbl_comp_gap, f:d:g, related_gap, p");
		UIUtils.appendRows(builder, "p, related_gap, p, unrelated_gap, p");
		
		builder.append(lblFile);
		builder.append(this.tfdFile);
		builder.append(this.btnBrowse);
		builder.nextLine(2);
		builder.append(lblType);
		builder.append(this.cbxType);
		builder.nextLine(2);
		builder.append(this.chbOpen, 5);
		setPreferredSize(new Dimension(350, 200));
	}

	/**
	 * Initialize the page's listeners
	 */
	private void initListeners() {
		// Add listener to drop down list
		this.cbxType.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Nothing is renamed while the field is empty.
				if (cbxType.getSelectedIndex() >= 0
						&& getFileFromTfdFile() != null) {
					File file = getFileFromTfdFile();
					FileFilter filter = (FileFilter) cbxType
							.getSelectedItem();
					// The extension is the text after the last dot of a filter's description. If
					// no filter accepts the current file, oldExtension stays null and the name is
					// left unchanged.
					if (!filter.accept(file)) {
						// Create new file name (extension might need to be
						// changed)
						String oldExtension = null;
						Iterator<FileFilter> it = filters.iterator();
						while (it.hasNext()) {
							FileFilter candidate = it.next();
							if (candidate.accept(file)) {
								String[] split = candidate.getDescription().split("\\.");
								oldExtension = split[split.length - 1];
								break;
							}
						}
						if (oldExtension != null) {
							String[] split = filter.getDescription().split("\\.");
							String newExtension = split[split.length - 1];
							// Cuts the old extension by length and keeps the dot. For example,
							// "/a/run.txt" with old "txt" and new "xml" becomes "/a/run." + "xml"
							// = "/a/run.xml".
							String newName = file.getAbsolutePath()
									.substring(0,
											file.getAbsolutePath().length()
													- oldExtension.length());
							newName += newExtension;
							setTfdFileText(new File(newName));
						}
					}
				}
			}
		});

		// Add listener to text field; the content is updated later on the
		// event dispatch thread
		this.tfdFile.addKeyListener(new KeyAdapter() {
			// All three key events trigger an update, so one keystroke can queue several updates.
			public void keyPressed(KeyEvent e) {
				updateSelectedFile(e);
			}
			
			public void keyReleased(KeyEvent e) {
				updateSelectedFile(e);
			}
			
			public void keyTyped(KeyEvent e) {
				updateSelectedFile(e);
			}
		});
	}
	
	/**
	 * Updates the tfdFile text field with a KeyEvent e
	 * 
	 * @param e keyevent
	 */
	private void updateSelectedFile(KeyEvent e) {
		// Enter is consumed and does not rebuild the path.
		if(e.getKeyCode() == KeyEvent.VK_ENTER) {
			e.consume();
		} else {
			// Deferred so that getText already includes the key just typed.
			EventQueue.invokeLater(new Runnable() {
				public void run() {					
					// setText moves the caret, so its position is saved and restored to keep the
					// user's place while typing.
					int position = tfdFile.getCaretPosition();
					
					File file = getFileFromTfdFile();
					if (file != null) {
						// The directory comes from the previous path in the tooltip and is joined
						// with the newly typed name. For example, tooltip "/data/a.txt" and typed
						// "ab.txt" give "/data/ab.txt".
						String dir = file.isDirectory() ? file
								.getAbsolutePath() : file.getParent();
						setTfdFileText(new File(dir
								+ System.getProperty("file.separator")
								+ tfdFile.getText()));
					} else {
						// An empty field keeps the stored path, so a newly typed name stays in
						// the same directory.
						tfdFile.setText("");
					}
					
					tfdFile.setCaretPosition(Math.min(position, tfdFile.getText().length()));
				}
			});
		}
	}

	/**
	 * Stores the selected file and export type and starts the export
	 */
	public WizardPanelNavResult allowFinish(String stepName, Map settings,
			Wizard wizard) {
		File file = getFileFromTfdFile();
		putWizardData(ExportWizard.FILE_PROPERTY, file);
		putWizardData(ExportWizard.OPEN_IMMEDIATLY_PROPERTY, chbOpen
				.isSelected());

		// Add export type property based on the extension
		String[] split = file.getName().split("\\.");
		if (split[split.length - 1].equalsIgnoreCase(ExportWizard.TYPE_PLAIN)) {
			putWizardData(ExportWizard.EXPORT_TYPE_PROPERTY,
					ExportWizard.TYPE_PLAIN);
		} else {
			if (split[split.length - 1].equalsIgnoreCase(ExportWizard.TYPE_XML)) {
				putWizardData(ExportWizard.EXPORT_TYPE_PROPERTY,
						ExportWizard.TYPE_XML);
			} else {
				if (split[split.length - 1].equalsIgnoreCase(ExportWizard.TYPE_PDF)) {
					putWizardData(ExportWizard.EXPORT_TYPE_PROPERTY,
							ExportWizard.TYPE_PDF);
				} else {
					// For an unsupported extension, Yes exports as plain text under the unchanged
					// file name, and No keeps the wizard on this page.
					int choice = JOptionPane
							.showConfirmDialog(
									getInstance(),
									"<html>"
											+ file.getName()
											+ " is not a supported file type!<br>Do you want to export as plain text?</html>",
									"Error", JOptionPane.YES_NO_OPTION,
									JOptionPane.ERROR_MESSAGE);
					if (choice == JOptionPane.YES_OPTION) {
						putWizardData(ExportWizard.EXPORT_TYPE_PROPERTY,
								ExportWizard.TYPE_PLAIN);
						return new RunExport();
					}
					return WizardPanelNavResult.REMAIN_ON_PAGE;
				}
			}
		}
		return new RunExport();
	}

	/**
	 * Restores the file chosen earlier in this wizard. Otherwise it builds a default in the
	 * workspace directory from project and run names with whitespace runs replaced by "_", e.g.
	 * "My Project" and "Run 1" give "My_Project_Run_1.txt". Both values must be present in the
	 * wizard data, or toString throws.
	 */
	protected void renderingPage() {
		File file = (File) getWizardData(ExportWizard.FILE_PROPERTY);
		if (file != null) {
			setTfdFileText(file);
		} else {
			StringBuffer fileName = new StringBuffer("");
			fileName.append(ComponentManager.getWorkspaceManager()
					.getWorkspaceDir().getAbsolutePath());
			fileName.append(System.getProperty("file.separator"));
			fileName.append(getWizardData(ExportWizard.PROJECT_PROPERTY)
					.toString().replaceAll("\\s+", "_"));
			fileName.append("_");
			fileName.append(getWizardData(ExportWizard.RUN_PROPERTY)
					.toString().replaceAll("\\s+", "_"));
			fileName
					.append(".txt");
			setTfdFileText(new File(fileName.toString()));
		}
		super.renderingPage();
	}

	/**
	 * Only emptiness is checked; the path and extension are checked in allowFinish.
	 */
	protected String validateContents(Component component, Object event) {
		String dir = this.tfdFile.getText();
		if (dir == null || dir.equals("")) {
			return "No file selected!";
		}
		return null;
	}

	/**
	 * Returns the file of the tfdFile textfield
	 * 
	 * @return file from tfdFile
	 */
	private File getFileFromTfdFile() {
		// Returns the path from the tooltip, so text and tooltip must always be set together
		// through setTfdFileText.
		if (this.tfdFile.getText() != null
				&& !this.tfdFile.getText().equals("")) {
			return new File(this.tfdFile.getToolTipText());
		}
		return null;
	}

	/**
	 * Sets the content of the tfdFile text field
	 * 
	 * @param file content
	 */
	private void setTfdFileText(File file) {
		if (file != null) {
			this.tfdFile.setText(file.getName());
			this.tfdFile.setToolTipText(file.getAbsolutePath());
		} else {
			this.tfdFile.setText("");
			this.tfdFile.setToolTipText("");
		}
	}

	/**
	 * Returns the current instance of this page
	 * 
	 * @return current page
	 */
	private Component getInstance() {
		// Lets the anonymous listeners pass this page, since "this" there is the listener.
		return this;
	}
}
