/*
 * Resolves whatever is acted on to a domain object and builds a spectrum dialog for it. Tree nodes
 * are unwrapped to their user objects, and candidate panels to the endgroup or series they show.
 * The type of the resolved object then picks the peaks to plot: single lists go to the dialog
 * directly, while series and endgroups go as a map from label to peaks. The dialog is built on the
 * calling thread and only shown later, from the event queue.
 */
package de.cydaria.bioinf.sirius.ui.actions;

import de.cydaria.bioinf.commons.hmvc.AbstractAppCtrl;
import de.cydaria.bioinf.commons.ui.AbstractCustomObjectAction;
import de.cydaria.bioinf.sirius.AbstractComponentManager;
import de.cydaria.bioinf.sirius.domainobjects.Endgroup;
import de.cydaria.bioinf.sirius.domainobjects.HomologuesSeries;
import de.cydaria.bioinf.sirius.domainobjects.Peak;
import de.cydaria.bioinf.sirius.domainobjects.PolymerRun;
import de.cydaria.bioinf.sirius.domainobjects.Project;
import de.cydaria.bioinf.sirius.ui.EndgroupCandidatesPanel;
import de.cydaria.bioinf.sirius.ui.HomologuesSeriesCandidatesPanel;
import de.cydaria.bioinf.sirius.ui.SpectrumGraphicDialog;
import de.cydaria.bioinf.sirius.ui.tree.ProjectTreeNode;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

import org.apache.commons.logging.Log;

/**
 * Shows the spectrum of the selected element: the peaks of a project (node type 0) or of the
 * project of a polymer run (node type 2); for a homologous series (node type 51, or its panel)
 * one series of peaks per endgroup; for an endgroup (node type 52, or its panel) its peaks.
 */
public class ShowSpectrumGraphic extends AbstractCustomObjectAction {

	private Log log = AbstractComponentManager.getLogManager().getLog(this.getClass());

	private AbstractAppCtrl ctrl;

	public ShowSpectrumGraphic(AbstractAppCtrl ctrl, String name, String tooltip, Icon icon, int mnemonic) {
		super(name, tooltip, icon, mnemonic);
		this.ctrl = ctrl;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Unwrapping goes one level only: after this step the target is either the unwrapped
		// domain object or the original object.
		Object target = objectToActOn;
		if (target instanceof ProjectTreeNode) {
			target = ((ProjectTreeNode) target).getUserObject();
		} else if (target instanceof EndgroupCandidatesPanel) {
			target = ((EndgroupCandidatesPanel) target).getEndgroup();
		} else if (target instanceof HomologuesSeriesCandidatesPanel) {
			target = ((HomologuesSeriesCandidatesPanel) target).getHomologuesSeries();
		}
		final SpectrumGraphicDialog dialog;
		if (target instanceof Project) {
			dialog = new SpectrumGraphicDialog(ctrl.getParentFrame(), ((Project) target).getPeaks());
		} else if (target instanceof PolymerRun && ((PolymerRun) target).getProject() != null) {
			dialog = new SpectrumGraphicDialog(ctrl.getParentFrame(), ((PolymerRun) target).getProject().getPeaks());
		} else if (target instanceof HomologuesSeries) {
			Map<String, List<Peak>> series = new LinkedHashMap<String, List<Peak>>();
			for (Endgroup endgroup : ((HomologuesSeries) target).getEndgroups()) {
				series.put(endgroup.toString(), endgroup.getPeaks());
			}
			// A series with no endgroups is still plotted, as one series of its own peaks under
			// its own name.
			if (series.isEmpty()) {
				series.put(target.toString(), ((HomologuesSeries) target).getPeaks());
			}
			dialog = new SpectrumGraphicDialog(ctrl.getParentFrame(), series);
		} else if (target instanceof Endgroup) {
			Map<String, List<Peak>> series = new LinkedHashMap<String, List<Peak>>();
			series.put(target.toString(), ((Endgroup) target).getPeaks());
			dialog = new SpectrumGraphicDialog(ctrl.getParentFrame(), series);
		} else {
			// The warning names the original selection, not the unwrapped target.
			log.warn("Couldn't show a spectrum of " + objectToActOn + ". The selected element is not of correct type!");
			return;
		}
		// The dialog is final so this anonymous Runnable can capture it, and showing is deferred
		// to the event queue, so actionPerformed returns before the dialog appears.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				dialog.setVisible(true);
			}
		});
	}
}
