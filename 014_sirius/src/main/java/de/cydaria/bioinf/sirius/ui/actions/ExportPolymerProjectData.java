/*
 * Saves project data through a save dialog that opens in the workspace directory with .wsp as its
 * only filter. After approval, the path gets .wsp appended unless its last dot-suffix already
 * matches exactly. The serializing manager then writes the target. An IOException is shown in an
 * error dialog, and cancelling does nothing.
 */
package de.cydaria.bioinf.sirius.ui.actions;

import de.cydaria.bioinf.commons.hmvc.AbstractAppCtrl;
import de.cydaria.bioinf.commons.ui.AbstractCustomObjectAction;
import de.cydaria.bioinf.commons.ui.ErrorMessageDialog;
import de.cydaria.bioinf.sirius.AbstractComponentManager;
import de.cydaria.bioinf.sirius.ComponentManager;
import de.cydaria.bioinf.sirius.ui.MainFrameCtrl;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.logging.Log;

/**
 * Serializes objectToActOn, or all projects when it is null, into the .wsp file the user
 * chooses.
 */
public class ExportPolymerProjectData extends AbstractCustomObjectAction {
	
	private Log log = AbstractComponentManager.getLogManager().getLog(this.getClass());
	
	private AbstractAppCtrl ctrl;
	
	//enable user to save project data
	
	public ExportPolymerProjectData(AbstractAppCtrl ctrl) {
		super("Save Projects", "save polymer project(s) to file", KeyEvent.VK_S);
		this.ctrl = ctrl;
	}
	
	public ExportPolymerProjectData(AbstractAppCtrl ctrl, Icon icon) {
		super("Save Projects", "save polymer project(s) to file", icon, KeyEvent.VK_S);
		this.ctrl = ctrl;
	}


	@Override
	public void actionPerformed(ActionEvent event) {
		//create a new filechooser
		JFileChooser f = new JFileChooser();
		//allow selecting files only, no directories
		f.setFileSelectionMode(JFileChooser.FILES_ONLY);
		//allow selecting only one file
		f.setMultiSelectionEnabled(false);
		
		File workspaceDir = AbstractComponentManager.getWorkspaceManager()
				.getWorkspaceDir();
		f.setCurrentDirectory(workspaceDir);
		
		//clear filter list
		FileFilter[] defaultFilters = f.getChoosableFileFilters();
		for (int i = 0; i < defaultFilters.length; i++) {
		    f.removeChoosableFileFilter(defaultFilters[i]);
		}
		f.setFileFilter(new FileNameExtensionFilter("Saved Projects file", "wsp"));
		
		// Kept as the path only when reading the selection throws; it is relative to the working
		// directory.
		String dataFileName = "some.wsp";
		
		// The dialog is parented to the project explorer, which requires ctrl to be a
		// MainFrameCtrl.
		if (f.showSaveDialog(((MainFrameCtrl)ctrl).getProjectExplorer()) == JFileChooser.APPROVE_OPTION) {

			try {
				File file = f.getSelectedFile();
				dataFileName = file.getAbsolutePath();
			} catch (Exception e) {
				log.warn(e);
			}
			// Example: projects becomes projects.wsp and old.bak becomes old.bak.wsp; only an
			// exact, case-sensitive .wsp suffix is kept as is.
			int index = dataFileName.lastIndexOf('.');
			if (index == -1) {
				dataFileName += ".wsp";
			} else if (!dataFileName.substring(index).equals(".wsp")) {
				dataFileName += ".wsp";
			}
			try {
				
				// Without a target, the projects in the tree at this moment are saved.
				Object toSave = objectToActOn;
				if (toSave == null){
					toSave = ((MainFrameCtrl)ctrl).getProjectExplorer().getProjects();
				}
				File newFile = new File(dataFileName);
				// Serialization comes from ComponentManager; only its IOException is caught and
				// reported here, and other exceptions propagate.
				ComponentManager.getSerializingManager().serialize(toSave, newFile);
			} catch (IOException e) {
				ErrorMessageDialog.showError("Failed to export " + dataFileName,e);
			}
			
		}
		
	}

	
}
