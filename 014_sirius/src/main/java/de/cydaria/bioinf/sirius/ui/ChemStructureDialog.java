/*
 * Shows, in a non-modal docking window, the summaries fetched for each scored candidate. The outer
 * desktop holds a candidate list, a properties view and an inner docking desktop. Each candidate
 * clicked in the list gets a result table there, found or created by matching the candidate's
 * string form against dock keys. Clicking a table row makes the properties view rebuild itself
 * from that summary, which includes fetching a structure image through the web client. The
 * candidates map, shared by all inner panels, supplies every summary, looked up by candidate and
 * then by table row.
 */
package de.cydaria.bioinf.sirius.ui;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.vlsolutions.swing.docking.CompoundDockable;
import com.vlsolutions.swing.docking.DockKey;
import com.vlsolutions.swing.docking.Dockable;
import com.vlsolutions.swing.docking.DockableState;
import com.vlsolutions.swing.docking.DockingDesktop;
import com.vlsolutions.swing.docking.DockingUtilities;
import com.vlsolutions.swing.docking.TabbedDockableContainer;
import com.vlsolutions.swing.docking.ui.DockingUISettings;

import de.cydaria.bioinf.commons.ui.DefaultDialog;
import de.cydaria.bioinf.commons.ui.UIUtils;
import de.cydaria.bioinf.sirius.AbstractComponentManager;
import de.cydaria.bioinf.sirius.ComponentManager;
import de.cydaria.bioinf.sirius.domainobjects.ScoredCompoundCandidate;
import de.cydaria.bioinf.sirius.ui.docking.CustomDockableResolver;
import de.cydaria.bioinf.sirius.ui.docking.InvalidDesktopConfigurationException;
import de.cydaria.bioinf.sirius.utils.Utils;
import de.cydaria.bioinf.sirius.utils.webservices.NCBIClient;

import gov.nih.nlm.ncbi.www.soap.eutils.esummary.ESummaryResult;
import gov.nih.nlm.ncbi.www.soap.eutils.esummary.ItemType;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableModel;

import org.apache.axis.message.MessageElement;
import org.apache.commons.logging.Log;

public class ChemStructureDialog extends DefaultDialog {
	////////////////
	// logging
	private Log log = ComponentManager.getLogManager().getLog(this.getClass());
	
	////////////////
	// attributes
	private DockingDesktop desktop;
	/**
	 * Inner desktop that hosts the result tabs. It is the component of the desktop dockable
	 * registered on the outer desktop.
	 */
	private DockingDesktop dataDesktop;
	
	private Dockable candidatePanel;
	private CandidatePropertiesPanel candidatePropertiesPanel;
	private CustomDockableResolver resolver;
	
	/**
	 * Each list keeps the order in which its results become table rows, so a selected row index
	 * maps straight into the list.
	 */
	private Map<ScoredCompoundCandidate, List<ESummaryResult>> candidates;
	
	////////////////
	// constructors
	public ChemStructureDialog(JFrame parentFrame, Map<ScoredCompoundCandidate, List<ESummaryResult>> candidates ) throws InvalidDesktopConfigurationException, IOException {
		// false makes the dialog non-modal, so the parent frame stays usable while it is open.
		super(parentFrame, "Chemical Structures", false);
		this.candidates = candidates;
		initComponents(candidates);
		pack();
	}
	
	private void initComponents(Map<ScoredCompoundCandidate, List<ESummaryResult>> candidates) throws InvalidDesktopConfigurationException, IOException {
		//////////////////////////////////
		// init resolver + UI settings
		resolver = new CustomDockableResolver();
		// Installs the docking library's UI defaults. The title font put right after overrides one
		// of them, so it must come after this call.
		DockingUISettings.getInstance().installUI();
		UIManager.put("DockViewTitleBar.titleFont", new Font("Arial", Font.PLAIN,12));
		//////////////////////////////////
		// init docking desktop
		desktop = new DockingDesktop("Search Main Desktop");
		Dockable dataDesktopDockable = resolver.createDesktopDockable();
		// The resolver's desktop dockable must wrap a DockingDesktop, or this cast throws
		// ClassCastException.
		dataDesktop = (DockingDesktop) dataDesktopDockable.getComponent(); // we don't want a DataDesk(), we want a DockingDesktop()!
		desktop.registerDockable(dataDesktopDockable);
		
		//////////////////////////////////
		// create dockables
		candidatePanel = new CandidatePanel(candidates.keySet());
		candidatePropertiesPanel = new CandidatePropertiesPanel();
		
		desktop.registerDockable(candidatePanel);
		desktop.registerDockable(candidatePropertiesPanel);
		
		//////////////////////////////////
		// add dockables
		desktop.addDockable(candidatePanel);
		desktop.addDockable(candidatePropertiesPanel);
		
		//////////////////////////////////
		// load desktop from file and set desktop
		URL url = Utils.getFileUrl(AbstractComponentManager.getConfiguration().getString("SearchDesktopFileName"));
		if (url==null) throw new InvalidDesktopConfigurationException("Error while loading desktop layout from file: url is null!");
		// try-with-resources closes the stream even when parsing fails. Any failure is rewrapped
		// with the URL in its message.
		try (InputStream in = url.openStream()) {
			desktop.readXML(in);
		} catch (Exception e) {
			throw new InvalidDesktopConfigurationException("Error while loading desktop layout from file "+url, e);
		}
		
		getContentPane().add(desktop);
		// A preferred size of 650 by 575 pixels, so the following pack sizes the dialog to it
		// rather than to the docked contents.
		setPreferredSize(new Dimension(650, 575));
		pack();
	}
	
	////////////////
	// helpers
	
	private class DataDesk extends CompoundDockable {
		/**
		 * Switches off auto-hide, close and float on the given key.
		 */
		public DataDesk(DockKey key){
			super(key);
			
			key.setAutoHideEnabled(false);
			key.setCloseEnabled(false);
			key.setFloatEnabled(false);
		}
	}
	
	
	/**
	 * Dockable table of one candidate's summaries, one row per result, showing its identifier and
	 * IUPAC name.
	 */
	public class ResultPanel extends JPanel implements Dockable {
		////////////////
		// attributes
		private DockKey key;
		private JTable tblResults;
		private ScoredCompoundCandidate candidate;
		
		////////////////
		// constructors
		public ResultPanel(ScoredCompoundCandidate candidate, List<ESummaryResult> results) {
			initComponents(candidate, results);
			addListeners();
		}
		
		private void initComponents(ScoredCompoundCandidate candidate, List<ESummaryResult> results) {
			this.candidate = candidate;
			// The dock key is the candidate's string form. CandidatePanel looks result panels up
			// by this string, and the properties view compares against it, so all of them must
			// derive it the same way. Close stays enabled, which the key listener below handles.
			key = new DockKey(candidate.getElement().toString());
			key.setAutoHideEnabled(false);
			key.setFloatEnabled(false);
			
			////////////////
			// init table
			DefaultTableModel tblModel = new DefaultTableModel(new Object[]{"CID/SID", "Name"}, 0){
				public boolean isCellEditable(int row, int column){
					return false;
				}
			};
			tblResults = new JTable(tblModel);
			tblResults.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			////////////////
			// fill table
			Object[] row;
			int found;
			// Only the first document summary of each result is scanned, and scanning stops after
			// two matched fields. A CID always sets column 0, while an SID sets it only if it is
			// still empty. For example, items CID then IUPACName fill both columns and end the
			// scan.
			for (ESummaryResult result : results) {
				row = new Object[2];
				found = 0;
				for (ItemType item: result.getDocSum(0).getItem()) {
					if (found == 2) {
						break;
					} else
					if (item.getName().equals("CID")) {
						// Stores the first content element itself; the table shows its toString
						// form.
						row[0] = item.get_any()[0];
						++found;
					} else if (item.getName().equals("SID") && row[0] == null) {
						row[0] = item.get_any()[0]+ " (SID)";
						++found;
					} else if (item.getName().equals("IUPACName")) {
						row[1] = item.get_any()[0];
						++found;
					}
				}
				// Fields that were not found stay null and show as empty cells.
				tblModel.addRow(row);
			}
			////////////////
			// build panel
			setLayout(new BorderLayout());
			add(new JScrollPane(tblResults), BorderLayout.CENTER);
		}
		
		private void addListeners() {
			tblResults.addMouseListener(new MouseAdapter() {
				///////////////////
				// mouse listener
				@Override
				public void mouseClicked(MouseEvent e) {
					// Deferred to the event queue so the selection is read after pending events
					// have been handled.
					EventQueue.invokeLater(new Runnable() {
						@Override
						public void run() {
							// -1 means no row is selected. Otherwise the row index doubles as the
							// index into this candidate's result list, because rows were added in
							// list order.
							if (tblResults.getSelectedRow() >=0) {
								((CandidatePropertiesPanel)candidatePropertiesPanel.getComponent()).selectCandidateToShow(candidate, tblResults.getSelectedRow());
							}
						}
					});
				}
			});
			// Runs on any property change of this panel's key. It hides the properties view when
			// this panel is closed or hidden while the view shows this candidate.
			key.addPropertyChangeListener(new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent evt) {
					// Nothing is displayed before the first row click, so the candidate is null
					// until then.
					if (candidatePropertiesPanel.getDisplayedCandidate() != null) {
						// hide the properties when their result panel is closed or hidden
						if (candidatePropertiesPanel.getDisplayedCandidate().equals(key.getKey()) && (key.getLocation() == DockableState.Location.CLOSED || key.getLocation() == DockableState.Location.HIDDEN)) {
							candidatePropertiesPanel.setVisible(false);
						}
					}
				}
			});
		}
		
		////////////////
		// getter/setter
		
		public Component getComponent() {
			return this;
		}
		
		public DockKey getDockKey() {
			return key;
		}
	}
	
	/**
	 * Dockable list of all candidates. A click opens or focuses the candidate's result tab on the
	 * inner desktop.
	 */
	public class CandidatePanel extends JPanel implements Dockable {
		////////////////
		// attributes
		private DockKey key;
		private DefaultListModel lstModel;
		private JList lstCandidates;
		
		////////////////
		// constructors
		public CandidatePanel(Set<ScoredCompoundCandidate> candidates) {
			lstModel = new DefaultListModel();
			lstCandidates = new JList(lstModel);
			
			// The model and the list must exist before these calls, because one fills the model
			// and the other attaches to the list.
			initComponents(candidates);
			addListeners();
		}
		
		private void initComponents(Set<ScoredCompoundCandidate> candidates) {
			key = new DockKey("Sum Formulas");
			key.setCloseEnabled(false);
			key.setAutoHideEnabled(false);
			key.setFloatEnabled(false);
			////////////////
			// init list
			for (ScoredCompoundCandidate candidate : candidates) {
				lstModel.addElement(candidate);
			}
			lstCandidates.setSelectionMode((ListSelectionModel.SINGLE_SELECTION));
			lstCandidates.setCellRenderer(new CandidateCellRenderer());
			// One growing column and one growing row hold the scrolling list.
			DefaultFormBuilder builder = UIUtils.createBuilder(this);
			UIUtils.appendColumns(builder, "f:p:g");
			UIUtils.appendRows(builder, "f:p:g");
			builder.append(new JScrollPane(lstCandidates));
		}
		
		private void addListeners() {
			lstCandidates.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					EventQueue.invokeLater(new Runnable() {
						@Override
						public void run() {
							ScoredCompoundCandidate candidate =
								(ScoredCompoundCandidate)lstCandidates.getSelectedValue();
							// The selected value is null when no item is selected.
							if (candidate == null) {
								return;
							}
							// check if a doc with the correct name already exists
							String candString = candidate.getElement().toString();
							ResultPanel resultPanel = null;
							// Linear search of the inner desktop's dockables by key string. A
							// match is cast to ResultPanel, so no other dockable there may share a
							// key with a candidate.
							for (DockableState state : dataDesktop.getDockables()) {
								if (state.getDockable().getDockKey().getKey().equals(candString)) {
									resultPanel = (ResultPanel)state.getDockable();
									break;
								}
							}
							// create a new one if neccessary and register it
							if (resultPanel == null) {
								resultPanel = new ResultPanel(candidate, candidates.get(candidate));
								dataDesktop.registerDockable(resultPanel);
							}
							DockableState state = dataDesktop.getDockableState(resultPanel);
							// if the resultPanel isn't yet bound to the datadesk, add it
							if (!state.isDocked()) {
								boolean isDocked = false;
								DockableState[] states = dataDesktop.getDockables();
								for (DockableState _state : states) {
									if (_state.isDocked() && _state.getDockable()!=resultPanel) {
										dataDesktop.createTab(_state.getDockable(), resultPanel, 0, true);
										isDocked = true;
										break;
									}
								}
								if (!isDocked) {
									dataDesktop.registerDockable(resultPanel);
									dataDesktop.addDockable(resultPanel);
								}
							} else {
								// set as active panel
								resultPanel.getComponent().requestFocusInWindow();
								TabbedDockableContainer container = DockingUtilities.findTabbedDockableContainer(resultPanel);
								if (container!=null) {
									container.setSelectedDockable(resultPanel);
								}
							}
						}
					});
				}
			});
		}
		
		////////////////
		// getter/setter
		public Component getComponent() {
			return this;
		}
		
		public DockKey getDockKey() {
			return key;
		}
		
		////////////////
		// helper
		private class CandidateCellRenderer extends DefaultListCellRenderer {
			public Component getListCellRendererComponent(JList list,Object value,int index,boolean isSelected,boolean cellHasFocus) {
				// Shows the candidate's string form, the same text as its dock key. Selected cells
				// get a pale blue background with black text. The null colours on unselected cells
				// let them fall back to inherited colours.
				Component cell = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				// The cast assumes every list element is a ScoredCompoundCandidate.
				this.setText(((ScoredCompoundCandidate)value).getElement().toString());
				cell.setBackground(isSelected ? new Color(238, 238, 255) : null);
				cell.setForeground(isSelected ? Color.BLACK : null);
				return this;
			}
		}
	}
	
	/**
	 * Properties view that is rebuilt from scratch for each chosen result. It remembers which
	 * candidate string it shows so that ResultPanel can hide it.
	 */
	public class CandidatePropertiesPanel extends JPanel implements Dockable {
		////////////////
		// attributes
		private DockKey key;
		/**
		 * String form of the candidate currently shown; null until the first selection.
		 */
		private String displayedCandidate;
		
		////////////////
		// constructors
		public CandidatePropertiesPanel() {
			this.key = new DockKey("Properties");
			key.setCloseEnabled(false);
			key.setFloatEnabled(false);
			key.setAutoHideEnabled(false);
		}
		
		////////////////
		// getter/setter
		public Component getComponent() {
			return this;
		}
		
		public DockKey getDockKey() {
			return key;
		}
		
		public String getDisplayedCandidate() {
			return displayedCandidate;
		}
		
		/**
		 * Joins message elements into HTML, one per line. Untyped elements appear in serialized
		 * form, and String-typed ones by value. Other types add no text but still count. After the
		 * eleventh counted element it appends an ellipsis and stops, so 15 synonyms show 11 lines
		 * and then "...". A null array gives "n/a".
		 */
		private String getElementAsString(MessageElement[] messages) throws Exception {
			String retString = "<html>";
			int lines = 0;
			if (messages != null) {
				for (MessageElement message : messages) {
					if (message.getAttribute("Type") == null) {
						retString += message.getAsString()+"<br/>";
					}
					else if (message.getAttribute("Type").equals("String")) {
						retString += message.getValue()+"<br/>";
					}
					++lines;
					if (lines > 10) {
						retString += "... <br/>";
						break;
					}
				}
				return retString+"</html>";
			} else {
				return "n/a";
			}
		}
		
		////////////////
		// methods
		public synchronized void selectCandidateToShow(ScoredCompoundCandidate candidate, int i) {
			// Hidden and emptied before the rebuild, which drops the previous candidate's
			// components.
			setVisible(false);
			removeAll();
			displayedCandidate = candidate.getElement().toString();
			// i must be a valid index into this candidate's list; callers pass the table's
			// selected row.
			ESummaryResult result= candidates.get(candidate).get(i);
			String[] resultStrings;
			int found = 0;
			// Slots: 0 IUPAC name, 1 synonyms, 2 pharmacological actions, 3 MeSH terms, 4 to 10
			// the numeric properties in display order, 11 molecular formula. Slots that are never
			// filled stay null and give empty labels.
			resultStrings = new String[12];
			// Starts as an empty icon and is replaced by the icon fetched for a CID or SID item.
			// The fetch runs on the calling thread, which is the event thread when this is called
			// from a row click.
			ImageIcon img = new ImageIcon();
			for (ItemType item : result.getDocSum(0).getItem()) {
				if (found == resultStrings.length) {
					break;
				}
				// An exception for one item, from fetching or converting, is logged and that item
				// skipped, leaving its slot as it was.
				try {
					if (item.getName().equals("CID")) {
						// CIDs are fetched from the compound database and SIDs from the substance
						// database. Whichever appears later in the summary sets the image.
						img =
							NCBIClient.getInstance("pccompound").fetchIcon(item.get_any()[0].getAsString(), NCBIClient.ID_CID);
						++found;
					} else if (item.getName().equals("SID")) {
						img =
							NCBIClient.getInstance("pcsubstance").fetchIcon(item.get_any()[0].getAsString(), NCBIClient.ID_SID);
						++found;
					} else if (item.getName().equals("IUPACName")) {
						resultStrings[0] = getElementAsString(item.get_any());
						++found;
					} else if (item.getName().equals("SynonymList")) {
						resultStrings[1] = getElementAsString(item.get_any());
						++found;
					} else if (item.getName().equals("PharmActionList")) {
						resultStrings[2] = getElementAsString(item.get_any());
						++found;
					} else if (item.getName().equals("MeSHTermList")) {
						resultStrings[3] = getElementAsString(item.get_any());
						++found;
					} else if (item.getName().equals("MolecularWeight")) {
						resultStrings[4] = getElementAsString(item.get_any());
						++found;
					} else if (item.getName().equals("XLogP")) {
						resultStrings[5] = getElementAsString(item.get_any());
						++found;
					} else if (item.getName().equals("HydrogenBondDonorCount")) {
						resultStrings[6] = getElementAsString(item.get_any());
						++found;
					} else if (item.getName().equals("HydrogenBondAcceptorCount")) {
						resultStrings[7] = getElementAsString(item.get_any());
						++found;
					} else if (item.getName().equals("HeavyAtomCount")) {
						resultStrings[8] = getElementAsString(item.get_any());
						++found;
					} else if (item.getName().equals("Complexity")) {
						resultStrings[9] = getElementAsString(item.get_any());
						++found;
					} else if (item.getName().equals("IsotopeAtomCount")) {
						resultStrings[10] = getElementAsString(item.get_any());
						++found;
					} else if (item.getName().equals("MolecularFormula")) {
						resultStrings[11] = getElementAsString(item.get_any());
					}
				} catch (Exception e) {
					log.warn("Unsupported property type encountered, skipping.",e);
				}
			}
			
			DefaultFormBuilder builder;
			
			// panels
			JPanel pnlSynonyms = new JPanel();
			JPanel pnlPharmActions = new JPanel();
			JPanel pnlMeSHTerms = new JPanel();
			JPanel pnlChemProperties = new JPanel();
			JPanel pnlContent = new JPanel();
			JPanel _pnlContent = new JPanel();
			JPanel pnlImg = new JPanel();
			
			// borders for the panels
			pnlSynonyms.setBorder(BorderFactory.createTitledBorder("Synonyms"));
			pnlPharmActions.setBorder(BorderFactory.createTitledBorder("Pharmacological Classification"));
			pnlMeSHTerms.setBorder(BorderFactory.createTitledBorder("MeSH Terms"));
			pnlChemProperties.setBorder(BorderFactory.createTitledBorder("Chemical Properties"));
			
			// synonyms
			builder = UIUtils.createBuilder(pnlSynonyms);
			UIUtils.appendColumns(builder, "l:p");
			UIUtils.appendRows(builder, "f:p:g");
			builder.append(new JLabel(resultStrings[1]));
			
			// pharmactions
			builder = UIUtils.createBuilder(pnlPharmActions);
			UIUtils.appendColumns(builder, "l:p");
			UIUtils.appendRows(builder, "f:p:g");
			builder.append(new JLabel(resultStrings[2]));
			
			// mesh terms
			builder = UIUtils.createBuilder(pnlMeSHTerms);
			UIUtils.appendColumns(builder, "l:p");
			UIUtils.appendRows(builder, "f:p:g");
			builder.append(new JLabel(resultStrings[3]));
			
			// pnlChemProperties
			builder = UIUtils.createBuilder(pnlChemProperties);
			// A label column at least 15 dlu wide, a gap, and a growing value column. Rows
			// alternate with gap rows, so each nextLine(2) steps over a gap.
			UIUtils.appendColumns(builder, "max(15dlu;p), related_gap, f:p:g");
			UIUtils.appendRows(builder,
					"f:p:g, related_gap, f:p:g, related_gap, f:p:g,"+
					"related_gap, f:p:g, related_gap, f:p:g, related_gap, "+
					"f:p:g, related_gap, f:p:g");
			builder.append(new JLabel("Molecular Weight:"));
			builder.append(new JLabel(resultStrings[4]));
			builder.nextLine(2);
			builder.append(new JLabel("XLogP3-AA:"));
			builder.append(new JLabel(resultStrings[5]));
			builder.nextLine(2);
			builder.append(new JLabel("H-Bond Donor:"));
			builder.append(new JLabel(resultStrings[6]));
			builder.nextLine(2);
			builder.append(new JLabel("H-Bond Acceptor:"));
			builder.append(new JLabel(resultStrings[7]));
			builder.nextLine(2);
			builder.append(new JLabel("Heavy Atom Count:"));
			builder.append(new JLabel(resultStrings[8]));
			builder.nextLine(2);
			builder.append(new JLabel("Complexity:"));
			builder.append(new JLabel(resultStrings[9]));
			builder.nextLine(2);
			builder.append(new JLabel("Isotope Atom Count:"));
			builder.append(new JLabel(resultStrings[10]));
			builder.nextLine(2);
			
			// Stacks the four titled boxes vertically, separated by unrelated gaps.
			builder = UIUtils.createBuilder(_pnlContent);
			UIUtils.appendColumns(builder, "f:p:g");
			UIUtils.appendRows(builder, "f:p:g, unrelated_gap,"+
					"f:p:g, unrelated_gap, f:p:g, unrelated_gap, f:p:g");
			builder.append(pnlSynonyms);
			builder.nextLine(2);
			builder.append(pnlPharmActions);
			builder.nextLine(2);
			builder.append(pnlMeSHTerms);
			builder.nextLine(2);
			builder.append(pnlChemProperties);
			
			// image
			builder = UIUtils.createBuilder(pnlImg);
			UIUtils.appendColumns(builder, "f:p:g");
			UIUtils.appendRows(builder, "t:p");
			// The fallback text appears only if a fetch set img to null. When there is no CID or
			// SID, the empty starting icon still takes the first branch.
			if (img!=null) {
				builder.append(new JLabel(img));
			} else {
				builder.append(new JLabel("<html>image not<br/>available.</html>"));
			}
			
			// build content panel
			builder = UIUtils.createBuilder(pnlContent);
			// Name and formula each span all three columns at the top. The last row puts the
			// stacked boxes to the left of the image.
			UIUtils.appendColumns(builder, "l:p, related_gap, l:p");
			UIUtils.appendRows(builder, "f:p:g, related_gap, f:p:g, unrelated_gap, f:p:g");
			builder.append(new JLabel(resultStrings[0]), 3);
			builder.nextLine(2);
			builder.append(new JLabel(resultStrings[11]), 3);
			builder.nextLine(2);
			builder.append(_pnlContent);
			builder.append(pnlImg);
			
			setLayout(new BorderLayout());
			JScrollPane scpContent = new JScrollPane(pnlContent);
			add(scpContent,BorderLayout.CENTER);
			// Also makes the view visible again after a closed ResultPanel hid it.
			setVisible(true);
		}
	}
}
