/*
 * Opens a dockable candidates table for a polymer tree node. The node's user object picks the
 * panel: a HomologuesSeries and an Endgroup each get their own panel type, built with the
 * controller, the cast object and the node's node object. In both cases the node is tagged with a
 * nanosecond-clock id that also names the dockable, and the desktop manager shows it.
 */
package de.cydaria.bioinf.sirius.ui.actions;

import de.cydaria.bioinf.commons.hmvc.AbstractAppCtrl;
import de.cydaria.bioinf.commons.ui.AbstractCustomObjectAction;
import de.cydaria.bioinf.sirius.AbstractComponentManager;
import de.cydaria.bioinf.sirius.domainobjects.Endgroup;
import de.cydaria.bioinf.sirius.domainobjects.HomologuesSeries;
import de.cydaria.bioinf.sirius.ui.EndgroupCandidatesPanel;
import de.cydaria.bioinf.sirius.ui.HomologuesSeriesCandidatesPanel;
import de.cydaria.bioinf.sirius.ui.docking.DataComponentInfo;
import de.cydaria.bioinf.sirius.ui.tree.ProjectTreeNode;

import java.awt.event.ActionEvent;

import org.apache.commons.logging.Log;

/**
 * Opens a table view of polymer candidates (Dockable).
 *
 *
 */
public class OpenMonomerCandidatesView extends AbstractCustomObjectAction {

	private Log log = AbstractComponentManager.getLogManager().getLog(this.getClass());

	private AbstractAppCtrl ctrl;
	
	public OpenMonomerCandidatesView(AbstractAppCtrl ctrl) {
		super("Show results", "Show polymer candidates", 'W');
		
		this.ctrl = ctrl;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		if (objectToActOn instanceof ProjectTreeNode) {
			ProjectTreeNode node = (ProjectTreeNode)objectToActOn;
			String title = node.toString();
			Object o = node.getUserObject();
			
			// Any other user object type falls through both branches, so nothing opens and no
			// warning is logged.
			if(o instanceof HomologuesSeries) {
				String id = String.valueOf(System.nanoTime());
				// The id is stored on the node before the dockable is registered, so node and view
				// carry the same key.
				node.setAssignedDockableId(id);
				HomologuesSeriesCandidatesPanel panel = new HomologuesSeriesCandidatesPanel(ctrl, (HomologuesSeries)o, node.getNodeObject());
				
				DataComponentInfo info = new DataComponentInfo(id, title, panel);
				info.setIconKey("CompoundIcon");
				AbstractComponentManager.getDesktopManager().setVisible(info, true);
			} else if(o instanceof Endgroup) {
				String id = String.valueOf(System.nanoTime());
				node.setAssignedDockableId(id);
				EndgroupCandidatesPanel panel = new EndgroupCandidatesPanel(ctrl, (Endgroup)o, node.getNodeObject());
				
				DataComponentInfo info = new DataComponentInfo(id, title, panel);
				info.setIconKey("CompoundIcon");
				AbstractComponentManager.getDesktopManager().setVisible(info, true);
			}
		} else {
			// Only a selection that is not a ProjectTreeNode reaches this warning.
			this.log.warn("Couldn't open view for candidates. The selected element is not of correct type!");
		}
	}

}
