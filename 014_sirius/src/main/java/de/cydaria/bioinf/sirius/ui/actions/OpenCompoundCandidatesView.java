/*
 * Opens a dockable candidates panel for a compound tree node. It tags the node with a fresh
 * dockable id, builds the panel from the node's Compound, and hands both to the desktop manager to
 * display.
 */
package de.cydaria.bioinf.sirius.ui.actions;

import de.cydaria.bioinf.commons.hmvc.AbstractAppCtrl;
import de.cydaria.bioinf.commons.ui.AbstractCustomObjectAction;
import de.cydaria.bioinf.sirius.AbstractComponentManager;
import de.cydaria.bioinf.sirius.domainobjects.Compound;
import de.cydaria.bioinf.sirius.ui.CompoundCandidatesPanel;
import de.cydaria.bioinf.sirius.ui.docking.DataComponentInfo;
import de.cydaria.bioinf.sirius.ui.tree.ProjectTreeNode;

import java.awt.event.ActionEvent;

import org.apache.commons.logging.Log;

/**
 * Opens a dockable component showing the candidates of the selected compound node.
 */
public class OpenCompoundCandidatesView extends AbstractCustomObjectAction {

	private Log log = AbstractComponentManager.getLogManager().getLog(this.getClass());

	private AbstractAppCtrl ctrl;
	
	public OpenCompoundCandidatesView(AbstractAppCtrl ctrl) {
		super("Show results", "Show compound candidates", 'W');
		
		this.ctrl = ctrl;
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		if (objectToActOn instanceof ProjectTreeNode) {
			ProjectTreeNode node = (ProjectTreeNode)objectToActOn;
			String title = node.toString();
			
			// Precondition: the node's user object must be a Compound, otherwise this cast throws
			// ClassCastException before any view is made.
			Compound compound = (Compound)node.getUserObject();
			
			// The nanosecond clock supplies the id; storing it on the node links the tree entry to
			// the dockable registered under the same id.
			String id = String.valueOf(System.nanoTime());
			node.setAssignedDockableId(id);
			CompoundCandidatesPanel panel = new CompoundCandidatesPanel(ctrl, compound);
			
			DataComponentInfo info = new DataComponentInfo(id, title, panel);
			info.setIconKey("CompoundIcon");
			AbstractComponentManager.getDesktopManager().setVisible(info, true);
		} else {
			this.log.warn("Couldn't open view for candidates compound. The selected element is not of correct type!");
		}
	}

}
