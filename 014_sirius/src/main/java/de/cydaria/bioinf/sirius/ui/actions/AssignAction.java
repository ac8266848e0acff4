/*
 * Stores the candidate picked in a results panel on the tree node object behind that panel. For an
 * endgroup candidates panel, the first selected decomposition and the first selected modification
 * go to its master EndgroupTreeNodeObject. For a homologues series candidates panel, only the
 * first selected decomposition goes to its master HomologuesSeriesTreeNodeObject. Any other
 * target, or a master node of another type, changes nothing.
 */
package de.cydaria.bioinf.sirius.ui.actions;

import de.cydaria.bioinf.commons.hmvc.AbstractAppCtrl;
import de.cydaria.bioinf.commons.ui.AbstractCustomObjectAction;
import de.cydaria.bioinf.sirius.domainobjects.Decomposition;
import de.cydaria.bioinf.sirius.domainobjects.MassSpectrometerModification;
import de.cydaria.bioinf.sirius.ui.EndgroupCandidatesPanel;
import de.cydaria.bioinf.sirius.ui.HomologuesSeriesCandidatesPanel;
import de.cydaria.bioinf.sirius.ui.tree.EndgroupTreeNodeObject;
import de.cydaria.bioinf.sirius.ui.tree.HomologuesSeriesTreeNodeObject;
import de.cydaria.bioinf.sirius.ui.tree.TreeNodeObject;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Icon;

public class AssignAction extends AbstractCustomObjectAction {

	private AbstractAppCtrl ctrl;


	public AssignAction(AbstractAppCtrl ctrl) {
		super("Select", KeyEvent.VK_N);

		this.ctrl = ctrl;
	}

	public AssignAction(AbstractAppCtrl ctrl, Icon icon) {
		super("Select", "select this formula", icon, KeyEvent.VK_N);

		this.ctrl = ctrl;
	}
	
	@Override
	public void actionPerformed(ActionEvent event) {
		
		if (objectToActOn instanceof EndgroupCandidatesPanel){
			EndgroupCandidatesPanel panel = (EndgroupCandidatesPanel)objectToActOn;
			// Only index 0 is read, so with several rows selected the first one wins. The
			// selection must not be empty, and the casts require a Decomposition and a
			// MassSpectrometerModification at the head of the lists.
			final Decomposition selected = (Decomposition)panel.getSelectedCandidates().get(0); 
			final MassSpectrometerModification mod = (MassSpectrometerModification)panel.getSelectedModifications().get(0);
			TreeNodeObject tno = panel.getMasterNodeObject();
			if (tno instanceof EndgroupTreeNodeObject){
				((EndgroupTreeNodeObject) tno).setSelectedDecomposition(selected, mod);
			}
		}
		if (objectToActOn instanceof HomologuesSeriesCandidatesPanel){
			HomologuesSeriesCandidatesPanel panel = (HomologuesSeriesCandidatesPanel)objectToActOn;
			// As above, the candidate selection must hold at least one Decomposition; no
			// modification is read for series.
			final Decomposition selected = (Decomposition)panel.getSelectedCandidates().get(0); 
			TreeNodeObject tno = panel.getMasterNodeObject();
			if (tno instanceof HomologuesSeriesTreeNodeObject){
				((HomologuesSeriesTreeNodeObject) tno).setSelectedDecomposition(selected);
			}
		}
		
	}


}
