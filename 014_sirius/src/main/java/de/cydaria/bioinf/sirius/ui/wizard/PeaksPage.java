/*
 * Last step of the import wizard, where the user picks which peaks to import. renderingPage loads
 * the list under PEAKS_PROPERTY into the list model with every entry selected. A selection
 * listener keeps the two buttons consistent with the selection. Validation requires at least one
 * selection. allowFinish narrows PEAKS_PROPERTY to the selected peaks before ImportWizardResult
 * reads that key.
 */
package de.cydaria.bioinf.sirius.ui.wizard;

import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.ButtonBarFactory;

import de.cydaria.bioinf.commons.ui.AbstractCustomAction;
import de.cydaria.bioinf.commons.ui.UIUtils;
import de.cydaria.bioinf.sirius.AbstractComponentManager;
import de.cydaria.bioinf.sirius.domainobjects.Peak;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.apache.commons.logging.Log;
import org.netbeans.spi.wizard.Wizard;
import org.netbeans.spi.wizard.WizardPage;
import org.netbeans.spi.wizard.WizardPanelNavResult;

class PeaksPage extends WizardPage {

	protected Log log = AbstractComponentManager.getLogManager().getLog(this.getClass());

    /**
     * Holds one PeakWrapper per peak, in the wizard list's order, so model index i corresponds to
     * the i-th peak.
     */
    private DefaultListModel mdlPeaks;
    private JList lstPeaks;
    private JButton btnAll;
    private JButton btnNone;

	public PeaksPage(String title) {
		super(title);

        mdlPeaks = new DefaultListModel();
        lstPeaks = new JList(mdlPeaks);

		initComponents();
		initListeners();
	}

	private void initComponents() {
    	btnAll = new JButton(new AbstractCustomAction("Select All", "Select all peaks", KeyEvent.VK_A) {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                // Builds the full index range, for example {0, 1, 2} for three peaks, and selects
                // them all in one call.
                int[] indices = new int[mdlPeaks.size()];
                for (int i=0; i<mdlPeaks.size(); ++i) {
                    indices[i] = i;
                }
                lstPeaks.setSelectedIndices(indices);
            }
        });
        // Starts disabled; the selection listener takes over once the selection first changes.
        btnAll.setEnabled(false);
        btnNone = new JButton(new AbstractCustomAction("Deselect All", "Deselect all peaks", KeyEvent.VK_D) {
            @Override
            public void actionPerformed(ActionEvent arg0) {
                // An empty index array clears the selection.
                lstPeaks.setSelectedIndices(new int[0]);
            }
        });
        JLabel lblPeaks = new JLabel("<html>Peaks</html>");
        JScrollPane scpPeaks = new JScrollPane(lstPeaks);

        DefaultFormBuilder builder = UIUtils.createBuilder(this);
        UIUtils.appendColumns(builder, "f:p:g");  //one column for all components
        UIUtils.appendRows(builder, "p, related_gap, f:p:g, unrelated_gap, p"); //peak list expands
        builder.append(lblPeaks); builder.nextLine(2);
        builder.append(scpPeaks); builder.nextLine(2);
        builder.append(ButtonBarFactory.buildRightAlignedBar(btnAll, btnNone));

        setPreferredSize(new Dimension(350, 200));
    }

	private void initListeners() {
        lstPeaks.addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Three states: nothing selected enables only Select All, everything selected
                // enables only Deselect All, and a partial selection, such as 2 of 4, enables
                // both.
                if (lstPeaks.getSelectedIndex()<0) {
                    btnAll.setEnabled(true);
                    btnNone.setEnabled(false);
                } else if (lstPeaks.getSelectedIndices().length == mdlPeaks.size()) {
                    btnAll.setEnabled(false);
                    btnNone.setEnabled(true);
                } else {
                    btnAll.setEnabled(true);
                    btnNone.setEnabled(true);
                }
            }
        });
    }

    @Override
    protected void renderingPage() {
        super.renderingPage();
        // The model is cleared on every render so that revisiting the page does not duplicate
        // entries.
        mdlPeaks.removeAllElements();

		List<Peak> peaks = (List<Peak>) getWizardData(ImportWizard.PEAKS_PROPERTY);
        if(peaks != null) {
        	// Collects every index so the whole list starts out selected.
        	int[] selected = new int[peaks.size()];
        	int i = 0;
			for(Peak peak : peaks) {
				mdlPeaks.addElement(new PeakWrapper(peak));
				selected[i] = i;
				++i;
			}
        	// Changing the selection fires the listener above, which sets the button states for
        	// the full selection.
        	lstPeaks.setSelectedIndices(selected);
        } else {
			// With no peaks the list stays empty, so validation reports that no peak is selected.
			log.warn("Couldn't load any peaks!");
		}
    }

	@Override
	protected String validateContents(Component component, Object event) {
		if(lstPeaks.getSelectedIndex() < 0) return "No peak selected!";
		return null;
	}

	@Override
	public WizardPanelNavResult allowFinish(String stepName, Map settings, Wizard wizard) {
		int[] selected = lstPeaks.getSelectedIndices();
		// The wizard data is replaced only when a subset is chosen; with everything selected the
		// original list is kept. Picking indices 1 and 3 of 5 stores a new two-peak list in index
		// order.
		if(selected.length < mdlPeaks.size()) {
			List<Peak> peaks = new ArrayList<Peak>();
			for(int i=0; i<selected.length; ++i) {
				peaks.add(((PeakWrapper) mdlPeaks.elementAt(selected[i])).getPeak());
			}
			putWizardData(ImportWizard.PEAKS_PROPERTY, peaks);
		}
		return super.allowFinish(stepName, settings, wizard);
	}

	/**
	 * Lets the JList show each peak as its mass and abundance separated by a space, while still
	 * giving back the Peak.
	 */
	private class PeakWrapper {

    	private Peak peak;

    	public PeakWrapper(Peak peak) {
    		this.peak = peak;
    	}

    	public Peak getPeak() {
    		return peak;
    	}

    	@Override
    	public String toString() {
    		return String.valueOf(peak.getMass() + " " + peak.getAbundance());
    	}

    }

}
