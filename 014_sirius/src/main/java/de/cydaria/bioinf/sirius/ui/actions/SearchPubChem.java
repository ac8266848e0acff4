/*
 * Runs a PubChem lookup for a candidate panel's selection. It checks that the acted-on object is a
 * CompoundCandidatesPanel and takes its selected candidates. RunNCBIESearch then runs under a
 * progress dialog whose range is the candidate count, and the per-candidate summary results open
 * in ChemStructureDialog. A wrong target, an empty selection or an empty result ends early with a
 * log line or a message box, and cancellation and failures are caught here rather than passed on.
 */
package de.cydaria.bioinf.sirius.ui.actions;

import de.cydaria.bioinf.commons.hmvc.AbstractAppCtrl;
import de.cydaria.bioinf.commons.ui.AbstractCustomObjectAction;
import de.cydaria.bioinf.commons.ui.ErrorMessageDialog;
import de.cydaria.bioinf.sirius.AbstractComponentManager;
import de.cydaria.bioinf.sirius.algorithm.TaskCancelledException;
import de.cydaria.bioinf.sirius.domainobjects.ScoredCompoundCandidate;
import de.cydaria.bioinf.sirius.ui.ChemStructureDialog;
import de.cydaria.bioinf.sirius.ui.CompoundCandidatesPanel;
import de.cydaria.bioinf.sirius.ui.CustomProgressDialog;

import gov.nih.nlm.ncbi.www.soap.eutils.esummary.ESummaryResult;

import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.xml.rpc.ServiceException;

import org.apache.commons.logging.Log;

/**
 * Searches PubChem compounds for the sum formulas of the candidates selected in a candidate
 * panel, and shows the hits in the structure dialog.
 */
public class SearchPubChem extends AbstractCustomObjectAction {

	/** The NCBI database searched. */
	public static final String DATABASE = "pccompound";

	private Log log = AbstractComponentManager.getLogManager().getLog(this.getClass());

	private AbstractAppCtrl ctrl;

	public SearchPubChem(AbstractAppCtrl ctrl, Icon icon) {
		super("Search PubChem", "Search PubChem for the selected sum formulas", icon, 'U');
		this.ctrl = ctrl;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void actionPerformed(ActionEvent e) {
		// Guards the cast below: any other target is only logged, so the user sees nothing happen.
		if (!(objectToActOn instanceof CompoundCandidatesPanel)) {
			log.warn("Couldn't search PubChem for " + objectToActOn + ". The selected element is not of correct type!");
			return;
		}
		List candidates = ((CompoundCandidatesPanel) objectToActOn).getSelectedCandidates();
		if (candidates.isEmpty()) {
			JOptionPane.showMessageDialog(ctrl.getParentFrame(), "Select the candidates to search for first.", "Search PubChem", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		try {
			// The progress dialog runs the search with progress counted from 0 up to the number of
			// selected candidates, and hands back the task's result as a plain Object.
			Object result = CustomProgressDialog.start(ctrl.getParentFrame(), "Searching PubChem", new RunNCBIESearch(candidates, DATABASE), "%2d candidates done", 0, candidates.size());
			// Only the Map type is checked at run time; a result of another type throws
			// ClassCastException, which the general handler below reports as a failed search.
			Map<ScoredCompoundCandidate, List<ESummaryResult>> hits = (Map<ScoredCompoundCandidate, List<ESummaryResult>>) result;
			// A null result and an empty map both get the same no-hit message.
			if (hits == null || hits.isEmpty()) {
				JOptionPane.showMessageDialog(ctrl.getParentFrame(), "No compounds found in PubChem.", "Search PubChem", JOptionPane.INFORMATION_MESSAGE);
				return;
			}
			new ChemStructureDialog(ctrl.getParentFrame(), hits).setVisible(true);
		} catch (TaskCancelledException tce) {
			log.info("PubChem search has been cancelled.");
		} catch (ServiceException se) {
			ErrorMessageDialog.showError("The PubChem search service is not available.", se);
		} catch (Exception ex) {
			ErrorMessageDialog.showError("Searching PubChem failed.", ex);
		}
	}
}
