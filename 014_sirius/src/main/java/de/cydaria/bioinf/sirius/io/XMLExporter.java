package de.cydaria.bioinf.sirius.io;

import de.cydaria.bioinf.sirius.domainobjects.Compound;
import de.cydaria.bioinf.sirius.domainobjects.Project;
import de.cydaria.bioinf.sirius.domainobjects.Run;

import java.io.File;
import java.util.Map;

/**
 * Exports analysis results as XML, with the content of the PDF export.
 * Only the member PeakListExporter calls is here so far: the export wizard comes with a later
 * issue, so this reports the format as not supported yet.
 */
public class XMLExporter implements PeaksExporter {

	public XMLExporter() {
	}

	public void export(Project project, String analysisName, Run run, Map<String, Compound> ions, File exportFile,
			int maxCandidates, boolean exportMass, boolean exportDeviation, boolean exportScore) throws Exception {
		throw new UnsupportedOperationException("Export as XML is not supported yet");
	}
}
