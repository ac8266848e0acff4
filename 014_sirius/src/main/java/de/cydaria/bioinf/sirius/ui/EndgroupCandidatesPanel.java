/*
 * Shows the decompositions of one endgroup in a sortable, read-only table, one row per
 * decomposition and ion modification, together with the mass difference between the endgroup and
 * that decomposition. The constructor builds the table over a Glazed Lists SortedList and wires
 * the mouse and Ctrl+F handling. It then fills the list through the table model's setData, which
 * also installs the column renderers. Rows are EndgroupCandidatesWrapper objects kept in order of
 * absolute mass difference. The table format derives each column from them, and the selection
 * getters map selected rows back to them. Popup menus, the toolbar, and the double-click and find
 * actions come from the shared ActionManager, which receives this panel as its target.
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
import de.cydaria.bioinf.sirius.domainobjects.DefaultEndgroup;
import de.cydaria.bioinf.sirius.domainobjects.Element;
import de.cydaria.bioinf.sirius.domainobjects.Endgroup;
import de.cydaria.bioinf.sirius.domainobjects.IsotopeDistribution;
import de.cydaria.bioinf.sirius.domainobjects.MassSpectrometerModification;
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
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.swing.InputMap;
import javax.swing.JComboBox;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import org.apache.commons.logging.Log;

/**
 * 
 * Display all decompositions as table
 * 
 *
 */
public class EndgroupCandidatesPanel extends DefaultPanel {
	protected Log log;
	private AbstractAppCtrl ctrl;
	/**
	 * Glazed Lists model over lstCandidates; its setData is where rows are loaded.
	 */
	private MonomerCandidatesTableModel tableModel;
	private JComboBox cbxModifications;
	private JTable tblCandidates;
	/**
	 * Row store shared by tableModel and the header sort chooser, ordered by absolute mass
	 * difference until a header click picks another comparator.
	 */
	private SortedList lstCandidates;
	/**
	 * setData and the diff column cast this to DefaultEndgroup to compute the ion mass.
	 */
	private Endgroup endgroup;
	private TreeNodeObject masterNodeObject;
	/**
	 * Reset to zero by every setData call.
	 */
	private double scoreSum = 0d;
	
	/**
	 * Returns the abundance-weighted mass of an element: each peak adds getMass(0) plus the peak's
	 * mass, times the peak's abundance. For example, a getMass(0) of 12.0 with peaks (0.0, 0.99)
	 * and (1.0, 0.01) gives 12.0*0.99 + 13.0*0.01 = 12.01. Abundances are used as given, with no
	 * normalisation.
	 */
	public static double calcElementMass(Element e) {
		IsotopeDistribution isoDist = e.getIsotopeDistribution();
		List<Peak> pl = isoDist.getPeaks();
		double eMass = 0d;
		for (Peak p : pl) {
			eMass += (e.getMass(0) + p.getMass()) * p.getAbundance();
		}
		return eMass;
	}

	/**
	 * Sums element masses over the decomposition's symbol counts. Each symbol is looked up on its
	 * own, and every element returned for it adds its weighted mass times the symbol's count, and
	 * also times the stoichiometric amount for a MultipleElement. For example, {C=2} with one
	 * returned element of mass 12.01 gives 24.02. A symbol that returns no elements adds nothing.
	 */
	public static double calcDecompositionMass(Decomposition dec) {
		BiologicalDataService bDS = ComponentManager.getBiologicalDataService();

		double totalMass = 0d;
		for (Map.Entry<String,Integer> entry : dec.getAmounts().entrySet()) {
			String symbol = entry.getKey();
			int cardinality = entry.getValue();
			ArrayList<String> l = new ArrayList<String>(1);
			l.add(symbol);
			List<Element> el = bDS.getElements(l, false, false);
			for (Element e : el) {
			
				int isoAmount = 1;
				// if this is a combined Element (i.e. it contains other Elements combined with a certain stoichiometry) -> get that stoichiometry
				if (e instanceof MultipleElement) {
					isoAmount = ((MultipleElement) e).getAmount();
				}
				double eMass = calcElementMass(e);
				totalMass += eMass*isoAmount*cardinality;
			}
		}
		return totalMass;
	}
	
	
	/**
	 * Create a candidate panel for an endgroup
	 * 
	 * @param ctrl
	 * @param endgroup
	 * @param masterNode
	 */
	public EndgroupCandidatesPanel(AbstractAppCtrl ctrl, Endgroup endgroup, TreeNodeObject masterNode) {
		// The order below matters: the table must exist before listeners are attached to it.
		// setData comes last because it fills lstCandidates and configures renderers on the
		// table's columns.
		log = AbstractComponentManager.getLogManager().getLog(getClass());
		this.ctrl = ctrl;
		this.endgroup = endgroup;
		masterNodeObject = masterNode;
		createComponents();
		createListeners();
		addKeyBind();
		tableModel.setData(endgroup);	
	} // end of constructor for endgroups

	private void updateCandidatesView() {
		// With no columns there is nothing to configure. New renderer objects are installed on
		// every call, so a highlight set earlier is lost after a reload.
		if (tblCandidates.getColumnModel().getColumnCount() > 0) {
			// Column 0 holds the ion modification.
			tblCandidates.getColumnModel().getColumn(0).setPreferredWidth(20);

			// Columns are located by header text; getColumnIndex throws IllegalArgumentException
			// if a header string in the table format changes.
			int columnIndex = tblCandidates.getColumnModel().getColumnIndex("sum formula");
	        tblCandidates.getColumnModel().getColumn(columnIndex).setCellRenderer(new RowColorCellRenderer());

			columnIndex = tblCandidates.getColumnModel().getColumnIndex("mass");
	        tblCandidates.getColumnModel().getColumn(columnIndex).setCellRenderer(new RowColorCellRenderer() {
		        public void setValue(Object value) {
		        	if (value instanceof Double) {
		        		// Six decimals in a 12-character field, e.g. 1234.5 becomes "
		        		// 1234.500000".
		        		this.setText(String.format("%12.6f", value));
		        	}
		        	else {
		            // Null and non-Double values render as empty cells.
		            this.setText("");	        		
		        	}
		        }
	        });

			columnIndex = tblCandidates.getColumnModel().getColumnIndex("diff");
	        tblCandidates.getColumnModel().getColumn(columnIndex).setCellRenderer(new RowColorCellRenderer() {
		        public void setValue(Object value) {
		        	if (value instanceof Double) {
		        		// Always signed, e.g. 0.0123 becomes " +0.012300" and -0.5 becomes "
		        		// -0.500000".
		        		this.setText(String.format("%+10.6f", value));
		        	}
		        	else {
		        		this.setText("");
		        	}
		        }
	        });			
		}
		
	}
	

	private void addKeyBind() {
		// WHEN_ANCESTOR_OF_FOCUSED_COMPONENT makes Ctrl+F fire while focus is anywhere inside this
		// panel, the table included.
		InputMap inputMap = getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK), "doFind");
		getActionMap().put("doFind", new AbstractCustomAction() {

			public void actionPerformed(ActionEvent arg0) {
				// A fresh FindAction is built for each keystroke and pointed at this panel. It is
				// invoked directly with a null event.
				FindAction find = new FindAction(ctrl);
				find.setEnabled(true);
				find.setObject(getInstance());
				find.actionPerformed(null);
				
			}
			
		});
	}

	private void createListeners() {
		// Every click of any kind first makes this panel the action manager's target, so its
		// actions and popup refer to these rows.
		final ActionManager actionManager = ActionManager.getInstance(ctrl);
		tblCandidates.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent me) {
				actionManager.targetChanged(getInstance());
				// && binds tighter than ||, so this branch runs on any right-click or on a left
				// click with a count of exactly two; a third rapid click falls through.
				if (MouseHelper.isRightClick(me) || (MouseHelper.isLeftClick(me)) && me.getClickCount() == 2) {
					// With nothing selected, the row under the pointer is selected so the popup or
					// double-click actions have a target. An existing selection is kept even if
					// the click lands on another row. rowAtPoint returns -1 below the last row.
					if (tblCandidates.getSelectedRowCount() == 0) {
						int rowToSelect = tblCandidates.rowAtPoint(me.getPoint());
						if (rowToSelect != -1)
							tblCandidates.setRowSelectionInterval(rowToSelect, rowToSelect);
					}
					if (MouseHelper.isRightClick(me)) {
						actionManager.createPopupMenu(getInstance()).show(me.getComponent(), me.getX(), me.getY());
					}
					else if (MouseHelper.isLeftClick(me) && me.getClickCount() >= 2) {
						// Each action the manager lists for a double click runs in list order with
						// a null event.
						List<AbstractCustomAction> actions = actionManager.getActionsForDoubleClick(getInstance());
						for (AbstractCustomAction action : actions) {
							action.actionPerformed(null);
						}
					}
				}
			}
		});
	}
	
	/**
	 * @return itself
	 */
	private EndgroupCandidatesPanel getInstance() {
		return this;
	}

	private void createComponents() {
		// Wraps an empty BasicEventList and orders rows by absolute mass difference, smallest
		// first.
		lstCandidates = new SortedList(new BasicEventList(), new MonomerCandidatesComparator());
		TableFormat tblFormat = new MonomerCandidatesTableFormat();
		tableModel = new MonomerCandidatesTableModel(lstCandidates, tblFormat);
		tblCandidates = new JTable(tableModel);
		tblCandidates.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		// Clicking a column header re-sorts lstCandidates with that column's comparator from the
		// table format.
		TableComparatorChooser tableSorter = new TableComparatorChooser(tblCandidates, lstCandidates, false);

		JScrollPane scrCandidates = new JScrollPane(tblCandidates);
 
		DefaultFormBuilder builder = UIUtils.createBuilder();
		JToolBar toolBar = ActionManager.getInstance(ctrl).createToolBar(this);

		// One growing column. The rows are the toolbar at preferred height, a related gap, and the
		// table filling the rest. nextLine(2) steps past the gap so the scroll pane lands in the
		// third row.
		UIUtils.appendColumns(builder, "f:p:g");
		UIUtils.appendRows(builder, "p, related_gap, f:p:g");
		builder.append(toolBar);
		builder.nextLine(2);
		
		builder.append(scrCandidates);
		
		add(builder.getPanel(), BorderLayout.CENTER);
		
	}

	/**
	 * <p>Retrieves column data for the given column from the table
	 * 
	 * @param column	column index from which data is to be returned
	 * @return	a List of values in the given column
	 */
	public List getColData(int column) {
		// Walks the model rows in their current sorted order and asks the table format for each
		// value, so mass and diff are recomputed rather than read from the wrapper. The index is
		// the format's column (0 ion, 1 sum formula, 2 mass, 3 diff) and is not affected by
		// columns dragged in the view.
		List list = new ArrayList();
		for (int i = 0; i < tableModel.getRowCount(); i++) {
			list.add(tableModel.getTableFormat().getColumnValue(tableModel.getElementAt(i), column));
		}
		return list;
	}
	
	/**
	 * 
	 * @return array of selected rows
	 */
	public int[] getSelectedRows() {
		// Indices match rows of lstCandidates in its current order, because sorting happens in the
		// list and not in a JTable row sorter.
		return tblCandidates.getSelectedRows();
	}

	
	/**
	 * <p>Retrieves the candidates for all selected rows
	 * 
	 * @return	a List of candidates for all selected rows
	 */
	public List getSelectedCandidates() {
		// Selected rows are mapped to wrappers in ascending row order. getSelectedModifications
		// walks and skips rows the same way, so entry i in both lists comes from the same row.
		int[] selectedRows = tblCandidates.getSelectedRows();
		List selectedCandidates = new ArrayList(selectedRows.length);
		for (int i=0;i<selectedRows.length;i++) {
			Object object = tableModel.getElementAt(selectedRows[i]);
			if (object instanceof EndgroupCandidatesWrapper) {
				Decomposition candidate = ((EndgroupCandidatesWrapper)object).getCandidate();
				selectedCandidates.add(candidate);
			}

		}
		return selectedCandidates;
	}
	

	/**
	 * <p>Retrieves the {@link MassSpectrometerModification}s for all selected rows
	 * 
	 * @return	a List of MassSpectrometerModifications for all selected rows
	 */
	public List getSelectedModifications() {
		int[] selectedRows = tblCandidates.getSelectedRows();
		List selectedMods = new ArrayList(selectedRows.length);
		for (int i=0;i<selectedRows.length;i++) {
			Object object = tableModel.getElementAt(selectedRows[i]);
			if (object instanceof EndgroupCandidatesWrapper) {
				MassSpectrometerModification mod = ((EndgroupCandidatesWrapper)object).getModification();
				selectedMods.add(mod);
			}

		}
		return selectedMods;
	}
	
	/**
	 * @return the endgroup
	 */
	public Endgroup getEndgroup() {
		return endgroup;
	}

	public TreeNodeObject getMasterNodeObject() {
		return masterNodeObject;
	}

	
	/**
	 * <p>Sets the focus to the candidate with the given rank and highlights it in a different color.
	 * 
	 * @param row	row ("rank")  to be highlighted
	 */
	public void highlight(int row) {
		// Focus and selection move later on the event thread. A negative row skips that but still
		// reaches the renderers, which then highlight nothing.
		if ( row >= 0 ) {
			SwingUtilities.invokeLater(new FocusChanger(row));
		}
		// The ion column keeps the table's default renderer and never shows the highlight. The
		// other three compare this index with each painted row.
		for (int i=0;i<tblCandidates.getColumnCount();i++) {
			TableCellRenderer renderer = tblCandidates.getColumnModel().getColumn(i).getCellRenderer();
			// columns without a custom renderer are skipped
			if (renderer instanceof RowColorCellRenderer) {
				((RowColorCellRenderer)renderer).setHighlight(row);
			}
		}
	}
	
	/**
	 * <p>EventTableModel version of the table data
	 * 
	 */
		private class MonomerCandidatesTableModel extends EventTableModel implements ActionListener {
			public MonomerCandidatesTableModel (EventList source, TableFormat format) {
				super(source, format);
			}

			@Override
			public boolean isCellEditable(int row, int col) {
				// Rows change only through setData, never by editing.
				return false;
			}
			@Override
			public Class getColumnClass(int c) {
			    // The class comes from the value in row 0, so it follows the first row's actual
			    // type.
			    return getValueAt(0, c).getClass();
			}

			public void actionPerformed(ActionEvent ae) {
				if ( ae.getSource() instanceof JComboBox ) {
					final JComboBox cbxSource = (JComboBox)ae.getSource();
				}
			}
			
			public void setData(Object data) {
				// Rebuilds every row: the list is emptied, then one wrapper is added for each
				// decomposition under each modification.
				lstCandidates.clear();
				scoreSum = 0d;
				// Warning: very ugly structure! Rather use typesafe decoupling possibilities here!

				Map<MassSpectrometerModification,List<Decomposition>> candidates = null;
				// data must be an Endgroup; its decompositions are grouped by ion modification.
				if ( data instanceof Endgroup ) {
					candidates = ((Endgroup)data).getDecompositions();
				}
				// Ranks start at 1 because of the pre-increment. They follow map iteration order,
				// not the sorted order in which rows are shown.
				int i=0;
				for (Map.Entry<MassSpectrometerModification, List<Decomposition>> entry : candidates.entrySet()) {
					for (Decomposition candidate: entry.getValue()) {
						double mass = 0d;
						// The diff is the endgroup's mass under this modification minus the
						// decomposition mass. It is stored once so the comparator can sort on it;
						// e.g. 100.05 - 99.98 gives +0.07, which sorts by 0.07. The mass comes
						// from the panel's endgroup field, not from data.
						mass = ((DefaultEndgroup) getEndgroup()).calculateMass(entry.getKey());
						mass -= PolymerAlgorithm.calcDecompositionMass(ComponentManager.getBiologicalDataService(), candidate, false);
						// Adding to the SortedList places each row at its ordered position.
						lstCandidates.add(new EndgroupCandidatesWrapper(candidate,entry.getKey(),++i, mass));
					}
				}
				
				updateCandidatesView();
			}
		}
	
		/**
		 * <p>TableFormat for metabolite candidates.
		 * 
		 */
		private class MonomerCandidatesTableFormat implements AdvancedTableFormat {
			public static final String RANK_COLUMN_HEADER = "#";
			public static final String ION_COLUMN_HEADER = "ion";
			public static final String SUM_FORMULA_COLUMN_HEADER = "sum formula";
			public static final String MASS_COLUMN_HEADER = "mass";
			public static final String MASS_DIFF_COLUMN_HEADER = "diff";
			public static final String SCORE_COLUMN_HEADER = "score";

			/**
			 * Indices 0 to 3 are ion, sum formula, mass and diff; getColumnValue and
			 * getColumnComparator both rely on this numbering.
			 */
			public int getColumnCount() {
				return 4;
			}

			public String getColumnName(int col) {
				switch (col) {
				case 0:
					return ION_COLUMN_HEADER;
				case 1:
					return SUM_FORMULA_COLUMN_HEADER;
				case 2:
					return MASS_COLUMN_HEADER;
				case 3:
					return MASS_DIFF_COLUMN_HEADER;
				}
				return null;
			}

			/**
			 * Values are computed on each call from the wrapper. Anything that is not a wrapper,
			 * or an index outside 0 to 3, gives null.
			 */
			public Object getColumnValue(Object object, int col) {
				if (object instanceof EndgroupCandidatesWrapper) {
					Decomposition candidate = ((EndgroupCandidatesWrapper)object).getCandidate();
					MassSpectrometerModification mod = ((EndgroupCandidatesWrapper)object).getModification();
					int row = ((EndgroupCandidatesWrapper)object).getRow();
					
					switch (col) {
						case 0:
							return mod;
					case 1:
						// The cast requires a DefaultDecomposition.
						return ((DefaultDecomposition)candidate).getSequence();
					case 2:
						if (candidate instanceof Decomposition) {
							// Recomputed on every call with the same mass routine that setData
							// uses.
							return PolymerAlgorithm.calcDecompositionMass(
									ComponentManager.getBiologicalDataService(), candidate, false);
						}
						return null;
						case 3:
							double mass = 0d;
							// Without an endgroup the ion mass stays 0, so the diff is the negated
							// decomposition mass.
							if (getEndgroup() != null)
								mass =((DefaultEndgroup) getEndgroup()).calculateMass(mod);
							if (candidate instanceof Decomposition) {
								return mass - PolymerAlgorithm.calcDecompositionMass(
										ComponentManager.getBiologicalDataService(), candidate, false);
							}
							return null;
					}
				}
				return null;
			}

			public Class getColumnClass(int col) {
				switch (col) {
				case -1:
					return Double.class;
				case 0:
					return String.class;
				default:
					return Object.class;
				}
			}

			/**
			 * Column 0 uses the formula comparator, which orders only String values and treats
			 * other pairs as equal. Column 2 orders masses by magnitude, and the other columns use
			 * natural ordering.
			 */
			public Comparator getColumnComparator(int col) {
				if (col == 0) {
					return new StringAsSumFormulaComparator();
				}
				else if (col == 2) {
					return new AbsoluteDoubleComparator();
				}
				return new ComparableComparator();
			}

		}
		
		private class MonomerCandidatesComparator implements Comparator {
			/**
			 * Orders wrappers by the magnitude of their stored mass difference, smallest first;
			 * e.g. -0.02 sorts before +0.05. Pairs involving a non-wrapper compare as 0.
			 */
			public int compare(Object a, Object b) {
				if (a instanceof EndgroupCandidatesWrapper && b instanceof EndgroupCandidatesWrapper) {
					double scoreA = Math.abs( ((EndgroupCandidatesWrapper)a).getMassDiff() );
					double scoreB = Math.abs( ((EndgroupCandidatesWrapper)b).getMassDiff() );
					if ( scoreA > scoreB )
						return 1;
					else return -1;
				}
				return 0;
			}
		}

		private class AbsoluteDoubleComparator implements Comparator {
			/**
			 * Ignores sign: -0.3 sorts after 0.1 and before 0.5. Pairs involving a non-Double
			 * compare as 0.
			 */
			public int compare(Object a, Object b) {
				if (a instanceof Double && b instanceof Double) {
					double absA = Math.abs( ((Double)a).doubleValue() ); 
					double absB = Math.abs( ((Double)b).doubleValue() );
					if (absA < absB)
						return -1;
					else return 1;
				}
				return 0;
			}
		}

		private class StringAsSumFormulaComparator implements Comparator {
			/**
			 * Compares formulas one element at a time: first the symbols as strings, then their
			 * counts as integers. For example, "C2H4" against "C2H6" matches C, 2 and H, then
			 * returns 4-6 = -2.
			 */
			public int compare(Object arg0, Object arg1) {
				if (arg0 instanceof String && arg1 instanceof String) {
					String a = (String)arg0;
					String b = (String)arg1;
					StringBuffer elA = new StringBuffer();
					StringBuffer elB = new StringBuffer();
					StringBuffer numA = new StringBuffer();
					StringBuffer numB = new StringBuffer();
					int compResult;
					int posA = 0;
					int posB = 0;
					while (posA < a.length() && posB < b.length()) {
						posA = readToNextElement(posA, a, elA, numA);
						posB = readToNextElement(posB, b, elB, numB);
						compResult = elA.toString().compareTo(elB.toString());
						if ( compResult != 0 )
							return compResult;
						// A missing count is read as "1", so "CH4" against "C2H4" gives 1-2 = -1.
						compResult = Integer.parseInt(numA.toString())-Integer.parseInt(numB.toString()); 
						if ( compResult != 0 )
							return compResult;
					}
					// Reached when no difference was found before a string ran out. It returns 1
					// if a was read to its end (also when both were), otherwise -1; e.g. "C2"
					// against "C2H" returns 1.
					if ( posA == a.length() )
						return 1;
					else
						return -1;
				}
				return 0;
			}
			/**
			 * <p>Reads the next element symbol and its count from a molecular formula,
			 * starting at the given position. A missing count is read as 1.
			 * 
			 * Very simple syntax and integrity checks: parenthesized groups are not allowed.
			 * 
			 * @param pos	position to start reading at
			 * @param str	the molecular formula
			 * @param el	receives the element symbol
			 * @param num	receives the element count
			 * @return	the position after the element that was read
			 */
			private int readToNextElement(final int pos, final String str, final StringBuffer el, final StringBuffer num) {
				// At the end of the string the position is returned unchanged and the buffers keep
				// their previous contents.
				int newPos = pos;
				if ( newPos >= str.length() )
					return newPos;
				el.delete(0, el.length());
				num.delete(0, num.length());
				boolean numberRead = false;
				// The first character starts the symbol whatever it is; the characters up to the
				// next upper-case letter complete the element. For example, "Na2Cl" read from 0
				// yields "Na" and "2" and returns 3.
				el.append(str.charAt(newPos));
				newPos++;
				while ( newPos < str.length() && !Character.isUpperCase(str.charAt(newPos))) {
					char c = str.charAt(newPos);
					newPos++;
					if ( Character.isDigit(c) ) {
						num.append(c);
						numberRead = true;
					} else 
					if ( Character.isLowerCase(c) ) {
						// A lower-case letter after a digit, as in "C2a", throws.
						if ( numberRead )
							throw new RuntimeException("String \""+str+"\" is not a valid molecular formula");
						else
							el.append(c);
					} else {
						// Any other character, such as "(" or a space, throws.
						throw new RuntimeException("String \""+str+"\" is not a valid molecular formula");
					}
				}
				if ( num.length() == 0 )
					num.append('1');
				return newPos;
			}
		}
		
		/**
		 * Table row pairing a decomposition with its ion modification and mass difference.
		 */
		private class EndgroupCandidatesWrapper {
			/**
			 * Fields are fixed at construction. massDiff is stored so the default comparator can
			 * sort without recomputing masses.
			 */
			private MassSpectrometerModification mod;
			private Decomposition candidate;
			private double massDiff;
			/**
			 * 1-based rank taken from setData's insertion order.
			 */
			private int row;
			public EndgroupCandidatesWrapper(Decomposition candidate, MassSpectrometerModification mod, int row, double massDiff) {
				super();
				this.candidate = candidate;
				this.mod = mod;
				this.row = row;
				this.massDiff = massDiff;
			}
			public Decomposition getCandidate() {
				return candidate;
			}
			public int getRow() {
				return row;
			}
			public MassSpectrometerModification getModification() {
				return mod;
			}
			public double getMassDiff() {
				return massDiff;
			}
		}
		
		/**
		 * <p>Class that renders each cell of the candidate list table in a certain color.
		 * That way, it is possible to "highlight" a candidate in a different color by setting
		 * its rank using the {@link #setHighlight} method.
		 * 
		 */
		private class RowColorCellRenderer extends DefaultTableCellRenderer {
			/**
			 * -1 matches no row, so nothing is highlighted until setHighlight is called.
			 */
			private int highlight = -1;
			/**
			 * Defines which row ("rank") to highlight
			 * 
			 * @param i
			 */
			public void setHighlight(int i) {
				highlight = i;
			}
	        public Component getTableCellRendererComponent(
                    JTable table, Object value, boolean isSelected,
                    boolean hasFocus, int row, int col)
            {
				// super applies value, selection and focus styling first; the branches below then
				// override the colours.
				Component cell = super.getTableCellRendererComponent(table, value,
                        isSelected, hasFocus, row, col);

                // row is the view index, and the highlight takes precedence over selection.
                if ( row == highlight ) {
                	cell.setBackground(Color.orange);
                	cell.setForeground(Color.BLACK);
                } else
                if ( isSelected ) {
                	cell.setBackground(new Color(238,238,255));
                	cell.setForeground(Color.BLACK);
                } else {
                    // One instance paints every cell of its column, so colours left by a
                    // highlighted or selected cell must be cleared here or they would carry over.
                    cell.setBackground(null);
                    cell.setForeground(null);                                	
                }
                
                return cell;
            }			
		}

		/**
		 * <p>Used to set the current keyboard focus to the given row ("rank").
		 *
		 */
		private class FocusChanger implements Runnable {
			private int row;
			public FocusChanger(int row) {
				this.row = row;
			}
			public void run() {
				tblCandidates.requestFocusInWindow();
				// Column 1 is the sum formula column. With toggle and extend both true, JTable
				// applies the anchor's selection state to the cells between the anchor and this
				// cell instead of replacing the selection.
				tblCandidates.changeSelection(row, 1, true, true);
			}
		}
}
