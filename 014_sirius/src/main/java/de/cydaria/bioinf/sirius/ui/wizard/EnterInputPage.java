/*
 * Collects a peak list, typed or imported from a file, and lets the user decide whether
 * modifications are known, moving entries from the wizard's "modifications" list into a known
 * list. renderingPage refills both lists from wizard data and prefills the text with peaks stored
 * earlier. validateContents lets Next through only for non-blank, parsable text and, with "known"
 * chosen, a non-empty known list. allowNext hands over to ParsePeaklist, which parses the text
 * under a busy indicator and stores "peaks", "knownModifications", "compounds" and
 * "compoundsParserReport" as wizard data for later steps. The two list models share state: Add and
 * Remove move one entry at a time between them.
 */
package de.cydaria.bioinf.sirius.ui.wizard;

import com.jgoodies.forms.builder.ButtonBarBuilder;
import com.jgoodies.forms.builder.DefaultFormBuilder;

import de.cydaria.bioinf.commons.ui.AbstractCustomAction;
import de.cydaria.bioinf.commons.ui.DefaultPanel;
import de.cydaria.bioinf.commons.ui.MouseHelper;
import de.cydaria.bioinf.commons.ui.UIUtils;
import de.cydaria.bioinf.sirius.AbstractComponentManager;
import de.cydaria.bioinf.sirius.ComponentManager;
import de.cydaria.bioinf.sirius.RuntimePropertiesConfiguration;
import de.cydaria.bioinf.sirius.SiriusApplication;
import de.cydaria.bioinf.sirius.algorithm.CompoundsParser;
import de.cydaria.bioinf.sirius.algorithm.PeaklistParser;
import de.cydaria.bioinf.sirius.domainobjects.Peak;
import de.cydaria.bioinf.sirius.io.PeaklistExtractor;
import de.cydaria.bioinf.sirius.io.PeaklistExtractorException;
import de.cydaria.bioinf.sirius.ui.TextEditPopupMenu;
import de.cydaria.bioinf.sirius.ui.wizard.ms2.MSFilter;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.text.JTextComponent;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.netbeans.spi.wizard.ResultProgressHandle;
import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardPage;
import org.netbeans.spi.wizard.WizardPanelNavResult;
import org.proteomecommons.io.PeakList;

/**
 * Step in the peak import wizard for entering the peaklist and other input data.
 * Parses the peaklist and puts 'peaks' and 'compounds' to the WizardData.
 *
 */
public class EnterInputPage extends WizardPage implements ListSelectionListener {
    // COMPONENTS //
    protected Log log = AbstractComponentManager.getLogManager().getLog(getClass());

    /**
     * Step id and description passed to the WizardPage constructor; getDescription returns the
     * same description.
     */
    private static final String WIZARD_STEP_ID = "enterInputStep";
    private static final String WIZARD_STEP_LOCALIZED_DESCRIPTION = "Enter Spectrum";

    /**
     * Holds the peak list as free text; this page writes one line per peak, mass then a space then
     * abundance, and both validateContents and ParsePeaklist read whatever the user left here.
     */
    private JTextArea txaPeaklist;

    private JLabel lblSelectModifications;
    private JSplitPane split;
    private JButton btnAdd;
    private JButton btnRemove;
    private JLabel lblPossibleModifications;
    /**
     * Modifications not yet marked known; refilled from the wizard data "modifications" each time
     * the page renders, and Add/Remove move entries between this model and knownModel.
     */
    private DefaultListModel possibleModel = new DefaultListModel();
    private JList lstPossibleModifications = new JList(possibleModel);
    private JLabel lblKnownModifications;
    /**
     * Modifications the user marked known; emptied on every render and read by ParsePeaklist only
     * while the "known" button is selected.
     */
    private DefaultListModel knownModel = new DefaultListModel();
    private JList lstKnownModifications = new JList(knownModel);
    private DefaultPanel pnlModifications;
    private JRadioButton rbnModificationsKnown;
    private JRadioButton rbnModificationsUnknown;

    private RuntimePropertiesConfiguration runtimeProperties = null;


    public EnterInputPage() {
        super(WIZARD_STEP_ID, WIZARD_STEP_LOCALIZED_DESCRIPTION);
        // Must follow the super call; builds all controls and ends by selecting "unknown", so the
        // modification controls start disabled.
        initComponents();
    }

    /**
     * @return human-readable description of this wizard step
     */
    public static String getDescription() {
        return WIZARD_STEP_LOCALIZED_DESCRIPTION;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String validateContents(Component component, Object event) {
        // Checks run in order, so blank text gives its own message before the parser is tried;
        // returning null means the page is valid.
        if (StringUtils.isBlank(txaPeaklist.getText())) {
            return "No peaklist entered!";
        } else if (!PeaklistParser.isValid(txaPeaklist.getText())) {
            return "No peaks found in the peaklist!";
        } else if (rbnModificationsKnown.isSelected() && knownModel.isEmpty()) {
            return "No known modifications entered!";
        } else {
            return null;
        }
    }

    /**
     * Initializes the wizard step.
     */
    @Override
    protected void renderingPage() {
        super.renderingPage();

        // The wizard data "modifications" must be a non-null list, or iterator() throws; rendering
        // resets both lists, so known choices made on an earlier visit are discarded.
        List modifications = (List) getWizardData("modifications");
        possibleModel.removeAllElements();
        for (Iterator iter = modifications.iterator(); iter.hasNext(); )
            possibleModel.addElement(iter.next());
        knownModel.removeAllElements();

        // Initialize peaklist
        List<Peak> peaks = (List<Peak>) getWizardData("peaks");
        // Peaks stored by ParsePeaklist on an earlier pass are written back as text, replacing
        // what was typed; when none exist the text area keeps its contents.
        if (peaks != null) {
            StringBuffer sb = new StringBuffer();
            for (Peak peak : peaks) {
                sb.append(peak.getMass()).append(' ').append(peak.getAbundance()).append('\n');
            }
            txaPeaklist.setText(sb.toString());
        }

    }

    /**
     * Called when the user clicks on the 'Next' button in the wizard.
     */
    @Override
    public WizardPanelNavResult allowNext(String stepName, Map map, final Wizard wizard) {
        // A fresh ParsePeaklist is returned on each Next; the wizard moves on only once its start
        // method reports PROCEED.
        return new EnterInputPage.ParsePeaklist();
    }

    /**
     * Builds the wizard step.
     */
    private void initComponents() {

        JLabel lblEnterPeaklist = new JLabel("<html><body>Paste a list of peaks:</body></html>");

        // Eleven visible rows and twenty columns; the scroll pane handles longer lists.
        txaPeaklist = new JTextArea(11, 20);
        JScrollPane scrPeaklist = new JScrollPane(txaPeaklist);

        JLabel lblUpload = new JLabel("<html><body>or upload it from file</body></html>");
        // Opens a file chooser, imports the chosen file's peaks and replaces the text area
        // contents with them.
        JButton btnBrowse = new JButton(new AbstractCustomAction(null, "Select file to import data from", new ImageIcon(ComponentManager.getResourceManager().getResourceUrl("BrowseIcon")), KeyEvent.VK_B) {
            @Override
            public void actionPerformed(ActionEvent e) {
                JFileChooser f = new JFileChooser();
                f.setFileSelectionMode(JFileChooser.FILES_ONLY);
                // The last import directory is used only if the stored value is a String naming an
                // existing directory; otherwise the application's local storage directory is used.
                Object lastLocationImportDirectory = ((SiriusApplication) SiriusApplication.getInstance()).getRuntimeProperties().get("lastLocationImportDirectory");
                File currentDirectory = null;
                if (lastLocationImportDirectory instanceof String) {
                    currentDirectory = new File((String) lastLocationImportDirectory);
                }
                if (currentDirectory == null || !currentDirectory.isDirectory()) {
                    currentDirectory = SiriusApplication.getInstance().getContext().getLocalStorage().getDirectory();
                }
                f.setCurrentDirectory(currentDirectory);
                f.setMultiSelectionEnabled(false);
                // Mass spectrometers filter
                FileFilter[] defaultFilters = f.getChoosableFileFilters();
                for (int i = 0; i < defaultFilters.length; i++) {
                    f.removeChoosableFileFilter(defaultFilters[i]);
                }
                for (String fileType : ImportWizard.SUPPORTED_FILE_TYPES) {
                    f.setFileFilter(new MSFilter(fileType));
                }

                // getInstance supplies the page as the dialog parent, because this inside the
                // anonymous action refers to the action.
                if (f.showOpenDialog(getInstance()) == JFileChooser.APPROVE_OPTION) {
                    File file = f.getSelectedFile();
                    if (file != null && file.isFile()) {
                        // Extract data using PeaklistExtractor
                        List<Peak> importedPeaks = new ArrayList<Peak>();
                        PeakList peaklist = null;
                        // A null peak list and an extractor exception are handled alike: a warning
                        // is logged, importedPeaks stays empty and the error dialog below is
                        // shown, leaving the text unchanged.
                        try {
                            peaklist = PeaklistExtractor.getInstance().getPeakList(file.getAbsolutePath());
                            if (peaklist != null) {
                                org.proteomecommons.io.Peak[] peaks = peaklist.getPeaks();
                                for (int i = 0; i < peaks.length; i++) {
                                    // Each imported peak's mass-over-charge becomes the mass and
                                    // its intensity the abundance.
                                    Peak p = ComponentManager.getDomainObjectFactory().createPeak(peaks[i].getMassOverCharge(), peaks[i].getIntensity());
                                    importedPeaks.add(p);
                                }
                            } else {
                                log.warn("Couldn't import data from " + file);
                            }
                        } catch (PeaklistExtractorException pee) {
                            log.warn("Couldn't import data from " + file);
                        }

                        // A successful import replaces the text area contents rather than
                        // appending to them.
                        if (!importedPeaks.isEmpty()) {
                            StringBuffer sb = new StringBuffer();
                            for (Peak peak : importedPeaks) {
                                sb.append(peak.getMass()).append(' ').append(peak.getAbundance()).append('\n');
                            }
                            txaPeaklist.setText(sb.toString());
                        } else {
                            JOptionPane.showMessageDialog(null, "<html>Couldn't import any data from file(s)!</html>", "Import Error", JOptionPane.ERROR_MESSAGE);
                        }

                        ((SiriusApplication) SiriusApplication.getInstance()).getRuntimeProperties().put("lastLocationImportDirectory", f.getCurrentDirectory().getAbsolutePath());
                    }
                }

            }
        });
        btnBrowse.setMargin(new Insets(0, 5, 0, 5));


        // Modifications
        JLabel lblEnterModifications = new JLabel("<html><body>Modifications are </body></html>");
        rbnModificationsUnknown = new JRadioButton("unknown");
        rbnModificationsKnown = new JRadioButton("known");
        rbnModificationsKnown.setName("isModificationsKnown");
        ButtonGroup group = new ButtonGroup();
        group.add(rbnModificationsUnknown);
        group.add(rbnModificationsKnown);

        lblSelectModifications = new JLabel("<html><body>Add known modifications to the list on the right:</body></html>");

        // Both lists report selection changes to valueChanged, which enables Add or Remove only
        // when its source list has a selection.
        lstPossibleModifications.addListSelectionListener(this);
        lstPossibleModifications.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        JPanel left = new JPanel(new BorderLayout());
        left.add(new JScrollPane(lstPossibleModifications), BorderLayout.CENTER);

        lstKnownModifications.addListSelectionListener(this);
        lstKnownModifications.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
        JPanel right = new JPanel(new BorderLayout());
        right.add(new JScrollPane(lstKnownModifications), BorderLayout.CENTER);

        split = new JSplitPane();
        split.setLeftComponent(left);
        split.setRightComponent(right);
        split.setBorder(null);
        // Starts the divider 175 pixels from the left.
        split.setDividerLocation(175);
        // Add/remove buttons
        btnAdd = new JButton(new AbstractCustomAction("Add", "Add selection to known modifications", KeyEvent.VK_A) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Only the first selected entry is moved, since getSelectedValue returns one
                // value; the button is disabled while nothing is selected.
                int index = lstPossibleModifications.getSelectedIndex();
                Object toMove = lstPossibleModifications.getSelectedValue();

                knownModel.addElement(toMove);
                possibleModel.removeElement(toMove);

                // After removal the same index points at the next entry; if the moved entry was
                // last, index equals the new size and steps back, e.g. three entries with index 2
                // selected leave size 2, so index 1 is selected.
                if (index == possibleModel.size())
                    index--;
                lstPossibleModifications.setSelectedIndex(index);
            }
        });

        btnRemove = new JButton(new AbstractCustomAction("Remove", "Remove selection from known modifications", KeyEvent.VK_R) {
            @Override
            public void actionPerformed(ActionEvent e) {
                int index = lstKnownModifications.getSelectedIndex();
                Object toMove = lstKnownModifications.getSelectedValue();

                // Mirrors Add: the entry goes to the end of the possible list, and the selection
                // stays at the same index or steps back one if the last entry was removed.
                possibleModel.addElement(toMove);
                knownModel.removeElement(toMove);

                if (index == knownModel.size())
                    index--;
                lstKnownModifications.setSelectedIndex(index);
            }
        });

        // Add sits at the left and Remove at the right, with glue taking the space between them.
        ButtonBarBuilder buttonBarBuilder = new ButtonBarBuilder();
        buttonBarBuilder.addGridded(btnAdd);
        buttonBarBuilder.addGlue();
        buttonBarBuilder.addGridded(btnRemove);

        pnlModifications = new DefaultPanel();
        DefaultFormBuilder modificationPanelBuilder = UIUtils.createBuilder(pnlModifications);
        UIUtils.appendColumns(modificationPanelBuilder, "f:d:g");
        // Rows: label, gap, split pane growing to fill space, gap, button bar.
        UIUtils.appendRows(modificationPanelBuilder, "p, related_gap, f:d:g, related_gap, p");
        modificationPanelBuilder.append(lblSelectModifications);
        modificationPanelBuilder.nextLine(2);
        modificationPanelBuilder.append(split);
        modificationPanelBuilder.nextLine(2);
        modificationPanelBuilder.append(buttonBarBuilder.getPanel());

        DefaultPanel pnlBottom = new DefaultPanel();
        DefaultFormBuilder bottomPanelBuilder = UIUtils.createBuilder(pnlBottom);
        UIUtils.appendColumns(bottomPanelBuilder, "p, lbl_comp_gap, f:d:g");
        // Rows: first radio button beside the label, second radio button under it in the same
        // column, then the modification panel filling the rest.
        UIUtils.appendRows(bottomPanelBuilder, "p, related_gap, p, unrelated_gap, f:d:g");
        bottomPanelBuilder.append(lblEnterModifications);
        bottomPanelBuilder.append(rbnModificationsUnknown);
        bottomPanelBuilder.nextLine(2);
        bottomPanelBuilder.nextColumn(2);
        bottomPanelBuilder.append(rbnModificationsKnown);
        bottomPanelBuilder.nextLine(2);
        // Spans all three columns, so the panel is as wide as the label and the radio buttons
        // together.
        bottomPanelBuilder.append(modificationPanelBuilder.getPanel(), 3);

        DefaultFormBuilder builder = UIUtils.createBuilder(this);
        UIUtils.appendColumns(builder, "p, lbl_comp_gap, p, f:d:g");
        // Rows: peak label, growing text area, upload row, separator, bottom panel; the 4 in
        // append calls spans all columns.
        UIUtils.appendRows(builder, "p, related_gap, f:d:g, related_gap, p, unrelated_gap, p, unrelated_gap, p");
        builder.append(lblEnterPeaklist, 4);
        builder.nextLine(2);
        builder.append(scrPeaklist, 4);
        builder.nextLine(2);
        builder.append(lblUpload);
        builder.append(btnBrowse);
        builder.nextLine(2);
        builder.appendSeparator();
        builder.nextLine(2);
        builder.append(pnlBottom, 4);

        // Right-click menu for the text area; copy and cut are enabled only while text is
        // selected.
        final TextEditPopupMenu ppmPeaklist = new TextEditPopupMenu();
        txaPeaklist.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent me) {
                // check if it is the right mouse button
                if (MouseHelper.isRightClick(me)) {
                    if (me.getComponent() instanceof JTextComponent) {
                        me.getComponent().requestFocus();
                        if (((JTextComponent) me.getComponent()).getSelectedText() != null)
                            ppmPeaklist.setCopyCutEnabled(true);
                        else
                            ppmPeaklist.setCopyCutEnabled(false);
                    }
                    // Opens the menu where the user clicked.
                    ppmPeaklist.show(me.getComponent(), me.getX(), me.getY());
                }
            }
        });

        rbnModificationsKnown.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setModificationsSelectionEnabled(true);
            }
        });
        rbnModificationsUnknown.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                setModificationsSelectionEnabled(false);
            }
        });
        // Must follow the listener registration: the click selects "unknown" and fires its
        // listener, which disables the modification controls.
        rbnModificationsUnknown.doClick();

        setPreferredSize(new Dimension(500, 620));
    }

    /**
     * Greys out and disables the modification controls; Add and Remove are enabled only when the
     * section is enabled and their list has a selection.
     */
    private void setModificationsSelectionEnabled(boolean isEnabled) {
        lblSelectModifications.setForeground(isEnabled ? Color.BLACK : Color.GRAY);
        lstPossibleModifications.setForeground(isEnabled ? Color.BLACK : Color.GRAY);
        lstPossibleModifications.setEnabled(isEnabled);
        lstKnownModifications.setForeground(isEnabled ? Color.BLACK : Color.GRAY);
        lstKnownModifications.setEnabled(isEnabled);
        split.setEnabled(isEnabled);
        btnAdd.setEnabled(isEnabled && (lstPossibleModifications.getSelectedIndex() != -1));
        btnRemove.setEnabled(isEnabled && (lstKnownModifications.getSelectedIndex() != -1));
    }

    public void valueChanged(ListSelectionEvent lse) {
        // Ignores intermediate events while a selection is still being dragged, acting only on the
        // final one.
        if (!lse.getValueIsAdjusting()) {
            btnAdd.setEnabled(lstPossibleModifications.getSelectedIndex() != -1);
            btnRemove.setEnabled(lstKnownModifications.getSelectedIndex() != -1);
        }
    }


    /**
     * Parser for the peaklist.
     */
    public class ParsePeaklist extends WizardPanelNavResult {
        // COMPONENTS
        private PeaklistParser parser = new PeaklistParser();
        /**
         * Each Next creates new parsers, so no report carries over from an earlier parse.
         */
        private CompoundsParser compoundsParser = new CompoundsParser();

        /**
         * Constructor
         */
        public ParsePeaklist() {
            // Makes the wizard show a busy indicator while start runs.
            setUseBusy(true); // use progress bar while parsing
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void start(Map map, final ResultProgressHandle progress) {
            // parse peaklist
            progress.setBusy("Parsing peaklist...");
            // The parser returns null when it finds no peaks; failed stops navigation with the
            // message, and true lets the user go back and fix the input.
            List<Peak> peaks = parser.getPeaks(txaPeaklist.getText());
            if (peaks == null) {
                progress.failed("No peaks found in the peaklist!", true);
                return;
            }
            putWizardData("peaks", peaks);

            // extract compounds
            progress.setBusy("Extracting compounds...");

            // Uses the full original "modifications" list, not just the entries still in
            // possibleModel.
            List possibleModifications = (List) getWizardData("modifications");

            // list actual modifications
            List knownModifications = new ArrayList();
            // With "unknown" selected, an empty list is passed to the compounds parser and stored.
            if (rbnModificationsKnown.isSelected())
                for (Enumeration modificationsFromList = knownModel.elements(); modificationsFromList.hasMoreElements();)
                    knownModifications.add(modificationsFromList.nextElement());

            // The results are stored under fixed keys that later wizard steps read.
            List compounds = compoundsParser.getCompounds(peaks, knownModifications, possibleModifications);
            putWizardData("knownModifications", knownModifications);
            putWizardData("compounds", compounds);
            putWizardData("compoundsParserReport", compoundsParser.getReport());

            // finish works
            progress.finished(WizardPanelNavResult.PROCEED);
        }
    }


    /**
     * Lets the anonymous action classes reach the page itself as a Component.
     */
    private Component getInstance() {
        return this;
    }

}
