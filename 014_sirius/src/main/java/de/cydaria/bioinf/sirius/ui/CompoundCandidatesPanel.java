/*
 * Shows the scored candidate formulas of a compound in a read-only Swing table that can be sorted,
 * and lets the user choose which modification's candidates are listed. The constructor builds the
 * widgets, wires the mouse and combo listeners and a Ctrl+F binding, then loads one modification.
 * With a single modification it is loaded directly; with two or more, the combo box selection
 * drives CompoundCandidatesTableModel.setData. setData refills the shared SortedList and the
 * running scoreSum, which the table format reads while cells are painted to normalise scores.
 * Public getters expose the selected rows, candidates and ranks, and highlight marks one row
 * across all column renderers.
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
import de.cydaria.bioinf.sirius.domainobjects.Compound;
import de.cydaria.bioinf.sirius.domainobjects.DefaultScoredCompoundCandidate;
import de.cydaria.bioinf.sirius.domainobjects.ModifiedCompound;
import de.cydaria.bioinf.sirius.domainobjects.ScoredCompoundCandidate;
import de.cydaria.bioinf.sirius.ui.actions.ActionManager;
import de.cydaria.bioinf.sirius.ui.actions.FindAction;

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
import java.util.Iterator;
import java.util.List;

import javax.swing.InputMap;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;

import org.apache.commons.logging.Log;

public class CompoundCandidatesPanel extends DefaultPanel {

    protected Log log;

    private AbstractAppCtrl ctrl;

    private CompoundCandidatesTableModel tableModel;

    /**
     * Stays null when the compound has fewer than two modifications, because it is only created in
     * the else branch of createComponents; every use must check isCompoundModificationKnown first
     * or test for null.
     */
    private JComboBox cbxModifications;

    private JTable tblCandidates;
    /**
     * Shared by the table model and the header sort chooser. It starts ordered by
     * CompoundCandidatesComparator, so highest score first, until a header click picks another
     * comparator.
     */
    private SortedList lstCandidates;

    private Compound compound;

    /**
     * Sum of the raw scores of the currently loaded candidates. setData rebuilds it, and the score
     * column reads it to show each score as a share of the total.
     */
    private double scoreSum = 0;

    public CompoundCandidatesPanel(AbstractAppCtrl ctrl, Compound compound) {
        super();
        this.log = AbstractComponentManager.getLogManager().getLog(getClass());

        this.ctrl = ctrl;
        this.compound = compound;

        // createComponents must run first, because it creates tblCandidates and cbxModifications,
        // which createListeners then attaches to.
        this.createComponents();
        this.createListeners();
        this.addKeyBind();

        // init the compound modification data
        if (this.isCompoundModificationKnown()) {
            // With zero or one modification there is no combo box. The single modification, if
            // any, is loaded at once; with none, the table stays empty.
            Iterator<ModifiedCompound> allModifiedCompounds = compound.getModifiedCompounds()
                    .iterator();
            if (allModifiedCompounds.hasNext()) {
                ModifiedCompound modifiedCompound = allModifiedCompounds.next();
                tableModel.setData(modifiedCompound);
            }
        }
        else {
            // This listener makes the table model reload on every combo change. Selecting index 0
            // fires an action event, and that event is what loads the first modification's
            // candidates.
            cbxModifications.addActionListener(tableModel);
            if (cbxModifications.getItemCount() > 0) {
                cbxModifications.setSelectedIndex(0);
            }
        }

    }

    /**
     * True for zero or one modification, meaning no choice needs to be offered. The same test
     * decides the layout in createComponents and the lookup in getModifiedCompound.
     */
    private boolean isCompoundModificationKnown() {
        return compound.getModifiedCompounds().size() < 2;
    }

    /**
     * Renderers are looked up by header text through getColumnIndex, so the headers must match the
     * constants in CompoundCandidatesTableFormat. Nothing happens while the column model is empty.
     * Afterwards every column has a RowColorCellRenderer, which highlight relies on when it casts
     * them.
     */
    private void updateCandidatesView() {
        if (tblCandidates.getColumnModel()
                .getColumnCount() > 0) {
            // Column 0 is the rank column and is kept narrow.
            tblCandidates.getColumnModel()
                    .getColumn(0)
                    .setPreferredWidth(20);

            int columnIndex = tblCandidates.getColumnModel()
                    .getColumnIndex("#");
            tblCandidates.getColumnModel()
                    .getColumn(columnIndex)
                    .setCellRenderer(new RowColorCellRenderer());

            columnIndex = tblCandidates.getColumnModel()
                    .getColumnIndex("sum formula");
            tblCandidates.getColumnModel()
                    .getColumn(columnIndex)
                    .setCellRenderer(new RowColorCellRenderer());

            columnIndex = tblCandidates.getColumnModel()
                    .getColumnIndex("mass");
            tblCandidates.getColumnModel()
                    .getColumn(columnIndex)
                    .setCellRenderer(new RowColorCellRenderer() {
                        @Override
                        public void setValue(Object value) {
                            if (value instanceof Double) {
                                // Fixed six decimals padded to 12 characters, e.g. 180.063388
                                // shows as "  180.063388" and lines up with the other masses;
                                // non-Double values render blank.
                                setText(String.format("%12.6f", value));
                            } else {
                                setText("");
                            }
                        }
                    });

            columnIndex = tblCandidates.getColumnModel()
                    .getColumnIndex("diff");
            tblCandidates.getColumnModel()
                    .getColumn(columnIndex)
                    .setCellRenderer(new RowColorCellRenderer() {
                        @Override
                        public void setValue(Object value) {
                            if (value instanceof Double) {
                                // Always signed, so 0.0004 shows as " +0.000400" and the direction
                                // of the error stays visible.
                                setText(String.format("%+10.6f", value));
                            } else {
                                setText("");
                            }
                        }
                    });

            columnIndex = tblCandidates.getColumnModel()
                    .getColumnIndex("score");
            tblCandidates.getColumnModel()
                    .getColumn(columnIndex)
                    .setCellRenderer(new RowColorCellRenderer() {
                        @Override
                        public void setValue(Object value) {
                            if (value instanceof Double) {
                                // %g with precision 6 gives six significant digits, e.g. a
                                // normalised score of 0.25 shows as "  0.250000" (padded to 10),
                                // while shares below 0.0001 switch to exponent form.
                                setText(String.format("%10.6g", value));
                            } else {
                                setText("");
                            }
                        }
                    });
        }
    }

    private void addKeyBind() {
        // add "Ctrl+F" keybind to open the FindDialog
        InputMap inputMap = getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F,
                InputEvent.CTRL_DOWN_MASK), "doFind");
        this.getActionMap()
                .put("doFind", new AbstractCustomAction() {

                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // A new FindAction is built on each key press and pointed at this panel,
                        // so the search targets the candidates currently shown.
                        FindAction find = new FindAction(ctrl);
                        find.setEnabled(true);
                        find.setObject(getInstance());
                        find.actionPerformed(null);
                    }
                });
    }

    private void createListeners() {
        final ActionManager actionManager = ActionManager.getInstance(this.ctrl);
        this.tblCandidates.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent me) {
                // Every click of any kind first tells the ActionManager that this panel is now the
                // target, so toolbar and menu actions act on it.
                actionManager.targetChanged(getInstance());

                // Right clicks and left double clicks both act on a row. If nothing is selected,
                // the row under the pointer is selected first; a click below the last row gives -1
                // from rowAtPoint and selects nothing.
                if (MouseHelper.isRightClick(me) || (MouseHelper.isLeftClick(me) && me.getClickCount() == 2)) {
                    // select the row if nothing is selected
                    if (tblCandidates.getSelectedRowCount() == 0) {
                        final int rowToSelect = tblCandidates.rowAtPoint(me.getPoint());
                        if (rowToSelect != -1) {
                            tblCandidates.setRowSelectionInterval(rowToSelect, rowToSelect);
                        }
                    }

                    if (MouseHelper.isRightClick(me)) {
                        // show popup menu
                        actionManager.createPopupMenu(getInstance())
                                .show(me.getComponent(), me.getX(), me.getY());
                    } else if (MouseHelper.isLeftClick(me) && me.getClickCount() >= 2) {
                        // run the actions registered for a double click
                        final List<AbstractCustomAction> actions = actionManager.getActionsForDoubleClick(getInstance());
                        for (AbstractCustomAction action : actions) {
                            // Actions receive a null event, so they must work from the target set
                            // above rather than from the event.
                            action.actionPerformed(null);
                        }
                    }
                }
            }
        });

        if (this.cbxModifications != null) {
            // Only present when a modification can be chosen. After each modification change, if a
            // FindDialog already exists, FindDialog.createInstance is called again with this
            // panel.
            this.cbxModifications.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (FindDialog.isInstanciated()) {
                        FindDialog.createInstance(ctrl.getParentFrame(), getInstance(), true);
                    }
                }
            });
        }
    }

    /**
     * Lets the anonymous listeners pass the enclosing panel; inside them, "this" would mean the
     * listener.
     */
    private CompoundCandidatesPanel getInstance() {
        return this;
    }

    private void createComponents() {
        // create table model
        lstCandidates = new SortedList(new BasicEventList(), new CompoundCandidatesComparator());
        TableFormat tblFormat = new CompoundCandidatesTableFormat();
        tableModel = new CompoundCandidatesTableModel(lstCandidates, tblFormat);

        // create table
        this.tblCandidates = new JTable(tableModel);
        this.tblCandidates.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        // enable click-on-header-to-sort functionality
        TableComparatorChooser tableSorter = new TableComparatorChooser(tblCandidates, lstCandidates, false);

        JScrollPane scrCandidates = new JScrollPane(this.tblCandidates);

        // layout
        DefaultFormBuilder builder = UIUtils.createBuilder();

        JToolBar toolBar = ActionManager.getInstance(ctrl)
                .createToolBar(this);

        // One-column layout: a toolbar row, a gap row and a table row. nextLine(2) skips over the
        // gap row.
        if (isCompoundModificationKnown()) {
            UIUtils.appendColumns(builder, "f:p:g");
            UIUtils.appendRows(builder, "p, related_gap, f:p:g");

            // row 1
            builder.append(toolBar);
            builder.nextLine(2);

            // row 3
            builder.append(scrCandidates);
        }
        else {
            // Items are added in getModifiedCompounds order, so a combo index is also an index
            // into that list. actionPerformed and getModifiedCompound depend on this.
            this.cbxModifications = new JComboBox();
            Iterator iter = compound.getModifiedCompounds()
                    .iterator();
            while (iter.hasNext()) {
                ModifiedCompound element = (ModifiedCompound) iter.next();
                cbxModifications.addItem(element.getModification());
            }
            // Five columns hold the toolbar, label and combo with gaps between them, and the table
            // spans all five below.
            UIUtils.appendColumns(builder, "f:p:g, lbl_comp_gap, r:p:g, lbl_comp_gap, p");
            UIUtils.appendRows(builder, "p, related_gap, f:p:g");

            // row 1
            builder.append(toolBar);
            builder.append(new JLabel("Select modification"));
            builder.append(cbxModifications);
            builder.nextLine(2);

            // row 3
            builder.append(scrCandidates, 5);
        }

        this.add(builder.getPanel(), BorderLayout.CENTER);
    }

    /**
     * Returns one column's values for every row, in the table model's current sorted order,
     * computed through the table format; e.g. col 1 yields the formula strings.
     */
    public List getColData(int col) {
        List list = new ArrayList();
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            list.add(tableModel.getTableFormat()
                    .getColumnValue(tableModel.getElementAt(i), col));
        }
        return list;
    }

    /**
     * These are view rows. Since the JTable has no sorter of its own, they are also indices into
     * the sorted list.
     */
    public int[] getSelectedRows() {
        return this.tblCandidates.getSelectedRows();
    }

    /**
     * Maps each selected row through the sorted list to its candidate, in selection order. Rows
     * holding any other object type are skipped, so the result can be shorter than the selection.
     */
    public List getSelectedCandidates() {
        int[] selectedRows = tblCandidates.getSelectedRows();
        List selectedCandidates = new ArrayList(selectedRows.length);
        for (int i = 0; i < selectedRows.length; i++) {
            Object object = tableModel.getElementAt(selectedRows[i]);
            if (object instanceof ScoredCompoundCandidatesWrapper) {
                ScoredCompoundCandidate candidate = ((ScoredCompoundCandidatesWrapper)object).getCandidate();
                selectedCandidates.add(candidate);
            }
        }
        return selectedCandidates;
    }

    /**
     * Reads view column 0. While the columns keep their original order, this is the 1-based rank
     * from load order, not the current sorted position.
     */
    public List getSelectedCandidateRanks() {
        int[] selectedRows = tblCandidates.getSelectedRows();
        List selectedCandidateRanks = new ArrayList(selectedRows.length);
        for (int i = 0; i < selectedRows.length; i++) {
            selectedCandidateRanks.add(tblCandidates.getValueAt(selectedRows[i], 0));
        }
        return selectedCandidateRanks;
    }

    /**
     * With one modification the first is returned. Otherwise the combo's selected index picks it,
     * so the combo must have a selection.
     */
    public ModifiedCompound getModifiedCompound() {
        Object modifiedCompound = null;
        if (this.isCompoundModificationKnown()) {
            modifiedCompound = compound.getModifiedCompounds().iterator()
                    .next();
        } else {
            modifiedCompound = compound.getModifiedCompounds().get(this.cbxModifications.getSelectedIndex());
        }
        return (ModifiedCompound) modifiedCompound;

    }

    /**
     * @return Returns the compound.
     */
    public Compound getCompound() {
        return compound;
    }

    /**
     * Highlights a certain row.
     * @param row
     */
    public void highlight(int row) {
        // A negative row skips focusing but is still passed to the renderers below, so
        // highlight(-1) clears the mark.
        if (row >= 0) {
            // focus the table and select the row later on the event dispatch thread
            SwingUtilities.invokeLater(new FocusChanger(row));
        }

        // Every column's renderer gets the same row, so the whole row paints orange. The cast
        // needs updateCandidatesView to have installed a RowColorCellRenderer on each column.
        for (int i = 0; i < tblCandidates.getColumnCount(); i++) {
            ((RowColorCellRenderer)tblCandidates.getColumnModel()
                    .getColumn(i)
                    .getCellRenderer()).setHighlight(row);
        }
    }

    /**
     * Read-only glazed lists table model over lstCandidates. It also listens to the modification
     * combo and reloads the list on each change.
     */
    private class CompoundCandidatesTableModel extends EventTableModel implements ActionListener {

        public CompoundCandidatesTableModel(EventList source, TableFormat format) {
            super(source, format);
        }

        public boolean isCellEditable(int row, int col) {
            return false;
        }

        public Class getColumnClass(int c) {
            return getValueAt(0, c).getClass();
        }

        public void actionPerformed(ActionEvent ae) {
            if (ae.getSource() instanceof JComboBox) {
                JComboBox cbxSource = (JComboBox)ae.getSource();
                // An index of -1 means no selection, e.g. while the combo is empty, and is
                // ignored.
                int selectedModification = cbxSource.getSelectedIndex();
                if (selectedModification >= 0) {
                    ModifiedCompound modifiedCompound = compound.getModifiedCompounds().get(selectedModification);
                    setData(modifiedCompound);
                }

            }
        }

        public void setData(ModifiedCompound modifiedCompound) {
            // The old rows and the old sum are dropped before reloading, so switching modification
            // never mixes candidates.
            lstCandidates.clear();
            scoreSum = 0;
            List candidates = modifiedCompound.getCandidates();
            int i = 0;
            for (Iterator it = candidates.iterator(); it.hasNext();) {
                Object object = it.next();
                if (object instanceof ScoredCompoundCandidate) {
                    ScoredCompoundCandidate candidate = (ScoredCompoundCandidate)object;

                    double score = candidate.getScore();
                    scoreSum += score;

                    // Ranks count only scored candidates, starting at 1 in source order; other
                    // entries are skipped without using up a rank. The SortedList places each
                    // wrapper by the active comparator as it is added.
                    lstCandidates.add(new ScoredCompoundCandidatesWrapper(candidate, ++i));
                }
            }
            // Column renderers are reapplied after every load.
            updateCandidatesView();
        }

    }

    /**
     * Maps a ScoredCompoundCandidatesWrapper to five columns (rank, formula, mass, mass difference
     * and normalised score) and supplies the sort comparators.
     */
    private class CompoundCandidatesTableFormat implements AdvancedTableFormat {
        public static final String RANK_COLUMN_HEADER = "#";
        public static final String SUM_FORMULA_COLUMN_HEADER = "sum formula";
        public static final String MASS_COLUMN_HEADER = "mass";
        public static final String MASS_DIFF_COLUMN_HEADER = "diff";
        public static final String SCORE_COLUMN_HEADER = "score";

        public int getColumnCount() {
            return 5;
        }

        public String getColumnName(int col) {
            switch (col) {
                case 0:
                    return RANK_COLUMN_HEADER;
                case 1:
                    return SUM_FORMULA_COLUMN_HEADER;
                case 2:
                    return MASS_COLUMN_HEADER;
                case 3:
                    return MASS_DIFF_COLUMN_HEADER;
                case 4:
                    return SCORE_COLUMN_HEADER;
            }

            return null;
        }

        public Object getColumnValue(Object object, int col) {
            if (object instanceof ScoredCompoundCandidatesWrapper) {
                ScoredCompoundCandidate sc = ((ScoredCompoundCandidatesWrapper)object).getCandidate();
                int row = ((ScoredCompoundCandidatesWrapper)object).getRow();
                switch (col) {
                    case 0:
                        return row;
                    case 1:
                        // The formula text comes from the candidate's element, and the column 1
                        // comparator parses it.
                        return sc.getElement().toString();
                    case 2:
                        if (sc instanceof DefaultScoredCompoundCandidate) {
                            return (sc.getDistribution()
                                    .get(0)).getMass();
                        } // TODO else
                    case 3:
                        // The difference is measured minus theoretical, using the first modified
                        // peak and the candidate's first distribution peak; e.g. 180.0634 -
                        // 180.0630 = +0.0004.
                        ModifiedCompound modifiedCompound = getModifiedCompound();
                        if (sc instanceof DefaultScoredCompoundCandidate) {
                            double measuredMass = (modifiedCompound.getModifiedPeaks()
                                    .get(0)).getMass();
                            return measuredMass - (sc.getDistribution()
                                    .get(0)).getMass();
                        } // TODO else
                    case 4:
                        // Shows the score as a share of scoreSum, e.g. scores 2, 1 and 1 give 0.5,
                        // 0.25 and 0.25. With a sum of 0, the raw score is shown instead of
                        // dividing by zero.
                        return scoreSum != 0 ? sc.getScore() / scoreSum : sc.getScore();
                }
            }
            return null;
        }

        public Class getColumnClass(int col) {
            switch (col) {
                case -3:
                    return Double.class;
                case 0:
                    return Integer.class;
                case 1:
                    return String.class;
            }
            return Object.class;
        }

        /**
         * Column 1 sorts by element and count, and column 3 by magnitude so that over- and
         * underestimates mix. The other columns sort by the natural order of their values.
         */
        public Comparator getColumnComparator(int col) {
            if (col == 1) {
                return new StringAsSumFormulaComparator();
            } else if (col == 3) {
                return new AbsoluteDoubleComparator();
            } else {
                return new ComparableComparator();
            }
        }

    }

    // TODO put that somewhere else
    private class CompoundCandidatesComparator implements Comparator {
        /**
         * Orders wrappers by descending score, e.g. 0.8 before 0.3. Equal scores and non-wrappers
         * compare as 0.
         */
        public int compare(Object a, Object b) {
            if ((a instanceof ScoredCompoundCandidatesWrapper)
                    && (b instanceof ScoredCompoundCandidatesWrapper)) {
                double scoreA = ((ScoredCompoundCandidatesWrapper)a).getCandidate()
                        .getScore();
                double scoreB = ((ScoredCompoundCandidatesWrapper)b).getCandidate()
                        .getScore();
                if (scoreA < scoreB) {
                    return 1;
                }
                return scoreA > scoreB ? -1 : 0;
            }
            return 0;
        }
    }

    private class AbsoluteDoubleComparator implements Comparator {
        /**
         * Compares Doubles by absolute value, e.g. -0.004 against 0.002 returns 1, so 0.002 sorts
         * first. Other types compare as equal.
         */
        public int compare(Object a, Object b) {
            if ((a instanceof Double) && (b instanceof Double)) {
                double absA = Math.abs(((Double)a).doubleValue());
                double absB = Math.abs(((Double)b).doubleValue());
                if (absA < absB) {
                    return -1;
                }
                return absA > absB ? 1 : 0;
            }
            return 0;
        }
    }

    // TODO put this also somewhere else
    /**
     * compares two sum formula like strings -> divide chemical symbol from number and compare separately
     */
    private class StringAsSumFormulaComparator implements Comparator {

        /**
         * Walks both formulas one element at a time, comparing symbols as strings and then counts
         * as integers. For example, "C6H12O6" against "C6H6" ties on C6, then H12 minus H6 gives
         * 6, so the first sorts after.
         */
        public int compare(Object first, Object second) {
            if ((first instanceof String) && (second instanceof String)) {
                String a = (String)first;
                String b = (String)second;
                StringBuffer elA = new StringBuffer();
                StringBuffer elB = new StringBuffer();
                StringBuffer numA = new StringBuffer();
                StringBuffer numB = new StringBuffer();
                int posA = 0;
                int posB = 0;
                while ((posA < a.length()) && (posB < b.length())) {
                    posA = readToNextElement(posA, a, elA, numA);
                    posB = readToNextElement(posB, b, elB, numB);

                    int compResult = elA.toString()
                            .compareTo(elB.toString());
                    if (compResult != 0) {
                        return compResult;
                    }

                    // Counts are compared as numbers, so H12 sorts after H6 even though "12" comes
                    // before "6" as text.
                    compResult = Integer.parseInt(numA.toString()) - Integer.parseInt(numB.toString());
                    if (compResult != 0) {
                        return compResult;
                    }
                }
                // If one formula runs out while the other still has elements, the one that ran out
                // compares greater: "C6H6" against "C6H6O" returns 1.
                if (posA == a.length() && posB == b.length()) {
                    return 0;
                } else if (posA == a.length()) {
                    return 1;
                } else {
                    return -1;
                }
            }

            return 0;
        }

        /**
         * reads str from pos to the next element
         * @return pos of str where the next element begins
         */
        private int readToNextElement(int pos, String str, StringBuffer el, StringBuffer num) {
            // At the end of the string the buffers are left unchanged. compare never reaches this,
            // because its loop only calls while both positions are in range.
            if (pos >= str.length()) {
                return pos;
            }

            el.delete(0, el.length());
            num.delete(0, num.length());
            char c;
            boolean numberRead = false;

            // The first character starts the symbol without its case being checked. The run ends
            // at the next upper-case letter.
            el.append(str.charAt(pos));
            ++pos;
            while (pos < str.length() && !Character.isUpperCase(str.charAt(pos))) {
                c = str.charAt(pos);
                ++pos;
                if (Character.isDigit(c)) {
                    num.append(c);
                    numberRead = true;
                } else if (Character.isLowerCase(c)) {
                    // A lower-case letter after digits, as in "H2e", cannot belong to the symbol,
                    // so it is rejected.
                    if (numberRead) {
                        throw new RuntimeException("String \"" + str + "\" is not a valid molecular formula");
                    }
                    el.append(c);
                } else {
                    // Any other character, e.g. "(" or a space, also aborts with a
                    // RuntimeException, which propagates out of the sort.
                    throw new RuntimeException("String \"" + str + "\" is not a valid molecular formula");
                }
            }

            if (num.length() == 0) { // no count means one atom
                num.append('1');
            }

            // Returns the index of the next upper-case letter or the string length. For "NaCl"
            // read from 0, the symbol is "Na", the count is "1", and 2 is returned.
            return pos;
        }

    }

    /**
     * Pairs a candidate with its rank, fixed at load time, so the number stays with the candidate
     * however the table is re-sorted.
     */
    private class ScoredCompoundCandidatesWrapper {

        private ScoredCompoundCandidate candidate;
        private int row;

        public ScoredCompoundCandidatesWrapper(ScoredCompoundCandidate candidate, int row) {
            this.candidate = candidate;
            this.row = row;
        }

        public ScoredCompoundCandidate getCandidate() {
            return this.candidate;
        }

        public int getRow() {
            return row;
        }
    }

    private class RowColorCellRenderer extends DefaultTableCellRenderer {
        /**
         * View row to paint orange, or -1 for none. One instance paints all cells of its column.
         */
        private int highlight = -1;

        public void setHighlight(int i) {
            highlight = i;
        }

        public Component getTableCellRendererComponent(JTable table,Object value,boolean isSelected,boolean hasFocus,int row,int col) {
            Component cell = super.getTableCellRendererComponent(table,value,isSelected,hasFocus,row,col);

            // Highlight wins over selection. The else branch clears both colours, so the shared
            // renderer does not carry orange or blue over from the previous cell.
            if (row == highlight) {
                cell.setBackground(Color.orange);
                cell.setForeground(Color.BLACK);
            } else if (isSelected) {
                cell.setBackground(new Color(238,238,255));
                cell.setForeground(Color.BLACK);
            } else {
                cell.setBackground(null);
                cell.setForeground(null);
            }

            return cell;
        }
    }

    /**
     * Runs later on the event dispatch thread, so focus and selection happen after the current
     * event has finished.
     */
    private class FocusChanger implements Runnable {
        private int row;

        public FocusChanger(int row) {
            this.row = row;
        }

        public void run() {
            tblCandidates.requestFocusInWindow();
            // Makes column 1, the formula column, the lead cell of the changed selection. Toggle
            // and extend are both true, so JTable works from the current anchor instead of simply
            // replacing the selection.
            tblCandidates.changeSelection(row, 1, true, true);
        }
    }

}
