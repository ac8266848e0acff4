/*
 * Shows a homologues series' monomer candidate decompositions in a sortable, read-only Swing
 * table. By default, rows are ordered by how closely each candidate's mass matches the series'
 * monomer mass. The constructor builds the table over a sorted event list and wires mouse and
 * Ctrl+F handling through the action manager. It then fills the list with the table model's
 * setData, which wraps each decomposition with its series position and mass difference and
 * installs the cell renderers. Highlighting a row stores it in every column renderer and schedules
 * a focus and selection change on the event queue, while static helpers compute element and
 * decomposition masses.
 */
package de.cydaria.bioinf.sirius.ui;

import ca.odell.glazedlists.BasicEventList;
import ca.odell.glazedlists.EventList;
import ca.odell.glazedlists.SortedList;
import ca.odell.glazedlists.gui.AdvancedTableFormat;
import ca.odell.glazedlists.gui.TableFormat;
import ca.odell.glazedlists.impl.sort.ComparableComparator;
import ca.odell.glazedlists.swing.EventTableModel;
import ca.odell.glazedlists.swing.TableComparatorChooser;

import com.jgoodies.forms.builder.DefaultFormBuilder;

import de.cydaria.bioinf.commons.hmvc.AbstractAppCtrl;
import de.cydaria.bioinf.commons.ui.AbstractCustomAction;
import de.cydaria.bioinf.commons.ui.DefaultPanel;
import de.cydaria.bioinf.commons.ui.MouseHelper;
import de.cydaria.bioinf.commons.ui.UIUtils;
import de.cydaria.bioinf.sirius.AbstractComponentManager;
import de.cydaria.bioinf.sirius.BiologicalDataService;
import de.cydaria.bioinf.sirius.ComponentManager;
import de.cydaria.bioinf.sirius.algorithm.PolymerAlgorithm;
import de.cydaria.bioinf.sirius.domainobjects.Decomposition;
import de.cydaria.bioinf.sirius.domainobjects.DefaultDecomposition;
import de.cydaria.bioinf.sirius.domainobjects.Element;
import de.cydaria.bioinf.sirius.domainobjects.HomologuesSeries;
import de.cydaria.bioinf.sirius.domainobjects.IsotopeDistribution;
import de.cydaria.bioinf.sirius.domainobjects.MultipleElement;
import de.cydaria.bioinf.sirius.domainobjects.Peak;
import de.cydaria.bioinf.sirius.ui.actions.ActionManager;
import de.cydaria.bioinf.sirius.ui.actions.FindAction;
import de.cydaria.bioinf.sirius.ui.tree.TreeNodeObject;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.swing.InputMap;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;

import org.apache.commons.logging.Log;

public class HomologuesSeriesCandidatesPanel extends DefaultPanel {
	protected Log						log	= AbstractComponentManager.getLogManager().getLog(getClass()); //	Self reference for the logger
	
	private AbstractAppCtrl				ctrl;
	/**
	 * Table model over lstCandidates; its setData is where the rows are replaced, and getColData
	 * and getSelectedCandidates read rows back through it.
	 */
	private MonomerCandidatesTableModel	tm;
	private JComboBox					cbxModifications;
	private JTable						tblCandidates;
	/**
	 * Sorted view of the candidate wrappers that backs the table model; it orders rows by absolute
	 * mass difference until the user picks a header sort.
	 */
	private SortedList					lstCandidates;
	private HomologuesSeries		series;
	private TreeNodeObject				masternodeobject;
	
	private double						scoreSum	= 0;
	
	/**
	 * Computes the element mass as the abundance-weighted sum over its isotope peaks, adding each
	 * peak mass to getMass(0). For example, getMass(0)=12.0 with peaks (0.0, abundance 0.99) and
	 * (1.0, 0.01) gives 12.0·0.99 + 13.0·0.01 = 12.01; with no peaks the result is 0.
	 */
	public static double calcElementMass(Element e) {
		
		IsotopeDistribution isoDist = e.getIsotopeDistribution();
		List<Peak> peaks = isoDist.getPeaks();
		
		double eMass = 0;
		for (Peak peak : peaks) {
			eMass += (e.getMass(0) + peak.getMass()) * peak.getAbundance();
		}
		
		return eMass;
		
	}
	
	/**
	 * Sums element masses over the decomposition's symbol counts. Every element returned for a
	 * symbol adds its calcElementMass times its MultipleElement amount (1 for plain elements)
	 * times the symbol's count, so a symbol that resolves to no element adds nothing.
	 */
	public static double calcDecompositionMass(Decomposition dec) {
		
		BiologicalDataService bioDataService = ComponentManager
				.getBiologicalDataService();
		
		double totalMass = 0;
		
		for (Map.Entry<String, Integer> entry : dec
				.getAmounts().entrySet()) {
			final String symbol = entry.getKey();
			final int cardinality = entry.getValue();
			// getElements takes a list, so a one-item list is built for each symbol.
			List<String> symbols = new ArrayList(1);
			symbols.add(symbol);
			List<Element> elements = bioDataService.getElements(
					symbols, false, false);
			for (Element e : elements) {
				int isoAmount = 1;
				if (e instanceof MultipleElement) {
					MultipleElement multiple = (MultipleElement) e;
					isoAmount = multiple.getAmount();
				}
				
				double eMass = HomologuesSeriesCandidatesPanel.calcElementMass(e);
				
				totalMass += (eMass * isoAmount * cardinality);
			}
		}
		
		return totalMass;
		
	}
	
	// ---------------------------------------------------------------------------//
	// // Costructors & Methods
	// //
	
	/**
	 * Constructor
	 * 
	 * @param ctrl Application's controller
	 * @param series Homologues series whose monomer candidates are to be shown
	 *           in this panel's table, one per each row
	 * @param masterNode Master node
	 */
	public HomologuesSeriesCandidatesPanel(AbstractAppCtrl ctrl, HomologuesSeries series,
			TreeNodeObject masterNode) {
		super();
		
		this.ctrl = ctrl;
		this.series = series;
		masternodeobject = masterNode;
		
		// Order matters: createComponents builds tm and tblCandidates, which the listeners and key
		// binding use, and setData comes last because it fills the list and sets renderers on the
		// finished table.
		createComponents();
		createListeners();
		addKeyBind();
		
		tm.setData(series);
	}
	
	/**
	 * Installs RowColorCellRenderer on every column, writing the mass with six decimals in a
	 * 12-wide field and the difference with an explicit sign, e.g. 0.0123 shown as "+0.012300".
	 * highlight casts each column's renderer to RowColorCellRenderer, so it relies on this having
	 * run; setData calls it after each refill.
	 */
	private void updateCandidatesView() {
		
		if (tblCandidates.getColumnModel().getColumnCount() > 0) {
			
			// Column 0 is the sum formula column in MonomerCandidatesTableFormat.
			tblCandidates.getColumnModel().getColumn(0).setPreferredWidth(20);
			int columnIndex;
			
			// Columns are found by header text, so the lookup follows the column model even if the
			// user has moved columns.
			columnIndex = tblCandidates.getColumnModel().getColumnIndex(
					MonomerCandidatesTableFormat.SUM_FORMULA_COLUMN_HEADER);
			tblCandidates.getColumnModel().getColumn(columnIndex)
					.setCellRenderer(new RowColorCellRenderer());
			
			columnIndex = tblCandidates.getColumnModel().getColumnIndex(
					MonomerCandidatesTableFormat.MASS_COLUMN_HEADER);
			tblCandidates
					.getColumnModel().getColumn(columnIndex)
					.setCellRenderer(new RowColorCellRenderer() {
						public void setValue(Object value) {
							if (value instanceof Double) {
								setText(String.format("%12.6f", value));
							} else {
								setText("");
							}
						}
					});
			
			columnIndex = tblCandidates.getColumnModel().getColumnIndex(
					MonomerCandidatesTableFormat.MASS_DIFF_COLUMN_HEADER);
			tblCandidates
					.getColumnModel().getColumn(columnIndex)
					.setCellRenderer(new RowColorCellRenderer() {
						public void setValue(Object value) {
							if (value instanceof Double) {
								setText(String.format("%+10.6f", value));
							} else {
								setText("");
							}
						}
					});
		}
		
	}
	
	/**
	 * Add keybindings to the panel
	 */
	private void addKeyBind() {
		// The binding fires while focus is on any component inside the panel, not only on the
		// panel itself.
		InputMap inputMap = getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F, KeyEvent.CTRL_DOWN_MASK),
				"doFind");
		
		getActionMap().put("doFind", new AbstractCustomAction() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				// Each Ctrl+F builds a new FindAction aimed at this panel and runs it at once with
				// a null event.
				FindAction find = new FindAction(ctrl);
				find.setEnabled(true);
				find.setObject(getInstance());
				find.actionPerformed(null);
			}
		});
		
	}
	
	/**
	 * Creates a listener for any component in the panel
	 */
	private void createListeners() {
		final ActionManager actionManager = ActionManager
				.getInstance(ctrl);
		
		tblCandidates.addMouseListener(new MouseAdapter() {
			
			@Override
			public void mouseClicked(MouseEvent mouseEvent) {
				
				// Every click first makes this panel the action manager's target, so the popup and
				// double-click actions act on it.
				actionManager.targetChanged(getInstance());
				
				if (MouseHelper.isRightClick(mouseEvent)
						|| (MouseHelper.isLeftClick(mouseEvent) && mouseEvent
								.getClickCount() == 2)) {
					
					// With nothing selected, the row under the pointer is selected so the actions
					// have a row to work on; an existing selection is kept even if the click lands
					// elsewhere, and a click below the last row (-1) selects nothing.
					if ((tblCandidates.getSelectedRowCount() == 0)) {
						int rowToSelect = tblCandidates.rowAtPoint(mouseEvent.getPoint());
						if (rowToSelect != -1) {
							tblCandidates.setRowSelectionInterval(rowToSelect,
									rowToSelect);
						}
					}
					
					if (MouseHelper.isRightClick(mouseEvent)) {
						JPopupMenu popup = actionManager.createPopupMenu(getInstance());
						popup.show(mouseEvent.getComponent(), mouseEvent.getX(), mouseEvent
								.getY());
					} else if (MouseHelper.isLeftClick(mouseEvent)
							&& mouseEvent.getClickCount() >= 2) {
						List<AbstractCustomAction> actions = actionManager
								.getActionsForDoubleClick(getInstance());
						for (AbstractCustomAction action : actions) {
							action.actionPerformed(null);
						}
					}
				}
				
			}
		});
		
	}
	
	/**
	 * Gives the anonymous listeners and actions a reference to the panel, since this inside them
	 * means the inner object.
	 */
	private HomologuesSeriesCandidatesPanel getInstance() {
		
		return this;
	}
	
	/**
	 * Creates the components array and adds it to the panel
	 */
	private void createComponents() {
		// The sorted list starts empty over a plain event list; setData fills it later.
		lstCandidates = new SortedList(new BasicEventList(),
				new MonomerCandidatesComparator());
		TableFormat tblFormat = new MonomerCandidatesTableFormat();
		tm = new MonomerCandidatesTableModel(lstCandidates, tblFormat);
		
		tblCandidates = new JTable(tm);
		
		tblCandidates.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		
		// Enables header-click sorting of the sorted list with the comparators from the table
		// format; false turns off multi-column sorting.
		new TableComparatorChooser(tblCandidates, lstCandidates, false);
		
		JScrollPane scrCandidates = new JScrollPane(tblCandidates);
		
		DefaultFormBuilder builder = UIUtils.createBuilder();
		JToolBar toolBar = ActionManager.getInstance(ctrl).createToolBar(this);
		
		// One growing column and three rows: toolbar, a gap, then the scroll pane taking the extra
		// height; nextLine(2) steps over the gap row.
		UIUtils.appendColumns(builder, "f:p:g");
		UIUtils.appendRows(builder, "p, related_gap, f:p:g");
		
		builder.append(toolBar);
		builder.nextLine(2);
		builder.append(scrCandidates);
		add(builder.getPanel(), BorderLayout.CENTER);
	}
	
	// //
	// // Getters & Setters
	// //
	
	
	
	/**
	 * Retrieves all the values in the specified column index of the table
	 * 
	 * @param column Column index in the table
	 * @return A List of all the values found in the table column
	 */
	public List getColData(int column) {
		List list = new ArrayList();
		for (int i = 0; i < tm.getRowCount(); i++)
			list.add(tm.getTableFormat().getColumnValue(tm.getElementAt(i), column));
		
		return list;
	}
	
	/**
	 * View row indices; sorting happens in the sorted list and no JTable row sorter is set, so
	 * they equal model rows.
	 */
	public int[] getSelectedRows() {
		return tblCandidates.getSelectedRows();
	}
	
	public List getSelectedCandidates() {
		// Returns the Decompositions behind the selected rows in ascending row order, skipping any
		// row that is not a wrapper; empty when nothing is selected.
		int[] selectedRows = tblCandidates.getSelectedRows();
		List selectedCandidates = new ArrayList(selectedRows.length);
		for (int i = 0; i < selectedRows.length; i++) {
			Object object = tm.getElementAt(selectedRows[i]);
			if (object instanceof ScoredMonomerCandidatesWrapper) {
				Decomposition candidate = ((ScoredMonomerCandidatesWrapper) object).getCandidate();
				selectedCandidates.add(candidate);
			}
		}
		
		return selectedCandidates;
	}
	
	
	
	/**
	 * @return The homologues series shown in this panel
	 */
	public HomologuesSeries getHomologuesSeries() {
		return series;
	}
	
	public TreeNodeObject getMasterNodeObject() {
		return masternodeobject;
	}
	
	// //
	// // User Interaction
	// //
	
	public void highlight(int row) {
		
		// A negative row skips the focus change but still reaches the renderers, so highlight(-1)
		// clears the orange row; focus and selection change later on the event queue.
		if (row >= 0) {
			SwingUtilities.invokeLater(new FocusChanger(row));
		}
		
		for (int i = 0; i < tblCandidates.getColumnCount(); i++) {
			((RowColorCellRenderer) tblCandidates.getColumnModel().getColumn(i)
					.getCellRenderer()).setHighlight(row);
		}
		tblCandidates.repaint();
		
	}
	
	// //
	// // ActionListener Management
	// //
	
	/**
	 * Read-only table model showing the monomer candidates of a homologues
	 * series, wrapped as {@link ScoredMonomerCandidatesWrapper}.
	 */
	private class MonomerCandidatesTableModel extends EventTableModel
			implements ActionListener {
		/**
		 * Constructor
		 * 
		 * @param source the list of candidates to be shown in this TableModel,
		 *           one per each row
		 * @param tableFormat the format describing the table's columns
		 */
		public MonomerCandidatesTableModel(EventList source,
				TableFormat tableFormat) {
			super(source, tableFormat);
		}
		
		/**
		 * Makes cells not editable: we provide our own management for the
		 * operations allowed to the user.
		 */
		public boolean isCellEditable(int row, int col) {
			return false;
		}
		
		/**
		 * Returns the class contained in the specified column. This is used mainly
		 * to establish the specific renderer for the rows' cells, so double values
		 * will be shown correctly.
		 */
		public Class getColumnClass(int c) {
			// An empty table falls back to the superclass; otherwise the class is read from the
			// runtime value in row 0 of that column.
			if (getRowCount() == 0)
				return super.getColumnClass(c);
			return getValueAt(0, c).getClass();
		}
		
		/**
		 * Management for the JComboBox' events
		 */
		public void actionPerformed(ActionEvent actionEvent) {
			if (actionEvent.getSource() instanceof JComboBox) {
				JComboBox cbxSource = (JComboBox) actionEvent.getSource();
			}
		}
		
		public void setData(Object data) {
			// Clearing first makes each call replace the rows rather than append to them.
			lstCandidates.clear();
			
			scoreSum = 0;
			
			List candidates = new ArrayList();
			// Any argument other than a HomologuesSeries leaves the table empty.
			if (data instanceof HomologuesSeries) {
				candidates = ((HomologuesSeries) data).getMonomerDecompositions();
			}
			
			// i counts only Decomposition entries, so ranks start at 1 and keep the series order
			// even after the sorted list reorders rows.
			int i = 0;
			for (Object o : candidates) {
				if (o instanceof Decomposition) {
					Decomposition candidate = (Decomposition) o;
					
					
					// Worked example: a monomer mass of 100.05 and a candidate mass of 100.0 store
					// a difference of +0.05; without a series the difference is the negated
					// candidate mass.
					double mass = 0;
					if( getHomologuesSeries() != null )
						mass = getHomologuesSeries().getMonomerMass();
					if( candidate instanceof Decomposition ) {
						mass -= PolymerAlgorithm.calcDecompositionMass(
								ComponentManager.getBiologicalDataService(), candidate, false);
					}
					lstCandidates.add(new ScoredMonomerCandidatesWrapper(candidate, ++i, mass));
				}
			}
			
			updateCandidatesView();
		}
	}
	
	/**
	 * Table format for the monomer candidates table
	 */
	private class MonomerCandidatesTableFormat implements AdvancedTableFormat {
		/**
		 * Table's columns headers
		 */
		public static final String		RANK_COLUMN_HEADER			= "#";
		/**
		 * Header strings are also the lookup keys in updateCandidatesView; RANK and SCORE are not
		 * among the three columns returned.
		 */
		public static final String		SUM_FORMULA_COLUMN_HEADER	= "sum formula";
		public static final String		MASS_COLUMN_HEADER			= "mass";
		public static final String		MASS_DIFF_COLUMN_HEADER		= "diff";
		public static final String		SCORE_COLUMN_HEADER			= "score";
		
		/**
		 * @return the number of columns in the table
		 */
		public int getColumnCount() {
			// Three columns: sum formula, mass and mass difference; getColumnName, getColumnClass
			// and getColumnComparator use the same indices.
			return 3;
		}
		
		/**
		 * Retrieves the name of the column with the relative index
		 * 
		 * @return The name of the column with the relative index
		 */
		public String getColumnName(int col) {
			switch (col) {
				case 0:
					return SUM_FORMULA_COLUMN_HEADER;
				case 1:
					return MASS_COLUMN_HEADER;
				case 2:
					return MASS_DIFF_COLUMN_HEADER;
			}
			return null;
		}
		
		/**
		 * Retrieves the value in the specified column index
		 */
		public Object getColumnValue(Object object, int col) {
			
			// Values are recomputed from the candidate on each call instead of read from the
			// wrapper; column 2 uses the same monomer-minus-candidate formula as setData, so it
			// agrees with the stored difference used for default ordering.
			if (object instanceof ScoredMonomerCandidatesWrapper) {
				Decomposition candidate = ((ScoredMonomerCandidatesWrapper) object).getCandidate();
				int row = ((ScoredMonomerCandidatesWrapper) object).getRow();
				
				switch (col) {
					case 0:
						// Column 0 casts the candidate to DefaultDecomposition and shows its
						// sequence.
						return ((DefaultDecomposition) candidate).getSequence();
					case 1:
						
						// If this test fails, the case falls through to column 2, whose matching
						// test also fails, ending at null.
						if (candidate instanceof Decomposition) {
							return PolymerAlgorithm.calcDecompositionMass(
									ComponentManager.getBiologicalDataService(), candidate, false);
						}
						
					case 2: {
						
						double mass = 0;
						if( getHomologuesSeries() != null )
							mass = getHomologuesSeries().getMonomerMass();
						if( candidate instanceof Decomposition ) {
							return mass - PolymerAlgorithm.calcDecompositionMass(
									ComponentManager.getBiologicalDataService(), candidate, false);
						}
						
						}
				}
			}
			return null;
		}
		
		/**
		 * Retrieves the class contained in the column with the specified index
		 */
		public Class getColumnClass(int col) {
			switch (col) {
				case 0:
					return String.class;
				case 1:
				case 2:
					return Double.class;
			}
			return Object.class;
		}
		
		/**
		 * The formula column compares parsed formulas, the difference column compares magnitudes
		 * so -0.01 and +0.01 tie, and the mass column uses natural Double order.
		 */
		public Comparator getColumnComparator(int col) {
			if (col == 0)
				return new StringAsSumFormulaComparator();
			else if (col == 2)
				return new AbsoluteDoubleComparator();
			else
				return new ComparableComparator();
		}
	}
	
	private class MonomerCandidatesComparator implements Comparator {
		
		/**
		 * Default row order is ascending absolute mass difference, so a candidate at -0.02 follows
		 * one at +0.01; equal magnitudes and non-wrapper pairs compare as 0.
		 */
		public int compare(Object o1, Object o2) {
			
			if (o1 instanceof ScoredMonomerCandidatesWrapper
					&& o2 instanceof ScoredMonomerCandidatesWrapper) {
				
				double scoreA = Math
						.abs(((ScoredMonomerCandidatesWrapper) o1).getMassDiff());
				double scoreB = Math
						.abs(((ScoredMonomerCandidatesWrapper) o2).getMassDiff());
				
				if (scoreA == scoreB)
					return 0;
				if (scoreA > scoreB)
					return 1;
				else
					return -1;
				
			}
			
			return 0;
		}
		
	}
	
	private class AbsoluteDoubleComparator implements Comparator {
		
		public int compare(Object o1, Object o2) {
			
			// Non-Double pairs, such as null cells, compare as equal.
			if (o1 instanceof Double && o2 instanceof Double) {
				
				double absA = Math.abs(((Double) o1).doubleValue());
				double absB = Math.abs(((Double) o2).doubleValue());
				
				if (absA < absB)
					return -1;
				else
					return absA > absB ? 1 : 0;
				
			}
			
			return 0;
		}
		
	}
	
	/**
	 * Compares two sum formulae regarding their element's composition instead of
	 * their string representation.<br>
	 * That means that "CH3" and "CH4" are first recognized as a sum formulae and
	 * then compared regarding the composition of their carbon element, hydrogen
	 * element, etc.
	 */
	private class StringAsSumFormulaComparator implements Comparator {
		
		public int compare(Object o1, Object o2) {
			
			if (o1 instanceof String && o2 instanceof String) {
				
				String formulaA = (String) o1;
				String formulaB = (String) o2;
				
				StringBuffer elA = new StringBuffer();
				StringBuffer elB = new StringBuffer();
				StringBuffer numA = new StringBuffer();
				StringBuffer numB = new StringBuffer();
				int posA = 0;
				int posB = 0;
				// Walks both formulas one element token at a time, comparing symbol strings
				// lexicographically and then counts. For "CH3" against "CH4", C and H tie, then 3
				// - 4 = -1 puts CH3 first; symbols are compared in the order they appear, not
				// sorted by element.
				while (posA < formulaA.length() && posB < formulaB.length()) {
					
					posA = readToNextElement(posA, formulaA, elA, numA);
					posB = readToNextElement(posB, formulaB, elB, numB);
					
					int compResult = elA.toString().compareTo(elB.toString());
					if (compResult != 0)
						return compResult;
					
					compResult = Integer.parseInt(numA.toString())
							- Integer.parseInt(numB.toString());
					if (compResult != 0)
						return compResult;
					
				}
				
				// When one formula runs out with every token equal, the shorter one sorts last:
				// "CH" against "CHO" ends with posA at the end of "CH", returning 1.
				if (posA == formulaA.length() && posB == formulaB.length())
					return 0;
				if (posA == formulaA.length())
					return 1;
				else
					return -1;
				
			}
			
			return 0;
		}
		
		/**
		 * Reads one token at pos into el (first character plus following lowercase letters) and
		 * num (following digits), stops at the next uppercase letter and returns the new position.
		 * A lowercase letter after a digit, or any character that is neither letter nor digit,
		 * throws a RuntimeException out of compare.
		 */
		private int readToNextElement(int pos, String str, StringBuffer el,
				StringBuffer num) {
			if (pos >= str.length())
				return pos;
			
			// The buffers are shared across calls, so they are emptied before each token.
			el.delete(0, el.length());
			num.delete(0, num.length());
			boolean numberRead = false;
			
			// The first character joins the symbol without a case check.
			el.append(str.charAt(pos));
			pos++;
			while (pos < str.length() && !Character.isUpperCase(str.charAt(pos))) {
				char c = str.charAt(pos);
				pos++;
				if (Character.isDigit(c)) {
					num.append(c);
					numberRead = true;
				} else if (Character.isLowerCase(c)) {
					if (numberRead)
						throw new RuntimeException("String \"" + str
								+ "\" is not a valid molecular formula");
					el.append(c);
				} else
					throw new RuntimeException("String \"" + str
							+ "\" is not a valid molecular formula");
			}
			// An implicit count becomes "1" so it can be parsed, e.g. "C" against "C2" gives 1 -
			// 2.
			if (num.length() == 0)
				num.append('1');
			return pos;
		}
		
	}
	
	/**
	 * Incapsulates a {@link Decomposition} together with its row and its mass
	 * difference to the monomer mass
	 */
	private class ScoredMonomerCandidatesWrapper {
		private Decomposition	candidate;
		/**
		 * Monomer mass minus candidate mass, the key of the default sort.
		 */
		private double					massDiff;
		/**
		 * 1-based position of the candidate among the series' decompositions, set by setData.
		 */
		private int						row;
		
		public ScoredMonomerCandidatesWrapper(Decomposition candidate, int row, double massDiff) {
			this.candidate = candidate;
			this.row = row;
			this.massDiff = massDiff;
		}
		
		public Decomposition getCandidate() {
			return candidate;
		}
		
		public int getRow() {
			return row;
		}
		
		public double getMassDiff() {
			return massDiff;
		}
	}
	
	private class RowColorCellRenderer extends DefaultTableCellRenderer {
		
		/**
		 * -1 matches no table row, so nothing is highlighted until setHighlight receives a row
		 * index.
		 */
		private int	highlight	= -1;
		
		public void setHighlight(int i) {
			highlight = i;
		}
		
		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int col) {
			
			Component cell = super.getTableCellRendererComponent(table, value,
					isSelected, hasFocus, row, col);
			
			// The highlight overrides the selection colors; row is the view row, the same index
			// passed to highlight.
			if (row == highlight) {
				
				cell.setBackground(Color.orange);
				cell.setForeground(Color.BLACK);
				
			} else if (isSelected) {
				
				cell.setBackground(new Color(238, 238, 255));
				cell.setForeground(Color.BLACK);
				
			} else {
				
				// One renderer component paints every cell of the column, so colors are reset here
				// or a highlight or selection color would carry into later cells.
				cell.setBackground(null);
				cell.setForeground(null);
				
			}
			
			return cell;
		}
		
	}
	
	private class FocusChanger implements Runnable {
		
		private int	row;
		
		public FocusChanger(int row) {
			this.row = row;
		}
		
		/**
		 * Runs from the event queue after highlight returns; column 1 passed to changeSelection is
		 * the mass column.
		 */
		public void run() {
			tblCandidates.requestFocusInWindow();
			// Toggling an unselected row adds it to the current selection instead of replacing
			// the selection.
			if (!tblCandidates.isRowSelected(row))
				tblCandidates.changeSelection(row, 1, true, false);
		}
	}
	
}
