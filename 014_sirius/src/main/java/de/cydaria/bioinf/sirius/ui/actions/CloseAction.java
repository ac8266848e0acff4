/*
 * Removes docked result panels, either those linked to one project tree branch or every data
 * dockable. The work is queued on the AWT event queue. With closeAll false, the target is resolved
 * to a ProjectTreeNode, either directly or by searching the project explorer tree for the compound
 * shown in a CompoundCandidatesPanel. closeRecursive then deletes the dockables of that node and
 * its descendants. With closeAll true, the desktop manager deletes all data dockables and the
 * target is ignored.
 */
package de.cydaria.bioinf.sirius.ui.actions;

import de.cydaria.bioinf.commons.hmvc.AbstractAppCtrl;
import de.cydaria.bioinf.commons.ui.AbstractCustomObjectAction;
import de.cydaria.bioinf.sirius.AbstractComponentManager;
import de.cydaria.bioinf.sirius.domainobjects.Compound;
import de.cydaria.bioinf.sirius.ui.CompoundCandidatesPanel;
import de.cydaria.bioinf.sirius.ui.MainFrameCtrl;
import de.cydaria.bioinf.sirius.ui.ProjectExplorerModel;
import de.cydaria.bioinf.sirius.ui.tree.ProjectTreeNode;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import org.apache.commons.logging.Log;

/**
 * Close action is associated with data dockables showing computation results.
 */

public class CloseAction extends AbstractCustomObjectAction {

	private Log log = AbstractComponentManager.getLogManager().getLog(this.getClass());

	private AbstractAppCtrl ctrl;

	/**
	 * Fixed at construction; it picks both the label and tooltip and the branch actionPerformed
	 * takes.
	 */
	private boolean closeAll;

	public CloseAction(AbstractAppCtrl ctrl, boolean closeAll) {
		this(ctrl, null, closeAll);
	}

	/**
	 * 
	 * @param objectToActOn
	 *            <code>objectToActOn</code> must be of type
	 *            {@link ProjectTreeNode} or {@link CompoundCandidatesPanel}
	 *            (displays sirius results for the {@link Compound}).
	 */
	public CloseAction(AbstractAppCtrl ctrl, Object objectToActOn,
			boolean closeAll) {
		super((closeAll) ? "Close All" : "Close",
				(closeAll) ? "Close All panels with results"
						: "Close panel with results", KeyEvent.VK_L);

		this.ctrl = ctrl;
		this.objectToActOn = objectToActOn;
		this.closeAll = closeAll;
	}

	@Override
	public void actionPerformed(ActionEvent arg0) {
		// The Runnable reads objectToActOn when it runs, not when the action fires.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				if (!closeAll) {

					if (objectToActOn instanceof ProjectTreeNode) {
						ProjectTreeNode node = (ProjectTreeNode) objectToActOn;
						closeRecursive(node);
					} else if (objectToActOn instanceof CompoundCandidatesPanel) {
						// The cast assumes ctrl is a MainFrameCtrl. A compound not found in the
						// tree yields null, and then nothing is closed.
						ProjectExplorerModel treeModel = ((MainFrameCtrl) ctrl)
								.getProjectExplorer().getTreeModel();
						Compound compound = ((CompoundCandidatesPanel) objectToActOn)
								.getCompound();
						ProjectTreeNode node = (ProjectTreeNode) treeModel
								.searchDeepForNode(compound);
						if (node != null) {
							closeRecursive(node);
						}
					} else {
						log.warn("Couldn't close Dockable. Selected Element is not of the correct type.");
					}

				} else {
					AbstractComponentManager.getDesktopManager()
							.deleteAllDataDockables();
				}

			}

		});
	}

	/**
	 * Recursively removes all data dockables starting from the given node.
	 */
	private void closeRecursive(ProjectTreeNode node) {
		// Children are closed before their parent, so for a compound node with two children the
		// deleteDockable calls run for child 0, child 1, then the compound itself.
		for (int i = 0; i < node.getChildCount(); i++) {
			closeRecursive((ProjectTreeNode) node.getChildAt(i));
		}
		AbstractComponentManager.getDesktopManager().deleteDockable(
				node.getAssignedDockableId());
	}

}
