/*
 * Gathers isotope patterns for one comparison plot. The measured pattern is the peaks of the
 * panel's modified compound, and each selected candidate adds its distribution keyed by its
 * element's text. All of them go to SpectrumGraphicDialog in a single map. A target that is not a
 * candidate panel is only logged, and an empty selection shows a message instead of a plot.
 */
package de.cydaria.bioinf.sirius.ui.actions;

import de.cydaria.bioinf.commons.hmvc.AbstractAppCtrl;
import de.cydaria.bioinf.commons.ui.AbstractCustomObjectAction;
import de.cydaria.bioinf.sirius.AbstractComponentManager;
import de.cydaria.bioinf.sirius.domainobjects.Peak;
import de.cydaria.bioinf.sirius.domainobjects.ScoredCompoundCandidate;
import de.cydaria.bioinf.sirius.ui.CompoundCandidatesPanel;
import de.cydaria.bioinf.sirius.ui.SpectrumGraphicDialog;

import java.awt.event.ActionEvent;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JOptionPane;

import org.apache.commons.logging.Log;

/**
 * Compares the measured isotope pattern of a compound with the patterns of the candidates
 * selected in its candidate panel.
 */
public class ShowDistributionsGraphic extends AbstractCustomObjectAction {

	private Log log = AbstractComponentManager.getLogManager().getLog(this.getClass());

	private AbstractAppCtrl ctrl;

	public ShowDistributionsGraphic(AbstractAppCtrl ctrl, Icon icon) {
		super("Show Isotope Patterns", "Compare the measured isotope pattern with the selected candidates", icon, 'D');
		this.ctrl = ctrl;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (!(objectToActOn instanceof CompoundCandidatesPanel)) {
			log.warn("Couldn't show isotope patterns of " + objectToActOn + ". The selected element is not of correct type!");
			return;
		}
		CompoundCandidatesPanel panel = (CompoundCandidatesPanel) objectToActOn;
		List<ScoredCompoundCandidate> candidates = panel.getSelectedCandidates();
		if (candidates.isEmpty()) {
			JOptionPane.showMessageDialog(ctrl.getParentFrame(), "Select the candidates to compare first.", "Show Isotope Patterns", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		// A LinkedHashMap keeps insertion order, so the measured pattern comes first and the
		// candidates follow in selection order. Two candidates with the same element text share
		// one key, so the later one replaces the earlier one's pattern.
		Map<String, List<Peak>> patterns = new LinkedHashMap<String, List<Peak>>();
		patterns.put("measured", panel.getModifiedCompound().getModifiedPeaks());
		for (ScoredCompoundCandidate candidate : candidates) {
			patterns.put(candidate.getElement().toString(), candidate.getDistribution());
		}
		new SpectrumGraphicDialog(ctrl.getParentFrame(), patterns).setVisible(true);
	}
}
