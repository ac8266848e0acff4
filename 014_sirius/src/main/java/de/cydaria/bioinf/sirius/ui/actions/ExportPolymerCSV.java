/*
 * Lets the user pick a file and writes the peaks of a homologues series as a table.
 * actionPerformed opens a save dialog limited to .csv, forces that extension onto the chosen path,
 * and passes objectToActOn, or the project explorer's projects when there is no target, to
 * writeCSVData. writeCSVData writes only for a ProjectTreeNode holding a HomologuesSeries. It
 * emits a title row labelled by toString, a Da,Int header pair per endgroup, then one row per peak
 * index with each endgroup's mass and abundance side by side.
 */
package de.cydaria.bioinf.sirius.ui.actions;

import de.cydaria.bioinf.commons.hmvc.AbstractAppCtrl;
import de.cydaria.bioinf.commons.ui.AbstractCustomObjectAction;
import de.cydaria.bioinf.commons.ui.ErrorMessageDialog;
import de.cydaria.bioinf.sirius.AbstractComponentManager;
import de.cydaria.bioinf.sirius.ComponentManager;
import de.cydaria.bioinf.sirius.domainobjects.DefaultDecomposition;
import de.cydaria.bioinf.sirius.domainobjects.DefaultEndgroup;
import de.cydaria.bioinf.sirius.domainobjects.Endgroup;
import de.cydaria.bioinf.sirius.domainobjects.HomologuesSeries;
import de.cydaria.bioinf.sirius.domainobjects.MultipleElement;
import de.cydaria.bioinf.sirius.domainobjects.Peak;
import de.cydaria.bioinf.sirius.ui.MainFrameCtrl;
import de.cydaria.bioinf.sirius.ui.tree.ProjectTreeNode;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.logging.Log;

/**
 * Writes a HomologuesSeries tree node as CSV into the file the user chooses. Each endgroup gets
 * a mass and intensity column pair.
 */
public class ExportPolymerCSV extends AbstractCustomObjectAction {
	
	private Log log = AbstractComponentManager.getLogManager().getLog(this.getClass());
	
	private AbstractAppCtrl ctrl;
	
	//enable user to export data as CSV
	
	public ExportPolymerCSV(AbstractAppCtrl ctrl) {
		super("Export as CSV", "export data as comma-separated values", KeyEvent.VK_C);
		this.ctrl = ctrl;
	}
	
	public ExportPolymerCSV(AbstractAppCtrl ctrl, Icon icon) {
		super("Export as CSV", "export data as comma-separated values", icon, KeyEvent.VK_C);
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
		// Removing every default filter, including accept-all, leaves the CSV filter as the only
		// choice.
		for (int i = 0; i < defaultFilters.length; i++) {
		    f.removeChoosableFileFilter(defaultFilters[i]);
		}
		f.setFileFilter(new FileNameExtensionFilter("CSV file", "csv"));
		
		// Kept as the path only when reading the selection throws; being relative, it resolves
		// against the working directory.
		String dataFileName = "some.csv";
		
		if (f.showSaveDialog(((MainFrameCtrl)ctrl).getProjectExplorer()) == JFileChooser.APPROVE_OPTION) {

			try {
				File file = f.getSelectedFile();
				dataFileName = file.getAbsolutePath();
			} catch (Exception e) {
				log.warn(e);
			}
			// Appends .csv unless the last dot-suffix is exactly .csv. For example, data becomes
			// data.csv, run.txt becomes run.txt.csv, and Run.CSV becomes Run.CSV.csv, since the
			// compare is case-sensitive.
			int index = dataFileName.lastIndexOf('.');
			if (index == -1) {
				dataFileName += ".csv";
			} else if (!dataFileName.substring(index).equals(".csv")) {
				dataFileName += ".csv";
			}
			try {
				
				// With no target set, all projects are used.
				Object toWrite = objectToActOn;
				if (toWrite == null){
					toWrite = ((MainFrameCtrl)ctrl).getProjectExplorer().getProjects();
				}
				File newFile = new File(dataFileName);
				writeCSVData(toWrite, newFile);
			} catch (IOException e) {
				// Only IOException is caught and shown to the user; cancelling the dialog skips
				// the export entirely.
				ErrorMessageDialog.showError("Failed to export " + dataFileName,e);
			}
			
		}
		
	}

	/**
	 * No file is created unless object is a ProjectTreeNode holding a HomologuesSeries. Each row
	 * ends at the endgroup identical to the last list element.
	 */
	void writeCSVData(Object object, File file) throws IOException{
		if (object instanceof ProjectTreeNode){
				Object userObject =  ((ProjectTreeNode) object).getUserObject();
				if (userObject instanceof HomologuesSeries){
					HomologuesSeries series = (HomologuesSeries)userObject;
					//Writer to File
					FileWriter writer = new FileWriter(file);
					try {
					// Each label is preceded by a comma and followed by a separator, so it sits
					// over the Int column of its pair. With endgroups A and B, the row reads
					// ,"A",,"B" and then a newline.
					for (Endgroup e : series.getEndgroups()){
						writer.write(",\"" + toString(e) + "\"");
						if (e == series.getEndgroups().get(series.getEndgroups().size()-1)){
							writer.write("\n");
						} else {
							writer.write(",");
						}
					}
					for (Endgroup e : series.getEndgroups()){
						writer.write("Da,Int");
						if (e == series.getEndgroups().get(series.getEndgroups().size()-1)){
							writer.write("\n");
						} else {
							writer.write(",");
						}
					}
					// Data rows continue until the longest peak list is exhausted, so peak lists
					// of 3 and 5 give 5 rows.
					int maxPeakCount = 0;
					for (Endgroup e : series.getEndgroups()){
						int size = e.getPeaks().size();
						if (maxPeakCount < size) {
							maxPeakCount = size;
						}
					}
					for (int i = 0; i<maxPeakCount; i++){
						for (Endgroup e : series.getEndgroups()){
							List<Peak> peakList = e.getPeaks();
							// A missing peak writes one comma in place of mass and abundance,
							// which keeps two columns per endgroup. With lists of 3 and 5, row
							// index 3 reads ,,"mass","abundance".
							if (peakList.size() > i){
								writer.write("\"" + peakList.get(i).getMass() + "\"");
								writer.write(",");
								writer.write("\"" + peakList.get(i).getAbundance() + "\"");
							} else {
								writer.write(",");
							}
							if (e == series.getEndgroups().get(series.getEndgroups().size()-1)){
								writer.write("\n");
							} else {
								writer.write(",");
							}							
						}
					}
					} finally {
						// Closing in finally releases the file even when a write fails; the
						// IOException still reaches actionPerformed.
						writer.close();
					}
				}
		}
	}

	/**
	 * Builds the endgroup label from up to three parts: the monomer sequence or peakDistance
	 * followed by *n, then the decomposition sequence or a mass, then the ions and the polarity
	 * sign. With nothing selected, no ions, peak distance 44.0, calculated mass 100.0 and
	 * modification mass 1.0, the label is 44.0*n + 99.0.
	 */
	public String toString(Endgroup endgroup){
		StringBuffer sb = new StringBuffer("");
		if (endgroup.getSelectedMonomerDecomposition()!=null && endgroup.getSelectedMonomerDecomposition() instanceof DefaultDecomposition){
			sb.append(((DefaultDecomposition)endgroup.getSelectedMonomerDecomposition()).getSequence());
		} else {
			sb.append(endgroup.getPeakDistance()).append("*n");
		}
		if (endgroup.getSelectedDecomposition()!=null && endgroup.getSelectedDecomposition() instanceof DefaultDecomposition){
			String s = (((DefaultDecomposition)endgroup.getSelectedDecomposition()).getSequence());
			// An empty sequence is printed as the word null so the sum never ends in a bare plus.
			if (s.equals("")){ s = "null";}
			sb.append(" + ").append(s);
		} else {
			if (endgroup.getModification()!= null){
				// The cast requires a DefaultEndgroup; the modification's mass is subtracted from
				// calculateMass only when a modification exists.
				sb.append(" + ").append(((DefaultEndgroup)endgroup).calculateMass() - endgroup.getModification().getMass());		
			} else {
				sb.append(" + ").append(((DefaultEndgroup)endgroup).calculateMass());
			}
		}
		// The ion part appears only for a modification with a non-empty ion list, e.g. two ions
		// give + (X+Y) followed by + or -.
		if (endgroup.getModification()!= null && endgroup.getModification().getIons()!=null && !endgroup.getModification().getIons().isEmpty()){
			sb.append(" + (");
			int i=0;
			for (MultipleElement ion : endgroup.getModification().getIons()){
				if (i>0) sb.append('+');
				sb.append(ion);
				i++;
			}
			sb.append(')');
			sb.append(endgroup.getModification().isIonModePositive() ? "+" : "-" );
		}
		return sb.toString();
	}
	
}
