package de.cydaria.bioinf.sirius.io;

import de.cydaria.bioinf.sirius.domainobjects.Compound;
import de.cydaria.bioinf.sirius.domainobjects.PolymerRun;
import de.cydaria.bioinf.sirius.domainobjects.Project;
import de.cydaria.bioinf.sirius.domainobjects.Run;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Singleton. Offers handling for passing different file types for export.
 *
 */
public class PeakListExporter {

	/**
	 * Keys of the exporter map. Only these three types are registered.
	 */
	private static final String FILE_TYPE_PDF = "pdf";
	private static final String FILE_TYPE_PLAIN = "txt";
	private static final String FILE_TYPE_XML = "xml";
	
	/**
	 * Map containing the file type with the corresponding exporter.
	 */
	private Map<String, PeaksExporter> exporter;
	/**
	 * PeakListExporter instance for singleton pattern.
	 */
	private static PeakListExporter instance = null;
	
	/**
	 * Creates the empty exporter map; the {@link PeaksExporter}s are added in {@link #initialize()}.
	 */
	private PeakListExporter() {
		// Starts empty; the three exporters are added by initialize() before getInstance()
		// returns.
		exporter = new HashMap<String, PeaksExporter>();
	}
	
	/**
	 * 
	 * @return returns a PeakListExporter instance for singleton pattern.
	 */
	public static PeakListExporter getInstance() {
		// Created and filled on the first call; later calls return the same instance.
		if (instance == null) {
			instance = new PeakListExporter();
			instance.initialize();
		}	
		return instance;
	}
	
	/**
	 * Initializes the {@link #exporter} map by putting  the correct file type with the exporter.
	 */
	private void initialize() {
		// Each file type gets one exporter object, which is reused for every export call.
		this.exporter.put(FILE_TYPE_PDF, new PDFExporter());
		this.exporter.put(FILE_TYPE_PLAIN, new PlainTextExporter());
		this.exporter.put(FILE_TYPE_XML, new XMLExporter());
	}
	
	/**
	 * Call for the PDF export.
	 * @param project The current project.
	 * @param analysisName The used analysis to get the results.
	 * @param run Run settings.
	 * @param ions The list of possible compounds.
	 * @param exportFile Output handle.
	 * @param maxCandidates The maxCandidates define how many candidates should be exported.
	 * @param exportMass Export the molecular mass.
	 * @param exportDeviation Export the deviation.
	 * @param exportScore Export the candidate score.
	 * @throws Exception
	 */
	public void exportPDF(Project project, String analysisName, Run run,
			Map<String, Compound> ions, File exportFile, int maxCandidates,
			boolean exportMass, boolean exportDeviation, boolean exportScore) throws Exception {
		// The PDF key is always registered by initialize(), so this lookup never returns null. The
		// arguments are passed on unchanged.
		PeaksExporter export = this.exporter.get(FILE_TYPE_PDF);
		export.export(project, analysisName, run, ions, exportFile, maxCandidates, exportMass, exportDeviation, exportScore);
	}
	
	/**
	 * Call for the plain text export.
	 * @param project The current project.
	 * @param analysisName The used analysis to get the results.
	 * @param run Run settings.
	 * @param ions The list of possible compounds.
	 * @param exportFile Output handle.
	 * @param maxCandidates The maxCandidates define how many candidates should be exported.
	 * @param exportMass Export the molecular mass.
	 * @param exportDeviation Export the deviation.
	 * @param exportScore Export the candidate score.
	 * @throws Exception
	 */
	public void exportPlain(Project project, String analysisName, Run run,
			Map<String, Compound> ions, File exportFile,  int maxCandidates,
			boolean exportMass, boolean exportDeviation, boolean exportScore) throws Exception {
		// Same delegation as exportPDF, using the plain text exporter.
		PeaksExporter export = this.exporter.get(FILE_TYPE_PLAIN);
		export.export(project, analysisName, run, ions, exportFile, maxCandidates, exportMass, exportDeviation, exportScore);
	}
	
	/**
	 * Call for the XML export.
	 * @param project The current project.
	 * @param analysisName The used analysis to get the results.
	 * @param run Run settings.
	 * @param ions The list of possible compounds.
	 * @param exportFile Output handle.
	 * @param maxCandidates The maxCandidates define how many candidates should be exported.
	 * @param exportMass Export the molecular mass.
	 * @param exportDeviation Export the deviation.
	 * @param exportScore Export the candidate score.
	 * @throws Exception
	 */
	public void exportXML(Project project, String analysisName, Run run,
			Map<String, Compound> ions, File exportFile, int maxCandidates,
			boolean exportMass, boolean exportDeviation, boolean exportScore) throws Exception {
		// Same delegation as exportPDF, using the XML exporter.
		PeaksExporter export = this.exporter.get(FILE_TYPE_XML);
		export.export(project, analysisName, run, ions, exportFile, maxCandidates, exportMass, exportDeviation, exportScore);
	}

	/**
	 * Export of a polymer analysis as "pdf", "xml" or (any other type) plain text.
	 * @param results The exported homologues series and endgroups by their labels.
	 */
	public void exportPolymer(String fileType, Project project, String analysisName, PolymerRun run,
			Map<String, Object> results, File exportFile, int maxCandidates,
			boolean exportMass, boolean exportDeviation) throws Exception {
		PeaksExporter export = this.exporter.get(fileType);
		if (export == null)
			export = this.exporter.get(FILE_TYPE_PLAIN);
		export.exportPolymer(project, analysisName, run, results, exportFile, maxCandidates, exportMass, exportDeviation);
	}
}
