/*
 * Loads saved projects from a .wsp file chosen in an open dialog and adds them to the application.
 * After approval the file is deserialized. When the result is a List, every PolymerRun of every
 * project in it is flagged with setNewHomologuesSeriesAvailable(true). The data, list or not, is
 * then fired to ctrl as IMPORT_POLYMER_DEMO_DATA. Cancelling does nothing, and an IOException is
 * shown in an error dialog.
 */
package de.cydaria.bioinf.sirius.ui.actions;

import de.cydaria.bioinf.commons.hmvc.AbstractAppCtrl;
import de.cydaria.bioinf.commons.hmvc.event.AppEvent;
import de.cydaria.bioinf.commons.hmvc.event.AppEventSupport;
import de.cydaria.bioinf.commons.ui.AbstractCustomObjectAction;
import de.cydaria.bioinf.commons.ui.ErrorMessageDialog;
import de.cydaria.bioinf.sirius.AbstractComponentManager;
import de.cydaria.bioinf.sirius.AppEvents;
import de.cydaria.bioinf.sirius.ComponentManager;
import de.cydaria.bioinf.sirius.domainobjects.PolymerRun;
import de.cydaria.bioinf.sirius.domainobjects.Project;
import de.cydaria.bioinf.sirius.ui.MainFrameCtrl;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.logging.Log;

public class ImportPolymerProjectData extends AbstractCustomObjectAction {
	
	private Log log = AbstractComponentManager.getLogManager().getLog(this.getClass());
	
	private AbstractAppCtrl ctrl;
	
	//enable user to load project data
	
	public ImportPolymerProjectData(AbstractAppCtrl ctrl) {
		super("Load Projects", "load polymer project(s) from file", KeyEvent.VK_L);
		this.ctrl = ctrl;
	}
	
	public ImportPolymerProjectData(AbstractAppCtrl ctrl, Icon icon) {
		super("Load Projects", "load polymer project(s) from file", icon, KeyEvent.VK_L);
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
		// Removing all default filters leaves .wsp files as the only visible choice.
		for (int i = 0; i < defaultFilters.length; i++) {
		    f.removeChoosableFileFilter(defaultFilters[i]);
		}
		f.setFileFilter(new FileNameExtensionFilter("Saved Projects file", "wsp"));
		
		String dataFileName = "some.wsp";
		
		// Unlike the export actions, no extension is appended here; the chosen path is opened
		// exactly as given.
		if (f.showOpenDialog(((MainFrameCtrl)ctrl).getProjectExplorer()) == JFileChooser.APPROVE_OPTION) {

			// If reading the selection throws, the warning is logged and the relative fallback
			// some.wsp is opened instead.
			try {
				File file = f.getSelectedFile();
				dataFileName = file.getAbsolutePath();
			} catch (Exception e) {
				log.warn(e);
			}
			Object data = null;
			try {
				// true is passed here, whereas the demo import passes false.
				data = ComponentManager.getSerializingManager().deserialize(dataFileName, true);
				if (data instanceof List<?>){
					// Each list element is cast to Project; any other element type throws a
					// ClassCastException, which the IOException handler does not catch.
					for (Object p : (List<Project>)data){
						for (Object r : ((Project)p).getRuns()){
							// Only PolymerRun entries are flagged, and this happens before the
							// event fires, so its handlers see the flag already set.
							if (r instanceof PolymerRun){
								((PolymerRun)r).setNewHomologuesSeriesAvailable(true);
							}
						}
					}
				}
				// the same event as the demo data: add the loaded projects
				AppEventSupport.fireEvent(ctrl, new AppEvent(this, AppEvents.IMPORT_POLYMER_DEMO_DATA, data));
				
			} catch (IOException e) {
				ErrorMessageDialog.showError("Failed to import " + dataFileName,e);
			}
			
		}
		
	}

	
}
